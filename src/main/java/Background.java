/*
 * Keeps a wrapped block of text moving vertically inside a fixed box and draws it clipped to that
 * box. setup must run first: it turns the anchored position into a top-left corner, wraps the text
 * once, and puts the first line near the box bottom. scroll then moves the offset pos, and paint
 * draws the stored wrap layout at that offset. layout[0] is used as the line count, both for the
 * block height and for the number of lines drawn.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A box of text that scrolls upward (the About screen): the text is wrapped to the box width less
 * 10 px on each side and starts 32 px above the box bottom.
 */
class Background {
    private String text;
    private short[] layout;
    private Sprite font;
    private int x;
    private int y;
    private int w;
    private int h;
    private boolean centred;
    private boolean looping;
    /** Top of the text, relative to the box top. */
    private int pos;

    /**
     * Places the w×h box at (x, y) by anchor. centred: lines centred in the box, else from its
     * left. looping: text that leaves one end comes back from the other, else it stops there.
     */
    void setup(String text, int x, int y, int anchor, int w, int h, Sprite font, boolean centred, boolean looping) {
        // Turns the anchor point into the top-left corner. For example, HCENTER with x 120 and w
        // 200 gives x 20.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        this.text = text;
        this.font = font;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.centred = centred;
        this.looping = looping;
        // The 20 px narrower wrap matches the 10 px left margin that paint uses when the text is
        // not centred.
        layout = font.wrapText(text, w - 20, 0);
        pos = h - 32;
    }

    /** Moves the text up by step pixels (down when negative). */
    void scroll(int step) {
        // Height of the whole text block. For example, 5 lines with line height 12 and spacing 2
        // give 5 * 15 = 75 px.
        int block = layout[0] * (font.lineHeight() + font.lineSpacing() + 1);
        pos -= step;
        // Once the block is wholly above the box, it either comes back from the bottom (pos = h)
        // or is held just out of sight.
        if (pos < -block) {
            pos = looping ? h : -block;
        } else if (pos > h) {
            pos = looping ? -block : h;
        }
    }

    /** Draws the text in the font's current palette, clipped to the box. */
    void paint(Graphics g) {
        // clipRect only narrows the clip, so the caller's clip is saved here and restored after
        // drawing.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        font.drawWrapped(g, text, layout, centred ? x + w / 2 : x + 10, y + pos, 0, layout[0],
                centred ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP);
        g.setClip(cx, cy, cw, ch);
    }
}
