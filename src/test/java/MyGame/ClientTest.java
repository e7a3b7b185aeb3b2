package MyGame;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.MicroeditionConnector;

import static org.junit.Assert.assertEquals;

/**
 * The game is the client; the test's phone registers the service and plays the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientTest {

    static Phone phone;
    static L2CAPConnectionNotifier notifier;

    @BeforeClass
    public static void start() throws Exception {
        // The radio must be set up before the phone, so the game's threads take the first device
        // and this thread the other.
        Phone.radio();
        phone = new Phone();
        // The game searches for this UUID; the notifier is opened once so both tests accept on it.
        notifier = (L2CAPConnectionNotifier) MicroeditionConnector.open(
                "btl2cap://localhost:112233445566778899AABBCCDDEEFF;name=L2CAPChat;TransmitMTU=672");
    }

    /**
     * Multiplayer, Client from the main menu's Multiplayer; the game finds this phone and connects,
     * the server's first packet places its tank and hands over the token, and DOWN starts the game
     */
    static L2CAPConnection connect() throws Exception {
        phone.press(Canvas.FIRE);
        phone.waitForState(7);
        phone.press(Canvas.DOWN);                       // the multiplayer menu starts at Back
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitForState(9);
        L2CAPConnection server = notifier.acceptAndOpen();
        // Fields: server tank at 64,272, direction 0, token 1, shot direction 4 with shot at 0,0,
        // alive 1, sender 0.
        server.send("64,272,0,1,4,0,0,1,0".getBytes());
        final Sprite tankM = (Sprite) Phone.get(phone.canvas, "tankM");
        // Waits until the packet has moved tankM, so DOWN does not start the game before the
        // server's tank is placed.
        Phone.waitUntil(() -> tankM.getX() == 64 && tankM.getY() == 272);
        phone.press(Canvas.DOWN);
        return server;
    }

    @Test
    public void a_theClientFindsTheServerPlaysAndLosesWhenItsBaseIsShot() throws Exception {
        // Three DOWNs from the top of the main menu reach Multiplayer.
        for (int c = 0; c < 3; c++) {
            phone.press(Canvas.DOWN);
        }
        L2CAPConnection server = connect();
        String packet[] = Phone.receive(server);
        // 144 is the client's start x: column 9 times 16.
        assertEquals("144", packet[0]);
        assertEquals("1", packet[8]);                   // sent by the client

        // A shot of the server's that reaches the client's base at the top.
        server.send("64,272,0,1,0,118,6,1,0".getBytes());
        // Field 7 is alive; the loop ends at the first packet where the client reports itself out.
        while (Phone.receive(server)[7].equals("1")) { // the client's packets, until it says it is out
        }
        phone.waitForState(4);
        // alive 0: the client lost.
        assertEquals(0, Phone.get(phone.canvas, "alive"));
        server.close();
    }

    @Test
    public void b_aSecondGameInTheSameRunFindsTheServerAgain() throws Exception {
        phone.press(Canvas.FIRE);                       // asks whether to save
        phone.press(Canvas.DOWN);                       // no
        phone.waitForState(1);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        L2CAPConnection server = connect();
        Phone.receive(server);
        // Field 7, alive, is 0.
        server.send("64,272,0,1,4,0,0,0,0".getBytes()); // the server is out
        phone.waitForState(4);
        // alive 1: the client won.
        assertEquals(1, Phone.get(phone.canvas, "alive"));
    }
}
