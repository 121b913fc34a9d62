/*
 * Parses a packed sprite entry into module sizes, frame part lists and animation step lists, then
 * draws frames, tiles and text from them in one palette colour at a time. Shapes are drawn by box,
 * which spans a frame's parts, and outline, which mirrors that box about the draw point; color
 * applies grey mode and opacity. Text goes through layout, whose short array is read by wrapText,
 * drawWrapped and the static measure fields, so those fields reflect only the latest call. Palette
 * effects rewrite colours in place. buildImage records its images in the shared cache rows, so
 * initCache and initCacheRow must run first for any sprite given a cache row.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet loaded from a pack entry: modules (sizes), frames (modules placed around the
 * draw point) and animations (lists of frames), with one colour per palette. The art is missing,
 * so a frame is drawn as a 1-px outline of its bounding box in the current palette's colour.
 * A font is a sprite whose glyphs are missing; it writes with the device font in that colour.
 * Text may hold a backslash and a digit, which switches the colour to that palette from there on.
 *
 * Entry bytes (big-endian): u8 palettes; u16 modules, each u16 w, u16 h; u16 frames, each u8
 * parts, each u16 module, s16 x, s16 y; u16 animations, each u8 steps, each u16 frame;
 * u8 font size; u8 font style.
 *
 * Built images are kept per palette and module. Static cache rows (initCache/initCacheRow)
 * record which sprite holds which built image; a sprite joins a row with setCacheRow.
 */
class Sprite {
    /** Width of the widest line and height of one line of the last text wrapped or prepared. */
    static int width;
    /**
     * Holds one line's advance (font height plus spacing plus 1), not the height of the whole
     * block; textHeight multiplies it.
     */
    static int height;
    /** Cache rows: id (palette << 10 | module) of each cell, -1 when free, and its owner. */
    static short[][] cacheIds;
    static Sprite[][] cacheOwners;

    /**
     * Indexed by palette number in load, so an entry can hold at most this many palettes.
     */
    private static final int[] COLORS = {
        0xFFFFFF, 0xFFE040, 0x60C0FF, 0xFF6060, 0x80FF80, 0xFFA040, 0xC080FF, 0x40FFFF, 0xFF80C0, 0xA0A0A0
    };
    /**
     * For each cache row, the next cell cache() fills; it wraps round.
     */
    private static int[] nextCell;
    private static int lineCount;

    /**
     * Width and height pairs: module m is at 2m and 2m + 1.
     */
    private short[] modules;
    /**
     * Per frame, triples of module, x and y, one for each part.
     */
    private short[][] frames;
    private short[][] anims;
    /** ARGB colour per palette; the alpha byte is the opacity set by setAlpha. */
    private int[] colors;
    private Image[][] images;
    private int palette;
    private boolean gray;
    /**
     * -1 means built images are not recorded in any cache row.
     */
    private int cacheRow = -1;
    private boolean looping;
    private Font font;
    private int spacing;
    private int offset;
    /**
     * Read cursor shared by both next methods, load and loadModule.
     */
    private int readPos;

    void load(byte[] data, int start) {
        readPos = start;
        // Every palette starts fully opaque (alpha FF) in its table colour.
        colors = new int[data[readPos++] & 0xFF];
        images = new Image[colors.length][];
        for (int p = 0; p < colors.length; p++) {
            colors[p] = 0xFF000000 | COLORS[p];
        }
        // A module count, then two shorts (width and height) for each module.
        modules = next(data, 2 * next(data));
        frames = new short[next(data)][];
        for (int f = 0; f < frames.length; f++) {
            frames[f] = next(data, 3 * (data[readPos++] & 0xFF));
        }
        anims = new short[next(data)][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = next(data, data[readPos++] & 0xFF);
        }
        // The size and style bytes are read without moving readPos and without masking, so they
        // pass as signed values.
        font = Font.getFont(Font.FACE_SYSTEM, data[readPos + 1], data[readPos]);
    }

