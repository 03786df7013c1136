/*
 * Carries one fingerprint tracking event with its app id, SDK version, event name and optional
 * tdid and ydid. toMap flattens it into request parameters: sdkver, event, appid and a nested
 * finger_list map.
 */
package com.wellara.ikrisk.model

import java.io.Serializable

data class FingerprintTrackModel(
        val appId:String,
        val sdkVersion:String,
        val event:String,
        val tdid:String?,
        val ydid:String?
) :Serializable {

    companion object {
        const val Event_Start = "start"
        const val Event_Refresh = "refresh"
        const val eid = "risk_finger_related"
        const val etype = "risk"
    }

    fun toMap():HashMap<String,Any?>{
        val params = HashMap<String,Any?>()
        params["sdkver"] = sdkVersion
        params["event"] = event
        params["appid"] = appId

        // Null ids are left out, so finger_list may be empty but is always included.
        val finger_list = HashMap<String,String?>()
        if (ydid != null){
            finger_list["ydid"] = ydid
        }
        if (tdid != null){
            finger_list["tdid"] = tdid
        }
        params["finger_list"] = finger_list

        return params

    }

}
