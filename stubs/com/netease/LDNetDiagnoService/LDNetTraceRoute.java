// Stand-in for NetEase's LDNetDiagnoService trace route (not served). It resolves the host and
// reports one hop with the time the lookup took; it sends nothing on the wire.
package com.netease.LDNetDiagnoService;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LDNetTraceRoute {
    private static final LDNetTraceRoute INSTANCE = new LDNetTraceRoute();
    /** Whether the native (C) trace is preferred; this stand-in has one way only. */
    public boolean isCTrace;
    private LDNetTraceRouteListener listener;

    public static LDNetTraceRoute getInstance() {
        return INSTANCE;
    }

    public synchronized void initListenter(LDNetTraceRouteListener listener) {
        this.listener = listener;
    }

    public void startTraceRoute(String host) {
        LDNetTraceRouteListener current;
        synchronized (this) {
            current = listener;
        }
        if (current == null) {
            return;
        }
        long start = System.nanoTime();
        try {
            String address = InetAddress.getByName(host).getHostAddress();
            current.OnNetTraceUpdated("1\t" + address + "\t" + (System.nanoTime() - start) / 1_000_000 + "ms");
        } catch (UnknownHostException e) {
            current.OnNetTraceUpdated("1\t*\t***");
        }
        current.OnNetTraceFinished();
    }

    public interface LDNetTraceRouteListener {
        void OnNetTraceUpdated(String log);

        void OnNetTraceFinished();
    }
}
