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
  static boolean heroHitWall;
  static boolean altHitWall;
  static boolean hudVisible;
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
  private static int menuIndex2;
  public static int currentState;
  private static int lastState;
  private static boolean inMenu;
  private static boolean introDone;
  private static int animTick;
  private static int elapsedTicks;
  public static int difficulty2 = 0;
  /**
   * Only the outer array of 20 is created here. Each row stays null until it is filled, so reading
   * a row before then throws NullPointerException.
   */
  public static int[][] cellPixels = new int[20][];
  public static int hitBoxCount;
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
  private static int phase;
  private static long lastTick;
  private static short[] textLayout;
  private static boolean introDone2;
  public static int idleTicks = 0;
  private static int hintTimer = 0;
  private static int pendingKey = -1;
  private static int subState2;
  private static int animDelay;
  private static int loadStep;
  private static int progressTarget;
  private static boolean loaded;
  private static boolean refreshFlag;
  /**
   * There are 52 entries, all 0 until they are filled.
   */
  private static int[] cardOrder = new int[52];
  /**
   * There are 24 entries, ranging from -1 to 47. A lookup can yield -1, which throws if used
   * directly as an array index, so check the result first.
   */
  public static final int[] directionOffsets = { 0, 1, -1, -1, -1, 22, 3, 4, 0, 6, -1, 24, 9, -1, 36, -1, 8, 28, -1, -1, 17, 32,
      38, 47 };
  /**
   * The third column holds each of 0 to 10 exactly once across the 11 rows. Every first-column
   * value (0, 1, 17, 22, 32, 36) also occurs in directionOffsets.
   */
  private static int[][] spriteMap = { { 0, 0, 0 }, { 0, 1, 1 }, { 0, 2, 2 }, { 0, 3, 3 }, { 22, 0, 4 }, { 22, 1, 5 }, { 32, 0, 6 },
      { 1, 0, 7 }, { 1, 1, 8 }, { 17, 0, 10 }, { 36, 0, 9 } };
  public static final int[] softKeyActions = { 2 };
  public static final int[] fixedIds = { 0, 36 };
  public static final int[] menuKeyActions = { 0, 32, 31 };
  public static final int[] fireKeyActions;
  public static final int[] levelMap;
  public static String[] labels;
  private static int savedTileX;
  private static int lastSelection;
  private static boolean pendingRedraw;
  public static int levelIndex;
  private static int hudIndex;
  private static int[] itemIds;
  public static final int[] extraFrameIds;
  public static final int[] sideFrameIds;
  public static final int[] iconIds;
  public static final int[] comboIds;
  public static final int[] bonusIds;
  private static int[] slotStates;
  public static boolean pauseFlag;
  private static boolean menuVisible;
  private static int lastPressed;
  public static int selectedIndex;
  private static String titleText;
  public static int activeCount;
  private static boolean soundOn;
  private static int indexCounter;
  private static boolean firstRun;
  private static int currentIndex;
  private static int prevIndex;
  private static int touchCounter;
  private static int touchCounter2;
  private static byte[] scriptData;
  private static byte[] levelBlob;
  public static boolean endingSeen;
  static boolean introSkipped;
  static boolean hardMode;
  public static boolean hasUpdate;
  private static int countdown;
  private static Cursor hudButton;
  private static int idleTimer;
  private static int primaryTimer;
  private static int flashTimer;
  private static int lastSkill;
  private static int[] menuHits;
  private static int confirmCount;
  private static boolean hasCheckpoint;
  private static int optionCount;
  private static int optionIndex;
  public static boolean flipPending;
  private static boolean exitRequested;
  public static boolean exitPending;
  public static boolean resumePending;
  private Background background;
  private static int subState;
  private static int letterIndex;
  private static int displayedStage;
  private static int animCounter;
  private static Cursor optionA;
  private static Cursor optionB;
  public static boolean quitPending;
  private static int panelY;
  public static final int[] buttonMap;
  public static int lastLevelCode;
  private static Image cachedImage;
  private static int[] levelOrder;
  private static boolean[] levelDone;
  private static int waitFrames;
  private static int waitLimit;
  private static int[] hitCounts;
  private static int[] hitFlags;
  private static int starCount;
  private static int[] hitTimers;
  public static int currentLevel;
  public static int targetLevel;
  public static boolean isHighlighted;
  public static int[] bounds;
  private static byte[] saveBuffer;
  private static byte[] levelData;
  private static Sprite[] menuSprites;
  public static final int[] stageKinds;
  public static boolean hasMenu;
  private static int[] activeIndices;
  private static String[] resourcePaths;
  private static int resourceIndex;
  public static int menuState;
  public static int cameraX2;
  public static int cameraY2;
  private static int tickCount;
  private static int frameTicks;
  private static int parallaxX;
  public static int bonus;
  public static int blinkTimer;
  private static int tickBase;
  private static int spawnTicks;
  private static int spawnIndex;
  public static int[] anchors;
  public static int[] blockingEntityIds;
  public static int[] followAxes;
  private static int previousMode;
  private static Actor targetEntity;
  private static int moveSpeed;
  private static int shakeTicks;
  private static int shakeDx;
  private static int shakeDy;
  private static int boundLeft;
  private static int boundTop;
  private static int boundRight;
  private static int boundBottom;
  static int cameraCenterX;
  static int cameraCenterY;
  public static int bonus2;
  public static int stepCount;
  public static Actor[] enemies;
  public static int cameraX;
  public static int cameraY;
  public static int spawnOffset;
  public static int spawnLimit;
  public static int spawnCountA;
  public static int spawnCountB;
  public static int allSpriteCount;
  public static Actor[] allSprites;
  public static int comboCount;
  public static Actor[] entities;
  public static int bottomCount;
  public static Actor[] bottomSprites;
  static boolean confirmed2;
  private static Cursor titleSprite;
  private static int waitTicks;
  static int keyHeld;
  public static boolean fadeActive;
  private static int[] imagePixels;
  private static int fadeStep;
  private static int fadeTarget;
  private static int tintColor;
  private static int lastTint;
  static int textEnd;
  static int hoverIndex;
  static int hoverTarget;
  static boolean useCachedText;
  private static int fadeLevel;
  public static int coinCount;
  private static int blinkAlpha;
  public static int flashTicks;
  private static Image flashImage;
  private static int bgOffsetX;
  private static int bgOffsetY;
  public static int progressValue;
  public static int cueIndex;
  private static int progressStart;
  private static boolean progressDone;
  public static boolean repeatEnabled;
  public static int difficulty;
  private static int fadeColor;
  public static int fadeAlpha;
  private static int textIndex;
  private static int textSpeed;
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
  public static int[] itemValues;
  private static int[] itemCounts;
  private static byte[] itemKind;
  private static int[] itemPrices;
  private static int unlockMask;
  public static int coinCount2;
  private static int lives;
  public static int fadeMode;
  public static int fadeAlpha2;
  static Cursor cursorSprite;
  private static Cursor portraitA;
  private static Cursor portraitB;
  private static Cursor portraitC;
  private static int maxTrails;
  private static int[][] trails;
  private static int pendingFx;
  private static boolean autoFire;
  public static boolean hasBonus;
  private static int scrollX;
  private static int scrollY;
  public static int score;
  private static int scoreTarget;
  private static int scoreTicks;
  private static Image logoImage;
  private static int fadeScale;
  static int[] bubbleSprite;
  static int[] bubbleValue;
  static int[] bubbleY;
  private static int[] bubbleAlpha;
  static int[] bubbleLife;
  static int[] bubbleTimer;
  private static Cursor messageBox;
  private static String messageText;
  private static int activeSlot;
  static int lastPicked;
  private static int furthestStage;
  private static int[] menuIds;
  static int[] cooldowns;
  private static Cursor optionC;
  private static Cursor arrow;
  private static Cursor markerLeft;
  private static Cursor markerRight;
  private static int progressScale;
  private static int introPhase;
  private static boolean confirmed;
  private static int animStep;
  private static int animFrameIndex;
  private static int[] animFrames;
  static int cursorX;
  static int cursorY;
  static int frameCount;
  public static int[] panelCenters;
  public static boolean hasWarned;
  private static Cursor[] menus;
  private static int menuScroll;
  private static int menuTarget;
  private static int menuDelay;
  private static int[] panelOffsets;
  private static int[] buttonOffsets;
  private static int[] panelWidths;
  private static String statusText;
  static Cursor statusBox;
  private static int[] panelHeights;
  public static boolean showHints;
  public static boolean showTimer;
  private static int[] levelOrder2;
  private static int hintIndex;
  private static int lastHint;
  private static byte[] messageData;
  private static int[] messageState;
  private static int touchX;
  private static int touchY;
  private static int dragStartX;
  private static int dragStartY;
  public static KeyMapper keys;
  public static boolean hasSkipped;
  public static boolean hasSaved;
  public static boolean hasLoaded;
  public static boolean hasScore;
  private static boolean advanceRequested;
  public static boolean paused;
  public static boolean muted;
  public static boolean vibrate;
  private static int introTimer;
  private static int introStep;
  private static boolean initialized;
  public static boolean finished;
  private static String currentResource;
  private static int[] pendingIds;
  private static int[] pendingTypes;
  private static int[] pendingValues;
  private static int[] pendingX;
  private static int[] pendingY;
  private static int[] queueIds;
  private static int[] queueTypes;
  private static int[] queueValues;
  private static int[] queueTimes;
  private static int[] queueLimits;
  static boolean drawEnabled;
  static boolean redrawAll;

  static {
    // Runs once when the class is initialized, in textual order with the field initializers above.
    // Each blank final (fireKeyActions, levelMap, itemIds' neighbours extraFrameIds, sideFrameIds,
    // iconIds, comboIds, bonusIds, buttonMap, stageKinds) must be assigned exactly once in this
    // block.
    int[] keyPair = { 1, 32 };
    fireKeyActions = new int[] { 14, 5, 12, 21, 19, 20, 23, 29, 33, 37, 16, 39, 40, 41, 43, 44, 45, 36, 8, 49, 51 };
    levelMap = new int[] { 13, 15, 25, 30, 34, 35, 0, 42, 48 };
    int[] digits = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    labels = null;
    savedTileX = -1;
    lastSelection = -1;
    pendingRedraw = false;
    itemIds = new int[] { 37, 50, 39, 19, 40, 41, 42, 44, 43 };
    extraFrameIds = new int[] { 51, 52, 40, 41, 38, 43 };
    sideFrameIds = new int[] { 10, 11 };
    iconIds = new int[] { 183, 184 };
    comboIds = new int[] { 31, 32, 33 };
    int[] framePair = { 6, 7 };
    bonusIds = new int[] { 9, 47, 30, 46 };
    // All nine slots start at -1, which no non-negative index can equal.
    slotStates = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    firstRun = true;
    scriptData = null;
    introSkipped = false;
    hardMode = false;
    countdown = 0;
    flashTimer = 8;
    hasCheckpoint = false;
    optionCount = 3;
    optionIndex = 0;
    flipPending = false;
    exitRequested = false;
    exitPending = false;
    resumePending = false;
    subState = 0;
    letterIndex = 0;
    displayedStage = 1;
    animCounter = 2;
    quitPending = false;
    panelY = 0;
    buttonMap = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
    levelOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    // levelDone runs parallel to levelOrder. Both hold 10 entries, and only the first entry starts
    // true.
    levelDone = new boolean[] { true, false, false, false, false, false, false, false, false, false };
    waitFrames = 0;
    waitLimit = 8;
    // buttonMap is assigned a few lines above, so hitCounts gets 9 slots and hitFlags 9 * 3 = 27.
    // Moving these lines above that assignment would not compile, because a blank final cannot be
    // read before it is assigned.
    hitCounts = new int[buttonMap.length];
    hitFlags = new int[buttonMap.length * 3];
    starCount = 0;
    hitTimers = new int[3];
    currentLevel = 0;
    targetLevel = 0;
    isHighlighted = false;
    // There are nine entries, the same length as buttonMap, levelMap, itemIds, slotStates,
    // activeIndices and cooldowns. If any of these are indexed with the same index, keep their
    // lengths equal.
    stageKinds = new int[] { 0, 0, 1, 1, 2, 1, 3, 4, 4 };
    hasMenu = true;
    activeIndices = new int[] { 1, 1, 0, 0, 0, 0, 0, 1, 1 };
    // There are 18 entries. resourceIndex starts at -1 just below, so it refers to none of them
    // until it is assigned.
    resourcePaths = new String[] { "/7", "/13", "/7", "/14", "/8", "/15", "/8", "/16", "/9", "/17", "/8", "/18", "/10", "/19",
        "/11", "/20", "/11", "/21" };
    resourceIndex = -1;
    menuState = 1;
    cameraX2 = 0;
    cameraY2 = 0;
    tickCount = 0;
    frameTicks = 0;
    parallaxX = 0;
    bonus = 0;
    blinkTimer = 4;
    tickBase = 0;
    spawnTicks = 0;
    spawnIndex = 0;
    anchors = new int[4];
    blockingEntityIds = new int[4];
    followAxes = new int[4];
    previousMode = 15;
    targetEntity = null;
    moveSpeed = 16;
    shakeTicks = 0;
    shakeDx = 0;
    shakeDy = 0;
    boundLeft = 0;
    boundTop = 0;
    boundRight = 0;
    boundBottom = 0;
    cameraCenterX = 0;
    cameraCenterY = 0;
    bonus2 = 0;
    stepCount = 0;
    enemies = new Actor[30];
    cameraX = 0;
    cameraY = 0;
    spawnOffset = 0;
    spawnLimit = 20;
    spawnCountA = 0;
    spawnCountB = 0;
    allSpriteCount = 0;
    // These are fixed capacities: allSprites 1500, entities 200, bottomSprites 450 and enemies 30.
    // The counters declared beside them start at 0. Storing at an index equal to an array's length
    // throws ArrayIndexOutOfBoundsException, so each count must stay below its array's length.
    allSprites = new Actor[1500];
    comboCount = 0;
    entities = new Actor[200];
    bottomCount = 0;
    bottomSprites = new Actor[450];
    confirmed2 = false;
    titleSprite = null;
    // waitTicks, keyHeld, textEnd, hoverIndex and hoverTarget all start at -1. That value lies
    // outside any array's index range.
    waitTicks = -1;
    keyHeld = -1;
    fadeActive = false;
    imagePixels = new int[500];
    textEnd = -1;
    hoverIndex = -1;
    hoverTarget = -1;
    useCachedText = false;
    fadeLevel = 0;
    coinCount = 0;
    blinkAlpha = 60;
    flashTicks = 0;
    progressValue = 0;
    cueIndex = 100;
    progressStart = 50;
    // progressDone starts true, alongside progressStart at 50 and progressScale at 100.
    progressDone = true;
    repeatEnabled = false;
    // difficulty starts at 1, while difficulty2 is declared with 0.
    difficulty = 1;
    // 16777215 is 0xFFFFFF, which is white in 24-bit RGB.
    fadeColor = 16777215;
    fadeAlpha = 0;
    textIndex = 0;
    textSpeed = 2;
    textLine = 0;
    textMaxWidth = 0;
    extraLengths = new int[] { 6, 6, 9, 2, 4, 4, 4, 4, 4, 6, 4, 2, 7, 2 };
    mode = -1;
    dialogIndex = 0;
    itemValues = null;
    itemCounts = null;
    itemKind = null;
    itemPrices = null;
    unlockMask = 0;
    coinCount2 = 0;
    lives = 0;
    fadeMode = 0;
    fadeAlpha2 = 0;
    maxTrails = 5;
    autoFire = false;
    hasBonus = false;
    scrollX = 0;
    scrollY = 0;
    score = 0;
    scoreTarget = 0;
    scoreTicks = 0;
    fadeScale = 0;
    lastPicked = -1;
    furthestStage = 1;
    cooldowns = new int[9];
    int[][][] timings = { { { 330, 300, 330, 210, 330, 0, 330, 300, 210, 210, 330 }, { 8, 8, 8, 0, 8, 0, 8, 8, 0, 0, 8 },
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 3, 3, 3, 0, 3, 0, 3, 3, 0, 0, 3 } },
        { { 420, 420, 420, 240, 420, 0, 420, 390, 240, 240, 420 }, { 6, 6, 6, 0, 6, 0, 6, 6, 0, 0, 6 },
        { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, { 1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1 } } };
    progressScale = 100;
    introPhase = 0;
    confirmed = false;
    animStep = 0;
    animFrameIndex = 0;
    animFrames = null;
    cursorX = 0;
    cursorY = 0;
    frameCount = 3;
    panelCenters = new int[3];
    hasWarned = false;
    menuScroll = 0;
    menuTarget = 0;
    menuDelay = 0;
    // There are three offsets, one per entry of panelCenters. The middle one is 0 and the outer
    // two sit 60 either side of it.
    panelOffsets = new int[] { -60, 0, 60 };
    // There are two offsets, symmetric at 35 either side of centre.
    buttonOffsets = new int[] { -35, 35 };
    statusText = null;
    panelHeights = new int[] { 150, 100 };
    showHints = true;
    showTimer = true;
    levelOrder2 = new int[] { 1, 2, 3, 4, 5 };
    hintIndex = 0;
    lastHint = -1;
    touchX = 0;
    touchY = 0;
    // Both drag coordinates start at -1, while touchX and touchY start at 0.
    dragStartX = -1;
    dragStartY = -1;
    hasSkipped = false;
    hasSaved = false;
    hasLoaded = false;
    hasScore = false;
    advanceRequested = false;
    paused = false;
    muted = false;
    vibrate = false;
    introTimer = 0;
    introStep = 0;
    // initialized is already true once the class is loaded, before any instance exists.
    initialized = true;
    finished = false;
    currentResource = "";
    pendingIds = new int[0];
    pendingTypes = new int[0];
    pendingValues = new int[0];
    pendingX = new int[0];
    pendingY = new int[0];
    queueIds = new int[0];
    queueTypes = new int[0];
    queueValues = new int[0];
    queueTimes = new int[0];
    // queueLimits is the only array in this group created non-empty. The pending and queue arrays
    // above have length 0, so writing any element needs a new array first.
    queueLimits = new int[] { 3, 9 };
    drawEnabled = true;
    redrawAll = false;
  }

  // -1 leaves the current state untouched
  private static void setPendingCode(int nextState) {
    // BaseCanvas.resetInput runs before the -1 check, so it happens on every call, including the
    // one that changes nothing else.
    BaseCanvas.resetInput();
    if (nextState == -1) {
      return;
    }
    // Any value other than -1, including other negative values, is stored in lastState and raises
    // inMenu. currentState is not written by this method.
    lastState = nextState;
    inMenu = true;
  }

}
