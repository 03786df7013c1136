// Stand-in for the MSA identifier SDK's listener (a device service that is not served).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
