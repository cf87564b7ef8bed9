/*
 * Builds an animation from a .sprite descriptor: a header of frame count and cell size, one
 * part-index and transform byte pair per frame, then anchor and grid bytes. Frames are cut from a
 * single sheet image split into a grid of cells. If building from the sheet throws, each frame is
 * instead loaded from its own numbered image. Drawing resolves the current position in frames to
 * an image and offsets it by the sequence's own x and y.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animation frames played through an order array of frame indexes (frames); frame is a position in
 * that order, not in images.
 */
public final class SpriteSequence {
    public Sprite[] images;
    public byte[] frames;
    public short frame = 0;
    public short x = 0;
    public short y = 0;
    public boolean visible = true;
    private int anchorX = 0;
    private int anchorY = 0;
    private int cols;
    private int rows;

    public SpriteSequence(String spriteName) {
        try {
            InputStream inStream = GameCanvas.openResource(spriteName + ".sprite");
            byte frameCount = (byte) inStream.read();
            int cellWidth = inStream.read();
            int cellHeight = inStream.read();
            // cols and rows hold the cell size only until the grid bytes after the frame records
            // overwrite them.
            this.cols = cellWidth;
            this.rows = cellHeight;
            // Sized from the full count before the lozenge override, so for lozenge the entries
            // past index 2 stay null.
            this.images = new Sprite[frameCount];
            // For "lozenge" only the first three frame records are read; frames then covers
            // just those three.
            if (spriteName.equals("lozenge")) {
                frameCount = 3;
            }
            try {
                Sprite spriteSheet = new Sprite(spriteName + ".png");
                // Cells are numbered row by row: with a 64x32 sheet and 16x16 cells, cellsPerRow
                // is 4, and cell 5 is the second cell of the second row, at (16,16).
                int cellsPerRow = spriteSheet.width / cellWidth;
                int cellsPerCol = spriteSheet.height / cellHeight;
                short cellCount = (short) (cellsPerRow * cellsPerCol);
                Sprite[] parts = new Sprite[cellCount];
                int cellIndex = 0;
                for (int row = 0; row < cellsPerCol; ++row) {
                    for (int col = 0; col < cellsPerRow; ++col) {
                        parts[cellIndex] = new Sprite(spriteSheet, col * cellWidth, row * cellHeight, cellWidth, cellHeight);
                        ++cellIndex;
                    }
                }
                for (int f = 0; f < frameCount; ++f) {
                    int partIndex = inStream.read();
                    int transform = inStream.read();
                    // Transform 0 reuses the cut cell itself; any other value builds a transformed
                    // copy through the Sprite constructor.
                    if (transform == 0) {
                        this.images[f] = parts[partIndex];
                        continue;
                    }
                    this.images[f] = new Sprite(parts[partIndex], transform);
                }
            } catch (Exception e) {
                // no sprite sheet: load each frame from its own image
                for (int f = 0; f < frameCount; ++f) {
                    int nIdx = inStream.read();
                    int nTrans = inStream.read();
                    if (nTrans == 0) {
                        // Fallback files are named after the part index, so part 3 loads the
                        // sprite name followed by _3.png.
                        this.images[f] = new Sprite(spriteName + "_" + nIdx + ".png");
                        continue;
                    }
                    Sprite untransformed = new Sprite(spriteName + "_" + nIdx + ".png");
                    this.images[f] = new Sprite(untransformed, nTrans);
                }
            }
            // The casts to byte make stored values from 128 to 255 read back as negative offsets,
            // so 255 becomes -1.
            this.anchorX = (byte) inStream.read();
            this.anchorY = (byte) inStream.read();
            this.cols = (byte) inStream.read();
            this.rows = (byte) inStream.read();
            inStream.close();
            // The default order plays images 0 to n-1.
            byte[] nOrder = new byte[frameCount];
            for (byte i = 0; i < frameCount; ++i) {
                nOrder[i] = i;
            }
            this.frames = nOrder;
        } catch (Throwable throwable) {
            // Any failure, including a missing resource, is rethrown unchecked, so the constructor
            // declares no exceptions.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Shares the images and frames arrays with the source; only position and state are
     * separate.
     */
    public SpriteSequence(SpriteSequence source) {
        this.images = source.images;
        this.frames = source.frames;
        this.frame = source.frame;
        this.x = source.x;
        this.y = source.y;
        this.visible = source.visible;
        this.cols = source.cols;
        this.rows = source.rows;
        this.anchorX = source.anchorX;
        this.anchorY = source.anchorY;
    }

    public final short getWidth() {
        // Size of the image that the current order position points at, which is not necessarily
        // images[frame].
        return (short) this.images[this.frames[this.frame]].width;
    }

    public final short getHeight() {
        return (short) this.images[this.frames[this.frame]].height;
    }

    public final void setFrame(int frameIndex) {
        // An index at or past the end of frames is ignored, and the current position is kept.
        if (frameIndex < this.frames.length) {
            this.frame = (byte) frameIndex;
        }
    }

    public final void setPosition(int nX, int nY) {
        this.x = (short) nX;
        this.y = (short) nY;
    }

    /**
     * Wraps to 0 after the last entry: with a frames array of length 3 the positions run 0, 1, 2,
     * 0.
     */
    public final void advance() {
        this.frame = (short) (this.frame + 1);
        if (this.frame >= this.frames.length) {
            this.frame = 0;
        }
    }

    /**
     * The given array is stored as is, without a copy, and playback restarts at its first entry.
     */
    public final void setFrames(byte[] order) {
        this.frames = order;
        this.frame = 0;
    }

    public final void draw(Graphics gfx, int nX, int nY) {
        if (this.visible) {
            // The caller's position plus the sequence's own x and y gives the drawing point.
            nX += this.x;
            nY += this.y;
            this.images[this.frames[this.frame]].draw(gfx, nX, nY);
        }
    }

    /**
     * Indexes images directly, bypassing frames.
     */
    public final void drawFrame(Graphics gfx, int frame, int nX, int nY) {
        if (this.visible) {
            nX += this.x;
            nY += this.y;
            this.images[frame].draw(gfx, nX, nY);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to the inferred T lets any Throwable pass without a throws clause,
        // and the RuntimeException return type lets callers write throw sneakyThrow(...), so the
        // compiler sees that path end.
        throw (T) thrown;
    }
}
