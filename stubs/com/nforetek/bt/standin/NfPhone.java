// Stands in for the Bluetooth module's service app (com.nforetek.bt): what the stand-in knows of one phone near the car.
package com.nforetek.bt.standin;

import com.nforetek.bt.aidl.NfHfpClientCall;
import com.nforetek.bt.aidl.NfPbapContact;

import java.util.ArrayList;
import java.util.List;

/** One phone: link to the module, its calls, phonebook, call history and player. */
class NfPhone {
    final String addr;
    String name;
    boolean inRange = true;
    int bond = NfBluetoothModule.BOND_NONE;
    int battery = 5;
    int signal = 5;
    String number;
    boolean inBandRingtone;
    final List<Call> calls = new ArrayList<>();
    int nextCallId = 1;
    final List<NfPbapContact> contacts = new ArrayList<>();
    /** Newest first. */
    final List<Record> history = new ArrayList<>();
    /** Each track is {title, artist, album, duration in ms}. */
    final List<String[]> tracks = new ArrayList<>();
    int track = -1;
    int playStatus = NfBluetoothModule.PLAY_STOPPED;

    NfPhone(String name, String addr) {
        this.name = name;
        this.addr = addr;
    }

    /** The first call in the first of the given states that has one, or null. */
    Call findCall(int... states) {
        for (int state : states) {
            for (Call c : calls) {
                if (state == c.state) {
                    return c;
                }
            }
        }
        return null;
    }

    Call findCallById(int id) {
        for (Call c : calls) {
            if (id == c.id) {
                return c;
            }
        }
        return null;
    }

    /** Name of the phonebook entry holding this number, or "". */
    String nameOf(String number) {
        for (NfPbapContact c : contacts) {
            for (String n : c.getNumberArray()) {
                if (n.equals(number)) {
                    return c.getFirstName() + c.getMiddleName() + c.getLastName();
                }
            }
        }
        return "";
    }

    static class Call {
        final int id;
        final String number;
        final boolean outgoing;
        final long time = System.currentTimeMillis();
        int state;
        boolean answered;

        Call(int id, String number, boolean outgoing) {
            this.id = id;
            this.number = number;
            this.outgoing = outgoing;
        }

        NfHfpClientCall toNf() {
            return new NfHfpClientCall(id, state, number, outgoing);
        }
    }

    /** One call history entry; type is the PBAP storage of its list: 5 missed, 6 received, 7 dialed. */
    static class Record {
        final String name;
        final String number;
        final int type;
        final long time;

        Record(String name, String number, int type, long time) {
            this.name = name;
            this.number = number;
            this.type = type;
            this.time = time;
        }
    }
}
