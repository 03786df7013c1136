/*
 * Java front end for a native network-inspection library loaded in the static block. Each instance
 * owns a native handle made in the constructor and a cached thread pool. CPU frequency, ping,
 * trace route and bandwidth methods queue their native call on that pool and return at once, while
 * the HTTP and NIC monitor methods run the native call on the caller's thread. When a queued
 * native call fails, transferUIDisplayInfo posts a message to the registered pipeline, also
 * through the pool, and holds the pipeline only weakly. Public instance methods synchronize on the
 * instance, and quitWithResult ends the instance's life by draining the pool, releasing the handle
 * and zeroing it.
 */
package com.wellara.inkenetinspector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class InkeNetInspector {
    /**
     * Returned by the native methods and by the wrappers; a wrapper that queues work returns OK as
     * soon as the task is queued, not when the native call has run.
     */
    public enum InkeInspectorCode {
        OK,
        Error,
        LibraryDisabled,
        InstanceReferenceInvalid,
        MaxValue
    }

    public enum InkeInspectorType {
        CpuFreq,
        Ping,
        TraceRoute,
        HttpUpload,
        HttpDownload,
        NICSpeed,
        MetricBandwidth,
        MaxValue
    }

    public interface InkeNetUIDisplayPipeline {
        /**
         * Every message this class sends is a failure message, and each one has is_done set to
         * true.
         */
        void transferUIDisplayInfo(String uidisplay_info, InkeInspectorType inktype, boolean is_done, InkeNetInspector inkeinspector, Object userdata);
    }

    /**
     * Static natives, so they take no instance handle.
     */
    public static native void setLibraryEnable(boolean enable);
    public static native String libraryVersion();
    /**
     * Yields the handle that every other private native receives as inst_ref.
     */
    private native long createNativeInstance();
    private native void releaseNativeInstance(long inst_ref);
    private native InkeInspectorCode calculateCpuFreq(long inst_ref);
    private native InkeInspectorCode ping(long inst_ref, String target_ip, int test_counts, int delay_interval);
    private native InkeInspectorCode traceRoute(long inst_ref, String target_ip);
    private native InkeInspectorCode httpUpload(long inst_ref, String post_url,  int upload_size, int post_count, int thread_count);
    private native InkeInspectorCode httpDownload(long inst_ref, String get_url,  int udp_limit, int get_count, int thread_count);
    private native InkeInspectorCode metricBasicBandwidth(long inst_ref, String commands);
    private native InkeInspectorCode startNICSpeedMonitor(long inst_ref);
    private native InkeInspectorCode stopNICSpeedMonitor(long inst_ref);
    private native String quitWithResult(long inst_ref);

    // instance variables
    protected WeakReference<InkeNetUIDisplayPipeline> mInstancePipeline = null;
    /**
     * Weak references, so the inspector keeps neither the pipeline nor the user data alive; a
     * collected pipeline simply receives nothing.
     */
    protected WeakReference<Object> mInstanceUserData = null;
    /**
     * Zero means no live native instance; quitWithResult resets it to zero, and the queuing
     * methods check it before submitting work.
     */
    private long mInstanceNativeHandle = 0;
    private ExecutorService mTaskDispatcher = null;
    private InkeNetInspectorNICSpeed mNICSpeed = new InkeNetInspectorNICSpeed();

    // public instance methods.
    public InkeNetInspector() throws Exception {
        mInstanceNativeHandle = createNativeInstance();
        mTaskDispatcher = Executors.newCachedThreadPool();
        // A handle that is not above 1000000 is taken as a failed creation; the pool is created
        // before this check.
        if (null == mTaskDispatcher || mInstanceNativeHandle <= 1000000) {
            throw new Exception("create instance failed");
        }
    }

    /**
     * Static pool shared by all instances, separate from the per-instance pools that
     * quitWithResult shuts down.
     */
    private static ExecutorService globalTaskDispatcher = Executors.newCachedThreadPool();
    /**
     * A null event or null data skips the work. Otherwise a task on the shared pool looks up the
     * tracker class and method by reflection, so the caller never waits, and any reflection
     * failure is swallowed inside the task.
     */
    private static void transferTrackingData(final String tracking_event, final String tracking_data) {
        if (null != globalTaskDispatcher && null != tracking_event && null != tracking_data) {
            class InkeTransferTrackingDataTask implements Runnable {
                private String mKey = "";
                private String mValue = "";
                public InkeTransferTrackingDataTask(String event, String data) {
                    mKey = event;
                    mValue = data;
                }

                @Override
                public void run() {
                    try {
                        Class<?> cls = Class.forName("com.quavatro.ingkee.mechanism.log.LiveTrackers");
                        java.lang.reflect.Method mtd = cls.getMethod("sendMediaSdkPushResult", String.class, String.class);
                        mtd.invoke(null, mKey, mValue);
                    } catch (Exception e) {
                    }
                }
            }

            globalTaskDispatcher.execute(new InkeTransferTrackingDataTask(tracking_event, tracking_data));
        }
    }

    /**
     * Replaces any earlier pipeline and user data, and always returns OK.
     */
    public synchronized InkeInspectorCode setUIDisplayPipeline(InkeNetUIDisplayPipeline ui_pipeline, Object userdata) {
        mInstancePipeline = new WeakReference<InkeNetUIDisplayPipeline>(ui_pipeline);
        mInstanceUserData = new WeakReference<Object>(userdata);
        return InkeInspectorCode.OK;
    }

    public synchronized InkeInspectorCode calculateCpuFreq() {
        // Runs on the pool, at foreground priority, so quitWithResult waits for it like the other
        // tasks. Always returns OK; a native failure shows up only as an "N/A" message.
        mTaskDispatcher.execute(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
                InkeInspectorCode rtn = calculateCpuFreq(mInstanceNativeHandle);
                if (rtn != InkeInspectorCode.OK) {
                    transferUIDisplayInfo("CPU frequency: N/A", InkeInspectorType.CpuFreq, true);
                }
            }
        });

        return InkeInspectorCode.OK;
    }

    public synchronized InkeInspectorCode ping(String target_ip) {
        // Uses 4 pings with a 1000 delay_interval.
        return pingInternal(target_ip, 4, 1000);
    }

    /**
     * Sums the ordinals of the per-host codes, and OK has ordinal 0, so the sum is zero only when
     * every host was queued. Example: three hosts with one Error (ordinal 1) give a sum of 1, so
     * Error is returned, yet every host is still queued. An empty list gives OK.
     */
    public synchronized InkeInspectorCode ping(ArrayList<String> target_ip_array, int test_counts, int delay_interval) {
        int rtn_result = 0;
        InkeInspectorCode rtn_value = InkeInspectorCode.OK;
        for (String iter:target_ip_array) {
            rtn_value = pingInternal(iter, test_counts, delay_interval);
            rtn_result += rtn_value.ordinal();
        }

        if (0 == rtn_result) {
            return InkeInspectorCode.OK;
        } else {
            return InkeInspectorCode.Error;
        }
    }
    /**
     * Not synchronized itself; both public ping overloads that call it are.
     */
    private InkeInspectorCode pingInternal(final String target_ip, final int test_counts, final int delay_interval) {
        if (0 != mInstanceNativeHandle && null != mTaskDispatcher) {
            class InkePingTaskInternal implements Runnable {
                private String mHost = "";
                private int mCount = 4;
                private int mInterval = 1000;

                public InkePingTaskInternal(String host, int count, int interval) {
                    this.mHost = host;
                    this.mCount = count;
                    this.mInterval = interval;
                }

                @Override
                public void run() {
                    // Inside run, this resolves to the four-argument native overload with the
                    // captured handle.
                    InkeInspectorCode rtn = ping(mInstanceNativeHandle, mHost, mCount, mInterval);
                    if (rtn != InkeInspectorCode.OK) {
                        transferUIDisplayInfo("ping " + mHost + " result: N/A", InkeInspectorType.Ping, true);
                    }
                }
            }

            mTaskDispatcher.execute(new InkePingTaskInternal(target_ip, test_counts, delay_interval));
            return InkeInspectorCode.OK;
        } else {
            return InkeInspectorCode.Error;
        }
    }

    public synchronized InkeInspectorCode traceRoute(String target_ip) {
        if (0 != mInstanceNativeHandle && null != mTaskDispatcher) {
            class InkeTraceRouteInternal implements Runnable {
                private String mHost = "";

                public InkeTraceRouteInternal(String host) {
                    this.mHost = host;
                }

                @Override
                public void run() {
                    InkeInspectorCode rtn = traceRoute(mInstanceNativeHandle, mHost);
                    if (rtn != InkeInspectorCode.OK) {
                        transferUIDisplayInfo("trace route " + mHost + " result: N/A", InkeInspectorType.TraceRoute, true);
                    }
                }
            }

            mTaskDispatcher.execute(new InkeTraceRouteInternal(target_ip));
            return InkeInspectorCode.OK;
        } else {
            return InkeInspectorCode.Error;
        }
    }

    public synchronized InkeInspectorCode httpDownload(String get_url, int udp_limit, int get_count, int thread_count) {
        // Runs the native call on the caller's thread while holding the instance lock, so other
        // synchronized calls on this instance wait until it returns.
        return httpDownload(mInstanceNativeHandle, get_url, udp_limit, get_count, thread_count);
    }

    public synchronized InkeInspectorCode httpUpload(String post_url, int upload_size, int post_count, int thread_count) {
        return httpUpload(mInstanceNativeHandle, post_url, upload_size, post_count, thread_count);
    }

    public synchronized InkeInspectorCode metricBasicBandwidth(String commands) {
        if (0 != mInstanceNativeHandle && null != mTaskDispatcher) {
            class InkeMetricBandwidthInternal implements Runnable {
                private String mCommand = "";
                public InkeMetricBandwidthInternal(String command) {
                    this.mCommand = command;
                }

                @Override
                public void run() {
                    InkeInspectorCode rtn = metricBasicBandwidth(mInstanceNativeHandle, mCommand);
                    if (rtn != InkeInspectorCode.OK) {
                        // The placeholder token in the command is replaced with "default server"
                        // only for the message text; the native call received the raw command.
                        String target_display_info = mCommand.replace("PseudoCommand.0163F340_1936_11E9_B74F_000EC6FA063B", "default server");
                        transferUIDisplayInfo("metric bandwidth " + target_display_info + " failed.", InkeInspectorType.MetricBandwidth, true);
                    }
                }
            }

            mTaskDispatcher.execute(new InkeMetricBandwidthInternal(commands));
            return InkeInspectorCode.OK;
        } else {
            return InkeInspectorCode.Error;
        }
    }

    public synchronized InkeInspectorCode startNICSpeedMonitor()
    {
        // Runs on the caller's thread and does not check the handle first.
        return startNICSpeedMonitor(mInstanceNativeHandle);
    }

    public synchronized InkeInspectorCode stopNICSpeedMonitor()
    {
        return stopNICSpeedMonitor(mInstanceNativeHandle);
    }

    public synchronized String quitWithResult() {
        // The result is taken first. The native instance is released only after the pool's tasks
        // have ended, and the handle is then zeroed, so later calls that check it return Error.
        String rtn = quitWithResult(mInstanceNativeHandle);
        mTaskDispatcher.shutdown();
        try {
            // If the pool has not ended after 365 ms, or the wait is interrupted, shutdownNow
            // drops queued tasks and interrupts running ones; release goes ahead either way.
            if (!mTaskDispatcher.awaitTermination(365, TimeUnit.MILLISECONDS)) {
                mTaskDispatcher.shutdownNow();
            }
        } catch (InterruptedException ie) {
            mTaskDispatcher.shutdownNow();
        }
        releaseNativeInstance(mInstanceNativeHandle);
        mInstanceNativeHandle = 0;

        // With no pool left, transferUIDisplayInfo sends nothing from now on.
        mTaskDispatcher = null;
        return rtn;
    }

    private void transferUIDisplayInfo(final String uidisplay_info, final InkeInspectorType inktype, final boolean is_done) {
        // Nothing is sent when no pipeline was set or when the pool is shut down or gone.
        if (null != mTaskDispatcher && null != mInstancePipeline) {
            // Runs on a pool thread, so the pipeline is called off the caller's thread.
            class InkeTransferDisplayInfoTask implements Runnable {
                private String                  mText = "";
                private InkeInspectorType       mType = InkeInspectorType.MaxValue;
                private boolean                 mComplete = false;

                public InkeTransferDisplayInfoTask(String info, InkeInspectorType type, boolean done) {
                    mText = info;
                    mType = type;
                    mComplete = done;
                }

                @Override
                public void run() {
                    // The weak references are read again when the task runs, so a pipeline
                    // collected after queuing is skipped.
                    InkeNetUIDisplayPipeline pipeline = (null != mInstancePipeline) ? mInstancePipeline.get() : null;
                    Object userdata = (null != mInstanceUserData) ? mInstanceUserData.get() : null;
                    if (null != pipeline) {
                        pipeline.transferUIDisplayInfo(mText, mType, mComplete, InkeNetInspector.this, userdata);
                    }
                }
            }
            try {
                mTaskDispatcher.execute(new InkeTransferDisplayInfoTask(uidisplay_info, inktype, is_done));
            } catch (RejectedExecutionException e) {
                // quitWithResult has shut the pool down: the message is dropped.
            }
        }
    }

    private int driveNICSpeedMonitor() {
        // Returns -1 when there is no helper; otherwise returns the helper's code.
        return ((null != mNICSpeed) ? mNICSpeed.driveNICSpeedMonitor() : -1);
    }

    @SuppressWarnings("unused")
    private String obtainNICSpeed() {
        if (null != mNICSpeed) {
            InkeNetInspectorNICSpeed.NICSpeedInfo speed = mNICSpeed.obtainNICSpeed();
            // Joins the four last computed rates with "|" in the order Wi-Fi up, Wi-Fi down,
            // mobile up, mobile down, for example "12|340|0|0".
            return String.format("%d|%d|%d|%d"
                , speed.wifiUploadSpeed
                , speed.wifiDownloadSpeed
                , speed.mobileUploadSpeed
                , speed.mobileDownloadSpeed
                );
        } else {
            return "0|0|0|0";
        }
    }

    // class initialization
    static {
        // Runs when the class initialises, before any native method can be called, loading the two
        // shared libraries before the inspector library.
        System.loadLibrary("c++_shared");
        System.loadLibrary("CommonSDKModule");
        System.loadLibrary("InkeNetInspector");
    }
}
