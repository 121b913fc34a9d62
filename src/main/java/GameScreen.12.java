import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Listener {

    static boolean ready = true;
    private static boolean loading = false;

    // primary player actor
    static Actor2 player;

    static boolean hudVisible = false;

    public static DialogueBox dialog;

    public static Actor activeUnit;

    public static int currentState;
    private static int lastState;

    public static int[][] cellPixels = new int[20][];

    public static Sprite[] sprites;
    public static Sprite[] frames;
    private static long lastTick;

    // text layout buffer
    private static short[] textLayout;

    public static int[] levelMap;
    public static int currentLevel;

    private static boolean confirmed = false;
    static boolean soundOn;
    static boolean hardMode;
    public static boolean hasUpdate;
    private static boolean isDirty;
    public static boolean introPending;

    private static boolean bonusReady;
    private static Cursor hudLeft;
    private static Cursor hudRight;

    public static int mode;
    public static int menuState;
    public static int comboCount;
    public static Actor[] entities;
    static boolean autoMode;
    public static int coinCount;
    private static boolean firstFrame;
    public static ActiveEvent activeEvent;
    private static boolean confirmed2;
    static int[] cooldowns;
    private static boolean advanceRequested;
    static int frameCount;

    public static int[] animFrames;
    public static boolean hasPanels;
    private static Cursor[] menus;
    /**
     * Message slots: 0 id, 1 text length, 2 characters revealed, 3 hold frames, 4 opacity percent,
     * 5 big flag, 6 x, 7 y, 8 anchor, 9 wait-for-key flag, 10 and 11 the backdrop origin of the
     * last big message.
     */
    private static int[] messageState;
    private static String messageText;
    static Cursor messageBox;
    private static int[] menuIds;

    public static boolean autoFire;
    public static boolean hasMenu;

    private static byte[] introData;
    private static int primaryTimer;
    private static int flashTimer;

    private static int lastSkill;

    private static int confirmCount;

    public static KeyMapper input;
    public static boolean flipPending;
    public static boolean hasBonus;
    public static boolean hasWarned;

    private static int touchCounter;
    private static int touchCounter2;
    private static boolean exitRequested;
    public static boolean isHighlighted;

    static boolean dirty;

    private static void initMessage(int id, int style, int delay, boolean big) {
        if (id < 0) { clearMessage(); return; }
        // The array is reused when big enough, so slots 10 and 11 keep values from the previous
        // message.
        if (messageState == null || (messageState != null && messageState.length < 12)) {
            messageState = null;
            messageState = new int[12];
        }
        messageState[0] = id;
        messageState[1] = getString(id).length();
        messageState[2] = 0;
        messageState[4] = 100;
        messageState[5] = big ? 1 : 0;
        // A delay outside 1..10000 means the message waits for a key. The whole text shows at
        // once, it holds for 10000 frames and it is forced to style 5, bottom centre.
        if (delay > 0 && delay <= 10000) {
            messageState[3] = delay;
        } else {
            messageState[9] = 1;
            messageState[3] = 10000;
            messageState[2] = messageState[1];
            if (messageBox == null) {
                messageBox = new Cursor(sprites[7], 0, 0);
                messageBox.setFrame(11, -1);
            }
            style = 5;
        }
        messageText = getString(id);
        // Unknown styles fall through to style 0, top left.
        switch (style) {
            default:
            case 0:
                messageState[6] = 10;
                messageState[7] = 80;
                messageState[8] = 20;
                break;
            case 1:
                messageState[6] = 10;
                messageState[7] = 98;
                messageState[8] = 20;
                break;
            case 2:
                messageState[6] = 630;
                messageState[7] = 80;
                messageState[8] = 24;
                break;
            case 3:
                messageState[6] = 630;
                messageState[7] = 98;
                messageState[8] = 24;
                break;
            case 4:
                messageState[6] = 320;
                messageState[7] = 135;
                messageState[8] = Graphics.HCENTER | Graphics.VCENTER;
                break;
            case 5:
                messageState[6] = 320;
                messageState[7] = 315;
                messageState[8] = Graphics.HCENTER | Graphics.BOTTOM;
                break;
        }
    }

    private static void drawMessage(Graphics g) {
        if (messageText == null) return;

        messageState[2]++;
        sprites[4].setText(messageText);

        // text is revealed one character at a time, ending in a random letter until complete
        String rendered = (messageState[2] < messageState[1])
                ? messageText.substring(0, messageState[2]) + (char)(65 + randomInt(0, 25))
                : messageText;

        if (messageState[2] >= messageState[1]) {
            // The hold only counts down after the text is fully revealed. A waiting message can
            // also be cut short by input 0x4020 on either channel.
            messageState[3]--;
            boolean dismiss = messageState[3] <= 0
                    || (messageState[9] == 1 && (isInputHeld(1, 0x4020) || isInputHeld(0, 0x4020)));
            if (dismiss) {
                messageState[3] = 0;
                // Dropping the box ends the blinking prompt at once, even while the text still
                // fades.
                messageBox = null;
            }
            if (dismiss) {
                // Fading starts once dismissed, and slot 3 stays at or below zero afterwards, so
                // it goes on every frame. Big messages drop 12 percent per frame, e.g. 100, 88,
                // ... 4, then clear. Others drop 3, e.g. 100 down to 1, then clear.
                messageState[4] -= (messageState[5] == 1 ? 12 : 3);
                if (messageState[4] - 3 <= 0) { clearMessage(); return; }
                // Maps the percent to 0..255, e.g. 40 becomes 102.
                sprites[4].setAlpha(0, messageState[4] * 0xFF / 100);
            }
        }

        if (messageState[5] == 1) {
            textLayout = sprites[5].wrapText(messageText, 620, 0);
            int bx = messageState[6] - 3;
            int by = messageState[7] - 3;
            int anchor = messageState[8];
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
            setAlpha((messageState[4] * 112 / 100) << 24);
            fillRect(g, bx, by - 10, Sprite.width + 6, Sprite.height * textLayout[0] + 10);
            // The origin is kept so drawStatusLabel can sit 40 pixels above the box.
            messageState[10] = bx;
            messageState[11] = by;
            if (messageState[9] == 1 && messageBox != null) {
                messageBox.setPosition(540, 252);
            }
        }

        sprites[4].setOffset(0);
        // Text measured at 620 or wider is wrapped and drawn in full, so the reveal effect does
        // not apply to it.
        if (Sprite.width >= 620) {
            textLayout = sprites[4].wrapText(messageText, 620, 0);
            sprites[4].drawWrapped(g, messageText, textLayout, messageState[6], messageState[7] - 1, 0, 999, messageState[8]);
        } else if (activeEvent != null || dialog != null) {
            if (messageState[0] == 119) {
                sprites[4].drawString(g, rendered, messageState[6], messageState[7] - 1, messageState[8]);
            } else {
                sprites[4].drawString(g, rendered, messageState[6], messageState[7] - 1, messageState[8]);
            }
        } else {
            sprites[4].drawString(g, rendered, messageState[6], messageState[7] - 1, messageState[8]);
        }
        // Opacity is restored so later text drawn with sprites[4] is not faded.
        sprites[4].setAlpha(0, 0xFF);

        if (messageState[9] == 1 && messageBox != null && isBlinkOn()) {
            sprites[4].drawString(g, getString(13), 320, 340, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void clearMessage() {
        messageText = null;
        messageBox = null;
        sprites[4].setAlpha(0, 0xFF);
        // sprites must already be loaded even when no message was ever started. The array is kept
        // for reuse.
        if (messageState == null) return;
        messageState[4] = 100;
        messageState[3] = 0;
        messageState[9] = 0;
        if (activeEvent != null) activeEvent.done = false;
    }

    private static void resetCooldowns() {
        for (int i = 0; i < cooldowns.length; i++) cooldowns[i] = 0;
    }

    private static void refreshTiles() {
        // The row count comes from menuIds, so Sprite.tileIds and Sprite.tiles need at least that
        // many rows.
        for (int i = 0; i < menuIds.length; i++)
            for (int j = 0; j < Sprite.tileIds[i].length; j++) {
                Sprite spr = Sprite.tiles[i][j];
                short id = Sprite.tileIds[i][j];
                // The packed id holds two fields: the bits above 10 and the low 10 bits, e.g.
                // 0x0C05 gives 3 and 5. Entries of -1 are skipped.
                if (spr != null && id != -1) spr.setCell(id >> 10, id & 0x3FF);
            }
        for (int i = 0; i < menuIds.length; i++) {
            Sprite.resetRow(i);
            Sprite.setRow(i, menuIds[i]);
        }
    }

    private static boolean checkReady() {
        // Any exception is reported as not ready.
        try { return Cursor.isReady(0); }
        catch (Exception e) { return false; }
    }

    private static void useSkill(int type, int channel) {
        // Only types 0 to 31 are accepted. With autoFire off, types below 8 play only in state 3.
        // Types 8 and up need hasMenu.
        if (type < 0 || type >= 0x20) return;
        if (!autoFire && !hasMenu) return;
        if (!autoFire && type < 8 && currentState != 3) return;
        if (!hasMenu && type >= 8) return;
        // Skill 25 counts as both special and charge, so either timer blocks it.
        if ((isSpecialSkill(type) && primaryTimer > 0) || (isChargeSkill(type) && flashTimer > 0)) return;
        try {
            // While slot 0 still plays, a new skill interrupts it only if its introData value is
            // strictly lower. Skill 19 followed by 12, 29 or 30, and 26 followed by 10, always
            // stop the current one. Exceptions here are ignored, so the play is still attempted.
            if (lastSkill >= 0 && Cursor.isReady(0)) {
                if ((lastSkill == 19 && type == 12) || (lastSkill == 19 && type == 29) || (lastSkill == 19 && type == 30) || (lastSkill == 26 && type == 10)) cancelSkill();
                else if (introData[type] >= introData[lastSkill]) return;
            }
        } catch (Exception e) {}
        // With both modes on, the requested channel is overridden with 1.
        if (autoFire && hasMenu) channel = 1;
        confirmCount = channel;
        // This is an if/else chain, so skill 25 starts only the 40-frame primary timer and never
        // the flash timer.
        if (isSpecialSkill(type)) {
            if (type == 14 || type == 25) primaryTimer = 40;
            else primaryTimer = 20;
        } else if (isChargeSkill(type)) {
            flashTimer = 5;
        }
        try {
            Cursor.play(0, type, channel, 100, introData[type]);
            lastSkill = type;
        } catch (Exception e) {
            // If playing fails, the resource is reloaded for that type and playback restarted.
            // lastSkill is not updated in that case.
            try { Cursor.load("/23", type); restart(); }
            catch (Exception ex) {}
        }
    }

    public static void triggerSkill(int type) {
        useSkill(type, 1);
    }

    private static void releaseSkillSlot(int channel) {
        Cursor.stop(0);
    }

    public static void cancelSkillIfMatches(int type) {
        // The loop runs once. Only slot 0 is checked.
        for (int ch = 0; ch < 1; ch++) {
            if (type == Cursor.getType(0) && checkReady()) {
                Cursor.stop(0);
                return;
            }
        }
    }

    private static void abortSkill() {
        cancelSkill();
    }

    private static void endSkill() {
        int prev = 0;
        Cursor.stop(0);
    }

    private static boolean isSpecialSkill(int t) {
        return t == 14 || t == 19 || t == 25;
    }

    private static boolean isChargeSkill(int t) {
        return t == 25;
    }

    private static void cancelSkill() {
        for (int ch = 0; ch < 1; ch++) Cursor.stop(0);
    }

    public final void pointerPressed(int x, int y) {
        input.onPress(x, y);
    }

    public final void pointerReleased(int x, int y) {
        input.onRelease(x, y);
    }

    public final void pointerDragged(int x, int y) {
        input.onMove(x, y);
    }

    private void updateHud() {
        boolean evAlive = false;
        if (activeEvent != null && activeEvent.finished) evAlive = true;
        if ((!hasPanels && autoMode && (player.flags & 0x10000) == 0)
                || (dialog != null && !hasPanels)
                || coinCount == 1
                || player.stats[3] <= 0) {
            // In these blocking situations the HUD is still drawn when the active event is
            // finished.
            if (!evAlive) return;
        }
        if ((activeEvent != null && activeEvent.isPlaying() && dialog != null && dialog.isInstant())
                || (dialog != null && dialog.isInstant())) KeyMapper.keyboardActive = false;
        else KeyMapper.keyboardActive = true;
        if (isResultState()) KeyMapper.keyboardActive = false;
        if ((!Actor.stateMode || (hasPanels && animFrames[0] == 2)) && player.action != 0x56 && player.action != 0x57
                && !Actor.isLocked && player.action != 0x10 && !isResultState() && lastState != 12) {
            if (input.hasTouchRegion(10000)) {
                // -9999 means no sector is touched, so the neutral pad frame 0 is drawn.
                if (input.computeSectorKey() == -9999) sprites[16].drawIcon(screen, 0, 105, 257, 0);
                else sprites[16].drawIcon(screen, KeyMapper.keyToDigit(), 105, 257, 0);
            } else if (player.action != 0x56 && player.action != 0x57) {
                sprites[16].drawIcon(screen, 0, 105, 257, 0);
            }
        }
        if (player.action != 34 && player.action != 61 && player.action != 0x10) {
            if ((player.action == 9 && player.parent.stats[2] == 2) || (lastState == 12)
                    || (Actor2.scriptMode && !Actor.menuOpen && player.action != 0x42)
                    || ((player.action == 0x4C || player.action == 0x4E) && mode != 7)) {
                return;
            }
            if (player.action != 53 && player.action != 58) {
                // touchCounter serves both as blink parity (% 2) and as a countdown. Reaching zero
                // sets exitRequested, and a count above 5 is pulled back to 5 unless the game is
                // open.
                if (touchCounter <= 5 && (player.action != 9 || player.parent.action != 2)) {
                    if (touchCounter <= 0) {
                        touchCounter = 0;
                        exitRequested = true;
                    }
                } else {
                    if (!Actor.gameOpen) touchCounter = 5;
                    exitRequested = false;
                }
                // Several branches draw at 500,300 in the same frame, and the later draw covers
                // the earlier one. isHighlighted set here decides the following frame's branches.
                if (input.isSlotHeld(5) && (isHighlighted || player.stats[11] > 0 || player.stats[10] > 0) && player.action != 0x52 && player.action != 0x53 && player.action != 0x4C) {
                    sprites[16].drawIcon(screen, 10, 500, 300, 0);
                } else if (player.action == 0x53 && player.selected != null) {
                    sprites[16].drawIcon(screen, 10, 500, 300, 0);
                } else if (isResultState()) {
                    if (Actor.mana > 0 && player.canAct) {
                        sprites[16].drawFrame(screen, 0, touchCounter % 2, 500, 300, 0);
                        touchCounter++;
                    } else if (player.canAct) {
                        sprites[16].drawIcon(screen, 9, 500, 300, 0);
                        if (isHighlighted) touchCounter--;
                    }
                } else if (player.action == 0x3B && !exitRequested) {
                    if (menus == null) sprites[16].drawIcon(screen, 9, 500, 300, 0);
                } else if (exitRequested && isHighlighted && menus == null) {
                    sprites[16].drawFrame(screen, 0, touchCounter % 2, 500, 300, 0);
                    touchCounter++;
                } else if ((hasPanels && animFrames[0] == 5) || player.action == 0x56) {
                    sprites[16].drawFrame(screen, 0, touchCounter2 % 2, 500, 300, 0);
                    touchCounter2++;
                } else if (player.action == 0x53 && player.selected != null) {
                    if (isHighlighted || player.stats[11] > 0 || player.stats[10] > 0) sprites[16].drawIcon(screen, 9, 500, 300, 0);
                    if (isHighlighted) touchCounter--;
                } else if (!hasPanels && player.action != 0x4C && player.action != 0x52 && player.action != 0x53) {
                    if (isHighlighted || player.stats[11] > 0 || player.stats[10] > 0) sprites[16].drawIcon(screen, 9, 500, 300, 0);
                    if (isHighlighted) touchCounter--;
                }
                if (Actor.hasMenuFlag) {
                    sprites[16].drawFrame(screen, 8, touchCounter2 % 2, 500, 300, 0);
                    touchCounter2++;
                }
                boolean combo = false;
                boolean includesSkill = false;
                for (int i = 0; i < comboCount; i++) {
                    if (entities[i].kind == 12 || (entities[i].kind == 15 && entities[i].stats[2] == 20) || (entities[i].action == 5 && player.stats[22] > 0)) {
                        if (!Actor.helpOpen && isNear(entities[i].owner, player.position)) {
                            if (43 == player.action && Actor.isMeleeAction(player.action)) {
                                if (player.inRange) {
                                    combo = true;
                                    includesSkill = true;
                                    isHighlighted = true;
                                    sprites[16].drawIcon(screen, 12, 500, 300, 0);
                                }
                            }
                        }
                    }
                }
                if (Actor.menuOpen && !includesSkill && !Actor.helpOpen) {
                    combo = true;
                    isHighlighted = true;
                    sprites[16].drawIcon(screen, 12, 500, 300, 0);
                }
                if (Actor.helpOpen && player.selected != null && distanceBetween(player.selected, player) <= 50) {
                    isHighlighted = true;
                    sprites[16].drawIcon(screen, 20, 500, 300, 0);
                } else if ((player.selected != null && distanceBetween(player.selected, player) <= 50 && !isBusy() && player.action != 0x49 && player.action != 0x4A && player.action != 0x4B && player.action != 0x4C && !player.selected.isDead() && !combo && player.selected.action != 40 && player.action != 32 && player.action != 33 && player.action != 3) || (player.action == 0x42) || (isBusy() && Actor.pendingSpawn) || (player.action == 0x38)) {
                    isHighlighted = true;
                    sprites[16].drawIcon(screen, 15, 500, 300, 0);
                    hasWarned = true;
                    if (Actor.pendingSpawn && player.selected == null) Actor.pendingSpawn = false;
                } else if ((Actor2.textEnd && menuState != 7) || (isResultState() && player.canAct)) {
                    if (!Actor2.textEnd || menus == null) {
                        isHighlighted = true;
                        sprites[16].drawIcon(screen, 18, 500, 300, 0);
                    }
                } else if (player.action == 9 || Actor.introOpen) {
                    isHighlighted = true;
                    sprites[16].drawIcon(screen, 19, 500, 300, 0);
                } else if (Actor.stateMode) {
                    if (hasPanels) sprites[16].drawIcon(screen, 15, 500, 300, 0);
                } else if (hasPanels && animFrames[0] == 5) {
                    isHighlighted = false;
                    if (player.status.stateKind() == 5) sprites[16].drawIcon(screen, 15, 500, 300, 0);
                    else sprites[16].drawIcon(screen, 11, 500, 300, 0);
                } else if (player.action == 0x53 && player.selected != null) {
                    isHighlighted = false;
                    if (player.stats[11] > 0 || player.stats[10] > 0) sprites[16].drawIcon(screen, 11, 500, 300, 0);
                } else if (!hasPanels && !combo && !isResultState() && player.action != 0x4C && player.action != 0x52 && player.action != 0x53 && player.action != 0x38) {
                    isHighlighted = false;
                    if (player.stats[11] > 0 || player.stats[10] > 0) { sprites[16].drawIcon(screen, 11, 500, 300, 0); hasWarned = false; }
                }
                if (Actor.gameOpen && player.action != 76 && player.action != 29 && player.action != 30 && player.action != 53 && player.action != 56) {
                    if (!isHighlighted) sprites[16].drawFrame(screen, 5, touchCounter % 2, 550, 275, 0);
                    touchCounter++;
                }
                if (player.stats[21] >= 10 && player.action != 9 && !Actor2.textEnd && !isResultState() && activeEvent == null && Actor2.tutorialEnabled) {
                    boolean commanded = true;
                    if (player.partner != null) commanded = ((Actor) player.partner).kind != 23;
                    if (player.action != 0x4C && commanded && !Actor.helpOpen && player.action != 22 && player.action != 44 && player.action != 45 && player.action != 46 && player.action != 47 && player.action != 48 && player.action != 49 && player.action != 50 && player.action != 51 && player.action != 29 && player.action != 30 && !hasWarned) sprites[16].drawFrame(screen, 2, touchCounter % 2, 595, 147, 0);
                    touchCounter++;
                }
                if (Actor.flag) {
                    if (player.action != 9 && !Actor.introOpen) Actor.flag = false;
                    else sprites[16].drawIcon(screen, 26, 550, 275, 0);
                }
            } else if (Actor.gameOpen) {
                sprites[16].drawFrame(screen, 6, touchCounter % 2, 550, 275, 0);
                touchCounter++;
            }
            if (((player.stats[16] > 0 && player.selected != null && player.canUse(player.selected) && (player.action == 1 || player.action == 4))
                    || (flipPending && hasBonus)
                    || (player.partner != null && ((Actor) player.partner).kind == 23
                    && player.stats[16] > 0 && player.selected != null && player.canUse(player.selected)))
                    && !Actor.helpOpen) {
                // Slot 10 is a 50 by 50 touch area at 570,197. While it is not held, the button
                // blinks and the rest of the HUD update is skipped.
                input.setSlot(10, 570, 197, 50, 50, 0);
                if (!input.isSlotHeld(10)) {
                    sprites[16].drawFrame(screen, 1, touchCounter % 2, 595, 222, 0);
                    touchCounter++;
                    return;
                }
                sprites[16].drawIcon(screen, 14, 595, 222, 0);
            } else if (player.stats[16] <= 0 || player.selected == null || !player.canUse(player.selected) || !flipPending) {
                input.resetSlot(10);
            }
        }
    }

    public final void selectTarget(int x, int y) {
        // Touch selection works only in state 17, with more than one candidate and a current
        // target.
        if (currentState != 17) return;
        if (Actor2.entityCount > 1 && player.selected != null) {
            boolean found = false;
            for (int t = 0; t < Actor2.entityCount; t++) {
                int[] r = new int[4];
                r[0] = toScreenX(player.candidates[t].bounds[0]);
                r[1] = toScreenY(player.candidates[t].bounds[1]);
                // Bounds are fixed point with 8 fractional bits. The subtraction binds before the
                // shift, e.g. 0x1400 - 0x0400 gives 16 pixels.
                r[2] = player.candidates[t].bounds[2] - player.candidates[t].bounds[0] >> 8;
                r[3] = player.candidates[t].bounds[3] - player.candidates[t].bounds[1] >> 8;
                // Edges count as hits, and the first matching candidate wins.
                if (x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3]) {
                    found = true;
                }
                if (found) {
                    new StringBuffer().append("========= target touch index :").append(t);
                    player.selected = player.candidates[t];
                    return;
                }
            }
        }
    }

    private static void drawStatusLabel() {
        if (!dirty) return;
        int y = 140;
        // Slot 11 stays 0 until a big message has been drawn, which puts the label at -40.
        if (messageState != null) y = messageState[11] - 40;
        sprites[4].setOffset(0);
        String text = getString(56);
        sprites[4].setText(text);
        int wordW = frames[8].frameWidth(15);
        int w = Sprite.textWidth() + wordW;
        int h = Sprite.textHeight() << 1;
        setAlpha(0xA0000000);
        // The backdrop is centred on x 320 with 6 pixels of padding on each side, twice the text
        // height, at alpha 0xA0.
        fillRect(screen, 320 - w / 2 - 6, y - h / 2 - 18, w + 12, h);
        frames[8].drawIcon(screen, 15, 320 - w / 2 + frames[8].frameWidth(15) / 2, y - 18, Graphics.VCENTER | Graphics.LEFT);
        sprites[4].drawString(screen, text, 320 - w / 2 + wordW, y - 18, Graphics.VCENTER | Graphics.LEFT);
    }
}
