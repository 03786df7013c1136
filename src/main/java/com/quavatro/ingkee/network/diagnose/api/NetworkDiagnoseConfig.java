/*
 * Public fields with snake_case names, left at 0 or null until set; the lists name the targets of
 * each probe.
 */
package com.quavatro.ingkee.network.diagnose.api;

import java.util.List;

/**
 * What a network diagnosis checks: CPU frequency when cpu_freq is 1, then pings, downloads,
 * bandwidth (iperf) and trace routes for the listed targets.
 */
public class NetworkDiagnoseConfig {
    public int cpu_freq;
    public int nic_speed_interval;
    public int ping_times;
    public int ping_interval;
    public List<String> ping_list;
    public List<String> trace_route_list;
    public List<String> iperf_list;
    /**
     * Downloads and uploads share HttpList, each target carrying its own size, duration and speed
     * limits.
     */
    public List<HttpList> http_download_list;
    public List<HttpList> http_upload_list;

    /** One HTTP transfer target and its limits. */
    public static class HttpList {
        public String url;
        public int max_data_size;
        public int max_duration;
        public int max_speed;
    }
}
