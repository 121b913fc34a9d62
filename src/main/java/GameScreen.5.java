public final class GameScreen extends BaseCanvas implements Listener {

    static boolean firstRun = true;
    static Actor2 hero;
    static int screenMode;
    public static Actor focusSprite;
    public static DialogueBox dialog;
    public static Actor activeUnit;
    private static int pendingCode;
    public static int tickCount = 0;
    public static Sprite[] sprites;
    public static Cursor selector;
    private static Cursor cursorLeft;
    private static Cursor cursorRight;
    private static String currentText;
    private static int phase;
    private static long lastTick;
    private static short[] textLayout;
    private static boolean introDone2;
    private static int subState2;
    private static int animDelay;
    public static int currentLevel;
    private static int modeTicks;
    private static int[] menuItems;
    public static boolean gameReady;
    private static boolean actionPressed;
    public static int currentScreenId;
    public static int coinCount3;
    private static int menuIndex;
    private static boolean confirmed;
    private static int lastLevelCode;
    private static int subState;
    private static int animCounter;
    private static int panelY;
    private static byte[] saveBuffer;
    private static byte[] levelBuffer;
    public static boolean muted;
    static boolean soundOn;
    static boolean hardMode;
    public static boolean hasUpdate;
    private static int introStep;
    private static Cursor menuSprite;
    private Background background;
    public static boolean debugOverlay;
    private static int highestLevel;
    public static int score;
    private static int[] levelOrder;
    private static boolean[] levelDone;
    private static int[] hitCounts;
    private static int[] hitFlags;
    public static int levelIndex;
    public static int lives2;
    public static boolean endingSeen;
    public static final int[] stageKinds;
    private static int[] itemIds;
    public static int cameraX2;
    public static int heroLevel;
    public static int bonus2;
    public static int allSpriteCount;
    public static Actor[] allSprites;
    public static int inputState;
    static int keyHeld;
    static int keyRepeat;
    private static int furthestStage;
    public static boolean autoFire;
    public static boolean hasMenu;
    public static KeyMapper input;
    private static String currentResource;

    // Slides the panel in, then draws the prompt text with its two choices; true once drawn
    private static boolean drawSelectDialog(int baseY, int slot, int side, boolean flag, String text) {
        // The panel slides in steps of 4 until it reaches half the slot. With slot 48 that is 24,
        // so six frames, and the method returns false during the slide.
        int halfWidth = slot / 2;
        switch (subState) {
            case 2:
                if ((animCounter += 4) >= halfWidth) subState = 3;
                break;
            case 3:
                // fall through into drawing the arrows
            case 4:
                int width = sprites[9].getWidth(sprites[9].getFrameIndex(0, 0));
                sprites[9].setIndex(sprites[9].getFrameIndex(0, 0));
                if (cursorRight != null) cursorRight.draw(BaseCanvas.canvasBuffer);
                if (cursorLeft != null) cursorLeft.draw(BaseCanvas.canvasBuffer);
                if (selector != null) selector.draw(BaseCanvas.canvasBuffer);
                // The cursors are created after the draw calls, so the first frame that reaches
                // this case draws none of them.
                if (cursorRight == null) {
                    cursorRight = new Cursor(sprites[9], 0, 0);
                    cursorRight.setFrame(0, -1);
                }
                if (cursorLeft == null) {
                    cursorLeft = new Cursor(sprites[9], 0, 0);
                    cursorLeft.setFrame(1, -1);
                }
                if (selector == null) {
                    selector = new Cursor(sprites[9], 0, 0);
                    selector.setFrame(4, -1);
                }
                if (side != -1) {
                    // (width + 10 >> 1) parses as (width + 10) >> 1 because + binds tighter. For
                    // width 30 the two choices sit 20 pixels either side of x = 320.
                    cursorRight.setPosition(side == 0 ? 320 - (width + 10 >> 1) : 320 + (width + 10 >> 1), 191);
                    selector.setPosition(side == 0 ? 320 - (width + 10 >> 1) : 320 + (width + 10 >> 1), 191);
                    cursorRight.advance();
                    selector.advance();
                    cursorLeft.setPosition(side == 1 ? 320 - (width + 10 >> 1) : 320 + (width + 10 >> 1), 191);
                    selector.setPosition(side == 1 ? 320 - (width + 10 >> 1) : 320 + (width + 10 >> 1), 191);
                    if (input.isBlinkPhase()) cursorLeft.setFrame(2, 1);
                    cursorLeft.advance();
                    selector.advance();
                } else {
                    cursorRight.setPosition(320 - (width + 10 >> 1), 191);
                    selector.setPosition(320 - (width + 10 >> 1), 191);
                    cursorRight.advance();
                    selector.advance();
                    cursorRight.setPosition(320 + (width + 10 >> 1), 191);
                    selector.setPosition(320 + (width + 10 >> 1), 191);
                    cursorRight.advance();
                    selector.advance();
                }
                if (cursorRight.isAnimating()) cursorRight.setFrame(0, -1);
                if (cursorLeft.isAnimating()) cursorLeft.setFrame(1, -1);
                sprites[5].setColor(0);
                // The text is laid out from the upper-cased string so the line breaks match what
                // is drawn.
                String upper = text.toUpperCase();
                textLayout = sprites[5].layoutText(upper, 620, 0);
                sprites[5].drawText(BaseCanvas.graphics, upper, textLayout, 320, baseY + (lastLevelCode >> 1), 0, 100, 3);
                // coinCount3 picks the highlighted choice: 1 highlights text 6 on the left, 0
                // highlights text 7 on the right.
                sprites[5].setColor(coinCount3 == 1 ? 4 : 0);
                sprites[5].drawString(BaseCanvas.graphics, BaseCanvas.getText(6), 320 - (width + 10 >> 1), 191, 3);
                sprites[5].setColor(coinCount3 == 0 ? 4 : 0);
                sprites[5].drawString(BaseCanvas.graphics, BaseCanvas.getText(7), 320 + (width + 10 >> 1), 191, 3);
                // The method stays in state 4, so later calls redraw the finished dialog and
                // return true.
                subState = 4;
                return true;
        }
        return false;
    }

    // small wrapper for reading strings from the text table
    public static final String getLocalizedText(int id) {
        return BaseCanvas.getText(id);
    }

    // Writes progress into the "MAHE" record
    private static void saveProgress(int mode) {
        // Record layout: byte 0 is the marker (1), byte 1 autoFire, 2 hasMenu, 3 lives, 4 ending
        // seen, 5 muted. Short 6 is the level index and short 8 the levelOrder entry for the
        // furthest stage. From byte 10 there is one byte per hit count, and from
        // Layout.firstTileOffset three shorts per hit count. Only mode 0 writes the marker; the
        // other modes rely on the buffer already carrying it.
        switch (mode) {
            case 0:
                BaseCanvas.writeByte(saveBuffer, 0, (byte) 1);
                BaseCanvas.writeShort(saveBuffer, 6, (short) levelIndex);
                // furthestStage must be at least 1 here because it indexes
                // levelOrder[furthestStage - 1]. resetLevelState sets it to 1.
                BaseCanvas.writeShort(saveBuffer, 8, (short) levelOrder[furthestStage - 1]);
                BaseCanvas.writeByte(saveBuffer, 1, (byte) (autoFire ? 1 : 0));
                BaseCanvas.writeByte(saveBuffer, 2, (byte) (hasMenu ? 1 : 0));
                BaseCanvas.writeByte(saveBuffer, 5, (byte) (muted ? 1 : 0));
                BaseCanvas.writeByte(saveBuffer, 3, (byte) lives2);
                break;
            case 1:
                BaseCanvas.writeByte(saveBuffer, 1, (byte) (autoFire ? 1 : 0));
                BaseCanvas.writeByte(saveBuffer, 2, (byte) (hasMenu ? 1 : 0));
                BaseCanvas.writeByte(saveBuffer, 5, (byte) (muted ? 1 : 0));
                BaseCanvas.writeByte(saveBuffer, 3, (byte) lives2);
                BaseCanvas.writeByte(saveBuffer, 4, (byte) (endingSeen ? 1 : 0));
                break;
            case 2:
            case 3:
                BaseCanvas.writeShort(saveBuffer, 6, (short) levelIndex);
                BaseCanvas.writeByte(saveBuffer, 4, (byte) (endingSeen ? 1 : 0));
                BaseCanvas.writeByte(saveBuffer, 3, (byte) lives2);
                BaseCanvas.writeShort(saveBuffer, 8, (short) levelOrder[furthestStage - 1]);
                for (int i2 = 0; i2 < hitCounts.length; i2++) {
                    BaseCanvas.writeByte(saveBuffer, i2 + 10, (byte) hitCounts[i2]);
                }
                for (int i2 = 0; i2 < hitCounts.length * 3; i2++) {
                    BaseCanvas.writeShort(saveBuffer, Layout.firstTileOffset + (i2 << 1), (short) hitFlags[i2]);
                }
                break;
        }
        try {
            BaseCanvas.saveRecord("MAHE", saveBuffer);
        } catch (Exception e1) {
        }
    }

    // Clears global level flags and allocates a blank level buffer
    private static void resetSaveBuffer() {
        Body.running = false;
        Actor.nextId = 0;
        Actor2.canSave = true;
        Actor2.textFinished = false;
        Actor2.showGuide = false;
        Body.fadeActive = false;
        Actor2.bonusActive = false;
        if (levelBuffer != null) levelBuffer = null;
        // Every byte starts as -1, so unused records and an unwritten sprite count read back as
        // -1. hasLevelSave relies on this.
        levelBuffer = new byte[23468];
        for (int i1 = 0; i1 < levelBuffer.length; i1++) {
            levelBuffer[i1] = -1;
        }
    }

    // dump "live" level state into levelBuffer
    public static void saveLevelInfo() {
        // A buffer of exactly 23468 bytes is reused and refilled with -1. Any other buffer goes
        // through resetSaveBuffer, which also clears the global level flags.
        if (levelBuffer != null && levelBuffer.length == 23468) {
            for (int i1 = 0; i1 < levelBuffer.length; i1++) {
                levelBuffer[i1] = -1;
            }
        } else {
            resetSaveBuffer();
        }
        new StringBuffer().append("Save Level Info:").append(allSpriteCount);
        BaseCanvas.writeShort(levelBuffer, 0, (short) cameraX2);
        BaseCanvas.writeShort(levelBuffer, 2, (short) heroLevel);
        BaseCanvas.writeShort(levelBuffer, 4, (short) allSpriteCount);
        BaseCanvas.writeShort(levelBuffer, 6, (short) hero.id);
        // Positions are stored as whole units. x >> 8 drops the low 8 bits, so 0x1280 becomes 0x12
        // (18) and the fraction is lost on reload.
        BaseCanvas.writeShort(levelBuffer, 8, (short) (hero.x >> 8));
        BaseCanvas.writeShort(levelBuffer, 10, (short) (hero.y >> 8));
        if (hero.dialogue != null) {
            BaseCanvas.writeShort(levelBuffer, 14, (short) hero.dialogueIndex);
            BaseCanvas.writeShort(levelBuffer, 12, (short) hero.dialogueBox.getTextId());
        } else {
            // Without an open dialogue, offset 14 holds a state code instead: 63 for the death
            // state, 69 for the result state, otherwise 1. Offset 12 is then 0.
            if (isDeathState()) {
                BaseCanvas.writeShort(levelBuffer, 14, (short) 63);
            } else if (isResultState()) {
                BaseCanvas.writeShort(levelBuffer, 14, (short) 69);
                BaseCanvas.writeShort(levelBuffer, 60, (short) (Actor.hasShieldFlag ? 1 : 0));
            } else {
                BaseCanvas.writeShort(levelBuffer, 14, (short) 1);
            }
            BaseCanvas.writeShort(levelBuffer, 12, (short) 0);
        }
        BaseCanvas.writeInt(levelBuffer, 16, hero.stateFlags);
        BaseCanvas.writeShort(levelBuffer, 20, (short) hero.repeatEnabled);
        BaseCanvas.writeShort(levelBuffer, 22, (short) hero.mana);
        BaseCanvas.writeShort(levelBuffer, 24, (short) hero.stats[10]);
        BaseCanvas.writeShort(levelBuffer, 26, (short) hero.stats[11]);
        BaseCanvas.writeShort(levelBuffer, 28, (short) hero.stats[16]);
        BaseCanvas.writeShort(levelBuffer, 30, (short) hero.stats[0]);
        BaseCanvas.writeShort(levelBuffer, 32, (short) hero.stats[12]);
        BaseCanvas.writeShort(levelBuffer, 34, (short) hero.stats[13]);
        BaseCanvas.writeShort(levelBuffer, 36, (short) hero.stats[14]);
        BaseCanvas.writeShort(levelBuffer, 38, (short) hero.stats[15]);
        BaseCanvas.writeShort(levelBuffer, 50, (short) hero.spawnX);
        BaseCanvas.writeShort(levelBuffer, 52, (short) hero.spawnY);
        BaseCanvas.writeShort(levelBuffer, 54, (short) hero.stats[21]);
        // Offsets 56 and 58 are written only when there is a focus sprite. Otherwise they keep -1.
        if (focusSprite != null) {
            BaseCanvas.writeShort(levelBuffer, 56, (short) (Actor.hasShield() ? 1 : 0));
            BaseCanvas.writeShort(levelBuffer, 58, (short) focusSprite.stats[2]);
        }
        int i1 = allSpriteCount;
        // Each sprite record is 18 bytes starting at offset 68: +0 id, +2 x, +4 y, +6 hp, +8
        // dialogue index, +10 int state flags, +14 repeat flag, +16 a type-specific value. The
        // 23468-byte buffer holds (23468 - 68) / 18 = 1300 records, so allSpriteCount must stay at
        // or below 1300 for the records to fit.
        for (int i2 = 0; i2 < allSpriteCount; i2++) {
            int i3 = 68 + i2 * 18;
            // Once a type-0 sprite has been passed, later sprites are written one slot earlier,
            // into the record that sprite would have used. i1 starts at allSpriteCount, so nothing
            // shifts before a type-0 sprite is seen.
            if (i2 > i1) i3 -= 18;
            if (allSprites[i2] != null && allSprites[i2].type == 0) i1 = i2;
            // Null sprites, sprites with id -1, sprites with state flag 0x8000 and type-0 sprites
            // are not written, so their records keep the -1 fill.
            if (allSprites[i2] != null && allSprites[i2].id != -1 && (allSprites[i2].stateFlags & 0x8000) == 0
                    && allSprites[i2].type != 0) {
                BaseCanvas.writeShort(levelBuffer, i3, (short) allSprites[i2].id);
                // These resets change the live sprites as well as the saved copy, so saving alters
                // the running level.
                if (allSprites[i2].type == 1 && allSprites[i2].dialogueIndex == 10) {
                    allSprites[i2].dialogueIndex = 0;
                }
                if (allSprites[i2].type == 20 && !isGameOverState()) {
                    allSprites[i2].dialogueIndex = 0;
                    BaseCanvas.writeShort(levelBuffer, i3 + 16, (short) allSprites[i2].stats[5]);
                }
                if (isResultState()) {
                    if (allSprites[i2].type == 8) {
                        BaseCanvas.writeShort(levelBuffer, i3 + 16, (short) allSprites[i2].itemData.value);
                    }
                    if (allSprites[i2].type == 14) {
                        allSprites[i2].dialogueIndex = 0;
                        BaseCanvas.writeShort(levelBuffer, i3 + 16, (short) allSprites[i2].stats[4]);
                    }
                }
                int tileX = allSprites[i2].x >> 8;
                int tileY = allSprites[i2].y >> 8;
                BaseCanvas.writeShort(levelBuffer, i3 + 2, (short) tileX);
                BaseCanvas.writeShort(levelBuffer, i3 + 4, (short) tileY);
                BaseCanvas.writeShort(levelBuffer, i3 + 6, (short) allSprites[i2].getHp());
                BaseCanvas.writeShort(levelBuffer, i3 + 8, (short) allSprites[i2].dialogueIndex);
                BaseCanvas.writeInt(levelBuffer, i3 + 10, allSprites[i2].stateFlags);
                BaseCanvas.writeShort(levelBuffer, i3 + 14, (short) allSprites[i2].repeatEnabled);
            }
        }
    }

    // Loads progress from the "MAHE" record, or writes a fresh one
    private static void loadProgress() {
        saveBuffer = null;
        try {
            saveBuffer = BaseCanvas.loadBytes("MAHE");
        } catch (Exception e1) {
        }
        // A missing record, one shorter than Layout.saveSize, or one without the marker byte is
        // replaced by a zeroed buffer. That buffer is written back at once with mode 0, so the
        // next load finds a valid record.
        if (saveBuffer == null || saveBuffer.length < Layout.saveSize || saveBuffer[0] != 1) {
            if (saveBuffer == null) saveBuffer = new byte[Layout.saveSize];
            else if (saveBuffer.length < Layout.saveSize || saveBuffer[0] != 1) {
                saveBuffer = null;
                saveBuffer = new byte[Layout.saveSize];
            }
            int i1 = 0;
            while (i1 < Layout.saveSize) {
                saveBuffer[i1] = 0;
                i1++;
            }
            saveProgress(0);
        } else {
            // The stored level index also becomes highestLevel, which the continue choice starts
            // from.
            highestLevel = levelIndex = BaseCanvas.readShort(saveBuffer, 6);
            int i1 = 0;
            // Marks every levelOrder entry up to and including the stored index as done. A stored
            // 2 marks the first three entries.
            while (i1 < levelOrder.length && i1 <= BaseCanvas.readShort(saveBuffer, 8)) {
                levelDone[levelOrder[i1]] = true;
                i1++;
            }
            furthestStage = 1 + levelOrder[BaseCanvas.readShort(saveBuffer, 8)];
            lives2 = BaseCanvas.readByte(saveBuffer, 3);
            endingSeen = BaseCanvas.readByte(saveBuffer, 4) == 1;
            muted = BaseCanvas.readByte(saveBuffer, 5) == 1;
            for (int i2 = 0; i2 < hitCounts.length; i2++) {
                hitCounts[i2] = BaseCanvas.readByte(saveBuffer, i2 + 10);
            }
            for (int i2 = 0; i2 < hitCounts.length * 3; i2++) {
                hitFlags[i2] = BaseCanvas.readShort(saveBuffer, Layout.firstTileOffset + (i2 << 1));
            }
            hardMode = BaseCanvas.readByte(saveBuffer, Layout.hardModeOffset) == 1;
        }
    }

    private static boolean hasLevelSave() {
        if (levelBuffer != null && levelBuffer.length == 23468) {
            short count;
            // A count of zero or below, including the -1 fill, means no level is saved.
            if ((count = BaseCanvas.readShort(levelBuffer, 4)) <= 0) return false;
            return true;
        }
        return false;
    }

    private static void resetLevelState() {
        levelIndex = 0;
        score = 0;
        furthestStage = 1;
        hasUpdate = false;
        lives2 = 0;
        // Entry 0 of levelDone keeps its value.
        for (int i1 = 1; i1 < levelDone.length; i1++) levelDone[i1] = false;
        for (int i1 = 0; i1 < hitCounts.length; i1++) hitCounts[i1] = 0;
        for (int i1 = 0; i1 < hitCounts.length * 3; i1++) hitFlags[i1] = 0;
    }

    public static void playSound(int id) {
        if (muted) BaseCanvas.playEffect(id);
    }

    private static void loadResources() {
        BaseCanvas.loadSpriteSet("/22");
        currentResource = "/22";
        // These three sprites are built only when null and survive repeated calls. sprites[1] is
        // rebuilt on every call.
        if (sprites[11] == null) sprites[11] = createSprite(4, 1, false, false);
        if (sprites[14] == null) sprites[14] = createSprite(7, 7, true, false);
        if (sprites[10] == null) sprites[10] = createSprite(3, 1, false, false);
        // Each set's sprites are created between loading that set and flushing it, before the next
        // set is loaded.
        BaseCanvas.flushSpriteSet();
        CommandQueue.enqueue(6, sprites[11]);
        CommandQueue.enqueue(4, sprites[14]);
        CommandQueue.enqueue(5, sprites[10]);
        BaseCanvas.loadSpriteSet("/12");
        currentResource = "/12";
        sprites[1] = createSprite(1, 1, true, true);
        BaseCanvas.flushSpriteSet();
        CommandQueue.enqueue(1, sprites[1]);
        CommandQueue.spriteCache = null;
        // The cache is replaced by an empty 24 x 24 grid.
        CommandQueue.spriteCache = new Cursor[24][];
        for (int i1 = 0; i1 < 24; i1++) CommandQueue.spriteCache[i1] = new Cursor[24];
    }

    private static void showHint(int mode) {
        if (mode == 0) setCameraState(-1, -1, false);
        if (mode == 1) if (isKeyPressed(1, 16416)) {
            useSkill(12, 1);
            setPendingCode(26);
        }
        if (mode == 2) {
            CommandQueue.enqueue(8, 0, 0, 0);
            BaseCanvas.setGroup(-1);
            String s2 = BaseCanvas.getText(64);
            sprites[5].setColor(0);
            sprites[5].drawText(BaseCanvas.graphics, s2, sprites[5].layoutText(s2, 620, 0), 320, 180, 0, 100, 3);
            if (isBlinkOn()) {
                sprites[5].setColor(3);
                sprites[5].drawString(BaseCanvas.graphics, BaseCanvas.getText(13), 320, 323, 3);
            }
        }
    }

    // Maps the pressed keys to a menu action code
    private static int readMenuAction() {
        int i1 = 0;
        // The checks run in this order and the first match wins. 0 means no menu key was pressed.
        if (isKeyPressed(1, 65536)) i1 = 26;
        else if (isKeyPressed(1, 4112)) i1 = 23;
        else {
            if (isKeyPressed(1, 8256)) i1 = 24;
            else if (isKeyPressed(1, 1028)) i1 = 21;
            else {
                if (isKeyPressed(1, 2304)) i1 = 32;
                else if (isKeyPressed(1, 32768) || isKeyPressed(1, 16416)) i1 = 25;
            }
        }
        return i1;
    }
    private void updateScreen(int step) {
        if (step == 0) {
            background = null;
            // Once the furthest stage passes 1 this stays true until resetLevelState clears it.
            hasUpdate = hasUpdate || furthestStage > 1;
            setCameraState(-1, -1, false);
            phase = 1;
            lastTick = 0L;
            introDone2 = true;
            subState = 2;
            // The panel top moves up by half of lastLevelCode, so 40 gives 110.
            panelY = 130 - (lastLevelCode >> 1);
            if (autoFire && !hasMenu && (!Cursor.canSelect(0) || Cursor.getOption(0) != 0)) useSkill(0, 0);
            else if ((pendingCode == 4 || pendingCode == 26) && hasMenu) useSkill(0, 1);
            CommandQueue.enqueue(0, menuItems, 10);
            if (!hasUpdate) CommandQueue.enqueue(50, true);
            if (hasUpdate) CommandQueue.enqueue(37, true);
            if (!Flags.isSoundEnabled()) CommandQueue.enqueue(44, true);
            if (Flags.isSoundEnabled()) CommandQueue.enqueue(0, 5, 0);
            else CommandQueue.enqueue(0, 4, 0);
            if (menuSprite == null) {
                menuSprite = new Cursor(sprites[14], 320, 180);
                menuSprite.setFrame(5, 1);
                // Parked at 2000, 2000 until it is positioned.
                menuSprite.setPosition(2000, 2000);
            }
            introStep = 0;
        }
        // Step 3 only copies the pending command into the first argument slot.
        if (step == 3) CommandQueue.commandArgs[0] = CommandQueue.pendingCommand;

        if (step == 1) {
            // Waits for the intro animation, then handles menu input and switches screens
            if (introStep == 0) {
                // The menu takes no input until the intro sprite's isAnimating returns true.
                if (menuSprite.isAnimating()) {
                    introStep = 1;
                }
            } else {
                if (actionPressed) {
                    actionPressed = false;
                    lastTick = 0L;
                    phase = 1;
                    if (currentScreenId == 14 && coinCount3 == 1) {
                        BaseCanvas.exitGame();
                        return;
                    }
                    if (currentScreenId == 17 && coinCount3 == 1) {
                        currentLevel = 4;
                        animDelay = 11;
                        modeTicks = 6;
                        resetLevelState();
                        // Clears the counters and writes them with mode 3, which overwrites the
                        // saved progress as well as memory.
                        saveProgress(3);
                        CommandQueue.commandArgs[1] = 0;
                        phase = -1;
                    }
                } else {
                    if (isKeyPressed(1, 15700)) {
                        useSkill(20, 1);
                    }
                    CommandQueue.enqueue(true);
                    // Any raw key press cancels a pending command.
                    if (BaseCanvas.keyPressed) CommandQueue.pendingCommand = -1;
                    if (CommandQueue.pendingCommand >= 0) {
                        int cmd = CommandQueue.getCommand();
                        if (isKeyPressed(1, 49184)) {
                            useSkill(12, 1);
                            if (cmd == 39) {
                                debugOverlay = false;
                                confirmed = true;
                                // With saved progress, a new game first asks for confirmation with
                                // text 17. Without it, the game starts at level 0 directly.
                                if (hasUpdate) {
                                    currentLevel = 2;
                                    showMessage(17, 0, true);
                                } else {
                                    currentLevel = 4;
                                    animDelay = 11;
                                    modeTicks = 6;
                                    phase = 0;
                                    levelIndex = 0;
                                    CommandQueue.commandArgs[1] = 0;
                                }
                            } else if (cmd == 50) {
                                debugOverlay = false;
                                animDelay = 17;
                                subState2 = 1;
                                setPendingCode(4);
                                // Clamps to the last stage kind. With 12 kinds the continue point
                                // is at most 11.
                                if (highestLevel >= stageKinds.length) highestLevel = stageKinds.length - 1;
                                levelIndex = highestLevel;
                            } else if (cmd == 40) {
                                currentLevel = 4;
                                animDelay = 8;
                                modeTicks = 6;
                                CommandQueue.commandArgs[2] = 0;
                            } else if (cmd == 41) {
                                currentLevel = 4;
                                animDelay = 15;
                            } else if (cmd == 42) {
                                currentLevel = 4;
                                animDelay = 18;
                            } else if (cmd == 43) {
                                confirmed = true;
                                currentLevel = 2;
                                showMessage(14, 0, true);
                            } else if (cmd == 19) {
                                currentLevel = 4;
                                animDelay = 7;
                            } else if (cmd == 37) {
                                levelIndex = 0;
                                debugOverlay = true;
                                animDelay = 17;
                                subState2 = 1;
                                setPendingCode(4);
                            } else if (cmd == 44) setPendingCode(26);
                        }
                    }
                }
                updateFade(true);
            }
        }

        if (step == 2) {
            if (introStep == 0) {
                CommandQueue.enqueue(2, 0, 0, 0);
                CommandQueue.push(17);
                menuSprite.advance();
                sprites[14].drawFrame(BaseCanvas.graphics, 45, 0, 638, 2, 0);
                CommandQueue.push(3);
                menuSprite.draw(BaseCanvas.canvasBuffer);
                return;
            }
            // Before the intro is done, only a key press lets the frame draw past this point.
            if (!introDone2 && !BaseCanvas.keyPressed) return;
            CommandQueue.enqueue(2, 0, 0, 0);
            if (gameReady) {
                drawFullTint(BaseCanvas.graphics, 1879048192);
                panelY = 130 - (lastLevelCode >> 1);
                if (lastLevelCode != 48 + menuIndex) setTimerBase(menuIndex);
                // While the confirm dialog is up it is drawn last, and the rest of the frame is
                // skipped.
                if (confirmed) {
                    drawSelectDialog(panelY, menuIndex, coinCount3, true, currentText);
                    return;
                }
            } else {
                if (Flags.isSoundEnabled()) CommandQueue.push(5);
                else CommandQueue.push(4);
                CommandQueue.push(3);
                sprites[14].drawFrame(BaseCanvas.graphics, 45, 0, 638, 2, 0);
            }
        }
    }
}
