import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state here is static, so every GameScreen instance shares it and a second instance
 * sees the first one's values.
 */
public final class GameScreen extends BaseCanvas implements Listener {
  static boolean ready = true;
  private static boolean loading;
  static Actor2 hero;
  public static Actor focusEntity;
  static boolean heroInView;
  static boolean characterInView;
  static boolean focusInView;
  static int posX;
  static int posY;
  static int frameCounter;
  static int velY;
  static int currentMode;
  static Actor lastFocus;
  static Actor previousFocus;
  public static Body activeCharacter;
  public static Actor focusSprite;
  public static DialogueBox dialog;
  public static Actor activeUnit;
  private static int previousState;
  public static int currentState;
  private static int pendingState;
  private static boolean statePending;
  private static boolean stateEntered;
  private static int stateTicks;
  private static int stateTime;
  public static int autoScrollSpeed = 0;
  /**
   * Only the outer array of 20 is created here. Each row stays null until it is filled, so reading
   * a row before then throws NullPointerException.
   */
  public static int[][] backdropZones = new int[20][];
  public static int backdropZoneCount;
  private static Image backdrop = null;
  private static int lastLightTime = 0;
  private static int menuTimer;
  private static boolean menuOpen;
  public static Image[] images;
  public static Sprite[] sprites;
  public static Cursor selector;
  private static Cursor cursorLeft;
  private static Cursor cursorRight;
  public static Cursor mover;
  public static Sprite[] frames;
  private static String currentText;
  private static int fadeDirection;
  private static long fadeTime;
  private static short[] textLayout;
  private static boolean needsRepaint;
  public static int idleTicks = 0;
  private static int pendingSoundDelay = 0;
  private static int pendingSound = -1;
  private static int loadSequence;
  private static int targetState;
  private static int loadStep;
  private static int loadStepTotal;
  private static boolean loaded;
  private static boolean sceneReady;
  /**
   * There are 52 entries, all 0 until they are filled.
   */
  private static int[] spriteNeeded = new int[52];
  /**
   * There are 24 entries, ranging from -1 to 47. A lookup can yield -1, which throws if used
   * directly as an array index, so check the result first.
   */
  public static final int[] typeSprites = { 0, 1, -1, -1, -1, 22, 3, 4, 0, 6, -1, 24, 9, -1, 36, -1, 8, 28, -1, -1, 17, 32,
      38, 47 };
  /**
   * The third column holds each of 0 to 10 exactly once across the 11 rows. Every first-column
   * value (0, 1, 17, 22, 32, 36) also occurs in typeSprites.
   */
  private static int[][] spriteMap = { { 0, 0, 0 }, { 0, 1, 1 }, { 0, 2, 2 }, { 0, 3, 3 }, { 22, 0, 4 }, { 22, 1, 5 }, { 32, 0, 6 },
      { 1, 0, 7 }, { 1, 1, 8 }, { 17, 0, 10 }, { 36, 0, 9 } };
  public static final int[] type3Sprites = { 2 };
  public static final int[] fixedIds = { 0, 36 };
  public static final int[] type0Sprites = { 0, 32, 31 };
  public static final int[] type4Sprites;
  public static final int[] type15Sprites;
  public static String[] levelStrings;
  private static int savedTileX;
  private static int lastSelection;
  private static boolean pendingRedraw;
  public static int fadeAction;
  private static int returnState;
  private static int[] mainMenuIds;
  public static final int[] pauseMenuIds;
  public static final int[] subMenuIds;
  public static final int[] soundMenuIds;
  public static final int[] modeMenuIds;
  public static final int[] optionsMenuIds;
  private static int[] slotStates;
  public static boolean dialogShown;
  private static boolean dialogAnswered;
  private static int dialogKind;
  public static int dialogTextId;
  private static String titleText;
  public static int dialogChoice;
  private static boolean dialogCancelable;
  private static int dialogLineCount;
  private static boolean firstRun;
  private static int dialogHeight;
  private static int panelStep;
  private static int dialogSlide;
  private static int dialogTop;
  private static byte[] progressRecord;
  private static byte[] levelSave;
  public static boolean vibrationOn;
  static boolean introSkipped;
  static boolean hardMode;
  public static boolean hasProgress;
  private static int introFinished;
  private static Cursor hudButton;
  private static int pageNumber;
  private static int pageCount;
  private static int linesPerPage;
  private static int pageOffset;
  private static int[] textLineCounts;
  private static int pageTextIndex;
  private static boolean hasCheckpoint;
  private static int scrollSpeed;
  private static int scrollLineCount;
  public static boolean flipPending;
  private static boolean exitRequested;
  public static boolean draggingUp;
  public static boolean draggingDown;
  private Background background;
  private static int subState;
  private static int selectCooldown;
  private static int prevSelect;
  private static int nextSelect;
  private static Cursor leftArrow;
  private static Cursor rightArrow;
  public static boolean quitPending;
  private static int continueLevel;
  public static final int[] buttonMap;
  public static int selectedLevel;
  private static Image cachedImage;
  private static int[] levelOrder;
  private static boolean[] levelDone;
  private static int waitFrames;
  private static int waitLimit;
  private static int[] levelStars;
  private static int[] starFlags;
  private static int starCount;
  private static int[] runStars;
  public static int currentLevel;
  public static int targetLevel;
  public static boolean endingShown;
  public static int[] mapInfo;
  private static byte[] tileStates;
  private static byte[] levelData;
  private static Sprite[] tileSheets;
  public static final int[] stageKinds;
  public static boolean hasMenu;
  private static int[] activeIndices;
  private static String[] stagePaths;
  private static int confirmSoundDelay;
  public static int cameraMode;
  public static int viewX;
  public static int viewY;
  private static int tickCount;
  private static int frameTicks;
  private static int parallaxX;
  public static int parallaxY;
  public static int parallaxSpeed;
  private static int tickBase;
  private static int spawnTicks;
  private static int spawnIndex;
  public static int[] viewBounds;
  public static int[] activeArea;
  public static int[] boundOverrides;
  private static int previousMode;
  private static Actor targetEntity;
  private static int followSpeed;
  private static int shakeTicks;
  private static int shakeDx;
  private static int shakeDy;
  private static int boundLeft;
  private static int boundTop;
  private static int boundRight;
  private static int boundBottom;
  static int cameraCenterX;
  static int cameraCenterY;
  public static int followTicks;
  public static int shotCount;
  public static Actor[] shots;
  public static int tileMarkerCount;
  public static int pickupEffectCount;
  public static int spawnOffset;
  public static int spawnLimit;
  public static int spawnCountA;
  public static int spawnCountB;
  public static int allSpriteCount;
  public static Actor[] allSprites;
  public static int entityCount;
  public static Actor[] entities;
  public static int bottomCount;
  public static Actor[] bottomSprites;
  static boolean autoMode;
  private static Cursor targetMarker;
  private static int markerTargetId;
  static int cursorHoldTicks;
  public static boolean hasRemovedActors;
  private static int[] frameActorIndices;
  private static int frameActorCount;
  private static int previousHeldKey;
  private static int ticksSinceKeyChange;
  private static int currentHeldKey;
  static int fullTextId;
  static int lastFullTextId;
  static int fullTextMode;
  static boolean useCachedText;
  private static int bandLevel;
  public static int bandMode;
  private static int blinkAlpha;
  public static int flashTicks;
  private static Image flashImage;
  private static int overlayFlashTicks;
  private static int screenFlashTicks;
  public static int progressValue;
  public static int cueIndex;
  private static int progressStart;
  private static boolean progressDone;
  public static boolean repeatEnabled;
  public static int speedDivisor;
  private static int fadeColor;
  public static int fadeAlpha;
  private static int textIndex;
  private static int textSpeed;
  private static String dialogText;
  private static int textWidth;
  private static int holdCounter;
  private static int holdFrames;
  public static byte[][][] frameData;
  public static short[] frameDurations;
  public static ActiveEvent activeEvent;
  private static int[] extraLengths;
  private static int itemMode;
  public static int itemSlotCount;
  public static int[] itemPosX;
  private static int[] itemPosY;
  private static byte[] itemKind;
  private static int[] itemSpeeds;
  private static int unlockMask;
  public static int letterboxHeight;
  private static int letterboxStep;
  public static int fadeMode;
  public static int blackAlpha;
  static Cursor cursorSprite;
  private static Cursor portraitA;
  private static Cursor portraitB;
  private static Cursor portraitC;
  private static int maxTrails;
  private static int[][] trails;
  private static int trailCount;
  private static boolean fadeShrinking;
  public static boolean fadeRunning;
  private static int fadeStepWidth;
  private static int fadeClock;
  public static int fadeWidth;
  private static int tintArgb;
  private static int tintTileArgb;
  private static Image tintTile;
  private static int fadeSteps;
  static int[] bubbleSprite;
  static int[] bubbleValue;
  static int[] bubbleY;
  private static int[] bubbleAlpha;
  static int[] bubbleLife;
  static int[] bubbleTimer;
  private static Cursor messageBox;
  private static String messageText;
  private static int activeSlot;
  static int bannerState;
  private static int furthestStage;
  private static int[] menuIds;
  static int[] levelStats;
  private static Cursor optionC;
  private static Cursor arrow;
  private static Cursor markerLeft;
  private static Cursor markerRight;
  private static int progressScale;
  private static int introPhase;
  private static boolean confirmed;
  private static int starsToShow;
  private static int starIndex;
  private static int[] pixelMap;
  static int pixelMapWidth;
  static int pixelMapHeight;
  static int slotCount;
  public static int[] slotSymbols;
  public static boolean slotsActive;
  private static Cursor[] slotCursors;
  private static int slotIndex;
  private static int menuTarget;
  private static int menuDelay;
  private static int[] panelOffsets;
  private static int[] buttonOffsets;
  private static int[] messageParams;
  private static String statusText;
  static Cursor promptCursor;
  private static int[] cacheRowSizes;
  public static boolean musicOn;
  public static boolean soundEffectsOn;
  private static int[] levelTracks;
  private static int levelTime;
  private static int levelTrackIndex;
  private static byte[] soundPriorities;
  private static int[] soundLengths;
  private static int soundRepeatTicks;
  private static int sound25RepeatTicks;
  private static int lastSound;
  private static int lastSoundLoops;
  public static KeyMapper keys;
  public static boolean hasSkipped;
  public static boolean hasSaved;
  public static boolean hasLoaded;
  public static boolean pointerIdle;
  private static boolean advanceRequested;
  public static boolean longPressActive;
  public static boolean longPressLeft;
  public static boolean longPressRight;
  /** The menu cell KeyMapper last selected and the one under the pointer; -1 for none. */
  public static int selectedItem = -1;
  public static int highlightedItem = -1;
  private static int blinkCounter;
  private static int introStep;
  private static boolean initialized;
  public static boolean finished;
  private static String currentPack;
  private static int[] deferredDefault;
  private static int[] deferred12;
  private static int[] deferred7;
  private static int[] deferred8;
  private static int[] deferred9;
  private static int[] deferred10;
  private static int[] deferred11;
  private static int[] deferred6;
  private static int[] deferred22;
  private static int[] deferred24;
  static boolean drawEnabled;
  static boolean redrawAll;

  static {
    // Runs once when the class is initialized, in textual order with the field initializers above.
    // Each blank final (type4Sprites, type15Sprites, mainMenuIds' neighbours pauseMenuIds, subMenuIds,
    // soundMenuIds, modeMenuIds, optionsMenuIds, buttonMap, stageKinds) must be assigned exactly once in this
    // block.
    type4Sprites = new int[] { 14, 5, 12, 21, 19, 20, 23, 29, 33, 37, 16, 39, 40, 41, 43, 44, 45, 36, 8, 49, 51 };
    type15Sprites = new int[] { 13, 15, 25, 30, 34, 35, 0, 42, 48 };
    levelStrings = null;
    savedTileX = -1;
    lastSelection = -1;
    pendingRedraw = false;
    mainMenuIds = new int[] { 37, 50, 39, 19, 40, 41, 42, 44, 43 };
    pauseMenuIds = new int[] { 51, 52, 40, 41, 38, 43 };
    subMenuIds = new int[] { 10, 11 };
    soundMenuIds = new int[] { 183, 184 };
    modeMenuIds = new int[] { 31, 32, 33 };
    optionsMenuIds = new int[] { 9, 47, 30, 46 };
    // All nine slots start at -1, which no non-negative index can equal.
    slotStates = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    firstRun = true;
    progressRecord = null;
    introSkipped = false;
    hardMode = false;
    introFinished = 0;
    linesPerPage = 8;
    hasCheckpoint = false;
    scrollSpeed = 3;
    scrollLineCount = 0;
    flipPending = false;
    exitRequested = false;
    draggingUp = false;
    draggingDown = false;
    subState = 0;
    selectCooldown = 0;
    prevSelect = 1;
    nextSelect = 2;
    quitPending = false;
    continueLevel = 0;
    buttonMap = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    levelOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    // levelDone runs parallel to levelOrder. Both hold 10 entries, and only the first entry starts
    // true.
    levelDone = new boolean[] { true, false, false, false, false, false, false, false, false, false };
    waitFrames = 0;
    waitLimit = 8;
    // buttonMap is assigned a few lines above, so levelStars gets 9 slots and starFlags 9 * 3 = 27.
    // Moving these lines above that assignment would not compile, because a blank final cannot be
    // read before it is assigned.
    levelStars = new int[buttonMap.length];
    starFlags = new int[buttonMap.length * 3];
    starCount = 0;
    runStars = new int[3];
    currentLevel = 0;
    targetLevel = 0;
    endingShown = false;
    // There are nine entries, the same length as buttonMap, type15Sprites, mainMenuIds, slotStates,
    // activeIndices and levelStats. If any of these are indexed with the same index, keep their
    // lengths equal.
    stageKinds = new int[] { 0, 0, 1, 1, 2, 1, 3, 4, 4 };
    hasMenu = true;
    activeIndices = new int[] { 1, 1, 0, 0, 0, 0, 0, 1, 1 };
    // There are 18 entries, two pack paths for each of the nine levels.
    stagePaths = new String[] { "/7", "/13", "/7", "/14", "/8", "/15", "/8", "/16", "/9", "/17", "/8", "/18", "/10", "/19",
        "/11", "/20", "/11", "/21" };
    confirmSoundDelay = -1;
    cameraMode = 1;
    viewX = 0;
    viewY = 0;
    tickCount = 0;
    frameTicks = 0;
    parallaxX = 0;
    parallaxY = 0;
    parallaxSpeed = 4;
    tickBase = 0;
    spawnTicks = 0;
    spawnIndex = 0;
    viewBounds = new int[4];
    activeArea = new int[4];
    boundOverrides = new int[4];
    previousMode = 15;
    targetEntity = null;
    followSpeed = 16;
    shakeTicks = 0;
    shakeDx = 0;
    shakeDy = 0;
    boundLeft = 0;
    boundTop = 0;
    boundRight = 0;
    boundBottom = 0;
    cameraCenterX = 0;
    cameraCenterY = 0;
    followTicks = 0;
    shotCount = 0;
    shots = new Actor[30];
    tileMarkerCount = 0;
    pickupEffectCount = 0;
    spawnOffset = 0;
    spawnLimit = 20;
    spawnCountA = 0;
    spawnCountB = 0;
    allSpriteCount = 0;
    // These are fixed capacities: allSprites 1500, entities 200, bottomSprites 450 and shots 30.
    // The counters declared beside them start at 0. Storing at an index equal to an array's length
    // throws ArrayIndexOutOfBoundsException, so each count must stay below its array's length.
    allSprites = new Actor[1500];
    entityCount = 0;
    entities = new Actor[200];
    bottomCount = 0;
    bottomSprites = new Actor[450];
    autoMode = false;
    targetMarker = null;
    // markerTargetId, cursorHoldTicks, fullTextId, lastFullTextId and fullTextMode all start at -1. That value lies
    // outside any array's index range.
    markerTargetId = -1;
    cursorHoldTicks = -1;
    hasRemovedActors = false;
    frameActorIndices = new int[500];
    fullTextId = -1;
    lastFullTextId = -1;
    fullTextMode = -1;
    useCachedText = false;
    bandLevel = 0;
    bandMode = 0;
    blinkAlpha = 60;
    flashTicks = 0;
    progressValue = 0;
    cueIndex = 100;
    progressStart = 50;
    // progressDone starts true, alongside progressStart at 50 and progressScale at 100.
    progressDone = true;
    repeatEnabled = false;
    // speedDivisor starts at 1, while autoScrollSpeed is declared with 0.
    speedDivisor = 1;
    // 16777215 is 0xFFFFFF, which is white in 24-bit RGB.
    fadeColor = 16777215;
    fadeAlpha = 0;
    textIndex = 0;
    textSpeed = 2;
    holdCounter = 0;
    holdFrames = 0;
    extraLengths = new int[] { 6, 6, 9, 2, 4, 4, 4, 4, 4, 6, 4, 2, 7, 2 };
    itemMode = -1;
    itemSlotCount = 0;
    itemPosX = null;
    itemPosY = null;
    itemKind = null;
    itemSpeeds = null;
    unlockMask = 0;
    letterboxHeight = 0;
    letterboxStep = 0;
    fadeMode = 0;
    blackAlpha = 0;
    maxTrails = 5;
    fadeShrinking = false;
    fadeRunning = false;
    fadeStepWidth = 0;
    fadeClock = 0;
    fadeWidth = 0;
    tintArgb = 0;
    tintTileArgb = 0;
    fadeSteps = 0;
    bannerState = -1;
    furthestStage = 1;
    levelStats = new int[9];
    progressScale = 100;
    introPhase = 0;
    confirmed = false;
    starsToShow = 0;
    starIndex = 0;
    pixelMap = null;
    pixelMapWidth = 0;
    pixelMapHeight = 0;
    slotCount = 3;
    slotSymbols = new int[3];
    slotsActive = false;
    slotIndex = 0;
    menuTarget = 0;
    menuDelay = 0;
    // There are three offsets, one per entry of slotSymbols. The middle one is 0 and the outer
    // two sit 60 either side of it.
    panelOffsets = new int[] { -60, 0, 60 };
    // There are two offsets, symmetric at 35 either side of centre.
    buttonOffsets = new int[] { -35, 35 };
    statusText = null;
    cacheRowSizes = new int[] { 150, 100 };
    musicOn = true;
    soundEffectsOn = true;
    levelTracks = new int[] { 1, 2, 3, 4, 5 };
    levelTime = 0;
    levelTrackIndex = -1;
    soundRepeatTicks = 0;
    sound25RepeatTicks = 0;
    // lastSound and lastSoundLoops start at -1, while soundRepeatTicks and sound25RepeatTicks start at 0.
    lastSound = -1;
    lastSoundLoops = -1;
    hasSkipped = false;
    hasSaved = false;
    hasLoaded = false;
    pointerIdle = false;
    advanceRequested = false;
    longPressActive = false;
    longPressLeft = false;
    longPressRight = false;
    blinkCounter = 0;
    introStep = 0;
    // initialized is already true once the class is loaded, before any instance exists.
    initialized = true;
    finished = false;
    currentPack = "";
    deferredDefault = new int[0];
    deferred12 = new int[0];
    deferred7 = new int[0];
    deferred8 = new int[0];
    deferred9 = new int[0];
    deferred10 = new int[0];
    deferred11 = new int[0];
    deferred6 = new int[0];
    deferred22 = new int[0];
    // deferred24 is the only array in this group created non-empty. The other deferred arrays
    // above have length 0, so writing any element needs a new array first.
    deferred24 = new int[] { 3, 9 };
    drawEnabled = true;
    redrawAll = false;
  }

