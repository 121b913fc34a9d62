/*
 * Plays sprite animations frame by frame, and through static state holds up to three scrolled tile
 * layers and a single timed sound channel. An instance pairs a Sprite with a position: update
 * turns elapsed milliseconds into frame steps, wrapFrame chooses between restarting and holding
 * the last frame, and draw hands the current step to the sprite. All layers share the cell and
 * view sizes, so setViewport must run before drawLayer, and loadLayer must run before any tile
 * lookup. Sounds need allocSounds, then setSoundLength and loadSound for each slot, before play;
 * updateSound then counts the play time down each tick by BaseCanvas.frameDelta.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * An animation player on a Sprite. The static part holds the stage's tile layers and the one
 * sound channel (0) the game plays on.
 */
class Cursor {
    /** Milliseconds each animation frame is shown: one game tick. */
    private static final int FRAME_MS = 40;

    /** Draw flags passed to the sprite; bit 0 mirrors. */
    int flags;
    /**
     * Supplies the frame counts and does the drawing; setSprite swaps it without resetting frame
     * or time.
     */
    private Sprite sprite;
    private int x;
    private int y;
    /**
     * While negative, update returns at once and no frames advance.
     */
    private int animation = -1;
    private int frame;
    /** Plays left, counting the current one; -1 loops forever, 0 means finished. */
    private int loops;
    /**
     * Milliseconds not yet worth a whole frame; update keeps this below FRAME_MS.
     */
    private int time;
    /**
     * Set by freeze and cleared by the next update, which then skips its advance.
     */
    private boolean frozen;

    /**
     * Shared by every layer: a layer's pixel size and the range of visible cells are computed from
     * these.
     */
    private static int cellW;
    private static int cellH;
    private static int viewW;
    private static int viewH;
    private static final int[] cols = new int[3];
    private static final int[] rows = new int[3];
    /**
     * Per layer, one byte per cell, indexed row * cols + col in both this array and tileFlags.
     */
    private static final byte[][] tiles = new byte[3][];
    private static final byte[][] tileFlags = new byte[3][];
    private static final Sprite[] tileSheets = new Sprite[3];
    private static final int[] scrollXs = new int[3];
    private static final int[] scrollYs = new int[3];

    /**
     * Raw WAV bytes per slot, null until loadSound fills the slot.
     */
    private static byte[][] sounds;
    private static int[] soundMs;
    /**
     * The one live Player; stop closes it before play opens the next one.
     */
    private static Player player;
    private static int track = -1;
    /** Milliseconds the channel still plays; -1 forever, 0 when silent. */
    private static int playLeft;

