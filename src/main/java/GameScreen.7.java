import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Listener {

  static boolean active = true;
  static Actor2 player;
  static int offsetX;
  static int offsetY;
  static int shiftX;
  static int shiftY;
  static int extraOffset;
  public static Body currentActor;
  public static Actor focusSprite;
  public static DialogueBox dialogueBox;
  public static Actor levelEvent;
  public static int difficulty = 0;
  private static boolean suspended;
  public static Sprite[] sprites;
  public static Sprite[] menuSprites;
  private static String introText;
  private static int phase;
  private static long lastTick;
  private static short[] introTextLayout;
  private static boolean repaintRequested;
  private static int transitionFlag;
  private static int targetScreen;
  private static int textScrollY;
  private static boolean loaded;
  private static boolean redrawNeeded;
  public static int stage;
  public static final int[] menuCommands;
  private static int[] selection;
  public static boolean gameReady;
  private static boolean actionPressed;
  public static int currentScreenId;
  public static int selectedOption;
  private static int selectIndex;
  private static boolean confirmed;
  private static int subState;
  private static byte[] savedState;
  static boolean soundOn;
  private static int[] frameTable;
  private static boolean isDirty;
  private static int scrollStep;
  private static int lineCount;
  public static boolean firstLaunch;
  private static boolean bonusReady;
  public static boolean canUseItem;
  public static boolean canUseSecond;
  private Background background;
  private static int selectCooldown;
  private static int prevSelect;
  private static int nextSelect;
  private static Cursor leftArrow;
  private static Cursor rightArrow;
  public static final int[] buttonMap;
  public static int score;
  private static int[] levelOrder;
  private static boolean[] levelDone;
  private static int waitFrames;
  private static int waitLimit;
  private static int[] hitCounts;
  private static int[] hitFlags;
  private static int[] hitTimers;
  public static int levelIndex;
  public static int[] sequence;
  private static byte[] eventData;
  private static byte[] levelBlob;
  private static Sprite[] levelSprites;
  public static final int[] stageKinds;
  private static int[] unlockTable;
  private static String[] labels2;
  public static int resumeX;
  public static int resumeY;
  public static int elapsedTime;
  public static int elapsedFrames;
  public static ActiveEvent activeEvent;
  static int[] cooldowns;
  private static int[] itemIds;
  public static boolean autoStart;
  public static boolean hasMenu;
  public static KeyMapper keyMapper;
  public static boolean flipPending;
  private static String currentLevelPath;

  /**
   * Loads the current level. When restart is false and a save exists, objects come from levelBlob
   * filtered and patched by savedState. Otherwise the full blob is parsed.
   */
  private static void runLoadingState(boolean restart) {
    Actor2.carrying = false;
    Actor2.sliding = false;
    Body.triggered = false;
    Actor2.falling = false;
    flipPending = false;
    Actor.paused = false;
    Actor.frozen = false;
    if (isFreshStart()) {
      shiftX = 0;
      shiftY = 0;
      offsetX = 0;
      offsetY = 0;
    }
    elapsedTime = 0;
    elapsedFrames = 0;
    if (restart) {
      isDirty = true;
    }
    eventData = null;
    // Odd entries of labels2 are level resource paths, so levelIndex 3 opens labels2[7].
    BaseCanvas.openResource(labels2[(levelIndex << 1) + 1]);
    currentLevelPath = labels2[(levelIndex << 1) + 1];
    eventData = BaseCanvas.readChunk(2);
    BaseCanvas.closeResource();
    resetCaches();
    resetState(false);
    if (activeEvent != null) {
      // The previous event is stopped before its reference is dropped.
      activeEvent.stop();
    }
    activeEvent = null;
    if (!restart && hasLevelSave()) {
      if (hasLevelSave() && levelBlob != null) {
        // savedState header: resume x/y at 0 and 2, saved-object count at 4, player record id at
        // 6, then player fields from 8 up to 60.
        resumeX = BaseCanvas.readShort(savedState, 0);
        resumeY = BaseCanvas.readShort(savedState, 2);
        short savedCount = BaseCanvas.readShort(savedState, 4);
        int pos = 0;
        while (pos < levelBlob.length) {
          // each record: a length byte followed by little-endian shorts
          int length = levelBlob[pos++] & 0xff;
          short[] record = new short[length];
          for (int k = 0; k < length; k++) {
            record[k] = (short) (levelBlob[pos] & 0xff | (levelBlob[pos + 1] & 0xff) << 8);
            pos += 2;
          }
          short recordId = record[1];
          if (recordId == BaseCanvas.readShort(savedState, 6)) {
            Actor created = Actor.create(record[0], record);
            player = (Actor2) created;
            Actor2.bounds[0] = 0;
            Actor2.bounds[1] = 0;
            Actor2.bounds[2] = sequence[2];
            Actor2.bounds[3] = sequence[3];
            player.params[10] = BaseCanvas.readShort(savedState, 24);
            player.params[11] = BaseCanvas.readShort(savedState, 26);
            player.params[16] = BaseCanvas.readShort(savedState, 28);
            player.lives = BaseCanvas.readShort(savedState, 22);
            player.params[0] = BaseCanvas.readShort(savedState, 30);
            player.params[12] = BaseCanvas.readShort(savedState, 32);
            player.params[13] = BaseCanvas.readShort(savedState, 34);
            player.params[14] = BaseCanvas.readShort(savedState, 36);
            player.params[15] = BaseCanvas.readShort(savedState, 38);
            player.health = BaseCanvas.readShort(savedState, 50);
            player.energy = BaseCanvas.readShort(savedState, 52);
            player.params[21] = BaseCanvas.readShort(savedState, 54);
            if (focusSprite != null) {
              Actor2.carrying = BaseCanvas.readShort(savedState, 56) == 1;
              focusSprite.params[2] = BaseCanvas.readShort(savedState, 58);
            }
            // This is an assignment, not a comparison. Actor.powerUp is set from the save only in
            // extended mode, and the timer restarts at 140 rather than its saved value.
            if (isExtendedMode() && (Actor.powerUp = BaseCanvas.readShort(savedState, 60) != 0)) {
              player.poweredUp = true;
              Actor.powerUpTime = 140;
            }
            // Saved coordinates are whole units, and positions keep 8 fractional bits. A saved x
            // of 100 becomes posX 25600.
            created.posX = BaseCanvas.readShort(savedState, 8) << 8;
            created.posY = BaseCanvas.readShort(savedState, 10) << 8;
            created.direction = BaseCanvas.readShort(savedState, 14);
            created.flags = BaseCanvas.readInt(savedState, 16);
            short animB = BaseCanvas.readShort(savedState, 20);
            short animA = BaseCanvas.readShort(savedState, 12);
            if (created.type >= 0 && created.type < 100 && !Actor.isStatic(created.type)) {
              created.setAnimation(animA, animB);
            }
          }
          for (int k = 0; k < savedCount; k++) {
            // saved objects are 18-byte entries starting at offset 68
            int entry = 68 + k * 18;
            // Objects are created only when their record id has a saved entry, so a record with no
            // entry stays out of the restored level. After the first match the loop breaks.
            if (recordId == BaseCanvas.readShort(savedState, entry)) {
              Actor obj = Actor.create(record[0], record);
              if (obj.type != 0) {
                if (obj.type == 20) {
                  if (!isDemoMode()) {
                    obj.params[5] = BaseCanvas.readShort(savedState, entry + 16);
                    // This break skips the position, flags and animation restore below, so a type
                    // 20 object keeps its position from the record.
                    break;
                  }
                } else if (obj.type == 8) {
                  if (obj.params[0] == 1) {
                    Body body = (Body) obj;
                    currentActor = body;
                    body.flags |= 4;
                  } else {
                    if ((obj.flags & 0x20) != 0 && isCleared()) {
                      obj.flags &= ~0x20;
                    }
                    if (obj.params[4] != -1) {
                      obj.event = null;
                      obj.event = new ActiveEvent();
                      int eventId = ActiveEvent.lookup(obj.params[4]);
                      ActiveEvent event = obj.event;
                      event.start(eventId, null);
                      obj.event.init();
                      // Breaking here also skips the position and flags restore for a type 8
                      // object that carries an event.
                      break;
                    }
                  }
                } else if (obj.type == 5) {
                  focusSprite = obj;
                }
                obj.posX = BaseCanvas.readShort(savedState, entry + 2) << 8;
                obj.posY = BaseCanvas.readShort(savedState, entry + 4) << 8;
                obj.direction = BaseCanvas.readShort(savedState, entry + 8);
                obj.flags = BaseCanvas.readInt(savedState, entry + 10);
                if (obj.type == 8 && obj.params[0] == 1) {
                  currentActor = (Body) obj;
                }
                short animB = BaseCanvas.readShort(savedState, entry + 14);
                short animA = BaseCanvas.readShort(savedState, entry + 6);
                if (isExtendedMode()) {
                  if (obj.type == 8) {
                    Actor body = (Body) obj;
                    body.params[9] = BaseCanvas.readShort(savedState, entry + 16);
                    body.direction = 0;
                  }
                  if (obj.type == 14) {
                    obj.direction = 0;
                    obj.params[4] = BaseCanvas.readShort(savedState, entry + 16);
                  }
                }
                if (obj.type != 18 && obj.type >= 0 && obj.type < 100 && !Actor.isStatic(obj.type)) {
                  obj.setAnimation(animA, animB);
                }
              }
              break;
            }
          }
        }
        resetHitState(0);
        setMode(0);
        if (stageKinds[levelIndex] == 1 && focusSprite != null && !isDemoMode()) {
          // The frame chosen depends on params[2]: 500 or below shows frame 1, anything above
          // shows frame 0.
          if (focusSprite.params[2] <= 500) {
            focusSprite.view.animation.setFrame(1);
          } else {
            focusSprite.view.animation.setFrame(0);
          }
        }
        // On a fresh start the offsets are zeroed again at the end of the restore path, so nothing
        // applied in between leaves an offset.
        if (isFreshStart()) {
          shiftX = 0;
          shiftY = 0;
          offsetX = 0;
          offsetY = 0;
        }
      }
    } else {
      // A restart, or a level with no save, rebuilds every object from the blob and starts the
      // player with one life.
      resetSaveBuffer();
      parseObjects(levelBlob, true);
      resetHitState(0);
      if (player != null) {
        Actor2.bounds[0] = 0;
        Actor2.bounds[1] = 0;
        Actor2.bounds[2] = sequence[2];
        Actor2.bounds[3] = sequence[3];
        player.lives = 1;
        setMode(0);
      }
    }
    // A restart clears the cooldowns. Any other load only bumps cooldowns[2].
    if (restart) {
      resetCooldowns();
    } else {
      cooldowns[2]++;
    }
    clearMessage();
  }

  /**
   * step 0 sets up, 1 updates per tick, 2 paints and 4 restores the display.
   */
  private void runIntroState(int step) {
    if (step == 0) {
      this.background = new Background();
      if (firstLaunch) {
        setCameraState(-1, 0, false);
      } else {
        setCameraState(2, -1, false);
      }
      introText = BaseCanvas.getText(54);
      // The version string comes from the MIDlet-Version application property.
      introText = BaseCanvas.formatText(introText, BaseCanvas.midlet.getAppProperty("MIDlet-Version"));
      introTextLayout = sprites[4].wrapText(introText, BaseCanvas.screenWidth() - 20, 0);
      textScrollY = BaseCanvas.screenHeight() - 32;
      lineCount = introTextLayout[0];
      // Scroll speeds are 3 normally, -3 to reverse and 21 to fast-forward.
      scrollStep = 3;
      if (bonusReady) {
        if (autoStart) {
          useSkill(0, 0);
        } else {
          useSkill(0, 1);
        }
      }
      this.background.setup(introText, 0, 0, 20, 640, 360, sprites[4], true, true);
    }
    if (step == 4) {
      BaseCanvas.restoreDisplay();
      scrollStep = 3;
    }
    if (step == 1) {
      this.background.scroll(scrollStep);
      repaintRequested = true;
      // The exit key and pending code differ between the first launch (27) and later visits (6).
      if (firstLaunch && isPressed(1, 32768)) {
        firstLaunch = false;
        if (bonusReady) {
          useSkill(12, 1);
        } else {
          useSkill(21, 1);
        }
        bonusReady = false;
        setPendingCode(27);
      } else if (!firstLaunch && isPressed(1, 65536)) {
        if (bonusReady) {
          useSkill(12, 1);
        } else {
          useSkill(21, 1);
        }
        bonusReady = false;
        setPendingCode(6);
      } else if (!isPressed(0, 2304) && (!canUseItem || keyMapper.isSlotHeld(13))) {
        if (!isPressed(0, 1028) && (!canUseSecond || keyMapper.isSlotHeld(13))) {
          scrollStep = 3;
        } else {
          scrollStep = -3;
        }
      } else {
        scrollStep = 21;
      }
      int rowHeight = sprites[4].lineHeight() + sprites[4].lineSpacing() + 1;
      // wrap the scrolling text once it has fully passed the top
      if (textScrollY > 360 - rowHeight * lineCount - 230) {
        textScrollY -= scrollStep;
      } else {
        textScrollY = BaseCanvas.screenHeight() - 32;
      }
    }
    if (step == 2) {
      CommandQueue.fill(2, 0, 0, 0);
      BaseCanvas.setClip(BaseCanvas.graphics, 0, 30, 640, 330);
      // The layout is rewrapped at 620 px on every paint.
      introTextLayout = sprites[4].wrapText(introText, 620, 0);
      sprites[4].setPalette(1);
      BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, 640, 50);
      CommandQueue.drawBanner(42, 3, 1, 0, 0);
      // The clip is reset after the banner so the background paints the full screen.
      BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, 640, 360);
      this.background.paint(BaseCanvas.graphics);
      BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, 640, 360);
    }
  }

  private void runMenuState(int step) {
    if (step == 0) {
      setCameraState(-1, -1, false);
      showMessage(8, 1, false);
      gameReady = true;
      phase = 1;
      lastTick = 0L;
      setTimerBase(selectIndex);
    }
    if (step == 1) {
      if (actionPressed) {
        actionPressed = false;
        if (currentScreenId == 8) {
          if (selectedOption == 1) {
            autoStart = false;
            hasMenu = true;
            try {
              // A 15 ms pause runs before the sound plays. Any exception from the sleep is
              // ignored.
              Thread.sleep(15L);
            } catch (Exception ignored) {}
            useSkill(0, 1);
          } else {
            autoStart = false;
            hasMenu = false;
          }
        }
      }
      if (isPressed(1, 16416)) {
        setPendingCode(6);
        useSkill(12, 1);
      }
    }
    if (step == 3) {
      CommandQueue.hide(0);
      CommandQueue.clearKeys(0);
    }
    if (step == 2) {
      if (gameReady) {
        sprites[3].drawFrame(BaseCanvas.graphics, 0, 0, 320, 180, 0);
        // 1879048192 is 0x70000000: black at alpha 0x70 of 0xFF.
        fillOverlay(BaseCanvas.graphics, 1879048192);
      } else {
        CommandQueue.fill(0, 0, 0, 0);
        sprites[14].drawFrame(BaseCanvas.graphics, 46, 0, 90, 360, 0);
      }
      if (gameReady) {
        drawSelectDialog(55, selectIndex, selectedOption, true, BaseCanvas.getText(8));
        // Returning here keeps the soft key off while the dialog is shown.
        return;
      }
      BaseCanvas.getText(13);
      // The key blinks until it is shown, then it is drawn steadily.
      if (!CommandQueue.isKeyShown(0, 1) && isBlinkOn()) {
        CommandQueue.drawSoftKey(13, 0, 1, 0, 0);
      }
      BaseCanvas.getText(13);
      if (CommandQueue.isKeyShown(0, 1)) {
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
      leftArrow.setFrame(10, -1);
      if (rightArrow == null) {
        rightArrow = new Cursor(sprites[9], 595, 151);
      }
      rightArrow.setFrame(9, -1);
      CommandQueue.setupKeys(9, selection, 10);
      setCameraState(2, 0, false);
      phase = 1;
      lastTick = 0L;
      repaintRequested = true;
      subState = 0;
      levelIndex = 0;
      score = 0;
      if (sprites[12] == null) {
        // This sprite is loaded once and kept. currentLevelPath names the open resource only while
        // the sprite is built.
        BaseCanvas.openResource("/22");
        currentLevelPath = "/22";
        sprites[12] = createSprite(5, 1, true, true);
        currentLevelPath = "";
        BaseCanvas.closeResource();
      }
    }
    if (step == 1) {
      if (actionPressed) {
        actionPressed = false;
        lastTick = 0L;
        phase = 1;
      }
      // Input is accepted only while selectCooldown and waitFrames are both zero. After a move,
      // waitFrames counts up to waitLimit, the cooldown clears, and the next tick zeroes
      // waitFrames. This assumes prevSelect and nextSelect are nonzero.
      if (isPressed(1, 4112) && selectCooldown == 0 && waitFrames == 0) {
        useSkill(20, 1);
        if (score > 0) {
          score--;
        } else {
          // Moving left from the first entry wraps to the last index.
          score = buttonMap.length - 1;
        }
        selectCooldown = prevSelect;
        levelIndex = score;
      }
      if (isPressed(1, 8256) && selectCooldown == 0 && waitFrames == 0) {
        useSkill(20, 1);
        if (buttonMap[score] + 1 < buttonMap.length) {
          score++;
        } else {
          score = 0;
        }
        selectCooldown = nextSelect;
        levelIndex = score;
      }
      // Only a level marked done in levelDone through buttonMap can be confirmed. Confirming goes
      // to screen 17.
      if (levelDone[buttonMap[levelIndex]] && isPressed(1, 49184) && selectCooldown == 0 && waitFrames == 0) {
        useSkill(12, 1);
        targetScreen = 17;
        transitionFlag = 1;
        setPendingCode(4);
      }
      if (isPressed(1, 65536)) {
        useSkill(21, 1);
        setPendingCode(6);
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
      if (levelDone[buttonMap[levelIndex]]) {
        setCameraState(2, 0, false);
      } else {
        setCameraState(2, -1, false);
      }
      if (keyMapper.isSlotHeld(4)) {
        leftArrow.setFrame(14, -1);
      } else {
        leftArrow.setFrame(10, -1);
      }
      if (keyMapper.isSlotHeld(6)) {
        rightArrow.setFrame(13, -1);
      } else {
        rightArrow.setFrame(9, -1);
      }
      leftArrow.update(BaseCanvas.tickCount);
      rightArrow.update(BaseCanvas.tickCount);
    }
    // The panel is redrawn only on request or on a full redraw, not every frame.
    if (step == 2 && (repaintRequested || BaseCanvas.fullRedraw)) {
      CommandQueue.fill(2, 0, 0, 0);
      fillOverlayRect(BaseCanvas.graphics, 1879048192, 45, 20, 550, 282);
      BaseCanvas.setClip(BaseCanvas.graphics, 45, 20, 550, 282);
      int shown = levelIndex;
      sprites[4].setPalette(0);
      Sprite titleFont = sprites[4];
      Graphics gfx = BaseCanvas.graphics;
      StringBuffer buffer = new StringBuffer();
      // The number is shown one-based, so levelIndex 0 reads as 1.
      titleFont.drawString(gfx, buffer.append(BaseCanvas.getText(182)).append(" ").append(shown + 1).toString(), 53, 30, 20);
      sprites[5].setPalette(4);
      sprites[5].drawString(BaseCanvas.graphics, BaseCanvas.getText(shown + 20), 53, 51, 20);
      if (levelDone[buttonMap[shown]]) {
        sprites[11].setPalette(0);
        sprites[11].drawFrame(BaseCanvas.graphics, shown, 0, 53, 155, 0);
      } else {
        sprites[11].setPalette(1);
        sprites[11].setGray(true);
        sprites[11].drawFrame(BaseCanvas.graphics, shown, 0, 53, 155, 0);
        sprites[14].drawFrame(BaseCanvas.graphics, 44, 0, 88, 217, 0);
      }
      sprites[11].setPalette(0);
      if (hitCounts[shown] != 0) {
        // A nonzero hit count picks medal frame count + 4, so 2 gives frame 6. Zero shows frame 4.
        sprites[12].drawFrame(BaseCanvas.graphics, hitCounts[shown] - 1 + 5, 0, 480, 73, 0);
      } else {
        sprites[12].drawFrame(BaseCanvas.graphics, 4, 0, 480, 73, 0);
      }
      sprites[4].setPalette(5);
      sprites[4].drawString(BaseCanvas.graphics, BaseCanvas.getText(135), 53, 109, 20);
      sprites[4].setPalette(0);
      // Descriptions are every second text id: level 3 uses text 142.
      introText = BaseCanvas.getText(136 + (shown << 1));
      introTextLayout = sprites[4].wrapText(introText, 542, 0);
      sprites[4].drawWrapped(BaseCanvas.graphics, introText, introTextLayout, 53, 130, 0, 999, 20);
      sprites[4].setPalette(5);
      introText = BaseCanvas.getText(154);
      sprites[4].drawString(BaseCanvas.graphics, introText, 160, 150, 20);
      sprites[4].setPalette(0);
      sprites[11].drawFrame(BaseCanvas.graphics, 14, 0, 157, 180, 0);
      if (hitCounts[shown] != 0) {
        sprites[11].drawFrame(BaseCanvas.graphics, 9, 0, 157, 180, 0);
      }
      int iconWidth = sprites[11].frameWidth(sprites[11].frameIndex(14, 0));
      // The three goal texts use strides of 9 (155, 164, 173 + level). Goal 1 ticks from
      // hitCounts, and goals 2 and 3 from hitFlags[level*3+1] and [level*3+2].
      introText = BaseCanvas.getText(shown + 155);
      introTextLayout = sprites[4].wrapText(introText, 510 - iconWidth, 0);
      sprites[4].drawWrapped(BaseCanvas.graphics, introText, introTextLayout, iconWidth + 157, 180, 0, 999, 20);
      sprites[11].drawFrame(BaseCanvas.graphics, 14, 0, 157, 210, 0);
      if (hitFlags[shown * 3 + 1] != 0) {
        sprites[11].drawFrame(BaseCanvas.graphics, 9, 0, 157, 210, 0);
      }
      introText = BaseCanvas.getText(shown + 164);
      introTextLayout = sprites[4].wrapText(introText, 510 - iconWidth, 0);
      sprites[4].drawWrapped(BaseCanvas.graphics, introText, introTextLayout, iconWidth + 157, 210, 0, 999, 20);
      sprites[11].drawFrame(BaseCanvas.graphics, 14, 0, 157, 240, 0);
      if (hitFlags[shown * 3 + 2] != 0) {
        sprites[11].drawFrame(BaseCanvas.graphics, 9, 0, 157, 240, 0);
      }
      introText = BaseCanvas.getText(shown + 173);
      introTextLayout = sprites[4].wrapText(introText, 510 - iconWidth, 0);
      sprites[4].drawWrapped(BaseCanvas.graphics, introText, introTextLayout, iconWidth + 157, 240, 0, 999, 20);
      // The lock frame is drawn again after the text so it sits on top.
      if (!levelDone[buttonMap[shown]]) {
        sprites[14].drawFrame(BaseCanvas.graphics, 44, 0, 88, 217, 0);
      }
      // The clip is widened again because the arrows and dots lie outside the panel.
      BaseCanvas.setClip(BaseCanvas.graphics, 0, 0, 640, 360);
      leftArrow.paint();
      rightArrow.paint();
      // page indicator dots
      for (int dot = 0; dot < buttonMap.length; dot++) {
        if (dot == levelIndex) {
          // Dots are 35 px apart from x = 180: dot 3 is at 285.
          sprites[11].drawFrame(BaseCanvas.graphics, 13, 0, 180 + dot * 35, 312, 0);
        } else {
          sprites[11].drawFrame(BaseCanvas.graphics, 12, 0, 180 + dot * 35, 312, 0);
        }
      }
    }
  }

  private static void releaseAll() {
    stopSounds();
    resetState(true);
    if (menuSprites != null) {
      // This assumes menuSprites has at least 52 entries.
      for (int i = 0; i < 52; i++) {
        if (menuSprites[i] != null) {
          menuSprites[i].release();
          menuSprites[i] = null;
        }
      }
    }
    menuSprites = null;
    releaseCaches();
    BaseCanvas.freeMemory();
  }

  private static void releaseCaches() {
    Cursor.release(0);
    Cursor.release(1);
    // Cursor slot 2 is kept on a fresh start.
    if (!isFreshStart()) {
      Cursor.release(2);
    }
    eventData = null;
    sequence = null;
    if (levelSprites != null) {
      for (int i = 0; i < levelSprites.length; i++) {
        if (levelSprites[i] != null) {
          levelSprites[i] = null;
        }
      }
    }
    levelSprites = null;
    itemIds = null;
    BaseCanvas.freeMemory();
  }
}
