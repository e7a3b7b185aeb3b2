/*
 * Runs a tank game on a full-screen MIDP game canvas with two threads, the render loop in run and
 * the key-polling loop in Input.run, which both branch on the parent's integer state and share
 * every field without locking; the render loop sleeps 30 ms a pass and the input loop 100 ms.
 * Single-player play moves the tank through a Level grid, keeps one player projectile in flight
 * and checks hits against enemy tanks, with a ten-entry high score table kept in a record store.
 * Two-player play uses a Bluetooth L2CAP link, either as server through startServer or as client
 * through device inquiry, service search and connect. Each side sends a comma-separated state
 * packet per turn and a listener thread parses the opponent's. The text of each packet is appended
 * to packetLog and saved as a replay, which readReplay later steps through one packet per frame;
 * replays can also be copied to and from one file.
 */
package MyGame;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

/**
 * This is the main canvas that handles every event on the screen
 * and does a thread execution.
 */
public class Canvas
        extends GameCanvas
        implements Runnable, DiscoveryListener {                //Threaded GameCanvas that handles game sprites

    /**
     * Parent MIDlet whose state and isRunning fields steer both loops; run calls its destroyApp
     * once isRunning turns false.
     */
    private Midlet fParent;                              //Reference to the parent class
    /**
     * Graphics of the off-screen buffer, so nothing drawn here is visible until the next
     * flushGraphics; clear() flushes first and then wipes, so each frame appears at the start of
     * the following frame.
     */
    private Graphics g;                           //Phone screen graphics
    /**
     * tank and boom are the player's tank and projectile, base the player's base; the M variants
     * are the opponent's in two-player and replay modes. boom is null whenever no projectile is in
     * flight, and firing is refused until it is null again.
     */
    private Sprite tank,          //All the sprites that are easier to handle
            boom,
            base,
            tankM,
            boomM,
            baseM,
            frame;
    /**
     * Loaded once by load(); alpha holds the letter tiles of the name-entry screens, indexed by
     * letter number minus one.
     */
    private Image tankFrames,    //Images used for each sprite
            boomFrames,
            menu,
            background,
            life,
            baseImage,
            tankFramesM,
            framepic,
            alpha[],
            alphaBack,
            saveReplayAdd,
            saveHighScoreAdd;
    /**
     * Grid taken from lvl by tankMove, setMBoom and setRBoom; moveBoom tests against it without
     * refreshing it, so it depends on tankMove having run earlier in the same frame.
     */
    private TiledLayer layer;
    /**
     * Set by testGoodDestroy when an enemy or enemy shot reaches the base; run then ends the
     * single-player game, and reset clears it.
     */
    private boolean baseDestroyed = false; //We start off with the base not destroyed
    /**
     * Direction flags indexed 0 up, 1 right, 2 down, 3 left, with one entry true at a time for
     * move and moveM. moveShot is copied from move when firing, so the projectile keeps its
     * heading after the tank turns.
     */
    private boolean move[] = {true, false, false, false},  //Direction the tank is moving in
    moveShot[] = {false, false, false, false},
            moveM[] = {true, false, false, false},
            moveShotM[] = {false, false, false, false};
    //variable used to move the tank around
    private int menuIndex = 0,
            x = 64, y = 272,                           //Starting coordinates
            lives = 3,                              //Number of lives the player has
            score = 0,
            level = 1;
    /**
     * Small monospace font used for the status bar, the instruction text, the score table and the
     * replay list.
     */
    private Font font = Font.getFont(Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN, Font.SIZE_SMALL); // new font
    /**
     * Rebuilt with new Level(g) and then load() for single-player or mLoad() for two-player and
     * replays; board drawing, wall collisions and enemy lists all go through it.
     */
    Level lvl;  // level of the game

    /**
     * Bluetooth state shared by the server, client and listener paths; releaseResources sets all
     * of it back to null.
     */
    private LocalDevice local = null;
    private RemoteDevice[] rDevices; //Used by Device and Service Discovery
    private ServiceRecord service = null;
    private DiscoveryAgent agent = null;
    /**
     * Opened only on the server side, where acceptAndOpen on it yields the connection.
     */
    private L2CAPConnectionNotifier notifier; //Server side notifier that accepts the connection
    /**
     * Link to the other player, set by acceptAndOpen on the server or Connector.open on the
     * client; the listener thread and sendMessage both use it.
     */
    private L2CAPConnection connection = null; //Connection with the other player
    /**
     * Loop condition of startReciever; releaseResources sets it false to end the listener, and
     * startServer, startClient and mReset set it true again.
     */
    private boolean startReciever = true;           //Boolean used to start the listener job
    /**
     * Index in rDevices of the device pair() searches; it stays 0, the first device found, unless
     * a friendly name matches in deviceInquiryFinished.
     */
    private int deviceIndex = 0;
    /**
     * Used both in the server's btl2cap URL and in the client's service search UUID, so both sides
     * must carry the same value for the search to find the server.
     */
    private static final String UUID_STRING
            = "112233445566778899AABBCCDDEEFF"; //String that used later in UUID object to specify the service

    /**
     * Collects devices reported by deviceDiscovered; inquiryCompleted copies them into rDevices
     * and then sets this to null, so startClient creates a fresh Vector before each inquiry.
     */
    private Vector devices = new Vector();
    /**
     * Entry 0 holds the inquiry result text and entries 1 to n the friendly names of rDevices 0 to
     * n-1; it is null until an inquiry finishes, and getResult shows a placeholder meanwhile.
     */
    private String deviceNames[];             //Array used to store names of detected devices
    /**
     * Given as the name parameter of the server URL and compared with the name attribute of the
     * first service record the client finds.
     */
    private static final String SERVICE_NAME = "L2CAPChat"; //String to be searched after L2CAPChat service
    /**
     * False while a two-player side shows its waiting screen; pressing DOWN in state 8 or 9 sets
     * it, which moves both loops from the waiting screen to live play.
     */
    private boolean mStarted = false;
    /**
     * Turn counter shown in the two-player status bar; tankMControl wraps it back to 0 when it
     * reaches 1000.
     */
    private int sentCount = 0;

    private boolean send = true;
    /**
     * Turn flag: tankMControl only plays a frame while it is 1. sendMessage copies it into the
     * packet and sets it to 0, and the listener takes any nonzero token from the opponent's
     * packet, so the turn passes back and forth; startServer sets 1 so the server starts holding
     * it.
     */
    private int token = 0;
    /**
     * Heading of the opponent's projectile, fixed when setMBoom creates it; later calls ignore the
     * direction argument and move by this value.
     */
    private int mdir = 0;
    /**
     * Heading of the player's projectile during replay, fixed when setRBoom creates it.
     */
    private int rdir = 0;

    /**
     * True on the hosting side; it picks the start position, the replay tag written by saveReplay
     * and the sender field of each packet, and readReplay sets it from the stored tag.
     */
    private boolean server = false; //Boolean to tell is it client or a server

    private boolean once = false; // makes sure a freshly fired shot is sent in multiplayer

    /**
     * Launch heading and position written by newBoom; sendMessage sends them when once is set and
     * the projectile has already vanished, so even a shot that hit something within the same turn
     * reaches the opponent.
     */
    private int onceDir, onceX, onceY;
    /**
     * Sent in every packet; a received alive field of 0 ends the game on this side too while this
     * side's own value normally stays 1, which is what the multiplayer game-over screen reads to
     * show a win.
     */
    private int alive = 1; // holds value if the player or opponent is alive
// values: 0-dead or 1-alive

    private boolean mPlay = false;

    /**
     * Cycles 0, 1, 2, 3 to add zero to three dots to the server's waiting line, one step per
     * frame.
     */
    private int waitingSeq = 0; // for the animation of the waiting seqence

    /**
     * Packets are appended with no separator between them; each packet ends in a one-digit sender
     * field with no trailing comma, which readReplay relies on to find where the next packet
     * starts. Example "64,272,0,1,4,0,0,1,0" followed directly by "144,0,2,1,...".
     */
    private String packetLog = "";
// Replays
    private int replayStart = 9;

    private int stringY = 0;
    /**
     * Cursor on the letter grid, column 0 to 5 and row 0 to 4; row 4 stops at column 3, where
     * column 2 deletes and column 3 confirms. A cell's letter number is row*6 + column + 1, so row
     * 1 column 2 gives 9, which is "I".
     */
    private int alphaIndexX = 0, alphaIndexY = 0;
    /**
     * Letter numbers 1 to 26 of the three-letter high score name, 0 meaning not yet chosen.
     */
    private int word[] = new int[3];
    /**
     * Letter numbers of the three-letter replay name, with the same encoding as word.
     */
    private int rep[] = new int[3];
    /**
     * Cursor of the replay list: 1 to 10 are record IDs, 11 is the import row and 12 the back
     * button; it wraps between 1 and 12.
     */
    private int replayIndex = 1;

    private boolean savetodisk = true;

    /**
     * Constructor
     *
     * @param m The parent MIDlet
     */
    public Canvas(Midlet m) {
        // Passing true suppresses key events, so keys are read only by polling getKeyStates in the
        // Input thread.
        super(true);
        fParent = m;
        setFullScreenMode(true);
        // Taken after setFullScreenMode, which can make a new off-screen buffer.
        g = getGraphics();


    }

    /**
     * Start the thread of our game canvas
     */
    public void start() {
        // Two threads start here: this canvas's run for drawing and state logic, and the Input
        // loop for keys. Input is an inner class, so both work on the same fields.
        Thread runner = new Thread(this);
        Input input = new Input();
        runner.start();
        input.start();
    }

    /**
     * Prepares a single-player game: start position, level 1, three lives, score 0, a new board
     * from load() and a fresh base sprite. The Input thread calls it before switching to state 2,
     * and it needs load() to have created the tank sprite.
     */
    public void reset() {
        //clean the board
        baseDestroyed = false;

        x = 64;
        y = 272;
        tank.setPosition(x, y);
        level = 1;

        // A new Level replaces the old one, so destroyed cells and enemies from the previous game
        // are gone.
        lvl = new Level(g);
        lvl.load();
        lives = 3;
        score = 0;
        // A new Sprite starts at frame 0, undoing the nextFrame calls that showed the base as
        // destroyed.
        base = new Sprite(baseImage, 16, 16);
        base.setPosition(112, 288);

        // With mPlay false, the game-over screen shows the single-player text and FIRE leads to
        // high score name entry instead of the replay prompt.
        mPlay = false;
    }

    /**
     * Sets up this side's start for a two-player match, server at (64,272) and client at (144,0),
     * loads the two-player board with mLoad, marks this side alive and lets the listener loop run.
     * The Input thread calls it when DOWN starts the match, before the first packet is sent.
     */
    public void mReset(){
        // Each side's own start, as in goodDestroyedM.
        x = server ? 64 : 144;
        y = server ? 272 : 0;
        tank.setPosition(x, y);
        lvl = new Level(g);
        lvl.mLoad();
        alive = 1;
        startReciever=true;
    }

    /**
     * Load the images and create the sprites
     */
    public void load() {
        // Loads every image resource and builds the two tank sprites from 32x32 frames; if any
        // resource fails, isRunning is cleared so the run loop ends at once and the app is
        // destroyed.
        try {

            menu = Image.createImage("/Images/menuitems.png");
            background = Image.createImage("/Images/logo.png");

            tankFrames = Image.createImage("/Images/tank.png");
            boomFrames = Image.createImage("/Images/boom.png");


            life =
                    Image.createImage("/Images/life.png");
            baseImage = Image.createImage("/Images/base.png");

            tankFramesM = Image.createImage("/Images/badTank1of3.png");

            this.tankM = new Sprite(tankFramesM, 32, 32);


            this.tank = new Sprite(tankFrames, 32, 32);
            // The tank art faces left unrotated, so ROT90 turns both tanks upward to match move[0]
            // and moveM[0] being set at start.
            this.tank.setTransform(Sprite.TRANS_ROT90);
            this.tankM.setTransform(Sprite.TRANS_ROT90);
            // starting text field position
            word[0] = 0;
            word[1] = 0;
            word[2] = 0;

            rep[0] = 0;
            rep[1] = 0;
            rep[2] = 0;
            alphaBack = Image.createImage("/Images/alpha/alpha.png");
            saveReplayAdd = Image.createImage("/Images/alpha/replayName.png");
            saveHighScoreAdd = Image.createImage("/Images/alpha/highScore.png");
            alpha = new Image[27];

            // Tiles are named 1.png to 27.png, and alpha[c] holds (c+1).png.
            for (int c = 0; c < 27; c++) {
                alpha[c] = Image.createImage("/Images/alpha/" + (c + 1) + ".png");
            }
        } catch (Exception ex) {      //If getting resources goes bad, we just quit the application
            fParent.isRunning = false;
        }
    }

    /**
     * Clear the screen, then do the double buffering
     */
    public void clear() {
        // Flushes the frame drawn since the last call, then resets the clip and paints the fixed
        // 240x320 area white for the next frame.
        flushGraphics();
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Draw the selected menu option with full contrast
     */
    public void drawMenu() {
        // Draws five items 25 px apart from y=70. The menu image keeps the highlighted button in
        // rows 0-19 and the plain one in rows 20-39, so drawing it at y or y-20 inside a 20 px
        // clip picks the look; the label sits in an 8 px clip 6 px lower, taken from rows
        // 40+8*count. Example count=2: y=120, label clip at 126, image drawn at 70, showing rows
        // 56-63.
        int y_menu;
        g.setClip(0, 0, 240, 320);
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

        for (int count = 0; count < 5; count++) {
            y_menu = 70 + 25 * count;
            g.setClip(79, y_menu, 82, 20);

            if (menuIndex == count) {
                g.drawImage(menu, 79, y_menu, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(menu, 79, y_menu - 20, Graphics.LEFT | Graphics.TOP);
            }
            y_menu += 6;

            g.setClip(79, y_menu, 82, 8);
            g.drawImage(menu, 79, y_menu - (40 + count * 8), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Move the player around the screen
     */
    public void tankMove() {
        // Moves the player 1 px per call in the flagged direction and undoes the step if the tank
        // leaves the field or overlaps a solid cell (pixel-level test). The limits keep x in 0-208
        // and y in 0-272, so the 32 px sprite stays inside 240 px across and above the status bar
        // at y=304.
        layer = this.lvl.getGrid();


        // The position is set before the test because collidesWith checks the sprite where it
        // currently stands.
        if (move[0]) {
            tank.setPosition(x, --y);
            if ((y == -1) || tank.collidesWith(layer, true)) {
                y++;
            }
            tank.setPosition(x, y);
        } else if (move[1]) {
            tank.setPosition(++x, y);
            if ((x == 209) || tank.collidesWith(layer, true)) {
                x--;
            }


            tank.setPosition(x, y);
        } else if (move[2]) {
            tank.setPosition(x, ++y);
            if ((y == 273) || tank.collidesWith(layer, true)) {
                y--;
            }
            tank.setPosition(x, y);
        } else if (move[3]) {
            tank.setPosition(--x, y);
            if ((x == -1) || tank.collidesWith(layer, true)) {
                x++;
            }
            tank.setPosition(x, y);
        }



        // if still stuck in a wall, nudge the tank sideways up to 3 pixels each way
        if (tank.collidesWith(layer, true)) {

            // Reached only when the tank still overlaps after the undo, that is, it already
            // overlapped before the step. Horizontal movement tries up to 3 px in +x; if it is
            // still stuck that loop ran all three steps, so x -= 3 returns to the start before up
            // to 3 px in -x are tried. If neither clears it, the tank ends 3 px left of where it
            // began.
            if (move[1] || move[3]) {
                for (int c = 3;
                        tank.collidesWith(layer, true)
                        && c > 0; c--) {
                    x++;
                    tank.setPosition(x, y);
                }

                if (tank.collidesWith(layer, true)) {
                    x -= 3;
                    tank.setPosition(x, y);
                    for (int c = 3;
                            tank.collidesWith(layer, true)
                            && c > 0; c--) {
                        x--;
                        tank.setPosition(x, y);
                    }
                }
            }

            // The same search along y for vertical movement: up to 3 px down, back to the start,
            // then up to 3 px up.
            if (move[0] || move[2]) {
                for (int c = 3;
                        tank.collidesWith(layer, true)
                        && c > 0; c--) {
                    y++;
                    tank.setPosition(x, y);
                }
                if (tank.collidesWith(layer, true)) {
                    y -= 3;
                    tank.setPosition(x, y);
                    for (int c = 3;
                            tank.collidesWith(layer, true)
                            && c > 0; c--) {
                        y--;
                        tank.setPosition(x, y);
                    }
                }
            }
        }
    }


    /**
     * Manage the projectile on the screen, both for collision and for movement
     */
    public void moveBoom() {
        // Advances the player's projectile 3 px per frame in the moveShot direction and steps its
        // animation. It is dropped when it passes the field limits or hits a solid cell; on a hit,
        // two cells at its leading edge are changed through lvl.setCell, using pixel/16 as the
        // column and row. Example heading up at (70,33): both calls get column 4, row 2, since
        // 71/16 is also 4.
        if (boom != null) { // if we did not give any command to shoot, do not execute

            boom.nextFrame();

            if (moveShot[0]) {
                boom.setPosition(boom.getX(), boom.getY() - 3);

                if (boom.getY() < 0) {
                    boom = null;
                } else if (boom.collidesWith(layer, true)) {
                    lvl.setCell(boom.getX() / 16, boom.getY() / 16);
                    lvl.setCell((boom.getX() + 1) / 16, boom.getY() / 16);
                    boom = null;
                }
            } else if (moveShot[1]) {
                boom.setPosition(boom.getX() + 3, boom.getY());

                if (boom.getX() > 240) {
                    boom = null;
                } else if (boom.collidesWith(layer, true)) {
                    lvl.setCell((boom.getX() + 3) / 16, boom.getY() / 16);
                    lvl.setCell((boom.getX() + 3) / 16,
                            (boom.getY() + 1) / 16);
                    boom = null;
                }
            } else if (moveShot[2]) {
                boom.setPosition(boom.getX(), boom.getY() + 3);
                if (boom.getY() > 300) {
                    boom = null;
                } else if (boom.collidesWith(layer, true)) {
                    lvl.setCell(boom.getX() / 16,
                            (boom.getY() + 3) / 16);
                    lvl.setCell((boom.getX() + 1) / 16,
                            (boom.getY() + 3) / 16);
                    boom = null;
                }
            } else if (moveShot[3]) {
                boom.setPosition(boom.getX() - 3, boom.getY());
                if (boom.getX() < 0) {
                    boom = null;
                } else if (boom.collidesWith(layer, true)) {
                    lvl.setCell(boom.getX() / 16, boom.getY() / 16);
                    lvl.setCell(boom.getX() / 16,
                            (boom.getY() + 1) / 16);
                    boom = null;
                }
            }
            if (boom != null) {
                boom.paint(g);
            }
        }
    }

    /**
     * Test if the cannon ball has hit a bad tank
     */
    public void testBadDestroy() {
        // Checks the player's projectile against each live enemy sprite. A hit removes the
        // projectile, reports the kill to the level and adds a point; as boom is then null, at
        // most one enemy falls per frame. If the level's number then exceeds the local level
        // counter, the counter catches up and the tank goes back to its start.
        BadTanks enemies[] = lvl.getBad();
        for (int c = 0; c < enemies.length; c++) {
            if (enemies[c] != null) {
                if (enemies[c].getBad() != null) {
                    if (boom != null) {
                        if (boom.collidesWith(enemies[c].getBad(), true)) {
                            //if bomb hit a bad tank through collided width
                            this.boom = null;
                            // we remove the bomb form the screen
                            this.lvl.setBadDestroy(c);
                            // set the bad was destroyed
                            this.score++;
                            // and we incresed the score
                            if (this.lvl.getlevel() > level) {
                                this.level++;
                                this.x = 64; // resets  position on each new level
                                this.y = 272; // so the player didnt get bombed

                                this.tank.setPosition(x, y);
                            }


                        }
                    }
                }
            }
        }

    }

    /**
     * Test if the player has hit a bad tank or has been hit by a tank's cannon ball
     */
    public void testGoodDestroy() {
        // For each live enemy, checks in order: the enemy touching the tank costs a life; else the
        // enemy touching the base destroys it; else its shot touching the tank costs a life and
        // removes the shot; else its shot touching the base destroys it. Only one of these applies
        // per enemy per frame.
        BadTanks enemies[] = lvl.getBad();
        for (int c = 0; c < enemies.length; c++) {
            if (enemies[c] != null) {
                if (enemies[c].getBad() != null) {

                    if (tank.collidesWith(enemies[c].getBad(), true)) {
                        goodDestroyed();
                        //checks if it collides with a bad tank
                    } else if (base.collidesWith(enemies[c].getBad(), true)) {
                        base.nextFrame();
                        baseDestroyed = true;
                    } else if (enemies[c].getShot() != null) {
                        if (tank.collidesWith(enemies[c].getShot(), true)) {
                            goodDestroyed();
                            //checks if it hit thrown by bad tank

                            enemies[c].setShot();
                        } else if (base.collidesWith(enemies[c].getShot(), true)) {
                            base.nextFrame();
                            baseDestroyed = true;
                        }
                    }
                }
            }
        }

    }

    /**
     * Two-player version, checked once per turn: touching the opponent tank costs a life, the
     * opponent tank reaching the own base sets alive to 0, and the opponent's shot either costs a
     * life or, on the base, is removed and sets alive to 0.
     */
    public void testGoodDestroyM() {
        if (tank.collidesWith(tankM, true)) {
            goodDestroyedM();
            //checks if it collides with the opponent tank
        } else if (base.collidesWith(tankM, true)) {
            alive = 0;
            base.nextFrame();

        } else if (boomM != null) {
            //checks if it hit thrown by the opponent tank
            if (tank.collidesWith(boomM, true)) {
                goodDestroyedM();
            }
            else if (base.collidesWith(boomM, true)) {
            boomM = null;
            base.nextFrame();
            alive = 0; ///BASE is shot
        }
        }
    }

    /**
     * The player has been shot, decrement his lives or set game over
     */
    public void goodDestroyed() {
        // Sends the tank back to its start and takes a life; lives start at 3, so the fourth hit
        // makes them -1 and switches to the game-over state.
        this.x = 64;
        this.y = 272;
        tank.setPosition(x, y);


        if (--lives == -1) {
            fParent.state = 4 ;
        }
    }
    /**
     * Sends the tank back to its own side's start, the same spots mReset uses, and takes a life;
     * on reaching -1 it sets alive to 0, which the next packet carries before tankMControl closes
     * the link.
     */
    public void goodDestroyedM(){
        if(server){
            this.x = 64;
            this.y = 272;

        }else{

            this.x = 144;
            this.y = 0;

        }
        tank.setPosition(x, y);

        if (--lives == -1) {
            alive=0;
        }
    }

    /**
     * Runs every frame of state 10 and re-checks the record store each time; if the score does not
     * qualify it goes back to the main menu. Otherwise it draws the letter grid with a box around
     * the cursor cell, from (24+32*col, 82+28*row) to (56+32*col, 109+28*row); example col 1, row
     * 2 gives (56,138) to (88,165). The confirm cell gets a wider fixed box, and chosen letters
     * appear at x 72, 104 and 136.
     */
    public void nameHighScore() {
        if (testScore()) {
            clear();
            g.drawImage(alphaBack, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(saveHighScoreAdd, 0, 230, Graphics.LEFT | Graphics.TOP);
            g.setColor(0x000000);
            if (alphaIndexX == 3 && alphaIndexY == 4) {
                g.drawLine(164, 194, 217, 194);
                g.drawLine(164, 219, 217, 219);
                g.drawLine(164, 194, 164, 219);
                g.drawLine(217, 194, 217, 219);

            } else {
                g.drawLine((alphaIndexX * 32) + 24, (alphaIndexY * 28) + 82, (alphaIndexX * 32) + 56, (alphaIndexY * 28) + 82);
                g.drawLine((alphaIndexX * 32) + 24, (alphaIndexY * 28) + 109, (alphaIndexX * 32) + 56, (alphaIndexY * 28) + 109);
                g.drawLine((alphaIndexX * 32) + 24, (alphaIndexY * 28) + 82, (alphaIndexX * 32) + 24, (alphaIndexY * 28) + 109);
                g.drawLine((alphaIndexX * 32) + 56, (alphaIndexY * 28) + 82, (alphaIndexX * 32) + 56, (alphaIndexY * 28) + 109);
            }
            if (word[0] != 0) {
                g.drawImage(alpha[word[0] - 1], 72, 0, Graphics.LEFT | Graphics.TOP);
            }
            if (word[1] != 0) {
                g.drawImage(alpha[word[1] - 1], 104, 0, Graphics.LEFT | Graphics.TOP);
            }
            if (word[2] != 0) {
                g.drawImage(alpha[word[2] - 1], 136, 0, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            fParent.state = 1;
        }
    }

    /**
     * Same screen for naming a replay, with the replay caption and the rep letters, and no score
     * check.
     */
    public void nameReplay() {
        clear();
        g.drawImage(alphaBack, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(saveReplayAdd, 0, 230, Graphics.LEFT | Graphics.TOP);
        g.setColor(0x000000);
        if (alphaIndexX == 3 && alphaIndexY == 4) {
            g.drawLine(164, 194, 217, 194);
            g.drawLine(164, 219, 217, 219);
            g.drawLine(164, 194, 164, 219);
            g.drawLine(217, 194, 217, 219);

        } else {
            g.drawLine((alphaIndexX * 32) + 24, (alphaIndexY * 28) + 82, (alphaIndexX * 32) + 56, (alphaIndexY * 28) + 82);
            g.drawLine((alphaIndexX * 32) + 24, (alphaIndexY * 28) + 109, (alphaIndexX * 32) + 56, (alphaIndexY * 28) + 109);
            g.drawLine((alphaIndexX * 32) + 24, (alphaIndexY * 28) + 82, (alphaIndexX * 32) + 24, (alphaIndexY * 28) + 109);
            g.drawLine((alphaIndexX * 32) + 56, (alphaIndexY * 28) + 82, (alphaIndexX * 32) + 56, (alphaIndexY * 28) + 109);
        }
        if (rep[0] != 0) {
            g.drawImage(alpha[rep[0] - 1], 72, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (rep[1] != 0) {
            g.drawImage(alpha[rep[1] - 1], 104, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (rep[2] != 0) {
            g.drawImage(alpha[rep[2] - 1], 136, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * The store "myRecordStore" holds ten records, IDs 1 to 10, each a three-character name
     * followed by a decimal score. An empty store is seeded with ten "xxx0" entries and counts as
     * a new high score; otherwise the result is true when the score is strictly above any stored
     * score, so a score of 0 against the seed never qualifies. Any exception is swallowed and the
     * value reached so far is returned.
     */
    public boolean testScore() {
        boolean newHigh = false;
        try {
            RecordStore recordstore = RecordStore.openRecordStore("myRecordStore", true);
            if (recordstore.getNumRecords() == 0) {
                newHigh = true;
                String record = "xxx0";
                for (int c = 0; c < 10; c++) {
                    byte[] output = record.getBytes();
                    recordstore.addRecord(output, 0, output.length);
                }
            } else {
                for (int c = 1; c < 11; c++) {
                    byte[] input = new byte[recordstore.getRecordSize(c)];
                    int length = recordstore.getRecord(c, input, 0);
                    String record = new String(input, 0, length);
                    int recordScore = Integer.parseInt(record.substring(3));
                    if (score > recordScore) {
                        newHigh = true;
                    }
                }
            } // this else, just check if you have one of the high scores


            recordstore.closeRecordStore();
        } catch (Exception e) {
        }
        return newHigh;
    }

    /**
     * Scans IDs 10 down to 1 and keeps the last one whose score is beaten, so on a table sorted
     * high to low index ends at the best beaten place and ties rank below older entries. Records
     * index to 9 then move down one, dropping record 10, and the new entry fills the gap. Example
     * scores 9,7,5,3,0,... with a score of 6: index 3, records 9..3 move to 10..4, and "ABC6" goes
     * to ID 3.
     */
    public void setHigh(String name) {
        try {
            int index = 0;
            RecordStore recordstore = RecordStore.openRecordStore("myRecordStore", true);

            // 1st  step, determine what number, does the new highscore hold(what place)
            for (int c = 10; c > 0; c--) {
                byte[] input = new byte[recordstore.getRecordSize(c)];
                int length = recordstore.getRecord(c, input, 0);
                String record = new String(input, 0, length);
                int recordScore = Integer.parseInt(record.substring(3));

                if (score > recordScore) {
                    index = c;

                }
            }
            if (index != 0) {
                for (int c = 9; c > index - 1; c--) {
                    byte[] input = new byte[recordstore.getRecordSize(c)];
                    int length2 = recordstore.getRecord(c, input, 0);
                    recordstore.setRecord(c + 1, input, 0, length2);

                    // 2nd move it one place down, so that we have a hole to place our own here
                }

                String record = name + score;
                byte[] output = record.getBytes();
                recordstore.setRecord(index, output, 0, output.length);
                // 3rd place it finally into the hole

            } // if there is no hole, the score is not high enough and nothing should happen
            recordstore.closeRecordStore();


        } catch (Exception e) {
        }
    }

    /**
     * Returns the three-character name and the score text of record ID index; if anything fails,
     * the array entries stay null.
     */
    public String[] readScore(int index) {
        String entry[] = new String[2];
        try {
            // open the database and read the entry at the given place
            RecordStore recordstore = RecordStore.openRecordStore("myRecordStore", true);
            byte[] input = new byte[recordstore.getRecordSize(index)];
            int length = recordstore.getRecord(index, input, 0);
            String record = new String(input, 0, length);

            entry[0] = record.substring(0, 3);
            entry[1] = record.substring(3);

            recordstore.closeRecordStore();

        } catch (Exception e) {
        }

        return entry;
    }


    /**
     * Show for each string the hard-coded instructions to the user
     */
    public void instructions(Graphics g) {
        // Draws the title image, then repaints the top 50 px band from the same image anchored by
        // its bottom at y 270, under the first four text lines. The back button and its label use
        // the same menu image rows as the other screens, and the text lines sit 13 px apart.
        clear();
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 240, 50);
        g.drawImage(background, 0, 270, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(79, 304, 82, 20);
        g.drawImage(menu, 79, 304, Graphics.LEFT | Graphics.TOP);
        g.setClip(79, 308, 82, 8);
        g.drawImage(menu, 79, 228, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);

        g.setFont(font);
        g.drawString("The objective of the game is", 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawString("to destroy all the enemy", 0, 13, Graphics.LEFT | Graphics.TOP);
        g.drawString("tanks and prevent them from", 0, 26, Graphics.LEFT | Graphics.TOP);
        g.drawString("destroying your base.", 0, 39, Graphics.LEFT | Graphics.TOP);
        g.drawString("Press 5 to fire a projectile.", 0, 65, Graphics.LEFT | Graphics.TOP);
        g.drawString("Press 2 to move up.", 0, 78, Graphics.LEFT | Graphics.TOP);
        g.drawString("Press 8 to move down.", 0, 91, Graphics.LEFT | Graphics.TOP);
        g.drawString("Press 4 to move left.", 0, 104, Graphics.LEFT | Graphics.TOP);
        g.drawString("Press 6 to move right.", 0, 117, Graphics.LEFT | Graphics.TOP);
        g.drawString("Press 7 to pause the game.", 0, 130, Graphics.LEFT | Graphics.TOP);
    }



    /**
     * Show the table of high scores
     */
    public void topScore() {
        // testScore runs first so an empty store gets its ten seed records before readScore asks
        // for IDs 1 to 10. Rows are 15 px apart from y 35, names left-aligned at x 79 and scores
        // right-aligned at x 161.
        clear();
        testScore();
        g.setColor(0x000000);
        g.setFont(font);
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 240, 50);
        g.drawImage(background, 0, 270, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(79, 304, 82, 20);
        g.drawImage(menu, 79, 304, Graphics.LEFT | Graphics.TOP);
        g.setClip(79, 308, 82, 8);
        g.drawImage(menu, 79, 228, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
        for (int c = 1; c < 11; c++) {
            String entry[] = readScore(c);
            g.drawString("" + entry[0], 79, c * 15 + 20, Graphics.LEFT | Graphics.TOP);
            g.drawString("" + entry[1], 161, c * 15 + 20, Graphics.RIGHT | Graphics.TOP);
        }


    }


    /**
     * Three items built like drawMenu, with labels from menu image rows (c+7)*8+40, plus a bottom
     * button that is highlighted when menuIndex is 3.
     */
    public void multiPlayerMenu() {
        int y_menu;
        clear();
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

        for (int c = 0; c < 3; c++) {
            y_menu = 70 + 25 * c;
            g.setClip(79, y_menu, 82, 20);

            if (menuIndex == c) {
                g.drawImage(menu, 79, y_menu, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(menu, 79, y_menu - 20, Graphics.LEFT | Graphics.TOP);
            }
            y_menu += 6;
            g.setClip(79, y_menu, 82, 8);
            g.drawImage(menu, 79, y_menu - (40 + (c + 7) * 8), Graphics.LEFT | Graphics.TOP);

        }
        g.setClip(79, 304, 82, 20);
        if (menuIndex == 3) {
            g.drawImage(menu, 79, 304, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(menu, 79, 284, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(79, 308, 82, 8);
        g.drawImage(menu, 79, 228, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Put the game engine on pause mode
     */
    public void pause() {
        // Shows the five main-menu items plus a bottom button for index 5, which the Input thread
        // uses to return to the game.
        int y_menu;
        clear();
        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);

        for (int count = 0; count < 5; count++) {
            y_menu = 70 + 25 * count;
            g.setClip(79, y_menu, 82, 20);

            if (menuIndex == count) {
                g.drawImage(menu, 79, y_menu, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(menu, 79, y_menu - 20, Graphics.LEFT | Graphics.TOP);
            }
            y_menu += 6;
            g.setClip(79, y_menu, 82, 8);
            g.drawImage(menu, 79, y_menu - (40 + count * 8), Graphics.LEFT | Graphics.TOP);
        }
        if (menuIndex != 5) {
            g.setClip(79, 304, 82, 20);
            g.drawImage(menu, 79, 284, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setClip(79, 304, 82, 20);
            g.drawImage(menu, 79, 304, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(79, 308, 82, 8);
        g.drawImage(menu, 79, 220, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Runs on its own thread, started from the input loop, because acceptAndOpen blocks until a
     * client connects. It gives the server the first turn, places its base at the bottom and the
     * opponent's at the top, makes the device discoverable, opens an L2CAP notifier whose URL
     * carries the UUID and service name, then waits for the client.
     */
    public void startServer() {
        token = 1;
        startReciever = true; // releaseResources ended the last game's listener
        packetLog = ""; // the replay holds this game only

        base = new Sprite(baseImage, 16, 16);
        base.setPosition(112, 288);
        base.paint(g);

        baseM = new Sprite(baseImage, 16, 16);
        baseM.setPosition(112, 0);
        baseM.paint(g);



        try {
            local = LocalDevice.getLocalDevice();
            agent =
                    local.getDiscoveryAgent();
        } catch (BluetoothStateException bse) {
        } //Create bluetooth resources
        try {
            local.setDiscoverable(DiscoveryAgent.GIAC);

            // Create UUID from string constant
            notifier =
                    (L2CAPConnectionNotifier) Connector.open(
                    "btl2cap://localhost:" + UUID_STRING
                    + ";name=" + SERVICE_NAME);

            // Retrieve the service record from the notifier
            ServiceRecord record = local.getRecord(notifier);

            // Get the connection string for the service record
            record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
                    false);

            clear();
            g.setColor(0x000000);
            g.drawString("server running...", 0, 0, Graphics.LEFT | Graphics.TOP);


            // Blocks here until a client connects; the render loop keeps drawing the waiting
            // screen meanwhile.
            connection = notifier.acceptAndOpen();

            //waiting for somebody to connect
g.drawString("Paused", 0, 20, Graphics.LEFT | Graphics.TOP);

        // The listener gets its own thread because its loop keeps running until startReciever is
        // false.
        new Thread() {

                    public void run() {
                        startReciever();
                    }
                }.start(); // after he accepted the connection we start the listener




        } catch (IOException ioe3) {
        }

    }

    /**
     * Polls connection.ready() in a loop and reads one packet of up to the receive MTU when one is
     * waiting. The text goes into packetLog, then its first eight comma-separated integers are
     * parsed in the order sendMessage writes them; the trailing sender field is not read here.
     * Example "144,0,2,1,4,0,0,1,1": tank at (144,0) heading down, token 1, no projectile,
     * opponent alive.
     */
    public void startReciever() {
        while (startReciever) { //always listen for new messages

            try {

                if (connection.ready()) { //if there is a new message

                    int receiveMTU = connection.getReceiveMTU();
                    byte[] data = new byte[receiveMTU];

                    int length = connection.receive(data);
                    String message = new String(data, 0, length);

                    packetLog = packetLog + message;
                    int comma1 = message.indexOf(',');

                    int xM = Integer.parseInt(message.substring(0, comma1));
                    int comma2 = message.indexOf(',', comma1 + 1);
                    int yM = Integer.parseInt(message.substring(comma1 + 1, comma2));
                    comma1 = message.indexOf(',', comma2 + 1);
                    int dirM = Integer.parseInt(message.substring(comma2 + 1, comma1));
                    comma2 = message.indexOf(',', comma1 + 1);
                    int tokenM = Integer.parseInt(message.substring(comma1 + 1, comma2));
                    comma1 = message.indexOf(',', comma2 + 1);

                    int shotDirM = Integer.parseInt(message.substring(comma2 + 1, comma1));
                    comma2 = message.indexOf(',', comma1 + 1);

                    int shotXM = Integer.parseInt(message.substring(comma1 + 1, comma2));
                    comma1 = message.indexOf(',', comma2 + 1);

                    int shotYM = Integer.parseInt(message.substring(comma2 + 1, comma1));
                    comma2 = message.indexOf(',', comma1 + 1);

                    int aliveM = Integer.parseInt(message.substring(comma1 + 1, comma2));

                    // all the set message and set direction methods require 3 int
                    // parameters so they can set coordinates that way

                    if (dirM >= 0 && dirM < moveM.length) {
                        // The range check keeps setMDir's array index valid.
                        setMDir(dirM, xM, yM);
                    }

                    // A direction of 4 means no new shot, so setMBoom is skipped unless the
                    // opponent's projectile is already in flight, in which case each received
                    // packet moves it one step.
                    if (shotDirM < 4 || boomM != null) {
                        setMBoom(shotDirM, shotXM, shotYM);
                    }

                    // A packet carrying 0 leaves the local token as it is; only a handed-over turn
                    // changes it.
                    if (tokenM != 0) { token = tokenM;  }
                 // The opponent is out: the link is closed, which also stops this loop, the
                 // projectile is removed and the game-over state is entered.
                 if(aliveM==0){ // the opponent is out
                     releaseResources();
                     boom=null;



                         fParent.state = 4;

   }
                } //Get received packet and parse it - read it
            } catch (IOException ioe4) {
            }

        }
    }

    /**
     * Builds and sends one packet from this side's state. A live projectile sends its current
     * position and heading and clears once; with none in flight it sends heading 4 and zeros,
     * unless once is set, in which case the launch data from newBoom is sent. The tank heading
     * falls back to 3 when no move flag before it is set. The packet is logged even if it is
     * larger than the transmit MTU and therefore not sent.
     */
    public  void sendMessage(){

        try {


            int xB,yB,dirB;

            if(boom!=null){


                 xB=boom.getX();
                 yB=boom.getY();
                 if(moveShot[0])dirB=0;
                 else if(moveShot[1])dirB=1;
                 else if(moveShot[2])dirB=2;
                 else dirB=3;
            
                 once=false;
            }else{
            xB=0;
            yB=0;
            dirB=4;
            }
            if(once){xB=onceX;yB=onceY;dirB=onceDir;once=false;}
            int dir;
            if(move[0])dir=0;
            else if(move[1])dir=1;
            else if(move[2])dir=2;
            else dir=3;
            int client;
            if(server) client = 0;
            else client=1;
                String message = ""+x+","+y+","+dir+","+token+","+dirB+","+xB+","+yB+","+alive+","+client;
                // The token goes with this packet. It is let go before sending, as the answer can
                // bring it back before this thread runs again.
                token = 0;
                // packet fields: x and y coordinates, direction, token,
                // projectile direction (4 - no projectile), projectile x and y,
                // alive flag (0 - out of the game) and the sender: 0- server, 1-client
                packetLog = packetLog + message;
                byte[] data = message.getBytes();
                int transmitMTU = connection.getTransmitMTU();
                if( data.length <= transmitMTU )connection.send(data);

        } catch (IOException ioe5) {
        } // we just send the control data to the opponent
    }

    /**
     * Prepares the client: it starts at (144,0) with its own base at the top and the opponent's at
     * the bottom, then starts a device inquiry. Results arrive through deviceDiscovered and
     * inquiryCompleted, which lead on to pair, service search and connection.
     */
    public void startClient() {
        x = 144;
        y = 0;
        devices = new Vector(); // the last inquiry and releaseResources leave none
        startReciever = true;
        packetLog = "";
        baseM = new Sprite(baseImage, 16, 16);
        baseM.setPosition(112, 288);
        baseM.paint(g);

        base = new Sprite(baseImage, 16, 16);
        base.setPosition(112, 0);
        base.paint(g);

        try {
            local = LocalDevice.getLocalDevice();
            agent = local.getDiscoveryAgent();
        } catch (BluetoothStateException bse) {
        } //Create bluetooth resources
        try {
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
        } //Try to inquire devices
    }

    /**
     * Searches the chosen device for a service with this UUID and asks for attribute 0x0100, the
     * service name, which servicesDiscovered reads. With no devices found, the array lookup throws
     * and the search never starts.
     */
    public void pair() {
        int[] attrSet = {0x0100};
        UUID[] uuidSet = {new UUID(UUID_STRING, false)};
        try {
            agent.searchServices(attrSet, uuidSet, rDevices[deviceIndex], this);
        } catch (Exception e) {
        }//Try to inquire services
    }

    public void deviceDiscovered(RemoteDevice remote, DeviceClass dClass) {
        devices.addElement(remote); //Detect Devices
    }

    /**
     * Converts the inquiry result code to text, copies the found devices into rDevices and hands
     * on to deviceInquiryFinished, which starts the service search.
     */
    public void inquiryCompleted(int descType) {
        String message = "";
        switch (descType) {
            case DiscoveryListener.INQUIRY_COMPLETED:
                message = "INQUIRY_COMPLETED";
                break;
            case DiscoveryListener.INQUIRY_TERMINATED:
                message = "INQUIRY_TERMINATED";
                break;
            case DiscoveryListener.INQUIRY_ERROR:
                message = "INQUIRY_ERROR";
                break;
        } //Detect Inquiry errors if they exist
        rDevices = new RemoteDevice[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            rDevices[i] = (RemoteDevice) devices.elementAt(i);
        }
        deviceInquiryFinished(message); //Device Discovery Agent has finished its job
        devices.removeAllElements();
        devices = null;
    }

    /**
     * The client waiting screen calls this each frame, so it shows the placeholder until the
     * inquiry finishes.
     */
    public String[] getResult() {
        if (deviceNames != null) {
            return deviceNames;
        } //Get results if they exist
        return new String[] {"Please wait..."}; //Otherwise display an info message
    }

    /**
     * Fills deviceNames with the result text and each friendly name, and selects the device whose
     * name equals one of three fixed names, the last match winning. A failed name lookup leaves
     * that entry null. It then starts the service search.
     */
    public void deviceInquiryFinished(String message) {
        if (rDevices.length > 0) {
            deviceNames = new String[rDevices.length + 1];
        } //Specify the length of the list
        else {
            deviceNames = new String[1];
        }
        deviceNames[0] = message; //Put the description of the task fulfilled
        for (int k = 0; k < rDevices.length; k++) { //For every detected device
            try {
                deviceNames[k + 1] = rDevices[k].getFriendlyName(false); //Put the name of a device to the list
                if (rDevices[k].getFriendlyName(false).equals("HostPhone") ||
                        rDevices[k].getFriendlyName(false).equals("W595") || rDevices[k].getFriendlyName(false).equals("WirelessToolkit")) {
                    deviceIndex = k;

                }
            } catch (Exception e) {
            }
        }
        pair();
    }

    /**
     * Only the first record returned is checked; it is kept when its name attribute equals
     * SERVICE_NAME.
     */
    public void servicesDiscovered(int transId, ServiceRecord[] services) {
        if (services.length > 0) {
            DataElement dataElementName
                    = services[0].getAttributeValue(0x0100);
            String serviceName = (String) dataElementName.getValue();
            if (serviceName.equals(SERVICE_NAME)) {
                service = services[0];
            }
        } //Check whether the first found service is the one that allows us to chat
    }

    /**
     * Hands the record found, or null, to serviceSearchFinished and then clears the field.
     */
    public void serviceSearchCompleted(int transId, int respCode) {
        String message = "";
        switch (respCode) {
            case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
                message = "SERVICE_SEARCH_COMPLETED";
                break;
            case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
                message = "SERVICE_SEARCH_TERMINATED";
                break;
            case DiscoveryListener.SERVICE_SEARCH_ERROR:
                message = "SERVICE_SEARCH_ERROR";
                break;
            case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                message = "SERVICE_SEARCH_NO_RECORDS";
                break;
            case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
                message = "SERVICE_SEARCH_DEVICE_NOT_REACHABLE";
                break;
        } //Detect errors
        serviceSearchFinished(service, message);
        service = null; //Mark the end of the run
    }

    /**
     * Opens the L2CAP connection from the record's URL without authentication or encryption, then
     * starts the listener thread.
     */
    public void serviceSearchFinished(ServiceRecord service, String message) {
        String url = "";
        this.service = service;
        try {
            url = service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        } catch (IllegalArgumentException iae1) {
        }
        try {
            connection = (L2CAPConnection) Connector.open(url);
        } catch (Exception ioe1) {
        } //Connect to the URL read from the service record
        new Thread() {

            public void run() {
                startReciever();
            }
        }.start(); //Start listening the service

    }

    /**
     * dir must be 0 to 3. The tank image faces left by default, so up is ROT90, right ROT180 and
     * down ROT270.
     */
    public void setDir(int dir, int x, int y) {
        // Only readReplay calls it, to place the recording side's tank from a packet; a dir
        // outside 0-3 throws after all flags were cleared, which readReplay's catch turns into the
        // end of the replay.
        move[0] = false;
        move[1] = false;
        move[2] = false;
        move[3] = false;

        move[dir] = true;
        if (move[0]) {
            tank.setTransform(Sprite.TRANS_ROT90);
            tank.setPosition(x, y);
        } else if (move[1]) {
            tank.setTransform(Sprite.TRANS_ROT180);
            tank.setPosition(x, y);
        } else if (move[2]) {
            tank.setTransform(Sprite.TRANS_ROT270);
            tank.setPosition(x, y);
        } else if (move[3]) {
            tank.setTransform(Sprite.TRANS_NONE);
            tank.setPosition(x, y);
        }
    }

    /**
     * Places the opponent tank where its packet says and turns it, with no wall test, so the
     * remote side's position is taken as given.
     */
    public void setMDir(int dir, int x, int y) {
        moveM[0] = false;
        moveM[1] = false;
        moveM[2] = false;
        moveM[3] = false;

        moveM[dir] = true;
        if (moveM[0]) {
            tankM.setTransform(Sprite.TRANS_ROT90);
            tankM.setPosition(x, y);
        } else if (moveM[1]) {
            tankM.setTransform(Sprite.TRANS_ROT180);
            tankM.setPosition(x, y);
        } else if (moveM[2]) {
            tankM.setTransform(Sprite.TRANS_ROT270);
            tankM.setPosition(x, y);
        } else if (moveM[3]) {
            tankM.setTransform(Sprite.TRANS_NONE);
            tankM.setPosition(x, y);
        }
    }

    /**
     * The first call, while boomM is null, creates the opponent's projectile at the reported
     * position and heading; a direction of 4 creates nothing. Later calls ignore the arguments and
     * move it 3 px along mdir with the same limits and cell damage as moveBoom, and a live
     * projectile is drawn at the end of every call.
     */
    public void setMBoom(int dir, int x, int y) {
        layer = this.lvl.getGrid();
        if (boomM == null) {   //create the projectile first, afterwards it is moved
            mdir = dir;

            if (dir == 0) {
                this.boomM = new Sprite(boomFrames, 2, 4);
                this.boomM.setPosition(x, y);
            } else if (dir == 1) {
                this.boomM = new Sprite(boomFrames, 2, 4);
                this.boomM.setTransform(Sprite.TRANS_ROT90);
                this.boomM.setPosition(x, y);
            } else if (dir == 2) {
                this.boomM = new Sprite(boomFrames, 2, 4);
                this.boomM.setTransform(Sprite.TRANS_ROT180);
                this.boomM.setPosition(x, y);
            } else if (dir == 3) {
                this.boomM = new Sprite(boomFrames, 2, 4);
                this.boomM.setTransform(Sprite.TRANS_ROT270);
                this.boomM.setPosition(x, y);
            }
        } else {
            this.boomM.nextFrame();
            if (mdir == 0) {
                this.boomM.setPosition(boomM.getX(), boomM.getY() - 3);

                if (boomM.getY() < 0) {
                    boomM = null;
                } else if (boomM.collidesWith(layer, true)) {
                    lvl.setCell(boomM.getX() / 16, boomM.getY() / 16);
                    lvl.setCell((boomM.getX() + 1) / 16, boomM.getY() / 16);
                    boomM = null;
                }
            } else if (mdir == 1) {
                boomM.setPosition(boomM.getX() + 3, boomM.getY());

                if (boomM.getX() > 240) {
                    boomM = null;
                } else if (boomM.collidesWith(layer, true)) {
                    lvl.setCell((boomM.getX() + 3) / 16, boomM.getY() / 16);
                    lvl.setCell((boomM.getX() + 3) / 16,
                            (boomM.getY() + 1) / 16);
                    boomM = null;
                }
            } else if (mdir == 2) {
                boomM.setPosition(boomM.getX(), boomM.getY() + 3);
                if (boomM.getY() > 300) {
                    boomM = null;
                } else if (boomM.collidesWith(layer, true)) {
                    lvl.setCell(boomM.getX() / 16, (boomM.getY() + 3) / 16);
                    lvl.setCell((boomM.getX() + 1) / 16,
                            (boomM.getY() + 3) / 16);
                    boomM = null;
                }
            } else if (mdir == 3) {
                boomM.setPosition(boomM.getX() - 3, boomM.getY());
                if (boomM.getX() < 0) {
                    boomM = null;
                } else if (boomM.collidesWith(layer, true)) {
                    lvl.setCell(boomM.getX() / 16, boomM.getY() / 16);
                    lvl.setCell(boomM.getX() / 16,
                            (boomM.getY() + 1) / 16);
                    boomM = null;
                }
            }

        }
        if (boomM != null) {
            boomM.paint(g);
        }
    }
    /**
     * Replay counterpart of setMBoom for the player's projectile boom, keyed on rdir.
     */
    public void setRBoom(int dir, int x, int y) {
        layer = this.lvl.getGrid();
        if (boom == null) {   //create the projectile first, afterwards it is moved
            rdir = dir;

            if (dir == 0) {
                this.boom = new Sprite(boomFrames, 2, 4);
                this.boom.setPosition(x, y);
            } else if (dir == 1) {
                this.boom = new Sprite(boomFrames, 2, 4);
                this.boom.setTransform(Sprite.TRANS_ROT90);
                this.boom.setPosition(x, y);
            } else if (dir == 2) {
                this.boom = new Sprite(boomFrames, 2, 4);
                this.boom.setTransform(Sprite.TRANS_ROT180);
                this.boom.setPosition(x, y);
            } else if (dir == 3) {
                this.boom = new Sprite(boomFrames, 2, 4);
                this.boom.setTransform(Sprite.TRANS_ROT270);
                this.boom.setPosition(x, y);
            }
        } else {
            this.boom.nextFrame();
            if (rdir == 0) {
                this.boom.setPosition(boom.getX(), boom.getY() - 3);

                if (boom.getY() < 0) {
                    boom = null;
                } else if (boom.collidesWith(layer, true)) {
                    lvl.setCell(boom.getX() / 16, boom.getY() / 16);
                    lvl.setCell((boom.getX() + 1) / 16, boom.getY() / 16);
                    boom = null;
                }
            } else if (rdir == 1) {
                boom.setPosition(boom.getX() + 3, boom.getY());

                if (boom.getX() > 240) {
                    boom = null;
                } else if (boom.collidesWith(layer, true)) {
                    lvl.setCell((boom.getX() + 3) / 16, boom.getY() / 16);
                    lvl.setCell((boom.getX() + 3) / 16,
                            (boom.getY() + 1) / 16);
                    boom = null;
                }
            } else if (rdir == 2) {
                boom.setPosition(boom.getX(), boom.getY() + 3);
                if (boom.getY() > 300) {
                    boom = null;
                } else if (boom.collidesWith(layer, true)) {
                    lvl.setCell(boom.getX() / 16, (boom.getY() + 3) / 16);
                    lvl.setCell((boom.getX() + 1) / 16,
                            (boom.getY() + 3) / 16);
                    boom = null;
                }
            } else if (rdir == 3) {
                boom.setPosition(boom.getX() - 3, boom.getY());
                if (boom.getX() < 0) {
                    boom = null;
                } else if (boom.collidesWith(layer, true)) {
                    lvl.setCell(boom.getX() / 16, boom.getY() / 16);
                    lvl.setCell(boom.getX() / 16,
                            (boom.getY() + 1) / 16);
                    boom = null;
                }
            }

        }
        if (boom != null) {
            boom.paint(g);
        }
    }

    /**
     * Closes the link and the notifier, ignoring close errors, and clears the Bluetooth and match
     * state so a new server or client session starts fresh. Resetting mStarted sends states 8 and
     * 9 back to their waiting screens.
     */
    public void releaseResources() {
        try {
            if (connection != null) {
                connection.close();
            }
            if (notifier != null) {
                notifier.close();
            }
        } catch (Exception e) {
        }
        //Relase Bluetooth resources and stop connections
        local = null;
        rDevices = null;
        service = null;
        agent = null;
        notifier = null;
        connection = null;
        // The listener checks this at the top of each pass; ready() polls and does not block, so
        // the loop ends on its next pass.
        startReciever = false; //this stops the listener loop
        deviceIndex = 0;
        devices = null;
        deviceNames = null;
        mStarted = false;
        token = 0; //Set up logical variables to default values
        sentCount = 0;
    }

    /**
     * The store "replays" keeps at most ten replays, newest at ID 1, each stored as a three-letter
     * name, "server" or "client", and packetLog. The loop moves each record up one; the last one
     * is appended as a new record while fewer than ten exist, and with ten it is overwritten by
     * record 9 and so dropped. Example three records: 3 is appended as 4, 2 goes to 3, 1 to 2,
     * then the new replay goes to 1.
     */
    public void saveReplay(String txt) {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("replays", true);
            String replay;
            if(server) replay = txt + "server" + packetLog;
            else replay = txt +"client"+ packetLog;
            byte[] output = replay.getBytes();
            int databaseSize = recordstore.getNumRecords()+1;
            for (int c = databaseSize - 1; c > 0; c--) {
                byte[] input = new byte[recordstore.getRecordSize(c)];
                int length = recordstore.getRecord(c, input, 0);
                if (c < recordstore.getNumRecords()) {
                    recordstore.setRecord(c + 1, input, 0, length);
                }
                else if (recordstore.getNumRecords() < 10) {
                    recordstore.addRecord(input, 0, length);
                }
            } // moving it all to the next record so there is a hole for this one
            // With an empty store the loop never runs and there is no record 1 to overwrite, so
            // the replay is added instead.
            if (recordstore.getNumRecords() > 0) {
                recordstore.setRecord(1, output, 0, output.length);
                // if its 0 setRecord it cant set it, must addRecord
            } else {
                recordstore.addRecord(output, 0, output.length);
            }
            recordstore.closeRecordStore();
            fParent.state = 13;
        } catch (Exception e) {
            clear();
            g.setColor(0x000000);
            g.drawString(""+e, 0, 15, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Lists the first three characters, the name, of each stored replay at y 15*ID, then "none" up
     * to row 10, then the import row at y 165, which is row 11. The cursor underline sits 14 px
     * below its row, and row 12 highlights the bottom button instead. On failure it prints the
     * record count and the exception.
     */
    public void replayList() {
        try {
            clear();
            RecordStore recordstore = RecordStore.openRecordStore("replays", true);
            g.setFont(font);
            for (int c = 1; c < recordstore.getNumRecords() + 1; c++) {
                byte[] input = new byte[recordstore.getRecordSize(c)];
                int length = recordstore.getRecord(c, input, 0);
                String record = new String(input, 0, length);

                g.setColor(0x000000);
                g.drawString(record.substring(0, 3), 103, c * 15, Graphics.LEFT | Graphics.TOP);
            }
            for (int c = recordstore.getNumRecords() + 1; c < 11; c++) {
                g.setColor(0x000000);
                g.drawString("none", 103, c * 15, Graphics.LEFT | Graphics.TOP);
            }
            g.setColor(0x000000);
            g.drawString("Import replay", 73, 165, Graphics.LEFT | Graphics.TOP);
            if(replayIndex!=12)g.drawLine(100, replayIndex*15+14, 138, replayIndex*15+14);

            recordstore.closeRecordStore();
                g.setClip(79, 304, 82, 20);
            if (replayIndex ==12) {
                g.drawImage(menu, 79, 304, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(menu, 79, 284, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(79, 308, 82, 8);
            g.drawImage(menu, 79, 228, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, 240, 320);
        } catch (Exception e) {
            try{
                RecordStore recordstore = RecordStore.openRecordStore("replays", true);
                g.setColor(0x000000);
                g.drawString("" + recordstore.getNumRecords(), 103, 15, Graphics.LEFT | Graphics.TOP);
                g.drawString("" + e, 0, 40, Graphics.LEFT | Graphics.TOP);
            }catch(Exception et){g.drawString("what", 103, 15, Graphics.LEFT | Graphics.TOP);}
            
            
        }
    }

    /**
     * Replays use fixed base positions, baseM at the top and base at the bottom, whichever side
     * recorded them.
     */
    public void loadBase(){
        baseM = new Sprite(baseImage, 16, 16);
        baseM.setPosition(112, 0);
        base = new Sprite(baseImage, 16, 16);
        base.setPosition(112, 288);

    }

    /**
     * Called each frame of state 11 and handles one packet: it reads the whole record, takes the
     * side tag after the three-letter name, and parses the packet that starts at replayStart (9
     * skips name and tag). The sender field is read as one character, so replayStart moves
     * straight to the next packet. Example "ABCserver64,272,0,1,4,0,0,1,0144,...": tank (64,272)
     * up, no shot, sender 0, next packet at index 30. When no packet is left, parsing throws and
     * the catch returns to the list.
     */
    public void readReplay(int record){


        int comma1=replayStart;

        try{

            RecordStore recordstore = RecordStore.openRecordStore("replays", true);



            byte[] input = new byte[recordstore.getRecordSize(record)];
            int length = recordstore.getRecord(record, input, 0);
            String message = new String(input, 0, length);
            // Closed before parsing, as the end of the replay is found by an exception below.
            recordstore.closeRecordStore();
            // name (3 letters), then "server" or "client", then the recorded packets
            String side= message.substring(3, 9);
            if (side.equals("server")) {
                server = true;
                clear();


            } else if (side.equals("client")) {
                server = false;
                clear();

            }

            comma1=message.indexOf(',', comma1);
           int tankX=Integer.parseInt(message.substring(replayStart,comma1));
           int comma2=message.indexOf(',', comma1+1);
           int tankY=Integer.parseInt(message.substring(comma1+1,comma2));
           comma1=message.indexOf(',', comma2+1);
           int tankDir=Integer.parseInt(message.substring(comma2+1, comma1));
           comma2=message.indexOf(',', comma1+1);
           Integer.parseInt(message.substring(comma1+1, comma2)); // token, not needed in a replay
           comma1=message.indexOf(',', comma2+1);

           int shotDir=Integer.parseInt(message.substring(comma2+1, comma1));
           comma2=message.indexOf(',', comma1+1);

           int shotX=Integer.parseInt(message.substring(comma1+1, comma2));
           comma1=message.indexOf(',', comma2+1);

           int shotY=Integer.parseInt(message.substring(comma2+1, comma1));
           comma2=message.indexOf(',', comma1+1);

           Integer.parseInt(message.substring(comma1+1, comma2)); // alive flag, not needed in a replay
           comma1=comma2+2;

           int sender=Integer.parseInt(message.substring(comma2+1, comma1));

           replayStart=comma1;




            lvl.mDrawBoard();

            // The recording side's own packets drive tank and the other side's drive tankM; in
            // both branches packets from sender 0 feed boomM and those from sender 1 feed boom.
            if(server){

                if(sender==0) setDir(tankDir, tankX, tankY);
                else setMDir(tankDir, tankX, tankY);

            if((shotDir<4||boomM!=null) && sender==0) setMBoom(shotDir, shotX, shotY);
            if((shotDir<4||boom!=null) && sender==1) setRBoom(shotDir, shotX, shotY);
            }else{

                if(sender==0) setMDir(tankDir, tankX, tankY);
                else setDir(tankDir, tankX, tankY);

            if((shotDir<4||boomM!=null) && sender==0) setMBoom(shotDir, shotX, shotY);
            if((shotDir<4||boom!=null) && sender==1) setRBoom(shotDir, shotX, shotY);
            }
            tank.nextFrame();
            tankM.nextFrame();
            tank.paint(g);
            tankM.paint(g);
            base.paint(g);
            baseM.paint(g);

            if (boomM != null) {
                boomM.paint(g);
            }
            if(boom!=null)boom.paint(g);
        }catch(Exception e){
            // end of the replay or a broken record, go back to the list
            boom=null;
            boomM=null;
            replayStart=9;
            fParent.state=13;

        }
    }

    /**
     * Plays one two-player turn, and only while this side holds the token: it draws the board, the
     * opponent tank, the moved own tank, both bases and the projectile, checks hits, sends the
     * packet that passes the turn on, and draws the status bar. Hits are checked before sending so
     * a lost last life reaches the opponent before the link is closed and the game ends as a loss.
     */
    public void tankMControl(){
        if(token==1){
               clear();
               lvl.mDrawBoard();
               tankM.paint(g);
               tankM.nextFrame();
               tankMove();
               tank.paint(g);
               tank.nextFrame();
               base.paint(g);
               baseM.paint(g);
               this.moveBoom();
               testGoodDestroyM();
               sendMessage();
               g.setColor(0x000000);
               g.drawRect(0, 304, 240, 15);
               g.drawImage(this.life, 3, 305, Graphics.LEFT | Graphics.TOP);
               g.setFont(font);
               g.drawString("X"+lives, 19, 305, Graphics.LEFT | Graphics.TOP);
               g.drawString("Sent count:"+ sentCount, 100, 305, Graphics.LEFT | Graphics.TOP);
               if(++sentCount==1000)sentCount=0;
           if(alive==0){
               releaseResources();
               fParent.state=4;
           }
           }
    }
    
    /**
     * Copies the raw text of replay record ID record into one fixed file on the device file
     * system, creating the file if it does not exist; any failure is ignored.
     */
    public void exportReplay(int record){
        try{
            RecordStore recordstore = RecordStore.openRecordStore("replays", true);
            byte[] input = new byte[recordstore.getRecordSize(record)];
            int length = recordstore.getRecord(record, input, 0);
            String message = new String(input, 0, length);

    FileConnection filecon = (FileConnection) Connector.open("file:///c:/other/replay.zip");
    if (!filecon.exists()) {
        filecon.create();
    }
    OutputStream os = filecon.openOutputStream();

           os.write(message.getBytes());

    savetodisk = false;
    os.close();
    filecon.close();
        }catch(Exception e){}
    }



    /**
     * Reads that same file whole and stores its text through saveReplay; any failure, such as a
     * missing file, is ignored.
     */
    public void importReplay(){
        try{
            String name = "file:///c:/other/replay.zip";
            FileConnection filecon = (FileConnection) Connector.open(name);
            InputStream is =filecon.openInputStream();

            // The whole file, read until the buffer of its size is full
            byte[] b=new byte[(int)filecon.fileSize()];
            // readFully fills the buffer sized from fileSize, so a short read cannot leave part of
            // it empty.
            new DataInputStream(is).readFully(b);
            is.close();
            filecon.close();

            String message = new String(b);

                saveReplay(message);
        }catch(Exception e){}
    }
    /**
     * Main thread method that manates the application and menu options
     */
    public void run() {
        // Main loop: loads resources, then on each pass runs the screen of the current state until
        // isRunning is false: 1 menu, 2 game, 3 pause, 4 game over, 5 instructions, 6 scores, 7
        // two-player menu, 8 server, 9 client, 10 high score name, 11 replay playback, 12 replay
        // name, 13 replay list.
        load();

        while (fParent.isRunning) {
            if (fParent.state == 1) { //Main menu

                clear();

                drawMenu();
            } else if (fParent.state == 2) {    //Isgame
                // tankMove runs before drawing because it refreshes layer, which moveBoom then
                // tests against; hits are checked after drawing.
                clear();
                tankMove();

                lvl.drawboard();
                base.paint(g);
                tank.paint(g);
                moveBoom();
                testBadDestroy();
                testGoodDestroy();
                tank.nextFrame();//health


                g.setColor(0x000000);
                g.drawRect(0, 304, 240, 15);
                g.drawImage(this.life, 3, 305, Graphics.LEFT | Graphics.TOP);
                g.setFont(font);
                g.drawString("X" + lives, 19, 305, Graphics.LEFT | Graphics.TOP);

                g.drawString("Score:" + score, 170, 305, Graphics.LEFT | Graphics.TOP);

                // Losing redraws the final frame without the projectile, then switches to the
                // game-over state.
                if (baseDestroyed || (lives == -1)) {

                    clear();

                    lvl.drawboard();
                    base.paint(g);
                    tank.paint(g);
                    g.setColor(0x000000);
                    g.drawRect(0, 304, 240, 15);
                    g.drawImage(this.life, 3, 305, Graphics.LEFT | Graphics.TOP);
                    g.setFont(font);
                    g.drawString("X" + lives, 19, 305, Graphics.LEFT | Graphics.TOP);

                    g.drawString("Score:" + score, 170, 305, Graphics.LEFT | Graphics.TOP);
                    
                        fParent.state = 4;
                }
            } else if (fParent.state == 3) { //Game Paused

                pause();

            } else if (fParent.state == 4) { //Game over

                // The buffer is flushed and the text drawn over the last game frame without
                // clearing, so the final board stays visible behind it.
                if(!mPlay){
                flushGraphics();
                g.setColor(0x000000);

                g.drawString("Game over", 84, 155, Graphics.LEFT | Graphics.TOP);
                g.setClip(79, 304, 82, 20);
                g.drawImage(menu, 79, 304, Graphics.LEFT | Graphics.TOP);
                g.setClip(79, 308, 82, 8);
                g.drawImage(menu, 79, 228, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, 240, 320);

            }else{ // game over for multiplayer

flushGraphics();
                g.setColor(0x000000);
                g.setFont(font);
                // alive is still 1 when the opponent reported being out and 0 when this side lost.
                if(alive == 1){
                g.drawString("You win", 84, 155, Graphics.LEFT | Graphics.TOP);
            }else {

                    g.drawString("You lose", 84, 155, Graphics.LEFT | Graphics.TOP);
                }
                g.setClip(79, 304, 82, 20);
                g.drawImage(menu, 79, 304, Graphics.LEFT | Graphics.TOP);
                g.setClip(79, 308, 82, 8);
                g.drawImage(menu, 79, 228, Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, 240, 320);
            }
        } else if (fParent.state == 5) { //Instructions

                instructions(g);

            } else if (fParent.state == 6) { //High Scores

                topScore();
            } else if (fParent.state == 7) {
                // multiplayer

                multiPlayerMenu();
            } else if (fParent.state == 8) {
                // server

                
                if (!mStarted) {
                    // Shows the waiting text with a dot count that changes each frame until the
                    // match starts.
                    clear();
                    g.setColor(0x000000);
                    g.setFont(font);
                if (waitingSeq == 0) {
                    g.drawString("server running...", 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawString("Waiting for client", 0, 20, Graphics.LEFT | Graphics.TOP);

                    waitingSeq++;
                }else if (waitingSeq == 1) {
                    g.drawString("server running...", 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawString("Waiting for client.", 0, 20, Graphics.LEFT | Graphics.TOP);
                    waitingSeq++;
                }else if (waitingSeq == 2) {
                    g.drawString("server running...", 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawString("Waiting for client..", 0, 20, Graphics.LEFT | Graphics.TOP);
                    waitingSeq++;
                }
                else if (waitingSeq == 3) {
                    g.drawString("server running...", 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawString("Waiting for client...", 0, 20, Graphics.LEFT | Graphics.TOP);
                    waitingSeq = 0;
                }
            } else {
               tankMControl();

            }



            } else if (fParent.state == 9) {
                // client!

        
                if (!mStarted) {
                    clear();
                    g.setColor(0x000000);
                    g.setFont(font);
                    // The device number shown counts from 1, matching the numbered list below
                    // where line c names rDevices[c-1].
                    g.drawString("Client started finding servers: " + (deviceIndex + 1), 0, 0, Graphics.LEFT | Graphics.TOP);

                    String lines[] = getResult();
                    g.drawString(lines[0], 0, 20, Graphics.LEFT | Graphics.TOP);
                    for (int c = 1; c < lines.length; c++) {
                        g.drawString(c + " " + lines[c], 0, 20+ 20*c, Graphics.LEFT | Graphics.TOP);
                    }
                    g.drawString("Press down when ready!", 0, 20+ 20*lines.length, Graphics.LEFT | Graphics.TOP);
                } else {
                    tankMControl();
                }
        } else if (fParent.state == 10) {


                nameHighScore();
        } else if (fParent.state == 11) {


                // replayIndex is the record chosen in the list; readReplay advances through it by
                // its own offset.
                readReplay(replayIndex);
            } else if (fParent.state == 12) {


                nameReplay();

            } else if (fParent.state == 13) {

                replayList();
            }

            // The 30 ms pause sets the game speed, as tanks move 1 px and projectiles 3 px per
            // pass.
            try {
                Thread.sleep(30);
            } catch (Exception ex) {
            }

        } //Suspend the thread for 30 mSecs to eliminate animation flickering

        // Runs once the loop ends, whether from the exit item or a failed load().
        g = null;
        fParent.destroyApp(true);
        fParent = null;
    }

    /**
     * The thread class for reading input from the user, like pressing keys
     */
    public class Input implements Runnable {

        /**
         * Bit mask from getKeyStates; Canvas.UP_PRESSED and the like resolve to constants this
         * class inherits from GameCanvas.
         */
        private int iKey;
        /**
         * Two-step replay prompt at two-player game over: the first FIRE shows the question and
         * sets this, and a second FIRE goes to replay naming.
         */
        private boolean saveReplay = false;

        /**
         * Start the thread of our game canvas
         */
        public void start() {
            // Runs the key loop on its own thread so polling continues while the render thread
            // draws.
            Thread runner = new Thread(this);
            runner.start();
        }

        /**
         * Create a new projectile from the player's position
         */
        public void newBoom() {
            // Copies the tank heading into moveShot and places the 2x4 projectile at the middle of
            // the 32x32 tank's leading edge: up (x+15,y-1), right (x+29,y+15), down (x+15,y+29),
            // left (x-1,y+15). Example tank at (64,272) facing up gives (79,271). The heading and
            // position are also kept for sendMessage.
            int x = tank.getX(),
                    y = tank.getY();

            for (int c = 0; c < 4; c++) {
                moveShot[c] = move[c];
            }


            if (moveShot[0]) {
                boom = new Sprite(boomFrames, 2, 4);
                boom.setPosition(x + 15, y - 1);
                onceDir=0;
            } else if (moveShot[1]) {
                boom = new Sprite(boomFrames, 2, 4);
                boom.setTransform(Sprite.TRANS_ROT90);
                boom.setPosition(x + 29, y + 15);
                onceDir=1;
            } else if (moveShot[2]) {
                boom = new Sprite(boomFrames, 2, 4);
                boom.setTransform(Sprite.TRANS_ROT180);
                boom.setPosition(x + 15, y + 29);
                onceDir=2;
            } else if (moveShot[3]) {
                boom = new Sprite(boomFrames, 2, 4);
                boom.setTransform(Sprite.TRANS_ROT270);
                boom.setPosition(x - 1, y + 15);
                onceDir=3;
            }
            onceX=boom.getX();onceY=boom.getY();
        }

        /**
         * Clears all four direction flags so that the caller can set one.
         */
        public void setFalse() {
            move[0] = false;
            move[1] = false;
            move[2] = false;
            move[3] = false;


        }

        /**
         * Read the keys and act on them according to the game state
         */
        public void run() {
            // Polls keys every 100 ms and acts by state. Menu keys wait in a busy loop until every
            // key is released, so one press moves one step; game direction keys do not wait, and
            // the flag they set stays on, so the tank keeps moving with no key held.
            while (true) {
                iKey = getKeyStates(); //read keys
                if (fParent.state == 1) {                // Main Menu
                    if ((Canvas.UP_PRESSED & iKey) != 0) {   //If UP pressed decrement index, wrapping around
                        while (iKey != 0) {
                            iKey = getKeyStates();
                        }

                        if (--menuIndex < 0) {
                            menuIndex = 4;
                        }
                    } else if ((Canvas.DOWN_PRESSED & iKey) != 0) {   //If DOWN pressed increment index, wrapping around
                        while (iKey != 0) {
                            iKey = getKeyStates();
                        }

                        if (++menuIndex > 4) {
                            menuIndex = 0;
                        }
                    } else if ((Canvas.FIRE_PRESSED & iKey) != 0) //If FIRE pressed execute the right menu item
                    {
                        while (iKey != 0) {
                            iKey = getKeyStates();
                        }

                        if (menuIndex == 0) //Go play
                        {
                            // reset runs before the state changes so the render thread never
                            // enters state 2 with the previous game's board.
                            reset();
                            fParent.state = 2;
                        } else if (menuIndex == 1) //Instructions
                        {
                            fParent.state = 5;
                        } else if (menuIndex == 2) //TopScore
                        {
                            fParent.state = 6;
                        } else if (menuIndex == 3) //multiplayer
                        {
                            fParent.state = 7;
                        } else if (menuIndex == 4) //Exit Game
                        {
                            fParent.isRunning = false;
                        }
                    }
                } else if (fParent.state == 2) { //Game
                    // Sets the heading flag and turns the sprite; tankMove does the movement on
                    // the render thread.
                    if ((Canvas.UP_PRESSED & iKey) != 0) {

                        setFalse();
                        move[0] = true;
                        tank.setTransform(Sprite.TRANS_ROT90);
                        tank.setPosition(x, y);
                    } else if ((Canvas.RIGHT_PRESSED & iKey) != 0) {

                        setFalse();
                        move[1] = true;
                        tank.setTransform(Sprite.TRANS_ROT180);
                        tank.setPosition(x, y);
                    } else if ((Canvas.DOWN_PRESSED & iKey) != 0) {

                        setFalse();
                        move[2] = true;
                        tank.setTransform(Sprite.TRANS_ROT270);
                        tank.setPosition(x, y);
                    } else if ((Canvas.LEFT_PRESSED & iKey) != 0) {

                        setFalse();
                        move[3] = true;
                        tank.setTransform(Sprite.TRANS_NONE);
                        tank.setPosition(x, y);
                    } else if (((Canvas.FIRE_PRESSED & iKey) != 0) && boom == null) {   //if fire is pressed

                        // Allowed only while boom is null, so one player projectile is in flight
                        // at a time.
                        newBoom();
                    } else if (iKey == Canvas.GAME_A_PRESSED) {

                        // GAME_A is compared with == rather than masked, so it pauses only when no
                        // other key bit is set.
                        fParent.state = 3;
                    }
                } else if (fParent.state == 3) {  //Game Paused
                    // Pause menu wraps over indices 0 to 5; index 5 resumes the game, and index 0
                    // starts a new game through reset.
                    if ((Canvas.UP_PRESSED & iKey) != 0) //If UP pressed decrement index, wrapping around
                    {
                        while (iKey != 0) {
                            iKey = getKeyStates();
                        }

                        if (--menuIndex < 0) {
                            menuIndex = 5;
                        }
                    } else if ((Canvas.DOWN_PRESSED & iKey) != 0) //If DOWN pressed increment index, wrapping around
                    {
                        while (iKey != 0) {
                            iKey = getKeyStates();
                        }

                        if (++menuIndex > 5) {
                            menuIndex = 0;
                        }
                    } else if ((Canvas.FIRE_PRESSED & iKey) != 0) //If FIRE pressed execute the right menu item
                    {
                        while (iKey != 0) {
                            iKey = getKeyStates();
                        }

                        if (menuIndex == 0) //Go play
                        {
                            reset();
                            fParent.state = 2;
                        } else if (menuIndex == 1) //Instructions
                        {
                            fParent.state = 5;
                        } else if (menuIndex == 2) //TopScore
                        {
                            fParent.state = 6;
                        } else if (menuIndex == 4) //Exit Game
                        {
                            fParent.isRunning = false;
                        } else if (menuIndex == 5) //Return to Game
                        {
                            fParent.state = 2;
                        }
                    }
                } else if (fParent.state == 4) { //Game Over


                    // In two-player mode the first FIRE shows the save prompt. A later FIRE leads
                    // to replay naming, or in single-player mode to high score name entry; any
                    // other key in two-player mode returns to the main menu.
                    if ((Canvas.FIRE_PRESSED & iKey) != 0 && !saveReplay && mPlay) {

                        clear();
                        g.setColor(0x000000);
                        g.setFont(font);
                        g.drawString("Do you wish to save the replay?", 0, 0, Graphics.LEFT | Graphics.TOP);
                        g.drawString("IF yes press 5", 0, 10, Graphics.LEFT | Graphics.TOP);
                        g.drawString("If no press anything else", 0, 20, Graphics.LEFT | Graphics.TOP);
                        saveReplay = true;

                    } else if ((Canvas.FIRE_PRESSED & iKey) != 0) {

                        if (mPlay) {saveReplay = false;
                            fParent.state = 12;
                        } else {
                            fParent.state = 10;
                        }
                    } else  if(iKey != 0 && mPlay){
                        fParent.state = 1;
                        saveReplay = false;
                    }
                    // Waits for release, so that one press is one step.
                    while (iKey != 0) {
                        iKey = getKeyStates();
                    }
                } else if (fParent.state == 5) { //Instructions

                    if ((Canvas.FIRE_PRESSED & iKey) != 0) {
                        // Waits for release, or the menu would open this screen again.
                        while (iKey != 0) {
                            iKey = getKeyStates();
                        }
                        fParent.state = 1;
                    } //Return to menu
                } else if (fParent.state == 6) { //Top Score
                    if ((Canvas.FIRE_PRESSED & iKey) != 0) {
                        // Waits for release, or the menu would open this screen again.
                        while (iKey != 0) {
                            iKey = getKeyStates();
                        }
                        fParent.state = 1;
                    } //Return to menu
                } else if (fParent.state == 7) { //multiplayer menu
                    if ((Canvas.UP_PRESSED & iKey) != 0) //If UP pressed decrement index, wrapping around
                    {
                        while (iKey != 0) {
                            iKey = getKeyStates();
                        }

                        if (--menuIndex < 0) {
                            menuIndex = 3;
                        }
                    } else if ((Canvas.DOWN_PRESSED & iKey) != 0) //If DOWN pressed increment index, wrapping around
                    {
                        while (iKey != 0) {
                            iKey = getKeyStates();
                        }

                        if (++menuIndex > 3) {
                            menuIndex = 0;
                        }
                    } else if ((Canvas.FIRE_PRESSED & iKey) != 0) //If FIRE pressed execute the right menu item
                    {
                        while (iKey != 0) {
                            iKey = getKeyStates();
                        }

                        // startServer blocks in acceptAndOpen, so it gets its own thread; the
                        // state changes first so the render loop shows the waiting screen.
                        if (menuIndex == 0) //Server
                        {
                            server=true;
                            fParent.state = 8;
                            new Thread() {

                                public void run() {
                                    startServer();
                                }
                            }.start();



                        } else if (menuIndex == 1) //client
                        {
                            // startClient only starts the inquiry and returns, so it runs on this
                            // thread.
                            server=false;
                            fParent.state = 9;
                            startClient();



                        } else if (menuIndex == 2) //replays
                        {
                            fParent.state = 13;



                        } else if (menuIndex == 3) //Back to main menu
                        {
                            fParent.state = 1;
                        }
                    }

                }else if (fParent.state == 8) { //server
                        // DOWN starts the match: mReset sets up this side, the flags switch both
                        // loops to live play, and one sendMessage on its own thread opens the
                        // packet exchange.
                        if(!mStarted){
                        if ((Canvas.DOWN_PRESSED & iKey) != 0 ) {

                        mReset();
                        mPlay=true;
                        mStarted = true;


                          new Thread() {

                               public void run() {
                                               sendMessage();
                                          }
                                 }.start();
                     }
                 } else {
                        // In-match keys work as in single-player; FIRE also sets once so the next
                        // packet reports the shot even if it has already hit something.
                        if ((Canvas.UP_PRESSED & iKey) != 0) {


                        setFalse();
                        move[0] = true;
                        tank.setTransform(Sprite.TRANS_ROT90);
                        tank.setPosition(x, y);
                    } else if ((Canvas.RIGHT_PRESSED & iKey) != 0) {

                        setFalse();
                        move[1] = true;
                        tank.setTransform(Sprite.TRANS_ROT180);
                        tank.setPosition(x, y);
                    } else if ((Canvas.DOWN_PRESSED & iKey) != 0) {

                        setFalse();
                        move[2] = true;
                        tank.setTransform(Sprite.TRANS_ROT270);
                        tank.setPosition(x, y);
                    } else if ((Canvas.LEFT_PRESSED & iKey) != 0) {

                        setFalse();
                        move[3] = true;
                        tank.setTransform(Sprite.TRANS_NONE);
                        tank.setPosition(x, y);
                    } else if (((Canvas.FIRE_PRESSED & iKey) != 0) && boom == null) {   //if fire is pressed

                        newBoom();
                        once = true;
                    }
                   }
            } else if (fParent.state == 9) { //client
                // Same start sequence and in-match keys as the server branch.
                if(!mStarted){
                        if ((Canvas.DOWN_PRESSED & iKey) != 0 ) {

                        mReset();
                        mPlay=true;
                        mStarted=true;
                            
                          
                      
                   new Thread() {

                               public void run() {
                                               sendMessage();
                                          }
                                 }.start();

                    }
                } else {

                        if ((Canvas.UP_PRESSED & iKey) != 0) {


                        setFalse();
                        move[0] = true;
                        tank.setTransform(Sprite.TRANS_ROT90);
                        tank.setPosition(x, y);
                    } else if ((Canvas.RIGHT_PRESSED & iKey) != 0) {

                        setFalse();
                        move[1] = true;
                        tank.setTransform(Sprite.TRANS_ROT180);
                        tank.setPosition(x, y);
                    } else if ((Canvas.DOWN_PRESSED & iKey) != 0) {

                        setFalse();
                        move[2] = true;
                        tank.setTransform(Sprite.TRANS_ROT270);
                        tank.setPosition(x, y);
                    } else if ((Canvas.LEFT_PRESSED & iKey) != 0) {

                        setFalse();
                        move[3] = true;
                        tank.setTransform(Sprite.TRANS_NONE);
                        tank.setPosition(x, y);
                    } else if (((Canvas.FIRE_PRESSED & iKey) != 0) && boom == null) {   //if fire is pressed

                        newBoom();
                        once = true;
                    }

                }
            }
        else if (fParent.state == 10) { // alpha screen after game over

            // Moves the grid cursor within rows 0-4 and columns 0-5, clamping the column to 3 on
            // row 4, where only four cells exist.
            if( ( UP_PRESSED & iKey ) != 0 ){
                if (alphaIndexY > 0) {
                    alphaIndexY--;
                }
            }else if( ( RIGHT_PRESSED & iKey ) != 0 ){
                 if (alphaIndexX < 5) {
                    alphaIndexX++;
                }
                 if (alphaIndexY == 4) {
                     if(alphaIndexX>3)alphaIndexX = 3;


                 }

            }else if( ( LEFT_PRESSED & iKey ) != 0 ){
                if (alphaIndexX > 0) {
                    alphaIndexX--;
                }
            }else if( ( DOWN_PRESSED & iKey ) != 0 ){
                if (alphaIndexY < 4) {
                    alphaIndexY++;
                }
                if (alphaIndexY == 4) {
                    if(alphaIndexX>3) alphaIndexX = 3;

                }
            
            }else if( ( FIRE_PRESSED & iKey ) != 0 ){
                
                // Deletes the last letter chosen, the third first.
                if ((alphaIndexX == 2) && (alphaIndexY == 4)){ // delete the last letter
                    if (word[2] != 0) {
                        word[2] = 0;
                    } else if (word[1] != 0) {
                        word[1] = 0;
                    } else if (word[0] != 0) {
                        word[0] = 0;
                    }
                
                }else if ((alphaIndexX == 3) && (alphaIndexY == 4)) { // confirm the name
                    // Unfilled letters become 1, so a name is always three letters and empty
                    // places become "A".
                    if (word[0] == 0) {
                        word[0] = 1;
                    }
                    if (word[1] == 0) {
                        word[1] = 1;
                    }
                    if (word[2] == 0) {
                        word[2] = 1;
                    }
                        // Letter numbers start at 1, so txt is indexed by the number minus one.
                        String txt[] = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
                        setHigh(txt[word[0] - 1] + txt[word[1] - 1] + txt[word[2] - 1]);
                        fParent.state = 6;





                } else if (word[0] == 0) {
                    // Fills the first empty place with the cursor's letter number; example row 0,
                    // column 3 gives 4, "D". With all three places full, other letters are
                    // ignored.
                    word[0] = (alphaIndexY * 6) + alphaIndexX + 1;

                } else if (word[1] == 0) {
                    word[1] = (alphaIndexY * 6) + alphaIndexX + 1;

                } else if (word[2] == 0) {
                    word[2] = (alphaIndexY * 6) + alphaIndexX + 1;

                }
            }
            // Waits for release, so that one press is one step.
            while (iKey != 0) {
                iKey = getKeyStates();
            }

        } else if (fParent.state == 12) { // alpha screen for the replay name

            if( ( UP_PRESSED & iKey ) != 0 ){
                if (alphaIndexY > 0) {
                    alphaIndexY--;
                }
            }else if( ( RIGHT_PRESSED & iKey ) != 0 ){
                 if (alphaIndexX < 5) {
                    alphaIndexX++;
                }
                 if (alphaIndexY == 4) {
                     if(alphaIndexX>3)alphaIndexX = 3;


                 }

            }else if( ( LEFT_PRESSED & iKey ) != 0 ){
                if (alphaIndexX > 0) {
                    alphaIndexX--;
                }
            }else if( ( DOWN_PRESSED & iKey ) != 0 ){
                if (alphaIndexY < 4) {
                    alphaIndexY++;
                }
                if (alphaIndexY == 4) {
                    if(alphaIndexX>3) alphaIndexX = 3;

                }

            }else if( ( FIRE_PRESSED & iKey ) != 0 ){

                if ((alphaIndexX == 2) && (alphaIndexY == 4)){ // delete the last letter
                    if (rep[2] != 0) {
                        rep[2] = 0;
                    } else if (rep[1] != 0) {
                        rep[1] = 0;
                    } else if (rep[0] != 0) {
                        rep[0] = 0;
                    }

                }else if ((alphaIndexX == 3) && (alphaIndexY == 4)) { // confirm the name
                    if (rep[0] == 0) {
                        rep[0] = 1;
                    }
                    if (rep[1] == 0) {
                        rep[1] = 1;
                    }
                    if (rep[2] == 0) {
                        rep[2] = 1;
                    }
                    String txt[] = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
                    // saveReplay moves to the replay list itself once the record is stored.
                    saveReplay(txt[rep[0] - 1] + txt[rep[1] - 1] + txt[rep[2] - 1]);





                } else if (rep[0] == 0) {
                    rep[0] = (alphaIndexY * 6) + alphaIndexX + 1;

                } else if (rep[1] == 0) {
                    rep[1] = (alphaIndexY * 6) + alphaIndexX + 1;

                } else if (rep[2] == 0) {
                    rep[2] = (alphaIndexY * 6) + alphaIndexX + 1;

                }
            }
            // Waits for release, so that one press is one step.
            while (iKey != 0) {
                iKey = getKeyStates();
            }

        }else if (fParent.state == 13) { // replay List

            // Moves the list cursor, wrapping between 1 and 12 after the key is released.
            if( ( UP_PRESSED & iKey ) != 0 ){
                 while (iKey != 0) {
                            iKey = getKeyStates();
                        }
                if (replayIndex>1) {
                    replayIndex--;
                }
                else{
                    replayIndex=12;
                }
            }else if( ( DOWN_PRESSED & iKey ) != 0 ){
                 while (iKey != 0) {
                            iKey = getKeyStates();
                        }
                if (replayIndex<12) {
                    replayIndex++;
                }
                else{
                    replayIndex=1;
                }
            }else if( ( FIRE_PRESSED & iKey ) != 0 ){
                 while (iKey != 0) {
                            iKey = getKeyStates();
                        }
                // Row 12 goes back to the two-player menu, row 11 imports the file, and rows 1 to
                // 10 prepare a fresh two-player board and bases, export the record to the file and
                // start playback in state 11.
                if( replayIndex == 12){
                    replayIndex = 1;
                fParent.state = 7;
                }else if( replayIndex == 11)importReplay();
                else {
                    lvl=new Level(g);
                    lvl.mLoad();
                    loadBase();
                    exportReplay(replayIndex);
                    savetodisk = true;
                    fParent.state = 11;
                }
            }

        }

            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            } //Suspend the thread for 100 mSecs between key reads
        }
    }
}
}
