/*
 * Drives one emulated phone through a single MIDlet run; JUnit runs the methods in name order, so
 * each test starts on the screen the previous one left. a_ starts a game from the main menu and
 * plays, b_ pauses and either resumes or restarts, and c_ forces a game over and enters a ranking
 * name. Private canvas fields are read and set through Phone's reflection helpers, and each step
 * waits on midlet.state rather than on a fixed delay.
 */
package MyGame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The running game: play, pause, and a high score after game over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
    }

    @Test
    public void a_playMovesTheTankToTheEdgeAndTheEnemies() throws Exception {
        phone.press(Canvas.FIRE);
        // FIRE on the main menu (state 1) starts play; waitForState polls for up to 15 seconds.
        phone.waitForState(2);
        final Level level = phone.canvas.lvl;
        // The first board has three 'E' cells, all in its top row.
        assertEquals(3, level.getBad().length);
        // The first enemy's start, compared at the end to show that the enemies were moved
        // meanwhile.
        final int enemyX = level.getBad()[0].getBad().getX(), enemyY = level.getBad()[0].getBad().getY();
        phone.press(Canvas.LEFT);
        // Held left, the tank stops at the left edge (after a hit it starts again from its start).
        Phone.waitUntil(() -> (Integer) Phone.get(phone.canvas, "x") == 0);
        // Read once the tank is at the edge, so a hit during the 200 ms pause shows as fewer
        // lives.
        int lives = (Integer) Phone.get(phone.canvas, "lives");
        Phone.sleep(200);
        assertTrue((Integer) Phone.get(phone.canvas, "x") == 0          // it stays, unless hit meanwhile
                || (Integer) Phone.get(phone.canvas, "lives") < lives);
        // A null entry means drawboard has already cleared that enemy's wreck.
        assertTrue(level.getBad()[0] == null || level.getBad()[0].getBad().getX() != enemyX
                || level.getBad()[0].getBad().getY() != enemyY);
    }

    @Test
    public void b_pauseReturnsToTheSameGameOrANewOne() throws Exception {
        Level level = phone.canvas.lvl;
        phone.press(Canvas.GAME_A);
        phone.waitForState(3);
        phone.press(Canvas.UP);
        phone.press(Canvas.FIRE);
        phone.waitForState(2);
        // UP then FIRE picks the first pause entry, which goes back to the same Level object.
        assertSame(level, phone.canvas.lvl);
        phone.press(Canvas.GAME_A);
        phone.waitForState(3);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitForState(2);
        // DOWN then FIRE picks the second entry, which builds a new Level.
        assertNotSame(level, phone.canvas.lvl);
    }

    @Test
    public void c_aRankingScoreIsNamedAndStored() throws Exception {
        Phone.set(phone.canvas, "score", 5);
        // With no lives left, goodDestroyed ends the game at state 4.
        Phone.set(phone.canvas, "lives", 0);
        phone.canvas.goodDestroyed();
        phone.waitForState(4);
        phone.press(Canvas.FIRE);
        phone.waitForState(10);
        phone.press(Canvas.FIRE);                       // A
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);                       // B
        phone.press(Canvas.DOWN);
        // A is row 0, column 0, and H is row 1, column 1, so the letter grid is six letters wide
        // (1 * 6 + 1 = 7).
        phone.press(Canvas.FIRE);                       // H, row 1, column 1
        for (int c = 0; c < 3; c++) {
            phone.press(Canvas.DOWN);
        }
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);                       // confirm
        phone.waitForState(6);
        Phone.sleep(500);
        // After half a second the screen is still state 6, so it waits for a key.
        assertEquals(6, phone.midlet.state);
        String rows[] = Phone.records("myRecordStore");
        assertEquals("ABH5", rows[0]);
        assertEquals("xxx0", rows[1]);
        // The new score ranks first; the rest of the ten rows are filler.
        assertEquals(10, rows.length);
        phone.press(Canvas.FIRE);
        phone.waitForState(1);
    }
}