    Cursor(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /** Starts animation anim for loops plays (-1 forever); the animation already set goes on. */
    void setAnimation(int anim, int loops) {
        // Calling again with the running animation changes nothing, so calling setAnimation(3, 1)
        // on every tick does not restart animation 3.
        if (anim != animation) {
            animation = anim;
            this.loops = loops;
            frame = 0;
            time = 0;
        }
    }

    void setFrame(int frame) {
        this.frame = frame;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Advances by ms, one frame per FRAME_MS; after freeze() the next call holds the frame. */
    void update(int ms) {
        if (animation < 0) {
            return;
        }
        // The ms of the held update are dropped, not added to time.
        if (frozen) {
            frozen = false;
            return;
        }
        // Example: time 30 plus ms 50 is 80, which makes two steps and leaves time at 0.
        for (time += ms; time >= FRAME_MS; time -= FRAME_MS) {
            frame++;
            // Wrapped after each step, so one large ms can pass through several plays.
            wrapFrame();
        }
    }

    /** Advances one frame. */
    void tick() {
        update(FRAME_MS);
    }

    /** Ends or restarts the animation once its frame has run past the last one. */
    void wrapFrame() {
        // Example with 2 frames and loops 2: frame 2 drops loops to 1 and restarts at 0; the next
        // time it reaches 2, loops becomes 0 and frame 1 is held. With loops -1 the count never
        // reaches 0, so the animation always restarts.
        if (frame >= frameCount()) {
            if (loops > 0) {
                loops--;
            }
            frame = loops == 0 ? frameCount() - 1 : 0;
        }
    }

    /** Holds the current frame through the next update. */
    void freeze() {
        frozen = true;
    }

    void draw() {
        draw(BaseCanvas.graphics);
    }

    void draw(Graphics g) {
        sprite.drawFrame(g, animation, frame, x, y, flags);
    }

    /** Moves to x, y and draws there. */
    void drawAt(int x, int y) {
        setPosition(x, y);
        draw();
    }

    int getAnimation() {
        return animation;
    }

    int getFrame() {
        return frame;
    }

    int getLoops() {
        return loops;
    }

    int frameCount() {
        return sprite.frameCount(animation);
    }

    boolean isFinished() {
        // With loops 0 given to setAnimation this is true from the start; the animation then runs
        // once and holds its last frame.
        return loops == 0;
    }

    Sprite getSprite() {
        return sprite;
    }

    void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    // ---- tile layers 0..2: cells of cellW x cellH pixels, drawn into a viewW x viewH view

    static void setViewport(int w, int h, int cellWidth, int cellHeight) {
        viewW = w;
        viewH = h;
        cellW = cellWidth;
        cellH = cellHeight;
    }

    /**
     * Reads a layer from its three map-pack entries: head = cols and rows (two shorts), then one
     * tile byte (255 empty) and one flip-flag byte per cell, row by row. The four ints that follow
     * the tile sheet are not needed here.
     */
    static void loadLayer(int layer, byte[] head, byte[] cells, byte[] flips, Sprite sheet, int a, int b, int c, int d) {
        // For example, the head {0, 2, 0, 2} gives 2 columns and 2 rows.
        cols[layer] = BaseCanvas.readShort(head, 0);
        rows[layer] = BaseCanvas.readShort(head, 2);
        // The arrays are stored as given, not copied, so later writes to them show in the next
        // draw.
        tiles[layer] = cells;
        tileFlags[layer] = flips;
        tileSheets[layer] = sheet;
    }

    static void releaseLayer(int layer) {
        // cols and rows are left set, so getLayerWidth and getLayerHeight still report the old
        // size.
        tiles[layer] = null;
        tileFlags[layer] = null;
        tileSheets[layer] = null;
    }

    static int getLayerWidth(int layer) {
        return cols[layer] * cellW;
    }

    static int getLayerHeight(int layer) {
        return rows[layer] * cellH;
    }

    static int tileAt(int layer, int col, int row) {
        // The & 0xFF turns the signed byte into 0..255, so a byte of -1 reads as the empty tile
        // 255.
        return tiles[layer][row * cols[layer] + col] & 0xFF;
    }

    /** Bit 0 mirrors the tile left-right, bit 1 top-bottom. */
    static int tileFlagsAt(int layer, int col, int row) {
        // No mask here, so the value can be negative; drawLayer reads only bits 0 and 1.
        return tileFlags[layer][row * cols[layer] + col];
    }

    static void scrollLayer(int layer, int x, int y) {
        scrollXs[layer] = x;
        scrollYs[layer] = y;
    }

    static int scrollX(int layer) {
        return scrollXs[layer];
    }

    static int scrollY(int layer) {
        return scrollYs[layer];
    }

    /** Layers are drawn in full on every drawLayer, so there is no cached image to invalidate. */
    static void invalidateLayer(int layer) {
    }

    /** Layers are drawn in full on every drawLayer, so there is no cached image to bring up to date. */
    static void updateLayer(int layer) {
    }

    /**
     * Draws the layer's cells that lie in the view (null draws on the back buffer). A mirrored
     * tile is drawn from the far edge of its cell, as the game's own tile redraw does.
     */
    /** Draws a layer's visible tiles; with no Graphics it is the opaque back layer, cleared to black first. */
    static void drawLayer(Graphics g, int layer) {
        // The back-layer path: the view is clipped and cleared, so every cell of this layer is
        // drawn over black.
        if (g == null) {
            g = BaseCanvas.graphics;
            g.setClip(0, 0, viewW, viewH);
            g.setColor(0);
            g.fillRect(0, 0, viewW, viewH);
        }
        int sx = scrollXs[layer];
        int sy = scrollYs[layer];
        // Example: view 640, cell 30, sx 10 gives 650 / 30 + 1 = 22 columns, capped at the layer's
        // column count.
        int lastCol = Math.min(cols[layer], (sx + viewW) / cellW + 1);
        int lastRow = Math.min(rows[layer], (sy + viewH) / cellH + 1);
        for (int row = Math.max(0, sy / cellH); row < lastRow; row++) {
            for (int col = Math.max(0, sx / cellW); col < lastCol; col++) {
                int tile = tileAt(layer, col, row);
                if (tile != 255) {
                    int flip = tileFlagsAt(layer, col, row);
                    // A mirror flag shifts the draw point one cell further, since Sprite mirrors
                    // around that point. Example: tile 9 at column 0, row 1 with flip 1 and scroll
                    // (10, 5) is drawn at x 0 - 10 + 30 = 20, y 30 - 5 = 25.
                    tileSheets[layer].drawTile(g, tile, col * cellW - sx + (flip & 1) * cellW, row * cellH - sy + (flip >> 1 & 1) * cellH, flip);
                }
            }
        }
    }

    // ---- sounds: slot i is entry i of the sound pack, a WAV file played on channel 0

    static void allocSounds(int count) {
        // Replaces both arrays, dropping every loaded sound and length.
        sounds = new byte[count][];
        soundMs = new int[count];
    }

    /** Sets how many milliseconds sound i plays (the sound-length table of the data pack). */
    static void setSoundLength(int i, int ms) {
        soundMs[i] = ms;
    }

    static boolean isSoundLoaded(int i) {
        return sounds[i] != null;
    }

    /** Reads sound i from the named pack. */
    static void loadSound(String pack, int i) {
        sounds[i] = BaseCanvas.loadEntry(pack, i);
    }

    /**
     * Plays sound id on the channel, loops times (0 forever). The channel is timed here from the
     * sound's length, so it runs the same when the device has no audio line and nothing is heard.
     * The volume and priority are not used: the caller weighs priorities itself.
     */
    static void play(int channel, int id, int loops, int volume, byte priority) {
        // Set first: when sounds[id] is null, the stream constructor throws, but trackOf already
        // reports id and the sound that was playing is untouched.
        track = id;
        InputStream in = new ByteArrayInputStream(sounds[id]);
        // Closes the old Player and zeroes playLeft; the next line then sets playLeft for this
        // sound.
        stop(channel);
        // Example: loops 2 with soundMs 250 gives 500 ms; loops 0 gives -1, which updateSound
        // never counts down.
        playLeft = loops == 0 ? -1 : loops * soundMs[id];
        try {
            player = Manager.createPlayer(in, "audio/x-wav");
            // A MIDP loop count of -1 repeats without end, which matches loops 0 here.
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
        } catch (Exception e) {
            // No audio line: the sound stays a silent, timed placeholder.
        }
    }

    static void stop(int channel) {
        if (player != null) {
            player.close();
            player = null;
        }
        // Zero makes isPlaying false, whether or not a Player existed.
        playLeft = 0;
    }

    static boolean isPlaying(int channel) {
        // There is a single channel, so the argument is not needed to answer.
        return playLeft != 0;
    }

    /** The sound last asked for on the channel, or -1. */
    static int trackOf(int channel) {
        return track;
    }

    /** Runs once per game tick: ends the sound on channel 0 when its time is up. */
    static void updateSound() {
        // Only positive counts run down. Example: 250 ms at a frameDelta of 40 leaves 10 after six
        // ticks and stops on the seventh.
        if (playLeft > 0 && (playLeft -= BaseCanvas.frameDelta) <= 0) {
            stop(0);
        }
    }
}
