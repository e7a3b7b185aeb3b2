/*
 * Saves, plays back, writes and imports replays on one phone, in name order, sharing the "replays"
 * record store and a replay.zip file. b_ injects the log GAME as if a two-phone game had just
 * ended and saves it under "ABC". c_ plays it back, after which the file holds it. d_ imports a
 * larger file. e_ and f_ build extra Canvas objects on the same MIDlet to step the store's size
 * limit and frame-by-frame playback directly.
 */
package MyGame;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Save a replay after a two-phone game, play it back (and to the file), import it; then the rules
 * of the replay store and of playback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReplayTest {

    /**
     * A client's game: the server's packets (sender 0) and the client's (sender 1), with no
     * separators, as the game keeps them; the server fires in the third.
     */
    static final String GAME = "64,272,0,1,4,0,0,1,0" + "144,0,2,1,4,0,0,1,1" + "64,271,0,1,0,79,270,1,0"
            + "144,1,2,1,4,0,0,1,1";

    static Phone phone;
    static File file;

    @BeforeClass
    public static void start() throws Exception {
        // The replay file as the test sees it on disk.
        file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c:/other/replay.zip");
        file.getParentFile().mkdirs();
        // Deleted before the phone starts, so a_ runs with no file present.
        file.delete();
        phone = new Phone();
    }

    @Test
    public void a_importWithNoFileDoesNoHarm() throws Exception {
        // A second Canvas on the running MIDlet imports directly; with no file, the store has to
        // stay empty.
        new Canvas(phone.midlet).importReplay();
        assertEquals(0, Phone.records("replays").length);
    }

    @Test
    public void b_aReplayIsSavedUnderThreeLetters() throws Exception {
        Phone.set(phone.canvas, "packetLog", GAME);
        Phone.set(phone.canvas, "mPlay", true);
        // packetLog and mPlay are set and state 4 is forced, which stands for the end of a
        // multiplayer game with no radio.
        phone.midlet.state = 4;
        phone.press(Canvas.FIRE);                       // asks whether to save
        // The second FIRE answers yes, which opens name entry at state 12.
        phone.press(Canvas.FIRE);
        phone.waitForState(12);
        phone.press(Canvas.FIRE);                       // A
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);                       // B
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);                       // C
        // From C, at row 0, column 2, four DOWNs and one RIGHT land on row 4, column 3, the same
        // confirm cell GameTest reaches from H.
        for (int c = 0; c < 4; c++) {
            phone.press(Canvas.DOWN);
        }
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);                       // confirm
        phone.waitForState(13);
        // One record: the three letters, "client" and the log, with nothing between them.
        assertArrayEquals(new String[] {"ABCclient" + GAME}, Phone.records("replays"));
    }

    @Test
    public void c_aPickedReplayPlaysBackIsWrittenToTheFileAndTheListComesBack() throws Exception {
        final Sprite tank = (Sprite) Phone.get(phone.canvas, "tank");
        Sprite tankM = (Sprite) Phone.get(phone.canvas, "tankM");
        // FIRE on the list (state 13) plays the picked replay.
        phone.press(Canvas.FIRE);
        // The client's own packets drive its tank, the server's the other.
        Phone.waitUntil(() -> tank.getX() == 144 && tank.getY() == 1);
        // 64,271 is the server's last packet in GAME, so every packet has been played by the time
        // the client's tank stands at 144,1.
        assertEquals(64, tankM.getX());
        assertEquals(271, tankM.getY());
        phone.waitForState(13);
        // Playback also wrote the record, unchanged, to the file.
        assertEquals("ABCclient" + GAME, new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void d_importReadsTheWholeFileBackIntoTheList() throws Exception {
        String replay = "ABCclient" + GAME;
        // GAME is appended until the text passes 51200 characters, so the import must read a large
        // file whole.
        while (replay.length() <= 1024 * 50) {
            replay += GAME;
        }
        Files.write(file.toPath(), replay.getBytes());
        phone.press(Canvas.UP);
        phone.press(Canvas.UP);
        // Two UPs from the first entry put the cursor on index 11, which the next FIRE acts on.
        assertEquals(11, Phone.get(phone.canvas, "replayIndex"));
        phone.press(Canvas.FIRE);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);                       // Back, read once the import is done
        phone.waitForState(7);
        String rows[] = Phone.records("replays");
        // The imported replay is the newest, so it comes first, ahead of ABC.
        assertEquals(2, rows.length);
        assertTrue(rows[0].startsWith(replay));
        assertEquals("ABCclient" + GAME, rows[1]);
    }

    @Test
    public void e_theStoreKeepsTheNewestTenFirst() throws Exception {
        Canvas c = new Canvas(phone.midlet);
        // A fresh canvas has an empty packetLog, so each of the twelve records is the name plus
        // "client".
        for (int i = 10; i < 22; i++) {
            c.saveReplay("N" + i);
        }
        String rows[] = Phone.records("replays");
        assertEquals(10, rows.length);
        for (int i = 0; i < 10; i++) {
            // Only ten are kept, newest first: N21 down to N12. N10 and N11 fall out.
            assertEquals("N" + (21 - i) + "client", rows[i]);
        }
    }

    @Test
    public void f_playbackReadsOnePacketAFrameByItsSenderAndEndsWithTheData() throws Exception {
        Canvas c = new Canvas(phone.midlet);
        c.load();
        Phone.set(c, "packetLog", GAME);
        // With server true, the saved record begins "XYZserver".
        Phone.set(c, "server", true);
        c.saveReplay("XYZ");
        // A Level drawn on an off-screen image gives this canvas its own two-player board.
        c.lvl = new Level(Image.createImage(240, 320).getGraphics());
        c.lvl.mLoad();
        c.loadBase();
        Sprite tank = (Sprite) Phone.get(c, "tank"), tankM = (Sprite) Phone.get(c, "tankM");
        // Each call plays one packet of the replay chosen by the argument; sender 0 here is the
        // canvas's own side.
        c.readReplay(1);                                // the server's packet drives its own tank
        assertEquals(64, tank.getX());
        assertEquals(272, tank.getY());
        c.readReplay(1);
        assertEquals(144, tankM.getX());
        assertEquals(0, tankM.getY());
        c.readReplay(1);                                // the server's shot
        assertTrue(Phone.get(c, "boom") != null || Phone.get(c, "boomM") != null);
        c.readReplay(1);
        assertEquals(1, tankM.getY());
        c.readReplay(1);                                // no packet left: playback ends
        // The read position goes back to 9, the length of "XYZserver", where the packets begin.
        assertEquals(9, Phone.get(c, "replayStart"));
        assertNull(Phone.get(c, "boomM"));
        c.readReplay(1);                                // and starts again
        assertEquals(64, tank.getX());
        c.readReplay(12);                               // a "none" row
        // A "none" row plays nothing, and the position stays at 9.
        assertEquals(9, Phone.get(c, "replayStart"));
    }
}