    private int next(byte[] data) {
        readPos += 2;
        // Joins two bytes big-endian and casts to short, so the bytes FF FE read as -2, which
        // signed part offsets need.
        return (short) (data[readPos - 2] << 8 | data[readPos - 1] & 0xFF);
    }

    private short[] next(byte[] data, int count) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = (short) next(data);
        }
        return values;
    }

    /** Module pixels from another pack: the entry holds the module's new u16 width and height. */
    void loadModule(int module, byte[] data) {
        // The entry holds only the two sizes, so reading restarts at 0.
        readPos = 0;
        modules[2 * module] = (short) next(data);
        modules[2 * module + 1] = (short) next(data);
    }

    int frameIndex(int anim, int step) {
        return anims[anim][step];
    }

    /** Steps in an animation. */
    int frameCount(int anim) {
        return anims[anim].length;
    }

    int frameWidth(int frame) {
        int[] box = box(frame);
        // A frame with no parts keeps the sentinels, which gives a negative span that is clamped
        // to 0.
        return Math.max(0, box[2] - box[0]);
    }

    int frameHeight(int frame) {
        int[] box = box(frame);
        return Math.max(0, box[3] - box[1]);
    }

    /** Left, top, right and bottom of a frame's parts around the draw point. */
    private int[] box(int frame) {
        short[] parts = frames[frame];
        int[] box = {32767, 32767, -32768, -32768};
        for (int i = 0; i < parts.length; i += 3) {
            box[0] = Math.min(box[0], parts[i + 1]);
            box[1] = Math.min(box[1], parts[i + 2]);
            // The right edge is the part's x plus its module's width; the bottom edge works the
            // same way with the height.
            box[2] = Math.max(box[2], parts[i + 1] + modules[2 * parts[i]]);
            box[3] = Math.max(box[3], parts[i + 2] + modules[2 * parts[i] + 1]);
        }
        return box;
    }

    /** Draws step `step` of animation `anim`; flags 1 and 2 mirror around (x, y). */
    void drawFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        drawIcon(g, anims[anim][step], x, y, flags);
    }

    void drawIcon(Graphics g, int frame, int x, int y, int flags) {
        int[] box = box(frame);
        outline(g, box[0], box[1], box[2] - box[0], box[3] - box[1], x, y, flags);
    }

    /** Draws a module with its top-left at (x, y). */
    void drawTile(Graphics g, int tile, int x, int y, int flags) {
        outline(g, 0, 0, modules[2 * tile], modules[2 * tile + 1], x, y, flags);
    }

    private void outline(Graphics g, int left, int top, int w, int h, int x, int y, int flags) {
        if ((flags & 1) != 0) {
            // Reflects the box about the draw point. Example: left -4 and width 10 cover -4..5;
            // mirrored they become -6..3.
            left = -left - w;
        }
        if ((flags & 2) != 0) {
            top = -top - h;
        }
        g.setColor(color(palette));
        // drawRect covers one pixel more than its width and height, so w - 1 and h - 1 outline
        // exactly w by h pixels.
        g.drawRect(x + left, y + top, w - 1, h - 1);
    }

    /** The colour drawn for a palette: grey when setGray is on, darkened by its opacity. */
    private int color(int p) {
        int c = gray ? grey(colors[p]) : colors[p];
        // The alpha byte sets how far the colour moves toward black. Example: alpha 128 gives
        // amount 127, and a channel of 200 becomes 200 - 25400 / 255 = 101. The mask then strips
        // alpha for setColor.
        return mix(c, 0, 255 - (c >>> 24)) & 0xFFFFFF;
    }

    private static int grey(int c) {
        // The weights 77 + 151 + 28 sum to 256, so >> 8 yields a 0..255 level; multiplying by
        // 0x10101 copies it into all three channels.
        int luma = ((c >> 16 & 255) * 77 + (c >> 8 & 255) * 151 + (c & 255) * 28) >> 8;
        return c & 0xFF000000 | luma * 0x10101;
    }

    /** Moves each colour channel of c toward target by amount/255, keeping c's alpha. */
    private static int mix(int c, int target, int amount) {
        int result = c & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = c >> shift & 255;
            // Integer division truncates, so amount 0 leaves the channel as it is and amount 255
            // reaches the target.
            result |= channel + ((target >> shift & 255) - channel) * amount / 255 << shift;
        }
        return result;
    }

    void setPalette(int p) {
        palette = p;
        // Choosing a palette always turns grey mode off.
        gray = false;
    }

    /** Draws in grey until the next setPalette. */
    void setGray(boolean on) {
        gray = on;
    }

    /** Sets the opacity (0..255) of a palette; text and boxes fade toward black. */
    void setAlpha(int p, int alpha) {
        colors[p] = alpha << 24 | colors[p] & 0xFFFFFF;
    }

    /** Palette effect: brightness level 0..255 of the palette's colour. */
    void applyBrightness(int p, int level) {
        // Rewrites the stored colour, so repeated calls compound: level 128 applied twice leaves
        // about a quarter of the brightness.
        colors[p] = mix(colors[p], 0, 255 - level);
    }

    void applyGray(int p) {
        colors[p] = grey(colors[p]);
    }

    /** Palette effect: blends the palette's colour toward white by amount/255. */
    void applyBlend(int p, int amount) {
        colors[p] = mix(colors[p], 0xFFFFFF, amount);
    }

    /**
     * Builds the images of palette p for modules first..last (-1 = the last module): outlines in
     * the palette's colour. The fourth argument is not used.
     */
    void buildImage(int p, int first, int last, int unused) {
        if (images[p] == null) {
            // Sized to the module count when the palette is first built.
            images[p] = new Image[modules.length / 2];
        }
        if (last < 0) {
            last = images[p].length - 1;
        }
        for (int m = first; m <= last; m++) {
            int w = modules[2 * m];
            int h = modules[2 * m + 1];
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                // Only the first and last rows and columns are set; every other pixel stays 0,
                // which is transparent because the image is created with alpha.
                if (i < w || i >= pixels.length - w || i % w == 0 || i % w == w - 1) {
                    // The colour is taken at build time, so later palette effects do not change
                    // images already built.
                    pixels[i] = 0xFF000000 | color(p);
                }
            }
            images[p][m] = Image.createRGBImage(pixels, w, h, true);
            cache(p, m);
        }
    }

    /** The built image of a module in the current palette. */
    Image getImage(int module) {
        return images[palette][module];
    }

    /** Puts a built image in this sprite's cache row; a full row is reused only when looping. */
    private void cache(int p, int m) {
        if (cacheRow < 0) {
            return;
        }
        int cell = nextCell[cacheRow];
        // When the cell is taken and looping is off, the image stays built but is not recorded,
        // and nextCell does not move.
        if (cacheIds[cacheRow][cell] != -1) {
            if (!looping) {
                return;
            }
            // Evicts the previous owner's image, unpacking its id: for example 2053 >> 10 is
            // palette 2 and 2053 & 0x3FF is module 5.
            cacheOwners[cacheRow][cell].dropImage(cacheIds[cacheRow][cell] >> 10, cacheIds[cacheRow][cell] & 0x3FF);
        }
        // The packing leaves 10 bits for the module, so only modules 0..1023 decode back
        // correctly.
        cacheIds[cacheRow][cell] = (short) (p << 10 | m);
        cacheOwners[cacheRow][cell] = this;
        // Cells are filled round-robin, so the oldest entry is the next one reused.
        nextCell[cacheRow] = (cell + 1) % cacheIds[cacheRow].length;
    }

    /** Drops the built image of palette p, module m (its cache cell is being reused). */
    void dropImage(int p, int m) {
        images[p][m] = null;
    }

    /** Built images of this sprite go to cache row r from now on. */
    void setCacheRow(int r) {
        cacheRow = r;
    }

    void setLooping(boolean on) {
        looping = on;
    }

    /** Drops the built images and frees this sprite's cache cells. */
    void release() {
        // Reads cacheIds, so initCache must have run before any release.
        for (int r = 0; r < cacheIds.length; r++) {
            for (int i = 0; i < cacheIds[r].length; i++) {
                if (cacheOwners[r][i] == this) {
                    cacheOwners[r][i] = null;
                    cacheIds[r][i] = -1;
                }
            }
        }
        if (colors != null) {
            // New empty arrays drop the built images for every palette.
            images = new Image[colors.length][];
        }
    }

    static void initCache(int rows) {
        cacheIds = new short[rows][];
        cacheOwners = new Sprite[rows][];
        nextCell = new int[rows];
    }

    /** Gives cache row r room for `cells` images. */
    static void initCacheRow(int r, int cells) {
        cacheIds[r] = new short[cells];
        cacheOwners[r] = new Sprite[cells];
        resetRow(r);
    }

    static void resetRow(int r) {
        for (int i = 0; i < cacheIds[r].length; i++) {
            cacheIds[r][i] = -1;
            cacheOwners[r][i] = null;
        }
        nextCell[r] = 0;
    }

    /** Glyph art is missing and the device font needs no char map. */
    void setCharMap(short[] map) {
    }

    int charWidth(char c) {
        return font.charWidth(c);
    }

    int lineHeight() {
        return font.getHeight();
    }

    int lineSpacing() {
        return spacing;
    }

    void setLineSpacing(int pixels) {
        spacing = pixels;
    }

    /** Moves the text this many pixels down from where it is placed. */
    void setOffset(int pixels) {
        offset = pixels;
    }

    private int lineAdvance() {
        // The + 1 adds a fixed one-pixel gap between lines on top of the line spacing.
        return font.getHeight() + spacing + 1;
    }

    private static int stride() {
        // layout, lineStart and drawWrapped all read this, so the setting must stay the same
        // between building a layout and drawing it.
        return GameSettings.extendedLayout ? 3 : 2;
    }

    private static boolean isSwitch(String text, int i) {
        // A backslash at the end of the text, or before a non-digit, is ordinary text.
        return text.charAt(i) == '\\' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1));
    }

    /**
     * Breaks text into lines no wider than `width` (0 = only at '\n') and no more lines than fit
     * in `maxHeight` (0 or less = no limit). Result: [0] line count; per line i at stride*i+1 its
     * width, at stride*i+2 the end of its text (exclusive). The stride is 2, or 3 with
     * GameSettings.extendedLayout (the third slot is not used).
     */
    private short[] layout(String text, int width, int maxHeight) {
        int stride = stride();
        // Each line moves start on by at least one character, so the line count never exceeds the
        // text length and this size is enough.
        short[] layout = new short[Math.max(31, 1 + stride * text.length())];
        int lines = 0;
        // Example: with lineAdvance 15 and maxHeight 40, lines are added while (lines + 1) * 15 <=
        // 40, so two fit.
        for (int start = 0; start < text.length() && (maxHeight <= 0 || (lines + 1) * lineAdvance() <= maxHeight); lines++) {
            int i = start;
            int w = 0;
            int space = -1;
            int spaceW = 0;
            while (i < text.length() && text.charAt(i) != '\n') {
                if (isSwitch(text, i)) {
                    // A colour switch takes no width and never causes a break.
                    i += 2;
                    continue;
                }
                int cw = font.charWidth(text.charAt(i));
                // The i > start test keeps at least one character per line, even one wider than
                // the limit.
                if (width > 0 && w + cw > width && i > start) {
                    // Breaks back at the last space after start, keeping the width measured before
                    // that space. Example: in "ab cd", overflowing at 'd' ends the line at index 2
                    // with the width of "ab".
                    if (space > start) {
                        i = space;
                        w = spaceW;
                    }
                    break;
                }
                if (text.charAt(i) == ' ') {
                    space = i;
                    spaceW = w;
                }
                w += cw;
                i++;
            }
            layout[stride * lines + 1] = (short) w;
            layout[stride * lines + 2] = (short) i;
            // One space or newline at the break is skipped, so it starts no line.
            start = i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\n') ? i + 1 : i;
        }
        layout[0] = (short) lines;
        return layout;
    }

    private static int lineStart(String text, short[] layout, int line) {
        if (line == 0) {
            return 0;
        }
        int start = layout[stride() * (line - 1) + 2];
        // Repeats the skip layout does, so line starts agree with layout's.
        return start < text.length() && (text.charAt(start) == ' ' || text.charAt(start) == '\n') ? start + 1 : start;
    }

    /** Lays text out (see layout) and records its widest line and line height in width, height. */
    short[] wrapText(String text, int width, int maxHeight) {
        short[] layout = layout(text, width, maxHeight);
        Sprite.width = 0;
        for (int i = 0; i < layout[0]; i++) {
            Sprite.width = Math.max(Sprite.width, layout[stride() * i + 1]);
        }
        // One line's advance, not the whole block; textHeight multiplies it by lineCount.
        height = lineAdvance();
        return layout;
    }

    /** The text with a '\n' at each line break for the given width. */
    String wrapText(String text, int width) {
        short[] layout = wrapText(text, width, 0);
        StringBuffer wrapped = new StringBuffer();
        for (int i = 0; i < layout[0]; i++) {
            if (i > 0) {
                wrapped.append('\n');
            }
            // Switch sequences are copied through, so the wrapped string still carries its colour
            // changes.
            wrapped.append(text.substring(lineStart(text, layout, i), layout[stride() * i + 2]));
        }
        return wrapped.toString();
    }

    /** Measures text as written (lines end only at '\n'), for getLineCount, textWidth, textHeight. */
    void prepareText(String text) {
        // Width 0 breaks only at '\n', so lineCount counts the written lines.
        lineCount = wrapText(text, 0, 0)[0];
    }

    static int getLineCount() {
        return lineCount;
    }

    static int textWidth() {
        return width;
    }

    static int textHeight() {
        return lineCount * height;
    }

    void drawString(Graphics g, String text, int x, int y, int anchor) {
        // 999 just caps the count; drawWrapped draws every line the layout has.
        drawWrapped(g, text, layout(text, 0, 0), x, y, 0, 999, anchor);
    }

    /** Draws lines first..first+max-1 of a layout; the anchor places the block and each line. */
    void drawWrapped(Graphics g, String text, short[] layout, int x, int y, int first, int max, int anchor) {
        // Clamped so a first past the end draws nothing instead of a negative count.
        int count = Math.max(0, Math.min(max, layout[0] - first));
        if ((anchor & Graphics.BOTTOM) != 0) {
            // BOTTOM lifts the block by its full height; VCENTER lifts it by half.
            y -= count * lineAdvance();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * lineAdvance() / 2;
        }
        g.setFont(font);
        // Colour switches hold only for this call: they carry across lines but start from the set
        // palette each time.
        int p = palette;
        for (int line = first; line < first + count; line++, y += lineAdvance()) {
            int w = layout[stride() * line + 1];
            int lx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
            int end = layout[stride() * line + 2];
            // After i = j, the i += 2 skips the two-character switch that ended the run.
            for (int i = lineStart(text, layout, line); i < end; i += 2) {
                int j = i;
                while (j < end && !isSwitch(text, j)) {
                    j++;
                }
                g.setColor(color(p));
                g.drawSubstring(text, i, j - i, lx, y + offset, Graphics.TOP | Graphics.LEFT);
                lx += font.substringWidth(text, i, j - i);
                if (j < end) {
                    // The digit after the backslash names the palette for the rest of the text.
                    p = text.charAt(j + 1) - '0';
                }
                i = j;
            }
        }
    }
}
