/*
 * Holds the actor model for every entity in a level. create turns a level record into an Actor,
 * Actor2 or Body, fills params, picks a sprite through GameScreen.typeSprites and registers the
 * actor with GameScreen.addActor. The per-tick entry points are updateStep, with its numbered
 * passes, and update, which branches on type into fight, fly or touch. Every mover calls
 * updateBox, so the boxes that GameScreen.rectsOverlap compares stay current. Removal only sets
 * the REMOVED bit and GameScreen.hasRemovedActors; the static fields are shared flags that the
 * static helpers at the end read or reset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An actor of a level, made from its record by create (at run time too, with id -1). Positions are in
 * 1/256 px and (x, y) is the feet point; a zone's (x, y) is its top-left corner. params[k] holds
 * record field k + 4. Types: 0 hero (Actor2), 1 enemy, 2 shot, 5 escort, 8 event trigger
 * (Body), 9 pickup, 100 goal zone. Other recorded types stand still unseen; other spawned ones
 * are short effects.
 */
class Actor {
    /** Actions. */
    static final int STAND = 1, SHOOT = 2, RELOAD = 3, WALK = 6, HURT = 10, DYING = 13, MELEE = 43;
    /** Flag bits: facing left; removed (GameScreen drops the actor). */
    static final int LEFT = 1, REMOVED = 0x8000;

    static int visibleTicks;
    static int progress;
    static int hideTimer;
    static int activeCount;
    static boolean bossMode;
    static boolean cameraLocked;
    static boolean cursorHighlighted;
    static boolean flag;
    static int[] frameTable;
    static int freezeTicks;
    static boolean frozen;
    static boolean gameOpen;
    static boolean hasMenuFlag;
    static boolean hasShieldFlag;
    static boolean helpOpen;
    static int hitCooldown;
    static int hitStopTicks;
    static boolean introOpen;
    static boolean isLocked;
    static boolean levelCleared;
    static boolean levelLocked;
    static boolean levelTriggered;
    static int mana;
    static boolean menuOpen;
    static boolean needsRefresh;
    static int nextId;
    static int[] offsetTable;
    static boolean overlayActive;
    static boolean panelsHidden;
    static boolean paused;
    static boolean pendingSpawn;
    static boolean powerUp;
    static int powerUpTime;
    static boolean redrawAll;
    static Object[] registry = new Object[1000];
    static int registryCount;
    static int scrollY;
    static int slotCount;
    static int slotCursor;
    static Slot[] slots = new Slot[1000];
    static boolean slotsLocked;
    static int slowTicks;
    static boolean stateMode;

    int action;
    int type;
    int id;
    int x;
    int y;
    int velX;
    int velY;
    /** Ticks left in the current action. */
    int timer;
    int direction;
    int flags;
    int[] params;
    int[] hitBox;
    int screenX;
    int screenY;
    int spriteX;
    int spriteY;
    Cursor animation;
    Cursor overlay;
    ActiveEvent event;
    int animSet;
    int[] attackBox;
    Object linked;
    int posture;
    int speed;
    int variant;

    /** Makes the actor of a level record (f0 type, f1 id, f2 x, f3 y in px, then params). */
    static Actor create(int kind, short[] record) {
        Actor a = kind == 0 ? new Actor2() : kind == 8 ? new Body() : new Actor();
        a.type = kind;
        a.id = record[1];
        // Record coordinates are whole pixels and the shift turns them into 1/256 px, e.g. 40
        // becomes 10240.
        a.x = record[2] << 8;
        a.y = record[3] << 8;
        // The array has a fixed 54 slots: params that a short record leaves unset stay 0, and a
        // record with more than 58 fields would run past the array.
        a.params = new int[54];
        for (int i = 4; i < record.length; i++) {
            a.params[i - 4] = record[i];
        }
        a.hitBox = new int[4];
        // typeSprites only covers kinds 0 to 23, so a goal zone (100), a negative index or a frame
        // set that isn't loaded leaves animation null, and draw then skips the actor.
        int spriteIndex = kind < 24 ? GameScreen.typeSprites[kind] : -1;
        if (spriteIndex >= 0 && GameScreen.frames[spriteIndex] != null) {
            a.animation = new Cursor(GameScreen.frames[spriteIndex], 0, 0);
        }
        // resetState has to run after params is filled, because Actor2's override reads params[1];
        // it also sets up the box before the actor is registered.
        a.resetState();
        GameScreen.addActor(a);
        return a;
    }

