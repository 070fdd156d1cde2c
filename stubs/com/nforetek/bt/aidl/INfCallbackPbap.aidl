// Stands in for the Bluetooth module's service app (com.nforetek.bt): only the members service/goc uses.
package com.nforetek.bt.aidl;

import com.nforetek.bt.aidl.NfPbapContact;

interface INfCallbackPbap {
    void onPbapServiceReady();
    void onPbapStateChanged(String address, int prevState, int newState, int reason, int counts);
    void retPbapDownloadedContact(in NfPbapContact contact);
    void retPbapDownloadedCallLog(String address, String firstName, String middleName, String lastName, String number, int type, String timestamp);
    void onPbapDownloadNotify(String address, int storage, int totalContacts, int downloadedContacts);
    void retPbapDatabaseQueryNameByNumber(String address, String target, String name, boolean isSuccess);
    void retPbapDatabaseQueryNameByPartialNumber(String address, String target, in String[] names, in String[] numbers, boolean isSuccess);
    void retPbapDatabaseAvailable(String address);
    void retPbapDeleteDatabaseByAddressCompleted(String address, boolean isSuccess);
    void retPbapCleanDatabaseCompleted(boolean isSuccess);
}
