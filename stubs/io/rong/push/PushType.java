// Stand-in for Rong Cloud's push types (a vendor service that is not served).
package io.rong.push;

/**
 * Rong's enum lists more push vendors than these two.
 */
public enum PushType {
    VIVO("VIVO"),
    OPPO("OPPO");

    private final String name;

    PushType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
