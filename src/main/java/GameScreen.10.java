import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen state lives in static fields, so all instances share it.
 */
public final class GameScreen extends BaseCanvas implements Listener {
    static boolean ready = true;
    static Actor2 hero;
    static boolean sceneFlag;
    static int tickCount;
    public static Actor focusSprite;
    public static Body activeCharacter;
    public static DialogueBox dialog;
    public static Body secondaryBody;
    public static int currentState;
    private static int lastState;
    public static int[][] rowData = new int[20][];
    public static Sprite[] sprites;
    private static Cursor cursorRight;
    public static Cursor mover;
    public static Sprite[] frames;
    public static int currentLevel;
    public static final int[] valueTable;
    public static final int[] offsetTable;
    private static boolean altMode;
    public static int currentScreenId;
    public static int screenValue;
    private static boolean toggleFlag;
    private Layer layer;
    public static int stepCount;
    private static boolean[] flags;
    public static int levelIndex;
    public static int cameraX2;
    public static int[] viewBounds;
    static boolean pauseFlag;
    private static int textIndex;
    private static String dialogText;
    private static int textWidth;
    private static int textLine;
    private static int textMaxWidth;
    public static byte[][][] frameData;
    public static short[] frameDurations;
    public static ActiveEvent activeEvent;
    private static int[] extraLengths;
    private static int mode;
    public static int dialogIndex;
    public static int[] dataA;
    private static int[] dataB;
    private static byte[] itemKind;
    private static int[] dataC;
    private static int unlockMask;
    public static int coinCount2;
    private static int lives;
    public static int fadeMode;
    public static int fadeAlpha2;
    private static int maxTrails;
    private static int[][] trails;
    private static int pendingFx;
    private static boolean confirmed2;
    public static boolean fadeActive;
    private static int fadeStep;
    private static int fadeTarget;
    public static int fadeWidth;
    private static int tintColor;
    private static int lastTint;
    private static Image logoImage;
    private static int fadeScale;
    static int[] bubbleSprite;
    static int[] bubbleValue;
    static int[] bubbleY;
    private static int[] bubbleAlpha;
    static int[] bubbleLife;
    static int[] bubbleTimer;

    /**
     * levelIndex 0 and 1 both count as title.
     */
    static boolean isTitleState() {
        return levelIndex == 0 || levelIndex == 1;
    }

    static boolean isResultState() {
        return levelIndex == 4;
    }

    static boolean isLoadingState() {
        return levelIndex == 3;
    }

    static boolean isGameOverState() {
        return levelIndex == 5;
    }

    /**
     * levelIndex 7 and 8 both count as ending.
     */
    static boolean isEndingState() {
        return levelIndex == 7 || levelIndex == 8;
    }

    private static void setMessage(String text, int width, int lineLimit) {
        textIndex = 0x0 /*0*/;
        dialogText = text;
        textWidth = 492;
        textMaxWidth = 24;
        textLine = 0x0 /*0*/;
    }