    /** Puts the actor back to its start: standing, facing right. */
    void resetState() {
        action = STAND;
        timer = 0;
        // Direction 4 is facing right and 2 is facing left, as getFacing and face use them.
        direction = 4;
        flags &= ~LEFT;
        updateBox();
    }

    /**
     * One movement pass: 0 walks by the velocity, 1 steers (the escort follows the hero),
     * 3 refreshes the box and the screen point.
     */
    void updateStep(int pass) {
        if (pass == 0) {
            walk();
        } else if (pass == 1 && type == 5) {
            Actor2 hero = GameScreen.hero;
            int dx = hero.x - x;
            int dy = hero.y - y;
            // The escort moves only outside a dead band: 3 px a tick sideways when the hero is
            // more than 60 px away, and 1.5 px a tick up or down beyond 8 px. For example, dx =
            // -20000 (about 78 px) gives velX = -768, while dx = -10000 gives 0. Pass 0's walk
            // then applies this velocity.
            velX = BaseCanvas.abs(dx) > 60 << 8 ? sign(dx) * 768 : 0;
            velY = BaseCanvas.abs(dy) > 8 << 8 ? sign(dy) * 384 : 0;
            face(dx);
        } else if (pass == 3) {
            updateBox();
        }
    }

    /** Recomputes the body box (1/256 px) and the screen and sprite points. */
    void updateBox() {
        for (int i = 0; i < 4; i++) {
            // Even indices add an edge to x and odd ones add it to y, with the edge shifted from
            // px to 1/256 px. For example, x = 10240 with edge(0) = -8 gives hitBox[0] = 8192.
            hitBox[i] = ((i & 1) == 0 ? x : y) + (edge(i) << 8);
        }
        screenX = GameScreen.toScreenX(x);
        screenY = GameScreen.toScreenY(y);
        spriteX = screenX;
        // A shot's sprite is drawn raised by params[2] >> 8 above its screen point; all other
        // actors draw at their feet point.
        spriteY = type == 2 ? screenY - (params[2] >> 8) : screenY;
    }

    /** Edge i (0 left, 1 top, 2 right, 3 bottom) of the body box from (x, y), in px. */
    private int edge(int i) {
        // Zones and param-0 triggers are rectangles anchored at (x, y): left and top are 0. Right
        // and bottom come from params[0] and params[1] for a zone, and from params[1] and
        // params[2] for a trigger. For example, a zone with params[0] = 32 reaches 32 px right of
        // x.
        if (type == 100 || type == 8 && params[0] == 0) {
            return i < 2 ? 0 : params[i - (type == 8 ? 1 : 2)];
        }
        if (type == 2) {
            // A shot's box spans params[8] / 2 on each side horizontally and params[9] up and
            // down. For example, params[8] = 16 gives ±8 px.
            int half = (i & 1) == 0 ? params[8] / 2 : params[9];
            return i < 2 ? -half : half;
        }
        // Other types read four offsets per type from offsetTable, starting at type * 4; types of
        // 24 and above get a box of zero size.
        return type < 24 ? offsetTable[type * 4 + i] : 0;
    }

    /** Moves by the velocity; a solid cell under the feet stops each axis on its own. */
    private void walk() {
        // Each axis is tested on its own, so a move blocked sideways can still slide vertically,
        // and the reverse.
        if (free(x + velX, y)) {
            x += velX;
        }
        if (free(x, y + velY)) {
            y += velY;
        }
    }

