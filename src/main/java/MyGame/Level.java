package MyGame;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The board of the 240x304 field, 15 columns by 19 rows of 16px cells, and the enemy tanks of the
 * current level.
 */
public class Level {

    /**
     * One board per level, one string per row: '#' is a wall cell and 'E' the top-left cell of an
     * enemy tank's start, away from the base's columns. The player's start (columns 4-5, rows 17-18)
     * and the base (column 7, row 18) are free. After the last board the first one comes again.
     */
    private static final String BOARDS[][] = {{
            "E...E........E.",
            "...............",
            "...............",
            "..#..#...#..#..",
            "..#..#...#..#..",
            "..#..#...#..#..",
            "..#..#...#..#..",
            "...............",
            "...............",
            "##..##.#.##..##",
            "...............",
            "...............",
            "..#..#...#..#..",
            "..#..#...#..#..",
            "..#..#...#..#..",
            "...............",
            "...............",
            "...............",
            "..............."}, {
            "E...E.....E....",
            "...............",
            "...............",
            "###..#####..###",
            "...............",
            "...............",
            "..##.......##..",
            "..##..E....##..",
            "..##.......##..",
            "...............",
            "...............",
            "###..#####..###",
            "...............",
            "...............",
            "..#..#...#..#..",
            "...............",
            "...............",
            "...............",
            "..............."}, {
            "E...E.....E....",
            "...............",
            "...............",
            "##..###.###..##",
            "...............",
            "E............E.",
            "...............",
            "....#######....",
            "...............",
            "...............",
            "##..###.###..##",
            "...............",
            "...............",
            "..#..#...#..#..",
            "..#..#...#..#..",
            "...............",
            "...............",
            "...............",
            "..............."}};

    /**
     * The two-player board, with no enemy tanks: free where the server starts (columns 4-5, rows
     * 17-18), where the client starts (columns 9-10, rows 0-1) and where the bases stand (column 7,
     * rows 0 and 18).
     */
    private static final String MBOARD[] = {
            "...............",
            "...............",
            "...............",
            "...............",
            "..#..#...#..#..",
            "..#..#...#..#..",
            "...............",
            "...............",
            "##..###.###..##",
            "...............",
            "##..###.###..##",
            "...............",
            "...............",
            "..#..#...#..#..",
            "..#..#...#..#..",
            "...............",
            "...............",
            "...............",
            "..............."};

    private Graphics g;
    private TiledLayer grid;
    /**
     * Starts empty, so drawboard and getBad see no enemies before the first load or after mLoad.
     */
    private BadTanks bad[] = new BadTanks[0];
    private boolean destroyed[] = new boolean[0];   //Each enemy is counted once, wreck or not
    private int left = 0;                           //Enemies of this level not yet destroyed
    private int level = 1;

    public Level(Graphics g) {
        this.g = g;
        try {
            // The 15x19 cells of 16px cover the 240x304 field; in a TiledLayer cell value 0 is
            // empty and 1 is the first tile of wall.png.
            grid = new TiledLayer(15, 19, Image.createImage("/Images/wall.png"), 16, 16);
        } catch (Exception ex) {
        }
    }

    /**
     * The single-player board of the current level with its enemy tanks
     */
    public void load() {
        // Levels count from 1 and the boards repeat: level 4 uses board 0 again, level 5 board 1.
        Vector starts = fill(BOARDS[(level - 1) % BOARDS.length]);
        bad = new BadTanks[starts.size()];
        // The counters are rebuilt with the enemies, so no wreck of an earlier level counts toward
        // this one.
        destroyed = new boolean[bad.length];
        left = bad.length;
        for (int c = 0; c < bad.length; c++) {
            int cell = ((Integer) starts.elementAt(c)).intValue();
            // The cell index is row * 15 + col; cell 13 puts the tank at x 208, y 0, and cell 111
            // (row 7, column 6) at x 96, y 112.
            bad[c] = new BadTanks(g, (cell % 15) * 16, (cell / 15) * 16, grid);
        }
    }

    public void mLoad() {
        fill(MBOARD);
        // The two-player board has no enemies, so drawboard's loop does nothing.
        bad = new BadTanks[0];
    }

    /**
     * Sets the grid's cells from a board and returns the cells where enemy tanks start
     */
    private Vector fill(String board[]) {
        Vector starts = new Vector();
        // Every board needs 19 rows of at least 15 characters, or charAt throws.
        for (int row = 0; row < 19; row++) {
            for (int col = 0; col < 15; col++) {
                char cell = board[row].charAt(col);
                // Any character but '#' is an empty cell, 'E' included, so an enemy starts on open
                // floor.
                grid.setCell(col, row, cell == '#' ? 1 : 0);
                if (cell == 'E') {
                    // Row-major, matching the split in load: row 5, column 13 is 88.
                    starts.addElement(new Integer(row * 15 + col));
                }
            }
        }
        return starts;
    }

    /**
     * Paints the board, then moves every enemy tank (moveBad paints it and its shot)
     */
    public void drawboard() {
        grid.paint(g);
        for (int c = 0; c < bad.length; c++) {
            if (bad[c] != null) {
                // moveBad also paints, so the enemies are drawn over the board painted above.
                bad[c].moveBad();
                // A wreck is cleared after its last tick, and the entry with it.
                if (bad[c].getBad() == null) {
                    // The entry stays null until the next load; every reader of getBad must skip
                    // nulls.
                    bad[c] = null;
                }
            }
        }
    }

    public void mDrawBoard() {
        grid.paint(g);
    }

    public TiledLayer getGrid() {
        return grid;
    }

    /**
     * This is the live array: its entries turn null as wrecks clear, and load puts a new array in
     * its place.
     */
    public BadTanks[] getBad() {
        return bad;
    }

    public int getlevel() {
        return level;
    }

    /**
     * Enemy c shows its wreck. When it is the level's last one, the next level is loaded.
     */
    public void setBadDestroy(int c) {
        // A second call for the same enemy does nothing, so a wreck hit again is neither scored
        // nor counted.
        if (!destroyed[c]) {
            destroyed[c] = true;
            bad[c].setDestroy();
            // load replaces bad and destroyed, so after the last enemy the arrays hold the next
            // level's tanks.
            if (--left == 0) {
                level++;
                load();
            }
        }
    }

    /**
     * Empties a cell; shots at the right and bottom edges can name one past the grid, which is left
     * alone.
     */
    public void setCell(int col, int row) {
        // Column 15 or row 19 is one past the grid and is ignored rather than passed to setCell.
        if (col >= 0 && col < 15 && row >= 0 && row < 19) {
            grid.setCell(col, row, 0);
        }
    }
}
