/*
 * Checks the single-player rules and the high-score table on Canvas objects built directly on the
 * running MIDlet and stepped by calling their methods. Each test builds its own game(). All tests
 * share the MIDlet's state field and the "myRecordStore" record store. The tests cover tank
 * movement against walls and edges, shots that break cells, enemy wrecks and the change of level,
 * Level.setCell bounds, lost lives, a destroyed base, and ranking order.
 */
package MyGame;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the single-player game and the high scores, stepped on a canvas of the running
 * MIDlet that has no threads of its own.
 */
public class RulesTest {

    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
    }

    static Canvas game() throws Exception {
        Canvas c = new Canvas(phone.midlet);
        // load then reset gives level 1's board with the tank at its start, 64,272.
        c.load();
        c.reset();
        return c;
    }

    @Test
    public void wallsAndEdgesStopTheTankAndAShotBreaksTheCellItHits() throws Exception {
        Canvas c = game();
        TiledLayer grid = c.lvl.getGrid();
        for (int i = 0; i < 60; i++) {
            c.tankMove();
        }
        // The tank covers columns 4-5. Column 5, row 14 is a wall whose bottom is at 14 * 16 + 16
        // = 240, so the tank stops there moving up.
        assertEquals(240, Phone.get(c, "y"));           // under the wall in column 5, row 14
        c.new Input().newBoom();
        while (Phone.get(c, "boom") != null) {
            // The shot is stepped until it is gone.
            c.moveBoom();
        }
        assertEquals(0, grid.getCell(5, 14));
        // Only the cell the shot hit is emptied; the wall above it stays.
        assertEquals(1, grid.getCell(5, 13));
        c.setDir(2, 64, 240);
        for (int i = 0; i < 60; i++) {
            c.tankMove();
        }
        // 304 - 32 = 272: a 32-pixel tank's top at the bottom edge.
        assertEquals(272, Phone.get(c, "y"));           // the bottom edge
        c.setDir(1, 64, 272);
        for (int i = 0; i < 200; i++) {
            c.tankMove();
        }
        // 240 - 32 = 208 at the right edge.
        assertEquals(208, Phone.get(c, "x"));           // the right edge
        Phone.set(c, "x", 0);
        Phone.set(c, "y", 200);
        c.setDir(1, 0, 200);
        c.tankMove();
        // At y 200 the tank spans rows 12-14, and column 2 is a wall in each of them, so a tank
        // whose right side is at x 32 can't move right.
        assertEquals(0, Phone.get(c, "x"));             // the wall in column 2
    }

    /**
     * Shoots enemy c of the canvas's level from below, where it starts
     */
    static void shootEnemy(Canvas game, int c) throws Exception {
        Sprite enemy = game.lvl.getBad()[c].getBad();
        // The canvas's layer field is pointed at this level's grid before firing.
        Phone.set(game, "layer", game.lvl.getGrid());
        // Direction 0 from 40 pixels below the enemy sends the shot straight up into it.
        game.setDir(0, enemy.getX(), enemy.getY() + 40);
        game.new Input().newBoom();
        while (Phone.get(game, "boom") != null) {
            game.moveBoom();
            // Hits are tested after every step, as in play.
            game.testBadDestroy();
        }
    }

    @Test
    public void aHitEnemyScoresAndShowsItsWreckForNineTicks() throws Exception {
        Canvas c = game();
        BadTanks enemy = c.lvl.getBad()[0];
        shootEnemy(c, 0);
        // One point for each enemy destroyed.
        assertEquals(1, Phone.get(c, "score"));
        Sprite wreck = enemy.getBad();
        int x = wreck.getX(), y = wreck.getY();
        for (int i = 0; i < 9; i++) {
            c.lvl.drawboard();
        }
        assertNotNull(c.lvl.getBad()[0]);
        assertEquals(x, wreck.getX());
        assertEquals(y, wreck.getY());
        c.lvl.drawboard();
        // On the tenth tick the wreck is gone, and drawboard nulls its entry.
        assertNull(c.lvl.getBad()[0]);
    }

    @Test
    public void theLastEnemyBringsTheNextLevelAndTheTankBackToItsStart() throws Exception {
        Canvas c = game();
        c.lvl.setBadDestroy(1);
        // destroyed[] counts enemy 1 once, so left goes from 3 to 1 and the level stays at 1.
        c.lvl.setBadDestroy(1);                         // a wreck is counted once
        c.lvl.setBadDestroy(2);
        assertEquals(1, c.lvl.getlevel());
        shootEnemy(c, 0);
        assertEquals(2, c.lvl.getlevel());
        assertEquals(2, Phone.get(c, "level"));
        assertEquals(64, Phone.get(c, "x"));
        assertEquals(272, Phone.get(c, "y"));
        // Board 2 has four 'E' cells: three in row 0 and one in row 7.
        assertEquals(4, c.lvl.getBad().length);
        // Row 3 of board 2 starts with "###", a wall at column 0.
        assertEquals(1, c.lvl.getGrid().getCell(0, 3));
    }

    @Test
    public void setCellEmptiesACellAndLeavesOnePastTheGridAlone() throws Exception {
        Level level = new Level(Image.createImage(240, 320).getGraphics());
        level.load();
        level.setCell(15, 3);
        // Column 15 and row 19 are one past the grid and are ignored, so cell (2, 3) stays a wall.
        level.setCell(2, 19);
        assertEquals(1, level.getGrid().getCell(2, 3));
        level.setCell(2, 3);
        assertEquals(0, level.getGrid().getCell(2, 3));
    }

    @Test
    public void anEnemyShotCostsALifeAndTheFourthLossEndsTheGame() throws Exception {
        Canvas c = game();
        BadTanks enemy = c.lvl.getBad()[0];
        Phone.set(c, "x", 100);
        c.setDir(0, 100, 200);
        enemy.shot = new Sprite(Image.createImage("/Images/badBoom.png"), 2, 2);
        // The shot at 110,210 lies inside the tank's square, x 100-131 and y 200-231.
        enemy.shot.setPosition(110, 210);
        c.testGoodDestroy();
        assertEquals(2, Phone.get(c, "lives"));
        assertNull(enemy.getShot());
        // A hit costs a life, removes the shot and sends the tank back to x 64.
        assertEquals(64, Phone.get(c, "x"));
        c.goodDestroyed();
        c.goodDestroyed();
        // Two more losses leave no lives, and the state is still 1.
        assertEquals(1, phone.midlet.state);
        c.goodDestroyed();
        // A fourth loss ends the game.
        assertEquals(4, phone.midlet.state);
        // Restored for the tests that follow.
        phone.midlet.state = 1;
    }

    @Test
    public void anEnemyShotOnTheBaseEndsTheGame() throws Exception {
        Canvas c = game();
        BadTanks enemy = c.lvl.getBad()[0];
        enemy.shot = new Sprite(Image.createImage("/Images/badBoom.png"), 2, 2);
        // 118,290 falls in the base's cell, column 7, row 18 (x 112-127, y 288-303).
        enemy.shot.setPosition(118, 290);
        c.testGoodDestroy();
        assertTrue((Boolean) Phone.get(c, "baseDestroyed"));
        // A hit on the base costs no life.
        assertEquals(3, Phone.get(c, "lives"));
    }

    @Test
    public void highScoresAreKeptInRankOrder() throws Exception {
        Canvas c = game();
        assertTrue(c.testScore());                       // the first use fills the table
        assertEquals(10, Phone.records("myRecordStore").length);
        assertEquals("xxx0", Phone.records("myRecordStore")[9]);
        // Once the table exists, a score of 0 ranks nowhere.
        assertFalse(c.testScore());
        int[] points = {5, 3, 7, 0};
        String[] names = {"AAA", "BBB", "CCC", "DDD"};
        for (int i = 0; i < points.length; i++) {
            Phone.set(c, "score", points[i]);
            c.setHigh(names[i]);
        }
        String[] rows = Phone.records("myRecordStore");
        assertEquals(10, rows.length);
        assertEquals("CCC7", rows[0]);
        assertEquals("AAA5", rows[1]);
        assertEquals("BBB3", rows[2]);
        // DDD's 0 only ties the filler, so it is not stored.
        assertEquals("xxx0", rows[3]);
        assertEquals("xxx0", rows[9]);
        Phone.set(c, "score", 4);
        // 4 beats BBB's 3, so it ranks.
        assertTrue(c.testScore());
    }
}
