// Stand-in for vivo's push SDK exception (a vendor device service that is not served).
package com.vivo.push.util;

public class VivoPushException extends Exception {
    public VivoPushException(String message) {
        super(message);
    }
}
