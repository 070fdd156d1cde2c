package com.weltano.btproxy.phone;

import com.weltano.btproxy.phone.ContactEntry;

interface IBTPhoneContactCallback {
    void onContactSyncStart(int type);
    void onContactCountChanged(int type, in List<ContactEntry> entry, int count);
    void onContactSyncEnd(int type, int reason);
}