  // -1 leaves the current state untouched
  private static void requestState(int nextState) {
    // BaseCanvas.resetInput runs before the -1 check, so it happens on every call, including the
    // one that changes nothing else.
    BaseCanvas.resetInput();
    if (nextState == -1) {
      return;
    }
    // Any value other than -1, including other negative values, is stored in pendingState and raises
    // statePending. currentState is not written by this method.
    pendingState = nextState;
    statePending = true;
  }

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
                        BaseCanvas.loadTextTable("/4", 0, 1);
                        BaseCanvas.setEncoding("UTF-8");
                        images = new Image[1];
                        sprites = new Sprite[17];
                        musicOn = false;
                        soundEffectsOn = false;
                        vibrationOn = false;
                        menuOpen = false;
                        menuTimer = 0;
                        Sprite.initCache(cacheRowSizes.length);
                        for (int i = 0; i < cacheRowSizes.length; i++) {
                            Sprite.initCacheRow(i, cacheRowSizes[i]);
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
                        requestState(2);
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
                        if (sprites[0] == null) {
                            BaseCanvas.openPack("/12");
                            currentPack = "/12";
                            sprites[0] = loadSprite(0, 1, true, true);
                            sprites[15] = loadSprite(2, 1, true, true);
                            BaseCanvas.closePack();
                        }
                        needsRepaint = true;
                        BaseCanvas.loadTextTable("/4", 0, 1);
                        currentLevel = 0;
                        targetLevel = 0;
                        loadStep = 0;
                        loadStepTotal = 0;
                    }
                    if (messageId == 1) {
                        // After stateTime passes 5000, this state moves to loading (state 4)
                        // with target state 3 and load profile 0.
                        if (stateTime > 5000) {
                            targetState = 3;
                            loadSequence = 0;
                            requestState(4);
                        }
                    }
                    if (messageId == 2) {
                        BaseCanvas.setColor(0);
                        BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                        sprites[0].drawFrame(BaseCanvas.graphics, 0, 0, 320, 180, 0);
                        sprites[0].drawFrame(BaseCanvas.graphics, 2, 0, 320, 180, 0);
                    }
                    if (messageId == 3) {
                        loadStep = 0;
                        // Image 0 is dropped on leaving, so entering this state again reloads it.
                        sprites[0] = null;
                        currentLevel = 0;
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
                        setSoftKeys(-1, -1, false);
                        sceneReady = false;
                        loaded = true;
                        loadStep = 0;
                        // loadSequence 0, 1 and 2 give a bar of 18, 72 and 4 load steps. It also
                        // decides below whether the background image or a plain black fill is
                        // drawn behind the bar.
                        switch (loadSequence) {
                            case 0: {
                                loadStepTotal = 18;
                                break;
                            }
                            case 1: {
                                loadStepTotal = 72;
                                break;
                            }
                            case 2: {
                                loadStepTotal = 4;
                                break;
                            }
                            default:
                                break;
                        }
                        // The save buffer is reset for every target state except 3.
                        if (targetState != 3) {
                            resetSaveBuffer();
                        }
                        if (sprites[4] != null) {
                            sprites[4].setPalette(0);
                        }
                        // For target 17, the level text is fetched by currentLevel, from text 89
                        // onward, and wrapped to 560 pixels once here. A null text becomes "", so
                        // wrapping always gets a string.
                        if (targetState == 17) {
                            currentText = getLocalizedText(89 + currentLevel);
                            if (currentText == null) {
                                currentText = "";
                            }
                            textLayout = sprites[4].wrapText(currentText, 560, 0);
                        }
                        if (loadSequence != 0 && targetState != 6) {
                            if (sprites[1] == null) {
                                BaseCanvas.openPack("/12");
                                currentPack = "/12";
                                sprites[1] = loadSprite(1, 1, true, true);
                                BaseCanvas.closePack();
                            }
                            sprites[1].drawFrame(BaseCanvas.graphics, 1, 0, 320, 180, 0);
                        }
                        if (targetState == 17) {
                            cachedImage = null;
                        }
                        loading = true;
                    }
                    if (messageId == 3) {
                        loadSequence = 3;
                        cachedImage = null;
                    }
                    if (messageId == 1) {
                        if (targetState == 17 && sceneReady && isAnyKeyPressed(16416)) {
                            playSound(12);
                            // targetState holds the state to enter once loading ends, and it is set
                            // to -1 after use. For 17 the state changes only after the scene is
                            // ready and the key is pressed. For any other value it changes as soon
                            // as loaded and sceneReady are both set.
                            requestState(targetState);
                            targetState = -1;
                        }
                        if (!sceneReady) {
                            runLoadStep();
                        }
                        if (loaded && sceneReady) {
                            if (targetState != 17) {
                                requestState(targetState);
                                targetState = -1;
                            }
                            loaded = false;
                        }
                        // The pause notification is only sent when the target state is not 17.
                        if (BaseCanvas.isKeyDown(BaseCanvas.KEY_SOFT_RIGHT) && targetState != 17) {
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
                            if (loadSequence == 0 || loadSequence == 2) {
                                BaseCanvas.setColor(0);
                                BaseCanvas.fillRect(0, 0, 640, 360);
                            } else if (sprites[1] != null) {
                                sprites[1].drawFrame(BaseCanvas.graphics, 1, 0, 320, 180, 0);
                            }
                            if (targetState != 17) {
                                loading = false;
                            }
                        }
                        int barWidth;
                        // Multiplies before dividing so the fraction survives integer math.
                        // loadStep 9 of loadStepTotal 18 gives 640 * 9 / 18 = 320 pixels, where 9
                        // / 18 first would give 0. The result is clamped so a loadStep above
                        // loadStepTotal never draws past the 640-pixel edge.
                        barWidth = 640 * loadStep / loadStepTotal;
                        if (barWidth > 640) {
                            barWidth = 640;
                        }
                        if (sprites[5] != null) {
                            if (targetState == 17) {
                                if (loading || BaseCanvas.interrupted || sceneReady) {
                                    sprites[4].drawWrapped(BaseCanvas.graphics, currentText, textLayout, 320, 180, 0, 100, Graphics.HCENTER | Graphics.VCENTER);
                                    loading = false;
                                }
                                if (sceneReady) {
                                    if (isBlinkOn()) {
                                        BaseCanvas.setClip(0, 0, 640, 360);
                                        loading = false;
                                        sprites[5].setPalette(3);
                                        sprites[5].drawString(BaseCanvas.graphics, getLocalizedText(13), 320, 323, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                    // This break leaves the whole state switch, not only the if.
                                    // Once the level text is waiting for its key press, the
                                    // progress bar and the completion check below are skipped, and
                                    // the handler ends at the return after the switch.
                                    break;
                                }
                                sprites[5].drawString(BaseCanvas.graphics, getLocalizedText(12), 10, 5, Graphics.TOP | Graphics.LEFT);
                            } else if (getLocalizedText(12) != null && !sceneReady) {
                                sprites[5].drawString(BaseCanvas.graphics, getLocalizedText(12), 320, 323, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        if (!sceneReady) {
                            if (ready) {
                                // The bar is built from 8-pixel tiles placed at t * 8, so widths
                                // round down to a multiple of 8. A 325-pixel bar draws 40 tiles,
                                // ending at x = 320.
                                int tiles = barWidth / 8;
                                for (int t = 0; t < tiles; t++) {
                                    sprites[15].drawFrame(BaseCanvas.graphics, 0, 0, 0 + (t << 3), 336, 0);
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
                        if (!sceneReady && loadStep >= loadStepTotal) {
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
                        setSoftKeys(-3, -2, false);
                        initBubbles();
                        loadSequence = 3;
                        if (previousState == 4 || hasCheckpoint) {
                            // A random entry of levelTracks is started when previousState is 4 or
                            // hasCheckpoint is set. hasCheckpoint is cleared just after, so one checkpoint
                            // triggers this once.
                            levelTrackIndex = BaseCanvas.randomInt(0, levelTracks.length - 1);
                            playSound(levelTracks[levelTrackIndex], 1);
                            levelTime = 0;
                            clearMessage();
                            Actor.levelLocked = false;
                            Actor.levelCleared = false;
                            Actor.levelTriggered = false;
                        }
                        if (hasCheckpoint) {
                            hasCheckpoint = false;
                        }
                        continueLevel = currentLevel;
                        CommandQueue.shownTexts[0] = 0;
                        // Java uses only the low 5 bits of an int shift count. activeIndices values must
                        // stay in 0..31 for each item to own a distinct bit of unlockMask.
                        unlockMask |= 1 << activeIndices[currentLevel];
                    }
                    if (messageId == 1) {
                        levelTime += BaseCanvas.frameDelta;
                        update: {
                            if (dialog != null) {
                                dialog.update();
                                if (isAnyKeyPressed(65536)) {
                                    if (activeEvent != null && activeEvent.started) {
                                        if (activeEvent.skippable) {
                                            playSound(21);
                                            activeEvent.finish();
                                            activeEvent.skipped = true;
                                            dialog.reset();
                                            DialogueBox.clearPortraits();
                                            dialog = null;
                                            // Leaving the labelled block skips every actor, event
                                            // and fade update for this frame. The menu key check
                                            // and the levelStats[0] update after the block still run.
                                            break update;
                                        }
                                    }
                                }
                                if (!dialog.isActive()) {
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
                            updateCamera();
                            Actor2.inputEnabled = true;
                            Actor2.moveEnabled = true;
                            if (hero != null) {
                                if (hero.isAlive()) {
                                    hero.updateStep(1);
                                    hero.updateStep(0);
                                    hero.updateStep(2);
                                    hero.updateBox();
                                    heroInView = rectsOverlap(hero.hitBox, viewBounds);
                                }
                            }
                            if (activeCharacter != null) {
                                if (activeCharacter.isAlive()) {
                                    activeCharacter.updateStep(0);
                                    activeCharacter.updateStep(1);
                                    activeCharacter.updateBox();
                                    characterInView = rectInside(activeCharacter.hitBox, viewBounds);
                                }
                            }
                            if (focusSprite != null) {
                                if (focusSprite.isAlive()) {
                                    focusSprite.updateStep(0);
                                    focusSprite.updateStep(1);
                                    focusSprite.updateBox();
                                    focusInView = rectsOverlap(focusSprite.hitBox, viewBounds);
                                }
                            }
                            entityCount = 0;
                            bottomCount = 0;
                            shotCount = 0;
                            Actor.resetCounters();
                            removeDeadActors();
                            // collect the sprites that take part in this frame
                            frameActorCount = 0;
                            for (int i = 0; i < allSpriteCount; i++) {
                                Actor actor = allSprites[i];
                                if ((actor.isInActiveArea() || actor.type == 104 || actor.type == 100 || actor.type == 101 || actor.type == 102
                                        || actor.type == 103 || actor.type == 105 || actor.type == 106 || actor.type == 107
                                        || actor.type == 108 || actor.type == 109 || actor.type == 2 || actor.type == 8
                                        || actor.type == 0 || actor.type == 23 || actor.type == 6 || actor.type == 21
                                        || actor.type == 22 || actor.type == 18 || actor.type == 9) && frameActorCount < 500) {
                                    // At most 500 sprites take part in a frame. The listed types
                                    // join even when isInActiveArea() is false.
                                    frameActorIndices[frameActorCount++] = i;
                                }
                            }
                            entityCount = 0;
                            bottomCount = 0;
                            shotCount = 0;
                            Actor.resetCounters();
                            trailCount = 0;
                            removeDeadActors();
                            int cooldownClaimed = 0;
                            for (int i = 0; i < frameActorCount; i++) {
                                int index = frameActorIndices[i];
                                Actor actor = allSprites[index];
                                actor.updateStep(3);
                                if (actor.type == 2) {
                                    // Type 2 sprites also go into the shots list, capped at 30
                                    // entries (indices 0 to 29). shots are updated in their own
                                    // loop below.
                                    if (shotCount <= 29) {
                                        insertActor(shots, actor, shotCount, shotCount);
                                        shotCount++;
                                    }
                                }
                                if (isBlocking(actor)) {
                                    // Only the first in-view, live, unpinned type 1 sprite in a
                                    // frame claims the hit cooldown, by setting cooldownClaimed to 1. If
                                    // none claims it, hitCooldown counts down by one per frame
                                    // below and stops at 0.
                                    if (Actor.hitCooldown > 0 && cooldownClaimed == 0) {
                                        if (actor.type == 1 && actor.isAlive()) {
                                            if (!Actor.isPinned(actor)) {
                                                cooldownClaimed = 1;
                                                if (actor.type == 1 && actor.canRespawn() && actor.animation != null) {
                                                    if (actor.animation.getAnimation() == 44) {
                                                        actor.resetState();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Entities are kept in drawing order. A new one goes to the
                                    // slot of the first listed entity it sorts before, otherwise at
                                    // the end. The list holds at most 199, and further in-view
                                    // sprites get no entry in the draw list this frame.
                                    if (entityCount < 199) {
                                        int k = 0;
                                        while (k < entityCount) {
                                            if (isBefore(actor, entities[k])) {
                                                insertActor(entities, actor, k, entityCount);
                                                entityCount++;
                                                break;
                                            }
                                            k++;
                                        }
                                        if (k == entityCount) {
                                            insertActor(entities, actor, entityCount, entityCount);
                                            entityCount++;
                                        }
                                    }
                                } else {
                                    if (actor.type == 1 && actor.isAlive() && !actor.isDying() && actor.canRespawn()) {
                                        if (Actor.isPinned(actor)) {
                                            actor.resetState();
                                        } else {
                                            // bring the sprite back in at the nearer screen edge
                                            int spawnX = Cursor.scrollX(1);
                                            int spawnY = actor.y;
                                            // Positions are in 1/256 pixel, so the camera's pixel
                                            // X is shifted left by 8 before the comparison. A
                                            // sprite left of the camera re-enters 20 pixels right
                                            // of layer 1's scroll position. Any other sprite
                                            // re-enters at 620, 20 pixels in from the right of the
                                            // 640-pixel view. spawnX is shifted back to 1/256
                                            // units for setState.
                                            if (actor.x < viewX << 8) {
                                                spawnX += 20;
                                            } else {
                                                spawnX += 620;
                                            }
                                            actor.setState(44, spawnX << 8, spawnY);
                                            actor.activate();
                                        }
                                    }
                                }
                                if (isInteractable(actor)) {
                                    if (bottomCount < 449) {
                                        // Type 103, and type 7 whose params[1] is 18, are placed
                                        // at index 0 of the bottom list instead of at the end. At
                                        // most 449 entries are kept.
                                        if (actor.type != 103 && (actor.type != 7 || actor.params[1] != 18)) {
                                            insertActor(bottomSprites, actor, bottomCount, bottomCount);
                                        } else {
                                            insertActor(bottomSprites, actor, 0, bottomCount);
                                        }
                                        bottomCount++;
                                    }
                                }
                            }
                            if (cooldownClaimed == 0) {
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
                                    releaseKeys(16416);
                                    releaseKeys(32768);
                                    releaseKeys(65536);
                                } else if (activeEvent.skipped) {
                                    // A skipped event is run to its end within this frame by
                                    // stepping until isDone, and then its state is reset. In both
                                    // endings the same three inputs are cleared.
                                    while (!activeEvent.isDone()) {
                                        activeEvent.step();
                                    }
                                    resetEventState();
                                    activeEvent = null;
                                    releaseKeys(16416);
                                    releaseKeys(32768);
                                    releaseKeys(65536);
                                }
                            }
                            for (int i = 0; i < shotCount; i++) {
                                shots[i].update(autoMode);
                            }
                            for (int i = 0; i < bottomCount; i++) {
                                // When ready is false, gore sprites are removed rather than
                                // updated. Sprites flagged 0x80 go to Actor.updateFlagged, except
                                // type 1 ones whose hitBox no longer meets viewBounds: those lose the
                                // flag, are removed, and force a full redraw.
                                if (!ready && bottomSprites[i].isGore()) {
                                    bottomSprites[i].remove();
                                } else if ((bottomSprites[i].flags & 0x80) != 0) {
                                    if (bottomSprites[i].type == 1 && !rectsOverlap(bottomSprites[i].hitBox, viewBounds)) {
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
                            // bandMode 1 narrows the bands one step per frame and resets
                            // bandMode to 0 when they are gone. bandMode 2 widens them up to 16
                            // and holds there.
                            switch (bandMode) {
                                case 1: {
                                    if (--bandLevel <= 0) {
                                        bandLevel = 0;
                                        bandMode = 0;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (++bandLevel >= 16) {
                                        bandLevel = 16;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // && binds tighter than ||. The menu opens on that key press at any time,
                        // but on an interruption only while menuOpen is false.
                        if (isAnyKeyPressed(32768) || BaseCanvas.interrupted && !menuOpen) {
                            stopSound();
                            playSound(21);
                            menuOpen = true;
                            requestState(12);
                        }
                        if (activeEvent == null) {
                            // levelStats[0] only advances while no event is active.
                            levelStats[0] += BaseCanvas.scale(BaseCanvas.frameDelta, 100);
                        }
                    }
                    if (messageId == 2) {
                        BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                        boolean fullRedraw = Actor.redrawAll || Actor.needsRedraw();
                        Actor.redrawAll = false;
                        if (fullRedraw) {
                            // On stages that keep layer 0, layers 0 to 2 are invalidated, or only 0 and 1
                            // on level six. Stages where skipsLayerZero holds skip layer 0, both here and in the
                            // updateLayer loop below.
                            if (!skipsLayerZero(stageKinds[currentLevel])) {
                                Cursor.invalidateLayer(0);
                                if (isLevelSix()) {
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
                        int firstLayer = (skipsLayerZero(stageKinds[currentLevel])) ? 1 : 0;
                        for (int i = firstLayer; i < 4; i++) {
                            Cursor.updateLayer(i);
                        }
                        Actor.updateParticles();
                        if (!skipsLayerZero(stageKinds[currentLevel])) {
                            Cursor.drawLayer(null, 0);
                            if (!isLevelSix()) {
                                Cursor.drawLayer(null, 1);
                                Cursor.drawLayer(BaseCanvas.graphics, 2);
                            } else {
                                Cursor.drawLayer(BaseCanvas.graphics, 1);
                            }
                        } else {
                            Cursor.drawLayer(null, 1);
                            Cursor.drawLayer(BaseCanvas.graphics, 2);
                            // Stage kinds 0, 1, 2 and 4 draw no backdrop here.
                            if (stageKinds[currentLevel] != 1 && stageKinds[currentLevel] != 0 && stageKinds[currentLevel] != 2
                                    && stageKinds[currentLevel] != 4) {
                                int scale = 5;
                                if (isLevelFour()) {
                                    scale = 1;
                                }
                                // During event scene 9 with a nonzero parallaxSpeed, on level 0 or on
                                // level 4, the backdrop scrolls by parallaxSpeed per frame
                                // through parallaxX. A positive parallaxY ties it to the camera
                                // position instead.
                                if (activeEvent != null && activeEvent.isRunning() && parallaxSpeed != 0
                                        && (currentLevel == 0 && activeEvent.scene == 9
                                                || isLevelFour() && activeEvent.scene == 9)) {
                                    int offsetY = parallaxY;
                                    int offsetX = parallaxX;
                                    if (parallaxY > 0) {
                                        offsetY += viewY;
                                        offsetX = viewX;
                                    }
                                    BaseCanvas.drawImage(null, -offsetX % 640, -offsetY, Graphics.TOP | Graphics.LEFT);
                                    BaseCanvas.drawImage(null, 640 - offsetX % 640, -offsetY, Graphics.TOP | Graphics.LEFT);
                                    parallaxX += parallaxSpeed;
                                } else {
                                    for (int i = 0; i < backdropZoneCount; i++) {
                                        if (rectsOverlap(backdropZones[i], viewBounds)) {
                                            // backdropZones rows hold left, top, right and bottom in
                                            // 1/256 pixel at indices 0 to 3; shifting by 8 gives
                                            // pixels. Index 4 is the backdrop's vertical offset,
                                            // used negated as its y.
                                            int x0 = backdropZones[i][0] >> 8;
                                            int y0 = backdropZones[i][1] >> 8;
                                            int w0 = (backdropZones[i][2] >> 8) - x0;
                                            int h0 = (backdropZones[i][3] >> 8) - y0;
                                            int px = toScreenX(backdropZones[i][0]);
                                            int py = toScreenY(backdropZones[i][1]);
                                            // Unary minus applies before the division. With
                                            // viewX 1700 and scale 5, the backdrop sits at -340
                                            // and the second copy at 300 covers the gap to its
                                            // right. The 640-wide image therefore repeats at one
                                            // fifth of camera speed, or at full speed
                                            // on level 4, where scale is 1.
                                            int ox = -viewX / scale % 640;
                                            int oy = -backdropZones[i][4];
                                            int ox2 = -viewX / scale % 640 + 640;
                                            BaseCanvas.setClip(px, py, w0, h0);
                                            BaseCanvas.drawImage(null, ox, oy, Graphics.TOP | Graphics.LEFT);
                                            if (rectsIntersect(px, py, px + w0, py + h0, ox2, oy, ox2 + 640, oy + 360)) {
                                                BaseCanvas.drawImage(null, ox2, oy, Graphics.TOP | Graphics.LEFT);
                                            }
                                            BaseCanvas.setClip(0, 0, 640, 360);
                                            // redraw the foreground tiles covering this area
                                            int tx0 = x0 / 30;
                                            int ty0 = y0 / 30;
                                            int tx1 = tx0 + w0 / 30;
                                            int ty1 = ty0 + h0 / 30;
                                            if (tx1 > mapInfo[0] - 1) {
                                                tx1 = mapInfo[0] - 1;
                                            }
                                            if (ty1 > mapInfo[1] - 1) {
                                                ty1 = mapInfo[1] - 1;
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
                                                            int sx = rx * 30 - Cursor.scrollX(1);
                                                            int sy = ry * 30 - Cursor.scrollY(1);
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
                                                                tileSheets[layer].drawTile(BaseCanvas.graphics, tileIndex, sx + dx, sy + dy, tileFlags);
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
                        for (int i = 0; i < entityCount; i++) {
                            entities[i].draw(BaseCanvas.graphics);
                        }
                        // In states 59 and 60 the marker is placed from partner params 18 and 19.
                        // In state 9 it uses params 6 and 7.
                        if (hero.action != 60 && hero.action != 59) {
                            if (hero.action == 9) {
                                if (hero.partner != null && (hero.partner.action == 2 || hero.partner.action == 3)) {
                                    // targetMarker is created on first need and reused after that.
                                    // markerTargetId is reset only when it is created.
                                    if (targetMarker == null) {
                                        targetMarker = new Cursor(frames[8], toScreenX(hero.partner.params[6]), toScreenY(hero.partner.params[7]));
                                        targetMarker.setAnimation(9, 1);
                                        markerTargetId = -1;
                                    } else {
                                        targetMarker.setAnimation(9, 1);
                                        targetMarker.setPosition(toScreenX(hero.partner.params[6]), toScreenY(hero.partner.params[7]));
                                    }
                                    targetMarker.update(BaseCanvas.frameDelta);
                                    if (currentLevel == 0) {
                                        targetMarker.draw();
                                    } else if (isLevelFive() || activeEvent == null || activeEvent != null && !activeEvent.isRunning()) {
                                        targetMarker.draw();
                                    }
                                }
                            } else if (hero.action == 83 && hero.target != null) {
                                if (targetMarker == null) {
                                    targetMarker = new Cursor(frames[8], hero.target.screenX, hero.target.screenY - 20);
                                    targetMarker.setAnimation(30, 1);
                                    markerTargetId = -1;
                                } else {
                                    targetMarker.setPosition(hero.target.screenX, hero.target.screenY - 20);
                                }
                                if (Actor2.charge > 1 && Actor2.charge < 14) {
                                    targetMarker.setAnimation(31, 1);
                                } else if (Actor2.charge >= 14) {
                                    targetMarker.setAnimation(32, 1);
                                } else {
                                    targetMarker.setAnimation(30, 1);
                                }
                                targetMarker.update(BaseCanvas.frameDelta);
                                if (activeEvent == null || activeEvent != null && !activeEvent.isRunning()) {
                                    targetMarker.draw();
                                }
                            } else if (hero.action != 34 && !Actor2.inCutscene && !Actor.cameraLocked && hero.target != null
                                    && distanceBetween(hero.target, hero) >= 50 && hero.action != 53 && hero.action != 58) {
                                if (currentLevel == 8) {
                                    updateCursor(hero.target);
                                } else if (!autoMode) {
                                    updateCursor(hero.target);
                                }
                            }
                        } else if (hero.partner != null) {
                            if (targetMarker == null) {
                                targetMarker = new Cursor(frames[8], toScreenX(hero.partner.params[18]), toScreenY(hero.partner.params[19]));
                                targetMarker.setAnimation(9, 1);
                                markerTargetId = -1;
                            } else {
                                targetMarker.setAnimation(9, 1);
                                targetMarker.setPosition(toScreenX(hero.partner.params[18]), toScreenY(hero.partner.params[19]));
                            }
                            if (activeEvent == null || activeEvent != null && !activeEvent.isRunning() || hero.isBusy()) {
                                targetMarker.draw();
                            }
                        }
                        if (currentLevel == 2 && focusSprite != null && !autoMode && !Actor.isCutsceneActive()
                                && focusSprite.animation.getAnimation() != 4 && focusSprite.params[2] < 1000) {
                            Actor.drawHealthBar(BaseCanvas.graphics, focusSprite.params[2], 1000, focusSprite.screenX, focusSprite.screenY - 90, false);
                        }
                        if (currentState == 17) {
                            if (hero != null && hero.effect != null && hero.effect.getSprite() == frames[8]) {
                                hero.effect.draw();
                            }
                            // Every ninth frame, on level six and no event has
                            // started, one effect of kind 15 is spawned at a random X along the
                            // bottom edge of the view.
                            if (isLevelSix() && BaseCanvas.frameTick % 9 == 0 && (activeEvent == null || !activeEvent.started)) {
                                short[] record = new short[10];
                                record[1] = -1;
                                record[2] = (short) (viewX + BaseCanvas.randomInt(0, 640));
                                record[3] = (short) (viewY + 360);
                                record[5] = (short) (0 + BaseCanvas.randomInt(0, 2));
                                record[4] = 5;
                                record[8] = -1;
                                record[7] = 110;
                                Actor.create(15, record);
                            }
                            if (hero.action == 34) {
                                // Black bars 35 pixels high at top and bottom leave a 290-pixel
                                // band from y 35. Drawing stays clipped to that band until the
                                // prompt code below resets the clip.
                                Graphics gfx = BaseCanvas.graphics;
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 640, 35);
                                gfx.fillRect(0, 325, 640, 35);
                                gfx.setClip(0, 35, 640, 290);
                                if (portraitA == null) {
                                    portraitA = new Cursor(frames[26], 0, 0);
                                } else if (portraitA.getSprite() != frames[26]) {
                                    portraitA.setSprite(frames[26]);
                                }
                                portraitA.setAnimation(0, -1);
                                portraitA.update(BaseCanvas.frameDelta);
                                portraitA.setPosition(320, 180);
                                portraitA.draw();
                                if (portraitB == null) {
                                    portraitB = new Cursor(frames[26], 0, 0);
                                } else if (portraitB.getSprite() != frames[26]) {
                                    portraitB.setSprite(frames[26]);
                                }
                                int portraitAnim = 0;
                                if (Actor2.charge > 0 && Actor2.charge < 14 && Actor2.grabbed != null) {
                                    portraitAnim = 30;
                                } else if (Actor2.charge >= 14 && Actor2.grabbed != null) {
                                    portraitAnim = 31;
                                }
                                portraitB.setAnimation(portraitAnim, 1);
                                portraitB.update(BaseCanvas.frameDelta);
                                portraitB.setPosition(320, 180);
                                if (portraitB.getAnimation() == 30 || portraitB.getAnimation() == 31) {
                                    portraitB.draw();
                                }
                                if (portraitC == null) {
                                    portraitC = new Cursor(frames[26], 0, 0);
                                } else if (portraitC.getSprite() != frames[26]) {
                                    portraitC.setSprite(frames[26]);
                                }
                                // Frame 28 or 29 is picked at random every frame. The number drawn
                                // beside it is also random, from randomInt(20, 30).
                                int flickerAnim = 29;
                                if (BaseCanvas.randomInt(0, 2) == 1) {
                                    flickerAnim = 28;
                                }
                                portraitC.setAnimation(flickerAnim, -1);
                                portraitC.update(BaseCanvas.frameDelta);
                                portraitC.setPosition(320, 225);
                                portraitC.draw();
                                drawNumber(gfx, BaseCanvas.randomInt(20, 30), 304, 218);
                                drawNumber(gfx, 582, 255, 195, false);
                                drawNumber(gfx, Actor2.power >> 1, 308, 145, true);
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
                                if (!autoMode && (dialog == null || dialog != null && !dialog.isKeyDriven()) && getMode() != 8) {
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
                                        sprites[4].setPalette(0);
                                        sprites[4].drawWrapped(gfx, getLocalizedText(128), sprites[4].wrapText(getLocalizedText(128), 300, 250), 330, 319, 0, 4, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    // Prompts show while idleTicks is below 32. Once it reaches 32
                                    // it is reset to 0 here.
                                    if (idleTicks < 32) {
                                        if (hero.cue == -1 || Actor2.charge >= 14) {
                                            sprites[4].setPalette(0);
                                            if (BaseCanvas.frameTick % 3 == 0) {
                                                sprites[4].setPalette(3);
                                            } else {
                                                sprites[4].setPalette(0);
                                            }
                                            sprites[4].drawWrapped(gfx, getLocalizedText(129), sprites[4].wrapText(getLocalizedText(129), 300, 250), 330, 344, 0, 4, Graphics.TOP | Graphics.HCENTER);
                                        }
                                    } else {
                                        idleTicks = 0;
                                    }
                                }
                                drawBubbles(BaseCanvas.graphics);
                            } else if (letterboxHeight <= 0 && bandMode == 0 && hero != null && !hero.showHelp) {
                                drawBubbles(BaseCanvas.graphics);
                            }
                            hero.drawEffects();
                            if (flashTicks > 0) {
                                if (ready) {
                                    int red = 0xFF0000;
                                    if ((blinkAlpha -= 10) <= 0) {
                                        blinkAlpha = 60;
                                    }
                                    int alpha;
                                    // Shift binds looser than the arithmetic, so this is (255 *
                                    // blinkAlpha / 100) << 24. blinkAlpha drops by 10 each frame
                                    // and returns to 60 on reaching 0 or below, so it cycles 60,
                                    // 50, 40, 30, 20, 10. At 60 the alpha byte is 153 (0x99),
                                    // giving 0x99FF0000 once ORed with red.
                                    alpha = 255 * blinkAlpha / 100 << 24;
                                    BaseCanvas.setArgbColor(alpha | red);
                                    BaseCanvas.fillTranslucent(BaseCanvas.graphics, 3, 0, 634, 3);
                                    BaseCanvas.fillTranslucent(BaseCanvas.graphics, 3, 357, 634, 3);
                                    BaseCanvas.fillTranslucent(BaseCanvas.graphics, 0, 0, 3, 360);
                                    BaseCanvas.fillTranslucent(BaseCanvas.graphics, 637, 0, 3, 360);
                                }
                                flashTicks--;
                            }
                            if (overlayFlashTicks > 0) {
                                int flashColor = 0x58FF0000;
                                if (flashImage == null) {
                                    // 38400 is 320 * 120 pixels, all set to translucent red
                                    // 0x58FF0000. Eight copies in a 2 by 4 grid cover 640 by 480,
                                    // more than the 360-pixel screen. The image is dropped after
                                    // drawing, so it is rebuilt on each frame while overlayFlashTicks
                                    // counts down.
                                    int i = 38400;
                                    int[] pixels = new int[38400];
                                    while (i > 0) {
                                        i--;
                                        pixels[i] = flashColor;
                                    }
                                    flashImage = BaseCanvas.createImage(pixels, 320, 120, true);
                                }
                                for (int col = 0; col < 2; col++) {
                                    for (int row = 0; row < 4; row++) {
                                        BaseCanvas.drawImage(flashImage, col * 320, row * 120, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                flashImage = null;
                                overlayFlashTicks--;
                            }
                            if (screenFlashTicks > 0) {
                                Actor.drawScreenFlash();
                                screenFlashTicks--;
                            }
                            // letterboxStep is added every frame, so its sign sets the direction.
                            // letterboxHeight grows to at most 32 pixels of black bar at top and
                            // bottom, or shrinks and stops at 0, where nothing is drawn.
                            if ((letterboxHeight += letterboxStep) <= 0) {
                                letterboxHeight = 0;
                            } else {
                                if (letterboxHeight >= 32) {
                                    letterboxHeight = 32;
                                }
                                BaseCanvas.setColor(0);
                                BaseCanvas.fillRect(0, 0, 640, letterboxHeight);
                                BaseCanvas.fillRect(0, 360 - letterboxHeight, 640, letterboxHeight);
                            }
                            Graphics barGraphics = BaseCanvas.graphics;
                            if (bandMode != 0) {
                                BaseCanvas.setColor(0);
                                // bandLevel 0..16 maps to bands of 0..180 pixels at top and
                                // bottom. At 16 the two bands meet and cover the 360-pixel screen;
                                // at 8 each band is 90 pixels.
                                int band = 180 * bandLevel / 16;
                                BaseCanvas.fillArea(barGraphics, 0, 0, 640, band);
                                BaseCanvas.fillArea(barGraphics, 0, 360 - band, 640, band);
                            }
                            // While a dialog is shown on level 8, KeyMapper.joystickActive is cleared.
                            if (dialog != null) {
                                dialog.draw();
                                if (currentLevel == 8) {
                                    KeyMapper.joystickActive = false;
                                }
                            }
                            // Full-screen text paging. fullTextId is the current text index, lastFullTextId
                            // the last one, and fullTextMode the mode. At 0 each page waits for the
                            // key press. A positive value holds the event and counts down one per
                            // frame until it reaches 0 and waits. A negative value advances one
                            // page per frame. After the last page, all three are set to -1 and the
                            // event finishes.
                            if (fullTextId != -1 && lastFullTextId != -1 && fullTextMode != -1 && activeEvent != null) {
                                BaseCanvas.setColor(0);
                                BaseCanvas.fillArea(BaseCanvas.graphics, 0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
                                sprites[4].setPalette(2);
                                String pageText;
                                if (useCachedText) {
                                    pageText = getLocalizedText(fullTextId);
                                } else {
                                    pageText = levelStrings[fullTextId];
                                }
                                short[] pageLayout = sprites[4].wrapText(pageText, GameSettings.screenWidth - 20, GameSettings.screenHeight - 40);
                                sprites[4].drawWrapped(BaseCanvas.graphics, pageText, pageLayout, GameSettings.screenWidth >> 1, GameSettings.screenHeight >> 1, 0, 100, Graphics.HCENTER | Graphics.VCENTER);
                                if (fullTextMode == 0) {
                                    if (isBlinkOn()) {
                                        CommandQueue.drawSoftKey(13, 0, 1, 0, 0);
                                    }
                                    activeEvent.hold();
                                    if (isAnyKeyPressed(16416)) {
                                        if (fullTextId < lastFullTextId) {
                                            fullTextId++;
                                        } else {
                                            fullTextMode = -1;
                                            lastFullTextId = -1;
                                            fullTextId = -1;
                                            activeEvent.finish();
                                        }
                                    }
                                } else if (fullTextMode-- > 0) {
                                    activeEvent.hold();
                                } else if (fullTextMode < 0) {
                                    if (fullTextId < lastFullTextId) {
                                        fullTextId++;
                                    } else {
                                        fullTextMode = -1;
                                        lastFullTextId = -1;
                                        fullTextId = -1;
                                        activeEvent.finish();
                                    }
                                }
                            }
                        }
                        if (hero != null && hero.showHelp) {
                            if (!autoMode && (dialog == null || dialog != null && !dialog.isKeyDriven()) && getMode() != 8 && idleTicks < 32) {
                                sprites[4].drawWrapped(BaseCanvas.graphics, getLocalizedText(88), sprites[4].wrapText(getLocalizedText(88), 200, 250), 330, 5, 0, 4, Graphics.TOP | Graphics.HCENTER);
                                Sprite iconSheet = frames[6];
                                Graphics graphics = BaseCanvas.graphics;
                                String label = getLocalizedText(85);
                                int width = 0;
                                // Sums the widths of all but the last character of text 85. The
                                // icon is then drawn 10 pixels past that point, to the right of
                                // the label starting at x 90.
                                for (int i = 0; i < label.length() - 1; i++) {
                                    width += sprites[4].charWidth(label.charAt(i));
                                }
                                iconSheet.drawFrame(graphics, 107, 0, 90 + width + 10, 324, 0);
                                sprites[4].setPalette(0);
                                sprites[4].drawString(BaseCanvas.graphics, getLocalizedText(85), 90, 324, Graphics.TOP | Graphics.LEFT);
                                sprites[4].drawWrapped(BaseCanvas.graphics, getLocalizedText(87), sprites[4].wrapText(getLocalizedText(87), 150, 200), 330, 344, 0, 4, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                idleTicks = 0;
                            }
                            drawBubbles(BaseCanvas.graphics);
                        }
                        if (slotsActive) {
                            for (int i = 0; i < slotCount; i++) {
                                if (slotIndex <= i && slotSymbols[0] != 5 && !Actor.panelsHidden) {
                                    slotCursors[i].update(BaseCanvas.frameDelta);
                                    int px = panelOffsets[i];
                                    // With one panel it sits at menuTarget. With two, buttonOffsets are
                                    // scaled from a 400-wide layout to the 640-pixel screen, so
                                    // 200 becomes 320. Otherwise panelOffsets is used as is.
                                    // Panels with an index below slotIndex are not drawn.
                                    if (slotCount == 1) {
                                        px = 0;
                                    } else if (slotCount == 2) {
                                        px = buttonOffsets[i] * 640 / 400;
                                    }
                                    slotCursors[i].setPosition(menuTarget + px, menuDelay);
                                    slotCursors[i].draw();
                                }
                            }
                        }
                        drawMessage(BaseCanvas.graphics);
                        if (activeEvent != null) {
                            ActiveEvent event = activeEvent;
                            Graphics gfx = BaseCanvas.graphics;
                            if (event.showChoice) {
                                sprites[4].setPalette(3);
                                // The selected option uses frame 107 with its label at y 182; the
                                // other uses frame 106 with its label at 178. Option 0 is at x
                                // 260, option 1 at x 380.
                                int leftFrameOffset = 0;
                                int leftLabelDy = -2;
                                if (event.choice == 0) {
                                    leftFrameOffset = 1;
                                    leftLabelDy = 2;
                                }
                                frames[6].drawFrame(gfx, leftFrameOffset + 106, 0, 260, 180, 0);
                                sprites[4].drawString(gfx, getLocalizedText(6), 260, leftLabelDy + 180, Graphics.HCENTER | Graphics.VCENTER);
                                int rightFrameOffset = 0;
                                int rightLabelDy = -2;
                                if (event.choice == 1) {
                                    rightFrameOffset = 1;
                                    rightLabelDy = 2;
                                }
                                frames[6].drawFrame(gfx, rightFrameOffset + 106, 0, 380, 180, 0);
                                sprites[4].drawString(gfx, getLocalizedText(7), 380, rightLabelDy + 180, Graphics.HCENTER | Graphics.VCENTER);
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
                                    if ((blackAlpha += 51) < 255) {
                                        fillTint(blackAlpha << 24, 160, 90, 0, 0, 640, 360);
                                        break;
                                    }
                                    if (blackAlpha >= 255) {
                                        blackAlpha = 255;
                                        BaseCanvas.setColor(0);
                                        BaseCanvas.fillArea(gfx, 0, 0, 640, 360);
                                    }
                                    break;
                                }
                                case 2: {
                                    fillTint((blackAlpha -= 51) << 24, 160, 90, 0, 0, 640, 360);
                                    if (blackAlpha <= 0) {
                                        fadeMode = 0;
                                        blackAlpha = 0;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        if (statePending) {
                            // Same ARGB form as blackAlpha << 24. -1879048192 is 0x90000000, alpha
                            // 0x90 over black.
                            fillTint(-1879048192, 160, 90, 0, 0, 640, 360);
                        }
                        if (!Actor2.inCutscene || focusSprite == null) {
                            drawHud(BaseCanvas.graphics);
                        }
                        Sprite titleSheet = sprites[13];
                        // bannerState 0 sets up the banner and falls into 1. With activeSlot just
                        // set to 0, the wait ends at once and 2 is next. State 2 draws until the
                        // animation finishes, then -1 stops the banner until bannerState is set to
                        // 0 again.
                        switch (bannerState) {
                            case 0: {
                                messageText = getLocalizedText(104);
                                sprites[4].prepareText(messageText);
                                messageBox = new Cursor(titleSheet, 0, 0);
                                messageBox.setAnimation(33, 2);
                                messageBox.setPosition(15, 111);
                                activeSlot = 0;
                                bannerState = 1;
                            }
                            // falls through
                            case 1: {
                                if (activeSlot < 0) {
                                    activeSlot++;
                                } else {
                                    bannerState = 2;
                                }
                                break;
                            }
                            case 2: {
                                if (!messageBox.isFinished()) {
                                    messageBox.update(BaseCanvas.frameDelta);
                                    messageBox.draw();
                                    sprites[4].setPalette(0);
                                    messageText = getLocalizedText(104);
                                    sprites[4].drawString(BaseCanvas.graphics, messageText, 2, 130, Graphics.VCENTER | Graphics.LEFT);
                                    break;
                                }
                                activeSlot = 0;
                                bannerState = -1;
                                break;
                            }
                            default:
                                break;
                        }
                        if (introSkipped) {
                            BaseCanvas.setColor(0);
                            BaseCanvas.fillArea(BaseCanvas.graphics, 0, 325, 640, 35);
                        }
                        drawStatusLabel();
                        updateHud();
                    }
                    if (messageId == 3) {
                        BaseCanvas.resetInput();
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
                    runIntroState(messageId);
                    return;
                }
                case 19: {
                    stageClearState(messageId);
                    return;
                }
                case 20: {
                    if (messageId == 0) {
                        setSoftKeys(-1, -1, false);
                        loadStepTotal = 0;
                        loadStep = BaseCanvas.randomInt(0, 20);
                    }
                    if (messageId == 1) {
                        // The level is loaded and state 17 is queued in the same frame. A saved
                        // game, when present, is loaded on top.
                        runLoadingState(false);
                        requestState(17);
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
                    runSoundScreen(messageId);
                    return;
                }
                case 23: {
                    runPauseSoundScreen(messageId);
                    return;
                }
                case 24: {
                    endingState(messageId);
                    return;
                }
                case 25: {
                    endCreditsState(messageId);
                    return;
                }
                case 26: {
                    if (messageId == 0) {
                        setSoftKeys(-1, -1, false);
                        Flags.show(getLocalizedText(12), 0);
                        hardMode = true;
                        stopChannel(0);
                        background = null;
                    }
                    // Moves to state 6 once Flags reports the menu action handled.
                    if (messageId == 1 && Flags.handleInput(readMenuAction())) {
                        requestState(6);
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
                    break;
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    GameScreen(Object midlet, Object display) {
        super(midlet, display);
        keys = KeyMapper.getInstance(this);
        // With stateEntered set, the first update sends message 0.
        currentState = 1;
        previousState = -1;
        pendingState = -1;
        statePending = false;
        stateEntered = true;
        stateTicks = 0;
        stateTime = 0;
    }

    final void redraw() {
        if (dialogShown) {
            // In dialogShown mode nothing is drawn until needsRepaint is set or the canvas is interrupted.
            if (!needsRepaint && !BaseCanvas.interrupted) {
                return;
            }
            handleMessage(2);
            // The selection and tile X are captured first so the soft keys can be put back after the
            // HUD pass.
            int savedLeftKey = savedTileX;
            int savedRightKey = lastSelection;
            boolean showBar = pendingRedraw;
            if (dialogKind == 1) {
                if (dialogCancelable) {
                    setSoftKeys(2, 0, showBar);
                } else {
                    setSoftKeys(-1, 0, showBar);
                }
            } else {
                setSoftKeys(-1, -1, showBar);
            }
            paintHud();
            setSoftKeys(savedRightKey, savedLeftKey, showBar);
        } else {
            handleMessage(2);
            // The HUD is not painted while pendingState is 19.
            if (pendingState != 19) {
                paintHud();
            }
        }
        needsRepaint = true;
    }

    public final void updateGame() {
        idleTicks++;
        // An interrupted canvas runs the full hide and show cycle, which also re-queues the pending
        // sound.
        if (BaseCanvas.interrupted) {
            hideNotify();
            showNotify();
        }
        // When statePending is set, the current state is kept in previousState, the state saved in
        // pendingState is entered, and message 0 is sent.
        if (statePending) {
            handleMessage(3);
            statePending = false;
            stateEntered = true;
            previousState = currentState;
            currentState = pendingState;
            pendingState = -1;
        }
        // This runs once after construction or after a state change: message 0 is sent and both
        // counters restart.
        if (stateEntered) {
            stateEntered = false;
            stateTicks = 0;
            stateTime = 0;
            handleMessage(0);
        }
        // first key with a positive count, or 0 when none
        int key = 0;
        int heldKey;
        while (true) {
            if (key >= 25) {
                heldKey = 0;
                break;
            }
            if (BaseCanvas.heldTicks[key] > 0) {
                heldKey = key;
                break;
            }
            key++;
        }
        // previousHeldKey records only a change away from a non-zero index. ticksSinceKeyChange counts ticks
        // since that change and is not reset when coming from 0.
        if (currentHeldKey != heldKey) {
            if (currentHeldKey != 0) {
                previousHeldKey = currentHeldKey;
                ticksSinceKeyChange = 0;
            }
            currentHeldKey = heldKey;
        }
        ticksSinceKeyChange++;
        if (keys != null) {
            keys.update();
        }
        if (dialogShown) {
            if (dialogKind == 1 && checkKeys(1, 3332)) {
                playSound(20, 1);
                needsRepaint = true;
                if (checkKeys(1, 1028)) {
                    dialogChoice = 1;
                } else {
                    dialogChoice = 0;
                }
            }
            // The press mask is wider when dialogKind is 1. dialogChoice, set by the press above,
            // chooses sound 12 over sound 21.
            if (checkKeys(1, dialogKind == 1 ? 49184 : 16416)) {
                if (dialogChoice == 1) {
                    playSound(12, 1);
                } else {
                    playSound(21, 1);
                }
                fadeAction = 3;
                dialogAnswered = true;
            }
            if (dialogKind == 1 && dialogCancelable && checkKeys(1, 65536)) {
                playSound(21, 1);
                firstRun = false;
                fadeAction = 3;
            }
            updateFade(true);
            // updateFade may end dialogShown, and message 1 is then sent in the same tick.
            if (!dialogShown) {
                handleMessage(1);
            }
        } else {
            handleMessage(1);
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
        stateTicks++;
        stateTime += BaseCanvas.frameDelta;
        // A queued sound fires on the 17th update after showNotify sets pendingSoundDelay to 16. It fires
        // only when musicOn is on and lastSoundLoops is 0; otherwise it is simply dropped.
        if (pendingSound >= 0) {
            if (pendingSoundDelay <= 0) {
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
                        if (musicOn && lastSoundLoops == 0) {
                            playSound(pendingSound, 0);
                        }
                        pendingSound = -1;
                        break;
                    // State 17 keeps the sound queued until isLevelFour holds, while pendingSoundDelay
                    // goes on counting below zero.
                    case 17:
                        if (isLevelFour()) {
                            if (musicOn && lastSoundLoops == 0) {
                                playSound(pendingSound, 0);
                            }
                            pendingSound = -1;
                        }
                        break;
                    case 25:
                        if (musicOn && lastSoundLoops == 0) {
                            playSound(pendingSound, 0);
                        }
                        pendingSound = -1;
                        break;
                    default:
                        pendingSound = -1;
                        break;
                }
            }
            pendingSoundDelay--;
        }
        Cursor.updateSound();
        // Both timers count down once per update and stop at 0.
        if (soundRepeatTicks > 0) {
            soundRepeatTicks--;
        }
        if (sound25RepeatTicks > 0) {
            sound25RepeatTicks--;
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
                // Returning to one of these states queues sound 0 to be replayed after a short
                // delay; updateGame consumes it.
                pendingSound = 0;
                pendingSoundDelay = 16;
                break;
            case 25:
                pendingSound = 0;
                pendingSoundDelay = 16;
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
                // pointerReleased is skipped for state 3 outside dialogShown and for state 8 inside
                // it.
                if (currentState == 3 ? !dialogShown : currentState == 8 && dialogShown) {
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
        if (spriteNeeded[index] != 1) {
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
                int needed;
                switch (index) {
                    case 16:
                        if (stageKinds[currentLevel] == 0) {
                            needed = 1;
                            break;
                        }
                        needed = 0;
                        break;
                    case 18:
                        if (isLevelSix()) {
                            needed = 1;
                            break;
                        }
                        needed = 0;
                        break;
                    case 26:
                        if ((currentLevel == 2 ? 1 : 0) != 0) {
                            needed = 1;
                            break;
                        }
                        needed = 0;
                        break;
                    case 36:
                        if (stageKinds[currentLevel] == 2) {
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
                        frames[index] = loadSprite(index, 1, false, false);
                        for (int frame = 0; frame < 10; frame++) {
                            frames[index].buildImage(frame, 0, -1, -1);
                        }
                    } else if (currentLevel == 6) {
                        frames[index] = loadSprite(index, 63, true, true);
                    } else {
                        frames[index] = loadSprite(index, 511, true, true);
                    }
                    if (index == 0) {
                        frames[index].applyBrightness(3, 128);
                        frames[index].applyBrightness(4, 108);
                        return;
                    }
                    if (index == 1) {
                        frames[index].applyBrightness(5, 108);
                        return;
                    }
                    break;
                case 3:
                case 6:
                case 8:
                case 9:
                    frames[index] = loadSprite(index, 1, true, true);
                    frames[index].setCacheRow(1);
                    return;
                case 4:
                    frames[index] = loadSprite(index, 0, true, true);
                    return;
                case 11:
                    frames[index] = loadSprite(index, 1, true, false);
                    return;
                case 12:
                case 39:
                case 40:
                    frames[index] = loadSpriteWithEffect(index, 1, 1, 108, false, false, false);
                    if (skipsLayerZero(stageKinds[currentLevel])) {
                        frames[index].setCacheRow(0);
                        return;
                    }
                    break;
                case 13:
                case 16:
                case 46:
                    frames[index] = loadSprite(index, 1, true, true);
                    return;
                case 17:
                    if (currentLevel == 1) {
                        frames[index] = loadSprite(index, 4, true, true);
                        return;
                    }
                    frames[index] = loadSprite(index, 7, true, true);
                    return;
                case 18:
                    {
                        // only the pixel data is kept; the sprite itself is released
                        Sprite sprite = loadSprite(index, 1, true, false);
                        Image image = sprite.getImage(0);
                        int width = image.getWidth();
                        int height = image.getHeight();
                        pixelMapWidth = width;
                        pixelMapHeight = height;
                        pixelMap = new int[width * height];
                        image.getRGB(pixelMap, 0, width, 0, 0, width, height);
                        sprite.release();
                        return;
                    }
                case 20:
                    frames[index] = loadSpriteWithEffect(index, 1, 2, -1, true, true, false);
                    return;
                case 21:
                case 24:
                    frames[index] = loadSprite(index, 1, true, true);
                    return;
                case 22:
                case 30:
                    frames[index] = loadSprite(index, 1, true, false);
                    return;
                case 26:
                    frames[index] = loadSprite(index, 0, false, false);
                    frames[index].setLooping(true);
                    frames[index].setCacheRow(1);
                    frames[index].applyBrightness(2, 160);
                    frames[index].applyBrightness(3, 192);
                    frames[index].applyBrightness(4, 176);
                    frames[index].applyBrightness(5, 160);
                    return;
                case 28:
                    frames[index] = loadSprite(index, 1, true, true);
                    return;
                case 31:
                    frames[index] = loadSprite(index, 3, true, true);
                    return;
                case 36:
                    frames[index] = loadSprite(index, 15, true, true);
                    return;
                case 50:
                    frames[index] = loadSprite(index, 0, false, false);
                    return;
                default:
                    frames[index] = loadSprite(index, 1, true, true);
                    break;
            }
        }
    }

    // marks every sprite that the level records refer to
    private static void markLevelSprites() {
        for (int slot = 0; slot < 52; slot++) {
            spriteNeeded[slot] = 0;
        }
        short[] fields = new short[30];
        int pos = 0;
        // Sprites 46 and 50 are marked for every level, whatever the records contain.
        spriteNeeded[46] = 1;
        spriteNeeded[50] = 1;
        // A record is a count byte followed by that many 16-bit fields, and records run back to
        // back to the end of levelData. A count above 30 overruns the fields array, and a truncated
        // last record reads past levelData; either one throws.
        while (pos < levelData.length) {
            byte fieldCount = levelData[pos++];
            for (int k = 0; k < fieldCount; k++) {
                // Each field is a little-endian 16-bit value: the low byte is masked to 0..255 and
                // the high byte keeps its sign, so bytes 0x34, 0x12 give 0x1234 = 4660.
                fields[k] = (short) ((levelData[pos++] & 0xff) + (levelData[pos++] << 8));
            }
            // Field 0 is the record type. typeSprites maps it to a sprite index, and -1 means the
            // type needs no sprite.
            if (fields[0] < typeSprites.length && typeSprites[fields[0]] != -1) {
                spriteNeeded[typeSprites[fields[0]]] = 1;
            }
            // For types 3, 4, 15 and 0, field 4 picks an entry in that type's table, and a
            // negative entry marks nothing.
            if (fields[0] == 3 && fields[4] < type3Sprites.length && type3Sprites[fields[4]] >= 0) {
                spriteNeeded[type3Sprites[fields[4]]] = 1;
            }
            if (fields[0] == 4 && fields[4] < type4Sprites.length && type4Sprites[fields[4]] >= 0) {
                spriteNeeded[type4Sprites[fields[4]]] = 1;
            }
            if (fields[0] == 15 && fields[4] < type15Sprites.length && type15Sprites[fields[4]] >= 0) {
                spriteNeeded[type15Sprites[fields[4]]] = 1;
            }
            if (fields[0] == 0 && fields[4] < type0Sprites.length && type0Sprites[fields[4]] >= 0) {
                spriteNeeded[type0Sprites[fields[4]]] = 1;
            }
            if (fields[0] == 1) {
                spriteNeeded[type0Sprites[0]] = 1;
            }
            if (fields[0] == 21) {
                spriteNeeded[type0Sprites[1]] = 1;
            }
            if (fields[0] == 11) {
                spriteNeeded[24] = 1;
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
            BaseCanvas.openPack(resourceName);
            currentPack = resourceName;
            BaseCanvas.checkEntry(resourceId);
            byte[] data = BaseCanvas.loadBytes(resourceId);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            levelStrings = null;
            BaseCanvas.skipHeader(stream);
            int count;
            // The resource holds a header, a count, count end offsets, and then the text bytes.
            // levelStrings is cleared first so a failed read never leaves the previous table in place.
            levelStrings = new String[count = BaseCanvas.readInt(stream)];
            int[] offsets = new int[count];
            for (int k = 0; k < count; k++) {
                offsets[k] = BaseCanvas.readInt(stream);
            }
            int size;
            // The last end offset is the total text length. With a count of zero this lookup
            // throws and is swallowed, and levelStrings stays an empty array.
            byte[] text = new byte[size = offsets[count - 1]];
            BaseCanvas.readFully(stream, text, 0, size);
            stream.close();
            BaseCanvas.closePack();
            // String k spans from the previous end offset to its own. With offsets {3, 7},
            // levelStrings[0] is bytes 0..2 and levelStrings[1] is bytes 3..6.
            for (int k = 0; k < count; k++) {
                if (k == 0) {
                    levelStrings[k] = decodeText(text, 0, offsets[k], BaseCanvas.charset);
                } else {
                    levelStrings[k] = decodeText(text, offsets[k - 1], offsets[k] - offsets[k - 1], BaseCanvas.charset);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

	// Runs one step of the menu load (0), stage load (1) or stage unload (2) sequence.
	private static void runLoadStep() {
		try {
			if (GameScreen.loadSequence == 0) {
				switch (GameScreen.loadStep) {
				case 0:
					BaseCanvas.openTextPack(new StringBuffer().append("/").append(BaseCanvas.getPackPrefix(0)).toString(), 0);
					GameScreen.loadStep++;
					break;
				case 1:
					BaseCanvas.openPack("/6");
					GameScreen.currentPack = "/6";
					GameScreen.loadStep++;
					break;
				case 2:
					GameScreen.sprites[4] = loadSprite(2, 127, true, false);
					GameScreen.sprites[5] = loadSprite(1, 63, true, false);
					GameScreen.loadStep++;
					break;
				case 3: {
					short[] charMap = (short[]) BaseCanvas.loadObject(0);
					GameScreen.sprites[4].setCharMap(charMap);
					GameScreen.sprites[5].setCharMap(charMap);
					GameScreen.loadStep++;
					break;
				}
				case 4:
					BaseCanvas.closePack();
					GameScreen.loadStep++;
					break;
				case 5:
					BaseCanvas.openPack("/12");
					GameScreen.currentPack = "/12";
					GameScreen.loadStep++;
					break;
				case 6:
					if (GameScreen.sprites[1] == null) {
						GameScreen.sprites[1] = loadSprite(1, 1, true, true);
					}
					BaseCanvas.closePack();
					GameScreen.loadStep++;
					break;
				case 7:
					BaseCanvas.openPack("/22");
					GameScreen.currentPack = "/22";
					GameScreen.loadStep++;
					break;
				case 8:
					GameScreen.sprites[3] = loadSprite(0, 1, true, true);
					GameScreen.loadStep++;
					break;
				case 9:
					GameScreen.sprites[9] = loadSprite(2, 1, true, true);
					GameScreen.sprites[10] = loadSprite(3, 1, false, false);
					GameScreen.sprites[11] = loadSprite(4, 7, true, true);
					GameScreen.sprites[13] = loadSprite(6, 1, true, true);
					GameScreen.sprites[14] = loadSprite(7, 7, true, false);
					GameScreen.sprites[16] = loadSprite(8, 1, true, true);
					GameScreen.loadStep++;
					break;
				case 10:
					GameScreen.sprites[7] = loadSprite(1, 1, true, true);
					GameScreen.loadStep++;
					break;
				case 11:
					BaseCanvas.closePack();
					GameScreen.loadStep++;
					break;
				case 12:
					BaseCanvas.openPack("/2");
					GameScreen.soundPriorities = (byte[]) BaseCanvas.loadObject(2);
					GameScreen.soundLengths = (int[]) BaseCanvas.loadObject(7);
					BaseCanvas.closePack();
					GameScreen.loadStep++;
					break;
				case 13:
					CommandQueue.init();
					BaseCanvas.openPack("/5");
					CommandQueue.init();
					CommandQueue.loadEntry(0);
					CommandQueue.loadEntry(1);
					CommandQueue.loadEntry(2);
					CommandQueue.loadEntry(3);
					CommandQueue.loadEntry(4);
					// Entry 5 is loaded only in extended mode; stage load unloads it under the
					// same check.
					if (Flags.isExtended()) {
						CommandQueue.loadEntry(5);
					}
					CommandQueue.loadEntry(6);
					CommandQueue.loadEntry(7);
					CommandQueue.loadEntry(8);
					CommandQueue.loadEntry(17);
					CommandQueue.loadEntry(19);
					CommandQueue.loadEntry(20);
					CommandQueue.loadEntry(21);
					CommandQueue.loadEntry(22);
					BaseCanvas.closePack();
					GameScreen.loadStep++;
					break;
				case 14:
					CommandQueue.setFont(0, GameScreen.sprites[4]);
					CommandQueue.setFont(1, GameScreen.sprites[5]);
					CommandQueue.setSprite(0, GameScreen.sprites[3]);
					CommandQueue.setSprite(1, GameScreen.sprites[1]);
					CommandQueue.setSprite(3, GameScreen.sprites[9]);
					CommandQueue.setSprite(4, GameScreen.sprites[14]);
					CommandQueue.setSprite(5, GameScreen.sprites[10]);
					CommandQueue.setSprite(6, GameScreen.sprites[11]);
					GameScreen.loadStep++;
					break;
				case 15:
					BaseCanvas.openPack("/23");
					loadSounds(0, 8, true);
					loadSounds(20, 22, false);
					loadSounds(12, 13, false);
					GameScreen.loadStep++;
					break;
				case 16:
					BaseCanvas.closePack();
					GameScreen.loadStep++;
					break;
				case 17: {
					BaseCanvas.openPack("/1");
					GameScreen.currentPack = "/1";
					BaseCanvas.loadBytes(0);
					byte[] imageData = BaseCanvas.loadBytes(0);
					GameScreen.images[0] = Image.createImage(imageData, 0, imageData.length);
					BaseCanvas.closePack();
					GameScreen.loadStep++;
					return;
				}
				default:
					return;
				}
			} else if (GameScreen.loadSequence == 1) {
				switch (GameScreen.loadStep) {
				case 0:
					if (GameScreen.sprites != null) {
						if (GameScreen.sprites[3] != null) {
							GameScreen.sprites[3].release();
							GameScreen.sprites[3] = null;
						}
						if (GameScreen.sprites[11] != null) {
							// Command queue slots mirror the setSprite calls of menu step 14: slot
							// 6 holds sprites[11], 4 holds sprites[14] and 5 holds sprites[10].
							CommandQueue.clearSprite(6);
							GameScreen.sprites[11] = null;
						}
						if (GameScreen.sprites[14] != null) {
							CommandQueue.clearSprite(4);
							GameScreen.sprites[14].release();
							GameScreen.sprites[14] = null;
						}
						GameScreen.hudButton = null;
						if (GameScreen.sprites[10] != null) {
							CommandQueue.clearSprite(5);
							GameScreen.sprites[10] = null;
						}
						if (GameScreen.sprites[12] != null) {
							GameScreen.sprites[12].release();
							GameScreen.sprites[12] = null;
						}
						CommandQueue.unloadEntry(4);
						if (Flags.isExtended()) {
							CommandQueue.unloadEntry(5);
						}
						CommandQueue.unloadEntry(3);
						CommandQueue.unloadEntry(7);
						CommandQueue.unloadEntry(17);
						CommandQueue.unloadEntry(20);
						GameScreen.leftArrow = null;
						GameScreen.rightArrow = null;
					}
					GameScreen.tintTile = null;
					releaseAll();
					BaseCanvas.releaseMemory();
					break;
				case 1:
					BaseCanvas.openPack("/2");
					BaseCanvas.loadObject(4);
					Actor.frameTable = (int[]) BaseCanvas.loadObject(1);
					Actor.offsetTable = (int[]) BaseCanvas.loadObject(0);
					Actor2.moveTable = (int[]) BaseCanvas.loadObject(6);
					BaseCanvas.closePack();
					break;
				case 2:
					// Stage packs start at index 1; index 0 belongs to the menu load.
					loadStringTable(new StringBuffer().append("/").append(BaseCanvas.getPackPrefix(0)).toString(), 1 + GameScreen.currentLevel);
					break;
				case 3:
					// Each stage has two paths: entry currentLevel*2 holds layer graphics (opened
					// here) and the next entry holds map data (opened at step 6); stage 3 uses
					// entries 6 and 7.
					BaseCanvas.openPack(GameScreen.stagePaths[GameScreen.currentLevel << 1]);
					GameScreen.currentPack = GameScreen.stagePaths[GameScreen.currentLevel << 1];
					break;
				case 4:
					if (GameScreen.tileSheets != null) {
						GameScreen.tileSheets = null;
					}
					// Layer 0 exists only on stages where skipsLayerZero is false and layer 2 is skipped on level
					// six.
					GameScreen.tileSheets = new Sprite[4];
					if (!skipsLayerZero(GameScreen.stageKinds[GameScreen.currentLevel])) {
						GameScreen.tileSheets[0] = new Sprite();
					}
					GameScreen.tileSheets[1] = new Sprite();
					if (!isLevelSix()) {
						GameScreen.tileSheets[2] = new Sprite();
					}
					if (!skipsLayerZero(GameScreen.stageKinds[GameScreen.currentLevel])) {
						GameScreen.tileSheets[0] = loadSprite(0, 1, true, true);
						GameScreen.tileSheets[1] = loadSprite(1, 1, true, true);
						if (!isLevelSix()) {
							GameScreen.tileSheets[2] = loadSprite(2, 1, true, true);
						}
					} else {
						// skipsLayerZero stages of type 1 take their layers from resources 1 and 2;
						// other skipsLayerZero types use 0 and 1.
						if (GameScreen.stageKinds[GameScreen.currentLevel] == 1) {
							GameScreen.tileSheets[1] = loadSprite(1, 1, true, true);
						} else {
							GameScreen.tileSheets[1] = loadSprite(0, 1, true, true);
						}
						if (!isLevelSix()) {
							if (GameScreen.stageKinds[GameScreen.currentLevel] == 1) {
								GameScreen.tileSheets[2] = loadSprite(2, 1, true, true);
							} else {
								GameScreen.tileSheets[2] = loadSprite(1, 1, true, true);
							}
						}
					}
					GameScreen.loadStep++;
					return;
				case 5:
					BaseCanvas.closePack();
					break;
				case 6:
					BaseCanvas.openPack(GameScreen.stagePaths[(GameScreen.currentLevel << 1) + 1]);
					GameScreen.currentPack = GameScreen.stagePaths[(GameScreen.currentLevel << 1) + 1];
					if (GameScreen.mapInfo != null) {
						GameScreen.mapInfo = null;
					}
					if (GameScreen.levelData != null) {
						GameScreen.levelData = null;
					}
					// A fresh array zeroes every entry, so mapInfo[5] and [6] stay 0 on
					// skipsLayerZero stages, where step 7 does not set them.
					GameScreen.mapInfo = new int[11];
					// The 640x360 view and 30-pixel cells match the divisions and scroll limits
					// computed at step 7.
					Cursor.setViewport(640, 360, 30, 30);
					setMode(0);
					GameScreen.levelData = BaseCanvas.loadBytes(0);
					loadFrames(BaseCanvas.loadBytes(1));
					break;
				case 7: {
					int tileFlagX = 0;
					int tileFlagY = 0;
					// These tile flags are passed only to layer 0, which exists only on
					// stages where skipsLayerZero is false.
					if (GameScreen.stageKinds[GameScreen.currentLevel] == 0 || GameScreen.stageKinds[GameScreen.currentLevel] == 4 || GameScreen.stageKinds[GameScreen.currentLevel] == 1) {
						tileFlagX = 1;
						tileFlagY = 1;
					}
					if (skipsLayerZero(GameScreen.stageKinds[GameScreen.currentLevel])) {
						Cursor.loadLayer(1, BaseCanvas.loadBytes(3), BaseCanvas.loadBytes(4), BaseCanvas.loadBytes(5), GameScreen.tileSheets[1], 1, 16, 0, 0);
						Cursor.scrollLayer(1, 0, 0);
						// skipsLayerZero stages of type 3 have no layer 2.
						if (GameScreen.stageKinds[GameScreen.currentLevel] != 3) {
							Cursor.loadLayer(2, BaseCanvas.loadBytes(6), BaseCanvas.loadBytes(7), BaseCanvas.loadBytes(8), GameScreen.tileSheets[2], 1, 16, 0, 0);
							Cursor.scrollLayer(2, 0, 0);
						}
					} else {
						Cursor.loadLayer(0, BaseCanvas.loadBytes(3), BaseCanvas.loadBytes(4), BaseCanvas.loadBytes(5), GameScreen.tileSheets[0], 0, 16, tileFlagX, tileFlagY);
						Cursor.scrollLayer(0, 0, 0);
						Cursor.loadLayer(1, BaseCanvas.loadBytes(6), BaseCanvas.loadBytes(7), BaseCanvas.loadBytes(8), GameScreen.tileSheets[1], 0, 16, 0, 0);
						Cursor.scrollLayer(1, 0, 0);
						if (!isLevelSix()) {
							Cursor.loadLayer(2, BaseCanvas.loadBytes(9), BaseCanvas.loadBytes(10), BaseCanvas.loadBytes(11), GameScreen.tileSheets[2], 0, 16, 0, 0);
							Cursor.scrollLayer(2, 0, 0);
						}
					}
					GameScreen.mapInfo[2] = Cursor.getLayerWidth(1);
					GameScreen.mapInfo[3] = Cursor.getLayerHeight(1);
					if (!skipsLayerZero(GameScreen.stageKinds[GameScreen.currentLevel])) {
						GameScreen.mapInfo[5] = Cursor.getLayerWidth(0);
						GameScreen.mapInfo[6] = Cursor.getLayerHeight(0);
					}
					// Layer 1 pixel size in 30-pixel cells: a 1920x720 layer gives 64x24 cells,
					// 1536 cells in [4], and scroll limits of 1280 in [8] and 360 in [10].
					GameScreen.mapInfo[0] = GameScreen.mapInfo[2] / 30;
					GameScreen.mapInfo[1] = GameScreen.mapInfo[3] / 30;
					GameScreen.mapInfo[4] = GameScreen.mapInfo[0] * GameScreen.mapInfo[1];
					GameScreen.mapInfo[7] = 0;
					GameScreen.mapInfo[9] = 0;
					GameScreen.mapInfo[8] = GameScreen.mapInfo[2] - 640;
					GameScreen.mapInfo[10] = GameScreen.mapInfo[3] - 360;
					GameScreen.tileStates = BaseCanvas.loadBytes(2);
					break;
				}
				case 8:
					BaseCanvas.closePack();
					break;
				case 9:
					markLevelSprites();
					break;
				case 10:
					BaseCanvas.openPack("/23");
					loadSounds(8, 32, false);
					break;
				case 11:
					BaseCanvas.closePack();
					break;
				case 12:
					BaseCanvas.openPack("/24");
					GameScreen.currentPack = "/24";
					if (GameScreen.frames == null) {
						GameScreen.frames = new Sprite[52];
					}
					// Leaves loadStep at 13, where the default branch starts loading frames.
					GameScreen.loadStep++;
					return;
				case 65:
					BaseCanvas.closePack();
					break;
				case 66:
					BaseCanvas.openPack("/5");
					GameScreen.currentPack = "/5";
					CommandQueue.loadEntry(9);
					CommandQueue.loadEntry(10);
					CommandQueue.loadEntry(11);
					CommandQueue.loadEntry(12);
					CommandQueue.loadEntry(13);
					CommandQueue.loadEntry(14);
					CommandQueue.loadEntry(15);
					CommandQueue.loadEntry(16);
					BaseCanvas.closePack();
					break;
				case 67:
					// sprites[13] comes from the menu load, so that sequence must have run first.
					CommandQueue.setSprite(7, GameScreen.sprites[13]);
					break;
				case 68:
					BaseCanvas.openPack("/3");
					GameScreen.currentPack = "/3";
					break;
				case 69:
					// Needs both the frames from steps 13 to 64 and pack "/3" opened at step 68;
					// entries whose frame slot is empty are skipped.
					for (int i = 0; i < GameScreen.spriteMap.length; i++) {
						if (GameScreen.frames[GameScreen.spriteMap[i][0]] != null) {
							GameScreen.frames[GameScreen.spriteMap[i][0]].loadModule(GameScreen.spriteMap[i][1], BaseCanvas.loadBytes(GameScreen.spriteMap[i][2]));
						}
					}
					GameScreen.loadStep++;
					return;
				case 70:
					BaseCanvas.closePack();
					break;
				case 71:
					// levelData was read at step 6 and may be absent.
					if (GameScreen.levelData != null) {
						spawnActors(GameScreen.levelData, false);
						sortActors(0);
					}
					resetLevelStats();
					clearMessage();
					BaseCanvas.releaseMemory();
					break;
				default:
					// steps 13..64 load the 52 animation frames one by one
					if (GameScreen.loadStep >= 13 && GameScreen.loadStep < 65) {
						// Step 13 loads frame 0 and step 64 loads frame 51, filling all 52 slots
						// before step 65.
						loadSprite(GameScreen.loadStep - 13);
					}
					break;
				}
				// Shared increment for stage load; cases 4, 12 and 69 advance and return
				// themselves, with the same result.
				GameScreen.loadStep++;
				return;
			} else if (GameScreen.loadSequence == 2) {
				switch (GameScreen.loadStep) {
				case 0:
					// Order of unload: stop the stage and drop the actor tables, then free the
					// frames and actors, then reload menu assets.
					stopSound();
					resetState(true);
					Actor.frameTable = null;
					Actor.offsetTable = null;
					Actor2.moveTable = null;
					GameScreen.loadStep++;
					return;
				case 1:
					if (GameScreen.frames != null) {
						for (int i = 0; i < 52; i++) {
							if (GameScreen.frames[i] != null) {
								GameScreen.frames[i].release();
								GameScreen.frames[i] = null;
							}
						}
					}
					GameScreen.frames = null;
					GameScreen.backdrop = null;
					if (GameScreen.focusSprite != null) {
						GameScreen.focusSprite = null;
					}
					if (GameScreen.hero != null) {
						GameScreen.hero = null;
					}
					if (GameScreen.activeCharacter != null) {
						GameScreen.activeCharacter = null;
					}
					BaseCanvas.releaseMemory();
					GameScreen.loadStep++;
					return;
				case 2:
					loadResources();
					// Command slot 1 is pointed at sprites[1] again once the menu assets are back.
					CommandQueue.setSprite(1, GameScreen.sprites[1]);
					BaseCanvas.releaseMemory();
					GameScreen.loadStep++;
					return;
				case 3:
					releaseCaches();
					GameScreen.loadStep++;
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	// Parses packed actor records: a count byte followed by that many little-endian shorts.
	private static void spawnActors(byte[] data, boolean skipHitBoxes) {
		resetAllSprites();
		GameScreen.markerTargetId = 32;
		short pos = 0;
		try {
			while (pos < data.length) {
				int count = data[pos++] & 0xff;
				short[] values = new short[count];
				for (int i = 0; i < count; i++) {
					// Little-endian: bytes 0x34, 0x12 give 0x1234; values above 0x7FFF come out
					// negative after the short cast.
					values[i] = (short) (data[pos] & 0xff | (data[pos + 1] & 0xff) << 8);
					pos += 2;
				}
				// values[0] selects the actor kind, so a record with a count of 0 throws here and
				// ends the whole parse at the catch below.
				Actor actor = Actor.create(values[0], values);
				if (actor.type == 0) {
					GameScreen.hero = (Actor2) actor;
				}
				if (actor.type == 5) {
					GameScreen.focusSprite = actor;
					actor.animation.setFrame(0);
				}
				if (actor.type == 8) {
					if (actor.params[0] == 1) {
						GameScreen.activeCharacter = (Body) actor;
						GameScreen.activeCharacter.marker = null;
						// Frame slot 6 must already be loaded, so this runs only after the frame
						// loading steps.
						GameScreen.activeCharacter.marker = new Cursor(GameScreen.frames[6], GameScreen.activeCharacter.markerAnim, GameScreen.activeCharacter.animSet);
						GameScreen.activeCharacter.flags |= 4;
						// Item actors with params[0] of 1 skip the event setup and backdrop zone checks.
						continue;
					}
					if (actor.params[4] != -1) {
						actor.event = null;
						actor.event = new ActiveEvent();
						actor.event.start(ActiveEvent.lookup(actor.params[4]), null);
						actor.event.begin();
					}
					continue;
				}
				// Only 20 backdropZones slots exist; a 21st zone throws and stops parsing of the
				// remaining records.
				if (!skipHitBoxes && actor.type == 104 && actor.params[2] == 13) {
					GameScreen.backdropZones[GameScreen.backdropZoneCount] = new int[5];
					GameScreen.backdropZones[GameScreen.backdropZoneCount][0] = actor.x;
					GameScreen.backdropZones[GameScreen.backdropZoneCount][1] = actor.y;
					// Sizes in params are shifted into the units of actor.x and actor.y: x 1000
					// with width 4 gives right 2024.
					GameScreen.backdropZones[GameScreen.backdropZoneCount][2] = actor.x + (actor.params[0] << 8);
					GameScreen.backdropZones[GameScreen.backdropZoneCount][3] = actor.y + (actor.params[1] << 8);
					GameScreen.backdropZones[GameScreen.backdropZoneCount][4] = actor.params[6];
					GameScreen.backdropZoneCount++;
				}
			}
		} catch (Exception e) {
		}
	}

	private static Sprite loadSprite(int resId, int paletteMask, boolean cached, boolean release) {
		return loadSpriteWithEffect(resId, paletteMask, 0, 0, cached, release, false);
	}

	private static Sprite loadSpriteWithEffect(int resId, int paletteMask, int effect, int effectArg, boolean cached, boolean release, boolean extra) {
		Sprite sprite = new Sprite();
		sprite.load(BaseCanvas.loadBytes(resId), 0);
		int[] deferred = GameScreen.deferredDefault;
		// Paths are compared by reference, so a deferred list is picked only when currentPack was
		// assigned from the same string literal; any other value
		// falls back to deferredDefault.
		if (GameScreen.currentPack == "/7") {
			deferred = GameScreen.deferred7;
		}
		if (GameScreen.currentPack == "/8") {
			deferred = GameScreen.deferred8;
		}
		if (GameScreen.currentPack == "/9") {
			deferred = GameScreen.deferred9;
		}
		if (GameScreen.currentPack == "/10") {
			deferred = GameScreen.deferred10;
		}
		if (GameScreen.currentPack == "/11") {
			deferred = GameScreen.deferred11;
		}
		if (GameScreen.currentPack == "/12") {
			deferred = GameScreen.deferred12;
		}
		if (GameScreen.currentPack == "/6") {
			deferred = GameScreen.deferred6;
		}
		if (GameScreen.currentPack == "/22") {
			deferred = GameScreen.deferred22;
		}
		if (GameScreen.currentPack == "/24") {
			deferred = GameScreen.deferred24;
		}
		// Images are built only for resources that are not in the current pack's deferred list.
		boolean build = true;
		for (int i = 0; i < deferred.length; i++) {
			if (deferred[i] == resId) {
				build = false;
				break;
			}
		}
		if (build) {
			release = false;
		}
		// Walks the set bits of paletteMask from bit 0 until no higher bit is left: mask 7 gives
		// palettes 0, 1 and 2, mask 127 gives 0 to 6, and mask 0 gives none.
		for (int palette = 0; paletteMask >> palette != 0; palette++) {
			if ((paletteMask >> palette & 1) != 0) {
				if (effect != 0) {
					if (effect == 1) {
						sprite.applyBrightness(palette, effectArg);
					} else if (effect == 2) {
						sprite.applyGray(palette);
					} else if (effect == 3) {
						sprite.applyBlend(palette, effectArg);
					}
				}
				if (build) {
					sprite.buildImage(palette, 0, -1, -1);
				}
			}
		}
		if (build && release) {
			sprite.release();
		}
		return sprite;
	}

	private static void loadSounds(int from, int to, boolean reset) {
		try {
			BaseCanvas.checkSoundPack("/0");
			// Only the first call of a sequence passes true; allocating again would discard the
			// slot table.
			if (reset) {
				Cursor.allocSounds(32);
			}
			for (int i = from; i < to; i++) {
				// Already loaded sounds are skipped, so overlapping ranges load each sound once;
				// indices must stay below 32 and below soundLengths.length.
				if (!Cursor.isSoundLoaded(i)) {
					Cursor.setSoundLength(i, GameScreen.soundLengths[i]);
					Cursor.loadSound("/23", i);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The first argument is the right key and goes to lastSelection; the second, the left key,
	 * goes to savedTileX.
	 */
	private static void setSoftKeys(int rightSoftKey, int leftSoftKey, boolean showBar) {
		GameScreen.savedTileX = leftSoftKey;
		GameScreen.lastSelection = rightSoftKey;
		GameScreen.pendingRedraw = showBar;
	}

	private static void paintHud() {
		final Graphics graphics = BaseCanvas.graphics;
		// Skips the repaint when nothing forces it: no fade or text update, no full repaint, no
		// event outside states 12 to 14, and neither state 17 nor 20.
		if (!GameScreen.needsRepaint && !BaseCanvas.interrupted && (GameScreen.activeEvent == null || GameScreen.currentState == 12 || GameScreen.currentState == 13 || GameScreen.currentState == 14) && GameScreen.currentState != 20 && GameScreen.currentState != 17) {
			return;
		}
		if (GameScreen.pendingRedraw) {
			BaseCanvas.setColor(0);
			// Bar along the bottom 15 pixels of the 640x360 screen.
			BaseCanvas.fillArea(graphics, 0, 345, 640, 15);
		}
		// left soft key
		if (GameScreen.savedTileX != -1 && GameScreen.lastSelection != -3 && GameScreen.savedTileX != -2) {
			if (!GameScreen.keys.isSlotHeld(12) && !GameScreen.keys.isSlotHeld(5)) {
				if (GameScreen.dialogTextId == -1 || GameScreen.currentState != 27) {
					GameScreen.sprites[9].drawFrame(graphics, 17, 0, 0, 360, 0);
				}
			} else if (GameScreen.keys.isBlinkPhase()) {
				GameScreen.sprites[9].drawFrame(graphics, 19, 0, 0, 360, 0);
			} else if (!KeyMapper.isPressing() && !KeyMapper.isMoving()) {
				GameScreen.sprites[9].drawFrame(BaseCanvas.graphics, 17, 0, 0, 360, 0);
			} else {
				GameScreen.sprites[9].drawFrame(BaseCanvas.graphics, 19, 0, 0, 360, 0);
			}
		}
		// right soft key
		if (GameScreen.lastSelection != -1 && GameScreen.lastSelection != -3 && GameScreen.lastSelection != -2) {
			if (GameScreen.keys.isSlotHeld(13)) {
				if (GameScreen.keys.isBlinkPhase()) {
					GameScreen.sprites[9].drawFrame(graphics, 20, 0, 640, 360, 0);
				} else if (!KeyMapper.isPressing() && !KeyMapper.isMoving()) {
					GameScreen.sprites[9].drawFrame(BaseCanvas.graphics, 18, 0, 640, 360, 0);
				} else {
					GameScreen.sprites[9].drawFrame(BaseCanvas.graphics, 20, 0, 640, 360, 0);
				}
			} else if (GameScreen.currentState != 10) {
				GameScreen.sprites[9].drawFrame(graphics, 18, 0, 640, 360, 0);
			}
		}
		if (GameScreen.sprites != null && GameScreen.sprites[5] != null) {
			GameScreen.sprites[5].setPalette(0);
			// A left key of -2 is drawn from sprites[16] instead of sprites[9].
			if (GameScreen.savedTileX != -1 && GameScreen.pendingState != 12 && GameScreen.savedTileX == -2) {
				if (GameScreen.keys.isSlotHeld(12)) {
					if (GameScreen.keys.isBlinkPhase()) {
						GameScreen.sprites[16].drawIcon(BaseCanvas.graphics, 22, 0, 65, 0);
					} else if (!KeyMapper.isPressing() && !KeyMapper.isMoving()) {
						GameScreen.sprites[16].drawIcon(BaseCanvas.graphics, 21, 0, 65, 0);
					} else {
						GameScreen.sprites[16].drawIcon(BaseCanvas.graphics, 22, 0, 65, 0);
					}
				} else {
					GameScreen.sprites[16].drawIcon(BaseCanvas.graphics, 21, 0, 65, 0);
				}
			}
			if (GameScreen.lastSelection != -1) {
				if (GameScreen.activeEvent != null && GameScreen.activeEvent.skippable && GameScreen.currentState == 17) {
					if (GameScreen.currentState == 17 && GameScreen.pendingState != 12) {
						if (GameScreen.keys.isSlotHeld(13)) {
							if (GameScreen.keys.isBlinkPhase()) {
								GameScreen.sprites[13].drawFrame(graphics, 32, 0, 640, 360, 0);
							} else if (!KeyMapper.isPressing() && !KeyMapper.isMoving()) {
								GameScreen.sprites[13].drawFrame(graphics, 31, 0, 640, 360, 0);
							} else {
								GameScreen.sprites[13].drawFrame(graphics, 32, 0, 640, 360, 0);
							}
						} else {
							GameScreen.sprites[13].drawFrame(graphics, 31, 0, 640, 360, 0);
						}
					}
				} else if (GameScreen.lastSelection != -2 && GameScreen.lastSelection == -3) {
					if (GameScreen.currentState != 17 || GameScreen.pendingState == 12) {
						return;
					}
					if (GameScreen.letterboxHeight > 0 || GameScreen.bandMode != 0 || GameScreen.dialog != null) {
						return;
					}
					final Sprite hintSprite = GameScreen.sprites[13];
					// The hint shows only while the player is ready and has a target; outside
					// level 5 it also needs no pause, dialog or event, no busy player and
					// a level other than 6.
					final boolean showHint = isLevelFive()
							? GameScreen.hero.slot != -1 && GameScreen.hero.isIdle()
							: GameScreen.hero.weaponIndex != 2 && !Actor.isPaused() && GameScreen.hero.isIdle() && GameScreen.hero.slot != -1 && !GameScreen.hero.busy && GameScreen.hero.action != 34
									&& !isLevelSix() && GameScreen.dialog == null && GameScreen.activeEvent == null;
					if (!showHint) {
						return;
					}
					final short anchorX = CommandQueue.itemX(12, 2);
					final short anchorY = CommandQueue.itemY(12, 2);
					if (GameScreen.cursorSprite == null) {
						GameScreen.cursorSprite = new Cursor(hintSprite, 0, 0);
					}
					GameScreen.cursorSprite.update(BaseCanvas.frameDelta);
					GameScreen.cursorSprite.setPosition(anchorX, anchorY);
					// Animation 43 is allowed to finish before the looping animation 44 takes
					// over.
					if (GameScreen.cursorSprite.getAnimation() != 43 || GameScreen.cursorSprite.isFinished()) {
						GameScreen.cursorSprite.setAnimation(44, -1);
					}
					GameScreen.cursorSprite.draw();
				}
			}
		}
	}

	// Advances the screen fade; returns true when a fade has just finished.
	private static boolean updateFade(boolean force) {
		// A pending fadeAction starts a fade-out only when no fade is running.
		if (GameScreen.fadeAction != 0 && GameScreen.fadeDirection == 0) {
			GameScreen.fadeDirection = -1;
		}
		if (GameScreen.fadeDirection > 0) {
			GameScreen.fadeTime += BaseCanvas.frameDelta;
			GameScreen.needsRepaint = true;
			if (GameScreen.fadeTime > 300L) {
				GameScreen.fadeTime = 300L;
				GameScreen.fadeDirection = 0;
				return true;
			}
		} else if (GameScreen.fadeDirection < 0) {
			GameScreen.fadeTime -= BaseCanvas.frameDelta;
			GameScreen.needsRepaint = true;
			if (GameScreen.fadeTime <= 0L) {
				GameScreen.fadeTime = 0L;
				GameScreen.fadeDirection = 0;
				// When the fade-out ends, fadeAction picks the follow-up: 4 posts targetState, 1
				// posts state 4, and 2 or 3 set dialogShown and start a fade-in.
				if (GameScreen.fadeAction == 4) {
					requestState(GameScreen.targetState);
				} else if (GameScreen.fadeAction == 1) {
					requestState(4);
				} else if (GameScreen.fadeAction == 2) {
					GameScreen.dialogShown = true;
					GameScreen.fadeDirection = 1;
				} else if (GameScreen.fadeAction == 3) {
					GameScreen.dialogShown = false;
					GameScreen.fadeDirection = 1;
				}
				GameScreen.fadeAction = 0;
				return true;
			}
		}
		return false;
	}

	private static void showText(int textId, int choice, boolean cancelable) {
		GameScreen.dialogKind = 1;
		GameScreen.dialogCancelable = cancelable;
		GameScreen.dialogTextId = textId;
		GameScreen.titleText = BaseCanvas.getString(textId);
		GameScreen.dialogChoice = choice;
		GameScreen.currentText = GameScreen.sprites[5].wrapText(GameScreen.titleText, 620);
		GameScreen.sprites[5].prepareText(GameScreen.currentText);
		// The line count is read from the last prepareText call, so this has to follow it.
		GameScreen.dialogLineCount = Sprite.getLineCount();
		GameScreen.textLayout = GameScreen.sprites[5].wrapText(GameScreen.currentText, 180, 0);
		GameScreen.needsRepaint = true;
	}

	public static boolean isBlinkOn() {
		// Bit 0x200 of the millisecond clock flips every 512 ms, giving an on/off cycle of 1024
		// ms.
		return (System.currentTimeMillis() & 0x200L) != 0L;
	}

	private void startDialogSlide(final int lineCount) {
		// Stores lineCount offset by 48: lineCount of 3 gives 51.
		GameScreen.dialogHeight = lineCount + 48;
		GameScreen.panelStep = 2;
		GameScreen.dialogSlide = 0;
	}

    // Slides the panel in, then draws the prompt text with its two choices; true once drawn
    private static boolean drawSelectDialog(int baseY, int lineCount, int side, boolean flag, String text) {
        // The panel slides in steps of 4 until it reaches half of lineCount. With 48 lines that is 24,
        // so six frames, and the method returns false during the slide.
        int slideLimit = lineCount / 2;
        switch (panelStep) {
            case 2:
                if ((dialogSlide += 4) >= slideLimit) panelStep = 3;
                break;
            case 3:
                // fall through into drawing the arrows
            case 4:
                int width = sprites[9].frameWidth(sprites[9].frameIndex(0, 0));
                sprites[9].setCacheRow(sprites[9].frameIndex(0, 0));
                if (cursorRight != null) cursorRight.draw(BaseCanvas.graphics);
                if (cursorLeft != null) cursorLeft.draw(BaseCanvas.graphics);
                if (selector != null) selector.draw(BaseCanvas.graphics);
                // The cursors are created after the draw calls, so the first frame that reaches
                // this case draws none of them.
                if (cursorRight == null) {
                    cursorRight = new Cursor(sprites[9], 0, 0);
                    cursorRight.setAnimation(0, -1);
                }
                if (cursorLeft == null) {
                    cursorLeft = new Cursor(sprites[9], 0, 0);
                    cursorLeft.setAnimation(1, -1);
                }
                if (selector == null) {
                    selector = new Cursor(sprites[9], 0, 0);
                    selector.setAnimation(4, -1);
                }
                if (side != -1) {
                    // (width + 10 >> 1) parses as (width + 10) >> 1 because + binds tighter. For
                    // width 30 the two choices sit 20 pixels either side of x = 320.
                    cursorRight.setPosition(side == 0 ? 320 - (width + 10 >> 1) : 320 + (width + 10 >> 1), 191);
                    selector.setPosition(side == 0 ? 320 - (width + 10 >> 1) : 320 + (width + 10 >> 1), 191);
                    cursorRight.tick();
                    selector.tick();
                    cursorLeft.setPosition(side == 1 ? 320 - (width + 10 >> 1) : 320 + (width + 10 >> 1), 191);
                    selector.setPosition(side == 1 ? 320 - (width + 10 >> 1) : 320 + (width + 10 >> 1), 191);
                    if (keys.isBlinkPhase()) cursorLeft.setAnimation(2, 1);
                    cursorLeft.tick();
                    selector.tick();
                } else {
                    cursorRight.setPosition(320 - (width + 10 >> 1), 191);
                    selector.setPosition(320 - (width + 10 >> 1), 191);
                    cursorRight.tick();
                    selector.tick();
                    cursorRight.setPosition(320 + (width + 10 >> 1), 191);
                    selector.setPosition(320 + (width + 10 >> 1), 191);
                    cursorRight.tick();
                    selector.tick();
                }
                if (cursorRight.isFinished()) cursorRight.setAnimation(0, -1);
                if (cursorLeft.isFinished()) cursorLeft.setAnimation(1, -1);
                sprites[5].setPalette(0);
                // The text is laid out from the upper-cased string so the line breaks match what
                // is drawn.
                String upper = text.toUpperCase();
                textLayout = sprites[5].wrapText(upper, 620, 0);
                sprites[5].drawWrapped(BaseCanvas.graphics, upper, textLayout, 320, baseY + (dialogHeight >> 1), 0, 100, Graphics.HCENTER | Graphics.VCENTER);
                // dialogChoice picks the highlighted choice: 1 highlights text 6 on the left, 0
                // highlights text 7 on the right.
                sprites[5].setPalette(dialogChoice == 1 ? 4 : 0);
                sprites[5].drawString(BaseCanvas.graphics, BaseCanvas.getString(6), 320 - (width + 10 >> 1), 191, Graphics.HCENTER | Graphics.VCENTER);
                sprites[5].setPalette(dialogChoice == 0 ? 4 : 0);
                sprites[5].drawString(BaseCanvas.graphics, BaseCanvas.getString(7), 320 + (width + 10 >> 1), 191, Graphics.HCENTER | Graphics.VCENTER);
                // The method stays in state 4, so later calls redraw the finished dialog and
                // return true.
                panelStep = 4;
                return true;
        }
        return false;
    }

    // small wrapper for reading strings from the text table
    public static final String getLocalizedText(int id) {
        return BaseCanvas.getString(id);
    }

    // Writes progress into the "MAHE" record
    private static void saveProgress(int mode) {
        // Record layout: byte 0 is the marker (1), byte 1 musicOn, 2 soundEffectsOn, 3 targetLevel, 4
        // endingShown, 5 vibrationOn. Short 6 is currentLevel and short 8 the levelOrder entry for the
        // furthest stage. From byte 10 there is one byte per levelStars entry, and from
        // Layout.starFlagsOffset three starFlags shorts per entry. Only mode 0 writes the marker; the
        // other modes rely on the buffer already carrying it.
        switch (mode) {
            case 0:
                BaseCanvas.writeByte(progressRecord, 0, (byte) 1);
                BaseCanvas.writeShort(progressRecord, 6, (short) currentLevel);
                // furthestStage must be at least 1 here because it indexes
                // levelOrder[furthestStage - 1]. resetLevelState sets it to 1.
                BaseCanvas.writeShort(progressRecord, 8, (short) levelOrder[furthestStage - 1]);
                BaseCanvas.writeByte(progressRecord, 1, (byte) (musicOn ? 1 : 0));
                BaseCanvas.writeByte(progressRecord, 2, (byte) (soundEffectsOn ? 1 : 0));
                BaseCanvas.writeByte(progressRecord, 5, (byte) (vibrationOn ? 1 : 0));
                BaseCanvas.writeByte(progressRecord, 3, (byte) targetLevel);
                break;
            case 1:
                BaseCanvas.writeByte(progressRecord, 1, (byte) (musicOn ? 1 : 0));
                BaseCanvas.writeByte(progressRecord, 2, (byte) (soundEffectsOn ? 1 : 0));
                BaseCanvas.writeByte(progressRecord, 5, (byte) (vibrationOn ? 1 : 0));
                BaseCanvas.writeByte(progressRecord, 3, (byte) targetLevel);
                BaseCanvas.writeByte(progressRecord, 4, (byte) (endingShown ? 1 : 0));
                break;
            case 2:
            case 3:
                BaseCanvas.writeShort(progressRecord, 6, (short) currentLevel);
                BaseCanvas.writeByte(progressRecord, 4, (byte) (endingShown ? 1 : 0));
                BaseCanvas.writeByte(progressRecord, 3, (byte) targetLevel);
                BaseCanvas.writeShort(progressRecord, 8, (short) levelOrder[furthestStage - 1]);
                for (int i = 0; i < levelStars.length; i++) {
                    BaseCanvas.writeByte(progressRecord, i + 10, (byte) levelStars[i]);
                }
                for (int i = 0; i < levelStars.length * 3; i++) {
                    BaseCanvas.writeShort(progressRecord, Layout.starFlagsOffset + (i << 1), (short) starFlags[i]);
                }
                break;
        }
        try {
            BaseCanvas.saveRecord("MAHE", progressRecord);
        } catch (Exception e) {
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
        if (levelSave != null) levelSave = null;
        // Every byte starts as -1, so unused records and an unwritten sprite count read back as
        // -1. hasLevelSave relies on this.
        levelSave = new byte[23468];
        for (int i = 0; i < levelSave.length; i++) {
            levelSave[i] = -1;
        }
    }

    // dump "live" level state into levelSave
    public static void saveLevelInfo() {
        // A buffer of exactly 23468 bytes is reused and refilled with -1. Any other buffer goes
        // through resetSaveBuffer, which also clears the global level flags.
        if (levelSave != null && levelSave.length == 23468) {
            for (int i = 0; i < levelSave.length; i++) {
                levelSave[i] = -1;
            }
        } else {
            resetSaveBuffer();
        }
        BaseCanvas.writeShort(levelSave, 0, (short) viewX);
        BaseCanvas.writeShort(levelSave, 2, (short) viewY);
        BaseCanvas.writeShort(levelSave, 4, (short) allSpriteCount);
        BaseCanvas.writeShort(levelSave, 6, (short) hero.id);
        // Positions are stored as whole units. x >> 8 drops the low 8 bits, so 0x1280 becomes 0x12
        // (18) and the fraction is lost on reload.
        BaseCanvas.writeShort(levelSave, 8, (short) (hero.x >> 8));
        BaseCanvas.writeShort(levelSave, 10, (short) (hero.y >> 8));
        if (hero.animation != null) {
            BaseCanvas.writeShort(levelSave, 14, (short) hero.action);
            BaseCanvas.writeShort(levelSave, 12, (short) hero.getAnimation());
        } else {
            // Without an animation, offset 14 holds an action code instead: 63 on level 6,
            // 69 on level 4, otherwise 1. Offset 12 is then 0.
            if (isLevelSix()) {
                BaseCanvas.writeShort(levelSave, 14, (short) 63);
            } else if (isLevelFour()) {
                BaseCanvas.writeShort(levelSave, 14, (short) 69);
                BaseCanvas.writeShort(levelSave, 60, (short) (Actor.hasShieldFlag ? 1 : 0));
            } else {
                BaseCanvas.writeShort(levelSave, 14, (short) 1);
            }
            BaseCanvas.writeShort(levelSave, 12, (short) 0);
        }
        BaseCanvas.writeInt(levelSave, 16, hero.flags);
        BaseCanvas.writeShort(levelSave, 20, (short) hero.getLoops());
        BaseCanvas.writeShort(levelSave, 22, (short) hero.lives);
        BaseCanvas.writeShort(levelSave, 24, (short) hero.params[10]);
        BaseCanvas.writeShort(levelSave, 26, (short) hero.params[11]);
        BaseCanvas.writeShort(levelSave, 28, (short) hero.params[16]);
        BaseCanvas.writeShort(levelSave, 30, (short) hero.params[0]);
        BaseCanvas.writeShort(levelSave, 32, (short) hero.params[12]);
        BaseCanvas.writeShort(levelSave, 34, (short) hero.params[13]);
        BaseCanvas.writeShort(levelSave, 36, (short) hero.params[14]);
        BaseCanvas.writeShort(levelSave, 38, (short) hero.params[15]);
        BaseCanvas.writeShort(levelSave, 50, (short) hero.spawnX);
        BaseCanvas.writeShort(levelSave, 52, (short) hero.spawnY);
        BaseCanvas.writeShort(levelSave, 54, (short) hero.params[21]);
        // Offsets 56 and 58 are written only when there is a focus sprite. Otherwise they keep -1.
        if (focusSprite != null) {
            BaseCanvas.writeShort(levelSave, 56, (short) (Actor.hasShield() ? 1 : 0));
            BaseCanvas.writeShort(levelSave, 58, (short) focusSprite.params[2]);
        }
        int typeZeroIndex = allSpriteCount;
        // Each sprite record is 18 bytes starting at offset 68: +0 id, +2 x, +4 y, +6 animation, +8
        // action, +10 int state flags, +14 animation plays left, +16 a type-specific value. The
        // 23468-byte buffer holds (23468 - 68) / 18 = 1300 records, so allSpriteCount must stay at
        // or below 1300 for the records to fit.
        for (int i = 0; i < allSpriteCount; i++) {
            int recordOffset = 68 + i * 18;
            // Once a type-0 sprite has been passed, later sprites are written one slot earlier,
            // into the record that sprite would have used. typeZeroIndex starts at allSpriteCount,
            // so nothing shifts before a type-0 sprite is seen.
            if (i > typeZeroIndex) recordOffset -= 18;
            if (allSprites[i] != null && allSprites[i].type == 0) typeZeroIndex = i;
            // Null sprites, sprites with id -1, sprites with state flag 0x8000 and type-0 sprites
            // are not written, so their records keep the -1 fill.
            if (allSprites[i] != null && allSprites[i].id != -1 && (allSprites[i].flags & Actor.REMOVED) == 0
                    && allSprites[i].type != 0) {
                BaseCanvas.writeShort(levelSave, recordOffset, (short) allSprites[i].id);
                // These resets change the live sprites as well as the saved copy, so saving alters
                // the running level.
                if (allSprites[i].type == 1 && allSprites[i].action == 10) {
                    allSprites[i].action = 0;
                }
                if (allSprites[i].type == 20 && !isLevelFive()) {
                    allSprites[i].action = 0;
                    BaseCanvas.writeShort(levelSave, recordOffset + 16, (short) allSprites[i].params[5]);
                }
                if (isLevelFour()) {
                    if (allSprites[i].type == 8) {
                        BaseCanvas.writeShort(levelSave, recordOffset + 16, (short) allSprites[i].params[9]);
                    }
                    if (allSprites[i].type == 14) {
                        allSprites[i].action = 0;
                        BaseCanvas.writeShort(levelSave, recordOffset + 16, (short) allSprites[i].params[4]);
                    }
                }
                int tileX = allSprites[i].x >> 8;
                int tileY = allSprites[i].y >> 8;
                BaseCanvas.writeShort(levelSave, recordOffset + 2, (short) tileX);
                BaseCanvas.writeShort(levelSave, recordOffset + 4, (short) tileY);
                BaseCanvas.writeShort(levelSave, recordOffset + 6, (short) allSprites[i].getAnimation());
                BaseCanvas.writeShort(levelSave, recordOffset + 8, (short) allSprites[i].action);
                BaseCanvas.writeInt(levelSave, recordOffset + 10, allSprites[i].flags);
                BaseCanvas.writeShort(levelSave, recordOffset + 14, (short) allSprites[i].getLoops());
            }
        }
    }

    // Loads progress from the "MAHE" record, or writes a fresh one
    private static void loadProgress() {
        progressRecord = null;
        try {
            progressRecord = BaseCanvas.loadBytes("MAHE");
        } catch (Exception e) {
        }
        // A missing record, one shorter than Layout.saveSize, or one without the marker byte is
        // replaced by a zeroed buffer. That buffer is written back at once with mode 0, so the
        // next load finds a valid record.
        if (progressRecord == null || progressRecord.length < Layout.saveSize || progressRecord[0] != 1) {
            if (progressRecord == null) progressRecord = new byte[Layout.saveSize];
            else if (progressRecord.length < Layout.saveSize || progressRecord[0] != 1) {
                progressRecord = null;
                progressRecord = new byte[Layout.saveSize];
            }
            int i = 0;
            while (i < Layout.saveSize) {
                progressRecord[i] = 0;
                i++;
            }
            saveProgress(0);
        } else {
            // The stored level index also becomes continueLevel, which the continue choice starts
            // from.
            continueLevel = currentLevel = BaseCanvas.readShort(progressRecord, 6);
            int orderIndex = 0;
            // Marks every levelOrder entry up to and including the stored index as done. A stored
            // 2 marks the first three entries.
            while (orderIndex < levelOrder.length && orderIndex <= BaseCanvas.readShort(progressRecord, 8)) {
                levelDone[levelOrder[orderIndex]] = true;
                orderIndex++;
            }
            furthestStage = 1 + levelOrder[BaseCanvas.readShort(progressRecord, 8)];
            targetLevel = BaseCanvas.readByte(progressRecord, 3);
            endingShown = BaseCanvas.readByte(progressRecord, 4) == 1;
            vibrationOn = BaseCanvas.readByte(progressRecord, 5) == 1;
            for (int i = 0; i < levelStars.length; i++) {
                levelStars[i] = BaseCanvas.readByte(progressRecord, i + 10);
            }
            for (int i = 0; i < levelStars.length * 3; i++) {
                starFlags[i] = BaseCanvas.readShort(progressRecord, Layout.starFlagsOffset + (i << 1));
            }
            hardMode = BaseCanvas.readByte(progressRecord, Layout.hardModeOffset) == 1;
        }
    }

    private static boolean hasLevelSave() {
        if (levelSave != null && levelSave.length == 23468) {
            // A count of zero or below, including the -1 fill, means no level is saved.
            if (BaseCanvas.readShort(levelSave, 4) <= 0) return false;
            return true;
        }
        return false;
    }

    private static void resetLevelState() {
        currentLevel = 0;
        selectedLevel = 0;
        furthestStage = 1;
        hasProgress = false;
        targetLevel = 0;
        // Entry 0 of levelDone keeps its value.
        for (int i = 1; i < levelDone.length; i++) levelDone[i] = false;
        for (int i = 0; i < levelStars.length; i++) levelStars[i] = 0;
        for (int i = 0; i < levelStars.length * 3; i++) starFlags[i] = 0;
    }

    public static void vibrateIfEnabled(int id) {
        if (vibrationOn) BaseCanvas.vibrate(id);
    }

    private static void loadResources() {
        BaseCanvas.openPack("/22");
        currentPack = "/22";
        // These three sprites are built only when null and survive repeated calls. sprites[1] is
        // rebuilt on every call.
        if (sprites[11] == null) sprites[11] = loadSprite(4, 1, false, false);
        if (sprites[14] == null) sprites[14] = loadSprite(7, 7, true, false);
        if (sprites[10] == null) sprites[10] = loadSprite(3, 1, false, false);
        // Each set's sprites are created between loading that set and flushing it, before the next
        // set is loaded.
        BaseCanvas.closePack();
        CommandQueue.setSprite(6, sprites[11]);
        CommandQueue.setSprite(4, sprites[14]);
        CommandQueue.setSprite(5, sprites[10]);
        BaseCanvas.openPack("/12");
        currentPack = "/12";
        sprites[1] = loadSprite(1, 1, true, true);
        BaseCanvas.closePack();
        CommandQueue.setSprite(1, sprites[1]);
        CommandQueue.spriteCache = null;
        // The cache is replaced by an empty 24 x 24 grid.
        CommandQueue.spriteCache = new Cursor[24][];
        for (int i = 0; i < 24; i++) CommandQueue.spriteCache[i] = new Cursor[24];
    }

    private static void showHint(int mode) {
        if (mode == 0) setSoftKeys(-1, -1, false);
        if (mode == 1) if (checkKeys(1, 16416)) {
            playSound(12, 1);
            requestState(26);
        }
        if (mode == 2) {
            CommandQueue.drawLayout(8, 0, 0, 0);
            BaseCanvas.setGroup(-1);
            String message = BaseCanvas.getString(64);
            sprites[5].setPalette(0);
            sprites[5].drawWrapped(BaseCanvas.graphics, message, sprites[5].wrapText(message, 620, 0), 320, 180, 0, 100, Graphics.HCENTER | Graphics.VCENTER);
            if (isBlinkOn()) {
                sprites[5].setPalette(3);
                sprites[5].drawString(BaseCanvas.graphics, BaseCanvas.getString(13), 320, 323, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    // Maps the pressed keys to a menu action code
    private static int readMenuAction() {
        int action = 0;
        // The checks run in this order and the first match wins. 0 means no menu key was pressed.
        if (checkKeys(1, 65536)) action = 26;
        else if (checkKeys(1, 4112)) action = 23;
        else {
            if (checkKeys(1, 8256)) action = 24;
            else if (checkKeys(1, 1028)) action = 21;
            else {
                if (checkKeys(1, 2304)) action = 32;
                else if (checkKeys(1, 32768) || checkKeys(1, 16416)) action = 25;
            }
        }
        return action;
    }

    private void updateScreen(int step) {
        if (step == 0) {
            background = null;
            // Once the furthest stage passes 1 this stays true until resetLevelState clears it.
            hasProgress = hasProgress || furthestStage > 1;
            setSoftKeys(-1, -1, false);
            fadeDirection = 1;
            fadeTime = 0L;
            needsRepaint = true;
            panelStep = 2;
            // The panel top moves up by half of dialogHeight, so 40 gives 110.
            dialogTop = 130 - (dialogHeight >> 1);
            if (musicOn && !soundEffectsOn && (!Cursor.isPlaying(0) || Cursor.trackOf(0) != 0)) playSound(0, 0);
            else if ((previousState == 4 || previousState == 26) && soundEffectsOn) playSound(0, 1);
            CommandQueue.setItems(0, mainMenuIds, 10);
            if (!hasProgress) CommandQueue.setItemEnabled(50, true);
            if (hasProgress) CommandQueue.setItemEnabled(37, true);
            if (!Flags.isSoundEnabled()) CommandQueue.setItemEnabled(44, true);
            if (Flags.isSoundEnabled()) CommandQueue.setLayout(0, 5, 0);
            else CommandQueue.setLayout(0, 4, 0);
            if (hudButton == null) {
                hudButton = new Cursor(sprites[14], 320, 180);
                hudButton.setAnimation(5, 1);
                // Parked at 2000, 2000 until it is positioned.
                hudButton.setPosition(2000, 2000);
            }
            introFinished = 0;
        }
        // Step 3 only copies chosenItem into savedSelection[0].
        if (step == 3) CommandQueue.savedSelection[0] = CommandQueue.chosenItem;

        if (step == 1) {
            // Waits for the intro animation, then handles menu input and switches screens
            if (introFinished == 0) {
                // The menu takes no input until the intro sprite's isFinished returns true.
                if (hudButton.isFinished()) {
                    introFinished = 1;
                }
            } else {
                if (dialogAnswered) {
                    dialogAnswered = false;
                    fadeTime = 0L;
                    fadeDirection = 1;
                    if (dialogTextId == 14 && dialogChoice == 1) {
                        BaseCanvas.shutdown();
                        return;
                    }
                    if (dialogTextId == 17 && dialogChoice == 1) {
                        fadeAction = 4;
                        targetState = 11;
                        returnState = 6;
                        resetLevelState();
                        // Clears the counters and writes them with mode 3, which overwrites the
                        // saved progress as well as memory.
                        saveProgress(3);
                        CommandQueue.savedSelection[1] = 0;
                        fadeDirection = -1;
                    }
                } else {
                    if (checkKeys(1, 15700)) {
                        playSound(20, 1);
                    }
                    CommandQueue.updateChoice(true);
                    // Coming back from being hidden (BaseCanvas.interrupted) clears chosenItem.
                    if (BaseCanvas.interrupted) CommandQueue.chosenItem = -1;
                    if (CommandQueue.chosenItem >= 0) {
                        int cmd = CommandQueue.chosenTextId();
                        if (checkKeys(1, 49184)) {
                            playSound(12, 1);
                            if (cmd == 39) {
                                quitPending = false;
                                firstRun = true;
                                // With saved progress, a new game first asks for confirmation with
                                // text 17. Without it, the game starts at level 0 directly.
                                if (hasProgress) {
                                    fadeAction = 2;
                                    showText(17, 0, true);
                                } else {
                                    fadeAction = 4;
                                    targetState = 11;
                                    returnState = 6;
                                    fadeDirection = 0;
                                    currentLevel = 0;
                                    CommandQueue.savedSelection[1] = 0;
                                }
                            } else if (cmd == 50) {
                                quitPending = false;
                                targetState = 17;
                                loadSequence = 1;
                                requestState(4);
                                // Clamps to the last stage kind. With 12 kinds the continue point
                                // is at most 11.
                                if (continueLevel >= stageKinds.length) continueLevel = stageKinds.length - 1;
                                currentLevel = continueLevel;
                            } else if (cmd == 40) {
                                fadeAction = 4;
                                targetState = 8;
                                returnState = 6;
                                CommandQueue.savedSelection[2] = 0;
                            } else if (cmd == 41) {
                                fadeAction = 4;
                                targetState = 15;
                            } else if (cmd == 42) {
                                fadeAction = 4;
                                targetState = 18;
                            } else if (cmd == 43) {
                                firstRun = true;
                                fadeAction = 2;
                                showText(14, 0, true);
                            } else if (cmd == 19) {
                                fadeAction = 4;
                                targetState = 7;
                            } else if (cmd == 37) {
                                currentLevel = 0;
                                quitPending = true;
                                targetState = 17;
                                loadSequence = 1;
                                requestState(4);
                            } else if (cmd == 44) requestState(26);
                        }
                    }
                }
                updateFade(true);
            }
        }

        if (step == 2) {
            if (introFinished == 0) {
                CommandQueue.drawLayout(2, 0, 0, 0);
                CommandQueue.drawLayout(17, 0, 0, 0);
                hudButton.tick();
                sprites[14].drawFrame(BaseCanvas.graphics, 45, 0, 638, 2, 0);
                CommandQueue.drawLayout(3, 0, 0, 0);
                hudButton.draw(BaseCanvas.graphics);
                return;
            }
            // Without needsRepaint, only BaseCanvas.interrupted lets the frame draw past this point.
            if (!needsRepaint && !BaseCanvas.interrupted) return;
            CommandQueue.drawLayout(2, 0, 0, 0);
            if (dialogShown) {
                drawFullTint(BaseCanvas.graphics, 1879048192);
                dialogTop = 130 - (dialogHeight >> 1);
                if (dialogHeight != 48 + dialogLineCount) startDialogSlide(dialogLineCount);
                // While the confirm dialog is up it is drawn last, and the rest of the frame is
                // skipped.
                if (firstRun) {
                    drawSelectDialog(dialogTop, dialogLineCount, dialogChoice, true, currentText);
                    return;
                }
            } else {
                if (Flags.isSoundEnabled()) CommandQueue.drawLayout(5, 0, 0, 0);
                else CommandQueue.drawLayout(4, 0, 0, 0);
                CommandQueue.drawLayout(3, 0, 0, 0);
                sprites[14].drawFrame(BaseCanvas.graphics, 45, 0, 638, 2, 0);
            }
        }
    }

   // phase: 0 = enter, 1 = update, 2 = paint, 3 = leave
   private void runIntroScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(2, -1, false);
         GameScreen.fadeDirection = 1;
         fadeTime = 0L;
         needsRepaint = true;
         CommandQueue.setItems(2, optionsMenuIds, optionsMenuIds.length);
         if (!hasProgress) {
            CommandQueue.setItemEnabled(46, true);
         }

         CommandQueue.setLayout(2, 19, 0);
         panelStep = 2;
      }

      if (phase == 3) {
         // The cursor is saved so that the intro menu reopens on the same item.
         CommandQueue.savedSelection[2] = CommandQueue.selected;
      }

      if (phase == 1) {
         if (dialogAnswered) {
            dialogAnswered = false;
            fadeTime = 0L;
            GameScreen.fadeDirection = 1;
            // 48 is the id passed to showText for item 46, so answer 1 confirms the progress
            // reset. Settings are stored with mode 3, and string 49 is then shown as a plain
            // message.
            if (dialogTextId == 48 && dialogChoice == 1) {
               resetLevelState();
               endingShown = false;
               saveProgress(3);
               dialogKind = 0;
               // -1 routes painting to the plain-text branch, which draws the wrapped message
               // instead of the dialog.
               dialogTextId = -1;
               titleText = BaseCanvas.getString(49);
               currentText = sprites[5].wrapText(titleText, 160);
               sprites[5].prepareText(currentText);
               dialogLineCount = Sprite.getLineCount();
               needsRepaint = true;
               dialogShown = true;
               // Item 46 is re-enabled and the item list reset, so the menu is rebuilt after
               // progress is cleared.
               CommandQueue.setItemEnabled(46, true);
               CommandQueue.resetItems(2, optionsMenuIds.length);
            }
         } else {
            if (checkKeys(1, 3332)) {
               playSound(20, 1);
            }

            CommandQueue.update();
            if (checkKeys(1, 49184)) {
               // The top four bits of a mapping are masked off; only the low 28 bits are compared
               // with the item id.
               if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 46) {
                  fadeAction = 2;
                  firstRun = true;
                  showText(48, 0, true);
                  playSound(12, 1);
               } else if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 9) {
                  playSound(12, 1);
                  fadeAction = 4;
                  targetState = 22;
                  returnState = 8;
                  saveProgress(1);
                  CommandQueue.selected = -1;
               } else if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 47) {
                  // Assigns and tests in one step: the flag is toggled, and vibration runs only
                  // when it is turned on.
                  if (vibrationOn = !vibrationOn) {
                     vibrateIfEnabled(300);
                  }

                  saveProgress(1);
                  CommandQueue.selected = -1;
                  playSound(12, 1);
               } else if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 30) {
                  fadeAction = 4;
                  targetState = 11;
                  returnState = 8;
                  playSound(12, 1);
               }
            } else if (checkKeys(1, 65536)) {
               playSound(21, 1);
               fadeAction = 4;
               targetState = 6;
            }
         }

         updateFade(true);
      }

      if (phase == 2) {
         // Painting is skipped unless a redraw was requested or BaseCanvas.interrupted is set.
         if (!needsRepaint && !BaseCanvas.interrupted) {
            return;
         }

         CommandQueue.drawLayout(2, 0, 0, 0);
         if (dialogShown) {
            drawFullTint(BaseCanvas.graphics, 1879048192);
            if (dialogTextId == -1) {
               textLayout = sprites[5].wrapText(currentText, 340, 0);
               sprites[5].setPalette(0);
               sprites[5].drawWrapped(BaseCanvas.graphics, currentText, textLayout, 320, 170, 0, 999, Graphics.HCENTER | Graphics.TOP);
               // While the blink is on, the prompt is drawn and painting stops there.
               if (isBlinkOn()) {
                  sprites[5].setPalette(3);
                  sprites[5].drawString(BaseCanvas.graphics, BaseCanvas.getString(13), 320, 335, Graphics.HCENTER | Graphics.BOTTOM);
                  return;
               }
            } else {
               if (dialogHeight != 48 + dialogLineCount) {
                  startDialogSlide(dialogLineCount);
               }

               if (firstRun) {
                  drawSelectDialog(70, dialogLineCount, dialogChoice, true, currentText);
                  return;
               }
            }
         } else {
            CommandQueue.drawSoftKey(40, 3, 1, 0, 0);
            CommandQueue.drawLayout(19, 0, 0, 0);
         }
      }

   }

   private void runHelpScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(2, -1, false);
         GameScreen.fadeDirection = 1;
         fadeTime = 0L;
         needsRepaint = true;
         CommandQueue.setItems(2, optionsMenuIds, optionsMenuIds.length);
         CommandQueue.setLayout(2, 19, 0);
         CommandQueue.setItemEnabled(46, true);
         CommandQueue.setItemEnabled(30, true);
         panelStep = 2;
         // Unlike the intro menu, this screen always opens with the first item selected.
         CommandQueue.selected = 0;
      }

      if (phase == 3) {
         CommandQueue.savedSelection[2] = CommandQueue.selected;
      }

      if (phase == 1) {
         if (checkKeys(1, 3332)) {
            playSound(20, 1);
         }

         CommandQueue.update();
         if (checkKeys(1, 49184)) {
            // Item 9 leads to state 23 with returnState 13, so the next screen can return here.
            if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 9) {
               playSound(12, 1);
               fadeAction = 4;
               targetState = 23;
               returnState = 13;
               saveProgress(1);
            } else if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 47) {
               if (vibrationOn = !vibrationOn) {
                  vibrateIfEnabled(300);
               }

               saveProgress(1);
               CommandQueue.selected = -1;
               playSound(12, 1);
            }
         } else if (checkKeys(1, 65536)) {
            playSound(21, 1);
            fadeAction = 4;
            targetState = 12;
         }

         updateFade(true);
      }

      if (phase == 2) {
         if (!needsRepaint && !BaseCanvas.interrupted) {
            return;
         }

         if (sprites[1] != null) {
            sprites[1].drawFrame(BaseCanvas.graphics, 1, 0, 320, 180, 0);
         } else {
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, 640, 360);
         }

         sprites[5].setPalette(0);
         CommandQueue.drawSoftKey(40, 3, 1, 0, 0);
         CommandQueue.drawLayout(19, 0, 0, 0);
      }

   }

   private static void initPageCounts() {
      pageNumber = 0;
      pageTextIndex = 0;
      pageOffset = 0;
      textLineCounts = new int[1];
      pageCount = 0;

      // Runs once, since textLineCounts holds a single entry; the line count is read from the first
      // element of the layout returned for string 100.
      for (int page = 0; page < 1; ++page) {
         textLayout = sprites[4].wrapText(BaseCanvas.getString(100), BaseCanvas.screenWidth() - 110, 0);
         textLineCounts[0] = textLayout[0];
         // Pages are rounded up: 23 lines with linesPerPage 5 gives 4 + 1 = 5 pages, and 20 lines
         // gives exactly 4. linesPerPage must be nonzero here or the division throws
         // ArithmeticException.
         pageCount += textLineCounts[0] / linesPerPage
               + (textLineCounts[0] % linesPerPage != 0 ? 1 : 0);
      }

      sprites[4].setPalette(0);
   }

   private static void scrollPages() {
      if (checkKeys(1, 8256)) {
         playSound(20, 1);
         // pageNumber is only the 1-based "n/total" indicator; it wraps in step with pageOffset but
         // is tracked separately.
         if (++pageNumber >= pageCount) {
            pageNumber = 0;
         }

         // Moving past the last line moves on to the next text at offset 0. With one text,
         // pageTextIndex returns to 0, so paging forward wraps to the first page.
         if ((pageOffset += linesPerPage) >= textLineCounts[pageTextIndex]) {
            ++pageTextIndex;
            pageOffset = 0;
            if (pageTextIndex >= 1) {
               pageTextIndex = 0;
            }
         }
      } else if (checkKeys(1, 4112)) {
         playSound(20, 1);
         if (--pageNumber < 0) {
            pageNumber = pageCount - 1;
         }

         if (pageOffset != 0) {
            pageOffset -= linesPerPage;
         } else {
            // At the top of a text, jump to the start of the last page of the previous text. The
            // index clamps to 0, so with one text this wraps back to the last page of the same
            // text.
            if (textLineCounts[pageTextIndex > 0 ? pageTextIndex - 1 : 0] > linesPerPage) {
               int rest = textLineCounts[pageTextIndex > 0 ? pageTextIndex - 1 : 0] % linesPerPage;
               // Start of the last page: 23 lines, step 5 leaves rest 3, so the offset is 20; 20
               // lines leaves rest 0, so the offset is 20 - 5 = 15.
               pageOffset = textLineCounts[pageTextIndex > 0 ? pageTextIndex - 1 : 0] - (rest != 0
                     ? rest
                     : linesPerPage);
            } else {
               pageOffset = 0;
            }

            if (--pageTextIndex < 0) {
               pageTextIndex = 0;
            }
         }

         // Guard for an offset that stepped below zero; it is clamped to the first line and the
         // text index is moved back, never below 0.
         if (pageOffset < 0) {
            pageOffset = 0;
            if (--pageTextIndex < 0) {
               pageTextIndex = 0;
            }
         }
      }

      // The text is reloaded on every update, with or without a key press, so currentText always
      // matches pageTextIndex.
      currentText = BaseCanvas.getString(100 + pageTextIndex);
   }

   private static void drawPageList() {
      textLayout = sprites[4].wrapText(currentText, BaseCanvas.screenWidth() - 110, 0);
      // Only linesPerPage lines are drawn, starting at line pageOffset of the current text.
      sprites[4].drawWrapped(BaseCanvas.graphics, currentText, textLayout, BaseCanvas.screenWidth()
            >> 1, BaseCanvas.screenHeight() >> 1, pageOffset, linesPerPage, Graphics.HCENTER | Graphics.VCENTER);
      // The indicator is 1-based, for example "1/5" on the first page.
      sprites[4].drawString(BaseCanvas.graphics, (pageNumber + 1) + "/" + pageCount, BaseCanvas.screenWidth() >> 1,
            BaseCanvas.screenHeight() - 10, Graphics.HCENTER | Graphics.VCENTER);
      // Pressed frames 14 and 13 replace idle frames 10 and 9 while the matching key is held.
      if (keys.isSlotHeld(4)) {
         sprites[9].drawFrame(BaseCanvas.graphics, 14, 0, 50, 180, 0);
      } else {
         sprites[9].drawFrame(BaseCanvas.graphics, 10, 0, 50, 180, 0);
      }

      if (keys.isSlotHeld(6)) {
         sprites[9].drawFrame(BaseCanvas.graphics, 13, 0, 590, 180, 0);
         return;
      }

      sprites[9].drawFrame(BaseCanvas.graphics, 9, 0, 590, 180, 0);
   }

   private void runPageListScreen(int phase) {
      if (phase == 0) {
         initPageCounts();
         setSoftKeys(2, -1, false);
         GameScreen.fadeDirection = 1;
         fadeTime = 0L;
         needsRepaint = true;
      }

      if (phase == 1) {
         if (checkKeys(1, 65536)) {
            playSound(21, 1);
            requestState(6);
         }

         scrollPages();
         updateFade(true);
      }

      if (phase == 2) {
         if (!needsRepaint && !BaseCanvas.interrupted) {
            return;
         }

         CommandQueue.drawLayout(2, 0, 0, 0);
         drawPageList();
         CommandQueue.drawSoftKey(41, 3, 1, 0, 0);
         CommandQueue.drawSoftKey(41, 3, 1, 0, 0);
         sprites[4].setPalette(0);
         sprites[4].setPalette(0);
         sprites[4].setLineSpacing(-1);
      }

   }

   private void runLevelListScreen(int phase) {
      if (phase == 0) {
         initPageCounts();
         setSoftKeys(2, -1, false);
         GameScreen.fadeDirection = 1;
         fadeTime = 0L;
         needsRepaint = true;
      }

      if (phase == 1) {
         CommandQueue.update();
         if (checkKeys(1, 65536)) {
            playSound(21, 1);
            requestState(12);
         }

         scrollPages();
         updateFade(true);
      }

      if (phase == 2) {
         if (!needsRepaint && !BaseCanvas.interrupted) {
            return;
         }

         CommandQueue.drawLayout(2, 0, 0, 0);
         BaseCanvas.setColor(0);
         BaseCanvas.drawBackground(BaseCanvas.graphics, 0, GameSettings.screenHeight, GameSettings.screenWidth,
               0);
         CommandQueue.drawSoftKey(41, 3, 1, 0, 0);
         sprites[4].setPalette(0);
         sprites[4].setLineSpacing(-1);
         drawPageList();
      }

   }

   private void runStartScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(2, -1, false);
         GameScreen.fadeDirection = 1;
         fadeTime = 0L;
         needsRepaint = true;
         CommandQueue.setItems(-1, modeMenuIds, modeMenuIds.length);
         CommandQueue.setLayout(-1, 20, 0);
         CommandQueue.selected = -1;
         // Item 33 stays disabled until endingShown is set.
         if (!endingShown) {
            CommandQueue.setItemEnabled(33, false);
         }

         panelStep = 2;
      }

      if (phase == 1) {
         if (checkKeys(1, 3332)) {
            playSound(20, 1);
         }

         CommandQueue.update();
         if (checkKeys(1, 49184)) {
            // The selected level is the raw list position, not the masked item id.
            targetLevel = CommandQueue.selected;
            playSound(12, 1);
            fadeAction = 4;
            // returnState 8 is the value the intro menu sets before leaving; it sends the choice
            // back to state 8.
            if (returnState == 8) {
               targetState = 8;
               saveProgress(1);
            } else {
               // Any other returnState starts a load: fadeAction is cleared, loadSequence 1 is set,
               // and returnState becomes 11 before requestState(4) is called.
               fadeAction = 0;
               targetState = 17;
               loadSequence = 1;
               returnState = 11;
               saveProgress(1);
               requestState(4);
            }
         } else if (checkKeys(1, 65536)) {
            playSound(21, 1);
            fadeAction = 4;
            targetState = returnState;
         }

         updateFade(true);
      }

      if (phase == 2) {
         if (!needsRepaint && !BaseCanvas.interrupted) {
            return;
         }

         CommandQueue.drawLayout(2, 0, 0, 0);
         CommandQueue.drawSoftKey(30, 3, 1, 0, 0);
         CommandQueue.drawLayout(20, 0, 0, 0);
      }

   }

   private void runOptionsScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(2, -1, false);
         GameScreen.fadeDirection = 1;
         fadeTime = 0L;
         needsRepaint = true;
         CommandQueue.setItems(-1, subMenuIds, subMenuIds.length);
         CommandQueue.setLayout(-1, 21, 0);
         panelStep = 2;
      }

      if (phase == 1) {
         if (checkKeys(1, 3332)) {
            playSound(20, 1);
         }

         CommandQueue.update();
         if (checkKeys(1, 49184)) {
            // Confirm and back both go to state 8; only confirm stores the settings first.
            playSound(12, 1);
            saveProgress(1);
            fadeAction = 4;
            targetState = 8;
         } else if (checkKeys(1, 65536)) {
            playSound(21, 1);
            fadeAction = 4;
            targetState = 8;
         }

         updateFade(true);
      }

      if (phase == 2) {
         if (!needsRepaint && !BaseCanvas.interrupted) {
            return;
         }

         CommandQueue.drawLayout(2, 0, 0, 0);
         CommandQueue.drawLayout(21, 0, 0, 0);
      }

   }

   private void runPauseScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(2, -1, false);
         GameScreen.fadeDirection = 1;
         fadeTime = 0L;
         needsRepaint = true;
         CommandQueue.setItems(-1, subMenuIds, subMenuIds.length);
         CommandQueue.setLayout(-1, 21, 0);
         panelStep = 2;
      }

      if (phase == 1) {
         if (checkKeys(1, 3332)) {
            playSound(20, 1);
         }

         CommandQueue.update();
         if (checkKeys(1, 49184)) {
            // Confirm and back both go to state 13; only confirm stores the settings first.
            playSound(12, 1);
            saveProgress(1);
            fadeAction = 4;
            targetState = 13;
         } else if (checkKeys(1, 65536)) {
            playSound(21, 1);
            fadeAction = 4;
            targetState = 13;
         }

         updateFade(true);
      }

      if (phase == 2) {
         if (!needsRepaint && !BaseCanvas.interrupted) {
            return;
         }

         if (sprites[1] != null) {
            sprites[1].drawFrame(BaseCanvas.graphics, 1, 0, 320, 180, 0);
         } else {
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, 640, 360);
         }

         sprites[5].setPalette(0);
         CommandQueue.drawLayout(21, 0, 0, 0);
      }

   }

   private void runMainMenuScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(-1, -1, false);
         GameScreen.fadeDirection = 1;
         fadeTime = 0L;
         needsRepaint = true;
         panelStep = 2;
         // Only the first three pause items are listed.
         CommandQueue.setItems(3, pauseMenuIds, 3);
         CommandQueue.setLayout(3, 6, 0);
         // Coming from state 17, the cursor is placed on the first item.
         if (previousState == 17) {
            CommandQueue.selected = 0;
         }

         // Any channel-0 sound other than 21 is stopped on entry; sound 21 is left to finish.
         if (Cursor.isPlaying(0) && Cursor.trackOf(0) != 21) {
            Cursor.stop(0);
         }
      }

      if (phase == 3) {
         // The cursor is saved so that the menu reopens on the same item.
         CommandQueue.savedSelection[3] = CommandQueue.selected;
         menuOpen = false;
      }

      if (phase == 1) {
         if (dialogAnswered) {
            dialogAnswered = false;
            fadeTime = 0L;
            GameScreen.fadeDirection = 1;
            // Answer 1 to dialog 53 ends the level. Training mode is cleared only when the stage
            // kind is 4, and the return skips input handling for this frame.
            if (dialogTextId == 53 && dialogChoice == 1) {
               hasSkipped = false;
               Actor2.levelActive = false;
               Actor2.levelStarted = false;
               if (stageKinds[currentLevel] == 4) {
                  Actor2.trainingMode = false;
               }

               loadSequence = 2;
               targetState = 6;
               requestState(4);
               return;
            }

            // Answer 1 to dialog 14 quits the MIDlet after stopping all sounds.
            if (dialogTextId == 14 && dialogChoice == 1) {
               stopAllSounds();
               GloftMAHE.instance.destroyApp(true);
               return;
            }

            // Answer 1 to dialog 16 reloads the level and moves to state 17.
            if (dialogTextId == 16 && dialogChoice == 1) {
               runLoadingState(true);
               targetState = 17;
               requestState(17);
               return;
            }
         } else {
            if (checkKeys(1, 3332)) {
               playSound(20, 1);
            }

            CommandQueue.update();
            if (checkKeys(1, 49184)) {
               if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 51) {
                  fadeAction = 4;
                  targetState = 17;
               } else if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 52) {
                  fadeAction = 2;
                  firstRun = true;
                  showText(16, 0, true);
               } else if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 40) {
                  fadeAction = 4;
                  targetState = 13;
               } else if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 41) {
                  fadeAction = 4;
                  targetState = 16;
               } else if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 38) {
                  fadeAction = 2;
                  firstRun = true;
                  showText(53, 0, true);
               } else if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 43) {
                  fadeAction = 2;
                  firstRun = true;
                  showText(14, 0, true);
               }

               // Item 51 plays sound 21, the same sound as the back key; every other item plays
               // 12.
               if ((CommandQueue.itemIds[CommandQueue.selected] & 0xfffffff) == 51) {
                  playSound(21, 1);
               } else {
                  playSound(12, 1);
               }
            } else if (checkKeys(1, 65536)) {
               playSound(21, 1);
               fadeAction = 4;
               targetState = 17;
            }

            updateFade(true);
         }
      }

      if (phase == 2) {
         if (!needsRepaint && !BaseCanvas.interrupted) {
            return;
         }

         if (sprites[1] != null) {
            sprites[1].drawFrame(BaseCanvas.graphics, 1, 0, 320, 180, 0);
         }

         if (dialogShown) {
            if (dialogHeight != 48 + dialogLineCount) {
               startDialogSlide(dialogLineCount);
            }

            if (firstRun) {
               drawSelectDialog(105, dialogLineCount, dialogChoice,
                     true, currentText);
            }
         } else if (pendingState == -1) {
            CommandQueue.drawLayout(6, 0, 0, 0);
         }

         if (!dialogShown) {
            // The result of this width call is discarded; only the height of module 0 is used
            // below.
            sprites[9].frameWidth(sprites[9].frameIndex(0, 0));
            int arrowHeight = sprites[9].frameHeight(sprites[9].frameIndex(0, 0));
            int itemTop = CommandQueue.centerY(6, 1);
            int itemCenterX = CommandQueue.centerX(6, 1);
            int listHeight = CommandQueue.centerY(6, 3) - itemTop;
            int iconWidth = sprites[9].frameWidth(sprites[9].frameIndex(11, 0));
            int iconHeight = sprites[9].frameHeight(sprites[9].frameIndex(11, 0));
            // The two half-width terms cancel, so the arrows sit at itemCenterX.
            int arrowX = itemCenterX - (iconWidth >> 1) + (iconWidth >> 1);
            // This works out to itemTop - iconHeight. With itemTop 100 and iconHeight 20, the up
            // arrow is at 80.
            int upArrowY = itemTop - (iconHeight << 1) + iconHeight;
            // With arrowHeight 10, itemTop 100 and listHeight 60, the down arrow is at 100 + 20 +
            // 60 + 5 = 185.
            int downArrowY = itemTop + arrowHeight * 2 + listHeight
                  + (arrowHeight >> 1);
            Graphics graphics = BaseCanvas.graphics;
            if (keys.isSlotHeld(2)) {
               sprites[9].drawFrame(graphics, 15, 0, arrowX, upArrowY, 0);
            } else if (dialogTextId != 16 && dialogTextId != 53 || dialogChoice != 1) {
               // The idle arrow alternates between frame 0 and frame 1 every 4 ticks of stateTicks.
               sprites[9].drawFrame(graphics, 11, stateTicks % 8 < 4 ? 0 : 1, arrowX, upArrowY, 0);
            }

            if (keys.isSlotHeld(8)) {
               sprites[9].drawFrame(graphics, 16, 0, arrowX, downArrowY, 0);
            } else if ((dialogTextId == 16 || dialogTextId == 53) && dialogChoice == 1) {
               dialogChoice = 0;
            } else {
               sprites[9].drawFrame(graphics, 12, stateTicks % 8 < 4 ? 0 : 1, arrowX, downArrowY, 0);
            }
         }
      }

   }

  /**
   * Loads the current level. When restart is false and a save exists, objects come from levelData
   * filtered and patched by levelSave. Otherwise all of levelData is parsed.
   */
  private static void runLoadingState(boolean restart) {
    Actor2.carrying = false;
    Actor2.sliding = false;
    Body.triggered = false;
    Actor2.falling = false;
    hasSkipped = false;
    Actor.paused = false;
    Actor.frozen = false;
    if (isLevelSix()) {
      frameCounter = 0;
      velY = 0;
      posX = 0;
      posY = 0;
    }
    tileMarkerCount = 0;
    pickupEffectCount = 0;
    if (restart) {
      hasCheckpoint = true;
    }
    tileStates = null;
    // Odd entries of stagePaths are level resource paths, so currentLevel 3 opens stagePaths[7].
    BaseCanvas.openPack(stagePaths[(currentLevel << 1) + 1]);
    currentPack = stagePaths[(currentLevel << 1) + 1];
    tileStates = BaseCanvas.loadBytes(2);
    BaseCanvas.closePack();
    resetAllSprites();
    resetState(false);
    if (activeEvent != null) {
      // The previous event is stopped before its reference is dropped.
      activeEvent.stop();
    }
    activeEvent = null;
    if (!restart && hasLevelSave()) {
      if (hasLevelSave() && levelData != null) {
        // levelSave header: resume x/y at 0 and 2, saved-object count at 4, player record id at
        // 6, then player fields from 8 up to 60.
        viewX = BaseCanvas.readShort(levelSave, 0);
        viewY = BaseCanvas.readShort(levelSave, 2);
        short savedCount = BaseCanvas.readShort(levelSave, 4);
        int pos = 0;
        while (pos < levelData.length) {
          // each record: a length byte followed by little-endian shorts
          int length = levelData[pos++] & 0xff;
          short[] record = new short[length];
          for (int k = 0; k < length; k++) {
            record[k] = (short) (levelData[pos] & 0xff | (levelData[pos + 1] & 0xff) << 8);
            pos += 2;
          }
          short recordId = record[1];
          if (recordId == BaseCanvas.readShort(levelSave, 6)) {
            Actor created = Actor.create(record[0], record);
            hero = (Actor2) created;
            Actor2.levelBounds[0] = 0;
            Actor2.levelBounds[1] = 0;
            Actor2.levelBounds[2] = mapInfo[2];
            Actor2.levelBounds[3] = mapInfo[3];
            hero.params[10] = BaseCanvas.readShort(levelSave, 24);
            hero.params[11] = BaseCanvas.readShort(levelSave, 26);
            hero.params[16] = BaseCanvas.readShort(levelSave, 28);
            hero.lives = BaseCanvas.readShort(levelSave, 22);
            hero.params[0] = BaseCanvas.readShort(levelSave, 30);
            hero.params[12] = BaseCanvas.readShort(levelSave, 32);
            hero.params[13] = BaseCanvas.readShort(levelSave, 34);
            hero.params[14] = BaseCanvas.readShort(levelSave, 36);
            hero.params[15] = BaseCanvas.readShort(levelSave, 38);
            hero.spawnX = BaseCanvas.readShort(levelSave, 50);
            hero.spawnY = BaseCanvas.readShort(levelSave, 52);
            hero.params[21] = BaseCanvas.readShort(levelSave, 54);
            if (focusSprite != null) {
              Actor2.carrying = BaseCanvas.readShort(levelSave, 56) == 1;
              focusSprite.params[2] = BaseCanvas.readShort(levelSave, 58);
            }
            // This is an assignment, not a comparison. Actor.powerUp is set from the save only on
            // level 4, and the timer restarts at 140 rather than its saved value.
            if (isLevelFour() && (Actor.powerUp = BaseCanvas.readShort(levelSave, 60) != 0)) {
              hero.poweredUp = true;
              Actor.powerUpTime = 140;
            }
            // Saved coordinates are whole units, and positions keep 8 fractional bits. A saved x
            // of 100 becomes x 25600.
            created.x = BaseCanvas.readShort(levelSave, 8) << 8;
            created.y = BaseCanvas.readShort(levelSave, 10) << 8;
            created.action = BaseCanvas.readShort(levelSave, 14);
            created.flags = BaseCanvas.readInt(levelSave, 16);
            short loops = BaseCanvas.readShort(levelSave, 20);
            short anim = BaseCanvas.readShort(levelSave, 12);
            if (created.type >= 0 && created.type < 100 && !Actor.isStatic(created.type)) {
              created.setAnimation(anim, loops);
            }
          }
          for (int k = 0; k < savedCount; k++) {
            // saved objects are 18-byte entries starting at offset 68
            int entry = 68 + k * 18;
            // Objects are created only when their record id has a saved entry, so a record with no
            // entry stays out of the restored level. After the first match the loop breaks.
            if (recordId == BaseCanvas.readShort(levelSave, entry)) {
              Actor actor = Actor.create(record[0], record);
              if (actor.type != 0) {
                if (actor.type == 20) {
                  if (!isLevelFive()) {
                    actor.params[5] = BaseCanvas.readShort(levelSave, entry + 16);
                    // This break skips the position, flags and animation restore below, so a type
                    // 20 object keeps its position from the record.
                    break;
                  }
                } else if (actor.type == 8) {
                  if (actor.params[0] == 1) {
                    Body body = (Body) actor;
                    activeCharacter = body;
                    body.flags |= 4;
                  } else {
                    if ((actor.flags & 0x20) != 0 && isCleared()) {
                      actor.flags &= ~0x20;
                    }
                    if (actor.params[4] != -1) {
                      actor.event = null;
                      actor.event = new ActiveEvent();
                      int eventId = ActiveEvent.lookup(actor.params[4]);
                      actor.event.start(eventId, null);
                      actor.event.init();
                      // Breaking here also skips the position and flags restore for a type 8
                      // object that carries an event.
                      break;
                    }
                  }
                } else if (actor.type == 5) {
                  focusSprite = actor;
                }
                actor.x = BaseCanvas.readShort(levelSave, entry + 2) << 8;
                actor.y = BaseCanvas.readShort(levelSave, entry + 4) << 8;
                actor.action = BaseCanvas.readShort(levelSave, entry + 8);
                actor.flags = BaseCanvas.readInt(levelSave, entry + 10);
                if (actor.type == 8 && actor.params[0] == 1) {
                  activeCharacter = (Body) actor;
                }
                short loops = BaseCanvas.readShort(levelSave, entry + 14);
                short anim = BaseCanvas.readShort(levelSave, entry + 6);
                if (isLevelFour()) {
                  if (actor.type == 8) {
                    actor.params[9] = BaseCanvas.readShort(levelSave, entry + 16);
                    actor.action = 0;
                  }
                  if (actor.type == 14) {
                    actor.action = 0;
                    actor.params[4] = BaseCanvas.readShort(levelSave, entry + 16);
                  }
                }
                if (actor.type != 18 && actor.type >= 0 && actor.type < 100 && !Actor.isStatic(actor.type)) {
                  actor.setAnimation(anim, loops);
                }
              }
              break;
            }
          }
        }
        sortActors(0);
        setMode(0);
        if (stageKinds[currentLevel] == 1 && focusSprite != null && !isLevelFive()) {
          // The frame chosen depends on params[2]: 500 or below shows frame 1, anything above
          // shows frame 0.
          if (focusSprite.params[2] <= 500) {
            focusSprite.animation.setFrame(1);
          } else {
            focusSprite.animation.setFrame(0);
          }
        }
        // On level 6 the offsets are zeroed again at the end of the restore path, so nothing
        // applied in between leaves an offset.
        if (isLevelSix()) {
          frameCounter = 0;
          velY = 0;
          posX = 0;
          posY = 0;
        }
      }
    } else {
      // A restart, or a level with no save, rebuilds every object from levelData and starts the
      // player with one life.
      resetSaveBuffer();
      spawnActors(levelData, true);
      sortActors(0);
      if (hero != null) {
        Actor2.levelBounds[0] = 0;
        Actor2.levelBounds[1] = 0;
        Actor2.levelBounds[2] = mapInfo[2];
        Actor2.levelBounds[3] = mapInfo[3];
        hero.lives = 1;
        setMode(0);
      }
    }
    // A restart clears the levelStats. Any other load only bumps levelStats[2].
    if (restart) {
      resetLevelStats();
    } else {
      levelStats[2]++;
    }
    clearMessage();
  }

  /**
   * step 0 sets up, 1 updates per tick, 2 paints and 4 restores the display.
   */
  private void runIntroState(int step) {
    if (step == 0) {
      this.background = new Background();
      if (flipPending) {
        setSoftKeys(-1, 0, false);
      } else {
        setSoftKeys(2, -1, false);
      }
      currentText = BaseCanvas.getString(54);
      // The version string comes from the MIDlet-Version application property.
      currentText = BaseCanvas.formatText(currentText, BaseCanvas.midlet.getAppProperty("MIDlet-Version"));
      textLayout = sprites[4].wrapText(currentText, BaseCanvas.screenWidth() - 20, 0);
      loadStep = BaseCanvas.screenHeight() - 32;
      scrollLineCount = textLayout[0];
      // Scroll speeds are 3 normally, -3 to reverse and 21 to fast-forward.
      scrollSpeed = 3;
      if (exitRequested) {
        if (musicOn) {
          playSound(0, 0);
        } else {
          playSound(0, 1);
        }
      }
      this.background.setup(currentText, 0, 0, Graphics.TOP | Graphics.LEFT, 640, 360, sprites[4], true, true);
    }
    if (step == 4) {
      BaseCanvas.restoreDisplay();
      scrollSpeed = 3;
    }
    if (step == 1) {
      this.background.scroll(scrollSpeed);
      needsRepaint = true;
      // The exit key and requested state differ between the first launch (27) and later visits (6).
      if (flipPending && checkKeys(1, 32768)) {
        flipPending = false;
        if (exitRequested) {
          playSound(12, 1);
        } else {
          playSound(21, 1);
        }
        exitRequested = false;
        requestState(27);
      } else if (!flipPending && checkKeys(1, 65536)) {
        if (exitRequested) {
          playSound(12, 1);
        } else {
          playSound(21, 1);
        }
        exitRequested = false;
        requestState(6);
      } else if (!checkKeys(0, 2304) && (!draggingUp || keys.isSlotHeld(13))) {
        if (!checkKeys(0, 1028) && (!draggingDown || keys.isSlotHeld(13))) {
          scrollSpeed = 3;
        } else {
          scrollSpeed = -3;
        }
      } else {
        scrollSpeed = 21;
      }
      int rowHeight = sprites[4].lineHeight() + sprites[4].lineSpacing() + 1;
      // wrap the scrolling text once it has fully passed the top
      if (loadStep > 360 - rowHeight * scrollLineCount - 230) {
        loadStep -= scrollSpeed;
      } else {
        loadStep = BaseCanvas.screenHeight() - 32;
      }
    }
    if (step == 2) {
      CommandQueue.drawLayout(2, 0, 0, 0);
      BaseCanvas.setClip(BaseCanvas.graphics, 0, 30, 640, 330);
      // The layout is rewrapped at 620 px on every paint.
      textLayout = sprites[4].wrapText(currentText, 620, 0);
      sprites[4].setPalette(1);
      BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, 640, 50);
      CommandQueue.drawSoftKey(42, 3, 1, 0, 0);
      // The clip is reset after the banner so the background paints the full screen.
      BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, 640, 360);
      this.background.paint(BaseCanvas.graphics);
      BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, 640, 360);
    }
  }

  private void runMenuState(int step) {
    if (step == 0) {
      setSoftKeys(-1, -1, false);
      showText(8, 1, false);
      dialogShown = true;
      fadeDirection = 1;
      fadeTime = 0L;
      startDialogSlide(dialogLineCount);
    }
    if (step == 1) {
      if (dialogAnswered) {
        dialogAnswered = false;
        if (dialogTextId == 8) {
          if (dialogChoice == 1) {
            musicOn = false;
            soundEffectsOn = true;
            try {
              // A 15 ms pause runs before the sound plays. Any exception from the sleep is
              // ignored.
              Thread.sleep(15L);
            } catch (Exception ignored) {}
            playSound(0, 1);
          } else {
            musicOn = false;
            soundEffectsOn = false;
          }
        }
      }
      if (checkKeys(1, 16416)) {
        requestState(6);
        playSound(12, 1);
      }
    }
    if (step == 3) {
      CommandQueue.drawLayout(0, 0, 0, 0);
      CommandQueue.clearShownTexts(0);
    }
    if (step == 2) {
      if (dialogShown) {
        sprites[3].drawFrame(BaseCanvas.graphics, 0, 0, 320, 180, 0);
        // 1879048192 is 0x70000000: black at alpha 0x70 of 0xFF.
        drawFullTint(BaseCanvas.graphics, 1879048192);
      } else {
        CommandQueue.drawLayout(0, 0, 0, 0);
        sprites[14].drawFrame(BaseCanvas.graphics, 46, 0, 90, 360, 0);
      }
      if (dialogShown) {
        drawSelectDialog(55, dialogLineCount, dialogChoice, true, BaseCanvas.getString(8));
        // Returning here keeps the soft key off while the dialog is shown.
        return;
      }
      BaseCanvas.getString(13);
      // The key blinks until it is shown, then it is drawn steadily.
      if (!CommandQueue.isTextShown(0, 1) && isBlinkOn()) {
        CommandQueue.drawSoftKey(13, 0, 1, 0, 0);
      }
      BaseCanvas.getString(13);
      if (CommandQueue.isTextShown(0, 1)) {
        CommandQueue.drawSoftKey(13, 0, 1, 0, 0);
      }
    }
  }

  /**
   * Level picker with wrap-around paging and a per-move repeat delay.
   */
  private void runLevelSelect(int step) {
    if (step == 0) {
      if (leftArrow == null) {
        leftArrow = new Cursor(sprites[9], 45, 151);
      }
      leftArrow.setAnimation(10, -1);
      if (rightArrow == null) {
        rightArrow = new Cursor(sprites[9], 595, 151);
      }
      rightArrow.setAnimation(9, -1);
      CommandQueue.setItems(9, slotStates, 10);
      setSoftKeys(2, 0, false);
      fadeDirection = 1;
      fadeTime = 0L;
      needsRepaint = true;
      panelStep = 0;
      currentLevel = 0;
      selectedLevel = 0;
      if (sprites[12] == null) {
        // This sprite is loaded once and kept. currentPack names the open resource only while
        // the sprite is built.
        BaseCanvas.openPack("/22");
        currentPack = "/22";
        sprites[12] = loadSprite(5, 1, true, true);
        currentPack = "";
        BaseCanvas.closePack();
      }
    }
    if (step == 1) {
      if (dialogAnswered) {
        dialogAnswered = false;
        fadeTime = 0L;
        fadeDirection = 1;
      }
      // Input is accepted only while selectCooldown and waitFrames are both zero. After a move,
      // waitFrames counts up to waitLimit, the cooldown clears, and the next tick zeroes
      // waitFrames. This assumes prevSelect and nextSelect are nonzero.
      if (checkKeys(1, 4112) && selectCooldown == 0 && waitFrames == 0) {
        playSound(20, 1);
        if (selectedLevel > 0) {
          selectedLevel--;
        } else {
          // Moving left from the first entry wraps to the last index.
          selectedLevel = buttonMap.length - 1;
        }
        selectCooldown = prevSelect;
        currentLevel = selectedLevel;
      }
      if (checkKeys(1, 8256) && selectCooldown == 0 && waitFrames == 0) {
        playSound(20, 1);
        if (buttonMap[selectedLevel] + 1 < buttonMap.length) {
          selectedLevel++;
        } else {
          selectedLevel = 0;
        }
        selectCooldown = nextSelect;
        currentLevel = selectedLevel;
      }
      // Only a level marked done in levelDone through buttonMap can be confirmed. Confirming goes
      // to screen 17.
      if (levelDone[buttonMap[currentLevel]] && checkKeys(1, 49184) && selectCooldown == 0 && waitFrames == 0) {
        playSound(12, 1);
        targetState = 17;
        loadSequence = 1;
        requestState(4);
      }
      if (checkKeys(1, 65536)) {
        playSound(21, 1);
        requestState(6);
      }
      if (selectCooldown == nextSelect) {
        if (++waitFrames >= waitLimit) {
          selectCooldown = 0;
        }
      } else if (selectCooldown == prevSelect) {
        if (++waitFrames >= waitLimit) {
          selectCooldown = 0;
        }
      } else {
        waitFrames = 0;
      }
      if (levelDone[buttonMap[currentLevel]]) {
        setSoftKeys(2, 0, false);
      } else {
        setSoftKeys(2, -1, false);
      }
      if (keys.isSlotHeld(4)) {
        leftArrow.setAnimation(14, -1);
      } else {
        leftArrow.setAnimation(10, -1);
      }
      if (keys.isSlotHeld(6)) {
        rightArrow.setAnimation(13, -1);
      } else {
        rightArrow.setAnimation(9, -1);
      }
      leftArrow.update(BaseCanvas.frameDelta);
      rightArrow.update(BaseCanvas.frameDelta);
    }
    // The panel is redrawn only on request or on a full redraw, not every frame.
    if (step == 2 && (needsRepaint || BaseCanvas.interrupted)) {
      CommandQueue.drawLayout(2, 0, 0, 0);
      fillTintRect(BaseCanvas.graphics, 1879048192, 45, 20, 550, 282);
      BaseCanvas.setClip(BaseCanvas.graphics, 45, 20, 550, 282);
      int level = currentLevel;
      sprites[4].setPalette(0);
      // The number is shown one-based, so currentLevel 0 reads as 1.
      sprites[4].drawString(BaseCanvas.graphics, BaseCanvas.getString(182) + " " + (level + 1), 53, 30, Graphics.TOP | Graphics.LEFT);
      sprites[5].setPalette(4);
      sprites[5].drawString(BaseCanvas.graphics, BaseCanvas.getString(level + 20), 53, 51, Graphics.TOP | Graphics.LEFT);
      if (levelDone[buttonMap[level]]) {
        sprites[11].setPalette(0);
        sprites[11].drawFrame(BaseCanvas.graphics, level, 0, 53, 155, 0);
      } else {
        sprites[11].setPalette(1);
        sprites[11].setGray(true);
        sprites[11].drawFrame(BaseCanvas.graphics, level, 0, 53, 155, 0);
        sprites[14].drawFrame(BaseCanvas.graphics, 44, 0, 88, 217, 0);
      }
      sprites[11].setPalette(0);
      if (levelStars[level] != 0) {
        // A nonzero levelStars count picks medal frame count + 4, so 2 gives frame 6. Zero shows frame 4.
        sprites[12].drawFrame(BaseCanvas.graphics, levelStars[level] - 1 + 5, 0, 480, 73, 0);
      } else {
        sprites[12].drawFrame(BaseCanvas.graphics, 4, 0, 480, 73, 0);
      }
      sprites[4].setPalette(5);
      sprites[4].drawString(BaseCanvas.graphics, BaseCanvas.getString(135), 53, 109, Graphics.TOP | Graphics.LEFT);
      sprites[4].setPalette(0);
      // Descriptions are every second text id: level 3 uses text 142.
      currentText = BaseCanvas.getString(136 + (level << 1));
      textLayout = sprites[4].wrapText(currentText, 542, 0);
      sprites[4].drawWrapped(BaseCanvas.graphics, currentText, textLayout, 53, 130, 0, 999, Graphics.TOP | Graphics.LEFT);
      sprites[4].setPalette(5);
      currentText = BaseCanvas.getString(154);
      sprites[4].drawString(BaseCanvas.graphics, currentText, 160, 150, Graphics.TOP | Graphics.LEFT);
      sprites[4].setPalette(0);
      sprites[11].drawFrame(BaseCanvas.graphics, 14, 0, 157, 180, 0);
      if (levelStars[level] != 0) {
        sprites[11].drawFrame(BaseCanvas.graphics, 9, 0, 157, 180, 0);
      }
      int iconWidth = sprites[11].frameWidth(sprites[11].frameIndex(14, 0));
      // The three goal texts use strides of 9 (155, 164, 173 + level). Goal 1 ticks from
      // levelStars, and goals 2 and 3 from starFlags[level*3+1] and [level*3+2].
      currentText = BaseCanvas.getString(level + 155);
      textLayout = sprites[4].wrapText(currentText, 510 - iconWidth, 0);
      sprites[4].drawWrapped(BaseCanvas.graphics, currentText, textLayout, iconWidth + 157, 180, 0, 999, Graphics.TOP | Graphics.LEFT);
      sprites[11].drawFrame(BaseCanvas.graphics, 14, 0, 157, 210, 0);
      if (starFlags[level * 3 + 1] != 0) {
        sprites[11].drawFrame(BaseCanvas.graphics, 9, 0, 157, 210, 0);
      }
      currentText = BaseCanvas.getString(level + 164);
      textLayout = sprites[4].wrapText(currentText, 510 - iconWidth, 0);
      sprites[4].drawWrapped(BaseCanvas.graphics, currentText, textLayout, iconWidth + 157, 210, 0, 999, Graphics.TOP | Graphics.LEFT);
      sprites[11].drawFrame(BaseCanvas.graphics, 14, 0, 157, 240, 0);
      if (starFlags[level * 3 + 2] != 0) {
        sprites[11].drawFrame(BaseCanvas.graphics, 9, 0, 157, 240, 0);
      }
      currentText = BaseCanvas.getString(level + 173);
      textLayout = sprites[4].wrapText(currentText, 510 - iconWidth, 0);
      sprites[4].drawWrapped(BaseCanvas.graphics, currentText, textLayout, iconWidth + 157, 240, 0, 999, Graphics.TOP | Graphics.LEFT);
      // The lock frame is drawn again after the text so it sits on top.
      if (!levelDone[buttonMap[level]]) {
        sprites[14].drawFrame(BaseCanvas.graphics, 44, 0, 88, 217, 0);
      }
      // The clip is widened again because the arrows and dots lie outside the panel.
      BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, 640, 360);
      leftArrow.draw();
      rightArrow.draw();
      // page indicator dots
      for (int dot = 0; dot < buttonMap.length; dot++) {
        if (dot == currentLevel) {
          // Dots are 35 px apart from x = 180: dot 3 is at 285.
          sprites[11].drawFrame(BaseCanvas.graphics, 13, 0, 180 + dot * 35, 312, 0);
        } else {
          sprites[11].drawFrame(BaseCanvas.graphics, 12, 0, 180 + dot * 35, 312, 0);
        }
      }
    }
  }

  private static void releaseAll() {
    stopAllSounds();
    resetState(true);
    if (frames != null) {
      // This assumes frames has at least 52 entries.
      for (int i = 0; i < 52; i++) {
        if (frames[i] != null) {
          frames[i].release();
          frames[i] = null;
        }
      }
    }
    frames = null;
    releaseCaches();
    BaseCanvas.releaseMemory();
  }

  private static void releaseCaches() {
    Cursor.releaseLayer(0);
    Cursor.releaseLayer(1);
    // Cursor layer 2 is kept on level 6.
    if (!isLevelSix()) {
      Cursor.releaseLayer(2);
    }
    tileStates = null;
    mapInfo = null;
    if (tileSheets != null) {
      for (int i = 0; i < tileSheets.length; i++) {
        if (tileSheets[i] != null) {
          tileSheets[i] = null;
        }
      }
    }
    tileSheets = null;
    pixelMap = null;
    BaseCanvas.releaseMemory();
  }

	public static boolean skipsLayerZero(int stage) {
		switch (stage)
		{
		case 0: case 1: case 2: case 4:
			return true;
		default:
			return false;
		}
	}

	private void runSoundScreen(int step) {
		if (step == 0)
		{
			setSoftKeys(2, -1, false);
			fadeDirection = 1;
			fadeTime = 0L;
			needsRepaint = true;
			CommandQueue.setItems(-1, soundMenuIds, soundMenuIds.length);
			CommandQueue.setLayout(-1, 22, 0);
			panelStep = 2;
			CommandQueue.selected = -1;
		}
		if (step == 3)
		{
			confirmSoundDelay = -1;
			if (lastSoundLoops == 1 && musicOn && !soundEffectsOn)
			{
				playSound(0, 0);
			}
		}
		if (step == 1)
		{
			// confirmSoundDelay is -1 when idle. Setting it to 3 fires playSound(12, 1) on the fourth
			// update: 3→2→1→0 do nothing, and 0→-1 fires.
			if (confirmSoundDelay >= 0 && --confirmSoundDelay < 0)
			{
				playSound(12, 1);
			}
			if (checkKeys(1, 3332))
			{
				playSound(20, 1);
			}
			CommandQueue.update();
			if (checkKeys(1, 49184))
			{
				// Requires CommandQueue.selected to hold a valid index when this input arrives; it
				// is reset to -1 once handled. The mask keeps the low 28 bits of the item id.
				if ((CommandQueue.itemIds[CommandQueue.selected] & 268435455) == 183)
				{
					// Assigns and tests in one step: it toggles musicOn and branches on the new
					// value.
					if (musicOn = !musicOn)
					{
						playSound(0, 0);
					}
					else
					{
						if (Cursor.trackOf(0) == 0 && Cursor.isPlaying(0))
							Cursor.stop(0);
					}
				}
				else if ((CommandQueue.itemIds[CommandQueue.selected] & 268435455) == 184)
				{
					if (soundEffectsOn = !soundEffectsOn)
					{
						if (!musicOn)
							playSound(12, 1);
						else
						{
							Cursor.stop(0);
							confirmSoundDelay = 3;
						}
					}
					else
					{
						if (musicOn)
						{
							lastSoundLoops = 0;
						}
						else
						{
							if (Cursor.trackOf(0) == 0 && Cursor.isPlaying(0) && !musicOn)
								Cursor.stop(0);
						}
					}
				}
				saveProgress(1);
				CommandQueue.selected = -1;
			}
			else if (checkKeys(1, 65536))
			{
				playSound(21, 1);
				fadeAction = 4;
				targetState = 8;
				if (lastSoundLoops == 1 && musicOn && !soundEffectsOn)
					Cursor.stop(0);
			}
			updateFade(true);
		}
		if (step == 2)
		{
			// Drawing is skipped unless needsRepaint is set or a redraw is forced.
			if (!needsRepaint && !BaseCanvas.interrupted)
				return;
			CommandQueue.drawLayout(2, 0, 0, 0);
			CommandQueue.drawSoftKey(9, 3, 1, 0, 0);
			CommandQueue.drawLayout(22, 0, 0, 0);
		}
	}

	private void runPauseSoundScreen(int step) {
		if (step == 0)
		{
			setSoftKeys(2, -1, false);
			fadeDirection = 1;
			fadeTime = 0L;
			needsRepaint = true;
			CommandQueue.setItems(-1, soundMenuIds, soundMenuIds.length);
			CommandQueue.setLayout(-1, 22, 0);
			panelStep = 2;
			CommandQueue.selected = -1;
		}
		if (step == 3)
		{
			confirmSoundDelay = -1;
		}
		if (step == 1)
		{
			if (confirmSoundDelay >= 0 && --confirmSoundDelay < 0)
			{
				playSound(12, 1);
			}
			if (checkKeys(1, 3332))
			{
				playSound(20, 1);
			}
			CommandQueue.update();
			if (checkKeys(1, 49184))
			{
				if ((CommandQueue.itemIds[CommandQueue.selected] & 268435455) == 183)
				{
					if (musicOn = !musicOn)
					{
						playSound(7, 1);
					}
					else
					{
						if (Cursor.trackOf(0) == 7 && Cursor.isPlaying(0))
							Cursor.stop(0);
					}
				}
				else if ((CommandQueue.itemIds[CommandQueue.selected] & 268435455) == 184)
				{
					if (soundEffectsOn = !soundEffectsOn)
					{
						if (!musicOn)
							playSound(12, 1);
						else
						{
							Cursor.stop(0);
							confirmSoundDelay = 3;
						}
					}
				}
				saveProgress(1);
				CommandQueue.selected = -1;
			}
			else if (checkKeys(1, 65536))
			{
				playSound(21, 1);
				fadeAction = 4;
				targetState = 13;
			}
			updateFade(true);
		}
		if (step == 2)
		{
			if (!needsRepaint && !BaseCanvas.interrupted)
				return;
			if (sprites[1] != null)
			{
				sprites[1].drawFrame(BaseCanvas.graphics, 1, 0, 320, 180, 0);
			}
			CommandQueue.drawSoftKey(9, 3, 1, 0, 0);
			CommandQueue.drawLayout(22, 0, 0, 0);
		}
	}

	private static void resetState(boolean resetAll) {
		// The hero is unlinked here, before the reference is cleared further down.
		if (hero != null && hero.isLinked)
			hero.unlink();
		Actor.frozen = false;
		Actor.freezeTicks = 0;
		Actor.hitStopTicks = 0;
		Actor.slowTicks = 0;
		Actor.bossMode = false;
		if (resetAll)
			Actor.releaseResources();
		tickCount = 0;
		frameTicks = 0;
		Actor2.boosted = false;
		Actor2.boostTicks = 0;
		Actor2.controlsEnabled = true;
		Actor2.attacksEnabled = true;
		itemMode = -1;
		itemSlotCount = 0;
		itemSpeeds = null;
		itemKind = null;
		itemPosX = null;
		itemPosY = null;
		mover = null;
		lastFullTextId = -1;
		progressDone = true;
		spawnCountB = 0;
		spawnCountA = 0;
		hero = null;
		activeCharacter = null;
		focusSprite = null;
		lastFocus = null;
		previousFocus = null;
		bannerState = -1;
		slotCount = 3;
		activeUnit = null;
		targetMarker = null;
		entityCount = 0;
		cursorSprite = null;
		letterboxHeight = 0;
		letterboxStep = 0;
		fadeColor = 16777215;
		fadeAlpha = 0;
		if (dialog != null)
		{
			dialog.reset();
			DialogueBox.clearPortraits();
			dialog = null;
		}
		autoScrollSpeed = 0;
		followTicks = 0;
		letterboxHeight = 0;
		clearShake();
		resetSlots();
		redrawAll = false;
		Actor.resetGlobals();
		if (entities != null)
		{
			// These fixed counts (200, 450, 30) require the arrays to be at least that long.
			for (int index = 0; index < 200; index++)
			{
				if (entities[index] != null)
				{
					entities[index] = null;
				}
			}
		}
		bottomCount = 0;
		if (bottomSprites != null)
		{
			for (int index = 0; index < 450; index++)
			{
				if (bottomSprites[index] != null)
				{
					bottomSprites[index] = null;
				}
			}
		}
		shotCount = 0;
		if (shots != null)
		{
			for (int index = 0; index < 30; index++)
			{
				if (shots[index] != null)
				{
					shots[index] = null;
				}
			}
		}
		viewX = 0;
		viewY = 0;
		Actor.activeCount = 0;
		if (resetAll)
		{
			frameData = null;
			frameDurations = null;
			activeEvent = null;
			backdropZones = null;
			backdropZoneCount = 0;
			backdropZones = new int[30][];
		}
		parallaxX = 0;
		parallaxY = 0;
		// Each slot is released and unindexed before the table is replaced with an empty one of
		// 1000.
		for (int index = 0; index < Actor.slotCount; index++)
		{
			Actor.slots[index].release();
			Actor.slots[index].index = -1;
		}
		Actor.slots = null;
		Actor.slots = new Slot[1000];
		Actor.slotCount = 0;
		Actor.slotCursor = 0;
		Actor.slotsLocked = false;
		refreshTiles();
		Actor.needsRefresh = true;
		unlockMask = 0;
		resetFade();
		flashImage = null;
		overlayFlashTicks = 0;
		screenFlashTicks = 0;
		Actor.overlayActive = false;
		levelTime = 0;
		BaseCanvas.resetTimers();
	}

	public static void setMode(int newMode) {
		// Modes 15 and above are ignored. Leaving mode 3, or setting it again, clears both centre
		// overrides.
		if (newMode >= 15)
			return;
		if (cameraMode == 3)
		{
			cameraCenterX = 0;
			cameraCenterY = 0;
		}
		cameraMode = newMode;
	}

	public static void followTarget(Actor target, int speed) {
		// A null target is ignored. The current mode is saved so case 8 can restore it; a speed of
		// zero or less falls back to 16.
		if (target == null)
			return;
		previousMode = cameraMode;
		targetEntity = target;
		cameraMode = 8;
		if (speed > 0)
			followSpeed = speed;
		else
			followSpeed = 16;
	}

	public static int getMode() {
		return cameraMode;
	}

	public static void clearShake() {
		shakeTicks = 0;
		shakeDx = 0;
		shakeDy = 0;
	}

	public static void setShake(int dx, int dy, int ticks) {
		// A new shake is ignored while one is still running.
		if (shakeTicks > 0)
			return;
		shakeDx = dx;
		shakeDy = dy;
		shakeTicks = ticks;
	}

	public static void updateCamera() {
		switch (cameraMode)
		{
		case 0: // '\0'
			// Snaps straight to the hero, then picks the ongoing mode: 11 on level 4, 10
			// in special mode, else 1.
			int targetX = (hero.x >> 8) - 320;
			int targetY = (hero.y >> 8) - 180;
			viewX = targetX;
			viewY = targetY;
			if (isLevelFour())
				setMode(11);
			else
				if (Actor.isSpecialMode())
					setMode(10);
				else
					setMode(1);
			clearBounds(boundOverrides);
			break;

		case 1: // '\001'
			targetX = (hero.x >> 8) - 320;
			targetY = (hero.y >> 8) - 270;
			if ((hero.flags & Actor.LEFT) != 0)
				targetX = (hero.x >> 8) - 480;
			if (hero.action == 9 && currentLevel == 5)
				targetY -= 90;
			if (hero.partner != null)
			{
				// Actor coordinates are scaled by 256. 163840 is 640 << 8 and 92160 is 360 << 8,
				// the view's width and height, so the camera frames the midpoint only while the
				// partner is within one screen of the hero.
				if (BaseCanvas.abs(hero.x - hero.partner.x) <= 163840)
					targetX = ((hero.x >> 8) + (hero.partner.x >> 8) >> 1) - 320;
				if (BaseCanvas.abs(hero.y - hero.partner.y) <= 92160)
					targetY = ((hero.y >> 8) + (hero.partner.y >> 8) >> 1) - 180 - 40;
			}
			int maxStepX = 16;
			if (hero.action == 12 || hero.action == 20 || hero.action == 40 || hero.action == 41 || hero.action == 42)
				maxStepX = 48;
			if (hero.action == Actor.WALK || hero.action == 11)
			{
				switch (hero.direction)
				{
				case 2: // '\002'
					if (checkKeys(0, 4112))
					{
						targetX = (hero.x >> 8) - 560;
						maxStepX = 12;
					}
					break;

				case 4: // '\004'
					if (checkKeys(0, 8256))
					{
						targetX = (hero.x >> 8) - 80;
						maxStepX = 12;
					}
					break;

				default:
					break;
				}
			}
			int distanceX = targetX - viewX;
			int distanceY = targetY - viewY;
			// Horizontal easing runs only under these conditions; vertical easing below always
			// runs, at most 6 per frame.
			if (checkKeys(0, 13018) || hero.partner != null || hero.action == Actor.WALK || hero.action == 11 || (hero.action == 9 && activeEvent == null) || hero.action == 22 || hero.action == 23 || hero.action == 27 || isLevelSix() || followTicks > 0)
			{
				if (dialog != null && dialog.isActive())
					maxStepX = 0;
				if (!autoMode || activeEvent == null || hero.isGrounded())
					viewX += limitStep(distanceX, maxStepX);
			}
			if (--followTicks < 0)
				followTicks = 0;
			viewY += limitStep(distanceY, 6);
			break;

		case 6: // '\006'
		case 4: // '\004'
		case 3: // '\003'
		case 13: // '\r'
			int heroScreenX = 320;
			int heroScreenY = 324;
			if (cameraMode == 6)
			{
				heroScreenY = 180;
				heroScreenX = 320;
			}
			else
				if (cameraMode == 13)
				{
					heroScreenX = 160;
					heroScreenY = 180;
				}
				else
					if (cameraMode == 4)
					{
						heroScreenY = 180;
					}
			// A non-zero override replaces a default offset; zero means no override.
			if (cameraCenterX != 0)
				heroScreenX = cameraCenterX;
			if (cameraCenterY != 0)
				heroScreenY = cameraCenterY;
			distanceX = (hero.x >> 8) - heroScreenX;
			distanceY = (hero.y >> 8) - heroScreenY;
			distanceX -= viewX;
			distanceY -= viewY;
			viewX += limitStep(distanceX, 48);
			viewY += limitStep(distanceY, 45);
			break;

		case 8: // '\b'
			if (targetEntity != null)
			{
				if (targetEntity == focusSprite)
				{
					targetX = (targetEntity.x >> 8) - 320 + 50;
					targetY = (targetEntity.y >> 8) - 180 - 44;
				}
				else
				{
					targetX = (targetEntity.x >> 8) - 320;
					targetY = (targetEntity.y >> 8) - 180;
				}
				distanceX = targetX - viewX;
				distanceY = targetY - viewY;
				viewX += limitStep(distanceX, followSpeed);
				viewY += limitStep(distanceY, followSpeed);
				// target reached: go back to the previous camera mode
				if (BaseCanvas.abs(targetX - viewX) < followSpeed && BaseCanvas.abs(targetY - viewY) < followSpeed)
				{
					// A target whose action is 0 always hands control back to mode 1, whatever mode
					// was active before.
					if (targetEntity.action == 0)
						previousMode = 1;
					// Returning to mode 1 sets followTicks to 32, so the horizontal follow in mode 1
					// stays enabled for 32 frames after a target pan.
					if (previousMode == 1)
						followTicks = 32;
					setMode(previousMode);
					if (targetEntity != null)
						targetEntity = null;
				}
			}
			break;

		case 10: // '\n'
			viewX = (focusSprite.x >> 8) - 40;
			viewY = (focusSprite.y >> 8) - 360;
			break;

		case 9: // '\t'
			viewX += autoScrollSpeed;
			break;

		case 5: // '\005'
		case 7: // '\007'
		default:
			break;

		case 12: // '\f'
			if (activeEvent != null && activeEvent.isRunning())
			{
				targetX = (hero.x >> 8) - 160;
				targetY = (hero.y >> 8) - 270;
				if ((hero.flags & Actor.LEFT) != 0)
					targetX = (hero.x >> 8) - 480;
				distanceX = targetX - viewX;
				distanceY = targetY - viewY;
				viewX += limitStep(distanceX, 48);
				viewY += limitStep(distanceY, 45);
				break;
			}
			targetY = (hero.y >> 8) - 270;
			distanceY = targetY - viewY;
			// Auto-scroll moves 9 units per frame (2304 >> 8) toward the hero's facing side. When
			// the hero moves slower than 1024 in magnitude, its own velX is used instead. Note
			// that >> 8 rounds negatives down: -100 gives -1, while 100 gives 0.
			int scrollSpeed = 2304;
			if (hero.isFacingLeft())
				scrollSpeed = -scrollSpeed;
			if (1024 > BaseCanvas.abs(hero.velX))
				scrollSpeed = hero.velX;
			if (repeatEnabled)
				scrollSpeed /= speedDivisor;
			viewX += scrollSpeed >> 8;
			viewY += limitStep(distanceY, 6);
			break;

		case 14: // '\016'
			if (activeEvent != null && activeEvent.isRunning())
			{
				targetX = (hero.vehicle.x >> 8) - 160;
				targetY = (hero.vehicle.y >> 8) - 270;
				distanceX = targetX - viewX;
				distanceY = targetY - viewY;
				viewX += limitStep(distanceX, 48);
				viewY += limitStep(distanceY, 45);
				break;
			}
			targetY = (hero.vehicle.y >> 8) - 270;
			distanceY = targetY - viewY;
			scrollSpeed = hero.vehicle.velX;
			if (repeatEnabled)
				scrollSpeed /= speedDivisor;
			viewX += scrollSpeed >> 8;
			viewY += limitStep(distanceY, 48);
			break;
		}
		// keep the camera inside the level bounds
		boundLeft = mapInfo[7];
		boundTop = mapInfo[9];
		boundRight = mapInfo[8];
		boundBottom = mapInfo[10];
		// Modes 2, 6 and 8 ignore boundOverrides. Elsewhere a zero entry means unset, and each
		// non-zero entry is first clamped into the level bounds.
		if (cameraMode != 2 && cameraMode != 6 && cameraMode != 8)
		{
			if (boundOverrides[0] != 0)
				boundLeft = clamp(boundOverrides[0], mapInfo[7], mapInfo[8]);
			if (boundOverrides[1] != 0)
				boundTop = clamp(boundOverrides[1], mapInfo[9], mapInfo[10]);
			if (boundOverrides[2] != 0)
				boundRight = clamp(boundOverrides[2], mapInfo[7], mapInfo[8]);
			if (boundOverrides[3] != 0)
				boundBottom = clamp(boundOverrides[3], mapInfo[9], mapInfo[10]);
		}
		// Shake is added after clamping, so a shaking view can step past the level bounds by
		// shakeDx and shakeDy.
		viewX = clamp(viewX, boundLeft, boundRight) + shakeDx;
		viewY = clamp(viewY, boundTop, boundBottom) + shakeDy;
		// Layer 0 is skipped on skipsLayerZero stages, and layer 2 is skipped for stage type 3.
		if (!skipsLayerZero(stageKinds[currentLevel]))
			Cursor.scrollLayer(0, viewX, viewY);
		Cursor.scrollLayer(1, viewX, viewY);
		if (stageKinds[currentLevel] != 3)
			Cursor.scrollLayer(2, viewX, viewY);
		// Index 0 is left, 1 top, 2 right and 3 bottom, scaled back up by 256.
		viewBounds[1] = viewY << 8;
		viewBounds[0] = viewX << 8;
		viewBounds[3] = viewY + 360 << 8;
		viewBounds[2] = viewX + 640 << 8;
		if (isLevelFour())
		{
			activeArea[1] = viewY - 252 << 8;
			activeArea[0] = viewX - 448 << 8;
			activeArea[3] = viewY + 360 + 108 << 8;
			activeArea[2] = viewX + 640 + 30 << 8;
			return;
		}
		// The active area reaches 448 beyond the view on the left and right, 252 above and 108
		// below. On level 4 the right margin shrinks to 30.
		activeArea[1] = viewY - 252 << 8;
		activeArea[0] = viewX - 448 << 8;
		activeArea[3] = viewY + 360 + 108 << 8;
		activeArea[2] = viewX + 640 + 448 << 8;
	}

	/**
	 * Halves the remaining distance each frame but caps the step at max (max / speedDivisor while
	 * repeatEnabled, so speedDivisor must be non-zero then). Example: delta 100, max 16 gives 16; delta 10
	 * gives 5; delta of 1 or -1 gives 0, so the camera can settle one unit short of its target.
	 */
	private static int limitStep(int delta, int max) {
		int limit = max;
		if (repeatEnabled)
			limit = max / speedDivisor;
		int step;
		if ((step = delta / 2) > limit)
			step = limit;
		else
			if (step < -limit)
				step = -limit;
		return step;
	}

	public static Actor spawnShot(int kind, int angle, int x, int y, int damage, int hitWidth, int hitHeight, boolean shake, int extraVelX) {
		// Uses variant 100 and tag 0.
		return spawnShotFull(kind, angle, x, y, damage, hitWidth, hitHeight, shake, extraVelX, 100, 0);
	}

	public static Actor spawnShotFull(int kind, int angle, int x, int y, int damage, int hitWidth, int hitHeight, boolean shake, int extraVelX, int variant, int tag) {
		switch (kind)
		{
		case 2: case 5: case 8: case 12: case 18: case 20: case 27: 
			playSound(14, 1);
			break;

		case 14: case 15: 
			playSound(11, 1);
			break;

		case 16: case 17: 
			playSound(28, 1);
			break;

		case 21: case 28: 
			playSound(16, 1);
			break;

		case 23: 
			playSound(24, 1);
			break;

		case 29: 
			playSound(13, 1);
			break;

		default: 
			playSound(19, 1);
			break;
		}
		int shotAngle = angle;
		if (!Actor.isSpecialMode())
		{
			// Aim spread never applies in special mode.
			if (checkKeys(0, 16416))
			{
				shotAngle = angle + BaseCanvas.randomInt(-2, 2);
			}
			else if (kind == 2)
			{
				shotAngle = angle + BaseCanvas.randomInt(-6, 6);
			}
		}
		int speed = 32;
		if (Actor.isSlowShot(kind))
			speed = 3;
		else if (kind == 13)
			speed = 40;
		else if (kind == 16 || kind == 17)
			speed = 18;
		else if (kind == 18)
			speed = 60;
		else if (kind == 22 || kind == 28)
			speed = 15;
		int shotVelX = speed * BaseCanvas.cos(shotAngle);
		int shotVelY = speed * BaseCanvas.sin(shotAngle);
		shotVelX += extraVelX;
		int height = BaseCanvas.randomInt(10240, 12800);
		int roll = BaseCanvas.randomInt(0, 100);
		if (kind == 27 || kind == 26 || kind == 0 || kind == 2)
		{
			if (hero.partner != null && hero.partner.posture == 5120)
			{
				if (roll < 70)
					height = BaseCanvas.randomInt(5120, 10240);
				else
					height = BaseCanvas.randomInt(10240, 12800);
			}
		}
		else if (kind == 1 || kind == 25 || kind == 5 || kind == 8 || kind == 12 || kind == 18 || Actor.isSlowShot(kind))
		{
			if (hero.posture == 5120)
			{
				if (Actor.canAimAt(hero, shotAngle))
					height = 5120;
				else
				if (roll < 90)
					height = BaseCanvas.randomInt(8192, 10240);
				else
					height = BaseCanvas.randomInt(10240, 12800);
			}
		}
		else if (kind == 13)
		{
			height = 5120;
		}
		int shakeX = 1;
		int shakeY = 1;
		if (kind == 2)
		{
			shakeY = 3;
			shakeX = 3;
			// Kind 2 flips the shake direction on every other tick.
			if (BaseCanvas.frameTick % 2 == 0)
			{
				shakeY = -3;
				shakeX = -3;
			}
		}
		if (shake)
		{
			setShake(shakeX, shakeY, 2);
		}
		if (kind == 0 && isLevelFour())
		{
			shotVelX /= 3;
			shotVelY /= 3;
		}
		// Positions and velocities are stored unscaled as shorts, so values beyond the short range
		// wrap.
		short data[] = new short[10];
		data[0] = (short)kind;
		data[1] = -1;
		data[2] = (short)(x >> 8);
		data[3] = (short)(y >> 8);
		data[4] = (short)(shotVelX >> 8);
		data[5] = (short)(shotVelY >> 8);
		data[6] = (short)height;
		data[7] = (short)(damage + 1);
		data[8] = (short)angle;
		data[9] = (short)variant;
		Actor entity = Actor.create(2, data);
		// When spawning fails, null is returned and no hit box or overlay is set.
		if (entity != null)
		{
			entity.params[8] = hitWidth;
			entity.params[9] = hitHeight;
			entity.params[10] = hitWidth;
			entity.params[11] = hitHeight;
			entity.params[12] = entity.y - hitHeight;
			entity.params[21] = tag;
			if (kind == 13 || kind == 18 || kind == 20)
				entity.params[18] = 40;
			else
				entity.params[18] = 18;
			entity.updateBox();
			// frames must hold at least 12 entries.
			entity.overlay = new Cursor(frames[11], entity.spriteX, entity.spriteY);
		}
		return entity;
	}

    public static void sendPlayerPosition(int posX, int posY) {
        // Positions are shifted from 1/256 units down to pixels.
        Actor.create(15, new short[]{
                0, -1, (short) (posX >> 8), (short) (posY >> 8), 4, 31, 0, 0, -1, 0
        });
    }

    public static void quickSpawnBullet(int x) {
        Actor actor = Actor.create(15, new short[]{
                0, -1, (short) x,
                (short) ((viewY <= 30) ? 30 : viewY),
                34, 2, 0, 21, -1, 0
        });
        actor.speed = 1024;
        actor.params[11] = 1;
    }

    public static void spawnPickupEffect() {
        short[] data = new short[14];
        data[4] = 1;
        data[8] = 0;
        data[9] = 0;
        data[10] = 1;
        data[6] = 12;
        // pickupEffectCount counts these effects. Once it reaches 2, nothing more spawns.
        if (pickupEffectCount >= 2) return;
        data[5] = 68;
        if (BaseCanvas.randomInt(0, 5) > 2) {
            data[7] = -6;

            data[11] = 3072;
            data[12] = 3072;

            // Offsets are added to the current scroll, so effects start near the visible area in
            // world pixels.
            data[2] = (short) ((short) BaseCanvas.randomInt(120, 840) + Cursor.scrollX(1));
            data[3] = (short) ((short) BaseCanvas.randomInt(-40, 0) + Cursor.scrollY(1));
            data[5] = 86;
        } else {
            data[7] = 100;

            data[11] = 6144;
            data[12] = 6144;

            data[2] = (short) ((short) BaseCanvas.randomInt(120, 840) + Cursor.scrollX(1));
            data[3] = (short) ((short) BaseCanvas.randomInt(-40, 0) + Cursor.scrollY(1));
            data[5] = 87;
        }
        pickupEffectCount++;
        Actor.create(4, data);
    }

    public static void spawnTileMarker() {
        short[] data = new short[14];
        data[4] = 1;
        data[8] = 0;
        data[9] = 0;
        data[10] = 1;
        data[6] = 13;
        // Picks a random cell relative to the scrolled view, measured in 30-pixel tiles.
        int offsetX = BaseCanvas.randomInt(0, 21);
        int offsetY = BaseCanvas.randomInt(6, 12);
        int mapX = offsetX + Cursor.scrollX(1) / 30;
        int mapY = offsetY + Cursor.scrollY(1) / 30;
        int tileId = getTileState(mapX, mapY);
        // Tile 1 includes cells emptied by clearTile.
        if (tileId == 1 || tileId == 14 || tileId == 15) {
            // Spawns stop once tileMarkerCount reaches 8. The counter grows on every attempt that reaches
            // the end.
            if (tileMarkerCount >= 8) return;
            data[5] = 131;
            data[7] = 20;
            data[11] = 0;
            data[12] = 0;
            // Puts the marker at the tile centre, 15 pixels in from its corner.
            data[2] = (short) ((mapX * 30) + 30 / 2);
            data[3] = (short) ((mapY * 30) + 30 / 2);
            data[13] = 100;
            Actor.create(4, data);
        }
        tileMarkerCount++;
    }

    public static Actor spawnEffect(int posX, int posY, int effectKind, int arg) {
        short[] data = new short[7];
        data[0] = 7;
        data[1] = -1;
        // World positions in 1/256 units are stored as pixels.
        data[2] = (short) (posX >> 8);
        data[3] = (short) (posY >> 8);
        data[4] = (short) effectKind;
        data[5] = (short) arg;
        data[6] = 0;
        return Actor.create(7, data);
    }

    public static void startSpawn(int posX, int posY, int volume, boolean randomFirst, boolean spawnSpell, boolean spawnHero, int count, int abilityType) {
        // Forces spawnCountA to 6 so doSpawn takes the general branch and the abilityType override
        // applies.
        spawnCountA = 6;
        doSpawn(posX, posY, false, false, true, abilityType);
    }

    public static void startSpawnAt(int posX, int posY, int volume, boolean spawnSpell, boolean spawnSeconds, boolean spawnThird, int count) {
        spawnCountA = count;
        doSpawn(posX, posY, spawnSeconds, false, true, -1);
    }

    public static void startSpawnFlag(int posX, int posY, int volume, boolean random, boolean spawnThird, boolean immediate, boolean count) {
        doSpawn(posX, posY, true, immediate, count, -1);
    }

    private static void doSpawn(int posX, int posY, boolean shake, boolean spawnSeconds, boolean spawnThird, int forcedVariant) {
        playSound(10, 1);
        vibrateIfEnabled(300);
        // With spawnSeconds set, kind 4 is spawned, and kind 49 only if spawnThird is set. The
        // spawnCountA branch is skipped.
        if (spawnSeconds) {
            spawnEffect(posX, posY, 4, 0);
        }
        Actor effect;
        if (spawnSeconds) {
            if (spawnThird) {
                spawnEffect(posX, posY, 49, 0);
            }
        } else if (spawnCountA >= 0) {
            int variant;
            // A count of 2 always gives variant 10. A count of 1 picks 19, 21 or 20 from game state.
            // Any other count uses the hero's variant, minus one on level 4.
            if (spawnCountA == 2) {
                effect = spawnEffect(posX, posY, 49, spawnCountA);
                variant = 10;
            } else if (spawnCountA == 1) {
                effect = spawnEffect(posX, posY, 49, spawnCountA);
                if (isLevelFour()) {
                    variant = 19;
                } else if (hero.charge > 0 && hero.partner != null && hero.partner.params[53] != 1) {
                    variant = 21;
                } else {
                    variant = 20;
                }
            } else {
                effect = spawnEffect(posX, posY, 49, spawnCountA);
                if (isLevelFour()) {
                    variant = hero.variant - 1;
                } else {
                    variant = hero.variant;
                }
            }
            effect.variant = variant;
            // A non-negative forcedVariant overrides the computed variant.
            if (forcedVariant != -1) {
                effect.variant = forcedVariant;
            }
            if ((effect != null) && (spawnCountB > 0)) {
                // spawnCountB is used once and then reset.
                effect.params[3] = spawnCountB;
                spawnCountB = 0;
            }
        }
        if (shake) {
            setShake(1, 1, 16);
        }
    }

    public static void spawnDeferred(int posX, int posY) {
        doSpawn(posX, posY, true, false, false, -1);
    }

    static boolean isBlocking(Actor actor) {
        // The kind 8 and kind 9 tests come before the exclusion test. Those actors block even when
        // flagged 16 or 32768.
        if ((actor.type == 8) && (actor.linked != null) && ((actor.flags & 8) != 0)) {
            return true;
        } else if ((actor.type == 9) && ((actor.params[7] == 4) && rectsOverlap(actor.hitBox, activeArea))) {
            return true;
        } else if (((actor.flags & 16) != 0) || ((actor.flags & Actor.REMOVED) != 0) || ((actor.type == 100) || (actor.type == 101) || (actor.type == 103) || (actor.type == 105))) {
            return false;
        } else if (((actor.flags & 8) != 0) || ((actor.hitBox != null) && (rectsOverlap(actor.hitBox, viewBounds)))) {
            return true;
        }
        return false;
    }

    private static void insertActor(Actor[] sprites, Actor sprite, int index, int total) {
        // total must be below sprites.length, because the first shift writes sprites[total].
        // Entries from index to total-1 move up by one.
        if (index < 0 || index >= sprites.length) return;
        for (int i = total; i > index; i--) {
            sprites[i] = sprites[i - 1];
        }
        sprites[index] = sprite;
    }

    static boolean isInteractable(Actor actor) {
        boolean excluded = false;
        switch (actor.type) {
            case 0:
            case 2:
            case 200:
            case 201:
            case 202:
                excluded = true;
        }
        // The actor the hero carries is never interactable, whatever its flags.
        if ((hero.carried != null) && (actor.id == hero.carried.id)) {
            excluded = true;
        }
        if (excluded) {
            return false;
        } else if (((actor.flags & Actor.REMOVED) != 0) || ((actor.flags & 32) != 0)) {
            return false;
        } else if (((actor.flags & 4) != 0) || rectsOverlap(actor.hitBox, activeArea)) {
            return true;
        }
        return false;
    }

    // Binary search over the actor list, which is kept sorted by id.
    static Actor findActorById(int id) {
        if (id < 0) return null;
        int low = 0;
        int high = BaseCanvas.min(allSpriteCount - 1, id);
        while (low <= high) {
            int mid = (low + high) / 2;
            int midId = allSprites[mid].id;
            // An id of -1 is treated as larger than any real id, matching sortActors, which moves
            // -1 entries to the end.
            if ((midId == -1) || (midId > id)) {
                high = mid - 1;
                continue;
            }
            if (midId < id) {
                low = mid + 1;
                continue;
            }
            return allSprites[mid];
        }
        return null;
    }

    public static void updateCursor(Actor actor) {
        // cursorHoldTicks drops on every call, including the early returns.
        cursorHoldTicks--;
        if (actor == null) {
            markerTargetId = -1;
            return;
        }
        if (actor.action == 46) {
            markerTargetId = -1;
            return;
        }
        if (autoMode) {
            return;
        }
        // The cursor is created on first use. markerTargetId = -1 makes the next test restart animation
        // 10 for this actor.
        if (targetMarker == null) {
            targetMarker = new Cursor(frames[8], toScreenX(actor.x), toScreenY(actor.y));
            targetMarker.setAnimation(28, 1);
            markerTargetId = -1;
        }
        // Restarts the animation when the target changes or the previous run has finished.
        if ((markerTargetId != actor.id) || targetMarker.isFinished()) {
            if (markerTargetId != actor.id) {
                markerTargetId = actor.id;
            }
            targetMarker.setAnimation(10, 1);
        }
        // The animation does not advance while the hero's action is 3.
        if (hero.action != Actor.RELOAD) {
            targetMarker.update(BaseCanvas.frameDelta);
        }
        int sx = toScreenX(actor.x);
        int sy = toScreenY(actor.y);
        if (actor.type == 1) {
            if ((actor.action == 37) || (actor.action == 36) || (actor.action == 34) || (actor.action == 35) || (actor.getAction() == 55) || (actor.action == 22)) return;
            targetMarker.setAnimation(28, -1);

            if (targetMarker.getAnimation() == 28) {
                if (cursorHoldTicks >= 0 && !checkKeys(0, 16416)) {
                    targetMarker.setFrame(targetMarker.frameCount() / 2);
                }
            }
            if (actor.action == 40) {
                if (actor.isFacingLeft())
                    sx += 72;
                else
                    sx -= 72;
                sy += 37;
            }
            // params[11] values other than 0 and 100 scale the offset as a percentage. Integer
            // division truncates toward zero. At 50, the standing offset (4, -67) becomes (2,
            // -33).
            if ((actor.params[11] > 0) && (actor.params[11] != 100)) {
                int offsetX = 4;
                int offsetY = -67;
                if (actor.isCrouching() || actor.isLying()) {
                    offsetX = -16;
                    offsetY = -34;
                }
                if (actor.isFacingLeft()) {
                    sx -= ((offsetX * actor.params[11]) / 100);
                } else {
                    sx += ((offsetX * actor.params[11]) / 100);
                }
                sy += ((offsetY * actor.params[11]) / 100);
            } else {
                int offsetX = 4;
                int offsetY = -67;
                if (actor.isCrouching() || actor.isLying()) {
                    offsetX = 8;
                    offsetY = -34;
                }
                if (actor.isSitting()) {
                    offsetX = actor.isFacingLeft() ? -4 : 0;
                    offsetY = -36;
                }
                if (actor.isFacingLeft()) {
                    sx -= offsetX;
                } else {
                    sx += offsetX;
                }
                sy += offsetY;
            }
        } else if (actor.type == 15) {
            sy -= 52;
        } else {
            return;
        }
        targetMarker.setPosition(sx, sy);

        if ((hero.action != -1) && (hero.action != 56)) {
            targetMarker.freeze();
        }
        // Reset every call, so the highlight lasts only while the frame condition holds.
        Actor.cursorHighlighted = false;
        if ((targetMarker.getFrame() == 16) || ((targetMarker.getFrame() == 15) && (hero.action == Actor.STAND))) {
            Actor.cursorHighlighted = true;
        }
    }

    private static void resetAllSprites() {
        clearSpriteList();
        // Assumes Actor.registry holds at least 1000 slots.
        for (int i = 0; i < 1000; i++) {
            Actor.registry[i] = null;
        }
        Actor.registryCount = 0;
    }

    private static void clearSpriteList() {
        // Each actor is released before its slot is cleared, and the count is reset only after the
        // loop.
        for (int i = 0; i < allSpriteCount; i++) {
            allSprites[i].release();
            allSprites[i] = null;
        }
        allSpriteCount = 0;
    }

    static boolean isBefore(Actor actor1, Actor actor2) {
        if (actor1.layer() < actor2.layer()) return true;
        if ((actor1.layer() == actor2.layer()) && (actor1.y < actor2.y)) return true;
        return false;
    }

    static void addActor(Actor sprite) {
        // At 1500 actors, new ones are silently dropped.
        if (allSpriteCount >= 1500) return;
        allSprites[allSpriteCount] = sprite;
        allSpriteCount++;
    }

    private static void sortActors(int gameState) {
        // Exchange sort by ascending id, with -1 ids pushed to the end. findActorById depends on
        // this order. It costs O(n²) per call.
        for (int i = 0; i < (allSpriteCount - 1); i++) {
            for (int j = i; j < allSpriteCount; j++) {
                if ((allSprites[j].id != -1) && ((allSprites[i].id > allSprites[j].id) || (allSprites[i].id == -1))) {
                    Actor temp = allSprites[i];
                    allSprites[i] = allSprites[j];
                    allSprites[j] = temp;
                }
            }
        }
    }

    private static void removeDeadActors() {
        if (hasRemovedActors) {
            // Compacts in place and keeps the survivors in their order, so the id sort still holds
            // afterwards. Actors flagged 32768 are released and dropped.
            int kept = 0;
            for (int index = 0; index < allSpriteCount; index++) {
                Actor sprite = allSprites[index];
                if ((sprite.flags & Actor.REMOVED) != 0) {
                    allSprites[index].release();
                    allSprites[index] = null;
                    continue;
                }
                if (kept != index) {
                    allSprites[kept] = allSprites[index];
                    allSprites[index] = null;
                }
                kept++;
            }
            allSpriteCount = kept;
        }
        // The dirty mark is cleared even when no pass ran.
        hasRemovedActors = false;
    }

    // Maps each set flag bit to a key code and applies the check selected by type.
    private static boolean checkKeys(int type, int keyMask) {
        // Each set bit in keyMask adds one key code, in bit order. Bit 131072 has no mapping. For
        // example, 16416 = 16384 + 32 gives key codes 5 and 11.
        int[] keyCodes = new int[21];
        int keyCount = 0;
        if ((keyMask & 1) != 0) {
            keyCodes[0] = BaseCanvas.KEY_DIGIT0;
            keyCount++;
        }
        if ((keyMask & 2) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_DIGIT0 + 1;
            keyCount++;
        }
        if ((keyMask & 4) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_DIGIT0 + 2;
            keyCount++;
        }
        if ((keyMask & 8) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_DIGIT0 + 3;
            keyCount++;
        }
        if ((keyMask & 16) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_DIGIT0 + 4;
            keyCount++;
        }
        if ((keyMask & 32) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_DIGIT0 + 5;
            keyCount++;
        }
        if ((keyMask & 64) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_DIGIT0 + 6;
            keyCount++;
        }
        if ((keyMask & 128) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_DIGIT0 + 7;
            keyCount++;
        }
        if ((keyMask & 256) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_DIGIT0 + 8;
            keyCount++;
        }
        if ((keyMask & 512) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_DIGIT0 + 9;
            keyCount++;
        }
        if ((keyMask & 1024) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_UP;
            keyCount++;
        }
        if ((keyMask & 2048) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_DOWN;
            keyCount++;
        }
        if ((keyMask & 4096) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_LEFT;
            keyCount++;
        }
        if ((keyMask & 8192) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_RIGHT;
            keyCount++;
        }
        if ((keyMask & 16384) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_FIRE;
            keyCount++;
        }
        if ((keyMask & 32768) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_SOFT_LEFT;
            keyCount++;
        }
        if ((keyMask & 65536) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_SOFT_RIGHT;
            keyCount++;
        }
        if ((keyMask & 262144) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_STAR;
            keyCount++;
        }
        if ((keyMask & 524288) != 0) {
            keyCodes[keyCount] = BaseCanvas.KEY_POUND;
            keyCount++;
        }
        // type 0 means held, 1 pressed, 2 released. Type 3 means pressed and equal to previousHeldKey
        // while ticksSinceKeyChange is below 5. Type 4 compares against previousHeldKey only. Type 5 releases
        // every key and always returns false. Other types return false.
        for (int i = 0; i < keyCount; i++) {
            switch (type) {
                case 0:
                    if (BaseCanvas.isKeyDown(keyCodes[i])) return true;
                    break;
                case 1:
                    if (BaseCanvas.isKeyPressed(keyCodes[i])) return true;
                    break;
                case 2:
                    if (BaseCanvas.isKeyReleased(keyCodes[i])) return true;
                    break;
                case 3:
                    if (!BaseCanvas.isKeyPressed(keyCodes[i])) break;
                    if ((keyCodes[i] == previousHeldKey) && (ticksSinceKeyChange < 5)) return true;
                    break;
                case 4:
                    if (previousHeldKey == keyCodes[i]) return true;
                    break;
                case 5:
                    BaseCanvas.releaseKey(keyCodes[i]);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    public static boolean isAnyKeyDown(int keyMask) {
        return checkKeys(0, keyMask);
    }

    public static boolean isAnyKeyPressed(int keyMask) {
        // True if any key in the mask was pressed, not all of them.
        return checkKeys(1, keyMask);
    }

    public static boolean isFireReleased(int dir) {
        return checkKeys(2, 16416);
    }

    static boolean isLevelSix() {
        return (currentLevel == 6);
    }

    public static boolean isAnyKeyPressed() {
        return (BaseCanvas.pollKey() != -1);
    }

    public static void releaseAllKeys() {
        BaseCanvas.resetKeys();
    }

    public static void releaseKeys(int keyMask) {
        checkKeys(5, keyMask);
    }

    public static void clearBounds(int[] bounds) {
        bounds[0] = 0;
        bounds[2] = 0;
        bounds[1] = 0;
        bounds[3] = 0;
    }

    public static int toScreenX(int x) {
        // Positions are stored in 1/256 pixel units. The shift turns them into pixels before the
        // scroll is subtracted.
        return (x >> 8) - Cursor.scrollX(1);
    }

    public static int toScreenY(int y) {
        return (y >> 8) - Cursor.scrollY(1);
    }

    public static int clamp(int val, int min, int max) {
        // If min exceeds max, the result is always max.
        return Math.min(Math.max(val, min), max);
    }

    private static boolean inRange(int value, int end1, int end2) {
        // The bounds may come in either order, and both ends are inclusive.
        if (end1 < end2) {
            if ((value >= end1) && (value <= end2)) return true;
            return false;
        }
        if ((value >= end2) && (value <= end1)) return true;
        return false;
    }

    public static boolean rectContains(int left, int top, int right, int bottom, int x, int y) {
        if (inRange(x, left, right) && inRange(y, top, bottom)) return true;
        return false;
    }

    public static boolean pointInRect(int x, int y, int[] bounds) {
        // The corners in bounds may be in either order.
        if (inRange(x, bounds[0], bounds[2])
                && inRange(y, bounds[1], bounds[3])) return true;
        return false;
    }

    public static boolean rectsOverlap(int[] bounds1, int[] bounds2) {
        // An all-zero rectangle counts as unset and never overlaps anything; clearBounds produces
        // exactly this state. Touching edges count as overlap.
        if ((bounds1[0] == 0) && (bounds1[2] == 0) && (bounds1[1] == 0) && (bounds1[3] == 0)) return false;
        if ((bounds2[0] == 0) && (bounds2[2] == 0) && (bounds2[1] == 0) && (bounds2[3] == 0)) return false;
        if ((bounds1[0] <= bounds2[2]) && (bounds1[2] >= bounds2[0]) && (bounds1[1] <= bounds2[3]) && (bounds1[3] >= bounds2[1])) return true;
        return false;
    }

    public static boolean rectsIntersect(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // right1/bottom1 and right2/bottom2 are compared as right and bottom edges, not as sizes.
        if ((left1 <= right2) && (right1 >= left2) && (top1 <= bottom2) && (bottom1 >= top2)) return true;
        return false;
    }

    public static boolean rectInside(int[] bounds1, int[] bounds2) {
        if ((bounds1[0] >= bounds2[0]) && (bounds1[1] >= bounds2[1]) && (bounds1[2] <= bounds2[2]) && (bounds1[3] <= bounds2[3])) return true;
        return false;
    }

    public static boolean actorHitsRect(Actor source, int[] target) {
        if ((source != null) && (target != null)) {
            // Only type 2 actors whose params[0] is not 7 are tested.
            if ((source.type != 2) || (source.params[0] == 7)) return false;
            // The segment runs from the point in params[1..2], in pixels and shifted into 1/256
            // units, to the current position. target must use the same units.
            int startX = source.params[1] << 8, startY = source.params[2] << 8;
            int endX = source.x;
            int endY = source.y;
            int rectWidth = target[2] - target[0];
            int rectHeight = target[3] - target[1];
            int rectX = target[0], rectY = target[1];
            // A cheap per-axis reach test is run before the segment-to-rectangle test.
            if ((((startX >= rectX) || (endX >= rectX)) && ((startY >= rectY) || (endY >= rectY))) && ((startY <= (rectY + rectHeight)) || (endY <= (rectY + rectHeight))) && ((startX <= (rectX + rectWidth)) || (endX <= (rectX + rectWidth))) && (BaseCanvas.lineHitsRect(startX, startY, endX, endY, rectX, rectY, rectWidth, rectHeight) != 0)) return true;
            return false;
        }
        return false;
    }

    public static boolean actorInBounds(Actor source, int[] target) {
        if ((source == null) || (source.attackBox == null) || (target == null)) return false;
        if ((source.type != 2) || (source.params[0] == 7)) return false;
        return rectsOverlap(source.attackBox, target);
    }

    // Octagonal approximation of the distance, in whole pixels.
    public static int approxDistance(int x1, int y1, int x2, int y2) {
        // Deltas are converted to whole pixels first, so sub-pixel distances become 0.
        int dx = (x2 - x1) >> 8;
        int dy = (y2 - y1) >> 8;

        if ((dx == 0) && (dy == 0)) return 0;

        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;

        int min = (dx > dy) ? dy : dx;

        // This works out to max + 0.375·min. For dx = 30 and dy = 40 it gives 70 - 15 - 7 + 3 =
        // 51, where the exact distance is 50.
        return (dx + dy) - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static int distanceBetween(Actor source, Actor target) {
        return approxDistance(source.x, source.y, target.x, target.y);
    }

    public static int tileStateAt(int x, int y) {
        // x and y are in pixels and tiles are 30 pixels square. mapInfo[2] and mapInfo[3] bound
        // pixels, while mapInfo[0] and mapInfo[1] count columns and rows.
        if ((x < 0) || (x >= mapInfo[2]) || (y < 0) || (y >= mapInfo[3])) {
            return 2;
        }
        // The stored value is offset by one, so a stored 0 reads as 1. Anything outside the map
        // reads as 2.
        return tileStates[(x / 30) + ((y / 30) * mapInfo[0])] + 1;
    }

    public static int getTileState(int gridX, int gridY) {
        if ((gridX < 0) || (gridX >= mapInfo[0]) || (gridY < 0) || (gridY >= mapInfo[1])) {
            return 2;
        }
        return tileStates[gridX + (gridY * mapInfo[0])] + 1;
    }

    public static boolean clearTile(int gridX, int gridY, int z) {
        if ((gridX < 0) || (gridX >= mapInfo[0]) || (gridY < 0) || (gridY >= mapInfo[1])) {
            return false;
        }
        // Stores 0, which getTileState then reports as 1.
        tileStates[gridX + (gridY * mapInfo[0])] = 0;
        return true;
    }

    public static int scanDistance(int gridX, int gridY, int step) {
        // Steps from the row after gridY until a solid tile is found and returns the row offset.
        // It returns 0 if the range is left. step must not be 0, or a non-solid tile loops
        // forever.
        int row = gridY + step;
        while ((!Actor.isSolid(getTileState(gridX, row)))) {
            if ((gridY < 0) || (gridY >= mapInfo[1])) return 0;
            row += step;
            if ((row < 0) || (row >= mapInfo[1])) {
                return 0;
            }
        }
        return (row - gridY);
    }

    public static void closeBands() {
        bandMode = 2;
        bandLevel = 0;
    }

    public static void openBands() {
        bandMode = 1;
        bandLevel = 16;
    }

    public static void setFlashTicks(int ticks) {
        flashTicks = ticks;
    }

    public static void startOverlayFlash() {
        overlayFlashTicks = 2;
    }

    public static int updateProgress(int keyMask, int current, int target, int gain) {
        // progressDone must be true for the next call to restart from current. Both end results set
        // it again.
        if (progressDone) {
            progressStart = current;
            cueIndex = 100;
            progressValue = progressStart;
            progressDone = false;
        }
        // The value decays by one per call and rises by gain on each qualifying repeated
        // press.
        progressValue--;
        if (checkKeys(3, 16416)) {
            progressValue += gain;
        }
        // Returns 1 at the cap of 100 and 0 once at or below 1, with the value then forced to 0.
        // Otherwise it returns 2.
        if (progressValue >= cueIndex) {
            progressValue = cueIndex;
            progressDone = true;
            return 1;
        }
        if (progressValue <= 1) {
            progressValue = 0;
            progressDone = true;
            return 0;
        }
        return 2;
    }

    public static void setRepeat(int divisor) {
        // A zero or negative divisor turns repeat off and sets speedDivisor to 1.
        if (divisor <= 0) {
            speedDivisor = 1;
            repeatEnabled = false;
        } else {
            speedDivisor = divisor;
            repeatEnabled = true;
        }
    }

    public static void clearRepeat() {
        repeatEnabled = false;
        speedDivisor = 1;
    }

    /**
     * currentLevel 0 and 1 both count as title.
     */
    static boolean isTitleState() {
        return currentLevel == 0 || currentLevel == 1;
    }

    static boolean isLevelFour() {
        return currentLevel == 4;
    }

    static boolean isLoadingState() {
        return currentLevel == 3;
    }

    static boolean isLevelFive() {
        return currentLevel == 5;
    }

    /**
     * currentLevel 7 and 8 both count as ending.
     */
    static boolean isEndingState() {
        return currentLevel == 7 || currentLevel == 8;
    }

    private static void setMessage(String text, int width, int lineLimit) {
        textIndex = 0;
        dialogText = text;
        textWidth = 492;
        holdFrames = 24;
        holdCounter = 0;
    }

    /**
     * Splits a packed frame table into one byte array per element. The data starts with a count
     * byte. Each frame then has a little-endian 16-bit duration, an element count byte and two
     * skipped bytes. Each element is copied whole, and its header length is appended as two
     * little-endian bytes.
     */
    private static void loadFrames(byte[] data) {
        int pos = 0;
        byte[] durationBytes = new byte[2];
        pos++;
        short frameCount = data[0];
        frameData = new byte[frameCount][][];
        frameDurations = new short[frameCount];
        for (int j = 0; j < frameCount; j++) {
            durationBytes[0] = data[pos++];
            durationBytes[1] = data[pos++];
            frameDurations[j] = (short) (durationBytes[0] & 255 | ((durationBytes[1] & 255) << 8));
            int elementCount = data[pos++];
            pos += 2;
            frameData[j] = new byte[elementCount][];
            int[] headerLengths = new int[elementCount];
            for (int k = 0; k < elementCount; k++) {
                int elementStart = pos;
                byte elementType = data[pos++];
                pos++;
                switch (elementType) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }
                // Little-endian record count. The records start right after it, which is why recordsStart is
                // taken here.
                short recordCount = (short) (data[pos] & 255 | ((data[pos + 1] & 255) << 8));
                pos += 2;
                int recordsStart = pos;
                for (int record = 0; record < recordCount; record++) {
                    pos += 2;
                    byte codeCount = data[pos++];
                    for (int codeIndex = 0; codeIndex < codeCount; codeIndex++) {
                        byte code = data[pos++];
                        // codes from 100 up take their length from a lookup table
                        if (code >= 100) {
                            // The byte is signed, so only codes 100 to 127 reach this branch.
                            // extraLengths must have an entry for every such code that is used.
                            pos += lookupLength(code);
                        } else {
                            switch (code) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    pos++;
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 26:
                                    pos += 8;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Operand length for codes 34 to 36 is ((code - 34) % 3 + 1) *
                                    // 2 plus 2, because + binds tighter than <<. So 34 skips 4
                                    // bytes, 35 skips 6 and 36 skips 8.
                                    pos += ((code - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Same pattern without the extra 2: 37 skips 2 bytes, 38 skips
                                    // 4 and 39 skips 6.
                                    pos += (code - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                int elementLength = pos - elementStart;
                frameData[j][k] = new byte[elementLength + 2];
                // Header length of the element is 6 bytes for types 2 and 3 (type, one byte, two
                // extra bytes, count) and 4 bytes for the others.
                headerLengths[k] = recordsStart - elementStart;
                System.arraycopy(data, elementStart, frameData[j][k], 0, elementLength);
                frameData[j][k][elementLength] = (byte) headerLengths[k];
                frameData[j][k][elementLength + 1] = (byte) (headerLengths[k] >> 8);
            }
        }
    }

    /**
     * The index is the code minus 100, so code 100 reads entry 0.
     */
    static int lookupLength(int code) {
        return extraLengths[code - 100];
    }

    public static void initItems(int mode, int slotCount) {
        itemMode = mode;
        itemSlotCount = slotCount;
        itemSpeeds = new int[slotCount];
        itemKind = new byte[slotCount];
        itemPosX = new int[slotCount];
        itemPosY = new int[slotCount];
        for (int i = 0; i < slotCount; i++) {
            // -1 marks a free slot. updateItems spawns into it and drawItems skips it.
            itemPosX[i] = -1;
        }
    }

    public static void updateItems() {
        // These offsets use the same <<8 units as viewBounds, so spawnNear is 320 and spawnFar is 640 after the
        // shift. New items appear between spawnNear and spawnFar beyond the right or left bound.
        int spawnNear = 81920;
        int spawnFar = 163840;
        int despawnDistance = spawnNear + spawnFar;
        switch (itemMode) {
            case 0:
            case 1:
            case 2:
                for (int i = 0; i < itemSlotCount; i++) {
                    if (itemPosX[i] == -1) {
                        // The side is chosen from the sign of the random value.
                        if (BaseCanvas.randomInt() >= 0) {
                            itemPosX[i] = BaseCanvas.randomInt(viewBounds[2] + spawnNear, viewBounds[2] + spawnFar);
                        } else {
                            itemPosX[i] = BaseCanvas.randomInt(viewBounds[0] - spawnFar, viewBounds[0] - spawnNear);
                        }
                        if (itemMode == 1) {
                            int fastSpeed = -10240;
                            int slowSpeed = -3584;
                            // On level 4 both speeds are halved.
                            if (isLevelFour()) {
                                fastSpeed = -5120;
                                slowSpeed = -1792;
                            }
                            // Slots above half of itemSlotCount get the faster speed and the lower
                            // band. With 10 slots, slots 6 to 9 take this branch.
                            if (i > itemSlotCount >> 1) {
                                itemSpeeds[i] = fastSpeed;
                                itemPosY[i] = BaseCanvas.randomInt(viewBounds[3] * 6 / 7, viewBounds[3]);
                                itemKind[i] = 0;
                            } else {
                                itemSpeeds[i] = slowSpeed;
                                itemPosY[i] = BaseCanvas.randomInt(viewBounds[3] * 3 / 5, viewBounds[3] * 6 / 7);
                                itemKind[i] = 1;
                            }
                        } else if (itemMode == 0) {
                            itemSpeeds[i] = 3584;
                            itemPosY[i] = BaseCanvas.randomInt(viewBounds[3] * 3 / 5, viewBounds[3] * 6 / 7);
                            itemKind[i] = (byte) BaseCanvas.randomInt(0, 2);
                        } else if (itemMode == 2) {
                            // This position is a placeholder; from the next call on, the mode 2
                            // branch recomputes it from the camera.
                            itemPosX[i] = viewBounds[2] - despawnDistance;
                            itemKind[i] = (byte) BaseCanvas.randomInt(20, 23);
                            switch (itemKind[i]) {
                                case 20:
                                    itemPosY[i] = 39168;
                                    break;
                                case 21:
                                    itemPosY[i] = 38144;
                                    itemPosX[i] = viewBounds[2] + 81920 /* 0x14000 */;
                                    break;
                                case 22:
                                    itemPosY[i] = 42240;
                                    itemPosX[i] = viewBounds[2] + 40960 /* 0xa000 */;
                                    break;
                                case 23:
                                    itemPosY[i] = 33792;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        if (itemMode == 2) {
                            int baseX = viewBounds[2];
                            switch (itemKind[i]) {
                                case 21:
                                    baseX = viewBounds[2] + 81920 /* 0x14000 */;
                                    break;
                                case 22:
                                    baseX = viewBounds[2] + 40960 /* 0xa000 */;
                                    break;
                                default:
                                    break;
                            }
                            // Mode 2 items ignore their speed and are placed from the camera. The
                            // offset moves at two thirds of viewX, wraps every 1280 and is
                            // shifted by 8 into the bounds' units. With viewX = 960 the offset
                            // is 640, which becomes 163840.
                            itemPosX[i] = baseX - ((viewX << 1) / 3 % 1280 << 8);
                        } else {
                            itemPosX[i] += itemSpeeds[i];
                        }
                        // Items more than spawnNear + spawnFar past either bound go back to -1 and respawn on
                        // the next call.
                        if (itemPosX[i] > viewBounds[2] + despawnDistance || itemPosX[i] < viewBounds[0] - despawnDistance) {
                            itemPosX[i] = -1;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void drawItems(int spriteIndex) {
        for (int i = 0; i < itemSlotCount; i++) {
            if (itemPosX[i] == -1) continue;
            frames[spriteIndex].drawFrame(BaseCanvas.graphics, itemKind[i], 0, GameScreen.toScreenX(itemPosX[i]), GameScreen.toScreenY(itemPosY[i]), 0);
        }
    }

    /**
     * bit must be 0 to 31, because Java masks the shift, so 32 would set bit 0 again. This method
     * only sets bits and never clears them.
     */
    public static void unlockBit(int bit, boolean unlock) {
        if (unlock && (unlockMask & 1 << bit) == 0) {
            unlockMask = unlockMask | 1 << bit;
        }
    }

    public static void showLetterbox() {
        letterboxHeight = 0;
        letterboxStep = 4;
    }

    public static void hideLetterbox() {
        letterboxHeight = 32;
        letterboxStep = -4;
    }

    public static void setFadeIn() {
        fadeMode = 1;
        blackAlpha = 0;
    }

    public static void setFadeOut() {
        fadeMode = 2;
        blackAlpha = 255;
    }

    /**
     * A rectangle is recorded only while a fade is active. The buffer is made on first use, and
     * each slot's array is reused afterwards.
     */
    public static void addTrail(int x, int y, int w, int h) {
        if (!fadeRunning) {
            return;
        }
        if (trails == null) {
            trails = new int[maxTrails][];
            trailCount = 0;
        }
        if (trails[trailCount] == null) {
            trails[trailCount] = new int[4];
        }
        trails[trailCount][0] = x;
        trails[trailCount][1] = y;
        trails[trailCount][2] = w;
        trails[trailCount][3] = h;
        ++trailCount;
    }

    public static void drawTrails(Graphics graphics) {
        if (trailCount <= 0) {
            return;
        }
        for (int i = 0; i < trailCount; ++i) {
            // Negative origins are clamped to 0, and the sprite is drawn at the rectangle's
            // centre.
            int x = trails[i][0] < 0 ? 0 : trails[i][0];
            int y = trails[i][1] < 0 ? 0 : trails[i][1];
            int w = trails[i][2];
            int h = trails[i][3];
            // An empty rectangle ends the whole pass, so entries after it are not drawn that
            // frame.
            if (w == 0 || h == 0) {
                return;
            }
            frames[24].drawFrame(graphics, 5, 0, x + (w >> 1), y + (h >> 1), 0);
        }
    }

    /**
     * duration is split into 500-unit steps, with a minimum of one, and fadeStepWidth spreads the 176 width
     * over them. For example, duration = 2000 gives 4 steps of 44. A call in the direction already
     * running is ignored, so a fade is not restarted every frame.
     */
    public static void startFade(int duration, boolean shrink) {
        if (fadeRunning && shrink == fadeShrinking) {
            return;
        }
        fadeRunning = true;
        GameScreen.fadeSteps = duration / 500;
        if (fadeSteps <= 0) {
            fadeSteps = 1;
        }
        fadeStepWidth = 176 / fadeSteps;
        GameScreen.fadeShrinking = shrink;
        // true starts at full width and shrinks; false starts at zero and grows.
        if (shrink) {
            GameScreen.fadeWidth = 176;
            fadeClock = duration;
        } else {
            GameScreen.fadeWidth = 0;
            fadeClock = 0;
        }
    }

    public static void updateFade() {
        if (fadeShrinking) {
            // Width is fadeStepWidth times the whole 500-unit steps left. Integer division truncates
            // toward zero, so the width only turns negative once fadeClock reaches -500. The fade
            // is then cleared and the hero moves to state 20.
            if ((GameScreen.fadeWidth = fadeStepWidth * (fadeClock / 500)) < 0) {
                GameScreen.fadeWidth = 0;
                GameScreen.resetFade();
                hero.nextState = 20;
            } else {
                fadeClock -= BaseCanvas.frameDelta;
            }
        } else {
            // In the growing direction the width is clamped once it reaches 176, and the hero
            // moves to state 101. With duration = 1500, fadeStepWidth is 58, so the width goes 0, 58, 116,
            // 174, and then 232 is clamped to 176.
            GameScreen.fadeWidth = fadeStepWidth * (fadeClock / 500);
            if (GameScreen.fadeWidth >= 176) {
                GameScreen.fadeWidth = 176;
                hero.nextState = 101;
            } else {
                fadeClock += BaseCanvas.frameDelta;
            }
        }
    }

    public static void drawFullTint(Graphics graphics, int colour) {
        GameScreen.fillTint(colour, 320, 120, 0, 0, 640, 360);
    }

    /**
     * The tile is rebuilt only when the colour changes or after resetFade drops it. The cache is
     * keyed by colour alone and shared with fillTintRect, which assumes a 320x120 tile, so callers
     * keep that size, as drawFullTint does.
     */
    public static void fillTint(int colour, int tileWidth, int tileHeight, int x, int y, int width, int height) {
        tintArgb = colour;
        if (tintArgb != tintTileArgb || tintTile == null) {
            tintTile = null;
            int pixelCount = tileWidth * tileHeight;
            int[] pixels = new int[pixelCount];
            while (pixelCount > 0) {
                pixels[--pixelCount] = tintArgb;
            }
            tintTileArgb = tintArgb;
            tintTile = BaseCanvas.createImage(pixels, tileWidth, tileHeight, true);
        }
        for (int i = 0; i < 640 / tileWidth; ++i) {
            for (int j = 0; j < height / tileHeight; ++j) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                BaseCanvas.drawImage(tintTile, 0 + tileWidth * i, y + tileHeight * j, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static void fillTintRect(Graphics graphics, int colour, int x, int y, int width, int height) {
        tintArgb = colour;
        if (tintArgb != tintTileArgb || tintTile == null) {
            tintTile = null;
            // 38400 pixels is one 320x120 tile.
            int pixelCount = 38400;
            int[] pixels = new int[38400];
            while (pixelCount > 0) {
                pixels[--pixelCount] = tintArgb;
            }
            tintTileArgb = tintArgb;
            tintTile = BaseCanvas.createImage(pixels, 320, 120, true);
        }
        // One extra tile per axis covers the remainder, and the clip trims the overhang. For
        // example, a width of 500 draws 2 columns.
        int columns = width / 320 + 1;
        int rows = height / 120 + 1;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                BaseCanvas.drawImage(tintTile, j * 320 + x, i * 120 + y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores the caller's clip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void resetFade() {
        fadeRunning = false;
        tintTile = null;
        tintArgb = 0;
        fadeSteps = 0;
    }

    private static void drawHud(Graphics graphics) {
        if (isLevelFour()) {
            if (Body.shown) {
                CommandQueue.drawLayout(11, 0, 0, 0);
                // Bar width is a share of 110 px, multiplied before dividing to keep integer
                // precision. params[3] = 50 of params[8] = 100 gives 55. params[8] must not be 0.
                BaseCanvas.setClip(CommandQueue.itemX(11, 2), CommandQueue.itemY(11, 2), 110 * activeCharacter.params[3] / activeCharacter.params[8], 14);
                CommandQueue.drawLayout(16, 0, 0, 0);
                BaseCanvas.setClip(0, 0, 640, 360);
            }
            CommandQueue.drawLayout(14, 0, 0, 0);
            short hideBarX = CommandQueue.itemX(14, 0);
            short hideBarY = CommandQueue.itemY(14, 0);
            if (!hero.hidden) {
                --Actor.hideTimer;
                sprites[13].drawFrame(graphics, 51, 0, hideBarX, hideBarY, 0);
                frames[6].drawFrame(graphics, 90, 0, hideBarX + 25, hideBarY, 0);
            } else {
                // The bar fills its 70 px when progress reaches 240.
                BaseCanvas.setClip(hideBarX, hideBarY, 70 * Actor.progress / 240, 22);
                sprites[13].drawFrame(graphics, 51, 0, hideBarX, hideBarY, 0);
                BaseCanvas.setClip(0, 0, 640, 360);
            }
            if (activeEvent != null && autoMode || dialog != null) {
                hero.showBubble = false;
                return;
            }
            if (Actor.visibleTicks <= 0) {
                return;
            }
            short buttonX = CommandQueue.itemX(13, 0);
            short buttonY = CommandQueue.itemY(13, 0);
            if (hero.showBubble && pendingState != 12 && hero.canAct) {
                if (Actor2.flash) {
                    // blink the button hint on a 512 ms cycle
                    if ((System.currentTimeMillis() & 512l) != 0l) {
                        // Every third frame shows the hint's second frame.
                        if (BaseCanvas.frameTick % 3 != 0) {
                            sprites[16].drawFrame(graphics, 2, 0, 595, 259, 0);
                        } else {
                            sprites[16].drawFrame(graphics, 2, 1, 595, 259, 0);
                        }
                    }
                    CommandQueue.drawLayout(13, 0, 0, 0);
                    if (BaseCanvas.frameTick % 3 != 0) {
                        sprites[13].drawFrame(graphics, 42, 0, buttonX, buttonY, 0);
                        return;
                    }
                    sprites[13].drawFrame(graphics, 41, 0, buttonX, buttonY, 0);
                    return;
                }
                if (BaseCanvas.frameTick % 3 != 0) {
                    sprites[16].drawFrame(graphics, 2, 0, 595, 259, 0);
                } else {
                    sprites[16].drawFrame(graphics, 2, 1, 595, 259, 0);
                }
                CommandQueue.drawLayout(13, 0, 0, 0);
                if (BaseCanvas.frameTick % 3 != 0) {
                    sprites[13].drawFrame(graphics, 42, 0, buttonX, buttonY, 0);
                    return;
                }
                sprites[13].drawFrame(graphics, 41, 0, buttonX, buttonY, 0);
                return;
            }
            int barFrame = sprites[13].frameIndex(40, 0);
            int barWidth = sprites[13].frameWidth(barFrame);
            int barHeight = sprites[13].frameHeight(barFrame);
            CommandQueue.drawLayout(13, 0, 0, 0);
            // The bar reaches the full sprite width at 140 visible ticks.
            BaseCanvas.setClip(buttonX, buttonY, barWidth * Actor.visibleTicks / 140, barHeight);
            sprites[13].drawFrame(graphics, 41, 0, buttonX, buttonY, 0);
            BaseCanvas.setClip(0, 0, 640, 360);
            return;
        }
        if (Actor2.showBanner && focusSprite != null) {
            CommandQueue.drawLayout(11, 0, 0, 0);
            BaseCanvas.setClip(CommandQueue.itemX(11, 2), CommandQueue.itemY(11, 2), 100 * focusSprite.params[2] / 1000, 14);
            CommandQueue.drawLayout(16, 0, 0, 0);
        } else {
            CommandQueue.drawLayout(9, 0, 0, 0);
            short labelX = CommandQueue.itemX(9, 1);
            short labelY = CommandQueue.itemY(9, 1);
            sprites[4].setPalette(6);
            if (!isLevelFour() && currentLevel != 5) {
                sprites[4].drawString(graphics, BaseCanvas.getString(105), labelX, labelY, Graphics.TOP | Graphics.LEFT);
            } else {
                sprites[4].drawString(graphics, BaseCanvas.getString(106), labelX, labelY, Graphics.TOP | Graphics.LEFT);
            }
            // hero.params[2] must not be 0 here.
            BaseCanvas.setClip(CommandQueue.itemX(9, 2), CommandQueue.itemY(9, 2), 105 * hero.params[3] / hero.params[2], 14);
            CommandQueue.drawLayout(16, 0, 0, 0);
            BaseCanvas.setClip(0, 0, 640, 360);
            if (hero.action == 9 || hero.action == 34) {
                return;
            }
            if (isLevelSix()) {
                return;
            }
            short counterX = CommandQueue.itemX(12, 1);
            short counterY = CommandQueue.itemY(12, 1);
            short iconX = CommandQueue.itemX(12, 0);
            short iconY = CommandQueue.itemY(12, 0);
            // Any of these conditions moves the icon and counter to layout 9, slots 5 and 6.
            if (hero.weaponIndex == 2 || !hero.isIdle() || hero.slot == -1 || hero.busy || hero.action == 34) {
                iconX = CommandQueue.itemX(9, 5);
                iconY = CommandQueue.itemY(9, 5);
                counterX = CommandQueue.itemX(9, 6);
                counterY = CommandQueue.itemY(9, 6);
            }
            if (hero.weaponIndex != -1) {
                // A running cursor replaces the icon until it finishes, and then mover is cleared.
                if (mover != null) {
                    if (mover.isFinished()) {
                        mover = null;
                    } else {
                        mover.setPosition(iconX, iconY);
                        mover.update(BaseCanvas.frameDelta);
                        mover.draw();
                    }
                } else {
                    if (hero.weaponIndex != 0 || hero.action != Actor.RELOAD) {
                        sprites[13].drawFrame(graphics, Actor2.moveTable[hero.weaponIndex * 7 + 5], 0, iconX, iconY, 0);
                    }
                    if (hero.params[10] == 0 && (hero.params[11] == 0 || hero.weaponIndex == 0) && isBlinkOn()) {
                        sprites[13].drawFrame(graphics, 39, 0, iconX - 24, iconY, 0);
                    }
                }
            }
            if (hero.weaponIndex == -1 || hero.params[10] != 0 || hero.params[11] != 0 || isBlinkOn()) {
                if (hero.weaponIndex == 0) {
                    if (hero.action == Actor.RELOAD) {
                        sprites[13].drawFrame(graphics, 45, 0, iconX, iconY, 0);
                        if (hero.params[11] != 0) {
                            int gaugeFrame = sprites[13].frameIndex(45, 0);
                            int gaugeWidth = sprites[13].frameWidth(gaugeFrame);
                            int gaugeHeight = sprites[13].frameHeight(gaugeFrame);
                            BaseCanvas.setClip(iconX - gaugeWidth, iconY, gaugeWidth * hero.params[10] / hero.params[11], gaugeHeight);
                            sprites[13].drawFrame(graphics, 46, 0, iconX, iconY, 0);
                            BaseCanvas.setClip(0, 0, 640, 360);
                        }
                    }
                } else {
                    // Types 80 and 81 show no counter.
                    if (hero.attached.type == 81 || hero.attached.type == 80) return;
                    GameScreen.drawNumber(graphics, hero.params[10], counterX, counterY);
                    if (hero.params[11] != -1 && hero.weaponIndex != 2) {
                        GameScreen.drawNumber(graphics, hero.params[11], counterX + 24, counterY);
                    } else {
                        sprites[13].drawFrame(graphics, 7, 0, counterX + 24, counterY, 0);
                    }
                    sprites[13].drawFrame(graphics, 19, 0, counterX + 16, counterY, 0);
                }
            }
            if (hero.params[16] > 0) {
                sprites[13].drawFrame(graphics, 5, 0, CommandQueue.itemX(9, 3), CommandQueue.itemY(9, 3), 0);
                GameScreen.drawNumber(graphics, hero.params[16], CommandQueue.itemX(9, 4), CommandQueue.itemY(9, 4));
            }
            if (!hero.isBubbleOpen()) {
                return;
            }
            CommandQueue.drawElement(15, 1);
            CommandQueue.drawElement(15, 2);
            short bubbleBarX = CommandQueue.itemX(15, 2);
            short bubbleBarY = CommandQueue.itemY(15, 2);
            // The bar is 80 px when params[21] is 10. At 10 or more, sprite 52 is drawn on even
            // frame ticks and 51 on odd ones.
            BaseCanvas.setClip(bubbleBarX, bubbleBarY, 80 * hero.params[21] / 10, 22);
            if (hero.params[21] >= 10 && BaseCanvas.frameTick % 2 == 0) {
                sprites[13].drawFrame(graphics, 52, 0, bubbleBarX, bubbleBarY, 0);
            } else {
                sprites[13].drawFrame(graphics, 51, 0, bubbleBarX, bubbleBarY, 0);
            }
        }
        // Reset the clip to the full 640x360 screen after the partial bars.
        BaseCanvas.setClip(0, 0, 640, 360);
    }

    private static void initBubbles() {
        int slotCount = 10;
        bubbleSprite = new int[slotCount];
        bubbleValue = new int[slotCount];
        bubbleY = new int[slotCount];
        bubbleAlpha = new int[slotCount];
        bubbleLife = new int[slotCount];
        bubbleTimer = new int[slotCount];
        for (int i = 0; i < slotCount; ++i) {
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
        for (int i = 0; i < bubbleSprite.length; ++i) {
            int partnerIsType23 = 0;
            if (hero.partner != null) {
                partnerIsType23 = hero.partner.type == 23 ? 1 : 0;
            }
            if (bubbleSprite[i] != -1 && currentState == 17 && partnerIsType23 == 0 && !Actor.paused) {
                // On level six, drawing stops at the first bubble that isn't 13, and later slots
                // are left untouched this frame.
                if (GameScreen.isLevelSix() && bubbleSprite[i] != 13) {
                    return;
                }
                Sprite bubbleFrames = GameScreen.frames[9];
                bubbleFrames.drawFrame(graphics, bubbleSprite[i], 0, 304, bubbleY[i], 0);
                String label = " + " + bubbleValue[i];
                sprites[4].setPalette(0);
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
                sprites[4].drawString(graphics, label, 304 + bubbleFrames.frameWidth(bubbleFrames.frameIndex(bubbleSprite[i], 0)) / 2, bubbleY[i], Graphics.BOTTOM | Graphics.LEFT);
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
     * hundreds digit. Negative values show as 00. The thousands digit assumes value is below 10000.
     */
    private static void drawNumber(Graphics graphics, int value, int x, int y) {
        int thousands = 0;
        Sprite sprite = sprites[13];
        if (value < 0) {
            value = 0;
        }
        if (value >= 1000) {
            thousands = value / 1000;
            sprite.drawFrame(graphics, thousands + 9, 0, x, y, 0);
            x += 8;
            value %= 1000;
        }
        if (value >= 100 || thousands > 0) {
            sprite.drawFrame(graphics, value / 100 + 9, 0, x, y, 0);
            x += 8;
            value %= 100;
        }
        sprite.drawFrame(graphics, value / 10 + 9, 0, x, y, 0);
        x += 8;
        sprite.drawFrame(graphics, value % 10 + 9, 0, x, y, 0);
    }

	/**
	 * Draws value with frame 7 plus digit of frames[26], 10 px per glyph, and always at least two
	 * digits. 1234 gives frames 8, 9, 10 and 11 at x to x+30, and 7 gives "07". Negative values
	 * draw as 00.
	 */
	private static void drawNumber(Graphics g, int value, int x, int y, boolean withPercent) {
		int pos = x;
		int remaining = value;
		if (remaining < 0) {
			remaining = 0;
		}

		Sprite numSprite = frames[26];
		int thousands = 0;
		if (remaining >= 1000) {
			thousands = remaining / 1000;
			numSprite.drawFrame(g, 7 + thousands, 0, pos, y, 0);
			pos += 10;
			remaining %= 1000;
		}

		// Once a thousands digit is drawn, the hundreds digit is drawn too, so 1005 shows as 1005,
		// not 15.
		if (remaining >= 100 || thousands > 0) {
			numSprite.drawFrame(g, 7 + remaining / 100, 0, pos, y, 0);
			pos += 10;
			remaining %= 100;
		}

		numSprite.drawFrame(g, 7 + remaining / 10, 0, pos, y, 0);
		pos += 10;
		numSprite.drawFrame(g, 7 + remaining % 10, 0, pos, y, 0);
		if (withPercent) {
			pos += 10;
			numSprite.drawFrame(g, 17, 0, pos, y, 0);
		}

	}

	public static void drawProgressBar(Graphics g, int x, int y, int max, int value) {
		// The bar width scales value into 70 px. For example, 30 of 60 gives 35. A max of 0 throws
		// ArithmeticException.
		setClip(g, x - 35, 0, value * 70 / max, 360);
		frames[6].drawFrame(g, 104, 0, x, y, 0);
		setClip(g, 0, 0, 640, 360);
	}

	public static void startStage() {
		stopAllSounds();
		requestState(19);
	}

	private void stageClearState(int step) {
		if (step == 0) {
			releaseAll();
			int level = currentLevel;
			starCount = 0;
			runStars[0] = 0;
			runStars[1] = 0;
			runStars[2] = 0;
			starCount = 1;
			runStars[0] = 1;
			switch (level) {
				case 0:
					if (levelStats[1] >= 25) {
						runStars[1] = 1;
						starCount++;
					}

					if (levelStats[3] >= 10) {
						runStars[2] = 1;
						starCount++;
					}
					break;
				case 1:
					if (levelStats[6] == 0) {
						runStars[1] = 1;
						starCount++;
					}

					if (levelStats[1] >= 25) {
						runStars[2] = 1;
						starCount++;
					}
					break;
				case 2:
					if (levelStats[5] == 0) {
						runStars[1] = 1;
						starCount++;
					}

					if (levelStats[7] == 0) {
						runStars[2] = 1;
						starCount++;
					}
					break;
				case 3:
					if (levelStats[3] >= 10) {
						runStars[1] = 1;
						starCount++;
					}

					if (levelStats[5] == 0) {
						runStars[2] = 1;
						starCount++;
					}
					break;
				case 4:
					if (levelStats[4] >= 35) {
						runStars[1] = 1;
						starCount++;
					}

					if (levelStats[7] == 0) {
						runStars[2] = 1;
						starCount++;
					}
					break;
				case 5:
					if (levelStats[1] >= 10) {
						runStars[1] = 1;
						starCount++;
					}

					if (levelStats[6] == 0) {
						runStars[2] = 1;
						starCount++;
					}
					break;
				case 6:
					if (levelStats[3] >= 5) {
						runStars[1] = 1;
						starCount++;
					}

					if (levelStats[8] >= 25) {
						runStars[2] = 1;
						starCount++;
					}
					break;
				case 7:
					if (levelStats[3] >= 5) {
						runStars[1] = 1;
						starCount++;
					}

					if (levelStats[1] >= 20) {
						runStars[2] = 1;
						starCount++;
					}
					break;
				case 8:
					if (levelStats[6] == 0) {
						runStars[1] = 1;
						starCount++;
					}

					if (levelStats[1] >= 20) {
						runStars[2] = 1;
						starCount++;
					}
					break;
			}

			// starFlags holds three entries per level (level 2 uses 6 to 8), and they are only ever
			// set to 1, so a star earned once stays earned on replays. The first star is always
			// awarded.
			starFlags[level * 3] = 1;

			for (int i = 1; i < 3; ++i) {
				if (runStars[i] != 0) {
					starFlags[level * 3 + i] = 1;
				}
			}

			// The level's star total is the sum of its three flags, giving 1 to 3 whatever this
			// run scored.
			levelStars[level] = starFlags[level * 3] + starFlags[level * 3 + 1] + starFlags[level * 3 + 2];
			int savedLevel = currentLevel;
			int savedFurthestStage = furthestStage;

			// Moves currentLevel and furthestStage ahead to the next level only so that
			// saveProgress(2) records it as unlocked. Both are restored straight after, and
			// continueLevel keeps the next level. If currentLevel is not in levelOrder, or is its
			// last entry, it stays put.
			for (int i = 0; i < levelOrder.length - 1; ++i) {
				if (currentLevel == levelOrder[i]) {
					currentLevel = levelOrder[i + 1];
					break;
				}
			}

			// furthestStage only grows and is capped at stageKinds.length.
			if (currentLevel >= furthestStage && (furthestStage = currentLevel + 1) > stageKinds.length) {
				furthestStage = stageKinds.length;
			}

			saveProgress(2);
			continueLevel = currentLevel;
			furthestStage = savedFurthestStage;
			currentLevel = savedLevel;
			openPack("/12");
			currentPack = "/12";
			sprites[1] = loadSprite(1, 1, false, false);
			closePack();
			CommandQueue.setSprite(1, sprites[1]);
			lastSelection = -1;
			savedTileX = -1;
			pendingRedraw = false;
		}

		if (step == 1) {
			playSound(7, 1);
			// Moves on once stateTicks is at least 3, since 3 * 100 exceeds 255.
			if (stateTicks * 100 > 255) {
				requestState(21);
			}
		}

		if (step == 2) {
			fillTint(128, 160, 90, 0, 0, 640, 360);
			// Level 8 gets its own message.
			String message = currentLevel == 8 ? getString(62) : getString(63);
			message = sprites[5].wrapText(message, GameSettings.screenWidth - 60);
			sprites[5].drawString(BaseCanvas.graphics, message, GameSettings.screenWidth / 2, GameSettings.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
		}

	}

	public static void leaveStage() {
		stopAllSounds();
		// An ended hero is respawned before code 20, so the next state never starts from an ended
		// hero.
		if (hero.ended) {
			hero.respawn();
		}

		requestState(20);
	}

	private static void dialogueState(int step) {
		if (step == 0) {
			int nextLevel = currentLevel;

			for (int i = 0; i < levelOrder.length - 1; ++i) {
				if (nextLevel == levelOrder[i]) {
					nextLevel = levelOrder[i + 1];
					break;
				}
			}

			// Only when the next level lies past the last stage does the right soft key get -1.
			if (nextLevel >= stageKinds.length) {
				setSoftKeys(-1, 0, false);
			} else {
				setSoftKeys(2, 0, false);
			}

			releaseAll();
			randomInt(0, 20);
			// Loads the panel only when a sprite is missing, and creates only the missing ones.
			if (sprites[11] == null || sprites[12] == null) {
				openPack("/22");
				currentPack = "/22";
				if (sprites[11] == null) {
					sprites[11] = loadSprite(4, 1, false, false);
				}

				if (sprites[12] == null) {
					sprites[12] = loadSprite(5, 1, true, false);
				}

				closePack();
			}

			currentText = getString(20 + currentLevel);
			if (menuIds == null) {
				menuIds = new int[9];
			}

			for (int i = 0; i < menuIds.length; ++i) {
				menuIds[i] = 0;
			}

			progressScale = 0;
			// Cursors start off screen at y -100 until they are placed at 384,105.
			optionC = new Cursor(sprites[12], 0, -100);
			optionC.setAnimation(1, 1);
			arrow = new Cursor(sprites[12], 0, -100);
			arrow.setAnimation(2, 1);
			markerLeft = new Cursor(sprites[12], 0, -100);
			markerLeft.setAnimation(3, 1);
			markerRight = new Cursor(sprites[12], 0, -100);
			markerRight.setAnimation(8, 1);
			// One option is revealed per star from stageClearState, so that state must have set
			// starCount before this one runs.
			starsToShow = starCount;
			starIndex = 0;
			introPhase = currentLevel;
			panelStep = 0;
		}

		if (step == 1) {
			switch (panelStep) {
				case 0:
					// The message ids give nine strings per list: 155 plus level for the first
					// message, 164 plus level for the second star and 173 plus level otherwise.
					setMessage(getString(155 + currentLevel), 492, 24);
					panelStep = 1;
				case 1:
				default:
					break;
				case 2:
					if (markerRight.isFinished()) {
						panelStep = 3;
						if (starIndex == 0) {
							optionC.setPosition(384, 105);
							optionC.setAnimation(1, 1);
						} else if (starIndex == 1) {
							arrow.setPosition(384, 105);
							arrow.setAnimation(2, 1);
						} else if (starIndex == 2) {
							markerLeft.setPosition(384, 105);
							markerLeft.setAnimation(3, 1);
						}
					}
					break;
				case 3:
					if (!checkKeys(1, 49184) && starIndex < starsToShow - 1) {
						++starIndex;
						progressScale = 0;
						if (starIndex == 1 && runStars[1] == 1) {
							setMessage(getString(164 + currentLevel), 492, 24);
							panelStep = 1;
						} else {
							setMessage(getString(173 + currentLevel), 492, 24);
							panelStep = 1;
						}
					}
			}

			// On the last stage the skip key is ignored.
			if (currentLevel >= stageKinds.length - 1) {
				confirmed = false;
			} else {
				confirmed = checkKeys(1, 65536);
			}

			// Either the last earned option is showing and confirmed, or the skip key ends the
			// dialogue early.
			if (starIndex >= starsToShow - 1 && panelStep == 3 || confirmed) {
				if ((checkKeys(1, 49184) || confirmed) && starIndex >= starsToShow - 1 && panelStep == 3) {
					for (int i = 0; i < levelOrder.length - 1; ++i) {
						if (currentLevel == levelOrder[i]) {
							currentLevel = levelOrder[i + 1];
							break;
						}
					}

					levelDone[currentLevel] = true;
					if (currentLevel >= furthestStage && (furthestStage = currentLevel + 1) > stageKinds.length) {
						furthestStage = stageKinds.length;
					}

					// Past the last stage, currentLevel is clamped back to the last one. The code 24
					// ending plays only once, while targetLevel is 1 and endingShown is still false.
					if (currentLevel >= stageKinds.length) {
						currentLevel = stageKinds.length - 1;
						loadResources();
						if (targetLevel == 1 && !endingShown) {
							playSound(12, 1);
							endingShown = true;
							stopSound();
							requestState(24);
						} else {
							playSound(12, 1);
							loadSequence = 2;
							if (Flags.isEnabled()) {
								flipPending = true;
							}

							targetState = 25;
							requestState(4);
						}
					} else {
						// If both keys are down, both blocks run, and the second one's targetState
						// 17 and loadSequence 1 replace the first's.
						if (checkKeys(1, 65536)) {
							playSound(21, 1);
							loadSequence = 2;
							targetState = 6;
							requestState(4);
						}

						if (checkKeys(1, 49184)) {
							playSound(12, 1);
							targetState = 17;
							loadSequence = 1;
							requestState(4);
						}
					}
				}
			} else if (checkKeys(1, 49184) || confirmed) {
				// A key press skips ahead. In panelStep 1 the typewriter is cut short and markerRight
				// shown. In panelStep 2 the markerRight animation is cut short.
				switch (panelStep) {
					case 1:
						playSound(10, 1);
						panelStep = 2;
						markerRight.setPosition(320, 230);
						markerRight.setAnimation(8, 1);
						progressScale = Levels.stages.length - 1;
						break;
					case 2:
						panelStep = 3;
						if (starIndex == 0) {
							optionC.setPosition(384, 105);
							optionC.setAnimation(1, 1);
						} else if (starIndex == 1) {
							arrow.setPosition(384, 105);
							arrow.setAnimation(2, 1);
						} else if (starIndex == 2) {
							markerLeft.setPosition(384, 105);
							markerLeft.setAnimation(3, 1);
						}
						break;
					case 3:
						++starIndex;
						progressScale = 0;
						if (starIndex == 1 && runStars[1] == 1) {
							setMessage(getString(164 + currentLevel), 492, 24);
						} else {
							setMessage(getString(173 + currentLevel), 492, 24);
						}

						panelStep = 1;
				}
			}
		}

		if (step == 2) {
			if (sprites[1] != null) {
				sprites[1].drawFrame(BaseCanvas.graphics, 1, 0, 320, 180, 0);
			}

			sprites[5].setPalette(0);
			sprites[11].drawFrame(BaseCanvas.graphics, introPhase, 0, 80, 37, 0);
			sprites[5].setPalette(4);
			sprites[5].drawString(BaseCanvas.graphics, currentText, 345, 24, Graphics.HCENTER | Graphics.TOP);
			sprites[5].setPalette(0);
			sprites[12].drawFrame(BaseCanvas.graphics, 0, 0, 384, 105, 0);
			fillTintRect(BaseCanvas.graphics, 1879048192, 70, 180, 500, 100);
			sprites[5].setPalette(0);
			sprites[12].drawFrame(BaseCanvas.graphics, 0, 0, 384, 105, 0);
			fillTintRect(BaseCanvas.graphics, 1879048192, 70, 180, 500, 100);
			sprites[4].setPalette(0);
			sprites[4].drawString(BaseCanvas.graphics, getString(154), 75, 184, Graphics.TOP | Graphics.LEFT);
			switch (panelStep) {
				case 0:
					setMessage(getString(155 + currentLevel), 492, 24);
					panelStep = 1;
					break;
				case 1: {
					Sprite textSprite = sprites[4];
					short[] fullLayout = textSprite.wrapText(dialogText, textWidth, -1);
					short[] lineLimits = new short[31];
					System.arraycopy(fullLayout, 0, lineLimits, 0, lineLimits.length);
					boolean textFinished;
					if (textIndex >= dialogText.length()) {
						textSprite.drawWrapped(BaseCanvas.graphics, dialogText, fullLayout, 74, 206, 0, 1000, Graphics.TOP | Graphics.LEFT);
						// Once all letters show, holdCounter counts extra frames until it reaches
						// holdFrames, and only then does markerRight appear.
						if (holdCounter >= holdFrames) {
							textFinished = true;
						} else {
							++holdCounter;
							textFinished = false;
						}
					} else {
						// typewriter effect: the partly shown last line keeps the width it has in the full text
						String shown = dialogText.substring(0, textIndex);
						short[] shownLayout = textSprite.wrapText(shown, textWidth, -1);
						short lineCount = shownLayout[0];
						int lastLineSlot = GameSettings.extendedLayout ? (lineCount - 1) * 3 + 1 : ((lineCount - 1) << 1) + 1;
						short shownWidth = lineCount > 0 ? shownLayout[lastLineSlot] : (short) 0;
						short fullWidth = lineCount > 0 ? lineLimits[lastLineSlot] : (short) 0;
						if (shownWidth > fullWidth) {
							shownLayout[lastLineSlot] = lineLimits[lastLineSlot];
						}

						textSprite.drawWrapped(BaseCanvas.graphics, shown, shownLayout, 74, 206, 0, 1000, Graphics.TOP | Graphics.LEFT);
						// Reveals textSpeed characters per frame, clamped to the text length so
						// substring never overruns.
						textIndex += textSpeed;
						if (textIndex >= dialogText.length()) {
							textIndex = dialogText.length();
						}

						textFinished = false;
					}

					if (textFinished) {
						playSound(10, 1);
						panelStep = 2;
						markerRight.setPosition(320, 230);
						markerRight.setAnimation(8, 1);
					}

					// These draw the options already revealed. The current one only shows after
					// panelStep 3 places it.
					if (starIndex == 1) {
						optionC.tick();
						optionC.draw(graphics);
					} else if (starIndex == 2) {
						optionC.tick();
						optionC.draw(graphics);
						arrow.tick();
						arrow.draw(graphics);
					}
					break;
				}
				case 2:
					sprites[4].drawWrapped(BaseCanvas.graphics, dialogText, sprites[4].wrapText(dialogText, textWidth, -1), 74, 206, 0, 1000, Graphics.TOP | Graphics.LEFT);
					++progressScale;
					if (progressScale >= Levels.stages.length) {
						progressScale = Levels.stages.length - 1;
					}

					markerRight.tick();
					markerRight.draw(graphics);
					if (starIndex == 1) {
						optionC.tick();
						optionC.draw(graphics);
					} else if (starIndex == 2) {
						optionC.tick();
						optionC.draw(graphics);
						arrow.tick();
						arrow.draw(graphics);
					}
					break;
				case 3:
					sprites[4].drawWrapped(BaseCanvas.graphics, dialogText, sprites[4].wrapText(dialogText, textWidth, -1), 74, 206, 0, 1000, Graphics.TOP | Graphics.LEFT);
					markerRight.tick();
					optionC.tick();
					optionC.draw(graphics);
					if (starIndex == 0) {
						optionC.tick();
						optionC.draw(graphics);
					} else if (starIndex == 1) {
						optionC.tick();
						optionC.draw(graphics);
						arrow.tick();
						arrow.draw(graphics);
					} else if (starIndex == 2) {
						optionC.tick();
						optionC.draw(graphics);
						arrow.tick();
						arrow.draw(graphics);
						markerLeft.tick();
						markerLeft.draw(graphics);
					}
					break;
				default:
					break;
			}
		}

		if (step == 3) {
			// Clears the first nine levelStats, which hold every counter the star rules read
			// (indices 1 to 8), so the next level starts from zero.
			for (int i = 0; i < menuIds.length; ++i) {
				menuIds[i] = 0;
				levelStats[i] = 0;
			}

			optionC = null;
			arrow = null;
			markerLeft = null;
			markerRight = null;
		}

	}

	private static void endingState(int step) {
		if (step == 0) {
			setSoftKeys(-1, -1, false);
			dialogKind = 0;
			dialogTextId = 61;
			titleText = getString(61);
			currentText = sprites[5].wrapText(titleText, 160);
			sprites[5].prepareText(currentText);
			dialogLineCount = Sprite.getLineCount();
			needsRepaint = true;
			dialogShown = true;
			fadeDirection = 1;
			fadeTime = 0L;
			// Marks the ending as seen before saving, so the code 24 ending is not offered again.
			endingShown = true;
			saveProgress(2);
		}

		if (step == 1 && dialogAnswered) {
			dialogAnswered = false;
			loadSequence = 2;
			if (Flags.isEnabled()) {
				flipPending = true;
			}

			targetState = 25;
			requestState(4);
		}

		if (step == 2 && dialogShown) {
			clearScreen();
			drawBackdrop(graphics, getBackdrop(), 0, 0, Graphics.TOP | Graphics.LEFT);
			drawFullTint(graphics, -805306368);
			setColor(0);
			fillRect(0, 340, 640, 20);
			String message = getString(61);
			sprites[5].setPalette(0);
			textLayout = sprites[5].wrapText(message, 620, 0);
			sprites[5].drawWrapped(graphics, message, textLayout, 320, 180, 0, 100, Graphics.HCENTER | Graphics.VCENTER);
			if (isBlinkOn()) {
				sprites[5].setPalette(3);
				sprites[5].drawString(graphics, getString(13), 320, 323, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

	}

	private static void endCreditsState(int step) {
		if (step == 0) {
			setSoftKeys(-1, 0, false);
			String text = getString(218);
			currentText = text;
			// Fills the MIDlet-Version application property into string 218.
			currentText = formatText(text, BaseCanvas.midlet.getAppProperty("MIDlet-Version"));
			textLayout = sprites[4].wrapText(currentText, screenWidth() - 20, 0);
			loadStep = screenHeight() - 32;
			scrollLineCount = textLayout[0];
			scrollSpeed = 3;
			if (musicOn) {
				playSound(0, 0);
			} else {
				playSound(0, 1);
			}
		}

		if (step == 4) {
			restoreDisplay();
			scrollSpeed = 3;
		}

		if (step == 1) {
			needsRepaint = true;
			// This key leaves the scrolling text for code 18 at any frame.
			if (checkKeys(1, 32768)) {
				playSound(12, 1);
				exitRequested = true;
				requestState(18);
			}

			int rowHeight = sprites[4].lineHeight() + sprites[4].lineSpacing() + 1;
			// The wrap point is minus the text block's pixel height, (height + spacing + 1) per
			// line times the line count. For example, at 25 px per line and 10 lines, the text
			// restarts from the bottom once loadStep reaches -250.
			if (loadStep > 360 - rowHeight * scrollLineCount - 360) {
				loadStep -= scrollSpeed;
			} else {
				loadStep = screenHeight() - 32;
			}
		}

		if (step == 2) {
			CommandQueue.drawLayout(2, 0, 0, 0);
			textLayout = sprites[4].wrapText(currentText, 620, 0);
			sprites[4].setPalette(0);
			sprites[4].drawWrapped(graphics, currentText, textLayout, 320, loadStep, 0, 999, Graphics.HCENTER | Graphics.TOP);
			setClip(graphics, 0, 0, 640, 360);
			paintBand(0, 270, 640, 90, -15448996, 0, 16);
		}

	}

	public static void initSlots(int x, int y, boolean random) {
		// The test reduces to slotCursors being non-null. Either way the array is replaced on the next
		// line.
		if (slotCursors != null || slotCursors != null && slotCursors.length < slotCount) {
			slotCursors = null;
		}

		slotCursors = new Cursor[slotCount];

		for (int i = 0; i < slotCount; ++i) {
			if (random) {
				slotSymbols[i] = randomInt(0, 9);
			} else if (slotSymbols[i] == -1) {
				continue;
			}

			slotIndex = 0;
			menuTarget = x;
			menuDelay = y;
			slotsActive = true;
			slotCursors[i] = new Cursor(frames[6], x, y);
			if (!Actor.paused) {
				// Symbol animations start at 47 and the matching end animations at 57, so symbols
				// run 0 to 9.
				slotCursors[i].setAnimation(47 + slotSymbols[i], -1);
			}
		}

	}

	public static int pollSlotResult() {
		return advanceSlots(false);
	}

	/**
	 * Returns 1 when every slot's key was matched, 2 when any slot's 57-based animation has
	 * finished, and 0 otherwise. With checkOnly the key test is skipped, so the current slot goes
	 * straight to that animation.
	 */
	public static int advanceSlots(boolean checkOnly) {
		boolean advanced = false;
		int keyMask = 0;
		if (isAnyKeyPressed() || checkOnly) {
			if (!checkOnly && slotIndex < slotCount) {
				// Key mask for the slot's symbol: symbol 2 gives 4, widened below to 1028, which
				// is 4 plus 1024.
				keyMask = 1 << slotSymbols[slotIndex];
				// some symbols accept a second key as well
				switch (keyMask) {
					case 4:
						keyMask = 1028;
						break;
					case 16:
						keyMask = 4112;
						break;
					case 32:
						keyMask = 16416;
						break;
					case 64:
						keyMask = 8256;
						break;
					case 256:
						keyMask = 2304;
				}

				if (checkKeys(1, keyMask)) {
					++slotIndex;
					if (slotIndex >= slotCount) {
						slotsActive = false;
						// Returns before the scan below, so matching the last slot wins over a
						// finished animation on the same call.
						return 1;
					}

					advanced = true;
				}
			}

			if (!advanced && slotCursors != null && slotIndex < slotCount && slotCursors[slotIndex] != null && !Actor.paused) {
				slotCursors[slotIndex].setAnimation(57 + slotSymbols[slotIndex], 1);
			}
		}

		for (int i = 0; i < slotCount; ++i) {
			if (slotCursors != null && slotCursors[i] != null && slotCursors[i].getAnimation() >= 57 && slotCursors[i].isFinished()) {
				slotsActive = false;
				return 2;
			}
		}

		return 0;
	}

	public static void resetSlots() {
		slotCursors = null;
		slotsActive = false;
		slotIndex = 0;
		Actor.scrollY = 0;
	}

	public static void showMessage(int textId, int style) {
		initMessage(textId, style, 40, false);
	}

	public static void showBigMessage(int textId, int delay) {
		initMessage(textId, 4, delay, true);
		// A delay outside 1 to 10000 stops the active event, if one exists.
		if ((delay <= 0 || delay > 10000) && activeEvent != null) {
			activeEvent.stopped = true;
		}

	}

    private static void initMessage(int id, int style, int delay, boolean big) {
        if (id < 0) { clearMessage(); return; }
        // The array is reused when big enough, so slots 10 and 11 keep values from the previous
        // message.
        if (messageParams == null || (messageParams != null && messageParams.length < 12)) {
            messageParams = null;
            messageParams = new int[12];
        }
        messageParams[0] = id;
        messageParams[1] = getString(id).length();
        messageParams[2] = 0;
        messageParams[4] = 100;
        messageParams[5] = big ? 1 : 0;
        // A delay outside 1..10000 means the message waits for a key. The whole text shows at
        // once, it holds for 10000 frames and it is forced to style 5, bottom centre.
        if (delay > 0 && delay <= 10000) {
            messageParams[3] = delay;
        } else {
            messageParams[9] = 1;
            messageParams[3] = 10000;
            messageParams[2] = messageParams[1];
            if (promptCursor == null) {
                promptCursor = new Cursor(sprites[7], 0, 0);
                promptCursor.setAnimation(11, -1);
            }
            style = 5;
        }
        statusText = getString(id);
        // Unknown styles fall through to style 0, top left.
        switch (style) {
            default:
            case 0:
                messageParams[6] = 10;
                messageParams[7] = 80;
                messageParams[8] = Graphics.TOP | Graphics.LEFT;
                break;
            case 1:
                messageParams[6] = 10;
                messageParams[7] = 98;
                messageParams[8] = Graphics.TOP | Graphics.LEFT;
                break;
            case 2:
                messageParams[6] = 630;
                messageParams[7] = 80;
                messageParams[8] = Graphics.TOP | Graphics.RIGHT;
                break;
            case 3:
                messageParams[6] = 630;
                messageParams[7] = 98;
                messageParams[8] = Graphics.TOP | Graphics.RIGHT;
                break;
            case 4:
                messageParams[6] = 320;
                messageParams[7] = 135;
                messageParams[8] = Graphics.HCENTER | Graphics.VCENTER;
                break;
            case 5:
                messageParams[6] = 320;
                messageParams[7] = 315;
                messageParams[8] = Graphics.HCENTER | Graphics.BOTTOM;
                break;
        }
    }

    private static void drawMessage(Graphics g) {
        if (statusText == null) return;

        messageParams[2]++;
        sprites[4].prepareText(statusText);

        // text is revealed one character at a time, ending in a random letter until complete
        String rendered = (messageParams[2] < messageParams[1])
                ? statusText.substring(0, messageParams[2]) + (char)(65 + randomInt(0, 25))
                : statusText;

        if (messageParams[2] >= messageParams[1]) {
            // The hold only counts down after the text is fully revealed. A waiting message can
            // also be cut short by input 0x4020 on either channel.
            messageParams[3]--;
            boolean dismiss = messageParams[3] <= 0
                    || (messageParams[9] == 1 && (checkKeys(1, 0x4020) || checkKeys(0, 0x4020)));
            if (dismiss) {
                messageParams[3] = 0;
                // Dropping the box ends the blinking prompt at once, even while the text still
                // fades.
                promptCursor = null;
            }
            if (dismiss) {
                // Fading starts once dismissed, and slot 3 stays at or below zero afterwards, so
                // it goes on every frame. Big messages drop 12 percent per frame, e.g. 100, 88,
                // ... 4, then clear. Others drop 3, e.g. 100 down to 1, then clear.
                messageParams[4] -= (messageParams[5] == 1 ? 12 : 3);
                if (messageParams[4] - 3 <= 0) { clearMessage(); return; }
                // Maps the percent to 0..255, e.g. 40 becomes 102.
                sprites[4].setAlpha(0, messageParams[4] * 0xFF / 100);
            }
        }

        if (messageParams[5] == 1) {
            textLayout = sprites[5].wrapText(statusText, 620, 0);
            int bx = messageParams[6] - 3;
            int by = messageParams[7] - 3;
            int anchor = messageParams[8];
            if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) != 0) {
                if ((anchor & Graphics.RIGHT) != 0)         bx -= Sprite.width;
                else if ((anchor & Graphics.HCENTER) != 0)  bx -= Sprite.width >> 1;
            }
            if ((anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) != 0) {
                // The drawn height is the line height times textLayout[0], used here as the line
                // count.
                if ((anchor & Graphics.BOTTOM) != 0)        by -= Sprite.height * textLayout[0];
                else if ((anchor & Graphics.VCENTER) != 0)  by -= (Sprite.height * textLayout[0]) >> 1;
            }
            // Backdrop opacity follows the text fade. At 100 percent the alpha byte is 112.
            setArgbColor((messageParams[4] * 112 / 100) << 24);
            fillTranslucent(g, bx, by - 10, Sprite.width + 6, Sprite.height * textLayout[0] + 10);
            // The origin is kept so drawStatusLabel can sit 40 pixels above the box.
            messageParams[10] = bx;
            messageParams[11] = by;
            if (messageParams[9] == 1 && promptCursor != null) {
                promptCursor.setPosition(540, 252);
            }
        }

        sprites[4].setOffset(0);
        // Text measured at 620 or wider is wrapped and drawn in full, so the reveal effect does
        // not apply to it.
        if (Sprite.width >= 620) {
            textLayout = sprites[4].wrapText(statusText, 620, 0);
            sprites[4].drawWrapped(g, statusText, textLayout, messageParams[6], messageParams[7] - 1, 0, 999, messageParams[8]);
        } else if (activeEvent != null || dialog != null) {
            if (messageParams[0] == 119) {
                sprites[4].drawString(g, rendered, messageParams[6], messageParams[7] - 1, messageParams[8]);
            } else {
                sprites[4].drawString(g, rendered, messageParams[6], messageParams[7] - 1, messageParams[8]);
            }
        } else {
            sprites[4].drawString(g, rendered, messageParams[6], messageParams[7] - 1, messageParams[8]);
        }
        // Opacity is restored so later text drawn with sprites[4] is not faded.
        sprites[4].setAlpha(0, 0xFF);

        if (messageParams[9] == 1 && promptCursor != null && isBlinkOn()) {
            sprites[4].drawString(g, getString(13), 320, 340, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void clearMessage() {
        statusText = null;
        promptCursor = null;
        sprites[4].setAlpha(0, 0xFF);
        // sprites must already be loaded even when no message was ever started. The array is kept
        // for reuse.
        if (messageParams == null) return;
        messageParams[4] = 100;
        messageParams[3] = 0;
        messageParams[9] = 0;
        if (activeEvent != null) activeEvent.awaitingKey = false;
    }

    private static void resetLevelStats() {
        for (int i = 0; i < levelStats.length; i++) levelStats[i] = 0;
    }

    private static void refreshTiles() {
        // The row count comes from cacheRowSizes, so Sprite.cacheIds and Sprite.cacheOwners need at least that
        // many rows.
        for (int i = 0; i < cacheRowSizes.length; i++)
            for (int j = 0; j < Sprite.cacheIds[i].length; j++) {
                Sprite spr = Sprite.cacheOwners[i][j];
                short id = Sprite.cacheIds[i][j];
                // The packed id holds two fields: the bits above 10 and the low 10 bits, e.g.
                // 0x0C05 gives 3 and 5. Entries of -1 are skipped.
                if (spr != null && id != -1) spr.dropImage(id >> 10, id & 0x3FF);
            }
        for (int i = 0; i < cacheRowSizes.length; i++) {
            Sprite.resetRow(i);
            Sprite.initCacheRow(i, cacheRowSizes[i]);
        }
    }

    private static boolean isSoundPlaying() {
        // Any exception is reported as not playing.
        try { return Cursor.isPlaying(0); }
        catch (Exception e) { return false; }
    }

    private static void playSound(int sound, int loops) {
        // Only sounds 0 to 31 are accepted. With musicOn off, sounds below 8 play only in state 3.
        // Sounds 8 and up need soundEffectsOn.
        if (sound < 0 || sound >= 0x20) return;
        if (!musicOn && !soundEffectsOn) return;
        if (!musicOn && sound < 8 && currentState != 3) return;
        if (!soundEffectsOn && sound >= 8) return;
        // Sound 25 counts as both hasRepeatLimit and isSound25, so either timer blocks it.
        if ((hasRepeatLimit(sound) && soundRepeatTicks > 0) || (isSound25(sound) && sound25RepeatTicks > 0)) return;
        try {
            // While channel 0 still plays, a new sound interrupts it only if its soundPriorities value is
            // strictly lower. Sound 19 followed by 12, 29 or 30, and 26 followed by 10, always
            // stop the current one. Exceptions here are ignored, so the play is still attempted.
            if (lastSound >= 0 && Cursor.isPlaying(0)) {
                if ((lastSound == 19 && sound == 12) || (lastSound == 19 && sound == 29) || (lastSound == 19 && sound == 30) || (lastSound == 26 && sound == 10)) stopAllChannels();
                else if (soundPriorities[sound] >= soundPriorities[lastSound]) return;
            }
        } catch (Exception e) {}
        // With both modes on, the requested loop count is overridden with 1.
        if (musicOn && soundEffectsOn) loops = 1;
        lastSoundLoops = loops;
        // This is an if/else chain, so sound 25 starts only the 40-frame soundRepeatTicks and never
        // sound25RepeatTicks.
        if (hasRepeatLimit(sound)) {
            if (sound == 14 || sound == 25) soundRepeatTicks = 40;
            else soundRepeatTicks = 20;
        } else if (isSound25(sound)) {
            sound25RepeatTicks = 5;
        }
        try {
            Cursor.play(0, sound, loops, 100, soundPriorities[sound]);
            lastSound = sound;
        } catch (Exception e) {
            // If playing fails, the resource is reloaded for that sound and playback restarted.
            // lastSound is not updated in that case.
            try { Cursor.loadSound("/23", sound); replaySound(); }
            catch (Exception ex) {}
        }
    }

    public static void playSound(int sound) {
        playSound(sound, 1);
    }

    private static void stopChannel(int channel) {
        Cursor.stop(0);
    }

    public static void stopSoundIfPlaying(int sound) {
        // The loop runs once. Only channel 0 is checked.
        for (int ch = 0; ch < 1; ch++) {
            if (sound == Cursor.trackOf(0) && isSoundPlaying()) {
                Cursor.stop(0);
                return;
            }
        }
    }

    private static void stopAllSounds() {
        stopAllChannels();
    }

    private static void stopSound() {
        Cursor.stop(0);
    }

    private static boolean hasRepeatLimit(int sound) {
        return sound == 14 || sound == 19 || sound == 25;
    }

    private static boolean isSound25(int sound) {
        return sound == 25;
    }

    private static void stopAllChannels() {
        for (int ch = 0; ch < 1; ch++) Cursor.stop(0);
    }

    public final void pointerPressed(int x, int y) {
        keys.onPress(x, y);
    }

    public final void pointerReleased(int x, int y) {
        keys.onRelease(x, y);
    }

    public final void pointerDragged(int x, int y) {
        keys.onMove(x, y);
    }

    private void updateHud() {
        boolean eventFinished = false;
        if (activeEvent != null && activeEvent.finished) eventFinished = true;
        if ((!slotsActive && autoMode && (hero.flags & 0x10000) == 0)
                || (dialog != null && !slotsActive)
                || bandMode == 1
                || hero.params[3] <= 0) {
            // In these blocking situations the HUD is still drawn when the active event is
            // finished.
            if (!eventFinished) return;
        }
        if ((activeEvent != null && activeEvent.isRunning() && dialog != null && dialog.isKeyDriven())
                || (dialog != null && dialog.isKeyDriven())) KeyMapper.joystickActive = false;
        else KeyMapper.joystickActive = true;
        if (isLevelFour()) KeyMapper.joystickActive = false;
        if ((!Actor.stateMode || (slotsActive && slotSymbols[0] == 2)) && hero.action != 0x56 && hero.action != 0x57
                && !Actor.isLocked && hero.action != 0x10 && !isLevelFour() && pendingState != 12) {
            if (keys.isJoystickTouched(10000)) {
                // -9999 means no sector is touched, so the neutral pad frame 0 is drawn.
                if (keys.computeSectorKey() == -9999) sprites[16].drawIcon(graphics, 0, 105, 257, 0);
                else sprites[16].drawIcon(graphics, KeyMapper.hoveredDirection(), 105, 257, 0);
            } else if (hero.action != 0x56 && hero.action != 0x57) {
                sprites[16].drawIcon(graphics, 0, 105, 257, 0);
            }
        }
        if (hero.action != 34 && hero.action != 61 && hero.action != 0x10) {
            if ((hero.action == 9 && hero.parent.params[2] == 2) || (pendingState == 12)
                    || (Actor2.scriptMode && !Actor.menuOpen && hero.action != 0x42)
                    || ((hero.action == 0x4C || hero.action == 0x4E) && currentLevel != 7)) {
                return;
            }
            if (hero.action != 53 && hero.action != 58) {
                // blinkCounter serves both as blink parity (% 2) and as a countdown. Reaching zero
                // sets initialized, and a count above 5 is pulled back to 5 unless the game is
                // open.
                if (blinkCounter <= 5 && (hero.action != 9 || hero.parent.action != 2)) {
                    if (blinkCounter <= 0) {
                        blinkCounter = 0;
                        initialized = true;
                    }
                } else {
                    if (!Actor.gameOpen) blinkCounter = 5;
                    initialized = false;
                }
                // Several branches draw at 500,300 in the same frame, and the later draw covers
                // the earlier one. finished set here decides the following frame's branches.
                if (keys.isSlotHeld(5) && (finished || hero.params[11] > 0 || hero.params[10] > 0) && hero.action != 0x52 && hero.action != 0x53 && hero.action != 0x4C) {
                    sprites[16].drawIcon(graphics, 10, 500, 300, 0);
                } else if (hero.action == 0x53 && hero.selected != null) {
                    sprites[16].drawIcon(graphics, 10, 500, 300, 0);
                } else if (isLevelFour()) {
                    if (Actor.mana > 0 && hero.canAct) {
                        sprites[16].drawFrame(graphics, 0, blinkCounter % 2, 500, 300, 0);
                        blinkCounter++;
                    } else if (hero.canAct) {
                        sprites[16].drawIcon(graphics, 9, 500, 300, 0);
                        if (finished) blinkCounter--;
                    }
                } else if (hero.action == 0x3B && !initialized) {
                    if (slotCursors == null) sprites[16].drawIcon(graphics, 9, 500, 300, 0);
                } else if (initialized && finished && slotCursors == null) {
                    sprites[16].drawFrame(graphics, 0, blinkCounter % 2, 500, 300, 0);
                    blinkCounter++;
                } else if ((slotsActive && slotSymbols[0] == 5) || hero.action == 0x56) {
                    sprites[16].drawFrame(graphics, 0, introStep % 2, 500, 300, 0);
                    introStep++;
                } else if (hero.action == 0x53 && hero.selected != null) {
                    if (finished || hero.params[11] > 0 || hero.params[10] > 0) sprites[16].drawIcon(graphics, 9, 500, 300, 0);
                    if (finished) blinkCounter--;
                } else if (!slotsActive && hero.action != 0x4C && hero.action != 0x52 && hero.action != 0x53) {
                    if (finished || hero.params[11] > 0 || hero.params[10] > 0) sprites[16].drawIcon(graphics, 9, 500, 300, 0);
                    if (finished) blinkCounter--;
                }
                if (Actor.hasMenuFlag) {
                    sprites[16].drawFrame(graphics, 8, introStep % 2, 500, 300, 0);
                    introStep++;
                }
                boolean combo = false;
                boolean meleeInRange = false;
                for (int i = 0; i < entityCount; i++) {
                    if (entities[i].type == 12 || (entities[i].type == 15 && entities[i].params[2] == 20) || (entities[i].action == 5 && hero.params[22] > 0)) {
                        if (!Actor.helpOpen && rectsOverlap(entities[i].hitBox, hero.hitBox)) {
                            if (Actor.MELEE == hero.action && Actor.isMeleeAction(hero.action)) {
                                if (hero.inRange) {
                                    combo = true;
                                    meleeInRange = true;
                                    finished = true;
                                    sprites[16].drawIcon(graphics, 12, 500, 300, 0);
                                }
                            }
                        }
                    }
                }
                if (Actor.menuOpen && !meleeInRange && !Actor.helpOpen) {
                    combo = true;
                    finished = true;
                    sprites[16].drawIcon(graphics, 12, 500, 300, 0);
                }
                if (Actor.helpOpen && hero.selected != null && distanceBetween(hero.selected, hero) <= 50) {
                    finished = true;
                    sprites[16].drawIcon(graphics, 20, 500, 300, 0);
                } else if ((hero.selected != null && distanceBetween(hero.selected, hero) <= 50 && !isBusy() && hero.action != 0x49 && hero.action != 0x4A && hero.action != 0x4B && hero.action != 0x4C && !hero.selected.isDead() && !combo && hero.selected.action != 40 && hero.action != 32 && hero.action != 33 && hero.action != Actor.RELOAD) || (hero.action == 0x42) || (isBusy() && Actor.pendingSpawn) || (hero.action == 0x38)) {
                    finished = true;
                    sprites[16].drawIcon(graphics, 15, 500, 300, 0);
                    hasLoaded = true;
                    if (Actor.pendingSpawn && hero.selected == null) Actor.pendingSpawn = false;
                } else if ((Actor2.textEnd && cameraMode != 7) || (isLevelFour() && hero.canAct)) {
                    if (!Actor2.textEnd || slotCursors == null) {
                        finished = true;
                        sprites[16].drawIcon(graphics, 18, 500, 300, 0);
                    }
                } else if (hero.action == 9 || Actor.introOpen) {
                    finished = true;
                    sprites[16].drawIcon(graphics, 19, 500, 300, 0);
                } else if (Actor.stateMode) {
                    if (slotsActive) sprites[16].drawIcon(graphics, 15, 500, 300, 0);
                } else if (slotsActive && slotSymbols[0] == 5) {
                    finished = false;
                    if (hero.getAction() == 5) sprites[16].drawIcon(graphics, 15, 500, 300, 0);
                    else sprites[16].drawIcon(graphics, 11, 500, 300, 0);
                } else if (hero.action == 0x53 && hero.selected != null) {
                    finished = false;
                    if (hero.params[11] > 0 || hero.params[10] > 0) sprites[16].drawIcon(graphics, 11, 500, 300, 0);
                } else if (!slotsActive && !combo && !isLevelFour() && hero.action != 0x4C && hero.action != 0x52 && hero.action != 0x53 && hero.action != 0x38) {
                    finished = false;
                    if (hero.params[11] > 0 || hero.params[10] > 0) { sprites[16].drawIcon(graphics, 11, 500, 300, 0); hasLoaded = false; }
                }
                if (Actor.gameOpen && hero.action != 76 && hero.action != 29 && hero.action != 30 && hero.action != 53 && hero.action != 56) {
                    if (!finished) sprites[16].drawFrame(graphics, 5, blinkCounter % 2, 550, 275, 0);
                    blinkCounter++;
                }
                if (hero.params[21] >= 10 && hero.action != 9 && !Actor2.textEnd && !isLevelFour() && activeEvent == null && Actor2.showSpecialButton) {
                    boolean commanded = true;
                    if (hero.partner != null) commanded = hero.partner.type != 23;
                    if (hero.action != 0x4C && commanded && !Actor.helpOpen && hero.action != 22 && hero.action != 44 && hero.action != 45 && hero.action != 46 && hero.action != 47 && hero.action != 48 && hero.action != 49 && hero.action != 50 && hero.action != 51 && hero.action != 29 && hero.action != 30 && !hasLoaded) sprites[16].drawFrame(graphics, 2, blinkCounter % 2, 595, 147, 0);
                    blinkCounter++;
                }
                if (Actor.flag) {
                    if (hero.action != 9 && !Actor.introOpen) Actor.flag = false;
                    else sprites[16].drawIcon(graphics, 26, 550, 275, 0);
                }
            } else if (Actor.gameOpen) {
                sprites[16].drawFrame(graphics, 6, blinkCounter % 2, 550, 275, 0);
                blinkCounter++;
            }
            if (((hero.params[16] > 0 && hero.selected != null && hero.canUse(hero.selected) && (hero.action == Actor.STAND || hero.action == 4))
                    || (hasSkipped && hasSaved)
                    || (hero.partner != null && hero.partner.type == 23
                    && hero.params[16] > 0 && hero.selected != null && hero.canUse(hero.selected)))
                    && !Actor.helpOpen) {
                // Slot 10 is a 50 by 50 touch area at 570,197. While it is not held, the button
                // blinks and the rest of the HUD update is skipped.
                keys.setSlot(10, 570, 197, 50, 50, 0);
                if (!keys.isSlotHeld(10)) {
                    sprites[16].drawFrame(graphics, 1, blinkCounter % 2, 595, 222, 0);
                    blinkCounter++;
                    return;
                }
                sprites[16].drawIcon(graphics, 14, 595, 222, 0);
            } else if (hero.params[16] <= 0 || hero.selected == null || !hero.canUse(hero.selected) || !hasSkipped) {
                keys.resetSlot(10);
            }
        }
    }

    public final void selectTarget(int x, int y) {
        // Touch selection works only in state 17, with more than one candidate and a current
        // target.
        if (currentState != 17) return;
        if (Actor2.candidateCount > 1 && hero.selected != null) {
            boolean found = false;
            for (int t = 0; t < Actor2.candidateCount; t++) {
                int[] rect = new int[4];
                rect[0] = toScreenX(hero.candidates[t].hitBox[0]);
                rect[1] = toScreenY(hero.candidates[t].hitBox[1]);
                // Bounds are fixed point with 8 fractional bits. The subtraction binds before the
                // shift, e.g. 0x1400 - 0x0400 gives 16 pixels.
                rect[2] = hero.candidates[t].hitBox[2] - hero.candidates[t].hitBox[0] >> 8;
                rect[3] = hero.candidates[t].hitBox[3] - hero.candidates[t].hitBox[1] >> 8;
                // Edges count as hits, and the first matching candidate wins.
                if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
                    found = true;
                }
                if (found) {
                    hero.selected = hero.candidates[t];
                    return;
                }
            }
        }
    }

    private static void drawStatusLabel() {
        if (!redrawAll) return;
        int y = 140;
        // Slot 11 stays 0 until a big message has been drawn, which puts the label at -40.
        if (messageParams != null) y = messageParams[11] - 40;
        sprites[4].setOffset(0);
        String text = getString(56);
        sprites[4].prepareText(text);
        int iconWidth = frames[8].frameWidth(15);
        int w = Sprite.textWidth() + iconWidth;
        int h = Sprite.textHeight() << 1;
        setArgbColor(0xA0000000);
        // The backdrop is centred on x 320 with 6 pixels of padding on each side, twice the text
        // height, at alpha 0xA0.
        fillTranslucent(graphics, 320 - w / 2 - 6, y - h / 2 - 18, w + 12, h);
        frames[8].drawIcon(graphics, 15, 320 - w / 2 + frames[8].frameWidth(15) / 2, y - 18, Graphics.VCENTER | Graphics.LEFT);
        sprites[4].drawString(graphics, text, 320 - w / 2 + iconWidth, y - 18, Graphics.VCENTER | Graphics.LEFT);
    }

    /** The backdrop picture, the PNG that pack /1 holds. */
    private static Image getBackdrop() {
        return images[0];
    }

    /**
     * Called in state 20 when a level checkpoint exists, after runLoadingState restored it: the
     * hero and the saved actors are back already, so nothing is left to load on top.
     */
    private static void loadSavedGame() {
    }

    /** After a skipped event: closes what the event left open, its dialogue, message, prompt and text pages. */
    private static void resetEventState() {
        if (dialog != null) {
            dialog.reset();
            DialogueBox.clearPortraits();
            dialog = null;
        }
        clearMessage();
        resetSlots();
        fullTextId = lastFullTextId = fullTextMode = -1;
    }

    /**
     * The level's cleared flag: when a checkpoint is restored, a trigger flagged 0x20 (left out of
     * the update) then comes back in.
     */
    private static boolean isCleared() {
        return Actor.levelCleared;
    }

    /** Tested by the touch HUD before it offers the "use" action: the hero is reloading, hurt or dying. */
    private static boolean isBusy() {
        return hero.isBusy();
    }

    /** Plays again, with its length, the sound whose play failed, once playSound has loaded it. */
    private static void replaySound() {
        int sound = Cursor.trackOf(0);
        Cursor.setSoundLength(sound, soundLengths[sound]);
        Cursor.play(0, sound, lastSoundLoops, 100, soundPriorities[sound]);
    }
}
