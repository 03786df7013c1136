// Stand-in for Heytap's (OPPO) push SDK callback (a vendor device service that is not served).
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerID);
}
