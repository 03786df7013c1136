/*
 * Runs a step-by-step network diagnosis and streams a text report to an AnalyzeProgressListener.
 * startAnalyze first posts device, app and connection facts, then chains probes through an
 * InkeNetInspector: an optional CPU frequency check, ping, HTTP downloads, bandwidth tests, and
 * traceroute on an I/O thread. Each probe reports back through mCallBack, and that probe's handler
 * starts the next stage once a result arrives with finished set. Stages with an empty config list
 * are skipped. release stops the inspector if the run never reached endDiagnose and detaches the
 * shared traceroute listener.
 */
package com.quavatro.ingkee.network.diagnose.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.wellara.inkenetinspector.InkeNetInspector;
import com.quavatro.ingkee.base.utils.concurrent.ThreadPools;
import com.quavatro.ingkee.network.diagnose.utils.NetworkDiagnoseUtil;
import com.netease.LDNetDiagnoService.LDNetTraceRoute;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkAnalyzer {
    private String mUid;
    private Context mContext;
    private AnalyzeProgressListener mListener;
    private NetworkDiagnoseConfig mConfig;

    private InkeNetInspector mNetInspector;
    /**
     * Set once the bandwidth stage hands off to traceroute; any later bandwidth callbacks are then
     * ignored.
     */
    private boolean mMetricBandwidthFinished;
    /**
     * Set by endDiagnose so that release does not stop the inspector a second time.
     */
    private boolean mDiagnoseSuccess;
    /**
     * Every inspector result arrives here and is routed by probe type. The inspector and monitor
     * arguments are not used.
     */
    private InkeNetInspector.InkeNetUIDisplayPipeline mCallBack = new InkeNetInspector.InkeNetUIDisplayPipeline() {

        @Override
        public void transferUIDisplayInfo(String result, InkeNetInspector.InkeInspectorType type,
                                          boolean finished, InkeNetInspector inspector, Object baseMonitor) {
            dispatchDiagnoseInfo(result, type, finished);
        }
    };

    public NetworkAnalyzer(String uid, NetworkDiagnoseConfig config) {
        mUid = uid;
        mConfig = config;
    }

    public void startAnalyze(AnalyzeProgressListener listener) {
        mListener = listener;
        // If the application context or the listener is null, the run returns silently and the
        // listener receives no callbacks at all.
        mContext = NetworkDiagnoseUtil.getApplication();
        if (mContext == null) {
            return;
        }
        if (mListener == null) {
            return;
        }
        // onAnalyzeStart is called directly on the caller's thread, while all later report text
        // goes through NetworkDiagnoseUtil.post.
        mListener.onAnalyzeStart();
        diagnoseBaseInfo();
        diagnoseSpecificInfo();
    }

    private void diagnoseBaseInfo() {
        updateDiagnoseInfo("开始诊断...\n");
        updateDiagnoseInfo("诊断时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n");
        updateDiagnoseInfo("应用版本:" + NetworkDiagnoseUtil.getAppVersionName(mContext) + "\n");
        updateDiagnoseInfo("应用版本号:" + NetworkDiagnoseUtil.getAppVersionCode(mContext) + "\n");
        updateDiagnoseInfo("用户ID:" + mUid + "\n");
        updateDiagnoseInfo("机器类型:" + Build.MANUFACTURER + ":" + Build.BRAND + ":" + Build.MODEL + "\n");
        updateDiagnoseInfo("系统版本:" + Build.VERSION.RELEASE + "\n");
        updateDiagnoseInfo("机器ID:" + NetworkDiagnoseUtil.getDeviceID(mContext) + "\n");
        updateDiagnoseInfo("运营商:" + NetworkDiagnoseUtil.getCarrname(mContext) + "\n");
        updateDiagnoseInfo("ISOCountryCode:" + NetworkDiagnoseUtil.getIsoCountryCode(mContext) + "\n");
        Pair<String, String> mobileOtherInfo = NetworkDiagnoseUtil.getMobileOtherInfo(mContext);
        updateDiagnoseInfo("MobileCountryCode:" + mobileOtherInfo.first + "\n");
        updateDiagnoseInfo("MobileNetworkCode:" + mobileOtherInfo.second + "\n");
        String netWorkType = NetworkDiagnoseUtil.getNetWorkType(mContext);
        updateDiagnoseInfo("当前联网类型:" + netWorkType + "\n");
        // Offline devices get fixed placeholder DNS and IP values instead of being queried.
        if (NetworkDiagnoseUtil.isNetworkConnected(mContext)) {
            updateDiagnoseInfo("当前是否联网:" + "已联网" + "\n");
            updateDiagnoseInfo("本地DNS:" + NetworkDiagnoseUtil.getLocalDns("dns1") + "," + NetworkDiagnoseUtil.getLocalDns("dns2") + "\n");
            // Only the exact type string "WIFI" selects the Wi-Fi IP and gateway ping. Every other
            // connected type uses the mobile IP lookup.
            if ("WIFI".equals(netWorkType)) {
                updateDiagnoseInfo("本地IP:" + NetworkDiagnoseUtil.getLocalIpByWifi(mContext) + "\n");
                updateDiagnoseInfo("本地网关:" + NetworkDiagnoseUtil.pingGateWayInWifi(mContext) + "\n");
            } else {
                updateDiagnoseInfo("本地IP:" + NetworkDiagnoseUtil.getLocalIpBy3G() + "\n");
            }
        } else {
            updateDiagnoseInfo("当前是否联网:" + "未联网" + "\n");
            updateDiagnoseInfo("本地DNS:" + "0.0.0.0,0.0.0.0" + "\n");
            updateDiagnoseInfo("本地IP:" + "127.0.0.1" + "\n");
        }
        updateDiagnoseInfo("\n");
    }

    private void diagnoseSpecificInfo() {
        try {
            // The library is enabled before the instance is created. mCallBack is then registered
            // so that all probe results flow into dispatchDiagnoseInfo.
            InkeNetInspector.setLibraryEnable(true);
            mNetInspector = new InkeNetInspector();
            mNetInspector.setUIDisplayPipeline(mCallBack, this);
            //开启后台持续网速检测
            mNetInspector.startNICSpeedMonitor();

            // Only a cpu_freq of exactly 1 inserts the CPU frequency probe, after which
            // handleCpuFreq starts ping. Any other value goes straight to ping.
            if (mConfig.cpu_freq == 1) {
                updateDiagnoseInfo("开始检测CPU主频...\n");
                mNetInspector.calculateCpuFreq();
            } else {
                startPingDiagnose();
            }
        } catch (Exception e) {
            // Catches exceptions thrown while this method, and any stages it starts synchronously,
            // are running. Failure and finish are then delivered directly rather than posted.
            if (mListener != null) {
                mListener.onAnalyzeFailed(e.toString());
                mListener.onAnalyzeFinish();
            }
        }

    }

    private void updateDiagnoseInfo(final String info) {
        // Null or empty text is dropped. Each non-empty piece becomes its own onAnalyzeResult
        // call.
        if (TextUtils.isEmpty(info)) {
            return;
        }
        NetworkDiagnoseUtil.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAnalyzeResult(info);
                }
            }
        });
    }

    private void dispatchDiagnoseInfo(String result, InkeNetInspector.InkeInspectorType type, boolean finished) {
        // Probe types other than these four are ignored.
        switch (type) {
            case Ping:
                handlePing(result, finished);
                break;
            case HttpDownload:
                handleDownload(result, finished);
                break;
            case MetricBandwidth:
                handleMetricBandwidth(result, finished);
                break;
            case CpuFreq:
                handleCpuFreq(result, finished);
                break;
        }
    }

    private void handleCpuFreq(String result, boolean finished) {
        if (!TextUtils.isEmpty(result)) {
            updateDiagnoseInfo(result + "\n");
        }
        if (finished) {
            updateDiagnoseInfo("\n");
            startPingDiagnose();
        }
    }

    private void handlePing(String result, boolean finished) { // ping log是按行显示，域名不是按行显示，且域名会重复，所以域名单独显示一行
        // A line's domain is the first configured ping target, in list order, that the line
        // contains. A line that matches none is filed under the empty string.
        String domain = "";
        for (String ping : pings) {
            if (result != null && result.contains(ping)) {
                domain = ping;
                break;
            }
        }

        // On a domain's final line, the buffered lines plus this one are emitted as a single block
        // under the domain header. For example, with targets a and b, mPingCount goes 2 → 1 → 0,
        // and at 0 the buffers are cleared and downloads start.
        if (finished) {
            String log = mPingMapLog.get(domain) != null ? mPingMapLog.get(domain).toString() : "";
            log = log + result + "\n";
            updateDiagnoseInfo("域名：" + domain + "\n" + log);
            mPingCount--;
            if (mPingCount == 0) {
                mPingMapLog.clear();
                updateDiagnoseInfo("\n");
                startDownLoad();
            }
        } else {
            // Intermediate lines are only buffered, so each domain's output appears all at once
            // when it finishes.
            if (mPingMapLog.get(domain) == null) {
                mPingMapLog.put(domain, new StringBuilder());
            }
            StringBuilder sbLog = mPingMapLog.get(domain);
            if (sbLog != null) {
                sbLog.append(result).append("\n");
            }
        }
    }

    private void handleDownload(String result, boolean finished) {
        if (!TextUtils.isEmpty(result)) {
            updateDiagnoseInfo(result + "\n");
        }

        if (!finished) {
            return;
        }

        // Each finished download pops the next queued entry. Once the queue is empty, bandwidth
        // testing starts.
        if (NetworkDiagnoseUtil.isEmpty(mDownloadList)) {
            updateDiagnoseInfo("\n");
            startMetricBandwidth();
        } else {
            NetworkDiagnoseConfig.HttpList httpList = mDownloadList.remove(0);
            updateDiagnoseInfo("下载：" + httpList.url + "\n");
            mNetInspector.httpDownload(httpList.url, httpList.max_speed, httpList.max_data_size, httpList.max_duration);
        }

    }

    /**
     * Guarded by mMetricBandwidthFinished, so within one analyzer the traceroute is started from here
     * at most once.
     */
    private synchronized void handleMetricBandwidth(String result, boolean finished) {
        if (mMetricBandwidthFinished) {
            return;
        }

        // Lines mentioning "iperf" or "port" are left out of the report.
        if (!TextUtils.isEmpty(result) && !result.contains("iperf") && !result.contains("port")) {
            updateDiagnoseInfo(result + "\n");
        }

        if (!finished) {
            return;
        }

        // The flag is set before startTraceRoute, so any later finished callback returns at the
        // top.
        if (NetworkDiagnoseUtil.isEmpty(mMetricBandwidthList)) {
            updateDiagnoseInfo("\n");
            mMetricBandwidthFinished = true;
            startTraceRoute();
        } else {
            String ipBand = mMetricBandwidthList.remove(0);
            updateDiagnoseInfo(ipBand + ":\n");
            mNetInspector.metricBasicBandwidth(ipBand);
        }
    }

    private int mPingCount = 0;
    private ArrayList<String> pings = new ArrayList<String>();

    private void startPingDiagnose() {

        // pings is rebuilt from ping_list with empty entries dropped. handlePing also reads it to
        // match result lines to domains.
        pings.clear();
        if (!NetworkDiagnoseUtil.isEmpty(mConfig.ping_list)) {
            for (String ping : mConfig.ping_list) {
                if (TextUtils.isEmpty(ping)) {
                    continue;
                }
                pings.add(ping);
            }
        }
        // Ping is skipped when there are no targets, or when ping_times or ping_interval is zero
        // or negative.
        if (NetworkDiagnoseUtil.isEmpty(pings) || mConfig.ping_times <= 0 || mConfig.ping_interval <= 0) {
            startDownLoad();
        } else {
            updateDiagnoseInfo("开始Ping...\n");
            // One finished callback is expected per target, so the counter starts at the target
            // count.
            mPingCount = pings.size();
            mNetInspector.ping(pings, mConfig.ping_times, mConfig.ping_interval);
        }
    }

    private void startTraceRoute() {
        final List<String> traceRouteList = new ArrayList<String>();
        if (!NetworkDiagnoseUtil.isEmpty(mConfig.trace_route_list)) {
            for (String traceRoute : mConfig.trace_route_list) {
                if (TextUtils.isEmpty(traceRoute)) {
                    continue;
                }
                traceRouteList.add(traceRoute);
            }
        }
        // With no traceroute targets the run ends here, on whichever thread delivered the
        // preceding stage's final result.
        if (NetworkDiagnoseUtil.isEmpty(traceRouteList)) {
            endDiagnose();
            return;
        }

        // Targets are traced one after another in list order inside a single pool task, and
        // endDiagnose runs in that same task after the loop.
        ThreadPools.IO_THREAD_POOL.get().submit(new Runnable() {
            @Override
            public void run() {
                LDNetTraceRoute traceRoute = LDNetTraceRoute.getInstance();
                // LDNetTraceRoute is a shared instance, so its listener is replaced here and
                // cleared in release.
                traceRoute.initListenter(new LDNetTraceRoute.LDNetTraceRouteListener() {
                    @Override
                    public void OnNetTraceUpdated(String log) { // trace routes逐行显示
                        if (log == null) {
                            return;
                        }
                        // Lines containing a timing, a timeout or asterisks get a line break
                        // appended. Other fragments are passed on unchanged.
                        if (log.contains("ms") || log.contains("***") || log.contains("timeout")) {
                            log = log + "\n";
                        }
                        updateDiagnoseInfo(log);
                    }

                    @Override
                    public void OnNetTraceFinished() {

                    }
                });
                traceRoute.isCTrace = true;
                updateDiagnoseInfo("TraceRoute 检测开始...\n");
                for (String route : traceRouteList) {
                    updateDiagnoseInfo("路径：" + route + "\n");
                    traceRoute.startTraceRoute(route);
                }
                updateDiagnoseInfo("\n");
                endDiagnose();
            }
        });

    }

    /**
     * Pending downloads: startDownLoad fills the list and takes the first entry, and
     * handleDownload takes one more per finished download.
     */
    List<NetworkDiagnoseConfig.HttpList> mDownloadList = new ArrayList<>();

    private void startDownLoad() {
        List<NetworkDiagnoseConfig.HttpList> downloadList = new ArrayList<>();
        if (!NetworkDiagnoseUtil.isEmpty(mConfig.http_download_list)) {
            for (NetworkDiagnoseConfig.HttpList httpList : mConfig.http_download_list) {
                // Null entries in http_download_list are skipped. If none remain, the run moves
                // straight to bandwidth testing.
                if (httpList == null) {
                    continue;
                }
                downloadList.add(httpList);
            }
        }
        if (NetworkDiagnoseUtil.isEmpty(downloadList)) {
            startMetricBandwidth();
        } else {
            updateDiagnoseInfo("开始下载检测...\n");
            mDownloadList.clear();
            mDownloadList.addAll(downloadList);
            NetworkDiagnoseConfig.HttpList httpList = mDownloadList.remove(0);
            updateDiagnoseInfo("下载：" + httpList.url + "\n");
            mNetInspector.httpDownload(httpList.url, httpList.max_speed, httpList.max_data_size, httpList.max_duration);
        }
    }

    private List<String> mMetricBandwidthList = new ArrayList<>();

    /**
     * The same queue pattern as downloads: the first address starts here, and
     * handleMetricBandwidth starts the rest.
     */
    private void startMetricBandwidth() {
        List<String> metricBandwidthList = new ArrayList<>();
        if (!NetworkDiagnoseUtil.isEmpty(mConfig.iperf_list)) {
            for (String ip : mConfig.iperf_list) {
                // Empty addresses in iperf_list are skipped. If none remain, traceroute starts
                // directly.
                if (TextUtils.isEmpty(ip)) {
                    continue;
                }
                metricBandwidthList.add(ip);
            }
        }
        if (NetworkDiagnoseUtil.isEmpty(metricBandwidthList)) {
            startTraceRoute();
        } else {
            updateDiagnoseInfo("开始带宽检测...\n");
            mMetricBandwidthList.clear();
            mMetricBandwidthList.addAll(metricBandwidthList);
            String ipBand = mMetricBandwidthList.remove(0);
            updateDiagnoseInfo(ipBand + ":\n");
            mNetInspector.metricBasicBandwidth(ipBand);
        }
    }

    private void endDiagnose() {
        // Stops the background speed monitor and the inspector, marks success so release skips
        // them, then posts onAnalyzeFinish.
        mNetInspector.stopNICSpeedMonitor();
        mNetInspector.quitWithResult();
        mDiagnoseSuccess = true;
        NetworkDiagnoseUtil.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAnalyzeFinish();
                }
            }
        });
    }

    public void release() {
        // mNetInspector stays null if startAnalyze returned early or was never called. The
        // inspector is stopped only when endDiagnose did not already do so.
        if (mNetInspector != null && !mDiagnoseSuccess) {
            mNetInspector.stopNICSpeedMonitor();
            mNetInspector.quitWithResult();
        }
        // Detaches the listener from the shared traceroute instance, whether or not the run
        // finished.
        LDNetTraceRoute.getInstance().initListenter(null);
    }

    /**
     * Buffers are kept until every ping target has finished, then cleared together.
     */
    final Map<String, StringBuilder> mPingMapLog = new HashMap<>(); // Ping多次, Ping域名多个，使用HashMap按Ping域名分类保存日志
}
