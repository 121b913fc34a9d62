import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Listener {
    static boolean ready = true;
    public static DialogueBox dialog;
    public static Actor activeUnit;
    private static int menuIndex2;
    public static int currentState;
    private static int lastState;
    private static boolean inMenu;
    private static boolean introDone;
    private static int animTick;
    private static int elapsedTicks;
    private static int lastLightTime = 0;
    public static Sprite[] frames;
    private static boolean introDone2;
    public static int idleTicks = 0;
    private static int hintTimer = 0;
    private static int pendingKey = -1;
    private static int[] cardOrder = new int[52];
    public static final int[] keyActions = {0, 1, -1, -1, -1, 22, 3, 4, 0, 6, -1, 24, 9, -1, 36, -1, 8, 28, -1, -1, 17, 32,
            38, 47};
    public static final int[] softKeyActions = {2};
    public static final int[] menuKeyActions = {0, 32, 31};
    public static final int[] fireKeyActions;
    public static final int[] levelMap;
    public static String[] labels;
    private static int savedTileX;
    private static int lastSelection;
    private static boolean pendingRedraw;
    public static int currentLevel;
    public static boolean gameReady;
    private static boolean actionPressed;
    private static int cursorIndex;
    public static int coinCount3;
    private static boolean altMode;
    private static boolean confirmed;
    static boolean soundOn;
    public static int score;
    private static int[] hitCounts;
    private static int[] hitTimers;
    public static int levelIndex;
    private static byte[] levelBlob;
    public static final int[] stageKinds;
    public static int bottomCount;
    private static int prevIndex;
    private static int indexCounter;
    private static int currentIndex;
    private static int[] imagePixels;
    static int imageWidth;
    static int imageHeight;
    public static boolean autoFire;
    private static int primaryTimer;
    private static int flashTimer;
    private static int confirmCount;
    public static KeyMapper input;
    private static String currentResource;

    GameScreen(Object first, Object second) {
        super(first, second);
        input = KeyMapper.getInstance(this);
        // With introDone set, the first update sends message 0.
        currentState = 1;
        menuIndex2 = -1;
        lastState = -1;
        inMenu = false;
        introDone = true;
        animTick = 0;
        elapsedTicks = 0;
    }

    final void redraw() {
        GameScreen screen = this;
        if (gameReady) {
            // In gameReady mode nothing is drawn until introDone2 is set or the canvas is pending.
            if (!introDone2 && !BaseCanvas.pending) {
                return;
            }
            screen.handleMessage(2);
            // The selection and tile X are captured first so the camera can be put back after the
            // HUD pass.
            int savedX = savedTileX;
            int savedSelection = lastSelection;
            boolean redrawFlag = pendingRedraw;
            if (cursorIndex == 1) {
                if (altMode) {
                    setCameraState(2, 0, redrawFlag);
                } else {
                    setCameraState(-1, 0, redrawFlag);
                }
            } else {
                int cursor = cursorIndex;
                setCameraState(-1, -1, redrawFlag);
            }
            paintHud();
            setCameraState(savedSelection, savedX, redrawFlag);
        } else {
            screen.handleMessage(2);
            // The HUD is not painted while lastState is 19.
            if (lastState != 19) {
                paintHud();
            }
        }
        introDone2 = true;
    }

    public final void updateGame() {
        idleTicks++;
        // A pending canvas runs the full hide and show cycle, which also re-queues the delayed
        // action.
        if (BaseCanvas.pending) {
            hideNotify();
            showNotify();
        }
        GameScreen screen = this;
        // On leaving the menu, the menu's state is kept in menuIndex2, the state saved in
        // lastState is restored, and the intro message is sent again.
        if (inMenu) {
            screen.handleMessage(3);
            inMenu = false;
            introDone = true;
            menuIndex2 = currentState;
            currentState = lastState;
            lastState = -1;
        }
        // This runs once after construction or after leaving the menu: message 0 is sent and both
        // counters restart.
        if (introDone) {
            introDone = false;
            animTick = 0;
            elapsedTicks = 0;
            screen.handleMessage(0);
        }
        // first slot with a positive count, or 0 when none
        int slot = 0;
        int firstActive;
        while (true) {
            if (slot >= 25) {
                firstActive = 0;
                break;
            }
            if (BaseCanvas.slotCounts[slot] > 0) {
                firstActive = slot;
                break;
            }
            slot++;
        }
        int active = firstActive;
        // prevIndex records only a change away from a non-zero index. indexCounter counts ticks
        // since that change and is not reset when coming from 0.
        if (currentIndex != active) {
            if (currentIndex != 0) {
                prevIndex = currentIndex;
                indexCounter = 0;
            }
            currentIndex = active;
        }
        indexCounter++;
        if (input != null) {
            input.update();
        }
        if (gameReady) {
            if (cursorIndex == 1 && wasPressed(1, 3332)) {
                int skill = 20;
                useSkill(20, 1);
                introDone2 = true;
                if (wasPressed(1, 1028)) {
                    coinCount3 = 1;
                } else {
                    coinCount3 = 0;
                }
            }
            // The press mask is wider when cursorIndex is 1. coinCount3, set by the press above,
            // chooses skill 12 over skill 21.
            if (wasPressed(1, cursorIndex == 1 ? 49184 : 16416)) {
                if (coinCount3 == 1) {
                    int skill = 12;
                    useSkill(12, 1);
                } else {
                    int skill = 21;
                    useSkill(21, 1);
                }
                currentLevel = 3;
                actionPressed = true;
            }
            if (cursorIndex == 1 && altMode && wasPressed(1, 65536)) {
                int skill = 21;
                useSkill(21, 1);
                confirmed = false;
                currentLevel = 3;
            }
            updateFade(true);
            // updateFade may end gameReady, and message 1 is then sent in the same tick.
            if (!gameReady) {
                screen.handleMessage(1);
            }
        } else {
            screen.handleMessage(1);
        }
        // keep the backlight on after five seconds without a key press
        if (BaseCanvas.pollKey() != -1) {
            lastLightTime = BaseCanvas.timeNow;
        }
        // lastLightTime is reset to 0, so the difference stays above 5000 and setLights is called
        // again on every tick until a key is pressed.
        if (BaseCanvas.timeNow - lastLightTime > 5000) {
            DeviceControl.setLights(0, 100);
            lastLightTime = 0;
        }
        animTick++;
        elapsedTicks += BaseCanvas.frameDelta;
        // A queued action fires on the 17th update after showNotify sets hintTimer to 16. It fires
        // only when autoFire is on and confirmCount is 0; otherwise it is simply dropped.
        if (pendingKey >= 0) {
            if (hintTimer <= 0) {
                switch (currentState) {
                    case 3:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                    case 15:
                    case 18:
                    case 22:
                    case 23:
                        if (autoFire && confirmCount == 0) {
                            useSkill(pendingKey, 0);
                        }
                        pendingKey = -1;
                        break;
                    // State 17 keeps the action queued until isResultState holds, while hintTimer
                    // goes on counting below zero.
                    case 17:
                        if (isResultState()) {
                            if (autoFire && confirmCount == 0) {
                                useSkill(pendingKey, 0);
                            }
                            pendingKey = -1;
                        }
                        break;
                    case 25:
                        if (autoFire && confirmCount == 0) {
                            useSkill(pendingKey, 0);
                        }
                        pendingKey = -1;
                        break;
                    default:
                        pendingKey = -1;
                        break;
                }
            }
            hintTimer--;
        }
        CursorManager.updateCursor();
        // Both timers count down once per update and stop at 0.
        if (primaryTimer > 0) {
            primaryTimer--;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
    }

    public final void hideNotify() {
        // States 0 to 2 and state 4 do not count as a suspended game. The flag is set before
        // super.hideNotify runs.
        if (currentState > 2 && currentState != 4) {
            GameSettings.suspended = true;
        } else {
            GameSettings.suspended = false;
        }
        super.hideNotify();
        handleMessage(5);
    }

    public final void showNotify() {
        super.showNotify();
        handleMessage(4);
        switch (currentState) {
            case 3:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 15:
            case 18:
            case 22:
            case 23:
                // Returning to one of these states queues action 0 to be replayed after a short
                // delay; updateGame consumes it.
                pendingKey = 0;
                hintTimer = 16;
                break;
            case 25:
                pendingKey = 0;
                hintTimer = 16;
                break;
            default:
                break;
        }
        switch (currentState) {
            case 3:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 18:
                // pointerReleased is skipped for state 3 outside gameReady and for state 8 inside
                // it.
                if (currentState == 3 ? !gameReady : currentState == 8 && gameReady) {
                    break;
                }
                pointerReleased(0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * A sprite is loaded when the level marked it, when it is one of the always-loaded indices 4
     * to 11 or 49, or when it is 16, 18, 26 or 36 and the stage condition holds. Every other call
     * returns without loading.
     */
    private static void loadSprite(int index) {
        if (cardOrder[index] != 1) {
            int id = index;
            int preload;
            switch (index) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 49:
                    preload = 1;
                    break;
                default:
                    preload = 0;
                    break;
            }
            if (preload == 0) {
                int key = index;
                int needed;
                switch (index) {
                    case 16:
                        if (stageKinds[levelIndex] == 0) {
                            needed = 1;
                            break;
                        }
                        needed = 0;
                        break;
                    case 18:
                        if (isHeroReady()) {
                            needed = 1;
                            break;
                        }
                        needed = 0;
                        break;
                    case 26:
                        if ((levelIndex == 2 ? 1 : 0) != 0) {
                            needed = 1;
                            break;
                        }
                        needed = 0;
                        break;
                    case 36:
                        if (stageKinds[levelIndex] == 2) {
                            needed = 1;
                            break;
                        }
                        needed = 0;
                        break;
                    default:
                        needed = 0;
                        break;
                }
                if (needed == 0) {
                    return;
                }
            }
        }
        // A non-null slot means the sprite was already loaded, so repeated calls do nothing.
        if (frames[index] == null) {
            // The placeholder is stored first so the slot is non-null even on paths that keep no
            // real sprite.
            frames[index] = new Sprite();
            switch (index) {
                case 0:
                case 1:
                case 32:
                    if (index == 0) {
                        frames[index] = createSprite(index, 1, false, false);
                        for (int frame = 0; frame < 10; frame++) {
                            frames[index].addFrame(frame, 0, -1, -1);
                        }
                    } else if (levelIndex == 6) {
                        frames[index] = createSprite(index, 63, true, true);
                    } else {
                        frames[index] = createSprite(index, 511, true, true);
                    }
                    if (index == 0) {
                        frames[index].setPaletteEntry(3, 128);
                        frames[index].setPaletteEntry(4, 108);
                        return;
                    }
                    if (index == 1) {
                        frames[index].setPaletteEntry(5, 108);
                        return;
                    }
                    break;
                case 3:
                case 6:
                case 8:
                case 9:
                    frames[index] = createSprite(index, 1, true, true);
                    frames[index].setIndex(1);
                    return;
                case 4:
                    frames[index] = createSprite(index, 0, true, true);
                    return;
                case 11:
                    frames[index] = createSprite(index, 1, true, false);
                    return;
                case 12:
                case 39:
                case 40:
                    frames[index] = createSpriteWithFlags(index, 1, 1, 108, false, false, false);
                    if (isIndoorStage(stageKinds[levelIndex])) {
                        frames[index].setIndex(0);
                        return;
                    }
                    break;
                case 13:
                case 16:
                case 46:
                    frames[index] = createSprite(index, 1, true, true);
                    return;
                case 17:
                    if (levelIndex == 1) {
                        frames[index] = createSprite(index, 4, true, true);
                        return;
                    }
                    frames[index] = createSprite(index, 7, true, true);
                    return;
                case 18:
                    {
                        // only the pixel data is kept; the sprite itself is released
                        Sprite sprite;
                        Image image;
                        int width = (image = (sprite = createSprite(index, 1, true, false)).getImage(0)).getWidth();
                        int height = image.getHeight();
                        imageWidth = width;
                        imageHeight = height;
                        imagePixels = new int[width * height];
                        image.getRGB(imagePixels, 0, width, 0, 0, width, height);
                        sprite.close();
                        return;
                    }
                case 20:
                    frames[index] = createSpriteWithFlags(index, 1, 2, -1, true, true, false);
                    return;
                case 21:
                case 24:
                    frames[index] = createSprite(index, 1, true, true);
                    return;
                case 22:
                case 30:
                    frames[index] = createSprite(index, 1, true, false);
                    return;
                case 26:
                    frames[index] = createSprite(index, 0, false, false);
                    frames[index].setLooping(true);
                    frames[index].setIndex(1);
                    frames[index].setPaletteEntry(2, 160);
                    frames[index].setPaletteEntry(3, 192);
                    frames[index].setPaletteEntry(4, 176);
                    frames[index].setPaletteEntry(5, 160);
                    return;
                case 28:
                    frames[index] = createSprite(index, 1, true, true);
                    return;
                case 31:
                    frames[index] = createSprite(index, 3, true, true);
                    return;
                case 36:
                    frames[index] = createSprite(index, 15, true, true);
                    return;
                case 50:
                    frames[index] = createSprite(index, 0, false, false);
                    return;
                default:
                    frames[index] = createSprite(index, 1, true, true);
                    break;
            }
        }
    }

    // marks every sprite that the level records refer to
    private static void parseTileFlags() {
        for (int slot = 0; slot < 52; slot++) {
            cardOrder[slot] = 0;
        }
        short[] fields = new short[30];
        int pos = 0;
        // Sprites 46 and 50 are marked for every level, whatever the records contain.
        cardOrder[46] = 1;
        cardOrder[50] = 1;
        // A record is a count byte followed by that many 16-bit fields, and records run back to
        // back to the end of the blob. A count above 30 overruns the fields array, and a truncated
        // last record reads past the blob; either one throws.
        while (pos < levelBlob.length) {
            byte fieldCount = levelBlob[pos++];
            for (int k = 0; k < fieldCount; k++) {
                // Each field is a little-endian 16-bit value: the low byte is masked to 0..255 and
                // the high byte keeps its sign, so bytes 0x34, 0x12 give 0x1234 = 4660.
                fields[k] = (short) ((levelBlob[pos++] & 0xff) + (levelBlob[pos++] << 8));
            }
            // Field 0 is the record type. keyActions maps it to a sprite index, and -1 means the
            // type needs no sprite.
            if (fields[0] < keyActions.length && keyActions[fields[0]] != -1) {
                cardOrder[keyActions[fields[0]]] = 1;
            }
            // For types 3, 4, 15 and 0, field 4 picks an entry in that type's table, and a
            // negative entry marks nothing.
            if (fields[0] == 3 && fields[4] < softKeyActions.length && softKeyActions[fields[4]] >= 0) {
                cardOrder[softKeyActions[fields[4]]] = 1;
            }
            if (fields[0] == 4 && fields[4] < fireKeyActions.length && fireKeyActions[fields[4]] >= 0) {
                cardOrder[fireKeyActions[fields[4]]] = 1;
            }
            if (fields[0] == 15 && fields[4] < levelMap.length && levelMap[fields[4]] >= 0) {
                cardOrder[levelMap[fields[4]]] = 1;
            }
            if (fields[0] == 0 && fields[4] < menuKeyActions.length && menuKeyActions[fields[4]] >= 0) {
                cardOrder[menuKeyActions[fields[4]]] = 1;
            }
            if (fields[0] == 1) {
                cardOrder[menuKeyActions[0]] = 1;
            }
            if (fields[0] == 21) {
                cardOrder[menuKeyActions[1]] = 1;
            }
            if (fields[0] == 11) {
                cardOrder[24] = 1;
            }
        }
    }

    private static String decodeText(byte[] data, int offset, int length, String encoding) {
        try {
            // Only the UTF-8 case with useUtf8 set goes through BaseCanvas.decodeUtf8. Every other
            // charset uses the platform String constructor.
            if (GameSettings.useUtf8) {
                if (!encoding.equals("UTF-8")) {
                    return new String(data, offset, length, encoding);
                }
                return BaseCanvas.decodeUtf8(data, offset, length);
            }
            return new String(data, offset, length, encoding);
        } catch (Exception e) {
            return null;
        }
    }

    // reads a table of end offsets followed by the packed string data
    private static void loadStringTable(String resourceName, int resourceId) {
        try {
            BaseCanvas.openResource(resourceName);
            currentResource = resourceName;
            BaseCanvas.prepareResource(resourceId);
            byte[] data = BaseCanvas.readResource(resourceId);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            labels = null;
            BaseCanvas.skipHeader(stream);
            int count;
            // The resource holds a header, a count, count end offsets, and then the text bytes.
            // labels is cleared first so a failed read never leaves the previous table in place.
            labels = new String[count = BaseCanvas.readInt(stream)];
            int[] offsets = new int[count];
            for (int k = 0; k < count; k++) {
                offsets[k] = BaseCanvas.readInt(stream);
            }
            int size;
            // The last end offset is the total text length. With a count of zero this lookup
            // throws and is swallowed, and labels stays an empty array.
            byte[] text = new byte[size = offsets[count - 1]];
            BaseCanvas.readFully(stream, text, 0, size);
            stream.close();
            BaseCanvas.closeResource();
            // String k spans from the previous end offset to its own. With offsets {3, 7},
            // labels[0] is bytes 0..2 and labels[1] is bytes 3..6.
            for (int k = 0; k < count; k++) {
                if (k == 0) {
                    labels[k] = decodeText(text, 0, offsets[k], BaseCanvas.charset);
                } else {
                    labels[k] = decodeText(text, offsets[k - 1], offsets[k] - offsets[k - 1], BaseCanvas.charset);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
