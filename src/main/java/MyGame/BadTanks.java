/*
 * An enemy tank for a MIDP game: a 32x32 sprite that drives one of four ways across a 240x304
 * field and fires a single 2x2 shot at random intervals. moveBad is the per-tick entry point: it
 * paints, advances animation, steps the tank one pixel, turns via badAI on a wall, edge or spent
 * run, then calls shoot. Direction is one true flag in move (0 up, 1 right, 2 down, 3 left),
 * copied into shotMove when a shot fires. After setDestroy the tank stops and its sprite is
 * cleared once destroyedCount reaches 9.
 */
package MyGame;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class BadTanks {

    /**
     * badDirection only sets a flag, so the old one must be cleared first; otherwise the if-chains
     * act on the lowest true index.
     */
    private boolean move[] = {false,false,false,false};
    private boolean shotMove[]= {false,false,false,false};
    /**
     * Run lengths in pixel steps; nextInt(16) picks indices 0 to 15, and 96 fills four of them, so
     * it is the likeliest run.
     */
    private int turn[] = {32,64,96,96,96,96,112,128,144,160,176,192,208,224,240,256,272};
    private Random rd;
    private Image tankFrames,destroy,boom;
    protected Sprite bad;
    protected Sprite shot;
    private Graphics g;
    private int x;
    private int y;
    private int moveCount;
    private int shootCount;
    private TiledLayer layer;
    private boolean destroyed = false;
    private int destroyedCount = 0;
        
    public BadTanks(Graphics g,int x,int y,TiledLayer layer) {
        load();
        rd = new Random();
        this.layer = layer;
        this.x = x;
        this.y = y;
        moveCount = turn[rd.nextInt(16)];
        // Ticks until the next shot, from 1 to 50.
        shootCount = rd.nextInt(50)+1;
        bad = new Sprite(tankFrames, 32, 32);
        badDirection(rd.nextInt(4));
        this.g = g;
    }
    
    /**
     * Rotates the sprite for the lowest true flag and moves it to x,y, so tMove* can call
     * collidesWith on the trial position right after.
     */
    public void badDirection(int i) {
        move[i] = true;
        if (move[0]) {
            bad.setTransform(Sprite.TRANS_ROT90);
            bad.setPosition(x, y);
        } else if (move[1]){
            bad.setTransform(Sprite.TRANS_ROT180);
            bad.setPosition(x, y);
        } else if (move[2]) {
            bad.setTransform(Sprite.TRANS_ROT270);
            bad.setPosition(x, y);
        } else if (move[3]){
            bad.setTransform(Sprite.TRANS_NONE);
            bad.setPosition(x, y);
        }
    }
    
    public void setFalse() {
        move[0] = false;
        move[1] = false;
        move[2] = false;
        move[3] = false;
    }
    
    public void setShotFalse() {
        shotMove[0] = false;
        shotMove[1] = false;
        shotMove[2] = false;
        shotMove[3] = false;
    }
    /**
     * Drops the shot and rearms the shot timer; shoot calls it when the shot leaves the field.
     */
    public void setShot() {
        shot = null;
        shootCount = rd.nextInt(50)+1;
    }
    
    public Sprite getShot() {
        return shot;
    }
    
    public Sprite getBad() {
        return bad;
    }
    
    /**
     * With no flag set this falls through to 3, left.
     */
    public int getShotDir() {
        if (shotMove[0]) {
            return 0;
        } else if(shotMove[1]) {
            return 1;
        } else if(shotMove[2]) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * A failed load leaves the images null, so the Sprite built in the constructor would then
     * throw.
     */
    public void load() {
        try {
            tankFrames = Image.createImage("/Images/badTank1of3.png");
            destroy = Image.createImage("/Images/badTank1Die.png");
            boom = Image.createImage("/Images/badBoom.png");
        } catch (Exception ex) {
        }
    }

    public void paint(Graphics g) {
        if(shot != null) {
            shot.paint(g);
        }
        bad.paint(g);
    }
    
    public void moveBad() {
        if (bad!=null) {
            // Draws through the Graphics kept from the constructor, before this tick's step.
            paint(g);
            bad.nextFrame();
        }
        if (destroyedCount==9) {
            bad=null;
        }
        if(!destroyed) {
        if (move[0]) {
            // Step first, then test; on edge, wall or moveCount reaching 0 the step is undone and
            // badAI picks a new way, e.g. y 0 becomes -1 and is put back to 0.
            bad.setPosition(x, --y);
            moveCount--;
            if (y == -1 || bad.collidesWith(layer, false)|| moveCount==0) {
                y++;
                badAI();
                
            }
            // Resyncs the sprite, since a failed tMove* trial leaves it at the rejected spot.
            bad.setPosition(x, y);
        } else if (move[1]) {
            bad.setPosition(++x, y);
            moveCount--;
            // x is refused at 209 (240-31), so it tops out at 208 and the 32-pixel sprite spans
            // 208 to 239.
            if (x == 240-31|| bad.collidesWith(layer, false) || moveCount==0) {
                x--;
                badAI();
            }
            bad.setPosition(x, y);
        } else if (move[2]) {
            bad.setPosition(x, ++y);
            moveCount--;
            // Likewise y tops out at 272, spanning 272 to 303 of the 304 height.
            if (y == 304-31 || bad.collidesWith(layer, false) || moveCount==0) {
                y--;
                badAI();
            }
            bad.setPosition(x, y);
        } else if (move[3]) {
            bad.setPosition(--x, y);
            moveCount--;
            if (x == -1 || bad.collidesWith(layer, false) || moveCount==0) {
                x++;
                badAI();
            }
            bad.setPosition(x, y);
        }
        } else {
            destroyedCount++;
        }
        shoot();
    }
    
    /**
     * Vertical movers try the side with more room first (x 150 gives 30, so left), then the other
     * side, then reverse; horizontal movers try down, then up, then reverse.
     */
    public void badAI() {
        moveCount = turn[rd.nextInt(16)];
        if (move[0]) {
            if (x-120>=0) {
                move[0] = false;
                tMoveL();
                if(!move[3]) {
                    tMoveR();
                }
            } else if(x-120<0) {
                move[0] = false;
                tMoveR();
                if(!move[1]) {
                    tMoveL();
                }
            }
            if (!move[1]&&!move[3]) {
                tMoveD();
            }
        } else if (move[1]){
            move[1] = false;
            tMoveD();
            if(!move[2]) {
                tMoveU();
                if(!move[0]) {
                    tMoveL();
                }
            }
        } else if (move[2]) {
            if (x-120>=0) {
                move[2] = false;
                tMoveL();
                if(!move[3]) {
                    tMoveR();
                }
            } else if(x-120<0) {
                move[2] = false;
                tMoveR();
                if(!move[1]) {
                    tMoveL();
                }
            }
            if (!move[1]&&!move[3]) {
                tMoveU();
            }
        } else if (move[3]){
            move[3] = false;
            tMoveD();
            if(!move[2]) {
                tMoveU();
                if(!move[0]) {
                    tMoveR();
                }
            }
        }
    }

    /**
     * On success the one-pixel step and flag 3 stay; on failure both are undone, which is how
     * badAI's move[] checks see whether the turn worked.
     */
    public void tMoveL() {
        x--;
        badDirection(3);
        if (x == -1 || bad.collidesWith(layer, false)) {
            x++;
            move[3] = false;
        }
    }

    public void tMoveR() {
        x++;
        badDirection(1);
        if (x == 240-31 || bad.collidesWith(layer, false)) {
            x--;
            move[1] = false;
        }
    }

    public void tMoveD() {
        y++;
        badDirection(2);
        if (y == 304-31 || bad.collidesWith(layer, false)) {
            y--;
            move[2] = false;
        }
    }

    public void tMoveU() {
        y--;
        badDirection(0);
        if (y == -1 || bad.collidesWith(layer, false)) {
            y++;
            move[0] = false;
        }
    }

    /**
     * Reverses the current direction.
     */
    public void badSwitch() {
        if (move[0]) {
            move[0] = false;
            badDirection(2);
        } else if (move[1]) {
            move[1] = false;
            badDirection(3);
        } else if (move[2]) {
            move[2] = false;
            badDirection(0);
        } else if (move[3]) {
            move[3] = false;
            badDirection(1);
        }
    }

    /**
     * The shot flies 3 pixels per tick along shotMove.
     */
    public void shoot() {
        if(shot!=null) {
            if(shotMove[0]) {
                shot.setPosition(shot.getX(), shot.getY()-3);
            } else if(shotMove[1]) {
                shot.setPosition(shot.getX()+3, shot.getY());
            } else if(shotMove[2]) {
                shot.setPosition(shot.getX(), shot.getY()+3);
            } else {
                shot.setPosition(shot.getX()-3, shot.getY());
            }
            if(shot.getX()> 240 || shot.getX() < 0 || shot.getY()+2 > 304 || shot.getY() < 0){
                setShot();
            }
        }
        // shootCount drops every tick, but a shot spawns only when it hits exactly 0 with no shot
        // out and the tank alive.
        if(--shootCount==0  && shot == null && !destroyed) {
            shot = new Sprite(boom,2,2);
            // Copied so the shot keeps its heading after the tank turns.
            shotMove[0] = move[0];
            shotMove[1] = move[1];
            shotMove[2] = move[2];
            shotMove[3] = move[3];
            shotDirection();
        }
    }
    
    /**
     * Puts the shot at the middle of the facing edge, e.g. facing up at (x+15, y-1), just above
     * the sprite.
     */
    public void shotDirection() {
        if (move[0])
                 shot.setPosition(x+15,y-1);

        else if (move[1])
            shot.setPosition(x+15+14,y+15);
        
        else if (move[2])
            shot.setPosition(x+15, y+29);

        else if (move[3])
            shot.setPosition(x-1, y+15);

    }
    
    /**
     * Shows frame 0 of the death image; destroyed stops movement and new shots, and moveBad counts
     * ticks from here.
     */
    public void setDestroy() {
        bad.setImage(destroy, 32, 32);
        bad.setFrame(0);
        destroyed = true;
    }
}
