/*
 * Runs the game loop on its own thread and supplies the engine the game is built on. Every 40 ms,
 * tick takes the key events that keyPressed and keyReleased queued under the keyDown lock and
 * turns them into this tick's pressed, released and heldTicks. It then calls updateGame and forces
 * a repaint; paint points graphics at the back buffer, calls redraw and copies the buffer to the
 * screen. The static drawing helpers all draw through graphics. openPack reads a whole pack into
 * memory, and loadBytes and loadObject slice entries out of it, so a pack must be open before its
 * entries are read. The save data lives in record 1 of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine under GameScreen: the game thread, the key state, the back buffer and its drawing
 * helpers, the data packs, the text table and the save record.
 *
 * A pack (a resource such as "/12") holds an int count, the end offset of each entry, then the
 * entry bytes; ints are big-endian. A typed entry (loadObject) starts with a tag byte: 1 byte[],
 * 2 short[], 3 int[], 4 string table; then an int length and the elements. A string table holds
 * an int count, the end offset of each string, then the UTF-8 bytes.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /** Key indices, as GameScreen.checkKeys numbers them. */
    static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 3, KEY_RIGHT = 4, KEY_FIRE = 5, KEY_DIGIT0 = 6,
            KEY_STAR = 16, KEY_POUND = 17, KEY_SOFT_LEFT = 18, KEY_SOFT_RIGHT = 19;
    /**
     * Number of key slots. keyIndex only produces indices 1 to 19, so the other slots stay unused.
     */
    private static final int KEY_COUNT = 25;
    /**
     * Target tick period. With fast updates this gives about 25 ticks a second.
     */
    private static final int TICK_MS = 40;

    static String charset = "UTF-8";
    /**
     * Milliseconds since the previous tick. It is 0 after resetTimers, so time spent paused is not
     * counted.
     */
    static int frameDelta;
    static int frameTick;
    static Graphics graphics;
    /** True for one tick after the game comes back from being hidden in a playing state. */
    static boolean interrupted;
    static MIDlet midlet;
    /** Ticks each key has been held; 0 when up. */
    static int[] heldTicks = new int[KEY_COUNT];
    static int timeNow;

    private static BaseCanvas canvas;
    private static Display display;
    private static Thread thread;
    /**
     * These are written by MIDlet callbacks and read by the game thread's loop.
     */
    private static volatile boolean running;
    private static volatile boolean paused;
    private static boolean resumePending;
    private static boolean updating;
    /**
     * Set when the class loads; timeNow counts milliseconds from it.
     */
    private static long startTime = System.currentTimeMillis();
    private static long lastTickTime;
    /**
     * Default size, used until setSize replaces it.
     */
    private static int width = 640;
    private static int height = 360;
    private static Image backBuffer;

    /**
     * Besides holding which keys are down, this array is the lock for every key queue array below.
     */
    private static final boolean[] keyDown = new boolean[KEY_COUNT];
    private static final boolean[] pressQueued = new boolean[KEY_COUNT];
    private static final boolean[] releaseQueued = new boolean[KEY_COUNT];
    private static final boolean[] pressed = new boolean[KEY_COUNT];
    private static final boolean[] released = new boolean[KEY_COUNT];

    private static int argbColor;
    /**
     * A reusable block of translucent pixels. It is rebuilt only when it is too small or holds
     * another colour.
     */
    private static int[] translucentPixels = new int[0];

    private static byte[] pack;
    private static int[] packEnds;
    private static String packName;
    private static String[] texts = new String[0];
    private static final Random random = new Random();

    /**
     * The arguments arrive as Object and are cast, so passing anything other than a MIDlet and a
     * Display throws ClassCastException.
     */
    BaseCanvas(Object midlet, Object display) {
        BaseCanvas.midlet = (MIDlet) midlet;
        BaseCanvas.display = (Display) display;
        canvas = this;
    }

    public void initialize() {
        setFullScreenMode(true);
        setSize(GameSettings.screenWidth, GameSettings.screenHeight);
    }

    /** Sets the size the game draws at; Platform.init passes it on from GameSettings. */
    static void setSize(int w, int h) {
        width = w;
        height = h;
        // Every setSize makes a new back buffer. paint draws nothing until one exists.
        backBuffer = Image.createImage(w, h);
    }

    public void resume() {
        // Back from pauseApp, the next tick is an interruption: updateGame runs the hide and show cycle.
        resumePending |= paused;
        paused = false;
        restoreDisplay();
        // The thread is only ever started once. Later calls clear paused and restore the display.
        if (thread == null) {
            running = true;
            lastTickTime = System.currentTimeMillis();
            thread = new Thread(this);
            thread.start();
        }
    }

    static void pause() {
        paused = true;
    }

    /** Stops the game thread and ends the MIDlet; later calls do nothing. */
    static void shutdown() {
        if (!running) {
            return;
        }
        running = false;
        // The loop in run stops when it next checks running.
        thread = null;
        midlet.notifyDestroyed();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // While paused or suspended, the loop keeps sleeping and runs no tick.
            if (!paused && !GameSettings.suspended) {
                tick(start);
            }
            // Sleeps for the rest of the 40 ms. A 15 ms tick sleeps 25 ms; a 60 ms tick still
            // sleeps 1 ms, so the loop always yields.
            long wait = TICK_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void tick(long now) {
        timeNow = (int) (now - startTime);
        frameDelta = (int) (now - lastTickTime);
        lastTickTime = now;
        frameTick++;
        // The queued events are copied and cleared in one locked step, so an event arriving during
        // updateGame lands in the next tick. A key held through three ticks ends with heldTicks 3.
        synchronized (keyDown) {
            interrupted = resumePending;
            resumePending = false;
            for (int i = 0; i < KEY_COUNT; i++) {
                pressed[i] = pressQueued[i];
                released[i] = releaseQueued[i];
                pressQueued[i] = false;
                releaseQueued[i] = false;
                heldTicks[i] = keyDown[i] ? heldTicks[i] + 1 : 0;
            }
        }
        // showNotify reads updating to tell display changes made by updateGame itself from a real
        // return to the game.
        updating = true;
        try {
            updateGame();
        } finally {
            updating = false;
        }
        // serviceRepaints waits for paint, so each frame shows the state this tick just produced
        // before the next tick starts.
        repaint();
        serviceRepaints();
        // interrupted stays true only through this tick's update and paint.
        interrupted = false;
    }

    /** The per-tick game update, called on the game thread. */
    public abstract void updateGame();

    /** Draws the frame into graphics, the back buffer. */
    abstract void redraw();

    protected void paint(Graphics g) {
        if (backBuffer == null) {
            return;
        }
        // The static helpers draw through graphics, so it must point at the back buffer before
        // redraw runs.
        graphics = backBuffer.getGraphics();
        redraw();
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
    }

    protected void showNotify() {
        // GameScreen runs its own hide and show cycle inside an update; only a real return from
        // being hidden in a playing state counts as an interruption.
        if (!updating && GameSettings.suspended) {
            resumePending = true;
        }
        GameSettings.suspended = false;
    }

    /** Shows this canvas again and restarts the frame clock, so a pause adds no time. */
    static void restoreDisplay() {
        // Setting the current screen again would hide it after its showNotify.
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
        canvas.setFullScreenMode(true);
        resetTimers();
    }

    static void resetTimers() {
        lastTickTime = System.currentTimeMillis();
        frameDelta = 0;
    }

    static int screenWidth() {
        return width;
    }

    static int screenHeight() {
        return height;
    }

    // ---- keys

    private static int keyIndex(int keyCode) {
        // Digits are checked before game actions, so '5' becomes index 11 (6 + 5) rather than
        // FIRE. Codes -6 and -7 map to the soft keys.
        if (keyCode >= '0' && keyCode <= '9') {
            return KEY_DIGIT0 + keyCode - '0';
        }
        switch (keyCode) {
            case '*':
                return KEY_STAR;
            case '#':
                return KEY_POUND;
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
            default:
                break;
        }
        int action;
        // getGameAction may throw for a code the device does not know; such a key is then ignored
        // (-1).
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return -1;
        }
        switch (action) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
            default:
                return -1;
        }
    }

    /** A key index, or a device key code (such as '5') above the index range. */
    private static int toIndex(int key) {
        // Values 0 to 24 are taken as indices and anything else as a key code. For example,
        // toIndex(5) is KEY_FIRE, and toIndex('5'), which is 53, goes through keyIndex to 11.
        return key >= 0 && key < KEY_COUNT ? key : keyIndex(key);
    }

    public void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        if (index < 0) {
            return;
        }
        synchronized (keyDown) {
            // A key that is already down (KeyMapper repeats its presses) is not pressed again.
            pressQueued[index] |= !keyDown[index];
            keyDown[index] = true;
        }
    }

    public void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index < 0) {
            return;
        }
        synchronized (keyDown) {
            // The release is queued even for a key that was not recorded as down.
            keyDown[index] = false;
            releaseQueued[index] = true;
        }
    }

    static boolean isKeyDown(int key) {
        int index = toIndex(key);
        // A press also counts as down, so a key pressed and released within one tick still reads
        // as down for that tick.
        return index >= 0 && (heldTicks[index] > 0 || pressed[index]);
    }

    static boolean isKeyPressed(int key) {
        int index = toIndex(key);
        return index >= 0 && pressed[index];
    }

    static boolean isKeyReleased(int key) {
        int index = toIndex(key);
        return index >= 0 && released[index];
    }

    /** The index of a key pressed this tick, or -1. */
    static int pollKey() {
        for (int i = 0; i < KEY_COUNT; i++) {
            if (pressed[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Also clears this tick's press, so later checks in the same tick no longer see it. The key
     * counts as up until the device sends another press.
     */
    static void releaseKey(int key) {
        int index = toIndex(key);
        if (index < 0) {
            return;
        }
        synchronized (keyDown) {
            keyDown[index] = false;
            pressQueued[index] = false;
            pressed[index] = false;
            heldTicks[index] = 0;
        }
    }

    /** Forgets every key, held ones included. */
    static void resetKeys() {
        for (int i = 0; i < KEY_COUNT; i++) {
            releaseKey(i);
            // releaseKey leaves released alone, so it is cleared here.
            released[i] = false;
        }
    }

    /** Drops this tick's presses and releases, so they do not carry into the next state. */
    static void resetInput() {
        // keyDown and heldTicks are kept, so keys still held keep reading as down.
        synchronized (keyDown) {
            for (int i = 0; i < KEY_COUNT; i++) {
                pressed[i] = false;
                released[i] = false;
                pressQueued[i] = false;
                releaseQueued[i] = false;
            }
        }
    }

    // ---- drawing

    static void setColor(int rgb) {
        // The mask drops any alpha bits.
        graphics.setColor(rgb & 0xFFFFFF);
    }

    /** The colour, alpha included, of the following translucent fills. */
    static void setArgbColor(int argb) {
        argbColor = argb;
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void fillArea(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void fillTranslucent(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // drawRGB with scan length w reads only the first w * h entries, so a larger cached block
        // can be reused. For example, a 40 by 10 fill needs 400 entries.
        if (translucentPixels.length < w * h || translucentPixels[0] != argbColor) {
            translucentPixels = new int[w * h];
            for (int i = 0; i < translucentPixels.length; i++) {
                translucentPixels[i] = argbColor;
            }
        }
        g.drawRGB(translucentPixels, 0, w, x, y, w, h, true);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.drawRoundRect(x, y, w, h, arcW, arcH);
    }

    static void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Fills the screen area from (x, top) to (right, bottom) in the current colour. */
    static void drawBackground(Graphics g, int x, int bottom, int right, int top) {
        // The clip is reset to the whole screen first. Note the argument order: x, bottom, right,
        // top.
        g.setClip(0, 0, width, height);
        g.fillRect(x, top, right - x, bottom - top);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** Group -1 is the whole screen: the clip is reset to it. */
    static void setGroup(int group) {
        if (group == -1) {
            graphics.setClip(0, 0, width, height);
        }
    }

    /** Fills the whole screen with black. */
    static void clearScreen() {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
    }

    static void drawBackdrop(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Fills the band from (x, y) to (x + w, y + h) in steps strips whose colour goes from top
     * (ARGB) at the top to bottom (ARGB) at the bottom.
     */
    static void paintBand(int x, int y, int w, int h, int top, int bottom, int steps) {
        for (int i = 0; i < steps; i++) {
            // Strip edges use integer division, so the strips add up to exactly h. For example, h
            // 10 in 3 steps gives edges 0, 3, 6 and 10.
            int y0 = y + h * i / steps;
            int y1 = y + h * (i + 1) / steps;
            int color = 0;
            // Each 8-bit channel, alpha included, is blended on its own. Strip i gets top +
            // (bottom - top) * i / (steps - 1), so the first strip is exactly top and the last
            // exactly bottom. A channel going from 0 to 255 in 4 steps gives 0, 85, 170 and 255.
            // With 1 step the divisor is 1 and only top is used.
            for (int shift = 0; shift < 32; shift += 8) {
                int topChannel = (top >>> shift) & 0xFF;
                int bottomChannel = (bottom >>> shift) & 0xFF;
                color |= (topChannel + (bottomChannel - topChannel) * i / (steps - 1 > 0 ? steps - 1 : 1)) << shift;
            }
            setArgbColor(color);
            fillTranslucent(graphics, x, y0, w, y1 - y0);
        }
    }

    static Image createImage(int[] argb, int w, int h, boolean alpha) {
        return Image.createRGBImage(argb, w, h, alpha);
    }

    static void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    // ---- packs

    static void openPack(String name) {
        InputStream in = BaseCanvas.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("no pack " + name);
        }
        try {
            DataInputStream data = new DataInputStream(in);
            // ends holds cumulative end offsets, so the body is as long as the last one. The
            // fields are replaced only after a full read, so a failed open leaves the current pack
            // open.
            int count = data.readInt();
            int[] ends = new int[count];
            for (int i = 0; i < count; i++) {
                ends[i] = data.readInt();
            }
            byte[] body = new byte[count == 0 ? 0 : ends[count - 1]];
            data.readFully(body);
            data.close();
            pack = body;
            packEnds = ends;
            packName = name;
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("bad pack " + name);
        }
    }

    static void closePack() {
        pack = null;
        packEnds = null;
        packName = null;
    }

    /** Checks that the open pack holds the entry about to be read. */
    static void checkEntry(int entry) {
        if (packEnds == null || entry < 0 || entry >= packEnds.length) {
            throw new IllegalArgumentException("no entry " + entry);
        }
    }

    static byte[] loadBytes(int entry) {
        checkEntry(entry);
        // Entry i spans from the previous end to its own. With ends {4, 10}, entry 1 is the 6
        // bytes from offset 4.
        int start = entry == 0 ? 0 : packEnds[entry - 1];
        byte[] out = new byte[packEnds[entry] - start];
        System.arraycopy(pack, start, out, 0, out.length);
        return out;
    }

    /** Entry of the named pack; a pack open now, if another, stays open. */
    static byte[] loadEntry(String name, int entry) {
        if (name.equals(packName)) {
            return loadBytes(entry);
        }
        // The caller's open pack is restored in finally, so it stays open even when loadBytes
        // throws.
        byte[] savedPack = pack;
        int[] savedEnds = packEnds;
        String savedName = packName;
        openPack(name);
        try {
            return loadBytes(entry);
        } finally {
            pack = savedPack;
            packEnds = savedEnds;
            packName = savedName;
        }
    }

    /** Reads a typed entry: a byte[], short[], int[] or String[]. */
    static Object loadObject(int entry) {
        ByteArrayInputStream in = new ByteArrayInputStream(loadBytes(entry));
        // Tag 4 has no length int after it: the string table carries its own count.
        int tag = in.read();
        if (tag == 4) {
            return readStrings(in);
        }
        int length = readInt(in);
        switch (tag) {
            case 1: {
                byte[] a = new byte[length];
                readFully(in, a, 0, length);
                return a;
            }
            case 2: {
                short[] a = new short[length];
                for (int i = 0; i < length; i++) {
                    // Two bytes, high byte first.
                    a[i] = (short) ((in.read() << 8) | in.read());
                }
                return a;
            }
            case 3: {
                int[] a = new int[length];
                for (int i = 0; i < length; i++) {
                    a[i] = readInt(in);
                }
                return a;
            }
            default:
                throw new IllegalArgumentException("bad object " + entry);
        }
    }

    /** Skips the tag byte in front of a typed entry. */
    static void skipHeader(ByteArrayInputStream in) {
        // The tag byte is the only header byte: the length int that follows is not skipped.
        in.skip(1);
    }

    static int readInt(ByteArrayInputStream in) {
        // Big-endian: the first byte read is the highest.
        return (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read();
    }

    static void readFully(ByteArrayInputStream in, byte[] buffer, int offset, int length) {
        // read may return fewer bytes than asked for, so it loops. Running out of data throws
        // instead of returning a partial buffer.
        while (length > 0) {
            int count = in.read(buffer, offset, length);
            if (count <= 0) {
                throw new IllegalArgumentException("short entry");
            }
            offset += count;
            length -= count;
        }
    }

    private static String[] readStrings(ByteArrayInputStream in) {
        int count = readInt(in);
        int[] ends = new int[count];
        for (int i = 0; i < count; i++) {
            ends[i] = readInt(in);
        }
        // String ends count from the start of the text bytes, not of the entry.
        byte[] text = new byte[count == 0 ? 0 : ends[count - 1]];
        readFully(in, text, 0, text.length);
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            int start = i == 0 ? 0 : ends[i - 1];
            out[i] = decodeUtf8(text, start, ends[i] - start);
        }
        return out;
    }

    /** Opens a pack and takes its string tables from entries first .. first + count - 1 as the text table. */
    static void loadTextTable(String name, int first, int count) {
        openPack(name);
        String[] all = new String[0];
        // Ids run on across entries. For example, entries with 3 and 5 strings give ids 0 to 7,
        // and the second entry starts at id 3.
        for (int entry = first; entry < first + count; entry++) {
            String[] part = (String[]) loadObject(entry);
            String[] joined = new String[all.length + part.length];
            System.arraycopy(all, 0, joined, 0, all.length);
            System.arraycopy(part, 0, joined, all.length, part.length);
            all = joined;
        }
        closePack();
        texts = all;
    }

    /** Opens the language pack and takes entry index as the text table; the pack stays open. */
    static void openTextPack(String name, int index) {
        openPack(name);
        // Because the pack stays open, later loadBytes(int) and loadObject calls read from it.
        texts = (String[]) loadObject(index);
    }

    /** The name of the language pack, for this build English. */
    static String getPackPrefix(int language) {
        // The language argument is not looked at.
        return "en";
    }

    /** Sound data is read by Cursor from its own pack; the index pack only has to be there. */
    static void checkSoundPack(String name) {
        if (BaseCanvas.class.getResourceAsStream(name) == null) {
            throw new IllegalArgumentException("no pack " + name);
        }
    }

    static void releaseMemory() {
        System.gc();
    }

    // ---- text

    static void setEncoding(String name) {
        charset = name;
    }

    /** Text id from the text table, or null when the table has no such id. */
    static String getString(int id) {
        // An id out of range gives null rather than throwing.
        return id >= 0 && id < texts.length ? texts[id] : null;
    }

    /** Puts arg in place of the "{0}" placeholder of template. */
    static String formatText(String template, String arg) {
        // Only the first "{0}" is replaced; any later ones stay as they are.
        int at = template.indexOf("{0}");
        if (at < 0) {
            return template;
        }
        return template.substring(0, at) + arg + template.substring(at + 3);
    }

    /**
     * Decodes one-, two- and three-byte sequences by their lead byte, without checking the
     * continuation bytes. A lead byte too near the end is kept as a char of its own. For example,
     * C3 A9 gives (3 << 6) | 0x29 = 0xE9.
     */
    static String decodeUtf8(byte[] data, int offset, int length) {
        StringBuffer out = new StringBuffer(length);
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            int c = data[i] & 0xFF;
            if (c >= 0xE0 && i + 2 < end) {
                c = ((c & 0x0F) << 12) | ((data[i + 1] & 0x3F) << 6) | (data[i + 2] & 0x3F);
                i += 2;
            } else if (c >= 0xC0 && i + 1 < end) {
                c = ((c & 0x1F) << 6) | (data[i + 1] & 0x3F);
                i++;
            }
            out.append((char) c);
        }
        return out.toString();
    }

    // ---- save record and byte arrays (big-endian)

    static void saveRecord(String name, byte[] data) {
        try {
            // The data is kept as a single record: the first save adds it, and later saves
            // overwrite record 1. Any failure is rethrown as IllegalStateException.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            throw new IllegalStateException("cannot save " + name);
        }
    }

    /** The save record's bytes; throws when there is no record. */
    static byte[] loadBytes(String name) {
        try {
            // The store is opened without creating it, so a game that was never saved ends up in
            // the exception below.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            throw new IllegalStateException("no record " + name);
        }
    }

    static int readByte(byte[] data, int offset) {
        // The byte is sign-extended: 0xFF reads as -1.
        return data[offset];
    }

    static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    static void writeByte(byte[] data, int offset, byte value) {
        data[offset] = value;
    }

    static void writeShort(byte[] data, int offset, short value) {
        // High byte first, matching readShort.
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    // ---- device

    /** Vibrates for ms milliseconds. */
    static void vibrate(int ms) {
        display.vibrate(ms);
    }

    // ---- maths

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** A time in ms scaled to units of 1/rate s, for example 250 ms at rate 100 is 25. */
    static int scale(int ms, int rate) {
        // Integer division rounds down: 249 ms at rate 4 gives 0.
        return ms * rate / 1000;
    }

    static int randomInt() {
        return random.nextInt();
    }

    /** A random number from min to max, both included. */
    static int randomInt(int min, int max) {
        if (max <= min) {
            return min;
        }
        // The unsigned shift makes the value non-negative before the modulo. For example, min 3
        // and max 5 give 3 + r % 3.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    /** Sine of an angle in degrees, in 1/256. */
    static int sin(int degrees) {
        // Rounded to the nearest 1/256: sin(30) is 128 and sin(90) is 256.
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
    }

    /** Cosine of an angle in degrees, in 1/256. */
    static int cos(int degrees) {
        return sin(degrees + 90);
    }

    /** 1 when the segment from (x1, y1) to (x2, y2) crosses the rectangle, else 0. */
    static int lineHitsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        // Samples the segment rather than solving it exactly: steps + 1 evenly spaced points, both
        // ends included, one per 256 units of the longer axis. From (0, 0) to (1024, 0) it tests x
        // = 0, 256, 512, 768 and 1024. The rectangle's edges count as inside.
        int steps = max(abs(x2 - x1), abs(y2 - y1)) >> 8;
        if (steps < 1) {
            steps = 1;
        }
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (x2 - x1) * i / steps;
            int y = y1 + (y2 - y1) * i / steps;
            if (x >= rx && x <= rx + rw && y >= ry && y <= ry + rh) {
                return 1;
            }
        }
        return 0;
    }
}
