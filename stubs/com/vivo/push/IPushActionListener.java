// Stand-in for vivo's push SDK callback (a vendor device service that is not served).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
