/*
 * Pairs one phone whose module holds two contacts and two call history entries, then drives
 * BTPhoneClient downloads and local queries and checks what the contact and call log callbacks
 * receive. setUp records each callback as a string in events, and keeps the entry list passed at
 * each sync end in endContacts or endCallLogs. Most tests connect the phone client first.
 * Downloads are checked after host.settle(), while getDownloadType shows the running kind until
 * the sync ends and -1 otherwise. The last test reads favourites back from SPUtils under the
 * phone's address.
 */
package com.weltano.btproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.nforetek.bt.aidl.NfPbapContact;
import com.weltano.btproxy.common.BTDevice;
import com.weltano.btproxy.common.IBTProxy;
import com.weltano.btproxy.common.SPUtils;
import com.weltano.btproxy.device.BTDeviceClient;
import com.weltano.btproxy.phone.BTPhoneCallLogCallback;
import com.weltano.btproxy.phone.BTPhoneClient;
import com.weltano.btproxy.phone.BTPhoneContactCallback;
import com.weltano.btproxy.phone.CallLogEntry;
import com.weltano.btproxy.phone.ContactEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Contacts and call log download from the paired phone, the local phonebook
 * queries through the pbap provider, and the favourite contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonebookJobsTest {

    private static final String ADDR = "00:11:22:33:44:55";

    private BTProxyHost host;
    private BTPhoneClient phone;
    private final List<String> events = new ArrayList<>();
    /**
     * Set from the last onContactSyncEnd. It holds the full stored list, not only the entries of
     * that sync, as downloadContactByIdDeliversThatContactsPhoto shows.
     */
    private List<ContactEntry> endContacts;
    private List<CallLogEntry> endCallLogs;

    @Before
    public void setUp() {
        host = BTProxyHost.start();
        BTDeviceClient device = (BTDeviceClient) host.bind(IBTProxy.BTDEVICE);
        phone = (BTPhoneClient) host.bind(IBTProxy.BTPHONE);
        device.enableBT();
        host.settle();
        host.pairPhone("Phone", ADDR);
        // Two contacts, with one and two numbers. Each number becomes its own entry, so a full
        // download yields three entries, named by first and last name joined: "LiLei" once and
        // "HanMeimei" twice.
        host.module.setPhonebook(ADDR,
                new NfPbapContact("Li", "", "Lei", new String[]{"1234567890"}, 0, null),
                new NfPbapContact("Han", "", "Meimei", new String[]{"13800138000", "555"}, 0, null));
        // Two history entries, the second one later in time. The download lists the later one,
        // 555, first, and the module kinds 5 and 7 come back as types 3 and 2.
        host.module.addCallHistory(ADDR, "LiLei", "1234567890", 5, 1_600_000_000_000L);
        host.module.addCallHistory(ADDR, "", "555", 7, 1_600_000_100_000L);
        phone.registerContactCallback(new BTPhoneContactCallback() {
            @Override
            public void onContactSyncStart(int type) {
                events.add("contactStart " + type);
            }

            @Override
            public void onContactCountChanged(int type, List<ContactEntry> entry, int count) {
                // Logs only the first entry of each batch together with the running count; for
                // example, the third number gives "contactCount 101 HanMeimei 3".
                events.add("contactCount " + type + " " + entry.get(0).getName() + " " + count);
            }

            @Override
            public void onContactSyncEnd(int type, int reason, List<ContactEntry> entries) {
                events.add("contactEnd " + type + " " + reason);
                endContacts = entries;
            }
        });
        phone.registerCallLogCallback(new BTPhoneCallLogCallback() {
            @Override
            public void onCallLogSyncStart(int type) {
                events.add("callLogStart " + type);
            }

            @Override
            public void onCallLogCountChanged(int type, List<CallLogEntry> entries, int count) {
                events.add("callLogCount " + type + " " + entries.get(0).getNumber() + " " + count);
            }

            @Override
            public void onCallLogSyncEnd(int type, int reason, List<CallLogEntry> entries) {
                events.add("callLogEnd " + type + " " + reason);
                endCallLogs = entries;
            }
        });
    }

    /**
     * Connects the phone client and settles, so any auto download that is switched on has already
     * finished when this returns.
     */
    private BTDevice connect() {
        BTDevice device = new BTDevice("Phone", ADDR);
        assertTrue(phone.connectDevice(device));
        host.settle();
        return device;
    }

    /** downloadContact delivers the phonebook to the contact callback. */
    @Test
    public void downloadContactDeliversThePhonebook() {
        connect();
        assertTrue(phone.downloadContact(101));
        // The type is set as soon as downloadContact returns, before settle, and goes back to -1
        // when the sync ends.
        assertEquals(101, phone.getDownloadType());
        host.settle();

        // The count grows by one per number, so HanMeimei appears at 2 and at 3; the end reason is
        // 1.
        assertEquals(Arrays.asList("contactStart 101", "contactCount 101 LiLei 1", "contactCount 101 HanMeimei 2",
                "contactCount 101 HanMeimei 3", "contactEnd 101 1"), events);
        assertEquals(3, endContacts.size());
        assertEquals(-1, phone.getDownloadType());
    }

    /** A download of a kind outside its range, or by an id below 1, is not asked of the phone. */
    @Test
    public void downloadsOutsideTheirKindsAreRefused() {
        connect();
        // Contact kind 101 is accepted and 100 is not; call log kind 0 is accepted and 4 is not;
        // an id of 0 is refused even with kind 103.
        assertFalse(phone.downloadContact(100));
        assertFalse(phone.downloadCallLog(4));
        assertFalse(phone.downloadContactById(103, 0));
        host.settle();
        assertEquals(-1, phone.getDownloadType());
        // The empty events list proves that none of the refused calls began a sync.
        assertTrue(events.isEmpty());
    }

    /** cancelDownload ends the running sync as interrupted (-100). */
    @Test
    public void cancelDownloadEndsTheSyncAsInterrupted() {
        connect();
        assertTrue(phone.downloadContact(101));
        // Cancelled before settle, so the only event is the end with reason -100; no start or
        // count is seen.
        assertTrue(phone.cancelDownload());
        host.settle();
        assertEquals(Arrays.asList("contactEnd 101 -100"), events);
        assertEquals(-1, phone.getDownloadType());
    }

    /** downloadContactById asks the phone for that one contact's photo, which is kept with the stored contact. */
    @Test
    public void downloadContactByIdDeliversThatContactsPhoto() {
        // Replaces the phonebook from setUp so that the second contact carries photo bytes.
        host.module.setPhonebook(ADDR,
                new NfPbapContact("Li", "", "Lei", new String[]{"1234567890"}, 0, null),
                new NfPbapContact("Han", "", "Meimei", new String[]{"13800138000", "555"}, 3, new byte[]{1, 2, 3}));
        connect();
        phone.downloadContact(101);
        host.settle();
        events.clear();

        // Id 2 picks the second contact. The sync reports kind 102 although 103 was passed, and
        // counts that contact's two numbers, while the end list still holds all three stored
        // entries.
        assertTrue(phone.downloadContactById(103, 2));
        host.settle();
        assertEquals(Arrays.asList("contactStart 102", "contactCount 102 HanMeimei 1", "contactCount 102 HanMeimei 2",
                "contactEnd 102 1"), events);
        assertEquals(3, endContacts.size());
        // The photo is kept with the stored contact, so looking it up by its second number gives a
        // URL ending in .jpeg.
        assertTrue(phone.findContactByNum("555").getPhotoUrl().endsWith(".jpeg"));
    }

    /** On connect, the one auto download setting that is on starts its download. */
    @Test
    public void autoDownloadOnConnectFollowsTheSettings() {
        BTDevice device = connect();
        // With both auto download settings off, the connect starts no sync at all.
        assertTrue(events.isEmpty());
        assertTrue(phone.disconnectDevice(device));
        host.settle();

        // Set while disconnected; the next connect downloads contacts with kind 101 and no call
        // log.
        assertTrue(phone.setAutoDownloadContact(true));
        assertTrue(phone.isAutoDownloadContactOn());
        connect();
        assertTrue(events.contains("contactEnd 101 1"));
        assertFalse(events.contains("callLogEnd 0 1"));
        assertTrue(phone.disconnectDevice(device));
        host.settle();

        events.clear();
        // Contacts are switched off and call log on, so the third connect gives exactly the call
        // log sync with kind 0.
        phone.setAutoDownloadContact(false);
        assertTrue(phone.setAutoDownloadCallLog(true));
        assertTrue(phone.isAutoDownloadCallLogOn());
        connect();
        assertEquals(Arrays.asList("callLogStart 0", "callLogCount 0 555 1", "callLogCount 0 1234567890 2",
                "callLogEnd 0 1"), events);
    }

    /** downloadCallLog delivers the call history, each entry with its kind, to the call log callback. */
    @Test
    public void downloadCallLogDeliversTheCallHistory() {
        connect();
        assertTrue(phone.downloadCallLog(0));
        assertEquals(0, phone.getDownloadType());
        host.settle();

        assertEquals(Arrays.asList("callLogStart 0", "callLogCount 0 555 1", "callLogCount 0 1234567890 2",
                "callLogEnd 0 1"), events);
        assertEquals(2, endCallLogs.size());
        assertEquals(2, endCallLogs.get(0).getType()); // dialed
        assertEquals(3, endCallLogs.get(1).getType()); // missed
        assertEquals(-1, phone.getDownloadType());
    }

    /**
     * The downloaded contacts and call logs come back through the four local
     * queries of the pbap provider; a disconnect empties them.
     */
    @Test
    public void localQueriesReturnTheDownloadedPhonebook() {
        BTDevice device = connect();
        phone.downloadContact(101);
        host.settle();
        phone.downloadCallLog(0);
        host.settle();

        ContactEntry li = phone.findContactByNum("1234567890");
        assertEquals("LiLei", li.getName());
        assertEquals("1234567890", li.getNumber());
        // Lookups by number need an exact match: 999 matches nothing.
        assertNull(phone.findContactByNum("999"));
        ContentValues where = new ContentValues();
        where.put("name", "Mei");
        // The name part "Mei" matches both HanMeimei entries. Once a number part is added, both
        // keys must match, and neither of their numbers contains 01234, so the result is empty.
        assertEquals(2, phone.findContactsByFuzzy(where).size());
        where.put("number", "01234");
        assertTrue(phone.findContactsByFuzzy(where).isEmpty());
        assertEquals(3, phone.getLocalContacts(101).size());
        assertEquals(2, phone.getLocalCallLogs(0).size());
        // Type 3 narrows the result to the one missed call, while type 0 returned both entries.
        List<CallLogEntry> missed = phone.getLocalCallLogs(3);
        assertEquals(1, missed.size());
        assertEquals("1234567890", missed.get(0).getNumber());

        // Disconnecting empties the local contacts and call logs.
        assertTrue(phone.disconnectDevice(device));
        host.settle();
        assertTrue(phone.getLocalContacts(101).isEmpty());
        assertTrue(phone.getLocalCallLogs(0).isEmpty());
    }

    /** refreshCollectedList keeps the favourites under the connected phone's address. */
    @Test
    public void refreshCollectedListIsKeptPerPhoneAddress() {
        ContactEntry favourite = new ContactEntry();
        favourite.setName("LiLei");
        favourite.setNumber("1234567890");
        assertTrue(phone.refreshCollectedList(Collections.singletonList(favourite)));
        // Without a connected phone the call still returns true, but nothing is stored under ADDR.
        assertTrue(SPUtils.getDataList(ADDR).isEmpty());

        connect();
        // Once the phone is connected, the list is stored under its address and reads back with
        // the same name.
        assertTrue(phone.refreshCollectedList(Collections.singletonList(favourite)));
        List<ContactEntry> kept = SPUtils.getDataList(ADDR);
        assertEquals(1, kept.size());
        assertEquals("LiLei", kept.get(0).getName());
    }
}
