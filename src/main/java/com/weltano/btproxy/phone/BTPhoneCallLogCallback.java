package com.weltano.btproxy.phone;

import java.util.List;

/**
 * App-facing call log listener with empty defaults. onCallLogSyncEnd carries the stored call logs
 * of that type, read by BTPhoneClient (null when the service is gone).
 */
public class BTPhoneCallLogCallback {

    /**
     * Public no-arg constructor, so an app can subclass it anonymously and override only the
     * events it needs.
     */
    public BTPhoneCallLogCallback() {

    }

    public void onCallLogSyncStart(int type) {}

    public void onCallLogCountChanged(int type, List<CallLogEntry> entries, int count) {}

    public void onCallLogSyncEnd(int type, int reason, List<CallLogEntry> entries) {}

    public void onCallLogChanged(List<CallLogEntry> entries) {}
}
