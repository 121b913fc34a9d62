/**
 * The points and drawing of the layout tables CommandQueue reads from pack "/5", and the
 * offsets in the save record "MAHE": bytes 0 to 5, shorts at 6 and 8, nine hit counts from 10,
 * then 27 shorts of hit flags and the hard-mode byte.
 */
class Layout {
    static final int firstTileOffset = 19;
    static final int hardModeOffset = 73;
    static final int saveSize = 74;

    static short getX(int layout, int point) {
        return CommandQueue.itemX(layout, point);
    }

    static short getY(int layout, int point) {
        return (short) CommandQueue.itemY(layout, point);
    }

    /** Draws every element of the layout. */
    static void load(int layout) {
        CommandQueue.fill(layout, 0, 0, 0);
    }

    /** Draws one element of the layout. */
    static void prepare(int layout, int point) {
        CommandQueue.drawElement(layout, point);
    }
}
