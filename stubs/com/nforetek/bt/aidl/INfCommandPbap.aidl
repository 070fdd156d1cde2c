// Stands in for the Bluetooth module's service app (com.nforetek.bt): only the members service/goc uses.
package com.nforetek.bt.aidl;

import com.nforetek.bt.aidl.INfCallbackPbap;

interface INfCommandPbap {
    boolean registerPbapCallback(INfCallbackPbap cb);
    int getPbapConnectionState();
    /** storage: BTGocConstants.PBAP_STORAGE_*; property and index as goc passes them. */
    boolean reqPbapDownload(String address, int storage, int property, int index);
    boolean reqPbapDownloadInterrupt(String address);
}
