/*
 * Collects details about installed accessibility services into AccessibilityInfo records.
 * AccessibilityManager supplies every installed service. A service is kept when it declares no
 * package filter or lists this app's package. Each kept service is converted by reading its
 * ResolveInfo and looking up its app label through the global PackageManager. A missing manager or
 * an empty service list gives an empty list, and missing resolve data leaves the affected fields
 * as empty strings.
 */
package com.talrivan.cupid.security;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityManager;

import com.quavatro.ingkee.base.utils.GlobalContext;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityCheck {

    public static final String TAG = "AccessibilityCheck";

    public static List<AccessibilityInfo> getInstalledAccessibilityServiceList(Context context) {

        final String packageName = context.getPackageName();
        List<AccessibilityInfo> list = new ArrayList<>();

        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With no accessibility service manager available, the caller gets an empty list rather
        // than null.
        if (accessibilityManager == null) {
            return list;
        }
        List<AccessibilityServiceInfo> serviceInfos = accessibilityManager.getInstalledAccessibilityServiceList();
        if (serviceInfos == null || serviceInfos.size() == 0) {
            return list;
        }
        for (AccessibilityServiceInfo info : serviceInfos) {
            // A null packageNames means the service receives events from every package, so it is
            // kept without checking the filter.
            if (info.packageNames == null) {
                list.add(getAccessibilityInfo(info));
            } else {
                String[] services = info.packageNames;
                // Each matching entry adds a record. A filter that lists this package twice
                // therefore adds the same service twice.
                for (String s : services) {
                    if (packageName.equals(s)) {
                        list.add(getAccessibilityInfo(info));
                    }
                }
            }
        }
        return list;
    }

    private static AccessibilityInfo getAccessibilityInfo(AccessibilityServiceInfo info) {

        String id = info.getId();
        String description = info.getDescription();
        // These start as empty strings so a missing ResolveInfo, serviceInfo or applicationInfo
        // yields "" rather than null. The id and description come straight from the info and may
        // still be null.
        String serviceProcessName = "";
        String serviceClassName = "";
        String servicePackageName = "";
        String appName = "";
        String appPackageName = "";
        String appClassName = "";
        String appProcessName = "";
        ResolveInfo resolveInfo = info.getResolveInfo();
        if (resolveInfo != null && resolveInfo.serviceInfo != null) {
            // All seven service and app fields are filled together only when applicationInfo
            // exists. A service with serviceInfo but no applicationInfo keeps all of them empty.
            if (resolveInfo.serviceInfo.applicationInfo != null) {
                serviceClassName = resolveInfo.serviceInfo.name;
                serviceProcessName = resolveInfo.serviceInfo.processName;
                servicePackageName = resolveInfo.serviceInfo.packageName;
                appClassName = resolveInfo.serviceInfo.applicationInfo.className;
                appPackageName = resolveInfo.serviceInfo.applicationInfo.packageName;
                appProcessName = resolveInfo.serviceInfo.applicationInfo.processName;
                appName = AccessibilityCheck.getApplicationNameByPackageName(appPackageName);
            }
        }

        AccessibilityInfo accessibilityInfo = new AccessibilityInfo();
        accessibilityInfo.serviceId = id;
        accessibilityInfo.serviceDescription = description;
        accessibilityInfo.servicePackageName = servicePackageName;
        accessibilityInfo.serviceClassName = serviceClassName;
        accessibilityInfo.serviceProcessName = serviceProcessName;
        accessibilityInfo.appName = appName;
        accessibilityInfo.appPackageName = appPackageName;
        accessibilityInfo.appClassName = appClassName;
        accessibilityInfo.appProcessName = appProcessName;

        return accessibilityInfo;
    }

    public static String getApplicationNameByPackageName(String packName) {
        // Uses the PackageManager from GlobalContext, not a caller's context. An unknown package
        // returns the empty name.
        PackageManager packageManager = GlobalContext.getPackageManager();
        String appName = "";
        try {
            appName = packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(packName, PackageManager.GET_META_DATA)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // unknown package: keep the empty name
        }
        return appName;
    }
}
