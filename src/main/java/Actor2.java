class Actor2 extends Actor {
    static boolean levelActive;
    static boolean levelStarted;
    static boolean trainingMode;
    static int[] levelBounds = new int[4];
    Actor attached;
    static boolean attacksEnabled;
    static boolean bonusActive;
    static int boostTicks;
    static boolean boosted;
    boolean busy;
    boolean canAct;
    static boolean canSave;
    Actor[] candidates;
    Actor carried;
    static boolean carrying;
    static int charge;
    static boolean controlsEnabled;
    int cue;
    Object dialogue;
    DialogueBox dialogueBox;
    Cursor effect;
    boolean ended;
    short energy;
    static int entityCount;
    static boolean falling;
    static boolean flash;
    static int[] frameIds;
    static Object grabbed;
    short health;
    boolean hidden;
    static boolean hideBackButton;
    static boolean inCutscene;
    boolean inRange;
    static boolean inputEnabled;
    boolean isLinked;
    int lives;
    int mode;
    static boolean moveEnabled;
    static int[] moveTable;
    int nextState;
    Actor parent;
    Actor partner;
    int pose;
    int[] position;
    static int power;
    boolean poweredUp;
    static boolean scriptMode;
    Actor selected;
    static boolean showActionButton;
    static boolean showBanner;
    boolean showBubble;
    static boolean showGuide;
    boolean showHelp;
    static boolean showStarButton;
    static boolean showZeroButton;
    static boolean showZeroOnAction;
    static boolean sliding;
    int slot;
    int spawnX;
    int spawnY;
    Actor status;
    Actor target;
    static boolean textEnd;
    static boolean textFinished;
    static boolean tutorialEnabled;
    Actor vehicle;

    boolean canUse(Actor a) {
        throw new UnsupportedOperationException();
    }

    void drawEffects() {
        throw new UnsupportedOperationException();
    }

    boolean hasTopButton() {
        throw new UnsupportedOperationException();
    }

    boolean isBubbleOpen() {
        throw new UnsupportedOperationException();
    }

    boolean isBusy() {
        throw new UnsupportedOperationException();
    }

    boolean isGrounded() {
        throw new UnsupportedOperationException();
    }

    boolean isIdle() {
        throw new UnsupportedOperationException();
    }

    boolean isReady() {
        throw new UnsupportedOperationException();
    }

    void respawn() {
        throw new UnsupportedOperationException();
    }

    void unlink() {
        throw new UnsupportedOperationException();
    }
}