    /**
     * Only the feet row at py is probed, at the box's left and right edges; head height never
     * blocks movement.
     */
    private boolean free(int px, int py) {
        py >>= 8;
        return !isSolid(GameScreen.tileStateAt(px + (edge(0) << 8) >> 8, py))
                && !isSolid(GameScreen.tileStateAt(px + (edge(2) << 8) >> 8, py));
    }

    void face(int dx) {
        // A dx of 0 leaves the facing as it was, so an actor standing still keeps its last
        // direction.
        if (dx < 0) {
            direction = 2;
            flags |= LEFT;
        } else if (dx > 0) {
            direction = 4;
            flags &= ~LEFT;
        }
    }

    static int sign(int v) {
        return v < 0 ? -1 : v > 0 ? 1 : 0;
    }

    void update(boolean auto) {
        // The timer counts down before the type handler runs, so every handler sees the value
        // already decreased for this tick.
        if (timer > 0) {
            timer--;
        }
        if (type == 1) {
            fight(auto);
        } else if (type == 2) {
            fly();
        } else if (type == 8 || type == 9 || type == 100) {
            touch();
        } else if (id == -1 && ++timer > 25) {
            remove();
        }
    }

    /** Enemy: walks to the hero, or to the escort when it is nearer, and hits within reach. */
    private void fight(boolean auto) {
        // Velocity is cleared every tick, so the enemy stands still unless the walk branch below
        // sets a speed and moves it right away.
        velX = 0;
        velY = 0;
        if (action == DYING) {
            if (timer == 0) {
                remove();
            }
            return;
        }
        // While auto is set, or while a SHOOT or HURT action still has ticks left, the enemy does
        // nothing. This gives the 25-tick gap between its hits.
        if (auto || action != STAND && action != WALK && timer > 0) {
            return;
        }
        Actor foe = GameScreen.hero;
        Actor escort = GameScreen.focusSprite;
        // The escort becomes the target only if it is alive and strictly nearer; a tie goes to the
        // hero.
        if (escort != null && escort.isAlive()
                && GameScreen.distanceBetween(this, escort) < GameScreen.distanceBetween(this, foe)) {
            foe = escort;
        }
        int dx = foe.x - x;
        int dy = foe.y - y;
        face(dx);
        // Reach is params[6] px sideways and 8 px vertically. A hit deals params[4] damage only if
        // the target is alive; otherwise the enemy just stands.
        if (BaseCanvas.abs(dx) <= params[6] << 8 && BaseCanvas.abs(dy) <= 8 << 8) {
            action = STAND;
            if (foe.isAlive()) {
                foe.hurt(params[4]);
                action = SHOOT;
                timer = 25;
            }
        } else {
            velX = sign(dx) * params[5];
            // The enemy closes vertical gaps of more than 2 px at half its params[5] speed.
            velY = BaseCanvas.abs(dy) > 2 << 8 ? sign(dy) * params[5] / 2 : 0;
            action = WALK;
            walk();
        }
        updateBox();
    }

    /** Shot: flies until its time (params[18]) runs out, a wall, or an enemy it hurts. */
    private void fly() {
        // A shot's velocity is params[0] and params[1] in whole px per tick, shifted into 1/256
        // px.
        x += params[0] << 8;
        y += params[1] << 8;
        updateBox();
        // The lifetime counts down before the test, so params[18] = 1 removes the shot on its
        // first tick, after it has moved once.
        if (--params[18] <= 0 || isSolid(GameScreen.tileStateAt(x >> 8, y >> 8))) {
            remove();
            return;
        }
        // Only the first overlapping live enemy in list order is hurt; the shot is then removed,
        // so it never pierces.
        for (int i = 0; i < GameScreen.allSpriteCount; i++) {
            Actor a = GameScreen.allSprites[i];
            if (a.type == 1 && a.isAlive() && GameScreen.rectsOverlap(hitBox, a.hitBox)) {
                a.hurt(params[3] - 1);
                GameScreen.levelStats[4]++;
                remove();
                return;
            }
        }
    }

