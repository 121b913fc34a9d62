/*
 * Builds minimal sprite data in memory with DataOutputStream, loads it through Sprite.load, then
 * draws into off-screen Images and reads pixels back with getRGB. The frame test checks sizes, the
 * drawn outline, mirroring and a built module image. The text test checks wrapping and measuring
 * with the font variant. The About test paints a Background after each scroll step and compares
 * the first row holding any text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SpriteTest {

    /** An entry with 2 palettes, one 10x6 module and one frame placing it at (2, -3), or a bare font. */
    private static Sprite load(boolean font) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The order and width of each write (byte or short) must match what Sprite.load reads, or
        // every later value comes from the wrong offset.
        out.writeByte(2);
        out.writeShort(font ? 0 : 1);
        if (!font) {
            out.writeShort(10);
            out.writeShort(6);
            out.writeShort(1);
            out.writeByte(1);
            out.writeShort(0);
            out.writeShort(2);
            out.writeShort(-3);
            out.writeShort(1);
            out.writeByte(1);
            out.writeShort(0);
        } else {
            out.writeShort(0);
            out.writeShort(0);
        }
        out.writeByte(0);
        out.writeByte(0);
        Sprite sprite = new Sprite();
        sprite.load(bytes.toByteArray(), 0);
        return sprite;
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // Masks off alpha, so checks compare colour only, where 0 is the black fill.
        return argb[0] & 0xFFFFFF;
    }

    /** A frame is the outline of its parts' box around the draw point; mirroring flips it there. */
    @Test
    public void frameDrawsAsTheOutlineOfItsBox() throws Exception {
        GameRun.start();
        Sprite sprite = load(false);
        assertEquals(0, sprite.frameIndex(0, 0));
        assertEquals(10, sprite.frameWidth(0));
        assertEquals(6, sprite.frameHeight(0));
        Image screen = Image.createImage(60, 40);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 40);
        // The 10x6 module at offset (2, -3), drawn at (20, 20), spans x 22 to 31 and y 17 to 22.
        // So the corners (22, 17) and (31, 22) are lit and the middle (26, 20) stays black. At
        // (40, 20) the mirrored box spans x 28 to 37, so 37 is lit, while 51, the right edge of an
        // unmirrored box, stays black.
        sprite.drawFrame(g, 0, 0, 20, 20, 0);
        sprite.drawIcon(g, 0, 40, 20, 1);
        assertTrue(pixel(screen, 22, 17) != 0);
        assertTrue(pixel(screen, 31, 22) != 0);
        assertEquals(0, pixel(screen, 26, 20));
        assertTrue(pixel(screen, 37, 20) != 0);
        assertEquals(0, pixel(screen, 51, 20));
        // Module 0 built alone is 10 wide; pixel 0 is opaque and pixel 15 (row 1, column 5),
        // inside the outline, is transparent.
        sprite.buildImage(0, 0, -1, -1);
        Image built = sprite.getImage(0);
        assertEquals(10, built.getWidth());
        int[] argb = new int[60];
        built.getRGB(argb, 0, 10, 0, 0, 10, 6);
        assertTrue(argb[0] >>> 24 == 0xFF);
        assertEquals(0, argb[15] >>> 24);
    }

    /** Lines break at the last space that fits; a \digit colour switch has no width. */
    @Test
    public void textWrapsAndMeasuresItsLines() throws Exception {
        GameRun.start();
        Sprite font = load(true);
        // Widths come from the font itself, so the test holds for any glyph sizes; width fits
        // "aaaa " but not "aaaa b", forcing the break at the space.
        int aaaa = 4 * font.charWidth('a');
        int bc = font.charWidth('b') + font.charWidth('c');
        int width = aaaa + font.charWidth(' ');
        short[] layout = font.wrapText("aaaa b\\1c", width, 0);
        assertTrue(layout.length >= 31);
        // layout[0] is the line count, and entries 1 and 3 hold the two line widths; the \1 switch
        // adds nothing to the second.
        assertEquals(2, layout[0]);
        assertEquals(aaaa, layout[1]);
        assertEquals(bc, layout[3]);
        assertEquals("aaaa\nb\\1c", font.wrapText("aaaa b\\1c", width));
        font.prepareText("aaaa\n\\0bc");
        assertEquals(2, Sprite.getLineCount());
        assertEquals(aaaa, Sprite.textWidth());
        // Two lines, each lineHeight plus lineSpacing plus 1 tall.
        assertEquals(2 * (font.lineHeight() + font.lineSpacing() + 1), Sprite.textHeight());
    }

    private static int topTextRow(Image image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (pixel(image, x, y) != 0) {
                    return y;
                }
            }
        }
        // -1 when nothing is drawn, which is how the test sees the text scrolled fully off.
        return -1;
    }

    /**
     * The About text starts 32 px above the box bottom, moves up by the scroll step, and once it has
     * left the top it comes back in from the bottom.
     */
    @Test
    public void aboutTextScrollsUpAndLoops() throws Exception {
        GameRun.start();
        Background about = new Background();
        about.setup("About", 0, 0, Graphics.LEFT | Graphics.TOP, 200, 100, load(true), true, true);
        Image screen = Image.createImage(200, 100);
        Graphics g = screen.getGraphics();
        // Applied in turn: 3 lifts the text 3 rows, 100 takes it off the top, and 20 more must
        // leave its first row 12 below where it began.
        int[] steps = {0, 3, 100, 20};
        int[] tops = new int[4];
        for (int i = 0; i < 4; i++) {
            about.scroll(steps[i]);
            g.setColor(0);
            g.fillRect(0, 0, 200, 100);
            about.paint(g);
            tops[i] = topTextRow(screen);
        }
        assertEquals(tops[0] - 3, tops[1]);
        assertEquals(-1, tops[2]);
        assertEquals(tops[0] + 12, tops[3]);
    }
}
