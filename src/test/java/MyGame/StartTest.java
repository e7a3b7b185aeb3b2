/*
 * Drives the MIDlet through one emulated phone, pressing keys and checking the MIDlet's state and
 * the canvas's menuIndex. The tests run in name order, and each starts where the one before
 * stopped.
 */
package MyGame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

/**
 * The host starts the MIDlet on the main menu, Instructions and back, Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * Created once and shared by all three tests. Nothing resets it between them.
     */
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
    }

    @Test
    public void a_mainMenuWrapsAndOpens() throws Exception {
        assertEquals(1, phone.midlet.state);
        phone.press(Canvas.UP);
        // UP from index 0 wraps to the last entry, 4.
        assertEquals(4, Phone.get(phone.canvas, "menuIndex"));
        phone.press(Canvas.DOWN);
        assertEquals(0, Phone.get(phone.canvas, "menuIndex"));
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        // The two DOWNs move from 0 to index 2.
        phone.press(Canvas.FIRE);
        phone.waitForState(6);
        phone.press(Canvas.FIRE);
        phone.waitForState(1);
    }

    @Test
    public void b_instructionsAndBack() throws Exception {
        Phone.set(phone.canvas, "menuIndex", 1);
        phone.press(Canvas.FIRE);
        phone.waitForState(5);
        phone.press(Canvas.FIRE);
        Phone.sleep(500);
        assertEquals(1, phone.midlet.state);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        phone.press(Canvas.UP);
        // Expects menuIndex to still be 1 from b_: the first UP gives 0, and the second wraps to
        // 4.
        phone.press(Canvas.UP);
        assertEquals(4, Phone.get(phone.canvas, "menuIndex"));
        phone.press(Canvas.FIRE);
        // Returns once the emulator's current MIDlet is no longer this one.
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertFalse(phone.midlet.isRunning);
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
