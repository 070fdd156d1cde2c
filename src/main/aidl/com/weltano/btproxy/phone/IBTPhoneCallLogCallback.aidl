package com.weltano.btproxy.phone;

import com.weltano.btproxy.phone.CallLogEntry;

interface IBTPhoneCallLogCallback {
    void onCallLogSyncStart(int type);
    void onCallLogCountChanged(int type, in List<CallLogEntry> entries, int count);
    void onCallLogSyncEnd(int type, int reason);
    void onCallLogChanged(in List<CallLogEntry> entry);
}
