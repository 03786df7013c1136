/*
 * Singleton map of query parameters appended to every token request URL; setUid overwrites "uid",
 * and setExtras merges caller extras, later values replacing earlier ones.
 */
package com.talrivan.network.talrivan_network.upload.manager;

import java.util.HashMap;

public class UploadAtomManager {

    private static final UploadAtomManager ourInstance = new UploadAtomManager();

    public static UploadAtomManager getInstance() {
        return ourInstance;
    }

    private HashMap<String, String> atomMap = new HashMap<>();


    private UploadAtomManager() {

    }


    public void setUid(String uid) {
        atomMap.put("uid", uid);
    }

    public void setExtras(HashMap<String, String> extra) {
        atomMap.putAll(extra);
    }


    public HashMap<String, String> getAtomMap() {
        return atomMap;
    }


}
