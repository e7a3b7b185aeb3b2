package MyGame;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * The game as MicroEmulator's headless host starts it in this JVM (one phone a JVM), with keys sent
 * through the emulator's own key-event path.
 */
class Phone {

    final Midlet midlet;
    final Canvas canvas;

    Phone() throws Exception {
        // The file record store, as on the phones that start.sh starts, begun empty. Each open
        // reads the store anew, where the headless host's default, one object a store, has a
        // close on one thread close it for all the others.
        Path home = Files.createDirectories(Paths.get(System.getProperty("user.home"), ".microemulator"));
        // Deleting the .rs files starts every JVM with empty stores, which the tests of the score
        // table and replays rely on.
        try (Stream<Path> files = Files.walk(home)) {
            files.filter(p -> p.toString().endsWith(".rs")).forEach(p -> p.toFile().delete());
        }
        // 240x320 matches the game's screen; with the system class loader, the MIDlet and canvas
        // are the test's own classes, so the casts below hold.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                "--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file", "MyGame.Midlet"});
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        // Headless.main may return before startApp has set the canvas.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Display.getDisplay(midlet).getCurrent() != null;
            }
        });
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
        // Gives the canvas's threads time to start before the first key.
        sleep(300);
    }

    /**
     * Presses and releases the key of a game action, held over one poll of Canvas.Input
     */
    void press(int gameAction) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // The key code comes from the canvas, so the game action maps back to the same key.
        int key = canvas.getKeyCode(gameAction);
        display.keyPressed(key);
        // Held 150 ms so a poll sees it; the 250 ms after release makes the next press a separate
        // one.
        sleep(150);
        display.keyReleased(key);
        sleep(250);
    }

    void waitForState(final int state) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return midlet.state == state;
            }
        });
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 15 s at most, so a missed state fails the test with "timed out" instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * BlueCove's emulated radio in this JVM: the game's threads use one device, and this thread
     * becomes a second device, the other phone, which the test plays.
     */
    static void radio() throws Exception {
        // An in-process emulator server, with a stack per thread.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // Threads started later, the game's included, default to this thread's current stack.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        final Object other[] = new Object[1];
        // A new stack made on another thread; only its id is kept.
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                other[0] = BlueCoveImpl.getCurrentThreadBluetoothStackID();
            }
        }).join();
        // This thread switches to the second stack and acts as the other phone.
        BlueCoveImpl.setThreadBluetoothStackID(other[0]);
    }

    /**
     * The next packet from the game, split into its fields: x, y, direction, token, shot direction,
     * shot x, shot y, alive, sender
     */
    static String[] receive(final L2CAPConnection c) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return c.ready();
            }
        });
        // A buffer of the receive MTU holds any one packet; receive returns the bytes it filled.
        byte data[] = new byte[c.getReceiveMTU()];
        return new String(data, 0, c.receive(data)).split(",");
    }

    /**
     * The records of a record store, in id order
     */
    static String[] records(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        String rows[] = new String[store.getNumRecords()];
        for (int c = 0; c < rows.length; c++) {
            // Record ids start at 1 and are taken as 1 to n with no gaps.
            rows[c] = new String(store.getRecord(c + 1));
        }
        store.closeRecordStore();
        return rows;
    }

    /**
     * A private field of the game, read or set for a test
     */
    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared in the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
