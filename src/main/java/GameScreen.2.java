import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen whose state lives in static fields. handleMessage routes each message by currentState,
 * and states move on through setPendingCode.
 */
public final class GameScreen extends BaseCanvas implements Listener {

    static boolean ready = true;
    private static boolean loading;
    static Actor2 hero;
    static boolean heroHitWall;
    static boolean altHitWall;
    static boolean hudVisible;
    static int frameCounter;
    static int currentMode;
    public static Body activeCharacter;
    public static Actor focusSprite;
    public static DialogueBox dialog;
    public static Actor activeUnit;
    private static int menuIndex2;
    public static int currentState;
    private static boolean inMenu;
    private static int elapsedTicks;
    public static int difficulty2 = 0;
    public static int[][] cellPixels = new int[20][];
    public static int hitBoxCount;
    private static int menuTimer;
    private static boolean menuOpen;
    public static Image[] screenImages;
    public static Sprite[] images;
    public static Sprite[] shopItems;
    private static String currentText;
    private static long lastTick;
    private static short[] textLayout;
    private static boolean introDone2;
    public static int idleTicks = 0;
    private static int subState2;
    private static int animDelay;
    private static int loadStep;
    private static int progressTarget;
    private static boolean loaded;
    private static boolean sceneReady;
    private static int[] cardOrder = new int[52];
    public static String[] labels;
    private static boolean pendingRedraw;
    public static int currentLevel;
    private static int[] menuItems;
    public static final int[] helpCommands;
    public static final int[] gameCommands;
    public static final int[] introCommands;
    private static int[] selection;
    private static boolean altMode;
    private static boolean confirmed;
    public static boolean muted;
    static boolean soundOn;
    static boolean hardMode;
    private static int[] frameTable;
    private static boolean isDirty;
    public static boolean canUseSecond;
    private Background background;
    public static boolean debugOverlay;
    private static int highestLevel;
    public static final int[] buttonMap;
    public static int score;
    private static Image cachedImage;
    private static int[] levelOrder;
    private static int[] hitCounts;
    private static int[] hitFlags;
    public static int levelIndex;
    public static int lives2;
    public static int[] bounds;
    private static Sprite[] menuSprites;
    public static final int[] stageKinds;
    public static boolean disableInput;
    private static int[] itemIds;
    public static int cameraX2;
    public static int cameraY2;
    private static int parallaxX;
    public static int bonus;
    public static int blinkTimer;
    public static int[] anchors;
    public static int[] spawnPoints;
    private static int shakeTicks;
    private static int shakeDx;
    private static int shakeDy;
    static int cameraCenterX;
    static int cameraCenterY;
    public static int bonus2;
    public static int countC;
    public static Actor[] enemies;
    public static int allSpriteCount;
    public static Actor[] allSprites;
    public static int comboCount;
    public static Actor[] entities;
    public static int bottomCount;
    public static Actor[] bottomSprites;
    static boolean autoMode;
    private static Cursor hudButton;
    private static int lastCursorRow;
    static int lastPressed;
    private static int[] activeIndices;
    private static int activeCount;
    static int keyHeld;
    static int textEnd;
    static int hoverIndex;
    static boolean useCachedText;
    private static int fadeLevel;
    public static int coinCount;
    private static int blinkAlpha;
    public static int flashTicks;
    private static Image flashImage;
    private static int bgOffsetX;
    private static int bgOffsetY;
    public static int cueIndex;
    private static boolean firstFrame;
    public static int difficulty;
    public static ActiveEvent activeEvent;
    private static int unlockMask;
    public static int coinCount2;
    private static int lives;
    public static int fadeMode;
    public static int fadeAlpha2;
    private static Cursor portraitA;
    private static Cursor portraitB;
    private static Cursor portraitC;
    private static int pendingFx;
    private static boolean confirmed2;
    static int[] uiTable;
    private static Cursor titleSprite;
    private static String statusText;
    private static int waitTicks;
    static int lastPicked;
    static int[] cooldowns;
    static int frameCount;
    public static int[] animFrames;
    public static boolean hasPanels;
    private static Cursor[] menus;
    private static int activeSlot;
    private static int panelX;
    private static int panelY2;
    private static int[] panelOffsets;
    private static int[] panelWidths;
    private static int[] menuIds;
    public static boolean autoFire;
    public static boolean hasMenu;
    private static int[] levelOrder2;
    private static int idleTimer;
    private static int randomLevel;
    private static boolean exitRequested;
    private static String currentResource;

