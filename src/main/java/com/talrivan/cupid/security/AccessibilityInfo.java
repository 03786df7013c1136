/*
 * Serializable data holder for one accessibility service and the app that owns it. The Gson
 * annotations give the snake_case JSON keys. The fields are package-private and are filled
 * directly by AccessibilityCheck, with no setters.
 */
package com.talrivan.cupid.security;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AccessibilityInfo implements Serializable {

    @SerializedName("service_id")
    String serviceId;
    @SerializedName("service_desc")
    String serviceDescription;
    @SerializedName("service_package_name")
    String servicePackageName;
    @SerializedName("service_class_name")
    String serviceClassName;
    @SerializedName("service_process_name")
    String serviceProcessName;
    @SerializedName("app_name")
    String appName;
    @SerializedName("app_package_name")
    String appPackageName;
    @SerializedName("app_class_name")
    String appClassName;
    @SerializedName("app_process_name")
    String appProcessName;

}