    /**
     * Pickups, zones and event triggers act once when the hero's box meets theirs; a trigger hands
     * its event to GameScreen when no other event runs. A zone trigger without an event (params[4]
     * -1) is a checkpoint: it is removed, so the level save taken then leaves it out.
     */
    private void touch() {
        Actor2 hero = GameScreen.hero;
        // Every touch type acts only when a live hero's box overlaps this actor's box.
        if (hero == null || !hero.isAlive() || !GameScreen.rectsOverlap(hitBox, hero.hitBox)) {
            return;
        }
        if (type == 9) {
            // params[0] is the pickup kind that Actor2.take maps to a stat, and params[1] is the
            // amount.
            hero.take(params[0], params[1]);
            GameScreen.levelStats[3]++;
            GameScreen.playSound(12);
        } else if (type == 100) {
            GameScreen.startStage();
        } else if (event != null && GameScreen.activeEvent == null) {
            GameScreen.activeEvent = event;
            event.begin();
            event = null;
            return;
        } else if (type == 8 && params[0] == 0 && params[4] == -1 && Actor2.canSave) {
            remove();
            GameScreen.saveLevelInfo();
            return;
        } else {
            return;
        }
        // Reached only by pickups and the goal zone, which are spent after acting once.
        remove();
    }

    /** Takes damage; the escort's hp is counted in tenths (its bar is out of 1000). */
    void hurt(int damage) {
        if (!isAlive()) {
            return;
        }
        // The escort keeps hp in params[2] and loses ten times the damage; everyone else uses
        // params[3]. For example, 5 damage takes 50 from the escort.
        int hpParam = type == 5 ? 2 : 3;
        params[hpParam] -= type == 5 ? damage * 10 : damage;
        if (params[hpParam] > 0) {
            // A survivor gets 8 HURT ticks, during which draw skips it on odd frameTick values, so
            // it blinks.
            action = HURT;
            timer = 8;
            return;
        }
        // hp is clamped at 0 so getHp never goes negative. A dead enemy counts in levelStats[1]
        // and gives the hero take(3, 1), which is one point of special meter.
        params[hpParam] = 0;
        action = DYING;
        timer = 20;
        if (type == 1) {
            GameScreen.levelStats[1]++;
            GameScreen.playSound(10);
            GameScreen.hero.take(3, 1);
        } else if (type == 5) {
            GameScreen.leaveStage();
        }
    }

    void draw(Graphics g) {
        // Shots draw their overlay cursor; all other actors draw their animation.
        Cursor cursor = type == 2 ? overlay : animation;
        if (cursor == null || action == HURT && (BaseCanvas.frameTick & 1) != 0) {
            return;
        }
        // frameTable holds two animations per type: [type * 2] for most actions and [type * 2 + 1]
        // for WALK. The overlay always plays animation 0.
        cursor.setAnimation(cursor == overlay ? 0 : frameTable[type * 2 + (action == WALK ? 1 : 0)], -1);
        // Only the LEFT bit reaches the cursor, so it mirrors the sprite and nothing else.
        cursor.flags = flags & LEFT;
        cursor.setPosition(spriteX, spriteY);
        cursor.update(BaseCanvas.frameDelta);
        cursor.draw(g);
    }

    int layer() {
        // Shots sit on layer 1, above the actors on layer 0.
        return type == 2 ? 1 : 0;
    }

    void remove() {
        // The actor is only marked here; it stays in GameScreen's lists, and isAlive turns false,
        // until GameScreen drops it.
        flags |= REMOVED;
        GameScreen.hasRemovedActors = true;
    }

    void release() {
        animation = null;
        overlay = null;
    }

    boolean isInActiveArea() {
        return GameScreen.rectsOverlap(hitBox, GameScreen.activeArea);
    }

    boolean isAlive() {
        // A removed actor is never alive. Hero, enemy and escort also need hp above 0; every other
        // type counts as alive until removed.
        return (flags & REMOVED) == 0 && (type != 0 && type != 1 && type != 5 || getHp() > 0);
    }

