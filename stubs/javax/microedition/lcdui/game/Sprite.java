/*
 * Stand-in for the host's class, not part of the game: MicroEmulator 2.0.4's Sprite reads outside the
 * frame in its pixel-level collision test (it finds a frame's column with frame % rows, and its
 * TRANS_ROT180 case reads one pixel left of and above the frame), so every collidesWith(..., true) of the
 * game throws IllegalArgumentException once a tank faces right or a sprite leaves its first frame. This
 * class stands ahead of MicroEmulator's jar on the class path and does what the MIDP 2.0 specification
 * says for the members the game calls. It extends MicroEmulator's Layer and reads its TiledLayer.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {

    public static final int TRANS_NONE = 0;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_ROT270 = 6;

    private Image image;
    private int frameWidth, frameHeight, columns, frameCount;
    private int frame = 0;
    private int transform = TRANS_NONE;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(0, 0, frameWidth, frameHeight, true);
        setImage(image, frameWidth, frameHeight);
    }

    /**
     * Frames are read left to right, then top to bottom. The reference pixel, the frame's top-left
     * pixel, keeps its place on the screen; fewer frames than before start again at frame 0.
     */
    public void setImage(Image image, int frameWidth, int frameHeight) {
        if (frameWidth < 1 || frameHeight < 1 || image.getWidth() % frameWidth != 0
                || image.getHeight() % frameHeight != 0) {
            throw new IllegalArgumentException();
        }
        int refX = getX() + refX(), refY = getY() + refY();
        int count = (image.getWidth() / frameWidth) * (image.getHeight() / frameHeight);
        if (count < frameCount) {
            frame = 0;
        }
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.columns = image.getWidth() / frameWidth;
        this.frameCount = count;
        place(refX, refY);
    }

    public void setFrame(int frame) {
        if (frame < 0 || frame >= frameCount) {
            throw new IndexOutOfBoundsException();
        }
        this.frame = frame;
    }

    public void nextFrame() {
        frame = (frame + 1) % frameCount;
    }

    /**
     * Turns the frame clockwise about its reference pixel, which keeps its place on the screen.
     */
    public void setTransform(int transform) {
        // Only the four rotations pass this check. The mirrored transforms throw
        // IllegalArgumentException here, but MIDP 2.0's Sprite accepts them.
        if (transform != TRANS_NONE && transform != TRANS_ROT90 && transform != TRANS_ROT180
                && transform != TRANS_ROT270) {
            throw new IllegalArgumentException();
        }
        int refX = getX() + refX(), refY = getY() + refY();
        this.transform = transform;
        place(refX, refY);
    }

    public final void paint(Graphics g) {
        if (isVisible()) {
            g.drawRegion(image, (frame % columns) * frameWidth, (frame / columns) * frameHeight,
                    frameWidth, frameHeight, transform, getX(), getY(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean collidesWith(Sprite s, boolean pixelLevel) {
        // A null sprite throws NullPointerException only while this sprite is visible, whereas
        // MIDP 2.0 throws it for null in every case.
        if (!isVisible() || !s.isVisible()) {
            return false;
        }
        int left = Math.max(getX(), s.getX()), top = Math.max(getY(), s.getY());
        int right = Math.min(getX() + getWidth(), s.getX() + s.getWidth());
        int bottom = Math.min(getY() + getHeight(), s.getY() + s.getHeight());
        if (left >= right || top >= bottom) {
            return false;
        }
        if (!pixelLevel) {
            return true;
        }
        int[] mine = framePixels(), theirs = s.framePixels();
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (opaque(mine, x, y) && s.opaque(theirs, x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the layer's non-empty cells count; at pixel level, an opaque pixel of the sprite must
     * lie on an opaque pixel of the cell's tile.
     */
    public final boolean collidesWith(TiledLayer t, boolean pixelLevel) {
        // Likewise, a null layer throws NullPointerException only while this sprite is visible,
        // unlike MIDP 2.0.
        if (!isVisible() || !t.isVisible()) {
            return false;
        }
        int cellWidth = t.getCellWidth(), cellHeight = t.getCellHeight();
        int left = Math.max(getX(), t.getX()), top = Math.max(getY(), t.getY());
        int right = Math.min(getX() + getWidth(), t.getX() + t.getWidth());
        int bottom = Math.min(getY() + getHeight(), t.getY() + t.getHeight());
        if (left >= right || top >= bottom) {
            return false;
        }
        int[] mine = pixelLevel ? framePixels() : null;
        int[] tile = new int[cellWidth * cellHeight];
        int tileColumns = t.img.getWidth() / cellWidth;
        for (int row = (top - t.getY()) / cellHeight; row <= (bottom - 1 - t.getY()) / cellHeight; row++) {
            for (int col = (left - t.getX()) / cellWidth; col <= (right - 1 - t.getX()) / cellWidth; col++) {
                int index = t.getCell(col, row);
                if (index < 0) {
                    index = t.getAnimatedTile(index);
                }
                if (index == 0) {
                    continue;
                }
                if (!pixelLevel) {
                    return true;
                }
                index--;
                t.img.getRGB(tile, 0, cellWidth, (index % tileColumns) * cellWidth,
                        (index / tileColumns) * cellHeight, cellWidth, cellHeight);
                int cellX = t.getX() + col * cellWidth, cellY = t.getY() + row * cellHeight;
                for (int y = Math.max(top, cellY); y < Math.min(bottom, cellY + cellHeight); y++) {
                    for (int x = Math.max(left, cellX); x < Math.min(right, cellX + cellWidth); x++) {
                        if (opaque(mine, x, y) && (tile[(y - cellY) * cellWidth + x - cellX] >>> 24) != 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Where the frame's pixel (0, 0) lies in the transformed frame.
    private int refX() {
        return transform == TRANS_ROT90 ? frameHeight - 1 : transform == TRANS_ROT180 ? frameWidth - 1 : 0;
    }

    private int refY() {
        return transform == TRANS_ROT180 ? frameHeight - 1 : transform == TRANS_ROT270 ? frameWidth - 1 : 0;
    }

    // Sizes the layer to the transformed frame and puts the reference pixel at (refX, refY).
    private void place(int refX, int refY) {
        boolean turned = transform == TRANS_ROT90 || transform == TRANS_ROT270;
        setSize(turned ? frameHeight : frameWidth, turned ? frameWidth : frameHeight);
        setPosition(refX - refX(), refY - refY());
    }

    private int[] framePixels() {
        int[] pixels = new int[frameWidth * frameHeight];
        image.getRGB(pixels, 0, frameWidth, (frame % columns) * frameWidth, (frame / columns) * frameHeight,
                frameWidth, frameHeight);
        return pixels;
    }

    // Whether the screen pixel (x, y), inside this sprite, is opaque: the inverse of the transform.
    private boolean opaque(int[] pixels, int x, int y) {
        int dx = x - getX(), dy = y - getY(), fx = dx, fy = dy;
        if (transform == TRANS_ROT90) {
            fx = dy;
            fy = frameHeight - 1 - dx;
        } else if (transform == TRANS_ROT180) {
            fx = frameWidth - 1 - dx;
            fy = frameHeight - 1 - dy;
        } else if (transform == TRANS_ROT270) {
            fx = frameWidth - 1 - dy;
            fy = dx;
        }
        return (pixels[fy * frameWidth + fx] >>> 24) != 0;
    }
}
