import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Listener {

   static boolean enabled = true;
   private static boolean pendingFlag;
   static int tick;
   public static GameData gameData;
   private static int lastScreen;
   private static int popupIndex;
   private static boolean inputLocked;
   private static boolean menuChanged;
   private static int animTick;
   private static boolean inSection;
   public static GameSprite[] sprites;
   private static String currentText;
   private static int menuStep;
   private static long menuTimer;
   private static short[] currentLayout;
   private static boolean needsRedraw;
   public static int menuCursor = 0;
   private static int loadMode;
   private static int nextState;
   private static int[] stateData = new int[52];
   public static int transition;
   private static int returnScreen;
   private static int[] cache;
   public static final int[] pauseItems;
   public static final int[] backItems;
   public static final int[] extraItems;
   public static final int[] levelItems;
   public static final int[] mainItems;
   public static boolean stateUpdated;
   private static boolean dialogClosed;
   private static int dialogScroll;
   public static int currentScreenId;
   private static String dialogSource;
   public static int dialogAnswer;
   private static int dialogLines;
   private static boolean startRequested;
   private static int shownDialog;
   private static int menuAnimStep;
   public static boolean flipBoxOpen;
   static boolean soundReady;
   public static boolean extraOptionsAllowed;
   private static int pageCount;
   private static int totalPages;
   private static int pageKeyStep;
   private static int pageOffset;
   private static int[] pageCounts;
   private static int targetPage;
   public static int levelIndex;
   public static int selectedLevel;
   public static boolean extraUnlocked;
   public static final int[] stageKinds;
   public static int u;
   public static int v;
   static int w;
   static int x;
   public static int y;
   public static int storedValue;
   static int storedTotal;
   private static boolean exiting;
   public static InputState input;
   public static boolean flipBoxEnabled;

   // phase: 0 = enter, 1 = update, 2 = paint, 3 = leave
   private void runIntroScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(2, -1, false);
         menuStep = 1;
         menuTimer = 0L;
         needsRedraw = true;
         KeyListener.setItems(2, mainItems, mainItems.length);
         if (!extraOptionsAllowed) {
            KeyListener.setItemEnabled(46, true);
         }

         KeyListener.setLayout(2, 19, 0);
         menuAnimStep = 2;
      }

      if (phase == 3) {
         // The cursor is saved so that the intro menu reopens on the same item.
         KeyListener.savedSelection[2] = KeyListener.tapPointer;
      }

      if (phase == 1) {
         if (dialogClosed) {
            dialogClosed = false;
            menuTimer = 0L;
            menuStep = 1;
            // 48 is the id passed to showMessage for item 46, so answer 1 confirms the progress
            // reset. Settings are stored with mode 3, and string 49 is then shown as a plain
            // message.
            if (currentScreenId == 48 && dialogAnswer == 1) {
               resetProgress();
               extraUnlocked = false;
               storeSettings(3);
               String text = BaseCanvas.getString(49);
               dialogScroll = 0;
               // -1 routes painting to the plain-text branch, which draws the wrapped message
               // instead of the dialog.
               currentScreenId = -1;
               dialogSource = text;
               currentText = sprites[5].wrapText(dialogSource, 160);
               sprites[5].prepareText(currentText);
               dialogLines = GameSprite.lineCount();
               needsRedraw = true;
               stateUpdated = true;
               // Item 46 is re-enabled and the item list reset, so the menu is rebuilt after
               // progress is cleared.
               KeyListener.setItemEnabled(46, true);
               KeyListener.resetItems(2, mainItems.length);
            }
         } else {
            if (isKeyPressed(1, 3332)) {
               playSound(20, 1);
            }

            KeyListener.drainTaps();
            if (isKeyPressed(1, 49184)) {
               // The top four bits of a mapping are masked off; only the low 28 bits are compared
               // with the item id.
               if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 46) {
                  transition = 2;
                  startRequested = true;
                  showMessage(48, 0, true);
                  playSound(12, 1);
               } else if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 9) {
                  playSound(12, 1);
                  transition = 4;
                  nextState = 22;
                  returnScreen = 8;
                  storeSettings(1);
                  KeyListener.tapPointer = -1;
               } else if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 47) {
                  // Assigns and tests in one step: the flag is toggled, and vibration runs only
                  // when it is turned on.
                  if (flipBoxOpen = !flipBoxOpen) {
                     vibrate(300);
                  }

                  storeSettings(1);
                  KeyListener.tapPointer = -1;
                  playSound(12, 1);
               } else if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 30) {
                  transition = 4;
                  nextState = 11;
                  returnScreen = 8;
                  playSound(12, 1);
               }
            } else if (isKeyPressed(1, 65536)) {
               playSound(21, 1);
               transition = 4;
               nextState = 6;
            }
         }

         processInput(true);
      }

      if (phase == 2) {
         // Painting is skipped unless a redraw was requested or BaseCanvas.introShown is set.
         if (!needsRedraw && !BaseCanvas.introShown) {
            return;
         }

         KeyListener.onSlot(2, 0, 0, 0);
         if (stateUpdated) {
            dimScreen(BaseCanvas.currentGraphics, 1879048192);
            if (currentScreenId == -1) {
               currentLayout = sprites[5].layoutText(currentText, 340, 0);
               sprites[5].setPalette(0);
               sprites[5].drawText(BaseCanvas.currentGraphics, currentText, currentLayout, 320, 170, 0, 999, 17);
               // While the blink is on, the prompt is drawn and painting stops there.
               if (isBlinkOn()) {
                  sprites[5].setPalette(3);
                  sprites[5].drawString(BaseCanvas.currentGraphics, BaseCanvas.getString(13), 320, 335, 33);
                  return;
               }
            } else {
               if (shownDialog != 48 + dialogLines) {
                  setTimerBase(dialogLines);
               }

               if (startRequested) {
                  setupWarp(70, dialogLines, dialogAnswer, true, currentText);
                  return;
               }
            }
         } else {
            KeyListener.drawSoftKey(40, 3, 1, 0, 0);
            KeyListener.hideSlot(19);
         }
      }

   }

   private void runHelpScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(2, -1, false);
         menuStep = 1;
         menuTimer = 0L;
         needsRedraw = true;
         KeyListener.setItems(2, mainItems, mainItems.length);
         KeyListener.setLayout(2, 19, 0);
         KeyListener.setItemEnabled(46, true);
         KeyListener.setItemEnabled(30, true);
         menuAnimStep = 2;
         // Unlike the intro menu, this screen always opens with the first item selected.
         KeyListener.tapPointer = 0;
      }

      if (phase == 3) {
         KeyListener.savedSelection[2] = KeyListener.tapPointer;
      }

      if (phase == 1) {
         if (isKeyPressed(1, 3332)) {
            playSound(20, 1);
         }

         KeyListener.drainTaps();
         if (isKeyPressed(1, 49184)) {
            // Item 9 leads to state 23 with returnScreen 13, so the next screen can return here.
            if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 9) {
               playSound(12, 1);
               transition = 4;
               nextState = 23;
               returnScreen = 13;
               storeSettings(1);
            } else if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 47) {
               if (flipBoxOpen = !flipBoxOpen) {
                  vibrate(300);
               }

               storeSettings(1);
               KeyListener.tapPointer = -1;
               playSound(12, 1);
            }
         } else if (isKeyPressed(1, 65536)) {
            playSound(21, 1);
            transition = 4;
            nextState = 12;
         }

         processInput(true);
      }

      if (phase == 2) {
         if (!needsRedraw && !BaseCanvas.introShown) {
            return;
         }

         if (sprites[1] != null) {
            sprites[1].drawFrame(BaseCanvas.currentGraphics, 1, 0, 320, 180, 0);
         } else {
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, 640, 360);
         }

         sprites[5].setPalette(0);
         KeyListener.drawSoftKey(40, 3, 1, 0, 0);
         KeyListener.hideSlot(19);
      }

   }

   private static void initPageCounts() {
      pageCount = 0;
      targetPage = 0;
      pageOffset = 0;
      pageCounts = new int[1];
      totalPages = 0;

      // Runs once, since pageCounts holds a single entry; the line count is read from the first
      // element of the layout returned for string 100.
      for (int page = 0; page < 1; ++page) {
         currentLayout = sprites[4].layoutText(BaseCanvas.getString(100), BaseCanvas.screenWidth() - 110, 0);
         pageCounts[0] = currentLayout[0];
         // Pages are rounded up: 23 lines with pageKeyStep 5 gives 4 + 1 = 5 pages, and 20 lines
         // gives exactly 4. pageKeyStep must be nonzero here or the division throws
         // ArithmeticException.
         totalPages += pageCounts[0] / pageKeyStep
               + (pageCounts[0] % pageKeyStep != 0 ? 1 : 0);
      }

      sprites[4].setPalette(0);
   }

   private static void scrollPages() {
      if (isKeyPressed(1, 8256)) {
         playSound(20, 1);
         // pageCount is only the 1-based "n/total" indicator; it wraps in step with pageOffset but
         // is tracked separately.
         if (++pageCount >= totalPages) {
            pageCount = 0;
         }

         // Moving past the last line moves on to the next text at offset 0. With one text,
         // targetPage returns to 0, so paging forward wraps to the first page.
         if ((pageOffset += pageKeyStep) >= pageCounts[targetPage]) {
            ++targetPage;
            pageOffset = 0;
            if (targetPage >= 1) {
               targetPage = 0;
            }
         }
      } else if (isKeyPressed(1, 4112)) {
         playSound(20, 1);
         if (--pageCount < 0) {
            pageCount = totalPages - 1;
         }

         if (pageOffset != 0) {
            pageOffset -= pageKeyStep;
         } else {
            // At the top of a text, jump to the start of the last page of the previous text. The
            // index clamps to 0, so with one text this wraps back to the last page of the same
            // text.
            if (pageCounts[targetPage > 0 ? targetPage - 1 : 0] > pageKeyStep) {
               int rest = pageCounts[targetPage > 0 ? targetPage - 1 : 0] % pageKeyStep;
               // Start of the last page: 23 lines, step 5 leaves rest 3, so the offset is 20; 20
               // lines leaves rest 0, so the offset is 20 - 5 = 15.
               pageOffset = pageCounts[targetPage > 0 ? targetPage - 1 : 0] - (rest != 0
                     ? rest
                     : pageKeyStep);
            } else {
               pageOffset = 0;
            }

            if (--targetPage < 0) {
               targetPage = 0;
            }
         }

         // Guard for an offset that stepped below zero; it is clamped to the first line and the
         // text index is moved back, never below 0.
         if (pageOffset < 0) {
            pageOffset = 0;
            if (--targetPage < 0) {
               targetPage = 0;
            }
         }
      }

      // The text is reloaded on every update, with or without a key press, so currentText always
      // matches targetPage.
      currentText = BaseCanvas.getString(100 + targetPage);
   }

   private static void drawPageList() {
      currentLayout = sprites[4].layoutText(currentText, BaseCanvas.screenWidth() - 110, 0);
      // Only pageKeyStep lines are drawn, starting at line pageOffset of the current text.
      sprites[4].drawText(BaseCanvas.currentGraphics, currentText, currentLayout, BaseCanvas.screenWidth()
            >> 1, BaseCanvas.screenHeight() >> 1, pageOffset, pageKeyStep, 3);
      // The indicator is 1-based, for example "1/5" on the first page.
      sprites[4].drawString(BaseCanvas.currentGraphics, (pageCount + 1) + "/" + totalPages, BaseCanvas.screenWidth() >> 1,
            BaseCanvas.screenHeight() - 10, 3);
      // Pressed frames 14 and 13 replace idle frames 10 and 9 while the matching key is held.
      if (input.isPressed(4)) {
         sprites[9].drawFrame(BaseCanvas.currentGraphics, 14, 0, 50, 180, 0);
      } else {
         sprites[9].drawFrame(BaseCanvas.currentGraphics, 10, 0, 50, 180, 0);
      }

      if (input.isPressed(6)) {
         sprites[9].drawFrame(BaseCanvas.currentGraphics, 13, 0, 590, 180, 0);
         return;
      }

      sprites[9].drawFrame(BaseCanvas.currentGraphics, 9, 0, 590, 180, 0);
   }

   private void runPageListScreen(int phase) {
      if (phase == 0) {
         initPageCounts();
         setSoftKeys(2, -1, false);
         menuStep = 1;
         menuTimer = 0L;
         needsRedraw = true;
      }

      if (phase == 1) {
         if (isKeyPressed(1, 65536)) {
            playSound(21, 1);
            setPendingCode(6);
         }

         scrollPages();
         processInput(true);
      }

      if (phase == 2) {
         if (!needsRedraw && !BaseCanvas.introShown) {
            return;
         }

         KeyListener.onSlot(2, 0, 0, 0);
         drawPageList();
         KeyListener.drawSoftKeyPressed(41, 3, 1, 0, 0);
         KeyListener.drawSoftKeyPressed(41, 3, 1, 0, 0);
         sprites[4].setPalette(0);
         sprites[4].setPalette(0);
         sprites[4].setLineSpacing(-1);
      }

   }

   private void runLevelListScreen(int phase) {
      if (phase == 0) {
         initPageCounts();
         setSoftKeys(2, -1, false);
         menuStep = 1;
         menuTimer = 0L;
         needsRedraw = true;
      }

      if (phase == 1) {
         KeyListener.drainTaps();
         if (isKeyPressed(1, 65536)) {
            playSound(21, 1);
            setPendingCode(12);
         }

         scrollPages();
         processInput(true);
      }

      if (phase == 2) {
         if (!needsRedraw && !BaseCanvas.introShown) {
            return;
         }

         KeyListener.onSlot(2, 0, 0, 0);
         BaseCanvas.setColor(0);
         BaseCanvas.drawBackground(BaseCanvas.currentGraphics, 0, Screen.screenHeight, Screen.screenWidth,
               0);
         KeyListener.drawSoftKeyPressed(41, 3, 1, 0, 0);
         sprites[4].setPalette(0);
         sprites[4].setLineSpacing(-1);
         drawPageList();
      }

   }

   private void runStartScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(2, -1, false);
         menuStep = 1;
         menuTimer = 0L;
         needsRedraw = true;
         KeyListener.setItems(-1, levelItems, levelItems.length);
         KeyListener.setLayout(-1, 20, 0);
         KeyListener.tapPointer = -1;
         // Item 33 stays disabled until extraUnlocked is set.
         if (!extraUnlocked) {
            KeyListener.setItemEnabled(33, false);
         }

         menuAnimStep = 2;
      }

      if (phase == 1) {
         if (isKeyPressed(1, 3332)) {
            playSound(20, 1);
         }

         KeyListener.drainTaps();
         if (isKeyPressed(1, 49184)) {
            // The selected level is the raw list position, not the masked item id.
            selectedLevel = KeyListener.tapPointer;
            playSound(12, 1);
            transition = 4;
            // returnScreen 8 is the value the intro menu sets before leaving; it sends the choice
            // back to state 8.
            if (returnScreen == 8) {
               nextState = 8;
               storeSettings(1);
            } else {
               // Any other returnScreen starts a load: transition is cleared, loadMode 1 is set,
               // and returnScreen becomes 11 before pending code 4 is raised.
               transition = 0;
               nextState = 17;
               loadMode = 1;
               returnScreen = 11;
               storeSettings(1);
               setPendingCode(4);
            }
         } else if (isKeyPressed(1, 65536)) {
            playSound(21, 1);
            transition = 4;
            nextState = returnScreen;
         }

         processInput(true);
      }

      if (phase == 2) {
         if (!needsRedraw && !BaseCanvas.introShown) {
            return;
         }

         KeyListener.onSlot(2, 0, 0, 0);
         KeyListener.drawSoftKey(30, 3, 1, 0, 0);
         KeyListener.hideSlot(20);
      }

   }

   private void runOptionsScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(2, -1, false);
         menuStep = 1;
         menuTimer = 0L;
         needsRedraw = true;
         KeyListener.setItems(-1, backItems, backItems.length);
         KeyListener.setLayout(-1, 21, 0);
         menuAnimStep = 2;
      }

      if (phase == 1) {
         if (isKeyPressed(1, 3332)) {
            playSound(20, 1);
         }

         KeyListener.drainTaps();
         if (isKeyPressed(1, 49184)) {
            // Confirm and back both go to state 8; only confirm stores the settings first.
            playSound(12, 1);
            storeSettings(1);
            transition = 4;
            nextState = 8;
         } else if (isKeyPressed(1, 65536)) {
            playSound(21, 1);
            transition = 4;
            nextState = 8;
         }

         processInput(true);
      }

      if (phase == 2) {
         if (!needsRedraw && !BaseCanvas.introShown) {
            return;
         }

         KeyListener.onSlot(2, 0, 0, 0);
         KeyListener.hideSlot(21);
      }

   }

   private void runPauseScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(2, -1, false);
         menuStep = 1;
         menuTimer = 0L;
         needsRedraw = true;
         KeyListener.setItems(-1, backItems, backItems.length);
         KeyListener.setLayout(-1, 21, 0);
         menuAnimStep = 2;
      }

      if (phase == 1) {
         if (isKeyPressed(1, 3332)) {
            playSound(20, 1);
         }

         KeyListener.drainTaps();
         if (isKeyPressed(1, 49184)) {
            // Confirm and back both go to state 13; only confirm stores the settings first.
            playSound(12, 1);
            storeSettings(1);
            transition = 4;
            nextState = 13;
         } else if (isKeyPressed(1, 65536)) {
            playSound(21, 1);
            transition = 4;
            nextState = 13;
         }

         processInput(true);
      }

      if (phase == 2) {
         if (!needsRedraw && !BaseCanvas.introShown) {
            return;
         }

         if (sprites[1] != null) {
            sprites[1].drawFrame(BaseCanvas.currentGraphics, 1, 0, 320, 180, 0);
         } else {
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, 640, 360);
         }

         sprites[5].setPalette(0);
         KeyListener.hideSlot(21);
      }

   }

   private void runMainMenuScreen(int phase) {
      if (phase == 0) {
         setSoftKeys(-1, -1, false);
         menuStep = 1;
         menuTimer = 0L;
         needsRedraw = true;
         menuAnimStep = 2;
         // Only the first three pause items are listed.
         KeyListener.setItems(3, pauseItems, 3);
         KeyListener.setLayout(3, 6, 0);
         // Coming from state 17, the cursor is placed on the first item.
         if (lastScreen == 17) {
            KeyListener.tapPointer = 0;
         }

         // Any channel-0 sound other than 21 is stopped on entry; sound 21 is left to finish.
         if (SoundPlayer.isPlaying(0) && SoundPlayer.getCurrentSound(0) != 21) {
            SoundPlayer.stop(0);
         }
      }

      if (phase == 3) {
         // The cursor is saved so that the menu reopens on the same item.
         KeyListener.savedSelection[3] = KeyListener.tapPointer;
         inSection = false;
      }

      if (phase == 1) {
         if (dialogClosed) {
            dialogClosed = false;
            menuTimer = 0L;
            menuStep = 1;
            // Answer 1 to dialog 53 ends the level. Training mode is cleared only when the stage
            // kind is 4, and the return skips input handling for this frame.
            if (currentScreenId == 53 && dialogAnswer == 1) {
               flipBoxEnabled = false;
               Game.levelActive = false;
               Game.levelStarted = false;
               if (stageKinds[levelIndex] == 4) {
                  Game.trainingMode = false;
               }

               loadMode = 2;
               nextState = 6;
               setPendingCode(4);
               return;
            }

            // Answer 1 to dialog 14 quits the MIDlet after resetting the animation.
            if (currentScreenId == 14 && dialogAnswer == 1) {
               resetAnim();
               GloftMAHE.instance.destroyApp(true);
               return;
            }

            // Answer 1 to dialog 16 reloads the level and moves to state 17.
            if (currentScreenId == 16 && dialogAnswer == 1) {
               loadLevel(true);
               nextState = 17;
               setPendingCode(17);
               return;
            }
         } else {
            if (isKeyPressed(1, 3332)) {
               playSound(20, 1);
            }

            KeyListener.updateSelection(true);
            if (isKeyPressed(1, 49184)) {
               if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 51) {
                  transition = 4;
                  nextState = 17;
               } else if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 52) {
                  transition = 2;
                  startRequested = true;
                  showMessage(16, 0, true);
               } else if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 40) {
                  transition = 4;
                  nextState = 13;
               } else if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 41) {
                  transition = 4;
                  nextState = 16;
               } else if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 38) {
                  transition = 2;
                  startRequested = true;
                  showMessage(53, 0, true);
               } else if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 43) {
                  transition = 2;
                  startRequested = true;
                  showMessage(14, 0, true);
               }

               // Item 51 plays sound 21, the same sound as the back key; every other item plays
               // 12.
               if ((KeyListener.mappings[KeyListener.tapPointer] & 0xfffffff) == 51) {
                  playSound(21, 1);
               } else {
                  playSound(12, 1);
               }
            } else if (isKeyPressed(1, 65536)) {
               playSound(21, 1);
               transition = 4;
               nextState = 17;
            }

            processInput(true);
         }
      }

      if (phase == 2) {
         if (!needsRedraw && !BaseCanvas.introShown) {
            return;
         }

         if (sprites[1] != null) {
            sprites[1].drawFrame(BaseCanvas.currentGraphics, 1, 0, 320, 180, 0);
         }

         if (stateUpdated) {
            if (shownDialog != 48 + dialogLines) {
               setTimerBase(dialogLines);
            }

            if (startRequested) {
               setupWarp(105, dialogLines, dialogAnswer,
                     true, currentText);
            }
         } else if (popupIndex == -1) {
            KeyListener.hideSlot(6);
         }

         if (!stateUpdated) {
            // The result of this width call is discarded; only the height of module 0 is used
            // below.
            sprites[9].getModuleWidth(sprites[9].getFrameModule(0, 0));
            int arrowHeight = sprites[9].getModuleHeight(sprites[9].getFrameModule(0, 0));
            int itemTop = KeyListener.getItemY(6, 1);
            int itemCenterX = KeyListener.getSubtargetCount(6, 1);
            int listHeight = KeyListener.getItemY(6, 3) - itemTop;
            int iconWidth = sprites[9].getModuleWidth(sprites[9].getFrameModule(11, 0));
            int iconHeight = sprites[9].getModuleHeight(sprites[9].getFrameModule(11, 0));
            // The two half-width terms cancel, so the arrows sit at itemCenterX.
            int arrowX = itemCenterX - (iconWidth >> 1) + (iconWidth >> 1);
            // This works out to itemTop - iconHeight. With itemTop 100 and iconHeight 20, the up
            // arrow is at 80.
            int upArrowY = itemTop - (iconHeight << 1) + iconHeight;
            // With arrowHeight 10, itemTop 100 and listHeight 60, the down arrow is at 100 + 20 +
            // 60 + 5 = 185.
            int downArrowY = itemTop + arrowHeight * 2 + listHeight
                  + (arrowHeight >> 1);
            Graphics graphics = BaseCanvas.currentGraphics;
            if (input.isPressed(2)) {
               sprites[9].drawFrame(graphics, 15, 0, arrowX, upArrowY, 0);
            } else if (currentScreenId != 16 && currentScreenId != 53 || dialogAnswer != 1) {
               // The idle arrow alternates between frame 0 and frame 1 every 4 ticks of animTick.
               sprites[9].drawFrame(graphics, 11, animTick % 8 < 4 ? 0 : 1, arrowX, upArrowY, 0);
            }

            if (input.isPressed(8)) {
               sprites[9].drawFrame(graphics, 16, 0, arrowX, downArrowY, 0);
            } else if ((currentScreenId == 16 || currentScreenId == 53) && dialogAnswer == 1) {
               dialogAnswer = 0;
            } else {
               sprites[9].drawFrame(graphics, 12, animTick % 8 < 4 ? 0 : 1, arrowX, downArrowY, 0);
            }
         }
      }

   }
}
