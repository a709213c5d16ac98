/*
 * Loads a sprite sheet lazily and draws either the whole image or one cell of it, treating the
 * sheet as a grid of columns by rows. Both drawing methods call load while nothing is loaded, so a
 * failed load is retried on the next draw, and nothing is drawn until it succeeds. load also
 * derives the cell size that drawFrame needs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameImage {

    private String imagePath;
    public Image image;
    public Image altImage = null;
    private boolean split = false;
    private int columns = 1;
    private int rows = 1;
    public int imageWidth = 0;
    public int imageHeight = 0;
    public int frameWidth = 1;
    public int frameHeight = 1;
    public boolean loaded;

    public FrameImage(String path, int cols, int rows, boolean preload) {
        this.imagePath = path;
        this.columns = cols;
        this.rows = rows;
        this.image = null;
        this.loaded = false;

        if (preload) {
            load();
        }
    }

    public final void drawAt(Graphics g, int x, int y) {
        if (!this.loaded) {
            load();
        }
        if (this.loaded) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one cell by clipping to a frame-sized box at the screen position and shifting the
     * whole sheet so the chosen cell lands inside it. Cells are counted row by row from the top
     * left, and the clip is left set after the call.
     */
    public final void drawFrame(Graphics g, int screenX, int screenY, int frameIndex) {
        boolean isAlt = false;

        // In split mode the second half of the frame indices is taken from altImage
        if (this.split) {
            int halfFrames = (this.columns * this.rows) >> 1;
            if (frameIndex >= halfFrames) {
                frameIndex -= halfFrames;
                isAlt = true;
            }
        }

        if (!this.loaded) {
            load();
        }

        if (this.loaded) {
            g.setClip(screenX, screenY, this.frameWidth, this.frameHeight);

            int col = frameIndex % this.columns;
            if (col < 0) col = -col;

            // Example: with 4 columns and 20-pixel frames, index 6 gives column 2 and row 1, so
            // the sheet is drawn at screenX - 40 and screenY - frameHeight.
            int drawX = screenX - col * this.frameWidth;
            int drawY = screenY - (frameIndex / this.columns) * this.frameHeight;

            if (isAlt) {
                g.drawImage(this.altImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(this.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private boolean load() {
        try {
            this.image = Image.createImage(this.imagePath);
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight();
            // Integer division drops leftover pixels: a 100-pixel-wide sheet with 3 columns gives
            // 33-pixel frames.
            this.frameWidth = this.imageWidth / this.columns;
            this.frameHeight = this.imageHeight / this.rows;
            this.loaded = true;
        } catch (Exception e) {
            this.loaded = false;
        }
        return this.loaded;
    }
}
