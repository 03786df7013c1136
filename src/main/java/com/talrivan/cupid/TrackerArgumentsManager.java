/*
 * One process-wide holder for the OAID. CupidApplication sets it when the identifier lookup
 * answers, and it reads as "" until then.
 */
package com.talrivan.cupid;

/**
 * Arguments that tracking hands to Dart; the device's OAID once the identifier SDK has answered.
 */
public final class TrackerArgumentsManager {
    private static final TrackerArgumentsManager INSTANCE = new TrackerArgumentsManager();
    /**
     * volatile, because the OAID is set from the lookup callback and read from other threads; it
     * is never null.
     */
    private volatile String oaidUm = "";

    private TrackerArgumentsManager() {
    }

    public static TrackerArgumentsManager getInstance() {
        return INSTANCE;
    }

    public String getOaidUm() {
        return oaidUm;
    }

    public void setOaidUm(String oaidUm) {
        // A null OAID is stored as "".
        this.oaidUm = oaidUm == null ? "" : oaidUm;
    }
}
