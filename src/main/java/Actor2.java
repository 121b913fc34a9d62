/**
 * The hero. The arrows or 2/4/6/8 (and 1/3/7/9) walk him, 5/FIRE shoots the weapon
 * (moveTable[weaponIndex * 7 ..]), reloads from the reserve or strikes when both are empty, 0 lets the
 * full special meter (params[21]) loose on every enemy in view, # uses an item (params[16]) on the
 * selected enemy. At 0 hp he dies and GameScreen.leaveStage brings the retry.
 */
class Actor2 extends Actor {
    /** Key masks: a direction with its keypad digits, the diagonals included. */
    private static final int KEYS_LEFT = 4112 | 2 | 128, KEYS_RIGHT = 8256 | 8 | 512, KEYS_UP = 1028 | 2 | 8,
            KEYS_DOWN = 2304 | 128 | 512, KEYS_FIRE = 16416, KEY_ZERO = 1, KEY_POUND = 524288;
    /** The stat each pickup kind raises: ammo reserve, hp, items, special meter. */
    private static final int[] PICKUP_STATS = { 11, 3, 16, 21 };

    static boolean levelActive;
    static boolean levelStarted;
    static boolean trainingMode;
    /**
     * Each pickup kind indexes this table, so a kind outside 0 to 3 throws.
     */
    static int[] levelBounds = new int[4];
    static boolean attacksEnabled;
    static boolean bonusActive;
    static int boostTicks;
    static boolean boosted;
    static boolean canSave;
    static boolean carrying;
    static int charge;
    static boolean controlsEnabled = true;
    static int candidateCount;
    static boolean falling;
    static boolean flash;
    static Object grabbed;
    static boolean hideBackButton;
    static boolean inCutscene;
    static boolean inputEnabled;
    static boolean moveEnabled;
    static int[] moveTable;
    static int power;
    static boolean scriptMode;
    static boolean showActionButton;
    static boolean showBanner;
    static boolean showGuide;
    static boolean showZeroOnAction;
    static boolean sliding;
    static boolean textEnd;
    static boolean textFinished;
    /** The touch HUD shows the special's button (KeyMapper's key 0) while the meter is full. */
    static boolean showSpecialButton = true;

    /** The weapon held; its type is what the HUD reads (80 and 81 show no counter). */
    Actor attached;
    boolean busy;
    boolean canAct;
    Actor[] candidates = new Actor[10];
    Actor carried;
    int cue = -1;
    Cursor effect;
    boolean ended;
    boolean hidden;
    boolean inRange;
    boolean isLinked;
    int lives;
    int nextState;
    Actor parent;
    Actor partner;
    /** The weapon index into moveTable. */
    int weaponIndex;
    boolean poweredUp;
    Actor selected;
    boolean showBubble;
    boolean showHelp;
    int slot;
    int spawnX;
    int spawnY;
    Actor target;
    Actor vehicle;
    /** Ticks until the weapon may fire again. */
    private int fireDelay;

    /** Takes the weapon of the record (params[1]) with a full clip and its starting reserve. */
    void resetState() {
        super.resetState();
        // Each weapon has a moveTable row of 7 ints. Row [0] is the shot kind, [1] the damage, [2]
        // the fire delay, [3] the clip size, [4] the starting reserve and [6] the attached
        // weapon's type.
        weaponIndex = params[1];
        slot = weaponIndex;
        attached = new Actor();
        attached.type = moveTable[weaponIndex * 7 + 6];
        params[10] = moveTable[weaponIndex * 7 + 3];
        params[11] = moveTable[weaponIndex * 7 + 4];
        canAct = true;
        // The spawn point is kept in whole px, and respawn shifts it back into 1/256 px.
        spawnX = x >> 8;
        spawnY = y >> 8;
    }