    /**
     * Splits a packed frame table into one byte array per element. The data starts with a count
     * byte. Each frame then has a little-endian 16-bit duration, an element count byte and two
     * skipped bytes. Each element is copied whole, and its header length is appended as two
     * little-endian bytes.
     */
    private static void loadFrames(byte[] data) {
        int i = 0;
        byte[] bb2 = new byte[2];
        i++;
        short s = (short) data[0x0 /*0*/];
        frameData = new byte[s][][];
        frameDurations = new short[s];
        for (int j = 0x0 /*0*/; j < s; j++) {
            bb2[0x0 /*0*/] = data[i++];
            bb2[1] = data[i++];
            frameDurations[j] = (short) (bb2[0x0 /*0*/] & 255 | ((bb2[1] & 255) << 8));
            int n2 = data[i++];
            i += 2;
            frameData[j] = new byte[n2][];
            int[] n3 = new int[n2];
            for (int k = 0x0 /*0*/; k < n2; k++) {
                int n4 = i;
                byte b4 = data[i++];
                i++;
                switch (b4) {
                    case 2:
                        i += 2;
                        break;
                    case 3:
                        i += 2;
                        break;
                    default:
                        break;
                }
                // Little-endian record count. The records start right after it, which is why n5 is
                // taken here.
                short s2 = (short) (data[i] & 255 | ((data[i + 1] & 255) << 8));
                i += 2;
                int n5 = i;
                for (int l = 0x0 /*0*/; l < s2; l++) {
                    i += 2;
                    byte b7 = data[i++];
                    for (int n6 = 0x0 /*0*/; n6 < b7; n6++) {
                        byte b6 = data[i++];
                        // codes from 100 up take their length from a lookup table
                        if (b6 >= 100) {
                            // The byte is signed, so only codes 100 to 127 reach this branch.
                            // extraLengths must have an entry for every such code that is used.
                            i += lookupLength(b6);
                        } else {
                            switch (b6) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    i += 2;
                                    i += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    i++;
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                case 43:
                                case 44:
                                    i += 4;
                                    break;
                                case 26:
                                    i += 8;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Operand length for codes 34 to 36 is ((code - 34) % 3 + 1) *
                                    // 2 plus 2, because + binds tighter than <<. So 34 skips 4
                                    // bytes, 35 skips 6 and 36 skips 8.
                                    i += ((b6 - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Same pattern without the extra 2: 37 skips 2 bytes, 38 skips
                                    // 4 and 39 skips 6.
                                    i += (b6 - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                int n7 = i - n4;
                frameData[j][k] = new byte[n7 + 2];
                // Header length of the element is 6 bytes for types 2 and 3 (type, one byte, two
                // extra bytes, count) and 4 bytes for the others.
                n3[k] = n5 - n4;
                System.arraycopy(data, n4, frameData[j][k], 0x0 /*0*/, n7);
                frameData[j][k][n7] = (byte) n3[k];
                frameData[j][k][n7 + 1] = (byte) (n3[k] >> 8);
            }
        }
    }

    /**
     * The index is the code minus 100, so code 100 reads entry 0.
     */
    static int lookupLength(int b) {
        return extraLengths[b - 100];
    }

    public static void initItems(int n, int n2) {
        mode = n;
        dialogIndex = n2;
        dataC = new int[n2];
        itemKind = new byte[n2];
        dataA = new int[n2];
        dataB = new int[n2];
        for (int i = 0x0 /*0*/; i < n2; i++) {
            // -1 marks a free slot. updateItems spawns into it and drawItems skips it.
            dataA[i] = -1;
        }
    }

    public static void updateItems() {
        // These offsets use the same <<8 units as viewBounds, so n is 320 and n2 is 640 after the
        // shift. New items appear between n and n2 beyond the right or left bound.
        int n = 81920;
        int n2 = 163840;
        int n3 = n + n2;
        switch (mode) {
            case 0:
            case 1:
            case 2:
                for (int i = 0x0 /*0*/; i < dialogIndex; i++) {
                    if (dataA[i] == -1) {
                        // The side is chosen from the sign of the random value.
                        if (BaseCanvas.randomInt() >= 0) {
                            dataA[i] = BaseCanvas.randomRange(viewBounds[2] + n, viewBounds[2] + n2);
                        } else {
                            dataA[i] = BaseCanvas.randomRange(viewBounds[0] - n2, viewBounds[0] - n);
                        }
                        if (mode == 1) {
                            int n4 = -10240;
                            int n5 = -3584;
                            // In the result state both speeds are halved.
                            if (isResultState()) {
                                n4 = -5120;
                                n5 = -1792;
                            }
                            // Slots above half of dialogIndex get the faster speed and the lower
                            // band. With 10 slots, slots 6 to 9 take this branch.
                            if (i > dialogIndex >> 1) {
                                dataC[i] = n4;
                                dataB[i] = BaseCanvas.randomRange(viewBounds[3] * 6 / 7, viewBounds[3]);
                                itemKind[i] = 0;
                            } else {
                                dataC[i] = n5;
                                dataB[i] = BaseCanvas.randomRange(viewBounds[3] * 3 / 5, viewBounds[3] * 6 / 7);
                                itemKind[i] = 1;
                            }
                        } else if (mode == 0) {
                            dataC[i] = 3584;
                            dataB[i] = BaseCanvas.randomRange(viewBounds[3] * 3 / 5, viewBounds[3] * 6 / 7);
                            itemKind[i] = (byte) BaseCanvas.randomRange(0x0 /*0*/, 2);
                        } else if (mode == 2) {
                            // This position is a placeholder; from the next call on, the mode 2
                            // branch recomputes it from the camera.
                            dataA[i] = viewBounds[2] - n3;
                            itemKind[i] = (byte) BaseCanvas.randomRange(20, 23);
                            switch (itemKind[i]) {
                                case 20:
                                    dataB[i] = 39168;
                                    break;
                                case 21:
                                    dataB[i] = 38144;
                                    dataA[i] = viewBounds[2] + 81920 /* 0x14000 */;
                                    break;
                                case 22:
                                    dataB[i] = 42240;
                                    dataA[i] = viewBounds[2] + 40960 /* 0xa000 */;
                                    break;
                                case 23:
                                    dataB[i] = 33792;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        if (mode == 2) {
                            int n6 = viewBounds[2];
                            switch (itemKind[i]) {
                                case 21:
                                    n6 = viewBounds[2] + 81920 /* 0x14000 */;
                                    break;
                                case 22:
                                    n6 = viewBounds[2] + 40960 /* 0xa000 */;
                                    break;
                                default:
                                    break;
                            }
                            // Mode 2 items ignore their speed and are placed from the camera. The
                            // offset moves at two thirds of cameraX2, wraps every 1280 and is
                            // shifted by 8 into the bounds' units. With cameraX2 = 960 the offset
                            // is 640, which becomes 163840.
                            dataA[i] = n6 - ((cameraX2 << 1) / 3 % 1280 << 8);
                        } else {
                            dataA[i] += dataC[i];
                        }
                        // Items more than n + n2 past either bound go back to -1 and respawn on
                        // the next call.
                        if (dataA[i] > viewBounds[2] + n3 || dataA[i] < viewBounds[0] - n3) {
                            dataA[i] = -1;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void drawItems(int n) {
        for (int i = 0x0 /*0*/; i < dialogIndex; i++) {
            if (dataA[i] == -1) continue;
            frames[n].draw(BaseCanvas.canvasGraphics, itemKind[i], 0x0 /*0*/, GameScreen.screenX(dataA[i]), GameScreen.screenY(dataB[i]), 0x0 /*0*/);
        }
    }

    /**
     * n must be 0 to 31, because Java masks the shift, so 32 would set bit 0 again. This method
     * only sets bits and never clears them.
     */
    public static void unlockBit(int n, boolean bl) {
        if (bl && (unlockMask & 1 << n) == 0) {
            unlockMask = unlockMask | 1 << n;
        }
    }

    public static void startShadowFadeIn() {
        coinCount2 = 0x0 /*0*/;
        lives = 4;
    }

    public static void startShadowFadeOut() {
        coinCount2 = 32;
        lives = -4;
    }

    public static void setFadeIn() {
        fadeMode = 1;
        fadeAlpha2 = 0x0 /*0*/;
    }

    public static void setFadeOut() {
        fadeMode = 2;
        fadeAlpha2 = 255;
    }

    /**
     * A rectangle is recorded only while a fade is active. The buffer is made on first use, and
     * each slot's array is reused afterwards.
     */
    public static void addTrail(int n, int n2, int n3, int n4) {
        if (!fadeActive) {
            return;
        }
        if (trails == null) {
            trails = new int[maxTrails][];
            pendingFx = 0x0 /*0*/;
        }
        if (trails[pendingFx] == null) {
            trails[pendingFx] = new int[4];
        }
        trails[pendingFx][0x0 /*0*/] = n;
        trails[pendingFx][1] = n2;
        trails[pendingFx][2] = n3;
        trails[pendingFx][3] = n4;
        ++pendingFx;
    }

    public static void drawTrails(Graphics graphics) {
        if (pendingFx <= 0) {
            return;
        }
        for (int i = 0x0 /*0*/; i < pendingFx; ++i) {
            // Negative origins are clamped to 0, and the sprite is drawn at the rectangle's
            // centre.
            int n = trails[i][0] < 0 ? 0x0 /*0*/ : trails[i][0];
            int n2 = trails[i][1] < 0 ? 0x0 /*0*/ : trails[i][1];
            int n3 = trails[i][2];
            int n4 = trails[i][3];
            // An empty rectangle ends the whole pass, so entries after it are not drawn that
            // frame.
            if (n3 == 0 || n4 == 0) {
                return;
            }
            frames[24].draw(graphics, 5, 0x0 /*0*/, n + (n3 >> 1), n2 + (n4 >> 1), 0x0 /*0*/);
        }
    }

    /**
     * n is split into 500-unit steps, with a minimum of one, and fadeStep spreads the 176 width
     * over them. For example, n = 2000 gives 4 steps of 44. A call in the direction already
     * running is ignored, so a fade is not restarted every frame.
     */
    public static void startFade(int n, boolean bl) {
        if (fadeActive && bl == confirmed2) {
            return;
        }
        fadeActive = true;
        GameScreen.fadeScale = n / 0x1f4 /*500*/;
        if (fadeScale <= 0) {
            fadeScale = 1;
        }
        fadeStep = 176 / fadeScale;
        GameScreen.confirmed2 = bl;
        // true starts at full width and shrinks; false starts at zero and grows.
        if (bl) {
            GameScreen.fadeWidth = 176;
            fadeTarget = n;
        } else {
            GameScreen.fadeWidth = 0x0 /*0*/;
            fadeTarget = 0x0 /*0*/;
        }
    }

    public static void updateFade() {
        if (confirmed2) {
            // Width is fadeStep times the whole 500-unit steps left. Integer division truncates
            // toward zero, so the width only turns negative once fadeTarget reaches -500. The fade
            // is then cleared and the hero moves to state 20.
            if ((GameScreen.fadeWidth = fadeStep * (fadeTarget / 0x1f4 /*500*/)) < 0) {
                GameScreen.fadeWidth = 0x0 /*0*/;
                GameScreen.resetFade();
                hero.nextState = 20;
            } else {
                fadeTarget -= BaseCanvas.frameStep;
            }
        } else {
            // In the growing direction the width is clamped once it reaches 176, and the hero
            // moves to state 101. With n = 1500, fadeStep is 58, so the width goes 0, 58, 116,
            // 174, and then 232 is clamped to 176.
            GameScreen.fadeWidth = fadeStep * (fadeTarget / 0x1f4 /*500*/);
            if (GameScreen.fadeWidth >= 176) {
                GameScreen.fadeWidth = 176;
                hero.nextState = 101;
            } else {
                fadeTarget += BaseCanvas.frameStep;
            }
        }
    }

    public static void drawFullTint(Graphics graphics, int n) {
        GameScreen.fillTint(n, 0x140 /*320*/, 0x78 /*120*/, 0x0 /*0*/, 0x0 /*0*/, 0x280 /*640*/, 0x168 /*360*/);
    }

    /**
     * The tile is rebuilt only when the colour changes or after resetFade drops it. The cache is
     * keyed by colour alone and shared with fillTintRect, which assumes a 320x120 tile, so callers
     * keep that size, as drawFullTint does.
     */
    public static void fillTint(int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        tintColor = n;
        if (tintColor != lastTint || logoImage == null) {
            logoImage = null;
            int n8 = n2 * n3;
            int[] nArray = new int[n8];
            while (n8 > 0x0 /*0*/) {
                nArray[--n8] = tintColor;
            }
            lastTint = tintColor;
            logoImage = BaseCanvas.createImage(nArray, n2, n3, true);
        }
        for (int i = 0x0 /*0*/; i < 0x280 /*640*/ / n2; ++i) {
            for (int j = 0x0 /*0*/; j < n7 / n3; ++j) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                BaseCanvas.drawImage(logoImage, 0 + n2 * i, n5 + n3 * j, 0x14 /*20*/);
            }
        }
    }

    private static void fillTintRect(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        tintColor = n;
        if (tintColor != lastTint || logoImage == null) {
            logoImage = null;
            // 38400 pixels is one 320x120 tile.
            int n6 = 38400;
            int[] nArray = new int[38400];
            while (n6 > 0x0 /*0*/) {
                nArray[--n6] = tintColor;
            }
            lastTint = tintColor;
            logoImage = BaseCanvas.createImage(nArray, 0x140 /*320*/, 0x78 /*120*/, true);
        }
        // One extra tile per axis covers the remainder, and the clip trims the overhang. For
        // example, a width of 500 draws 2 columns.
        int n7 = n4 / 0x140 /*320*/ + 1;
        int n8 = n5 / 0x78 /*120*/ + 1;
        int n9 = graphics.getClipX();
        int n10 = graphics.getClipY();
        int n11 = graphics.getClipWidth();
        int n12 = graphics.getClipHeight();
        graphics.setClip(n2, n3, n4, n5);
        for (int i = 0x0 /*0*/; i < n8; ++i) {
            for (int j = 0x0 /*0*/; j < n7; ++j) {
                BaseCanvas.drawImage(logoImage, j * 0x140 /*320*/ + n2, i * 0x78 /*120*/ + n3, 0x14 /*20*/);
            }
        }
        // Restores the caller's clip.
        graphics.setClip(n9, n10, n11, n12);
    }

    private static void resetFade() {
        fadeActive = false;
        logoImage = null;
        tintColor = 0x0 /*0*/;
        fadeScale = 0x0 /*0*/;
    }

    private static void drawHud(Graphics graphics) {
        if (isResultState()) {
            if (Actor.shown) {
                Layout.load(11);
                // Bar width is a share of 110 px, multiplied before dividing to keep integer
                // precision. stats[3] = 50 of stats[8] = 100 gives 55. stats[8] must not be 0.
                BaseCanvas.setClip(Layout.getX(11, 2), Layout.getY(11, 2), 110 * focusSprite.stats[3] / focusSprite.stats[8], 14);
                Layout.load(16);
                BaseCanvas.setClip(0x0 /*0*/, 0x0 /*0*/, 0x280 /*640*/, 0x168 /*360*/);
            }
            Layout.load(14);
            short s3 = Layout.getX(14, 0);
            short s4 = Layout.getY(14, 0);
            if (!hero.hidden) {
                --Body.hideTimer;
                sprites[13].draw(graphics, 51, 0x0 /*0*/, s3, s4, 0x0 /*0*/);
                frames[6].draw(graphics, 90, 0x0 /*0*/, s3 + 25, s4, 0x0 /*0*/);
            } else {
                // The bar fills its 70 px when progress reaches 240.
                BaseCanvas.setClip(s3, s4, 70 * Body.progress / 240, 22);
                sprites[13].draw(graphics, 51, 0x0 /*0*/, s3, s4, 0x0 /*0*/);
                BaseCanvas.setClip(0x0 /*0*/, 0x0 /*0*/, 0x280 /*640*/, 0x168 /*360*/);
            }
            if (activeEvent != null && pauseFlag || dialog != null) {
                hero.showBubble = false;
                return;
            }
            if (Body.visibleTicks <= 0) {
                return;
            }
            short s = Layout.getX(13, 0);
            short s2 = Layout.getY(13, 0);
            if (hero.showBubble && lastState != 12 && hero.canAct) {
                if (Actor2.flash) {
                    // blink the button hint on a 512 ms cycle
                    if ((System.currentTimeMillis() & 512l) != 0l) {
                        // Every third frame shows the hint's second frame.
                        if (BaseCanvas.frameTick % 3 != 0) {
                            sprites[16].draw(graphics, 2, 0x0 /*0*/, 595, 259, 0x0 /*0*/);
                        } else {
                            sprites[16].draw(graphics, 2, 0x1 /*1*/, 595, 259, 0x0 /*0*/);
                        }
                    }
                    Layout.load(13);
                    if (BaseCanvas.frameTick % 3 != 0) {
                        sprites[13].draw(graphics, 42, 0x0 /*0*/, s, s2, 0x0 /*0*/);
                        return;
                    }
                    sprites[13].draw(graphics, 41, 0x0 /*0*/, s, s2, 0x0 /*0*/);
                    return;
                }
                if (BaseCanvas.frameTick % 3 != 0) {
                    sprites[16].draw(graphics, 2, 0x0 /*0*/, 595, 259, 0x0 /*0*/);
                } else {
                    sprites[16].draw(graphics, 2, 0x1 /*1*/, 595, 259, 0x0 /*0*/);
                }
                Layout.load(13);
                if (BaseCanvas.frameTick % 3 != 0) {
                    sprites[13].draw(graphics, 42, 0x0 /*0*/, s, s2, 0x0 /*0*/);
                    return;
                }
                sprites[13].draw(graphics, 41, 0x0 /*0*/, s, s2, 0x0 /*0*/);
                return;
            }
            int n8 = sprites[13].getFrameIndex(40, 0x0 /*0*/);
            int n9 = sprites[13].getWidth(n8);
            int n7 = sprites[13].getHeight(n8);
            Layout.load(13);
            // The bar reaches the full sprite width at 140 visible ticks.
            BaseCanvas.setClip(s, s2, n9 * Body.visibleTicks / 140, n7);
            sprites[13].draw(graphics, 41, 0x0 /*0*/, s, s2, 0x0 /*0*/);
            BaseCanvas.setClip(0x0 /*0*/, 0x0 /*0*/, 0x280 /*640*/, 0x168 /*360*/);
            return;
        }
        if (Actor2.showBanner && activeCharacter != null) {
            Layout.load(11);
            BaseCanvas.setClip(Layout.getX(11, 2), Layout.getY(11, 2), 100 * activeCharacter.stats[2] / 1000, 14);
            Layout.load(16);
        } else {
            Layout.load(9);
            short s = Layout.getX(9, 1);
            short s2 = Layout.getY(9, 1);
            sprites[4].setPalette(6);
            if (!isResultState() && levelIndex != 5) {
                sprites[4].drawText(graphics, BaseCanvas.getText(105), s, s2, 0x14 /*20*/);
            } else {
                sprites[4].drawText(graphics, BaseCanvas.getText(106), s, s2, 0x14 /*20*/);
            }
            // hero.stats[2] must not be 0 here.
            BaseCanvas.setClip(Layout.getX(9, 2), Layout.getY(9, 2), 105 * hero.stats[3] / hero.stats[2], 14);
            Layout.load(16);
            BaseCanvas.setClip(0x0 /*0*/, 0x0 /*0*/, 0x280 /*640*/, 0x168 /*360*/);
            if (hero.state == 9 || hero.state == 34) {
                return;
            }
            if (isBlocked()) {
                return;
            }
            short n10 = Layout.getX(12, 1);
            short n2 = Layout.getY(12, 1);
            short n11 = Layout.getX(12, 0);
            short n12 = Layout.getY(12, 0);
            // Any of these conditions moves the icon and counter to layout 9, slots 5 and 6.
            if (hero.pose == 2 || !hero.isIdle() || hero.slot == -1 || hero.busy || hero.state == 34) {
                n11 = Layout.getX(9, 5);
                n12 = Layout.getY(9, 5);
                n10 = Layout.getX(9, 6);
                n2 = Layout.getY(9, 6);
            }
            if (hero.pose != -1) {
                // A running cursor replaces the icon until it finishes, and then mover is cleared.
                if (mover != null) {
                    if (mover.isDone()) {
                        mover = null;
                    } else {
                        mover.moveTo(n11, n12);
                        mover.advance(BaseCanvas.frameStep);
                        mover.render();
                    }
                } else {
                    if (hero.pose != 0 || hero.state != 3) {
                        sprites[13].draw(graphics, Actor2.frameIds[hero.pose * 7 + 5], 0x0 /*0*/, n11, n12, 0x0 /*0*/);
                    }
                    if (hero.stats[10] == 0 && (hero.stats[11] == 0 || hero.pose == 0) && isBlinkOn()) {
                        sprites[13].draw(graphics, 39, 0x0 /*0*/, n11 - 24, n12, 0x0 /*0*/);
                    }
                }
            }
            if (hero.pose == -1 || hero.stats[10] != 0 || hero.stats[11] != 0 || isBlinkOn()) {
                if (hero.pose == 0) {
                    if (hero.state == 3) {
                        sprites[13].draw(graphics, 45, 0x0 /*0*/, n11, n12, 0x0 /*0*/);
                        if (hero.stats[11] != 0) {
                            int n13 = sprites[13].getFrameIndex(45, 0x0 /*0*/);
                            int n14 = sprites[13].getWidth(n13);
                            int n9 = sprites[13].getHeight(n13);
                            BaseCanvas.setClip(n11 - n14, n12, n14 * hero.stats[10] / hero.stats[11], n9);
                            sprites[13].draw(graphics, 46, 0x0 /*0*/, n11, n12, 0x0 /*0*/);
                            BaseCanvas.setClip(0x0 /*0*/, 0x0 /*0*/, 0x280 /*640*/, 0x168 /*360*/);
                        }
                    }
                } else {
                    // Kinds 80 and 81 show no counter.
                    if (hero.attached.getKind() == 81 || hero.attached.getKind() == 80) return;
                    GameScreen.drawNumber(graphics, hero.stats[10], n10, n2);
                    if (hero.stats[11] != -1 && hero.pose != 2) {
                        GameScreen.drawNumber(graphics, hero.stats[11], n10 + 24, n2);
                    } else {
                        sprites[13].draw(graphics, 7, 0x0 /*0*/, n10 + 24, n2, 0x0 /*0*/);
                    }
                    sprites[13].draw(graphics, 19, 0x0 /*0*/, n10 + 16, n2, 0x0 /*0*/);
                }
            }
            if (hero.stats[16] > 0) {
                sprites[13].draw(graphics, 5, 0x0 /*0*/, Layout.getX(9, 3), Layout.getY(9, 3), 0x0 /*0*/);
                GameScreen.drawNumber(graphics, hero.stats[16], Layout.getX(9, 4), Layout.getY(9, 4));
            }
            boolean bl3 = hero.isBubbleOpen();
            if (!bl3) {
                return;
            }
            Layout.prepare(15, 1);
            Layout.prepare(15, 2);
            short n15 = Layout.getX(15, 2);
            short n16 = Layout.getY(15, 2);
            // The bar is 80 px when stats[21] is 10. At 10 or more, sprite 52 is drawn on even
            // frame ticks and 51 on odd ones.
            BaseCanvas.setClip(n15, n16, 80 * hero.stats[21] / 10, 22);
            if (hero.stats[21] >= 10 && BaseCanvas.frameTick % 2 == 0) {
                sprites[13].draw(graphics, 52, 0x0 /*0*/, n15, n16, 0x0 /*0*/);
            } else {
                sprites[13].draw(graphics, 51, 0x0 /*0*/, n15, n16, 0x0 /*0*/);
            }
        }
        // Reset the clip to the full 640x360 screen after the partial bars.
        BaseCanvas.setClip(0x0 /*0*/, 0x0 /*0*/, 0x280 /*640*/, 0x168 /*360*/);
    }

    private static void initBubbles() {
        int n = 10;
        bubbleSprite = new int[n];
        bubbleValue = new int[n];
        bubbleY = new int[n];
        bubbleAlpha = new int[n];
        bubbleLife = new int[n];
        bubbleTimer = new int[n];
        for (int i = 0x0 /*0*/; i < n; ++i) {
            bubbleValue[i] = 1;
            bubbleSprite[i] = -1;
            bubbleAlpha[i] = 100;
            bubbleLife[i] = 5;
            bubbleTimer[i] = 12;
            bubbleY[i] = 180;
        }
    }

    /**
     * Bubbles rise 6 px per frame from 180 to 90, which takes 15 frames, then stay for 12 frames
     * before the slot is freed. Slots that are free or not shown are reset: slot 9 to value 0 and
     * the others to 1.
     */
    private static void drawBubbles(Graphics graphics) {
        for (int i = 0x0 /*0*/; i < bubbleSprite.length; ++i) {
            int n = 0x0 /*0*/;
            if (hero.partner != null) {
                n = ((Body) hero.partner).typeId == 23 ? 1 : 0;
            }
            if (bubbleSprite[i] != -1 && currentState == 17 && n == 0 && !Body.paused) {
                // While blocked, drawing stops at the first bubble that isn't 13, and later slots
                // are left untouched this frame.
                if (GameScreen.isBlocked() && bubbleSprite[i] != 13) {
                    return;
                }
                Sprite frames = GameScreen.frames[9];
                frames.draw(graphics, bubbleSprite[i], 0x0 /*0*/, 304, bubbleY[i], 0x0 /*0*/);
                String string = "" + bubbleValue[i] / 10;
                String string2 = "" + bubbleValue[i] % 10;
                string = " + " + bubbleValue[i];
                sprites[4].setPalette(0x0 /*0*/);
                if (bubbleAlpha[i] < 160 && bubbleLife[i] > 0) {
                    bubbleAlpha[i] += 10;
                }
                if (bubbleAlpha[i] >= 160) {
                    --bubbleLife[i];
                }
                if (bubbleLife[i] <= 0) {
                    bubbleAlpha[i] -= 10;
                }
                if (bubbleAlpha[i] < 100) {
                    bubbleAlpha[i] = 100;
                }
                // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the text starts at the bubble
                // sprite's horizontal centre.
                sprites[4].drawText(graphics, string, 304 + frames.getWidth(frames.getFrameIndex(bubbleSprite[i], 0x0 /*0*/)) / 2, bubbleY[i], 36);
                if (bubbleY[i] > 90) {
                    bubbleY[i] -= 6;
                } else {
                    --bubbleTimer[i];
                }
                if (bubbleTimer[i] > 0) continue;
                bubbleSprite[i] = -1;
                continue;
            }
            bubbleY[i] = 180;
            bubbleTimer[i] = 12;
            bubbleLife[i] = 5;
            if (i == 9) {
                bubbleValue[i] = 0;
                continue;
            }
            bubbleValue[i] = 1;
        }
    }

    /**
     * Draws digits from sprite frames 9 to 18 for 0 to 9, 8 px apart, always showing at least two
     * digits. 7 shows as 07. 1005 shows all four digits, because a thousands digit forces the
     * hundreds digit. Negative values show as 00. The thousands digit assumes n is below 10000.
     */
    private static void drawNumber(Graphics graphics, int n, int n2, int n3) {
        int n4 = 0;
        Sprite sprite = sprites[13];
        if (n < 0) {
            n = 0x0 /*0*/;
        }
        if (n >= 1000) {
            n4 = n / 1000;
            sprite.draw(graphics, n4 + 9, 0x0 /*0*/, n2, n3, 0x0 /*0*/);
            n2 += 8;
            n %= 1000;
        }
        if (n >= 100 || n4 > 0) {
            sprite.draw(graphics, n / 100 + 9, 0x0 /*0*/, n2, n3, 0x0 /*0*/);
            n2 += 8;
            n %= 100;
        }
        sprite.draw(graphics, n / 10 + 9, 0x0 /*0*/, n2, n3, 0x0 /*0*/);
        n2 += 8;
        sprite.draw(graphics, n % 10 + 9, 0x0 /*0*/, n2, n3, 0x0 /*0*/);
    }
}
