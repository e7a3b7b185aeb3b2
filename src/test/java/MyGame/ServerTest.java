package MyGame;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.MicroeditionConnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The game is the server; the test's phone finds its service and plays the client.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {

    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        // The radio must be set up before the phone, so the game's threads take the first device.
        Phone.radio();
        phone = new Phone();
        // Three DOWNs and FIRE open the multiplayer menu, state 7.
        for (int c = 0; c < 3; c++) {
            phone.press(Canvas.DOWN);
        }
        phone.press(Canvas.FIRE);
        phone.waitForState(7);
    }

    /**
     * Multiplayer, Server; the test's phone connects and DOWN starts the game
     */
    static L2CAPConnection connect() throws Exception {
        // One DOWN picks Server; in state 8 the game is waiting for a client.
        phone.press(Canvas.DOWN);                       // the multiplayer menu starts at Back
        phone.press(Canvas.FIRE);
        phone.waitForState(8);
        // The same UUID that ClientTest's notifier registers; selectService finds the game over
        // the emulated radio.
        String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                new UUID("112233445566778899AABBCCDDEEFF", false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        L2CAPConnection client = (L2CAPConnection) MicroeditionConnector.open(url);
        // Gives the game time to accept before DOWN starts it.
        Phone.sleep(500);
        phone.press(Canvas.DOWN);
        return client;
    }

    @Test
    public void a_theServerPlaysByTokenAndWinsWhenTheClientIsOut() throws Exception {
        L2CAPConnection client = connect();
        String packet[] = Phone.receive(client);
        // 64 is the server's start x: column 4 times 16.
        assertEquals("64", packet[0]);
        assertEquals("0", packet[8]);                   // sent by the server
        int tokens = Integer.parseInt(packet[3]);
        Phone.sleep(300);
        // Counts the tokens of every frame sent before the first answer.
        while (client.ready()) {                        // a first frame may go out without the token
            tokens += Integer.parseInt(Phone.receive(client)[3]);
        }
        assertEquals(1, tokens);                        // one packet hands it on, then the server waits

        // The client's packet moves its tank on the server, fires its shot and hands the token back.
        client.send("144,0,2,1,2,150,100,1,1".getBytes());
        packet = Phone.receive(client);
        assertEquals("1", packet[3]);                   // the server's answer
        Sprite tankM = (Sprite) Phone.get(phone.canvas, "tankM");
        assertEquals(144, tankM.getX());
        assertEquals(0, tankM.getY());
        Sprite boomM = (Sprite) Phone.get(phone.canvas, "boomM");
        // The server's copy of the client's shot takes the packet's position.
        assertEquals(150, boomM.getX());
        assertEquals(100, boomM.getY());

        // Field 7, alive, is 0.
        client.send("144,0,2,1,4,0,0,0,1".getBytes());  // the client is out
        phone.waitForState(4);
        // alive 1: the server won.
        assertEquals(1, Phone.get(phone.canvas, "alive"));
        client.close();
    }

    @Test
    public void b_aSecondGameInTheSameRunListensAgain() throws Exception {
        phone.press(Canvas.FIRE);                       // asks whether to save
        phone.press(Canvas.DOWN);                       // no
        phone.waitForState(1);
        // Two UPs and FIRE return to the multiplayer menu.
        phone.press(Canvas.UP);
        phone.press(Canvas.UP);
        phone.press(Canvas.FIRE);
        phone.waitForState(7);
        L2CAPConnection client = connect();
        Phone.receive(client);
        client.send("144,0,2,1,4,0,0,0,1".getBytes());
        phone.waitForState(4);
        // The replay to save holds this game only.
        assertFalse(((String) Phone.get(phone.canvas, "packetLog")).contains("150,100"));
    }
}