    /**
     * Sends a message to the handler for currentState. In the cases shown, 0 sets a state up, 1
     * runs its logic, 2 draws, 3 tears it down, and 4 and 5 clear and set menuOpen. Any exception
     * raised inside a handler is caught at the end and the message is dropped.
     */
    private void handleMessage(int messageId) {
        try {
            switch (currentState) {
                case 1: {
                    if (messageId == 0) {
                        BaseCanvas.loadPack("/4", 0, 1);
                        BaseCanvas.setEncoding("UTF-8");
                        screenImages = new Image[1];
                        images = new Sprite[17];
                        autoFire = false;
                        hasMenu = false;
                        muted = false;
                        menuOpen = false;
                        menuTimer = 0;
                        Sprite.initPalette(menuIds.length);
                        for (int i = 0; i < menuIds.length; i++) {
                            Sprite.setPaletteEntry(i, menuIds[i]);
                        }
                        initBubbles();
                        try {
                            // getAppProperty returns null when the attribute is absent, and the
                            // resulting exception lands in the catch. So ready is false only when
                            // HAS-BLOOD is present and equals "0". ready later decides whether
                            // gore sprites are removed, whether the red border flash is drawn, and
                            // which loading-bar style is used.
                            ready = !BaseCanvas.midlet.getAppProperty("HAS-BLOOD").equals("0");
                        } catch (Exception e) {
                            ready = true;
                        }
                    }
                    if (messageId == 1) {
                        setPendingCode(2);
                    }
                    if (messageId == 4) {
                        menuOpen = false;
                    }
                    if (messageId == 5) {
                        menuOpen = true;
                    }
                    return;
                }
                case 2: {
                    if (messageId == 0) {
                        // Images 0 and 15 are loaded from pack "/12" only when missing. Image 15
                        // is the tile drawn for the loading bar in state 4.
                        if (images[0] == null) {
                            BaseCanvas.openPack("/12");
                            currentResource = "/12";
                            images[0] = createSprite(0, 1, true, true);
                            images[15] = createSprite(2, 1, true, true);
                            BaseCanvas.closePack();
                        }
                        introDone2 = true;
                        BaseCanvas.loadPack("/4", 0, 1);
                        levelIndex = 0;
                        lives2 = 0;
                        loadStep = 0;
                        progressTarget = 0;
                    }
                    if (messageId == 1) {
                        // After elapsedTicks passes 5000, this state moves to loading (state 4)
                        // with target state 3 and load profile 0.
                        if (elapsedTicks > 5000) {
                            animDelay = 3;
                            subState2 = 0;
                            setPendingCode(4);
                        }
                    }
                    if (messageId == 2) {
                        BaseCanvas.setColor(0);
                        BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                        images[0].drawFrame(BaseCanvas.graphics, 0, 0, 320, 180, 0);
                        images[0].drawFrame(BaseCanvas.graphics, 2, 0, 320, 180, 0);
                    }
                    if (messageId == 3) {
                        loadStep = 0;
                        // Image 0 is dropped on leaving, so entering this state again reloads it.
                        images[0] = null;
                        levelIndex = 0;
                        loadProgress();
                    }
                    return;
                }
                case 3: {
                    runMenuState(messageId);
                    return;
                }
                case 4: {
                    if (messageId == 0) {
                        setCameraState(-1, -1, false);
                        sceneReady = false;
                        loaded = true;
                        loadStep = 0;
                        // subState2 0, 1 and 2 give a bar of 18, 72 and 4 load steps. It also
                        // decides below whether the background image or a plain black fill is
                        // drawn behind the bar.
                        switch (subState2) {
                            case 0: {
                                progressTarget = 18;
                                break;
                            }
                            case 1: {
                                progressTarget = 72;
                                break;
                            }
                            case 2: {
                                progressTarget = 4;
                                break;
                            }
                            default:
                                break;
                        }
                        // The save buffer is reset for every target state except 3.
                        if (animDelay != 3) {
                            resetSaveBuffer();
                        }
                        if (images[4] != null) {
                            images[4].setStyle(0);
                        }
                        // For target 17, the level text is fetched by levelIndex, from text 89
                        // onward, and wrapped to 560 pixels once here. A null text becomes "", so
                        // wrapping always gets a string.
                        if (animDelay == 17) {
                            currentText = getLocalizedText(89 + levelIndex);
                            if (currentText == null) {
                                currentText = "";
                            }
                            textLayout = images[4].wrapText(currentText, 560, 0);
                        }
                        if (subState2 != 0 && animDelay != 6) {
                            if (images[1] == null) {
                                BaseCanvas.openPack("/12");
                                currentResource = "/12";
                                images[1] = createSprite(1, 1, true, true);
                                BaseCanvas.closePack();
                            }
                            images[1].drawFrame(BaseCanvas.graphics, 1, 0, 320, 180, 0);
                        }
                        if (animDelay == 17) {
                            cachedImage = null;
                        }
                        loading = true;
                    }
                    if (messageId == 3) {
                        subState2 = 3;
                        cachedImage = null;
                    }
                    if (messageId == 1) {
                        if (animDelay == 17 && sceneReady && isKeyPressed(16416)) {
                            triggerSkill(12);
                            // animDelay holds the state to enter once loading ends, and it is set
                            // to -1 after use. For 17 the state changes only after the scene is
                            // ready and the key is pressed. For any other value it changes as soon
                            // as loaded and sceneReady are both set.
                            setPendingCode(animDelay);
                            animDelay = -1;
                        }
                        if (!sceneReady) {
                            advanceLoading();
                        }
                        if (loaded && sceneReady) {
                            if (animDelay != 17) {
                                setPendingCode(animDelay);
                                animDelay = -1;
                            }
                            loaded = false;
                        }
                        // The pause notification is only sent when the target state is not 17.
                        if (BaseCanvas.isKeyDown(19) && animDelay != 17) {
                            BaseCanvas.midlet.notifyPaused();
                        }
                    }
                    if (messageId == 5) {
                        loading = true;
                    }
                    if (messageId == 2) {
                        if (loading || BaseCanvas.interrupted || sceneReady) {
                            if (sceneReady && !loading) {
                                // After the scene is ready and one full repaint has happened,
                                // drawing is clipped to the 25-pixel strip starting at y 308 where
                                // the prompt sits. The rest of the frame is left as it was.
                                BaseCanvas.setClip(0, 308, 640, 25);
                            }
                            if (subState2 == 0 || subState2 == 2) {
                                BaseCanvas.setColor(0);
                                BaseCanvas.fillRect(0, 0, 640, 360);
                            } else if (images[1] != null) {
                                images[1].drawFrame(BaseCanvas.graphics, 1, 0, 320, 180, 0);
                            }
                            if (animDelay != 17) {
                                loading = false;
                            }
                        }
                        int barWidth;
                        // Multiplies before dividing so the fraction survives integer math.
                        // loadStep 9 of progressTarget 18 gives 640 * 9 / 18 = 320 pixels, where 9
                        // / 18 first would give 0. The result is clamped so a loadStep above
                        // progressTarget never draws past the 640-pixel edge.
                        barWidth = 640 * loadStep / progressTarget;
                        if (barWidth > 640) {
                            barWidth = 640;
                        }
                        if (images[5] != null) {
                            if (animDelay == 17) {
                                if (loading || BaseCanvas.interrupted || sceneReady) {
                                    images[4].drawWrappedText(BaseCanvas.graphics, currentText, textLayout, 320, 180, 0, 100, 3);
                                    loading = false;
                                }
                                if (sceneReady) {
                                    if (isBlinkOn()) {
                                        BaseCanvas.setClip(0, 0, 640, 360);
                                        loading = false;
                                        images[5].setStyle(3);
                                        images[5].drawString(BaseCanvas.graphics, getLocalizedText(13), 320, 323, 3);
                                    }
                                    // This break leaves the whole state switch, not only the if.
                                    // Once the level text is waiting for its key press, the
                                    // progress bar and the completion check below are skipped, and
                                    // the handler ends at the return after the switch.
                                    break;
                                }
                                images[5].drawString(BaseCanvas.graphics, getLocalizedText(12), 10, 5, 20);
                            } else if (getLocalizedText(12) != null && !sceneReady) {
                                images[5].drawString(BaseCanvas.graphics, getLocalizedText(12), 320, 323, 3);
                            }
                        }
                        if (!sceneReady) {
                            if (ready) {
                                int barW = barWidth;
                                // The bar is built from 8-pixel tiles placed at t * 8, so widths
                                // round down to a multiple of 8. A 325-pixel bar draws 40 tiles,
                                // ending at x = 320.
                                int tiles = barW / 8;
                                for (int t = 0; t < tiles; t++) {
                                    images[15].drawFrame(BaseCanvas.graphics, 0, 0, 0 + (t << 3), 336, 0);
                                }
                            } else {
                                BaseCanvas.setColor(0xB2B2B7);
                                BaseCanvas.fillArea(BaseCanvas.graphics, 0, 335, 640, 1);
                                BaseCanvas.fillArea(BaseCanvas.graphics, 0, 337, 640, 1);
                                BaseCanvas.fillArea(BaseCanvas.graphics, 0, 344, 640, 1);
                                BaseCanvas.fillArea(BaseCanvas.graphics, 0, 346, 640, 1);
                                BaseCanvas.setColor(0xFEF000);
                                BaseCanvas.fillArea(BaseCanvas.graphics, 0, 338, barWidth, 6);
                                BaseCanvas.setColor(0xE0F000);
                                BaseCanvas.fillArea(BaseCanvas.graphics, 0, 341, barWidth, 3);
                            }
                        }
                        // When the last step completes, sceneReady and loading are set together.
                        // The next draw then repaints the whole screen, because loading skips the
                        // narrow clip, and after that only the prompt strip is refreshed.
                        if (!sceneReady && loadStep >= progressTarget) {
                            sceneReady = true;
                            loading = true;
                            return;
                        }
                    }
                    return;
                }
                case 6: {
                    updateScreen(messageId);
                    return;
                }
                case 7: {
                    runLevelSelect(messageId);
                    return;
                }
                case 8: {
                    runIntroScreen(messageId);
                    return;
                }
                case 10: {
                    runOptionsScreen(messageId);
                    return;
                }
                case 11: {
                    runStartScreen(messageId);
                    return;
                }
                case 12: {
                    runMainMenuScreen(messageId);
                    return;
                }
                case 13: {
                    runHelpScreen(messageId);
                    return;
                }
                case 14: {
                    runPauseScreen(messageId);
                    return;
                }
                case 15: {
                    runPageListScreen(messageId);
                    return;
                }
                case 16: {
                    runLevelListScreen(messageId);
                    return;
                }
                case 17: {
                    if (messageId == 0) {
                        setCameraState(-3, -2, false);
                        initBubbles();
                        subState2 = 3;
                        if (menuIndex2 == 4 || isDirty) {
                            // A random entry of levelOrder2 is started when menuIndex2 is 4 or
                            // isDirty is set. isDirty is cleared just after, so one dirty mark
                            // triggers this once.
                            randomLevel = BaseCanvas.randomInt(0, levelOrder2.length - 1);
                            useSkill(levelOrder2[randomLevel], 1);
                            idleTimer = 0;
                            clearMessage();
                            Actor.levelLocked = false;
                            Actor.levelCleared = false;
                            Actor.levelTriggered = false;
                        }
                        if (isDirty) {
                            isDirty = false;
                        }
                        highestLevel = levelIndex;
                        CommandQueue.queue[0] = 0;
                        // Java uses only the low 5 bits of an int shift count. itemIds values must
                        // stay in 0..31 for each item to own a distinct bit of unlockMask.
                        unlockMask |= 1 << itemIds[levelIndex];
                    }
                    if (messageId == 1) {
                        idleTimer += BaseCanvas.deltaTime;
                        update: {
                            if (dialog != null) {
                                dialog.update();
                                if (isKeyPressed(65536)) {
                                    if (activeEvent != null && activeEvent.started) {
                                        if (activeEvent.skipped) {
                                            triggerSkill(21);
                                            activeEvent.finish();
                                            activeEvent.skipped = true;
                                            dialog.close();
                                            DialogueBox.reset();
                                            dialog = null;
                                            // Leaving the labelled block skips every actor, event
                                            // and fade update for this frame. The menu key check
                                            // and the cooldown clock after the block still run.
                                            break update;
                                        }
                                    }
                                }
                                if (!dialog.isOpen()) {
                                    dialog = null;
                                }
                            }
                            // While shakeTicks is positive, the offset flips sign every frame, so
                            // the view alternates between +d and -d. Once it runs out, both
                            // offsets are zeroed. shakeTicks only counts down while an offset is
                            // nonzero.
                            if (shakeDx != 0 || shakeDy != 0) {
                                if (shakeTicks > 0) {
                                    shakeDx = -shakeDx;
                                    shakeDy = -shakeDy;
                                } else {
                                    shakeDx = 0;
                                    shakeDy = 0;
                                }
                                shakeTicks--;
                            }
                            clearShake();
                            Actor2.inputEnabled = true;
                            Actor2.moveEnabled = true;
                            if (hero != null) {
                                if (hero.isAlive()) {
                                    hero.updateStep(1);
                                    hero.updateStep(0);
                                    hero.updateStep(2);
                                    hero.commit();
                                    heroHitWall = intersects(hero.hitBox, anchors);
                                }
                            }
                            if (activeCharacter != null) {
                                if (activeCharacter.isAlive()) {
                                    activeCharacter.updateStep(0);
                                    activeCharacter.updateStep(1);
                                    activeCharacter.commit();
                                    altHitWall = overlapsAnchors(activeCharacter.hitBox, anchors);
                                }
                            }
                            if (focusSprite != null) {
                                if (focusSprite.isAlive()) {
                                    focusSprite.updateStep(0);
                                    focusSprite.updateStep(1);
                                    focusSprite.commit();
                                    hudVisible = intersects(focusSprite.hitBox, anchors);
                                }
                            }
                            comboCount = 0;
                            bottomCount = 0;
                            countC = 0;
                            Actor.resetCounters();
                            refreshEntities();
                            // collect the sprites that take part in this frame
                            activeCount = 0;
                            for (int i = 0; i < allSpriteCount; i++) {
                                Actor lg;
                                lg = allSprites[i];
                                if ((lg.isActive() || lg.type == 104 || lg.type == 100 || lg.type == 101 || lg.type == 102
                                        || lg.type == 103 || lg.type == 105 || lg.type == 106 || lg.type == 107
                                        || lg.type == 108 || lg.type == 109 || lg.type == 2 || lg.type == 8
                                        || lg.type == 0 || lg.type == 23 || lg.type == 6 || lg.type == 21
                                        || lg.type == 22 || lg.type == 18 || lg.type == 9) && activeCount < 500) {
                                    // At most 500 sprites take part in a frame. The listed types
                                    // join even when isActive() is false.
                                    activeIndices[activeCount++] = i;
                                }
                            }
                            comboCount = 0;
                            bottomCount = 0;
                            countC = 0;
                            Actor.resetCounters();
                            pendingFx = 0;
                            refreshEntities();
                            int hitFlag = 0;
                            for (int i = 0; i < activeCount; i++) {
                                int index = activeIndices[i];
                                Actor lg;
                                lg = allSprites[index];
                                lg.updateStep(3);
                                if (lg.type == 2) {
                                    Actor lg1 = lg;
                                    // Type 2 sprites also go into the enemies list, capped at 30
                                    // entries (indices 0 to 29). enemies are updated in their own
                                    // loop below.
                                    if (countC <= 29) {
                                        placeEntity(enemies, lg1, countC, countC);
                                        countC++;
                                    }
                                }
                                if (isInView(lg)) {
                                    // Only the first in-view, live, unpinned type 1 sprite in a
                                    // frame claims the hit cooldown, by setting hitFlag to 1. If
                                    // none claims it, hitCooldown counts down by one per frame
                                    // below and stops at 0.
                                    if (Actor.hitCooldown > 0 && hitFlag == 0) {
                                        if (lg.type == 1 && lg.isAlive()) {
                                            if (!Actor.isPinned(lg)) {
                                                hitFlag = 1;
                                                if (lg.type == 1 && lg.canRespawn() && lg.animation != null) {
                                                    if (lg.animation.getAnimation() == 44) {
                                                        lg.resetState();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    Actor lg1 = lg;
                                    // Entities are kept in drawing order. A new one goes to the
                                    // slot of the first listed entity it overlaps, otherwise at
                                    // the end. The list holds at most 199, and further in-view
                                    // sprites get no entry in the draw list this frame.
                                    if (comboCount < 199) {
                                        int k = 0;
                                        while (k < comboCount) {
                                            if (overlaps(lg1, entities[k])) {
                                                placeEntity(entities, lg1, k, comboCount);
                                                comboCount++;
                                                break;
                                            }
                                            k++;
                                        }
                                        if (k == comboCount) {
                                            placeEntity(entities, lg1, comboCount, comboCount);
                                            comboCount++;
                                        }
                                    }
                                } else {
                                    if (lg.type == 1 && lg.isAlive() && !lg.isDying() && lg.canRespawn()) {
                                        if (Actor.isPinned(lg)) {
                                            lg.resetState();
                                        } else {
                                            // bring the sprite back in at the nearer screen edge
                                            int spawnX = Cursor.layerScrollX(1);
                                            int spawnY = lg.posY;
                                            // Positions are in 1/256 pixel, so the camera's pixel
                                            // X is shifted left by 8 before the comparison. A
                                            // sprite left of the camera re-enters 20 pixels right
                                            // of layer 1's scroll position. Any other sprite
                                            // re-enters at 620, 20 pixels in from the right of the
                                            // 640-pixel view. spawnX is shifted back to 1/256
                                            // units for setState.
                                            if (lg.posX < cameraX2 << 8) {
                                                spawnX += 20;
                                            } else {
                                                spawnX += 620;
                                            }
                                            lg.setState(44, spawnX << 8, spawnY);
                                            lg.activate();
                                        }
                                    }
                                }
                                if (isBottomLayer(lg)) {
                                    Actor lg1 = lg;
                                    if (bottomCount < 449) {
                                        // Type 103, and type 7 whose params[1] is 18, are placed
                                        // at index 0 of the bottom list instead of at the end. At
                                        // most 449 entries are kept.
                                        if (lg1.type != 103 && (lg1.type != 7 || lg1.params[1] != 18)) {
                                            placeEntity(bottomSprites, lg1, bottomCount, bottomCount);
                                        } else {
                                            placeEntity(bottomSprites, lg1, 0, bottomCount);
                                        }
                                        bottomCount++;
                                    }
                                }
                            }
                            if (hitFlag == 0) {
                                if (Actor.hitCooldown <= 0) {
                                    Actor.hitCooldown = 0;
                                } else {
                                    Actor.hitCooldown--;
                                }
                            }
                            autoMode = false;
                            if (activeEvent != null) {
                                if (activeEvent.isRunning()) {
                                    activeEvent.step();
                                    if (!activeEvent.interactive) {
                                        // autoMode is true in any frame where a running event is
                                        // not interactive. It is passed to every update below and
                                        // also suppresses camera following and on-screen prompts
                                        // while drawing.
                                        autoMode = true;
                                    }
                                }
                                if (activeEvent.isDone()) {
                                    activeEvent = null;
                                    clearInput(16416);
                                    clearInput(32768);
                                    clearInput(65536);
                                } else if (activeEvent.skipped) {
                                    // A skipped event is run to its end within this frame by
                                    // stepping until isDone, and then its state is reset. In both
                                    // endings the same three inputs are cleared.
                                    while (!activeEvent.isDone()) {
                                        activeEvent.step();
                                    }
                                    resetEventState();
                                    activeEvent = null;
                                    clearInput(16416);
                                    clearInput(32768);
                                    clearInput(65536);
                                }
                            }
                            for (int i = 0; i < countC; i++) {
                                enemies[i].update(autoMode);
                            }
                            for (int i = 0; i < bottomCount; i++) {
                                // When ready is false, gore sprites are removed rather than
                                // updated. Sprites flagged 0x80 go to Actor.updateFlagged, except
                                // type 1 ones whose bounds no longer meet anchors: those lose the
                                // flag, are removed, and force a full redraw.
                                if (!ready && bottomSprites[i].isGore()) {
                                    bottomSprites[i].remove();
                                } else if ((bottomSprites[i].flags & 0x80) != 0) {
                                    if (bottomSprites[i].type == 1 && !intersects(bottomSprites[i].bounds, anchors)) {
                                        bottomSprites[i].flags &= ~0x80;
                                        bottomSprites[i].remove();
                                        Actor.redrawAll = true;
                                    } else {
                                        Actor.updateFlagged(i);
                                    }
                                } else {
                                    bottomSprites[i].update(autoMode);
                                }
                            }
                            if (hero != null) {
                                hero.update(autoMode);
                                if (hero.partner != null) {
                                    hero.partner.update(autoMode);
                                }
                            }
                            // coinCount 1 narrows the bands one step per frame and resets
                            // coinCount to 0 when they are gone. coinCount 2 widens them up to 16
                            // and holds there.
                            switch (coinCount) {
                                case 1: {
                                    if (--fadeLevel <= 0) {
                                        fadeLevel = 0;
                                        coinCount = 0;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (++fadeLevel >= 16) {
                                        fadeLevel = 16;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // && binds tighter than ||. The menu opens on that key press at any time,
                        // but on an interruption only while menuOpen is false.
                        if (isKeyPressed(32768) || BaseCanvas.interrupted && !menuOpen) {
                            stopShadow();
                            triggerSkill(21);
                            menuOpen = true;
                            setPendingCode(12);
                        }
                        if (activeEvent == null) {
                            // The cooldown clock only advances while no event is active.
                            cooldowns[0] += BaseCanvas.scale(BaseCanvas.deltaTime, 100);
                        }
                    }
                    if (messageId == 2) {
                        BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                        boolean flag = Actor.redrawAll || Actor.needsRedraw();
                        Actor.redrawAll = false;
                        if (flag) {
                            // On outdoor stages layers 0 to 2 are invalidated, or only 0 and 1
                            // with a second hero. Indoor stages skip layer 0, both here and in the
                            // updateLayer loop below.
                            if (!isIndoorStage(stageKinds[levelIndex])) {
                                Cursor.invalidateLayer(0);
                                if (hasSecondHero()) {
                                    Cursor.invalidateLayer(1);
                                } else {
                                    Cursor.invalidateLayer(1);
                                    Cursor.invalidateLayer(2);
                                }
                            } else {
                                Cursor.invalidateLayer(1);
                                Cursor.invalidateLayer(2);
                            }
                        }
                        int firstLayer = (isIndoorStage(stageKinds[levelIndex])) ? 1 : 0;
                        for (int i = firstLayer; i < 4; i++) {
                            Cursor.updateLayer(i);
                        }
                        Actor.updateParticles();
                        if (!isIndoorStage(stageKinds[levelIndex])) {
                            Cursor.drawLayer(null, 0);
                            if (!hasSecondHero()) {
                                Cursor.drawLayer(null, 1);
                                Cursor.drawLayer(BaseCanvas.graphics, 2);
                            } else {
                                Cursor.drawLayer(BaseCanvas.graphics, 1);
                            }
                        } else {
                            Cursor.drawLayer(null, 1);
                            Cursor.drawLayer(BaseCanvas.graphics, 2);
                            // Stage kinds 0, 1, 2 and 4 draw no backdrop here.
                            if (stageKinds[levelIndex] != 1 && stageKinds[levelIndex] != 0 && stageKinds[levelIndex] != 2
                                    && stageKinds[levelIndex] != 4) {
                                int scale = 5;
                                if (isResultState()) {
                                    scale = 1;
                                }
                                // During event scene 9 with a nonzero blinkTimer, on level 0 or in
                                // the result state, the backdrop scrolls by blinkTimer per frame
                                // through parallaxX. A positive bonus ties it to the camera
                                // position instead.
                                if (activeEvent != null && activeEvent.isRunning() && blinkTimer != 0
                                        && (levelIndex == 0 && activeEvent.scene == 9
                                                || isResultState() && activeEvent.scene == 9)) {
                                    int u1 = bonus;
                                    int bb1 = parallaxX;
                                    if (bonus > 0) {
                                        u1 += cameraY2;
                                        bb1 = cameraX2;
                                    }
                                    BaseCanvas.drawImage(null, -bb1 % 640, -u1, 20);
                                    BaseCanvas.drawImage(null, 640 - bb1 % 640, -u1, 20);
                                    parallaxX += blinkTimer;
                                } else {
                                    for (int i = 0; i < hitBoxCount; i++) {
                                        if (intersects(cellPixels[i], anchors)) {
                                            // cellPixels rows hold left, top, right and bottom in
                                            // 1/256 pixel at indices 0 to 3; shifting by 8 gives
                                            // pixels. Index 4 is the backdrop's vertical offset,
                                            // used negated as its y.
                                            int x0 = cellPixels[i][0] >> 8;
                                            int y0 = cellPixels[i][1] >> 8;
                                            int w0 = (cellPixels[i][2] >> 8) - x0;
                                            int h0 = (cellPixels[i][3] >> 8) - y0;
                                            int px = tileToPixelX(cellPixels[i][0]);
                                            int py = tileToPixelY(cellPixels[i][1]);
                                            // Unary minus applies before the division. With
                                            // cameraX2 1700 and scale 5, the backdrop sits at -340
                                            // and the second copy at 300 covers the gap to its
                                            // right. The 640-wide image therefore repeats at one
                                            // fifth of camera speed, or at full speed in the
                                            // result state, where scale is 1.
                                            int ox = -cameraX2 / scale % 640;
                                            int oy = -cellPixels[i][4];
                                            int ox2 = -cameraX2 / scale % 640 + 640;
                                            BaseCanvas.setClip(px, py, w0, h0);
                                            BaseCanvas.drawImage(null, ox, oy, 20);
                                            if (rectsOverlap(px, py, px + w0, py + h0, ox2, oy, ox2 + 640, oy + 360)) {
                                                BaseCanvas.drawImage(null, ox2, oy, 20);
                                            }
                                            BaseCanvas.setClip(0, 0, 640, 360);
                                            int hh = h0;
                                            int ww = w0;
                                            int ty = y0;
                                            // redraw the foreground tiles covering this area
                                            int tx0 = x0 / 30;
                                            int ty0 = ty / 30;
                                            int tx1 = tx0 + ww / 30;
                                            int ty1 = ty0 + hh / 30;
                                            if (tx1 > bounds[0] - 1) {
                                                tx1 = bounds[0] - 1;
                                            }
                                            if (ty1 > bounds[1] - 1) {
                                                ty1 = bounds[1] - 1;
                                            }
                                            for (int layer = 1; layer < 3; layer++) {
                                                for (int ry = ty0; ry <= ty1; ry++) {
                                                    for (int rx = tx0; rx <= tx1; rx++) {
                                                        int dx = 0;
                                                        int dy = 0;
                                                        int tileIndex;
                                                        // A tile index of 255 draws nothing. Tiles more than
                                                        // 30 pixels outside the 640 by 360 view are not
                                                        // drawn either.
                                                        if ((tileIndex = Cursor.tileAt(layer, rx, ry)) != 255) {
                                                            int sx = rx * 30 - Cursor.layerScrollX(1);
                                                            int sy = ry * 30 - Cursor.layerScrollY(1);
                                                            if (sx <= 640 && sx >= -30 && sy <= 360 && sy >= -30) {
                                                                int tileFlags;
                                                                // Flag bits 1 and 2 move the draw point 30 pixels
                                                                // right or down. The same flags are passed on to
                                                                // drawTile.
                                                                if (((tileFlags = Cursor.tileFlagsAt(layer, rx, ry)) & 1) != 0) {
                                                                    dx += 30;
                                                                }
                                                                if ((tileFlags & 2) != 0) {
                                                                    dy += 30;
                                                                }
                                                                menuSprites[layer].drawTile(BaseCanvas.graphics, tileIndex, sx + dx, sy + dy, tileFlags);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < comboCount; i++) {
                            entities[i].draw(BaseCanvas.graphics);
                        }
                        // In states 59 and 60 the marker is placed from partner params 18 and 19.
                        // In state 9 it uses params 6 and 7.
                        if (hero.state != 60 && hero.state != 59) {
                            if (hero.state == 9) {
                                if (hero.partner != null && (hero.partner.state == 2 || hero.partner.state == 3)) {
                                    // hudButton is created on first need and reused after that.
                                    // lastCursorRow is reset only when it is created.
                                    if (hudButton == null) {
                                        hudButton = new Cursor(shopItems[8], tileToPixelX(hero.partner.params[6]), tileToPixelY(hero.partner.params[7]));
                                        hudButton.setAnimation(9, 1);
                                        lastCursorRow = -1;
                                    } else {
                                        hudButton.setAnimation(9, 1);
                                        hudButton.setPosition(tileToPixelX(hero.partner.params[6]), tileToPixelY(hero.partner.params[7]));
                                    }
                                    hudButton.update(BaseCanvas.deltaTime);
                                    if (levelIndex == 0) {
                                        hudButton.draw();
                                    } else if (isGameOverState() || activeEvent == null || activeEvent != null && !activeEvent.isRunning()) {
                                        hudButton.draw();
                                    }
                                }
                            } else if (hero.state == 83 && hero.target != null) {
                                if (hudButton == null) {
                                    hudButton = new Cursor(shopItems[8], hero.target.screenX, ((Actor) hero.target).screenY);
                                    hudButton.setAnimation(30, 1);
                                    lastCursorRow = -1;
                                } else {
                                    hudButton.setPosition(hero.target.screenX, ((Actor) hero.target).screenY - 20);
                                }
                                if (Actor2.charge > 1 && Actor2.charge < 14) {
                                    hudButton.setAnimation(31, 1);
                                } else if (Actor2.charge >= 14) {
                                    hudButton.setAnimation(32, 1);
                                } else {
                                    hudButton.setAnimation(30, 1);
                                }
                                hudButton.update(BaseCanvas.deltaTime);
                                if (activeEvent == null || activeEvent != null && !activeEvent.isRunning()) {
                                    hudButton.draw();
                                }
                            } else if (hero.state != 34 && !Actor2.inCutscene && !Actor.cameraLocked && hero.target != null
                                    && distanceBetween(hero.target, hero) >= 50 && hero.state != 53 && hero.state != 58) {
                                if (levelIndex == 8) {
                                    pointCameraAt(hero.target);
                                } else if (!autoMode) {
                                    pointCameraAt(hero.target);
                                }
                            }
                        } else if (hero.partner != null) {
                            if (hudButton == null) {
                                hudButton = new Cursor(shopItems[8], tileToPixelX(hero.partner.params[18]), tileToPixelY(hero.partner.params[19]));
                                hudButton.setAnimation(9, 1);
                                lastCursorRow = -1;
                            } else {
                                hudButton.setAnimation(9, 1);
                                hudButton.setPosition(tileToPixelX(hero.partner.params[18]), tileToPixelY(hero.partner.params[19]));
                            }
                            if (activeEvent == null || activeEvent != null && !activeEvent.isRunning() || hero.isBusy()) {
                                hudButton.draw();
                            }
                        }
                        if (levelIndex == 2 && focusSprite != null && !autoMode && !Actor.isCutsceneActive()
                                && focusSprite.sprite.getAnimation() != 4 && focusSprite.params[2] < 1000) {
                            Actor.drawHealthBar(BaseCanvas.graphics, focusSprite.params[2], 1000, focusSprite.screenX, focusSprite.screenY - 90, false);
                        }
                        if (currentState == 17) {
                            if (hero != null && hero.effect != null && hero.effect.getSprite() == shopItems[8]) {
                                hero.effect.draw();
                            }
                            // Every ninth frame, while a second hero is present and no event has
                            // started, one effect of kind 15 is spawned at a random X along the
                            // bottom edge of the view.
                            if (hasSecondHero() && BaseCanvas.frameTick % 9 == 0 && (activeEvent == null || !activeEvent.started)) {
                                short[] ss;
                                (ss = new short[10])[1] = -1;
                                ss[2] = (short) (cameraX2 + BaseCanvas.randomInt(0, 640));
                                ss[3] = (short) (cameraY2 + 360);
                                ss[5] = (short) (0 + BaseCanvas.randomInt(0, 2));
                                ss[4] = 5;
                                ss[8] = -1;
                                ss[7] = 110;
                                Actor.spawnEffect(15, ss);
                            }
                            if (hero.state == 34) {
                                // Black bars 35 pixels high at top and bottom leave a 290-pixel
                                // band from y 35. Drawing stays clipped to that band until the
                                // prompt code below resets the clip.
                                Graphics gfx = BaseCanvas.graphics;
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 640, 35);
                                gfx.fillRect(0, 325, 640, 35);
                                gfx.setClip(0, 35, 640, 290);
                                if (portraitA == null) {
                                    portraitA = new Cursor(shopItems[26], 0, 0);
                                } else if (portraitA.getSprite() != shopItems[26]) {
                                    portraitA.setSprite(shopItems[26]);
                                }
                                portraitA.setAnimation(0, -1);
                                portraitA.update(BaseCanvas.deltaTime);
                                portraitA.setPosition(320, 180);
                                portraitA.draw();
                                if (portraitB == null) {
                                    portraitB = new Cursor(shopItems[26], 0, 0);
                                } else if (portraitB.getSprite() != shopItems[26]) {
                                    portraitB.setSprite(shopItems[26]);
                                }
                                int portraitAnim = 0;
                                if (Actor2.charge > 0 && Actor2.charge < 14 && Actor2.grabbed != null) {
                                    portraitAnim = 30;
                                } else if (Actor2.charge >= 14 && Actor2.grabbed != null) {
                                    portraitAnim = 31;
                                }
                                portraitB.setAnimation(portraitAnim, 1);
                                portraitB.update(BaseCanvas.deltaTime);
                                portraitB.setPosition(320, 180);
                                if (portraitB.getAnimation() == 30 || portraitB.getAnimation() == 31) {
                                    portraitB.draw();
                                }
                                if (portraitC == null) {
                                    portraitC = new Cursor(shopItems[26], 0, 0);
                                } else if (portraitC.getSprite() != shopItems[26]) {
                                    portraitC.setSprite(shopItems[26]);
                                }
                                // Frame 28 or 29 is picked at random every frame. The number drawn
                                // beside it is also random, from randomInt(20, 30).
                                int i6 = 29;
                                if (BaseCanvas.randomInt(0, 2) == 1) {
                                    i6 = 28;
                                }
                                portraitC.setAnimation(i6, -1);
                                portraitC.update(BaseCanvas.deltaTime);
                                portraitC.setPosition(320, 225);
                                portraitC.draw();
                                drawNumber(gfx, BaseCanvas.randomInt(20, 30), 304, 218);
                                drawValue(gfx, 582, 255, 195, false);
                                drawValue(gfx, Actor2.power >> 1, 308, 145, true);
                                // power / 2 picks one of six frames in 20-point bands: above 100,
                                // 81 to 100, and so on down to 1 to 20. At 0 or below, no frame is
                                // drawn.
                                if (Actor2.power >> 1 > 100) {
                                    portraitA.getSprite().drawFrame(gfx, 1, 0, 320, 180, 0);
                                } else if (80 < Actor2.power >> 1 && Actor2.power >> 1 <= 100) {
                                    portraitA.getSprite().drawFrame(gfx, 2, 0, 320, 180, 0);
                                } else if (60 < Actor2.power >> 1 && Actor2.power >> 1 <= 80) {
                                    portraitA.getSprite().drawFrame(gfx, 3, 0, 320, 180, 0);
                                } else if (40 < Actor2.power >> 1 && Actor2.power >> 1 <= 60) {
                                    portraitA.getSprite().drawFrame(gfx, 4, 0, 320, 180, 0);
                                } else if (20 < Actor2.power >> 1 && Actor2.power >> 1 <= 40) {
                                    portraitA.getSprite().drawFrame(gfx, 5, 0, 320, 180, 0);
                                } else if (0 < Actor2.power >> 1 && Actor2.power >> 1 <= 20) {
                                    portraitA.getSprite().drawFrame(gfx, 6, 0, 320, 180, 0);
                                }
                                if (!autoMode && (dialog == null || dialog != null && !dialog.isBlocking()) && getMode() != 8) {
                                    gfx.setClip(0, 0, 640, 360);
                                    if (Actor2.charge >= 14) {
                                        BaseCanvas.setColor(0xFFFFFF);
                                        BaseCanvas.drawRect(271, 59, 98, 6);
                                        BaseCanvas.setColor(0xFF0000);
                                        // Shift binds looser than subtraction, so the width is
                                        // (charge - 14) * 2; charge 40 fills 52 pixels. The bar
                                        // only appears from charge 14 on.
                                        BaseCanvas.fillRect(272, 60, Actor2.charge - 14 << 1, 4);
                                    }
                                    if (portraitB.getAnimation() != 31) {
                                        images[4].setStyle(0);
                                        images[4].drawWrappedText(gfx, getLocalizedText(128), images[4].wrapText(getLocalizedText(128), 300, 250), 330, 319, 0, 4, 17);
                                    }
                                    // Prompts show while idleTicks is below 32. Once it reaches 32
                                    // it is reset to 0 here.
                                    if (idleTicks < 32) {
                                        if (hero.cue == -1 || Actor2.charge >= 14) {
                                            images[4].setStyle(0);
                                            if (BaseCanvas.frameTick % 3 == 0) {
                                                images[4].setStyle(3);
                                            } else {
                                                images[4].setStyle(0);
                                            }
                                            images[4].drawWrappedText(gfx, getLocalizedText(129), images[4].wrapText(getLocalizedText(129), 300, 250), 330, 344, 0, 4, 17);
                                        }
                                    } else {
                                        idleTicks = 0;
                                    }
                                }
                                drawBubbles(BaseCanvas.graphics);
                            } else if (coinCount2 <= 0 && coinCount == 0 && hero != null && !hero.showHelp) {
                                drawBubbles(BaseCanvas.graphics);
                            }
                            hero.drawEffects();
                            if (flashTicks > 0) {
                                if (ready) {
                                    int colorA = 0xFF0000;
                                    if ((blinkAlpha -= 10) <= 0) {
                                        blinkAlpha = 60;
                                    }
                                    int alphaB;
                                    // Shift binds looser than the arithmetic, so this is (255 *
                                    // blinkAlpha / 100) << 24. blinkAlpha drops by 10 each frame
                                    // and returns to 60 on reaching 0 or below, so it cycles 60,
                                    // 50, 40, 30, 20, 10. At 60 the alpha byte is 153 (0x99),
                                    // giving 0x99FF0000 once ORed with red.
                                    alphaB = 255 * blinkAlpha / 100 << 24;
                                    int colorC;
                                    colorC = alphaB | colorA;
                                    BaseCanvas.setArgbColor(colorC);
                                    BaseCanvas.fillTranslucent(BaseCanvas.graphics, 3, 0, 634, 3);
                                    BaseCanvas.fillTranslucent(BaseCanvas.graphics, 3, 357, 634, 3);
                                    BaseCanvas.fillTranslucent(BaseCanvas.graphics, 0, 0, 3, 360);
                                    BaseCanvas.fillTranslucent(BaseCanvas.graphics, 637, 0, 3, 360);
                                }
                                flashTicks--;
                            }
                            if (bgOffsetX > 0) {
                                int flashColor = 0x58FF0000;
                                if (flashImage == null) {
                                    // 38400 is 320 * 120 pixels, all set to translucent red
                                    // 0x58FF0000. Eight copies in a 2 by 4 grid cover 640 by 480,
                                    // more than the 360-pixel screen. The image is dropped after
                                    // drawing, so it is rebuilt on each frame while bgOffsetX
                                    // counts down.
                                    int px = 38400;
                                    int[] pixels = new int[38400];
                                    while (px > 0) {
                                        px--;
                                        pixels[px] = flashColor;
                                    }
                                    flashImage = BaseCanvas.createImage(pixels, 320, 120, true);
                                }
                                for (int i6 = 0; i6 < 2; i6++) {
                                    for (int i7 = 0; i7 < 4; i7++) {
                                        BaseCanvas.drawImage(flashImage, i6 * 320, i7 * 120, 20);
                                    }
                                }
                                flashImage = null;
                                bgOffsetX--;
                            }
                            if (bgOffsetY > 0) {
                                Actor.drawScreenFlash();
                                bgOffsetY--;
                            }
                            // lives is added every frame, so its sign sets the direction.
                            // coinCount2 grows to at most 32 pixels of black bar at top and
                            // bottom, or shrinks and stops at 0, where nothing is drawn.
                            if ((coinCount2 += lives) <= 0) {
                                coinCount2 = 0;
                            } else {
                                if (coinCount2 >= 32) {
                                    coinCount2 = 32;
                                }
                                BaseCanvas.setColor(0);
                                BaseCanvas.fillRect(0, 0, 640, coinCount2);
                                BaseCanvas.fillRect(0, 360 - coinCount2, 640, coinCount2);
                            }
                            Graphics barGraphics = BaseCanvas.graphics;
                            if (coinCount != 0) {
                                BaseCanvas.setColor(0);
                                // fadeLevel 0..16 maps to bands of 0..180 pixels at top and
                                // bottom. At 16 the two bands meet and cover the 360-pixel screen;
                                // at 8 each band is 90 pixels.
                                int band = 180 * fadeLevel / 16;
                                BaseCanvas.fillArea(barGraphics, 0, 0, 640, band);
                                BaseCanvas.fillArea(barGraphics, 0, 360 - band, 640, band);
                            }
                            // While a dialog is shown on level 8, KeyMapper is disabled.
                            if (dialog != null) {
                                dialog.draw();
                                if (levelIndex == 8) {
                                    KeyMapper.enabled = false;
                                }
                            }
                            // Full-screen text paging. keyHeld is the current text index, textEnd
                            // the last one, and hoverIndex the mode. At 0 each page waits for the
                            // key press. A positive value holds the event and counts down one per
                            // frame until it reaches 0 and waits. A negative value advances one
                            // page per frame. After the last page, all three are set to -1 and the
                            // event finishes.
                            if (keyHeld != -1 && textEnd != -1 && hoverIndex != -1 && activeEvent != null) {
                                BaseCanvas.setColor(0);
                                BaseCanvas.fillArea(BaseCanvas.graphics, 0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
                                images[4].setStyle(2);
                                String s1;
                                if (useCachedText) {
                                    s1 = getLocalizedText(keyHeld);
                                } else {
                                    s1 = labels[keyHeld];
                                }
                                short[] ss = images[4].wrapText(s1, GameSettings.screenWidth - 20, GameSettings.screenHeight - 40);
                                images[4].drawWrappedText(BaseCanvas.graphics, s1, ss, GameSettings.screenWidth >> 1, GameSettings.screenHeight >> 1, 0, 100, 3);
                                if (hoverIndex == 0) {
                                    if (isBlinkOn()) {
                                        CommandQueue.push(13, 0, 1, 0, 0);
                                    }
                                    activeEvent.hold();
                                    if (isKeyPressed(16416)) {
                                        if (keyHeld < textEnd) {
                                            keyHeld++;
                                        } else {
                                            hoverIndex = -1;
                                            textEnd = -1;
                                            keyHeld = -1;
                                            activeEvent.finish();
                                        }
                                    }
                                } else if (hoverIndex-- > 0) {
                                    activeEvent.hold();
                                } else if (hoverIndex < 0) {
                                    if (keyHeld < textEnd) {
                                        keyHeld++;
                                    } else {
                                        hoverIndex = -1;
                                        textEnd = -1;
                                        keyHeld = -1;
                                        activeEvent.finish();
                                    }
                                }
                            }
                        }
                        if (hero != null && hero.showHelp) {
                            if (!autoMode && (dialog == null || dialog != null && !dialog.isBlocking()) && getMode() != 8 && idleTicks < 32) {
                                images[4].drawWrappedText(BaseCanvas.currentGraphics(), getLocalizedText(88), images[4].wrapText(getLocalizedText(88), 200, 250), 330, 5, 0, 4, 17);
                                Sprite ln = shopItems[6];
                                Graphics graphics = BaseCanvas.currentGraphics();
                                String s1 = getLocalizedText(85);
                                int width = 0;
                                // Sums the widths of all but the last character of text 85. The
                                // icon is then drawn 10 pixels past that point, to the right of
                                // the label starting at x 90.
                                for (int i6 = 0; i6 < s1.length() - 1; i6++) {
                                    width += images[4].charWidth(s1.charAt(i6));
                                }
                                ln.drawFrame(graphics, 107, 0, 90 + width + 10, 324, 0);
                                images[4].setStyle(0);
                                images[4].drawString(BaseCanvas.currentGraphics(), getLocalizedText(85), 90, 324, 20);
                                images[4].drawWrappedText(BaseCanvas.currentGraphics(), getLocalizedText(87), images[4].wrapText(getLocalizedText(87), 150, 200), 330, 344, 0, 4, 17);
                            } else {
                                idleTicks = 0;
                            }
                            drawBubbles(BaseCanvas.currentGraphics());
                        }
                        if (hasPanels) {
                            for (int i = 0; i < frameCount; i++) {
                                if (activeSlot <= i && animFrames[0] != 5 && !Actor.panelsHidden) {
                                    menus[i].update(BaseCanvas.deltaTime);
                                    int px = panelOffsets[i];
                                    // With one panel it sits at panelX. With two, panelWidths are
                                    // scaled from a 400-wide layout to the 640-pixel screen, so
                                    // 200 becomes 320. Otherwise panelOffsets is used as is.
                                    // Panels with an index below activeSlot are not drawn.
                                    if (frameCount == 1) {
                                        px = 0;
                                    } else if (frameCount == 2) {
                                        px = panelWidths[i] * 640 / 400;
                                    }
                                    menus[i].setPosition(panelX + px, panelY2);
                                    menus[i].draw();
                                }
                            }
                        }
                        drawMessage(BaseCanvas.graphics);
                        if (activeEvent != null) {
                            ActiveEvent event = activeEvent;
                            Graphics gfx = BaseCanvas.graphics;
                            if (event.showChoice) {
                                images[4].setStyle(3);
                                // The selected option uses frame 107 with its label at y 182; the
                                // other uses frame 106 with its label at 178. Option 0 is at x
                                // 260, option 1 at x 380.
                                int i5 = 0;
                                int i6 = -2;
                                if (event.choice == 0) {
                                    i5 = 1;
                                    i6 = 2;
                                }
                                shopItems[6].drawFrame(gfx, i5 + 106, 0, 260, 180, 0);
                                images[4].drawString(gfx, getLocalizedText(6), 260, i6 + 180, 3);
                                int i7 = 0;
                                int i8 = -2;
                                if (event.choice == 1) {
                                    i7 = 1;
                                    i8 = 2;
                                }
                                shopItems[6].drawFrame(gfx, i7 + 106, 0, 380, 180, 0);
                                images[4].drawString(gfx, getLocalizedText(7), 380, i8 + 180, 3);
                            }
                        }
                        if (fadeMode != 0) {
                            Graphics gfx = BaseCanvas.graphics;
                            switch (fadeMode) {
                                case 1: {
                                    // Alpha steps by 51, so a fade takes five frames (51 * 5 =
                                    // 255). Mode 1 ends on a solid black fill and stays there with
                                    // fadeMode still 1. Mode 2 ends by clearing both fadeMode and
                                    // the alpha.
                                    if ((fadeAlpha2 += 51) < 255) {
                                        fillTint(fadeAlpha2 << 24, 160, 90, 0, 0, 640, 360);
                                        break;
                                    }
                                    if (fadeAlpha2 >= 255) {
                                        fadeAlpha2 = 255;
                                        BaseCanvas.setColor(0);
                                        BaseCanvas.fillArea(gfx, 0, 0, 640, 360);
                                    }
                                    break;
                                }
                                case 2: {
                                    fillTint((fadeAlpha2 -= 51) << 24, 160, 90, 0, 0, 640, 360);
                                    if (fadeAlpha2 <= 0) {
                                        fadeMode = 0;
                                        fadeAlpha2 = 0;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        if (inMenu) {
                            // Same ARGB form as fadeAlpha2 << 24. -1879048192 is 0x90000000, alpha
                            // 0x90 over black.
                            fillTint(-1879048192, 160, 90, 0, 0, 640, 360);
                        }
                        if (!Actor2.inCutscene || focusSprite == null) {
                            drawOverlay(BaseCanvas.currentGraphics());
                        }
                        Sprite titleSheet = images[13];
                        // lastPicked 0 sets up the banner and falls into 1. With waitTicks just
                        // set to 0, the wait ends at once and 2 is next. State 2 draws until the
                        // animation finishes, then -1 stops the banner until lastPicked is set to
                        // 0 again.
                        switch (lastPicked) {
                            case 0: {
                                statusText = getLocalizedText(104);
                                images[4].cacheText(statusText);
                                titleSprite = new Cursor(titleSheet, 0, 0);
                                titleSprite.setAnimation(33, 2);
                                titleSprite.setPosition(15, 111);
                                waitTicks = 0;
                                lastPicked = 1;
                            }
                            // falls through
                            case 1: {
                                if (waitTicks < 0) {
                                    waitTicks++;
                                } else {
                                    lastPicked = 2;
                                }
                                break;
                            }
                            case 2: {
                                if (!titleSprite.isFinished()) {
                                    titleSprite.update(BaseCanvas.deltaTime);
                                    titleSprite.draw();
                                    images[4].setStyle(0);
                                    statusText = getLocalizedText(104);
                                    images[4].drawString(BaseCanvas.graphics, statusText, 2, 130, 6);
                                    break;
                                }
                                waitTicks = 0;
                                lastPicked = -1;
                                break;
                            }
                            default:
                                break;
                        }
                        if (soundOn) {
                            BaseCanvas.setColor(0);
                            BaseCanvas.fillArea(BaseCanvas.graphics, 0, 325, 640, 35);
                        }
                        drawStatusLabel();
                        updateHud();
                    }
                    if (messageId == 3) {
                        BaseCanvas.releaseState();
                    }
                    if (messageId == 4) {
                        menuOpen = false;
                    }
                    if (messageId == 5) {
                        menuOpen = true;
                    }
                    return;
                }
                case 18: {
                    runScene(messageId);
                    return;
                }
                case 19: {
                    runAltScene(messageId);
                    return;
                }
                case 20: {
                    if (messageId == 0) {
                        setCameraState(-1, -1, false);
                        progressTarget = 0;
                        loadStep = BaseCanvas.randomInt(0, 20);
                    }
                    if (messageId == 1) {
                        // The level is loaded and state 17 is queued in the same frame. A saved
                        // game, when present, is loaded on top.
                        loadLevel(false);
                        setPendingCode(17);
                        if (hasLevelSave()) {
                            loadSavedGame();
                            return;
                        }
                    }
                    return;
                }
                case 21: {
                    dialogueState(messageId);
                    return;
                }
                case 22: {
                    titleState(messageId);
                    return;
                }
                case 23: {
                    splashState(messageId);
                    return;
                }
                case 24: {
                    testScene(messageId);
                    return;
                }
                case 25: {
                    animScene(messageId);
                    return;
                }
                case 26: {
                    if (messageId == 0) {
                        setCameraState(-1, -1, false);
                        Flags.show(getLocalizedText(12), 0);
                        hardMode = true;
                        releaseSkillSlot(0);
                        background = null;
                    }
                    // Moves to state 6 once Flags reports the menu action handled.
                    if (messageId == 1 && Flags.handleInput(readMenuAction())) {
                        setPendingCode(6);
                    }
                    if (messageId == 2) {
                        Flags.draw(BaseCanvas.graphics);
                    }
                    return;
                }
                case 27: {
                    showHint(messageId);
                    return;
                }
                default: {
                    String message = "State [" + currentState + "] is undefined. Message sent was: " + messageId;
                    break;
                }
            }
            return;
        } catch (Exception ex) {
            String errorMsg = "Exception from StateMachine messageID[" + messageId + "] and stateID[" + currentState + "]";
            return;
        }
    }
}