    /** Pass 1 reads the keys, pass 2 picks the targets, the others are the common ones. */
    void updateStep(int pass) {
        if (pass == 1) {
            // No movement while hurt or without control; dx and dy stay 0, so the hero stops.
            boolean canMove = hasControl() && action != HURT;
            int dx = canMove ? (GameScreen.isAnyKeyDown(KEYS_RIGHT) ? 1 : 0) - (GameScreen.isAnyKeyDown(KEYS_LEFT) ? 1 : 0) : 0;
            int dy = canMove ? (GameScreen.isAnyKeyDown(KEYS_DOWN) ? 1 : 0) - (GameScreen.isAnyKeyDown(KEYS_UP) ? 1 : 0) : 0;
            // Speed is 4 px a tick sideways and 2.5 px a tick vertically. Opposite keys cancel
            // out, e.g. right with left gives dx = 0.
            velX = dx * 1024;
            velY = dy * 640;
            face(dx);
            // Only STAND and WALK switch here; shooting, reloading and the rest finish their own
            // timers first.
            if (action == STAND || action == WALK) {
                action = dx != 0 || dy != 0 ? WALK : STAND;
            }
        } else if (pass == 2) {
            aim();
        } else {
            super.updateStep(pass);
        }
    }

    private boolean hasControl() {
        return inputEnabled && moveEnabled && controlsEnabled && GameScreen.dialog == null && !GameScreen.autoMode;
    }

    /** target: the nearest enemy in view ahead; selected: the nearest within 120 px. */
    private void aim() {
        target = null;
        selected = null;
        candidateCount = 0;
        for (int i = 0; i < GameScreen.allSpriteCount; i++) {
            Actor a = GameScreen.allSprites[i];
            // Only live enemies overlapping viewBounds count. candidates holds at most 10 of them,
            // but target and selected are still picked from all of them.
            if (a.type != 1 || !a.isAlive() || !GameScreen.rectsOverlap(a.hitBox, GameScreen.viewBounds)) {
                continue;
            }
            if (candidateCount < candidates.length) {
                candidates[candidateCount++] = a;
            }
            int distance = GameScreen.distanceBetween(this, a);
            // An enemy counts as ahead when it lies left of the hero while he faces left, or not
            // left while he faces right. An enemy at the same x therefore counts only when facing
            // right.
            if (a.x < x == isFacingLeft() && (target == null || distance < GameScreen.distanceBetween(this, target))) {
                target = a;
            }
            if (distance <= 120 && (selected == null || distance < GameScreen.distanceBetween(this, selected))) {
                selected = a;
            }
        }
    }

    void update(boolean auto) {
        if (timer > 0) {
            timer--;
        }
        if (fireDelay > 0) {
            fireDelay--;
        }
        if (action == DYING) {
            // Hurt gives the death 25 ticks. When they run out, leaveStage is called once; ended
            // stops it from being called again until respawn clears the flag.
            if (timer == 0 && !ended) {
                ended = true;
                GameScreen.leaveStage();
            }
            return;
        }
        // Any action timer still running blocks both the action change and the keys.
        if (timer > 0) {
            return;
        }
        if (action == RELOAD) {
            // A reload completes when its 20 ticks end. For example, a clip of 12 holding 3 with 5
            // in reserve refills 5, leaving 8 in the clip and 0 in reserve.
            int refill = BaseCanvas.min(moveTable[weaponIndex * 7 + 3] - params[10], params[11]);
            params[10] += refill;
            params[11] -= refill;
        }
        if (action != WALK) {
            action = STAND;
        }
        if (auto || !hasControl()) {
            return;
        }
        // Only one of FIRE, 0 and # acts per tick, in that order. FIRE is read with isAnyKeyDown,
        // the other two with isAnyKeyPressed.
        if (GameScreen.isAnyKeyDown(KEYS_FIRE)) {
            fire();
        } else if (GameScreen.isAnyKeyPressed(KEY_ZERO) && params[21] >= 10) {
            // The special needs a meter of at least 10. It empties the meter, shakes the screen
            // and deals 100 to every live enemy in view, counting each in levelStats[8].
            params[21] = 0;
            GameScreen.setShake(4, 4, 10);
            for (int i = 0; i < GameScreen.allSpriteCount; i++) {
                Actor a = GameScreen.allSprites[i];
                if (a.type == 1 && a.isAlive() && GameScreen.rectsOverlap(a.hitBox, GameScreen.viewBounds)) {
                    a.hurt(100);
                    GameScreen.levelStats[8]++;
                }
            }
        } else if (GameScreen.isAnyKeyPressed(KEY_POUND) && params[16] > 0 && canUse(selected)) {
            // The item needs a count above 0 and a live selected enemy. It spends one, deals 50
            // damage and counts in levelStats[6].
            params[16]--;
            selected.hurt(50);
            GameScreen.levelStats[6]++;
        }
    }

