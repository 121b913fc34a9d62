import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Listener {

    static boolean ready = true;

    static Player hero;

    public static Actor focusEntity;

    static int menuState;

    public static DialogueBox dialog;

    public static Body activeCharacter;

    public static Actor activeUnit;

    public static int coinCount;

    public static int[][] cellPixels = new int[20][];

    private static Image backdrop = null;

    public static Image[] images;

    public static Sprite[] sprites;

    public static Cursor selector;

    public static Sprite[] frames;

    private static long lastTick;

    private static boolean loaded;

    private static boolean repaintNeeded;

    public static final int[] keyActions = {0, 1, -1, -1, -1, 22, 3, 4, 0, 6, -1, 24, 9, -1, 36, -1, 8, 28, -1, -1, 17, 32,
            38, 47};

    public static String[] labels;

    private static boolean pendingRedraw;

    public static int currentLevel;

    public static final int[] helpCommands;

    public static final int[] gameCommands;

    public static final int[] introCommands;

    static boolean soundOn;

    public static final int[] buttonMap;

    private static int[] hitTimers;

    public static int levelIndex;

    public static int[] bounds;

    private static byte[] scriptData;

    public static int cameraY2;

    public static int[] anchors;

    public static int[] spawnPoints;

    public static int cameraX;

    public static int cameraY;

    public static int spawnCountA;

    public static int spawnCountB;

    public static int allSpriteCount;

    public static Actor[] allSprites;

    static boolean autoMode;

    private static Cursor hudButton;

    private static int hudIndex;

    static int actionDepth;

    public static boolean entitiesDirty;

    private static int prevIndex;

    private static int indexCounter;

    private static int stateTick;

    public static int currentState;

    public static int flashTicks;

    private static int bgOffsetX;

    public static int progressValue;

    public static int progressMax;

    private static int progressStart;

    private static boolean firstFrame;

    public static boolean repeatEnabled;

    public static int difficulty;

    public static void sendPlayerPosition(int posX, int posY) {
        // Positions are shifted from 1/256 units down to pixels.
        Actor.spawn(15, new short[]{
                0, (short) -1, (short) (posX >> 8), (short) (posY >> 8), 4, 31, 0, 0, (short) -1, 0
        });
    }

    public static void quickSpawnBullet(int orientAngle) {
        Actor actor = Actor.spawn(15, new short[]{
                0, (short) -1, (short) orientAngle,
                (short) ((cameraY2 <= 30) ? 30 : cameraY2),
                34, 2, 0, 21, (short) -1, 0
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
        // cameraY counts these effects. Once it reaches 2, nothing more spawns.
        if (cameraY >= 2) return;
        data[5] = 68;
        if (BaseCanvas.random(0, 5) > 2) {
            data[7] = -6;

            data[11] = 3072;
            data[12] = 3072;

            // Offsets are added to the current scroll, so effects start near the visible area in
            // world pixels.
            data[2] = (short) ((short) BaseCanvas.random(120, 840) + Cursor.scrollX(1));
            data[3] = (short) ((short) BaseCanvas.random(-40, 0) + Cursor.scrollY(1));
            data[5] = 86;
        } else {
            data[7] = 100;

            data[11] = 6144;
            data[12] = 6144;

            data[2] = (short) ((short) BaseCanvas.random(120, 840) + Cursor.scrollX(1));
            data[3] = (short) ((short) BaseCanvas.random(-40, 0) + Cursor.scrollY(1));
            data[5] = 87;
        }
        cameraY++;
        Actor.spawn(4, data);
    }

    public static void spawnTileMarker() {
        short[] data = new short[14];
        data[4] = 1;
        data[8] = 0;
        data[9] = 0;
        data[10] = 1;
        data[6] = 13;
        // Picks a random cell relative to the scrolled view, measured in 30-pixel tiles.
        int offsetX = BaseCanvas.random(0, 21);
        int offsetY = BaseCanvas.random(6, 12);
        int mapX = offsetX + Cursor.scrollX(1) / 30;
        int mapY = offsetY + Cursor.scrollY(1) / 30;
        int tileId = getTileState(mapX, mapY);
        // Tile 1 includes cells emptied by clearTile.
        if (tileId == 1 || tileId == 14 || tileId == 15) {
            // Spawns stop once cameraX reaches 8. The counter grows on every attempt that reaches
            // the end.
            if (cameraX >= 8) return;
            data[5] = 131;
            data[7] = 20;
            data[11] = 0;
            data[12] = 0;
            // Puts the marker at the tile centre, 15 pixels in from its corner.
            data[2] = (short) ((mapX * 30) + 30 / 2);
            data[3] = (short) ((mapY * 30) + 30 / 2);
            data[13] = 100;
            Actor.spawn(4, data);
        }
        cameraX++;
    }

    public static Actor spawnActor(int posX, int posY, int actorType, int arg) {
        short[] data = new short[7];
        data[0] = 7;
        data[1] = -1;
        // World positions in 1/256 units are stored as pixels.
        data[2] = (short) (posX >> 8);
        data[3] = (short) (posY >> 8);
        data[4] = (short) actorType;
        data[5] = (short) arg;
        data[6] = 0;
        Actor actor = Actor.spawn(7, data);
        return actor;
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

    private static void doSpawn(int posX, int posY, boolean spawnSpell, boolean spawnSeconds, boolean spawnThird, int abilityType) {
        useSkill(10, 1);
        playSound(300);
        // With spawnSeconds set, kind 4 is spawned, and kind 49 only if spawnThird is set. The
        // spawnCountA branch is skipped.
        if (spawnSeconds) {
            spawnActor(posX, posY, 4, 0);
        }
        Actor projectile;
        if (spawnSeconds) {
            if (spawnThird) {
                spawnActor(posX, posY, 49, 0);
            }
        } else if (spawnCountA >= 0) {
            int mode;
            // A count of 2 always gives mode 10. A count of 1 picks 19, 21 or 20 from game state.
            // Any other count uses the hero's variant, minus one in the result state.
            if (spawnCountA == 2) {
                projectile = spawnActor(posX, posY, 49, spawnCountA);
                mode = 10;
            } else if (spawnCountA == 1) {
                projectile = spawnActor(posX, posY, 49, spawnCountA);
                if (isResultState()) {
                    mode = 19;
                } else if (hero.charge > 0 && hero.partner != null && hero.partner.params[53] != 1) {
                    mode = 21;
                } else {
                    mode = 20;
                }
            } else {
                projectile = spawnActor(posX, posY, 49, spawnCountA);
                if (isResultState()) {
                    mode = hero.variant - 1;
                } else {
                    mode = hero.variant;
                }
            }
            projectile.variant = mode;
            // A non-negative abilityType overrides the computed mode.
            if (abilityType != -1) {
                projectile.variant = abilityType;
            }
            if ((projectile != null) && (spawnCountB > 0)) {
                // spawnCountB is used once and then reset.
                projectile.params[3] = spawnCountB;
                spawnCountB = 0;
            }
        }
        if (spawnSpell) {
            setShake(1, 1, 16);
        }
    }

    public static void spawnDeferred(int posX, int posY) {
        doSpawn(posX, posY, true, false, false, -1);
    }

    static boolean isBlocking(Actor actor) {
        // The kind 8 and kind 9 tests come before the exclusion test. Those actors block even when
        // flagged 16 or 32768.
        if ((actor.kind == 8) && (actor.linked != null) && ((actor.flags & 8) != 0)) {
            return true;
        } else if ((actor.kind == 9) && ((actor.params[7] == 4) && rectsOverlap(actor.hitBox, spawnPoints))) {
            return true;
        } else if (((actor.flags & 16) != 0) || ((actor.flags & 32768) != 0) || ((actor.kind == 100) || (actor.kind == 101) || (actor.kind == 103) || (actor.kind == 105))) {
            return false;
        } else if (((actor.flags & 8) != 0) || ((actor.hitBox != null) && (rectsOverlap(actor.hitBox, anchors)))) {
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
        boolean transportType = false;
        switch (actor.kind) {
            case 0:
            case 2:
            case 200:
            case 201:
            case 202:
                transportType = true;
        }
        // The actor the hero carries is never interactable, whatever its flags.
        if ((hero.carried != null) && (actor.id == hero.carried.id)) {
            transportType = true;
        }
        if (transportType) {
            return false;
        } else if (((actor.flags & 32768) != 0) || ((actor.flags & 32) != 0)) {
            return false;
        } else if (((actor.flags & 4) != 0) || rectsOverlap(actor.hitBox, spawnPoints)) {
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
            int value = allSprites[mid].id;
            // An id of -1 is treated as larger than any real id, matching sortActors, which moves
            // -1 entries to the end.
            if ((value == -1) || (value > id)) {
                high = mid - 1;
                continue;
            }
            if (value < id) {
                low = mid + 1;
                continue;
            }
            return allSprites[mid];
        }
        return null;
    }

    public static void updateCursor(Actor actor) {
        // actionDepth drops on every call, including the early returns.
        actionDepth--;
        if (actor == null) {
            hudIndex = -1;
            return;
        }
        if (actor.state == 46) {
            hudIndex = -1;
            return;
        }
        if (autoMode) {
            return;
        }
        // The cursor is created on first use. hudIndex = -1 makes the next test restart animation
        // 10 for this actor.
        if (hudButton == null) {
            hudButton = new Cursor(frames[8], toScreenX(actor.x), toScreenY(actor.y));
            hudButton.setAnimation(28, 1);
            hudIndex = -1;
        }
        // Restarts the animation when the target changes or the previous run has finished.
        if ((hudIndex != actor.id) || hudButton.isDone()) {
            if (hudIndex != actor.id) {
                hudIndex = actor.id;
            }
            hudButton.setAnimation(10, 1);
        }
        // The animation does not advance while the hero is in state 3.
        if (hero.state != 3) {
            hudButton.advance(BaseCanvas.tickDelta);
        }
        int sx = toScreenX(actor.x);
        int sy = toScreenY(actor.y);
        if (actor.kind == 1) {
            if ((actor.state == 37) || (actor.state == 36) || (actor.state == 34) || (actor.state == 35) || (actor.currentMove() == 55) || (actor.state == 22)) return;
            hudButton.setAnimation(28, -1);

            if (hudButton.currentAnimation() == 28) {
                if (actionDepth >= 0 && !checkFlags(0, 16416)) {
                    hudButton.setFrame(hudButton.frameCount() / 2);
                }
            }
            if (actor.state == 40) {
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
                int ex = 4;
                int ey = -67;
                if (actor.isCrouching() || actor.isLying()) {
                    ex = -16;
                    ey = -34;
                }
                if (actor.isFacingLeft()) {
                    sx -= ((ex * actor.params[11]) / 100);
                } else {
                    sx += ((ex * actor.params[11]) / 100);
                }
                sy += ((ey * actor.params[11]) / 100);
            } else {
                int ex = 4;
                int ey = -67;
                if (actor.isCrouching() || actor.isLying()) {
                    ex = 8;
                    ey = -34;
                }
                if (actor.isSitting()) {
                    ex = actor.isFacingLeft() ? -4 : 0;
                    ey = -36;
                }
                if (actor.isFacingLeft()) {
                    sx -= ex;
                } else {
                    sx += ex;
                }
                sy += ey;
            }
        } else if (actor.kind == 15) {
            sy -= 52;
        } else {
            return;
        }
        hudButton.setPosition(sx, sy);

        if ((hero.action != -1) && (hero.state != 56)) {
            hudButton.freeze();
        }
        // Reset every call, so the highlight lasts only while the frame condition holds.
        Actor.cursorHighlighted = false;
        if ((hudButton.currentFrame() == 16) || ((hudButton.currentFrame() == 15) && (hero.action == 1))) {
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
                if ((allSprites[i].id > allSprites[j].id) || (allSprites[i].id == -1)) {
                    Actor temp = allSprites[i];
                    allSprites[i] = allSprites[j];
                    allSprites[j] = temp;
                }
            }
        }
    }

    private static void removeDeadActors() {
        if (entitiesDirty) {
            // Compacts in place and keeps the survivors in their order, so the id sort still holds
            // afterwards. Actors flagged 32768 are released and dropped.
            int i = 0;
            for (int count = 0; count < allSpriteCount; count++) {
                Actor sprite = allSprites[count];
                if ((sprite.flags & 32768) != 0) {
                    allSprites[count].release();
                    allSprites[count] = null;
                    continue;
                }
                if (i != count) {
                    allSprites[i] = allSprites[count];
                    allSprites[count] = null;
                }
                i++;
            }
            allSpriteCount = i;
        }
        // The dirty mark is cleared even when no pass ran.
        entitiesDirty = false;
    }

    // Maps each set flag bit to a key code and applies the check selected by type.
    private static boolean checkFlags(int type, int flags) {
        // Each set bit in flags adds one key code, in bit order. Bit 131072 has no mapping. For
        // example, 16416 = 16384 + 32 gives key codes 5 and 11.
        int[] buffer = new int[21];
        int count = 0;
        if ((flags & 1) != 0) {
            buffer[0] = 6;
            count++;
        }
        if ((flags & 2) != 0) {
            buffer[count] = 7;
            count++;
        }
        if ((flags & 4) != 0) {
            buffer[count] = 8;
            count++;
        }
        if ((flags & 8) != 0) {
            buffer[count] = 9;
            count++;
        }
        if ((flags & 16) != 0) {
            buffer[count] = 10;
            count++;
        }
        if ((flags & 32) != 0) {
            buffer[count] = 11;
            count++;
        }
        if ((flags & 64) != 0) {
            buffer[count] = 12;
            count++;
        }
        if ((flags & 128) != 0) {
            buffer[count] = 13;
            count++;
        }
        if ((flags & 256) != 0) {
            buffer[count] = 14;
            count++;
        }
        if ((flags & 512) != 0) {
            buffer[count] = 15;
            count++;
        }
        if ((flags & 1024) != 0) {
            buffer[count] = 1;
            count++;
        }
        if ((flags & 2048) != 0) {
            buffer[count] = 2;
            count++;
        }
        if ((flags & 4096) != 0) {
            buffer[count] = 3;
            count++;
        }
        if ((flags & 8192) != 0) {
            buffer[count] = 4;
            count++;
        }
        if ((flags & 16384) != 0) {
            buffer[count] = 5;
            count++;
        }
        if ((flags & 32768) != 0) {
            buffer[count] = 18;
            count++;
        }
        if ((flags & 65536) != 0) {
            buffer[count] = 19;
            count++;
        }
        if ((flags & 262144) != 0) {
            buffer[count] = 16;
            count++;
        }
        if ((flags & 524288) != 0) {
            buffer[count] = 17;
            count++;
        }
        // type 0 means held, 1 pressed, 2 released. Type 3 means pressed and equal to prevIndex
        // while indexCounter is below 5. Type 4 compares against prevIndex only. Type 5 releases
        // every key and always returns false. Other types return false.
        for (int i = 0; i < count; i++) {
            switch (type) {
                case 0:
                    if (BaseCanvas.isKeyDown(buffer[i])) return true;
                    break;
                case 1:
                    if (BaseCanvas.isKeyPressed(buffer[i])) return true;
                    break;
                case 2:
                    if (BaseCanvas.isKeyReleased(buffer[i])) return true;
                    break;
                case 3:
                    if (!BaseCanvas.isKeyPressed(buffer[i])) break;
                    if ((buffer[i] == prevIndex) && (indexCounter < 5)) return true;
                    break;
                case 4:
                    if (prevIndex == buffer[i]) return true;
                    break;
                case 5:
                    BaseCanvas.releaseKey(buffer[i]);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    public static boolean hasAnyFlag(int flags) {
        return checkFlags(0, flags);
    }

    public static boolean hasAllFlags(int flags) {
        // True if any key in the mask was pressed, not all of them.
        return checkFlags(1, flags);
    }

    public static boolean checkDefaultFlags(int dir) {
        return checkFlags(2, 16416);
    }

    static boolean isLevelSix() {
        return (levelIndex == 6);
    }

    public static boolean isActiveSlot() {
        return (BaseCanvas.pressedKey() != -1);
    }

    public static void resetInput() {
        BaseCanvas.resetKeys();
    }

    public static void applyFlags(int flags) {
        checkFlags(5, flags);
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

    private static boolean inRange(int v, int min, int max) {
        // The bounds may come in either order, and both ends are inclusive.
        if (min < max) {
            if ((v >= min) && (v <= max)) return true;
            return false;
        }
        if ((v >= max) && (v <= min)) return true;
        return false;
    }

    public static boolean rectContains(int tlx, int tly, int brx, int bry, int x, int y) {
        if (inRange(tlx, brx, x) && inRange(tly, bry, y)) return true;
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

    public static boolean rectsIntersect(int entity1X, int entity1Y, int w1, int h1, int entity2X, int entity2Y, int w2, int h2) {
        // w1/h1 and w2/h2 are compared as right and bottom edges, not as sizes.
        if ((entity1X <= w2) && (w1 >= entity2X) && (entity1Y <= h2) && (h1 >= entity2Y)) return true;
        return false;
    }

    public static boolean rectInside(int[] bounds1, int[] bounds2) {
        if ((bounds1[0] >= bounds2[0]) && (bounds1[1] >= bounds2[1]) && (bounds1[2] <= bounds2[2]) && (bounds1[3] <= bounds2[3])) return true;
        return false;
    }

    public static boolean actorHitsRect(Actor source, int[] target) {
        if ((source != null) && (target != null)) {
            // Only kind 2 actors whose params[0] is not 7 are tested.
            if ((source.kind != 2) || (source.params[0] == 7)) return false;
            // The segment runs from the point in params[1..2], in pixels and shifted into 1/256
            // units, to the current position. target must use the same units.
            int e1_bx = source.params[1] << 8, e1_by = source.params[2] << 8;
            int e1_x = source.x;
            int e1_y = source.y;
            int e2_w = target[2] - target[0];
            int e2_h = target[3] - target[1];
            int e2_x = target[0], e2_y = target[1];
            // A cheap per-axis reach test is run before the segment-to-rectangle test.
            if ((((e1_bx >= e2_x) || (e1_x >= e2_x)) && ((e1_by >= e2_y) || (e1_y >= e2_y))) && ((e1_by <= (e2_y + e2_h)) || (e1_y <= (e2_y + e2_h))) && ((e1_bx <= (e2_x + e2_w)) || (e1_x <= (e2_x + e2_w))) && (BaseCanvas.lineHitsRect(e1_bx, e1_by, e1_x, e1_y, e2_x, e2_y, e2_w, e2_h) != 0)) return true;
            return false;
        }
        return false;
    }

    public static boolean actorInBounds(Actor source, int[] target) {
        if ((source == null) || (source.attackBox == null) || (target == null)) return false;
        if ((source.kind != 2) || (source.params[0] == 7)) return false;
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
        // x and y are in pixels and tiles are 30 pixels square. bounds[2] and bounds[3] bound
        // pixels, while bounds[0] and bounds[1] count columns and rows.
        if ((x < 0) || (x >= bounds[2]) || (y < 0) || (y >= bounds[3])) {
            return 2;
        }
        // The stored value is offset by one, so a stored 0 reads as 1. Anything outside the map
        // reads as 2.
        return scriptData[(x / 30) + ((y / 30) * bounds[0])] + 1;
    }

    public static int getTileState(int gridX, int gridY) {
        if ((gridX < 0) || (gridX >= bounds[0]) || (gridY < 0) || (gridY >= bounds[1])) {
            return 2;
        }
        return scriptData[gridX + (gridY * bounds[0])] + 1;
    }

    public static boolean clearTile(int gridX, int gridY, int z) {
        if ((gridX < 0) || (gridX >= bounds[0]) || (gridY < 0) || (gridY >= bounds[1])) {
            return false;
        }
        // Stores 0, which getTileState then reports as 1.
        scriptData[gridX + (gridY * bounds[0])] = 0;
        return true;
    }

    public static int scanDistance(int gridX, int gridY, int step) {
        // Steps from the row after gridY until a solid tile is found and returns the row offset.
        // It returns 0 if the range is left. step must not be 0, or a non-solid tile loops
        // forever.
        int distance = gridY + step;
        while ((!Actor.isSolid(getTileState(gridX, distance)))) {
            if ((gridY < 0) || (gridY >= bounds[1])) return 0;
            distance += step;
            if ((distance < 0) || (distance >= bounds[0])) {
                return 0;
            }
        }
        return (distance - gridY);
    }

    public static void setStateTitle() {
        currentState = 2;
        stateTick = 0;
    }

    public static void setStatePlay() {
        currentState = 1;
        stateTick = 16;
    }

    public static void setFlashTicks(int ticks) {
        flashTicks = 5;
    }

    public static void resetBgOffset() {
        bgOffsetX = 2;
    }

    public static int updateProgress(int type, int current, int target, int previous) {
        // firstFrame must be true for the next call to restart from current. Both end results set
        // it again.
        if (firstFrame) {
            progressStart = current;
            progressMax = 100;
            progressValue = progressStart;
            firstFrame = false;
        }
        // The value decays by one per call and rises by previous on each qualifying repeated
        // press.
        progressValue--;
        if (checkFlags(3, 16416)) {
            progressValue += previous;
        }
        // Returns 1 at the cap of 100 and 0 once at or below 1, with the value then forced to 0.
        // Otherwise it returns 2.
        if (progressValue >= progressMax) {
            progressValue = progressMax;
            firstFrame = true;
            return 1;
        }
        if (progressValue <= 1) {
            progressValue = 0;
            firstFrame = true;
            return 0;
        }
        return 2;
    }

    public static void setRepeat(int counter) {
        // A zero or negative counter turns repeat off and sets difficulty to 1.
        if (counter <= 0) {
            difficulty = 1;
            repeatEnabled = false;
        } else {
            difficulty = counter;
            repeatEnabled = true;
        }
    }

    public static void clearRepeat() {
        repeatEnabled = false;
        difficulty = 1;
    }
}
