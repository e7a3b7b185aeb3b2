/*
 * Stand-in beside the host, not part of the game: MicroEmulator opens a btl2cap: URL through a class of
 * this name when one is on its class path. BlueCove 2.1.0's emulated stack gives a server's accepted L2CAP
 * connection a transmit MTU of -1 when the server's URL names none, where a real stack negotiates one (672
 * by default), and the game sends only packets that fit it. This adds ";TransmitMTU=672" to a server URL
 * that names none and hands every URL on to BlueCove.
 */
package org.microemu.cldc.btl2cap;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (name.startsWith("btl2cap://localhost:") && name.toLowerCase().indexOf(";transmitmtu=") == -1) {
            name = name + ";TransmitMTU=672";
        }
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
