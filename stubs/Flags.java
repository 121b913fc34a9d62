import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's "more games" promotion module, which is outside code. It reports
 * itself available and shows a plain full-screen panel with the text it is given. A back or
 * confirm key, or a tap on the panel, hands control back to the game.
 */
final class Flags {

    /** The menu actions GameScreen.readMenuAction hands in: back and confirm. */
    private static final int ACTION_BACK = 26;
    private static final int ACTION_CONFIRM = 25;

    private static String text = "";
    private static boolean tapped;

    private Flags() {
    }

    /** The promotion may follow the ending. */
    static boolean isEnabled() {
        return true;
    }

    /** The module is there, so the menus make room for its entry. */
    static boolean isExtended() {
        return true;
    }

    /** The main menu shows the "more games" entry. */
    static boolean isSoundEnabled() {
        return true;
    }

    static void show(String message, int page) {
        text = message == null ? "" : message;
        tapped = false;
    }

    /** Returns true once the user has left the panel. */
    static boolean handleInput(int action) {
        if (tapped || action == ACTION_BACK || action == ACTION_CONFIRM) {
            tapped = false;
            return true;
        }
        return false;
    }

    static void draw(Graphics g) {
        g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString(text, GameSettings.screenWidth / 2, GameSettings.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    static void pressAt(int x, int y) {
    }

    static void releaseAt(int x, int y) {
        tapped = true;
    }

    static void moveAt(int x, int y) {
    }
}