    boolean isDead() {
        return !isAlive();
    }

    boolean isDying() {
        return action == DYING;
    }

    int getHp() {
        return params[type == 5 ? 2 : 3];
    }

    int getAction() {
        return action;
    }

    boolean isFacingLeft() {
        return (flags & LEFT) != 0;
    }

    boolean isCrouching() {
        return posture == 5120;
    }

    boolean isLying() {
        return action == DYING;
    }

    boolean isSitting() {
        return false;
    }

    boolean isGore() {
        return false;
    }

    boolean canRespawn() {
        return false;
    }

    void activate() {
        action = STAND;
        updateBox();
    }

    void setState(int action, int x, int y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }

    void setAnimation(short anim, short loops) {
        if (animation != null) {
            animation.setAnimation(anim, loops);
        }
    }

    /** The animation playing, as setAnimation takes it back; -1 without one. */
    int getAnimation() {
        return animation == null ? -1 : animation.getAnimation();
    }

    /** Its plays left, as setAnimation takes them back. */
    int getLoops() {
        return animation == null ? -1 : animation.getLoops();
    }

    /** Cell state 2 (stored 1, and everything outside the map) is a wall. */
    static boolean isSolid(int state) {
        return state == 2;
    }

    /** 0 when facing right (direction 4), 1 when facing left (direction 2). */
    static int getFacing(int direction) {
        return direction == 2 ? 1 : 0;
    }

    static boolean isMeleeAction(int action) {
        return action == MELEE;
    }

    /** Pickups and zones keep no animation of their own. */
    static boolean isStatic(int type) {
        return type == 8 || type == 9;
    }

    static boolean isSlowShot(int kind) {
        return false;
    }

    static boolean canAimAt(Actor2 hero, int angle) {
        return false;
    }

    static boolean isPinned(Actor a) {
        return false;
    }

    static boolean isPaused() {
        return paused;
    }

    static boolean isSpecialMode() {
        return bossMode;
    }

    static boolean hasShield() {
        return hasShieldFlag;
    }

    static boolean isCutsceneActive() {
        return Actor2.inCutscene;
    }

    /** True once after a level (re)start, so the layers are drawn anew. */
    static boolean needsRedraw() {
        // Reads and clears the flag in one call, so only the first caller after a restart sees
        // true.
        boolean r = needsRefresh;
        needsRefresh = false;
        return r;
    }

    static void updateFlagged(int index) {
        // The flagged actor updates with GameScreen.autoMode as its auto argument.
        GameScreen.bottomSprites[index].update(GameScreen.autoMode);
    }

    /** The game has no particles of its own. */
    static void updateParticles() {
    }

    static void resetCounters() {
        activeCount = 0;
    }

    static void resetGlobals() {
        // Clears the pause and boss state and Actor2's shared cutscene, charge, power and grabbed
        // values.
        paused = false;
        bossMode = false;
        Actor2.inCutscene = false;
        Actor2.charge = 0;
        Actor2.power = 0;
        Actor2.grabbed = null;
    }

    /** Actors share nothing that GameScreen does not free itself. */
    static void releaseResources() {
    }

    static void drawHealthBar(Graphics g, int hp, int max, int x, int y, boolean highlighted) {
        // A black frame 62 × 6 centred on x, then a bar up to 60 px wide in proportion to hp/max.
        // For example, hp 25 of 100 gives 15 px, yellow when highlighted and red otherwise. max
        // must be above zero.
        g.setColor(0);
        g.fillRect(x - 31, y - 1, 62, 6);
        g.setColor(highlighted ? 0xFFFF00 : 0xFF0000);
        g.fillRect(x - 30, y, 60 * hp / max, 4);
    }

    static void drawScreenFlash() {
        // Covers a 640 × 360 area from the origin in white.
        BaseCanvas.setColor(0xFFFFFF);
        BaseCanvas.fillRect(0, 0, 640, 360);
    }
}
