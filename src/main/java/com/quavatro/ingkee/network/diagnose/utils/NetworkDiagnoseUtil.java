package com.quavatro.ingkee.network.diagnose.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.quavatro.ingkee.base.utils.GlobalContext;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The device and network facts that a diagnosis reports, from Android's own services.
 */
public final class NetworkDiagnoseUtil {
    /**
     * Created with the main looper, so it can be built from any thread and always runs its tasks
     * on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NetworkDiagnoseUtil() {
    }

    public static Context getApplication() {
        return GlobalContext.getAppContext();
    }

    public static void post(Runnable task) {
        MAIN.post(task);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // A package the manager cannot find gives "" here and 0 from getAppVersionCode.
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCarrname(Context context) {
        return telephony(context).getNetworkOperatorName();
    }

    public static String getIsoCountryCode(Context context) {
        return telephony(context).getNetworkCountryIso();
    }

    /** The mobile country code and mobile network code of the current operator. */
    public static Pair<String, String> getMobileOtherInfo(Context context) {
        String operator = telephony(context).getNetworkOperator();
        // The operator string is the MCC followed by the MNC: "46000" splits into ("460", "00").
        // Anything shorter than 4 characters, including "", gives two empty strings.
        if (operator == null || operator.length() < 4) {
            return new Pair<>("", "");
        }
        return new Pair<>(operator.substring(0, 3), operator.substring(3));
    }

    /** "WIFI", "MOBILE", "OTHER", or "NONE" without a connection. */
    public static String getNetWorkType(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        // A network that exists but is not connected also counts as "NONE".
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            default:
                return "OTHER";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = connectivity(context).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** "dns1" or "dns2": that DNS server of the active network, or "0.0.0.0". */
    public static String getLocalDns(String name) {
        ConnectivityManager connectivity = connectivity(getApplication());
        Network network = connectivity.getActiveNetwork();
        LinkProperties link = network == null ? null : connectivity.getLinkProperties(network);
        List<InetAddress> servers = link == null ? Collections.emptyList() : link.getDnsServers();
        // Any name other than "dns2", including null, reads the first server.
        int index = "dns2".equals(name) ? 1 : 0;
        return servers.size() > index ? servers.get(index).getHostAddress() : "0.0.0.0";
    }

    public static String getLocalIpByWifi(Context context) {
        return ipv4(wifi(context).getConnectionInfo().getIpAddress());
    }

    /** The Wi-Fi gateway's address from DHCP. */
    public static String pingGateWayInWifi(Context context) {
        return ipv4(wifi(context).getDhcpInfo().gateway);
    }

    /** The first IPv4 address of an interface that is up and not loopback. */
    public static String getLocalIpBy3G() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped; the first IPv4 address of those left
                // wins, in the order the system lists interfaces.
                if (!nic.isUp() || nic.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // No interfaces to read.
        }
        // Reached when no interface qualifies or the list cannot be read; both caught exceptions
        // also end here.
        return "127.0.0.1";
    }

    private static String ipv4(int address) {
        // The int holds the first octet in its lowest byte, so 0x0101A8C0 gives 192.168.1.1.
        // Masking each shifted value with 0xff keeps every octet in 0..255 even when the
        // sign-extending shift runs on a negative int.
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static WifiManager wifi(Context context) {
        // The application context is used for WifiManager, so the service is not tied to a passed
        // Activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
