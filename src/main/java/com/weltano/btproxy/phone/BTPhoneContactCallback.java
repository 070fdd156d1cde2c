package com.weltano.btproxy.phone;

import java.util.List;

/**
 * App-facing contact download listener with empty defaults. onContactSyncEnd carries the stored
 * contacts of that type, read by BTPhoneClient (null when the service is gone).
 */
public class BTPhoneContactCallback {

    /**
     * Public no-arg constructor, so an app can subclass it and override only the events it needs.
     */
    public BTPhoneContactCallback() {

    }

    public void onContactSyncStart(int type) {}

    public void onContactCountChanged(int type, List<ContactEntry> entry, int count) {}

    public void onContactSyncEnd(int type, int reason, List<ContactEntry> entries) {}
}