    /** Shoots, or reloads an empty clip, or strikes the enemies within 50 px ahead. */
    private void fire() {
        if (fireDelay > 0) {
            return;
        }
        int weaponRow = weaponIndex * 7;
        // The delay restarts for reloads and strikes too, so holding FIRE repeats whichever action
        // applies at the weapon's rate.
        fireDelay = moveTable[weaponRow + 2];
        if (params[10] > 0) {
            params[10]--;
            int side = isFacingLeft() ? -1 : 1;
            // The shot starts 20 px ahead at feet height, aimed at angle 180 or 0, with the row's
            // shot kind and damage.
            GameScreen.spawnShot(moveTable[weaponRow], isFacingLeft() ? 180 : 0, x + side * (20 << 8), y, moveTable[weaponRow + 1], 8, 16, false, 0);
            action = SHOOT;
            timer = 3;
            // The muzzle effect plays once, 24 px ahead and 45 px up on screen; drawEffects shows
            // it and drops it when it finishes.
            effect = new Cursor(GameScreen.frames[11], screenX + side * 24, screenY - 45);
            effect.setAnimation(0, 1);
        } else if (params[11] > 0) {
            // A reload starts only with an empty clip and a reserve left; update moves the ammo
            // once its 20 ticks end.
            action = RELOAD;
            timer = 20;
        } else {
            action = MELEE;
            timer = 6;
            for (int i = 0; i < GameScreen.allSpriteCount; i++) {
                Actor a = GameScreen.allSprites[i];
                // Distance is mirrored so that ahead is positive. The strike hits every live enemy
                // 0 to 50 px ahead and within 16 px vertically.
                int dx = (a.x - x) * (isFacingLeft() ? -1 : 1);
                if (a.type == 1 && a.isAlive() && dx >= 0 && dx <= 50 << 8 && BaseCanvas.abs(a.y - y) <= 16 << 8) {
                    a.hurt(moveTable[weaponRow + 1]);
                }
            }
        }
    }

    /** Raises the stat of the pickup kind by amount; hp stops at max (params[2]), the meter at 10. */
    void take(int kind, int amount) {
        int stat = PICKUP_STATS[kind];
        // Only hp (capped at params[2]) and the meter (capped at 10) have limits; ammo reserve and
        // items grow without a cap.
        params[stat] += amount;
        if (stat == 3 && params[3] > params[2]) {
            params[3] = params[2];
        }
        if (stat == 21 && params[21] > 10) {
            params[21] = 10;
        }
    }

    /** A hit also flashes and shakes the screen and vibrates. */
    void hurt(int damage) {
        if (!isAlive()) {
            return;
        }
        // The alive check above keeps a dead hero from counting further hits in levelStats[5]. A
        // fatal hit then lengthens the dying time from 20 to 25 ticks.
        super.hurt(damage);
        GameScreen.levelStats[5]++;
        GameScreen.setFlashTicks(5);
        GameScreen.startOverlayFlash();
        GameScreen.setShake(3, 3, 6);
        GameScreen.vibrateIfEnabled(300);
        if (action == DYING) {
            timer = 25;
        }
    }

    void respawn() {
        ended = false;
        // Restores full hp and the spawn point; resetState then refills the clip and reserve from
        // moveTable and faces him right.
        params[3] = params[2];
        x = spawnX << 8;
        y = spawnY << 8;
        resetState();
    }

    boolean canUse(Actor a) {
        return a != null && a.type == 1 && a.isAlive();
    }

    void drawEffects() {
        // The effect is not drawn while its sprite is frames[8]. Otherwise it advances each frame
        // and is dropped once finished.
        if (effect != null && effect.getSprite() != GameScreen.frames[8]) {
            effect.update(BaseCanvas.frameDelta);
            effect.draw();
            if (effect.isFinished()) {
                effect = null;
            }
        }
    }

    boolean hasTopButton() {
        return false;
    }

    boolean isBubbleOpen() {
        return !inCutscene;
    }

    boolean isBusy() {
        return busy || action == RELOAD || action == HURT || action == DYING;
    }

    boolean isGrounded() {
        return true;
    }

    boolean isIdle() {
        return action == STAND || action == WALK;
    }

    void unlink() {
        isLinked = false;
        partner = null;
    }
}
