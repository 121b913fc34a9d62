/**
 * Turns pointer presses, moves and releases into key presses and releases on a host GameScreen, so
 * touch input can drive code written for keypad keys. The callbacks onPress, onRelease and onMove
 * only store the point and a shared static pointerState. update then does the real work on each
 * call. It sends releases queued by the previous call and rebuilds the layout whenever the screen
 * state or the dialog flag changes. It then hit-tests three kinds of target for the current state:
 * fixed key slots, list and button cells, and touch regions used for drags, a 3x3 direction grid
 * and a virtual joystick. Presses go through pressKey, which first releases the previous key, and
 * some presses are deferred a few updates through delayActive and delayCounter. getInstance makes
 * the single instance and stores the host in a static field that every press and release uses, so
 * it must run before any input arrives.
 */
public final class KeyMapper {
   private int pressCount = 0;
   private int releaseCount = 0;
   /**
    * Screen state seen by the previous update; when it differs, the next update rebuilds slots,
    * cells and regions.
    */
   private int lastState = -1;
   private int lastChoiceDialog = -1;
   private int lastValue = -1;
   /**
    * True only on an update that rebuilt the layout; each state case runs its setup block only
    * then, and its hit tests on every update.
    */
   private boolean stateChanged = true;
   /**
    * One flag per key slot, with the same 14 entries as keySlots. queueRelease sets a flag, and
    * the next update that isn't in a delay releases that slot's key.
    */
   private boolean[] releaseQueued = new boolean[14];
   /**
    * Lets update skip scanning releaseQueued when nothing is queued.
    */
   private boolean anyReleaseQueued = false;
   /**
    * While true, update only counts delayCounter down and does none of its other work. When the
    * count drops below zero, the deferred press runs.
    */
   private boolean delayActive = false;
   private int delayCounter = -1;
   /**
    * 1 presses the key of delayedSlot and applies delayFlags; 2 presses pendingKeyCode and queues
    * its release.
    */
   private int delayType = 0;
   private boolean sceneInitialized = false;
   // each slot: x, y, width, height, key code, state (0 off, 1 shown, 2 pressed), hit mode, release delay
   private int[][] keySlots = new int[][]{{-1, -1, -1, -1, 48, 0, 0, 0}, {-1, -1, -1, -1, 49, 0, 0, 0}, {-1, -1, -1, -1, 50, 0, 0, 0}, {-1, -1, -1, -1, 51, 0, 0, 0}, {-1, -1, -1, -1, 52, 0, 0, 0}, {-1, -1, -1, -1, 53, 0, 0, 0}, {-1, -1, -1, -1, 54, 0, 0, 0}, {-1, -1, -1, -1, 55, 0, 0, 0}, {-1, -1, -1, -1, 56, 0, 0, 0}, {-1, -1, -1, -1, 57, 0, 0, 0}, {-1, -1, -1, -1, 35, 0, 0, 0}, {-1, -1, -1, -1, 42, 0, 0, 0}, {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}};
   private int delayedSlot = -1;
   private int delayValue = -1;
   /**
    * Value 1 resets the pointer, value 2 writes delayValue into the slot's state, and value 4
    * queues the key's release. The slot hit code always sets 7, so all three apply.
    */
   private int delayFlags = 0;
   /**
    * Slot touched most recently, with a one-update timer. resolveSlotHit counts heldTimer down and
    * clears heldSlot at zero, so isSlotHeld stays true for one more update after a tap sets the
    * slot back to state 1.
    */
   private int heldSlot = -1;
   private int heldTimer = 0;
   /**
    * Set while a cell is under a pressed or moving pointer; cleared when a release lands on the
    * same cell it was pressed on.
    */
   public static boolean cellSelected = false;
   /**
    * Cells in use. addCell caps this at 20, so cells (100 ints, 5 per cell) is never overrun.
    */
   private int cellCount;
   // each entry: x, y, width, height, key code
   private int[] cells = new int[100];
   /**
    * Cell under the pointer at the last press or move, or -1. A release fires a cell only when it
    * lands on this same cell.
    */
   private int lastCell;
   /**
    * Updates to wait before a cell's key fires after its release; 0 fires at once. clearCells
    * zeroes it, so setup code sets it after adding cells.
    */
   private int pendingDelay = 0;
   private int pendingKeyCode = 0;
   // each region: id, x, y, width, height, flags (1 used, 2 active, 4 touched)
   private int[] touchRegions = new int[120];
   /**
    * Regions in use. addTouchRegion caps this at 20, which fills touchRegions (120 ints, 6 per
    * region); each rebuild sets it back to 0.
    */
   private int regionCount = 0;
   /**
    * State seen by the previous processTouch call; -9999 until the first touch.
    */
   private int lastPointerState = -9999;
   /**
    * Pointer position as copied by processTouch on each call; computeSectorKey measures from it.
    */
   private int touchX = -9999;
   /**
    * Point where the current drag began; dragDeltaX and dragDeltaY are measured from it.
    */
   private int anchorX = -9999;
   private int touchY = -9999;
   private int anchorY = -9999;
   /**
    * Index in touchRegions order (not the id) of the region under the pointer this update, or -1.
    * update compares it with previousHit.
    */
   private int hitRegion = -1;
   private int previousHit = -1;
   /**
    * Id of the region that a release landed in, or -1. update calls releaseHold for it and then
    * clears it.
    */
   private int pendingRelease = -1;
   /**
    * -9999 means no drag is in progress. A release sets it back, and so does the joystick screen's
    * setup.
    */
   private int dragDeltaX = -9999;
   private int dragDeltaY = -9999;
   /**
    * Set by updateHold while the joystick touch lies in its central dead zone; processTouch then
    * times a long hold.
    */
   private boolean inDeadZone = false;
   /**
    * 0 means no hold is being timed; otherwise it holds the time in milliseconds at which timing
    * began.
    */
   private long holdStartTime = 0L;
   private boolean rotateLatched = false;
   /**
    * Last key sent by pressKey; pressing a different key first releases this one.
    */
   private int currentKey = -1;
   private int tickCount = 0;
   private boolean showLeftIcon = false;
   private boolean showRightIcon = false;
   /**
    * Moves slot 12 to the small top-left spot in placeSoftKeys, which clears this flag again when
    * the left icon is hidden.
    */
   private boolean compactLayout = false;
   /**
    * Direction keys in three-entry groups, one group per quadrant; computeSectorKey picks sector,
    * sector+1 or sector+2 as the touch goes from shallow to steep. For the group at 0 (touch right
    * of and below the centre), those are 54, 57 and 56.
    */
   private static int[] sectorKeys = new int[]{54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
   public static boolean joystickActive = false;
   /**
    * Key under the joystick: -9999 in the dead zone, -1 when untouched. hoveredDirection numbers
    * it for other code.
    */
   private static int hoveredKey = -1;
   /**
    * Direction key the joystick currently holds down, or -1.
    */
   private static int heldKey = -1;
   /**
    * 0 lets updateHold press and release keys as the joystick moves; releaseHold only acts when
    * this is non-zero.
    */
   private static int holdMode = -1;
   private static boolean toggleLatched = false;
   /**
    * Receives every key press and release. It is static and set by the constructor, so getInstance
    * must have run before any input arrives.
    */
   private static GameScreen host;
   private static int pointerState = -1;
   private static KeyMapper instance;
   /**
    * Last pointer position, or -9999 for both coordinates when there is no pointer.
    */
   private int pointerX;
   private int pointerY;

   /**
    * Stores the point, marks a press and lets the host pick a target there at once. Key presses
    * for the touch are sent only by the next update.
    */
   final void onPress(int x, int y) {
      Flags.pressAt(x, y);
      int[] pair = makePair(x, y);
      this.pointerX = pair[0];
      this.pointerY = pair[1];
      // pointerState codes: 2 pressed, 1 released, 0 moving, -1 no pointer. pressCount counts
      // presses since the last update.
      pointerState = 2;
      ++this.pressCount;
      host.selectTarget(this.pointerX, this.pointerY);
   }

   /**
    * The next update acts on the release. Slots, cells and regions each test pointerState 1 there,
    * and a release counts only where it lands.
    */
   final void onRelease(int x, int y) {
      Flags.releaseAt(x, y);
      int[] pair = makePair(x, y);
      this.pointerX = pair[0];
      this.pointerY = pair[1];
      pointerState = 1;
      ++this.releaseCount;
   }

   /**
    * The hit tests mostly treat a move like a press, keeping pressed slots and cells tracked. Mode
    * 2 slots are the exception: they fire only on state 2.
    */
   final void onMove(int x, int y) {
      Flags.moveAt(x, y);
      int[] pair = makePair(x, y);
      this.pointerX = pair[0];
      this.pointerY = pair[1];
      pointerState = 0;
   }

   /**
    * Makes the hit tests later in the same update see no pointer. pointerState -1 makes
    * resolveSlotHit and resolveCellHit return early.
    */
   private void resetPointer() {
      this.pointerX = -9999;
      this.pointerY = -9999;
      pointerState = -1;
   }

   /**
    * Runs one input step. While a deferred press counts down it does nothing else. Otherwise it
    * sends queued releases, rebuilds the layout if the state changed, runs the current state's
    * setup and hit tests, and finally zeroes the press count.
    */
   public final void update() {
      if (this.delayActive) {
         --this.delayCounter;
         // The press fires only once the counter goes below zero. A count of 4 runs 3, 2, 1, 0 and
         // then -1, so it fires on the fifth update after it was set.
         if (this.delayCounter < 0) {
            this.delayActive = false;
            if (this.delayType == 1) {
               this.pressKey(this.keySlots[this.delayedSlot][4]);
               if ((this.delayFlags & 1) != 0) {
                  this.resetPointer();
               }

               if ((this.delayFlags & 2) != 0) {
                  this.keySlots[this.delayedSlot][5] = this.delayValue;
               }

               if ((this.delayFlags & 4) != 0) {
                  this.queueRelease(this.keySlots[this.delayedSlot][4]);
               }
            } else if (this.delayType == 2) {
               this.pressKey(this.pendingKeyCode);
               this.queueRelease(this.pendingKeyCode);
            }
         }
      } else {
         // Releases queued by the previous update go out here, so a tapped key stays down across
         // at least one whole update between keyPressed and keyReleased.
         if (this.anyReleaseQueued) {
            this.anyReleaseQueued = false;

            for(int i = 0; i < 14; ++i) {
               if (this.releaseQueued[i]) {
                  releaseKey(this.keySlots[i][4]);
                  // Also drops the pointer state, so the hit tests below see no pointer this
                  // update, along with any event recorded since the last one.
                  pointerState = -1;
                  this.releaseQueued[i] = false;
               }
            }
         }

         int state = GameScreen.currentState;
         int choiceDialog = GameScreen.dialogShown ? 1 : 0;
         int val = -1;
         // The first update always rebuilds, because lastChoiceDialog starts at -1 and choiceDialog is
         // only ever 0 or 1.
         this.stateChanged = state != this.lastState || val != this.lastValue || choiceDialog != this.lastChoiceDialog;
         this.lastState = state;
         this.lastChoiceDialog = choiceDialog;
         this.lastValue = val;
         // Rebuild: every slot loses its position, state, mode and delay, but index 4, the key
         // code, is kept. Cells and regions are emptied, BaseCanvas.resetKeys runs and both icons
         // are hidden before the new state's setup places its own targets.
         if (this.stateChanged) {
            this.resetPointer();
            this.clearCells();

            for(int i = 0; i < this.keySlots.length; ++i) {
               for(int j = 0; j < this.keySlots[i].length; ++j) {
                  if (j != 4) {
                     this.keySlots[i][j] = 0;
                  }
               }
            }

            this.regionCount = 0;
            BaseCanvas.resetKeys();
            this.setIconFlags(false, false);

            for(int i = 0; i < this.keySlots.length; ++i) {
               this.resetSlot(i);
            }

            joystickActive = false;
         }

         // Each case builds its targets only when stateChanged is set and runs its hit tests on
         // every update. It then ends with the shared tail that hands left-behind or released
         // regions to releaseHold.
         switch(state) {
         case 3:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               if (GameScreen.dialogShown) {
                  GameScreen.dialogChoice = -1;
                  int buttonWidth = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(0, 0));
                  int buttonHeight = GameScreen.sprites[9].frameHeight(GameScreen.sprites[9].frameIndex(0, 0));
                  // Two dialog buttons side by side. With 100-wide buttons, the first sits at x
                  // 210 (320 - 110) and the second at 320, both centred on y 191. resolveCellHit
                  // maps cell 0 to choice 1 and the other to 0.
                  this.addButtonRow(2, 320 - (buttonWidth + 10), 191 - (buttonHeight >> 1), buttonWidth, buttonHeight, buttonWidth + 10, 0, 53);
                  this.pendingDelay = 4;
               } else {
                  // Without a dialog, slot 5 (key 53) covers the whole screen in mode 1, so a
                  // release anywhere sends it.
                  this.setSlotDefault(5, 0, 0, 640, 360);
               }

               this.setIconFlags(false, false);
               this.placeSoftKeys();
            }

            if (GameScreen.dialogShown) {
               this.resolveCellHit();
            } else {
               this.resolveSlotHit();
            }

            // When the region under the pointer changes, the one left behind gets its release
            // handling. hitRegion only changes in states that call processTouch.
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 4:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               this.setSlotDefault(5, 0, 0, 640, 360);
               this.setIconFlags(false, false);
               this.placeSoftKeys();
            }

            this.resolveSlotHit();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 6:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               int buttonWidth;
               int buttonHeight;
               if (GameScreen.dialogShown) {
                  buttonWidth = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(0, 0));
                  buttonHeight = GameScreen.sprites[9].frameHeight(GameScreen.sprites[9].frameIndex(0, 0));
                  GameScreen.dialogChoice = -1;
                  this.addButtonRow(2, 320 - (buttonWidth + 10), 191 - (buttonHeight >> 1), buttonWidth, buttonHeight, buttonWidth + 10, 0, 53);
               } else {
                  // A list gets one cell per command item. Items use the odd layout indices 1, 3,
                  // 5 and so on, from layout 5 when Flags.isExtended is set and layout 4
                  // otherwise.
                  CommandQueue.selected = -1;
                  int itemCount = CommandQueue.itemCount;
                  this.clearCells();

                  for(int row = 0; row < itemCount; ++row) {
                     int layout;
                     if (Flags.isExtended()) {
                        layout = 5;
                     } else {
                        layout = 4;
                     }

                     this.addCell(CommandQueue.itemX(layout, (row << 1) + 1), CommandQueue.itemY(layout, (row << 1) + 1), CommandQueue.itemWidth(layout, (row << 1) + 1), CommandQueue.itemHeight(layout, (row << 1) + 1), 53);
                  }

                  this.lastCell = -1;
                  // Extra cells follow the items and take the next positions. The two zero-size
                  // ones can never match, because the test needs px >= x and px < x + 0.
                  this.addCell(0, 360, 0, 0, 53);
                  this.addCell(10, 360, 0, 0, 53);
                  if (Flags.isExtended()) {
                     this.addCell(0, 0, 100, 50, 53);
                  }
               }

               // Set after the cells are added, because clearCells zeroes it. Confirmed list cells
               // then fire key 53 four updates later.
               this.pendingDelay = 4;
               this.setIconFlags(false, false);
               this.placeSoftKeys();
            }

            this.resolveCellHit();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 7:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               // Region 990 covers the item strip. processTouch tracks drags in it, and the check
               // below turns a long horizontal drag into a key.
               this.addTouchRegion(990, 45, 20, 550, 282);
               this.pendingDelay = 4;
               this.setIconFlags(true, true);
               // setSlotDelay stores a delay of 4 in each slot, so taps on slots 13, 5, 4 and 6
               // fire through the deferred path instead of at once.
               this.setSlotDelay(13, 4);
               this.setSlotDelay(5, 4);
               this.setSlotDelay(4, 4);
               this.setSlotDelay(6, 4);
               this.placeSoftKeys();
            }

            // The arrow slots are placed again on every update from the current frames of sprite
            // sheet 9.
            int leftArrowWidth = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(10, 0));
            int leftArrowHeight = GameScreen.sprites[9].frameHeight(GameScreen.sprites[9].frameIndex(10, 0));
            this.setSlotDefault(4, 45 - leftArrowHeight, 151, leftArrowHeight, leftArrowWidth);
            int rightArrowWidth = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(9, 0));
            this.setSlotDefault(6, 595, 151, GameScreen.sprites[9].frameHeight(GameScreen.sprites[9].frameIndex(9, 0)), rightArrowWidth);
            // Slot 5 is sized to frame 0 of sprite sheet 11 at (53, 155).
            this.setSlotDefault(5, 53, 155, GameScreen.sprites[11].frameWidth(GameScreen.sprites[11].frameIndex(0, 0)), GameScreen.sprites[11].frameHeight(GameScreen.sprites[11].frameIndex(0, 0)));
            this.resolveSlotHit();
            this.resolveCellHit();
            this.processTouch();
            // A drag of more than 137 to the left presses 54, and one to the right presses 52;
            // -9999 means no drag. For example, an anchor at x 400 and a pointer at x 250 give
            // -150, which presses 54.
            if (this.dragDeltaX < -137 && this.dragDeltaX != -9999) {
               this.pressKey(54);
            } else if (this.dragDeltaX > 137 && this.dragDeltaX != -9999) {
               this.pressKey(52);
            }

            // Both drag keys go up once the pointer is released or gone.
            if (pointerState == 1 || pointerState == -1) {
               releaseKey(54);
               releaseKey(52);
            }

            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 8:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               int buttonWidth = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(0, 0));
               int buttonHeight = GameScreen.sprites[9].frameHeight(GameScreen.sprites[9].frameIndex(0, 0));
               int count;
               if (GameScreen.dialogShown) {
                  GameScreen.dialogChoice = -1;
                  this.addButtonRow(2, 320 - (buttonWidth + 10), 191 - (buttonHeight >> 1), buttonWidth, buttonHeight, buttonWidth + 10, 0, 53);
               } else {
                  CommandQueue.selected = -1;
                  count = GameScreen.optionsMenuIds.length;
                  // Without saved progress, the last options entry gets no cell.
                  if (!GameScreen.hasProgress) {
                     --count;
                  }

                  this.addItemRow(count, 19, 9, 53);
                  this.setIconFlags(false, true);
                  this.setSlotDelay(13, 4);
               }

               this.pendingDelay = 4;
               this.placeSoftKeys();
            }

            // Once a dialog with no text id is up, a full-screen slot 5 is added unless it is
            // already enabled, so a release anywhere sends 53.
            if (GameScreen.dialogShown && GameScreen.dialogTextId == -1 && !this.isSlotEnabled(5)) {
               this.setSlotDefault(5, 0, 0, 640, 360);
            }

            this.resolveSlotHit();
            this.resolveCellHit();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 10:
         case 14:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               this.addItemRow(GameScreen.subMenuIds.length, 21, 9, 53);
               this.pendingDelay = 4;
               this.setIconFlags(false, false);
               this.setSlotDelay(13, 4);
               this.placeSoftKeys();
            }

            this.resolveSlotHit();
            this.resolveCellHit();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 11:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               int count = GameScreen.modeMenuIds.length;
               // The last mode entry gets a cell only once the ending has been shown.
               if (!GameScreen.endingShown) {
                  count = GameScreen.modeMenuIds.length - 1;
               }

               this.addItemRow(count, 20, 9, 53);
               this.pendingDelay = 4;
               this.setIconFlags(false, true);
               this.setSlotDelay(13, 4);
               this.placeSoftKeys();
            }

            this.resolveSlotHit();
            this.resolveCellHit();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 12:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               int buttonWidth = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(0, 0));
               int buttonHeight = GameScreen.sprites[9].frameHeight(GameScreen.sprites[9].frameIndex(0, 0));
               // The centres of layout 6 items 1 and 3 give the first button's centre and the
               // vertical step between stacked buttons.
               int firstCenterY = CommandQueue.centerY(6, 1);
               int centerX = CommandQueue.centerX(6, 1);
               int stepY = CommandQueue.centerY(6, 3) - firstCenterY;
               int count;
               if (GameScreen.dialogShown) {
                  GameScreen.dialogChoice = -1;
                  this.addButtonRow(2, 320 - (buttonWidth + 10), 191 - (buttonHeight >> 1), buttonWidth, buttonHeight, buttonWidth + 10, 0, 53);
               } else {
                  CommandQueue.selected = -1;
                  // At most three entries get buttons, stacked stepY apart.
                  count = GameScreen.pauseMenuIds.length < 3 ? GameScreen.pauseMenuIds.length : 3;
                  this.addButtonRow(count, 320 - (buttonWidth >> 1) + 7, firstCenterY - (buttonHeight >> 1), buttonWidth, buttonHeight, 0, stepY, 53);
               }

               if (!GameScreen.dialogShown) {
                  int arrowWidth = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(11, 0));
                  int arrowHeight = GameScreen.sprites[9].frameHeight(GameScreen.sprites[9].frameIndex(11, 0));
                  int arrowX = centerX - (arrowWidth >> 1);
                  int upArrowY = firstCenterY - (arrowHeight << 1);
                  // For example, firstCenterY 120, buttonHeight 40, stepY 50 and an arrow height
                  // of 20 put the up arrow at y 80 (120 - 40) and the down arrow at 270 (120 + 80
                  // + 50 + 20).
                  int downArrowY = firstCenterY + buttonHeight * 2 + stepY + (buttonHeight >> 1);
                  // Slots 2 and 8, with key codes 50 and 56, become the up and down arrows.
                  this.setSlotDefault(2, arrowX, upArrowY, arrowWidth, arrowHeight);
                  this.setSlotDefault(8, arrowX, downArrowY, arrowWidth, arrowHeight);
               }

               this.pendingDelay = 4;
               this.setIconFlags(false, false);
               this.placeSoftKeys();
            }

            this.resolveSlotHit();
            this.resolveCellHit();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 13:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               CommandQueue.selected = -1;
               // This list has cells for two fewer entries than the full options list.
               this.addItemRow(GameScreen.optionsMenuIds.length - 2, 19, 9, 53);
               this.setIconFlags(false, true);
               this.setSlotDelay(13, 4);
               this.pendingDelay = 4;
               this.placeSoftKeys();
            }

            this.resolveSlotHit();
            this.resolveCellHit();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 15:
         case 16:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               // The help pages draw the left arrow (anim 10) ending at x 50 and the right one
               // (anim 9) from x 590, both from y 180; both slots take the left arrow's size.
               int aw = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(10, 0));
               int ah = GameScreen.sprites[9].frameHeight(GameScreen.sprites[9].frameIndex(10, 0));
               this.setSlotDefault(4, 50 - aw, 180, aw, ah);
               this.setSlotDefault(6, 590, 180, aw, ah);
               this.setIconFlags(false, true);
               this.setSlotDelay(13, 4);
               this.placeSoftKeys();
            }

            this.resolveSlotHit();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 17:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               this.dragDeltaX = this.dragDeltaY = -9999;
               joystickActive = false;
               hoveredKey = -1;
               heldKey = -1;
               holdMode = 0;
               toggleLatched = false;
               // Region 10000 is the joystick pad, 230 units square from (-10, 142). Its centre,
               // (105, 257), is the point computeSectorKey measures from.
               this.addTouchRegion(10000, -10, 142, 230, 230);
               if (GameScreen.isLevelFour()) {
                  joystickActive = false;
               } else {
                  joystickActive = true;
               }

               // The second setSlot call overwrites the first, leaving slot 5 as a 90-unit mode 0
               // action button at (455, 255). Mode 0 holds key 53 down while touched.
               this.setSlot(5, 0, 0, 640, 360, 2);
               this.setSlot(5, 455, 255, 90, 90, 0);
               if (GameScreen.isLevelFour()) {
                  this.addTouchRegion(991, 0, 0, 640, 360);
               }

               // The small top-left left icon is used on this screen.
               this.compactLayout = true;
               this.setIconFlags(true, true);
               this.setSlotDelay(13, 4);
               this.setSlotDelay(12, 4);
               this.placeSoftKeys();
            }

            int progressResult = GameScreen.updateProgress(16416, 0, 100, 15);
            // During hero actions 56 or 66 with a progress result of 2, the action button switches
            // to mode 2 and fires on touch-down instead of being held.
            if ((GameScreen.hero.action == 56 || GameScreen.hero.action == 66) && progressResult == 2) {
               this.setSlot(5, 455, 255, 90, 90, 2);
            } else {
               // While slot symbols show, the button stays only when the first symbol is 5;
               // without slot symbols it is always placed.
               if (GameScreen.slotsActive && GameScreen.slotSymbols[0] == 5) {
                  this.setSlot(5, 455, 255, 90, 90, 0);
               } else if (!GameScreen.slotsActive) {
                  this.setSlot(5, 455, 255, 90, 90, 0);
               } else if (GameScreen.slotsActive && GameScreen.slotSymbols[0] != 5) {
                  this.resetSlot(5);
               }
            }

            // These two checks run after the block above, so on level four they remove the button
            // whenever the hero can't act or any dialog exists.
            if (GameScreen.isLevelFour() && !GameScreen.hero.canAct) {
               this.resetSlot(5);
            }

            if (GameScreen.isLevelFour() && GameScreen.dialog != null) {
               this.resetSlot(5);
            }

            // Only applies while hero flag bit 65536 is clear.
            if ((GameScreen.autoMode || GameScreen.dialog != null) && (GameScreen.hero.flags & 65536) == 0) {
               if (GameScreen.slotsActive) {
                  if (Actor2.showActionButton) {
                     this.setSlot(5, 455, 255, 90, 90, 0);
                     this.resetSlot(13);
                  }
               } else if (GameScreen.dialog != null && GameScreen.dialog.isActive() && GameScreen.dialog.isKeyDriven() || GameScreen.promptCursor != null) {
                  this.setSlot(5, 0, 0, 640, 360, 2);
               }
            }

            // Slot 13 goes bottom-right for a skippable event, top-right for a top button, or
            // mid-right for a bubble while the hero can act. An inactive dialog removes slot 5
            // instead, leaving slot 13 where placeSoftKeys put it; otherwise slot 13 is removed.
            if (GameScreen.activeEvent != null && GameScreen.activeEvent.skippable && GameScreen.currentState == 17) {
               if (GameScreen.currentState == 17) {
                  this.setSlotDefault(13, 560, 307, 80, 53);
               }
            } else if (GameScreen.hero.hasTopButton()) {
               this.setSlotDefault(13, 569, 0, 100, 53);
            } else if (GameScreen.hero.showBubble && !Actor2.hideBackButton) {
               if (GameScreen.hero.canAct) {
                  this.setSlotDefault(13, 570, 234, 50, 50);
               } else {
                  this.resetSlot(13);
               }
            } else if (GameScreen.dialog != null && !GameScreen.dialog.isActive()) {
               this.resetSlot(5);
            } else {
               this.resetSlot(13);
            }

            // Slots 11 and 0 can both sit at (550, 275), where the HUD draws the '*' button while
            // Actor.gameOpen and icon 26 while Actor.flag; slots are tested from the highest
            // index, so slot 11 takes the touch.
            if (Actor.gameOpen && !GameScreen.finished) {
               this.setSlotDefault(11, 550, 275, 70, 70);
            } else {
               this.resetSlot(11);
            }

            // Actor.flag wins over the counter condition, which wins over showZeroOnAction.
            if (Actor.flag) {
               this.setSlotDefault(0, 550, 275, 70, 70);
            } else if (GameScreen.hero.params[21] >= 10 && GameScreen.hero.action != 9 && !Actor2.textEnd && !GameScreen.isLevelFour() && GameScreen.activeEvent == null && !GameScreen.hasLoaded) {
               this.setSlotDefault(0, 570, 122, 50, 50);
            } else if (Actor2.showZeroOnAction) {
               this.setSlotDefault(0, 455, 255, 90, 90);
            } else {
               this.resetSlot(0);
            }

            // Slots resolve first, so the direction grid in processTouch can see held slots
            // through isSlotHeld. updateHold runs again after the switch while joystickActive;
            // that second run finds heldKey already equal to hoveredKey and sends nothing more.
            this.resolveSlotHit();
            this.processTouch();
            this.updateHold();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 18:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               // Region 995 covers the whole screen and is used only for vertical drags.
               this.addTouchRegion(995, 0, 0, 640, 360);
               if (GameScreen.flipPending) {
                  this.setIconFlags(true, false);
               } else {
                  this.setIconFlags(false, true);
               }

               this.setSlotDelay(13, 4);
               this.placeSoftKeys();
            }

            this.resolveSlotHit();
            this.processTouch();
            // Dragging up sets draggingUp and dragging down sets draggingDown; the -9999 no-drag
            // sentinel is excluded.
            if (this.dragDeltaY < 0 && this.dragDeltaY != -9999) {
               GameScreen.draggingUp = true;
            } else {
               GameScreen.draggingUp = false;
            }

            if (this.dragDeltaY > 0 && this.dragDeltaY != -9999) {
               GameScreen.draggingDown = true;
            } else {
               GameScreen.draggingDown = false;
            }

            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 20:
         case 21:
         case 25:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               this.compactLayout = false;
               this.setIconFlags(true, true);
               this.setSlotDelay(12, 4);
               // Slot 13 gets the delay only in state 20; in states 21 and 25 it fires at once.
               if (state == 20) {
                  this.setSlotDelay(13, 4);
               }

               this.placeSoftKeys();
            }

            this.resolveSlotHit();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 22:
         case 23:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               // One cell per sound menu entry, from layout 22.
               this.addItemRow(GameScreen.soundMenuIds.length, 22, 9, 53);
               this.pendingDelay = 4;
               this.setIconFlags(false, true);
               this.setSlotDelay(13, 4);
               this.placeSoftKeys();
            }

            this.resolveSlotHit();
            this.resolveCellHit();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 24:
         case 27:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               // A full-screen mode 1 slot 5, so a release anywhere sends 53.
               this.setSlotDefault(5, 0, 0, 640, 360);
               this.setIconFlags(false, false);
               this.placeSoftKeys();
            }

            this.resolveSlotHit();
            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         case 28:
            if (this.stateChanged) {
               this.sceneInitialized = false;
               // Slots placed here never fire, because this state runs no hit test.
               this.placeSoftKeys();
            }

            if (this.previousHit != this.hitRegion) {
               if (this.previousHit >= 0) {
                  this.releaseHold();
               }

               this.previousHit = this.hitRegion;
            }

            if (this.pendingRelease >= 0) {
               this.releaseHold();
               this.pendingRelease = -1;
            }
            break;
         default:
            break;
         }

         // Lets the joystick follow the pointer in any state while it is active, not only in state
         // 17.
         if (joystickActive) {
            this.updateHold();
         }

         // pressCount must reset every update: resolveSlotHit reads it as the number of presses
         // since the last update.
         this.pressCount = 0;
         this.releaseCount = 0;
      }

   }

   /**
    * Marks the first slot whose key code matches. A code that no slot carries is not queued, so
    * this path never releases it.
    */
   private void queueRelease(int keyCode) {
      for(int i = 0; i < 14; ++i) {
         if (this.keySlots[i][4] == keyCode) {
            this.anyReleaseQueued = true;
            this.releaseQueued[i] = true;
            return;
         }
      }

   }

   /**
    * States 1 (shown) and 2 (pressed) both count as enabled.
    */
   private boolean isSlotEnabled(int index) {
      return this.keySlots[index][5] > 0;
   }

   /**
    * Only the state changes; position, mode and delay stay until the next setSlot.
    */
   public final void resetSlot(int index) {
      this.keySlots[index][5] = 0;
   }

   /**
    * Enables the slot in state 1 with a hit mode. Mode 0 holds the key while the slot is touched,
    * mode 1 fires on a release inside it, and mode 2 fires on touch-down. The delay field is kept.
    */
   public final void setSlot(int index, int x, int y, int w, int h, int mode) {
      this.keySlots[index][0] = x;
      this.keySlots[index][1] = y;
      this.keySlots[index][2] = w;
      this.keySlots[index][3] = h;
      this.keySlots[index][5] = 1;
      this.keySlots[index][6] = mode;
   }

   private void setSlotDefault(int index, int x, int y, int w, int h) {
      this.setSlot(index, x, y, w, h, 1);
   }

   /**
    * Hit-tests enabled slots from the highest index down, so the last-indexed slot of any
    * overlapping pair wins. The slot under the pointer runs its mode's press or release logic; the
    * slots not under it go back to state 1.
    */
   private void resolveSlotHit() {
      int px = this.pointerX;
      int py = this.pointerY;
      if (this.heldTimer > 0) {
         --this.heldTimer;
         if (this.heldTimer == 0) {
            this.heldSlot = -1;
         }
      }

      if (pointerState != -1) {
         boolean hit = false;

         // topmost slots are checked first; only one slot can take the pointer
         for(int i = this.keySlots.length - 1; i >= 0; --i) {
            int mode = this.keySlots[i][6];
            if (this.isSlotEnabled(i)) {
               switch(mode) {
               case 0:
                  // Bounds are inclusive on all four sides, so a 640x360 slot at 0,0 takes x 0 to
                  // 640 and y 0 to 360.
                  if (!hit && px >= this.keySlots[i][0] && px <= this.keySlots[i][0] + this.keySlots[i][2] && py >= this.keySlots[i][1] && py <= this.keySlots[i][1] + this.keySlots[i][3]) {
                     hit = true;
                     if (pointerState == 1) {
                        // pressCount > 0 means the press and release both fell between the same
                        // two updates, so no press was sent yet. Press now and queue the release
                        // so the host still sees a tap. Otherwise the key went down on an earlier
                        // update and only needs releasing.
                        if (this.pressCount > 0) {
                           this.pressKey(this.keySlots[i][4]);
                           this.queueRelease(this.keySlots[i][4]);
                        } else {
                           releaseKey(this.keySlots[i][4]);
                        }

                        pointerState = -1;
                        this.keySlots[i][5] = 1;
                        this.holdSlot(i);
                        this.resetPointer();
                        break;
                     }

                     if (pointerState == 2 || pointerState == 0) {
                        // Only the first update of a hold sends the press; state 2 marks the key
                        // as down for the updates after it.
                        if (this.keySlots[i][5] != 2) {
                           this.pressKey(this.keySlots[i][4]);
                        }

                        this.holdSlot(i);
                        this.keySlots[i][5] = 2;
                        break;
                     }
                  } else {
                     // A mode 0 slot not under the pointer, or under it but below a slot already
                     // hit, has its key released on every update that has a pointer.
                     releaseKey(this.keySlots[i][4]);
                     this.keySlots[i][5] = 1;
                  }
                  break;
               case 1:
                  if (!hit && px >= this.keySlots[i][0] && px <= this.keySlots[i][0] + this.keySlots[i][2] && py >= this.keySlots[i][1] && py <= this.keySlots[i][1] + this.keySlots[i][3]) {
                     hit = true;
                     if (pointerState == 1) {
                        // With a delay, the press is deferred. update counts delayCounter down,
                        // then presses the key, resets the pointer, sets the slot back to state 1
                        // and queues the release.
                        if (this.keySlots[i][7] > 0) {
                           this.delayActive = true;
                           this.delayType = 1;
                           this.delayCounter = this.keySlots[i][7];
                           this.delayedSlot = i;
                           this.delayValue = 1;
                           this.delayFlags = 7;
                        } else {
                           this.pressKey(this.keySlots[i][4]);
                           this.resetPointer();
                           this.keySlots[i][5] = 1;
                           this.queueRelease(this.keySlots[i][4]);
                           this.holdSlot(i);
                        }
                        break;
                     }

                     // While pressed or moving inside, a mode 1 slot only shows as pressed;
                     // nothing is sent until release.
                     if (pointerState == 2 || pointerState == 0) {
                        this.holdSlot(i);
                        this.keySlots[i][5] = 2;
                        break;
                     }
                  } else {
                     this.keySlots[i][5] = 1;
                  }
                  break;
               case 2:
                  if (!hit && px >= this.keySlots[i][0] && px <= this.keySlots[i][0] + this.keySlots[i][2] && py >= this.keySlots[i][1] && py <= this.keySlots[i][1] + this.keySlots[i][3]) {
                     hit = true;
                     if (pointerState == 2) {
                        if (this.keySlots[i][7] > 0) {
                           this.delayActive = true;
                           this.delayType = 1;
                           this.delayCounter = this.keySlots[i][7];
                           this.delayedSlot = i;
                           this.delayValue = 1;
                           this.delayFlags = 7;
                        } else {
                           this.pressKey(this.keySlots[i][4]);
                           this.resetPointer();
                           this.queueRelease(this.keySlots[i][4]);
                           this.keySlots[i][5] = 1;
                        }
                     }

                     // After an immediate fire, resetPointer has made pointerState -1, so this
                     // runs only on a delayed fire or a move.
                     if (pointerState == 2 || pointerState == 0) {
                        this.holdSlot(i);
                        this.keySlots[i][5] = 2;
                        break;
                     }
                  } else {
                     this.keySlots[i][5] = 1;
                  }
                  break;
               default:
                  break;
               }
            }
         }

         // A pointer over no slot lets go of key 53 if the host still reports it down, unless the
         // joystick is hovering a key.
         if (!hit && GameScreen.isKeyDown(53) && hoveredKey == -1) {
            releaseKey(53);
         }
      }

   }

   /**
    * True while the slot is pressed (state 2), or during the one-update grace that holdSlot gives
    * a slot set back to state 1.
    */
   public final boolean isSlotHeld(int index) {
      return this.keySlots[index][5] == 2 || index == this.heldSlot && this.keySlots[index][5] == 1 && this.heldTimer > 0;
   }

   /**
    * Stores a delay of 4 in the slot's delay field, which modes 1 and 2 read when they fire.
    */
   private void setSlotDelay(int index, int ticks) {
      this.keySlots[index][7] = 4;
   }

   private void holdSlot(int index) {
      this.heldSlot = index;
      this.heldTimer = 1;
   }

   /**
    * Alternates on each update while a delay counts down, giving true on even counts. Outside a
    * delay the counter sits at -1 (at start and after a fire), and since -1 % 2 is -1, the result
    * is false.
    */
   public final boolean isBlinkPhase() {
      return this.delayCounter % 2 == 0;
   }

   /**
    * Also zeroes pendingDelay, so callers must set any delay after adding their cells.
    */
   private void clearCells() {
      this.cellCount = 0;
      this.lastCell = -1;
      this.pendingDelay = 0;
   }

   /**
    * Lays out count equal cells from (x, y), each one stepX and stepY further on, all with key 53.
    * lastCell is reset so no cell starts selected.
    */
   private void addButtonRow(int count, int x, int y, int w, int h, int stepX, int stepY, int key) {
      this.clearCells();
      int cx = x;
      int cy = y;

      for(int i = 0; i < count; ++i) {
         this.addCell(cx, cy, w, h, 53);
         cx += stepX;
         cy += stepY;
      }

      this.lastCell = -1;
   }

   /**
    * One cell per item, centred on the item's layout point and sized to frame 0 of sheet 9, as
    * the list is drawn (state 13 draws layout 19 as state 8 does, so its cells sit there too).
    */
   private void addItemRow(int count, int layout, int unused, int key) {
      this.clearCells();

      for(int i = 0; i < count; ++i) {
         short ix = CommandQueue.itemX(layout, i * 2 + 1);
         int iy = CommandQueue.itemY(layout, i * 2 + 1);
         int w = GameScreen.sprites[9].frameWidth(GameScreen.sprites[9].frameIndex(0, 0));
         int h = GameScreen.sprites[9].frameHeight(GameScreen.sprites[9].frameIndex(0, 0));
         // For example, an item point at (320, 150) with a 100x40 frame gives a cell from (270,
         // 130) to (370, 170).
         this.addCell(ix - (w >> 1), iy - (h >> 1), w, h, 53);
      }

      this.lastCell = -1;
   }

   /**
    * Cells beyond the 20th are dropped without notice.
    */
   private void addCell(int x, int y, int w, int h, int key) {
      if (this.cellCount < 20) {
         int offset = this.cellCount * 5;
         this.cells[offset] = x;
         this.cells[offset + 1] = y;
         this.cells[offset + 2] = w;
         this.cells[offset + 3] = h;
         this.cells[offset + 4] = key;
         ++this.cellCount;
      }

   }

   /**
    * Finds the first cell containing the pointer and turns its position into a selection index. A
    * press or move selects, a release on the same cell confirms and sends the cell's key, and
    * leaving all cells clears the selection once. Returns the index, or -1 when nothing was hit.
    */
   private int resolveCellHit() {
      int px = this.pointerX;
      int py = this.pointerY;
      if (pointerState == -1) {
         return -1;
      } else {
         int cell = -1;
         int base = 0;

         for(int index = 0; index < this.cellCount; ++index) {
            int cellX = this.cells[base];
            int cellY = this.cells[base + 1];
            int cellW = this.cells[base + 2];
            int cellH = this.cells[base + 3];
            base += 5;
            // Half-open bounds: left and top edges count, but right and bottom edges don't, so
            // zero-size cells never match.
            if (px >= cellX && py >= cellY && px < cellX + cellW && py < cellY + cellH) {
               if (!GameScreen.dialogShown) {
                  // List cells are offset by the scroll position. For example, scrollOffset 3 with
                  // the third cell hit (position 2) gives 5.
                  cell = CommandQueue.scrollOffset + index;
               } else {
                  cell = index;
               }
               break;
            }
         }

         if (cell >= 0) {
            switch(pointerState) {
            case 0:
            case 2:
               this.lastCell = cell;
               switch(GameScreen.currentState) {
               case 3:
                  // Cell 0 maps to dialog choice 1, and any other cell to 0.
                  GameScreen.dialogChoice = cell == 0 ? 1 : 0;
                  break;
               case 6:
               case 8:
               case 12:
                  if (GameScreen.dialogShown) {
                     GameScreen.dialogChoice = cell == 0 ? 1 : 0;
                     break;
                  }

                  CommandQueue.selected = cell;
                  break;
               case 7:
                  GameScreen.selectedItem = cell;
                  GameScreen.highlightedItem = cell;
                  break;
               default:
                  CommandQueue.selected = cell;
                  break;
               }

               cellSelected = true;
               break;
            case 1:
               // A release fires only on the cell that the press or move last selected.
               if (this.lastCell == cell) {
                  cellSelected = false;
                  switch(GameScreen.currentState) {
                  case 7:
                     GameScreen.selectedItem = cell;
                     break;
                  default:
                     CommandQueue.selected = cell;
                     break;
                  }

                  // States that set pendingDelay fire the cell's key after that many ticks instead
                  // of at once. cell may be a list index; base has passed the hit cell, so its key
                  // is at base - 1.
                  if (this.pendingDelay > 0) {
                     this.delayActive = true;
                     this.delayType = 2;
                     this.delayCounter = this.pendingDelay;
                     this.pendingKeyCode = this.cells[base - 1];
                  } else {
                     this.pressKey(this.cells[base - 1]);
                     this.queueRelease(this.cells[base - 1]);
                  }
               } else {
                  // A release on a different cell cancels without firing.
                  this.resetPointer();
               }
               break;
            default:
               break;
            }
         } else if (this.lastCell >= 0) {
            this.lastCell = cell;
            switch(GameScreen.currentState) {
            case 3:
               GameScreen.dialogChoice = -1;
               break;
            case 6:
            case 8:
            case 12:
               if (GameScreen.dialogShown) {
                  GameScreen.dialogChoice = -1;
                  break;
               }

               CommandQueue.selected = -1;
               break;
            case 7:
               GameScreen.highlightedItem = -1;
               break;
            default:
               CommandQueue.selected = -1;
               break;
            }
         }

         return cell;
      }
   }

   /**
    * Adds or updates a region by id. It reuses the entry with the same id, or else the first entry
    * whose used bit is clear, or else appends while fewer than 20 exist; with no room it stores
    * nothing. Stored entries get flags 3 (used and active, not touched), and the list is then
    * sorted by id.
    */
   private void addTouchRegion(int id, int x, int y, int w, int h) {
      int idx = -1;
      int offset = 0;

      int ri;
      for(ri = 0; ri < this.regionCount; ++ri) {
         if (this.touchRegions[offset] == id) {
            idx = ri;
            break;
         }

         offset += 6;
      }

      if (idx == -1) {
         offset = 0;

         for(ri = 0; ri < this.regionCount; ++ri) {
            if ((this.touchRegions[offset + 5] & 1) == 0) {
               idx = ri;
               break;
            }

            offset += 6;
         }
      }

      if (idx == -1 && this.regionCount < 20) {
         idx = this.regionCount;
         ++this.regionCount;
      }

      if (idx >= 0) {
         ri = idx * 6;
         this.touchRegions[ri] = id;
         this.touchRegions[ri + 1] = x;
         this.touchRegions[ri + 2] = y;
         this.touchRegions[ri + 3] = w;
         this.touchRegions[ri + 4] = h;
         this.touchRegions[ri + 5] = 3;
      }

      // keep regions sorted by id for the lookup in isJoystickTouched
      int[] swap = new int[6];

      // Exchange sort: position i ends up holding the smallest remaining id. For example, ids
      // 10000 and 991 become 991 and 10000.
      for(int i = 0; i < this.regionCount - 1; ++i) {
         int cur = i * 6;
         int other = cur + 6;

         for(int k = i + 1; k < this.regionCount; ++k) {
            if (this.touchRegions[cur] > this.touchRegions[other]) {
               System.arraycopy(this.touchRegions, cur, swap, 0, 6);
               System.arraycopy(this.touchRegions, other, this.touchRegions, cur, 6);
               System.arraycopy(swap, 0, this.touchRegions, other, 6);
            }

            other += 6;
         }
      }

   }

   /**
    * Tracks the pointer against touch regions and does nothing while none exist. With no pointer
    * it clears the touched bits; a press or move marks regions touched and runs the grid, drag and
    * long-hold logic; a release records in pendingRelease which region was let go.
    */
   private void processTouch() {
      int px = this.pointerX;
      int py = this.pointerY;
      if (this.regionCount != 0) {
         boolean hit = false;
         int offset = 0;
         this.touchX = px;
         this.touchY = py;
         // Both are recomputed on every call, so a value from the previous update never carries
         // over.
         this.hitRegion = -1;
         this.pendingRelease = -1;
         switch(pointerState) {
         case -1:
            if (GameScreen.dialog != null) {
               GameScreen.pointerIdle = true;
            }

            // lastPointerState makes the touched bits clear only on the first idle update after a
            // touch.
            if (this.lastPointerState != -1) {
               this.lastPointerState = -1;

               for(int i = 0; i < this.regionCount; ++i) {
                  this.touchRegions[offset + 5] = this.touchRegions[offset + 5] & ~4;
                  offset += 6;
               }
            }
            break;
         case 0:
         case 2:
            this.lastPointerState = pointerState;

            for(int i = 0; i < this.regionCount; ++i) {
               // Only regions with both the used (1) and the active (2) bit set take part.
               if ((this.touchRegions[offset + 5] & 1) != 0 && (this.touchRegions[offset + 5] & 2) != 0) {
                  int id = this.touchRegions[offset];
                  int rx = this.touchRegions[offset + 1];
                  int ry = this.touchRegions[offset + 2];
                  int rw = this.touchRegions[offset + 3];
                  int rh = this.touchRegions[offset + 4];
                  int key = -1;
                  if (id == 991 && !this.rotateLatched && containsPoint(px, py, rx, ry, rw, rh)) {
                     this.rotateLatched = true;
                  }

                  // full-screen region split into a 3x3 grid of direction keys
                  if (id == 991 && !this.isSlotHeld(0) && !this.isSlotHeld(11) && !this.isSlotHeld(13) && !this.isSlotHeld(12) && !this.isSlotHeld(5)) {
                     // Grid cells are 213 by 120 with strict bounds, so points on a cell border
                     // and in the centre cell (213 to 426, 120 to 240) press nothing and leave key
                     // at -1.
                     if (containsPoint(px, py, 0, 120, 213, 120)) {
                        this.pressKey(52);
                        key = 52;
                     } else if (containsPoint(px, py, 426, 120, 213, 120)) {
                        this.pressKey(54);
                        key = 54;
                     } else if (containsPoint(px, py, 213, 240, 213, 120)) {
                        this.pressKey(56);
                        key = 56;
                     } else if (containsPoint(px, py, 213, 0, 213, 120)) {
                        this.pressKey(50);
                        key = 50;
                     } else if (containsPoint(px, py, 0, 0, 213, 120)) {
                        this.pressKey(49);
                        key = 49;
                     } else if (containsPoint(px, py, 426, 0, 213, 120)) {
                        this.pressKey(51);
                        key = 51;
                     } else if (containsPoint(px, py, 0, 240, 213, 120)) {
                        this.pressKey(55);
                        key = 55;
                     } else if (containsPoint(px, py, 426, 240, 213, 120)) {
                        this.pressKey(57);
                        key = 57;
                     }

                     if (this.currentKey != key) {
                        releaseKey(49);
                        releaseKey(50);
                        releaseKey(51);
                        releaseKey(52);
                        releaseKey(54);
                        releaseKey(55);
                        releaseKey(56);
                        releaseKey(57);
                     }

                     this.currentKey = key;
                  }

                  // Only the first matching region in id order takes the pointer. The drag anchor
                  // is set on the first update of a drag, so the deltas start at 0.
                  if (!hit && containsPoint(px, py, rx, ry, rw, rh)) {
                     if (this.dragDeltaX == -9999 || this.dragDeltaY == -9999) {
                        this.anchorX = this.touchX;
                        this.anchorY = this.touchY;
                     }

                     this.dragDeltaX = this.touchX - this.anchorX;
                     this.dragDeltaY = this.touchY - this.anchorY;
                     // Touched bit 4, which isJoystickTouched reads.
                     this.touchRegions[offset + 5] |= 4;
                     hit = true;
                     this.hitRegion = i;
                     // inDeadZone is set by updateHold while the joystick sits in its dead zone.
                     // After 500 ms there, player flag bit 1 picks key 52, else 54, and the timer
                     // restarts, so the key is pressed again every 500 ms of holding.
                     if (this.inDeadZone) {
                        if (this.holdStartTime == 0L) {
                           this.holdStartTime = System.currentTimeMillis();
                        }

                        if (System.currentTimeMillis() - this.holdStartTime >= 500L && this.holdStartTime > 0L) {
                           GameScreen.longPressActive = true;
                           if ((GameScreen.hero.flags & Actor.LEFT) != 0) {
                              this.pressKey(52);
                              GameScreen.longPressLeft = true;
                           } else {
                              this.pressKey(54);
                              GameScreen.longPressRight = true;
                           }

                           this.holdStartTime = 0L;
                        }
                     } else if (!GameScreen.longPressLeft && !GameScreen.longPressRight || !GameScreen.longPressActive) {
                        this.holdStartTime = 0L;
                     } else {
                        releaseKey(52);
                        releaseKey(54);
                        GameScreen.longPressLeft = false;
                        GameScreen.longPressRight = false;
                        GameScreen.longPressActive = false;
                        this.holdStartTime = 0L;
                     }
                  } else {
                     this.touchRegions[offset + 5] = this.touchRegions[offset + 5] & ~4;
                  }
               }

               offset += 6;
            }
            break;
         case 1:
            if (GameScreen.dialog != null) {
               GameScreen.pointerIdle = true;
            }

            // A release ends any drag, so the next touch sets a fresh anchor.
            this.dragDeltaX = this.dragDeltaY = -9999;
            this.lastPointerState = pointerState;

            for(int i = 0; i < this.regionCount; ++i) {
               // pendingRelease < 0 keeps only the first region in id order that contains the
               // release point.
               if (this.pendingRelease < 0 && (this.touchRegions[offset + 5] & 1) != 0 && (this.touchRegions[offset + 5] & 2) != 0) {
                  int rx = this.touchRegions[offset + 1];
                  int ry = this.touchRegions[offset + 2];
                  int rw = this.touchRegions[offset + 3];
                  int rh = this.touchRegions[offset + 4];
                  if (containsPoint(px, py, rx, ry, rw, rh)) {
                     this.pendingRelease = this.touchRegions[offset];
                     this.tickCount = 0;
                     if (this.pendingRelease == 991) {
                        this.rotateLatched = false;
                     }

                     // A release in the dead zone lets go of whichever long-press key the hero's
                     // LEFT flag would have picked.
                     if (this.inDeadZone) {
                        if ((GameScreen.hero.flags & Actor.LEFT) != 0) {
                           releaseKey(52);
                        } else {
                           releaseKey(54);
                        }

                        GameScreen.longPressLeft = false;
                        GameScreen.longPressRight = false;
                        GameScreen.longPressActive = false;
                     }
                  }
               }

               this.holdStartTime = 0L;
               this.touchRegions[offset + 5] = this.touchRegions[offset + 5] & ~4;
               offset += 6;
            }

            if (this.pendingRelease >= 0) {
               this.resetPointer();
            }

            // On level four a release lets go of all eight grid direction keys.
            if (GameScreen.isLevelFour()) {
               releaseKey(49);
               releaseKey(50);
               releaseKey(51);
               releaseKey(52);
               releaseKey(54);
               releaseKey(55);
               releaseKey(56);
               releaseKey(57);
            }
            break;
         default:
            break;
         }

         ++this.tickCount;
      }

   }

   /**
    * Binary search over regions sorted by id, an order that addTouchRegion keeps, followed by a
    * test of the touched bit. For example, with ids 991 and 10000, the first mid is 1, which
    * matches 10000 at once.
    */
   public final boolean isJoystickTouched(int id) {
      // the lookup always targets the joystick region 10000
      int joystickId = 10000;
      int left = 0;
      int right = this.regionCount;

      int mid;
      int regionId;
      while(true) {
         if (right <= left) {
            mid = -1;
            break;
         }

         mid = left + (right - left >> 1);
         regionId = this.touchRegions[mid * 6];
         if (joystickId > regionId) {
            left = mid + 1;
         } else {
            if (joystickId >= regionId) {
               break;
            }

            right = mid;
         }
      }

      if (mid >= 0 && (this.touchRegions[mid * 6 + 5] & 4) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Applies the flags from setIconFlags. Slot 12 goes bottom-left at 80x53, or top-left at 60x40
    * in the compact layout. Slot 13 goes bottom-right at 80x53, except in state 17, which places
    * slot 13 itself on every update.
    */
   private void placeSoftKeys() {
      if (!this.compactLayout) {
         if (this.showLeftIcon) {
            this.setSlotDefault(12, 0, 307, 80, 53);
         } else {
            this.resetSlot(12);
         }
      } else if (this.showLeftIcon) {
         this.setSlotDefault(12, 0, 58, 60, 40);
      } else {
         this.resetSlot(12);
         this.compactLayout = false;
      }

      if (this.showRightIcon) {
         if (GameScreen.currentState != 17) {
            this.setSlotDefault(13, 560, 307, 80, 53);
         }
      } else {
         this.resetSlot(13);
      }

   }

   /**
    * Only stores the flags; they take effect at the next placeSoftKeys, so each setup calls
    * this first.
    */
   private void setIconFlags(boolean left, boolean right) {
      this.showLeftIcon = left;
      this.showRightIcon = right;
   }

   /**
    * Strict on all sides, so a point on an edge is outside, unlike slots (inclusive) and cells
    * (half-open).
    */
   private static boolean containsPoint(int px, int py, int rx, int ry, int rw, int rh) {
      return px > rx && py > ry && px < rx + rw && py < ry + rh;
   }

   /**
    * While the joystick pad is touched, keeps at most one direction key down: on a sector change
    * it releases the old key and presses the new one. In the dead zone nothing is held, and
    * inDeadZone lets processTouch time a long hold. When the pad is untouched, every joystick and
    * long-press key is released.
    */
   private void updateHold() {
      if (!joystickActive) {
         return;
      }
      if (joystickActive && holdMode == 0) {
         if (this.isJoystickTouched(10000)) {
            hoveredKey = this.computeSectorKey();
            // computeSectorKey returns -9999 in the dead zone, which also counts as no key, since
            // it is below 0.
            this.inDeadZone = hoveredKey == -9999;
            if (heldKey != hoveredKey) {
               if (heldKey >= 0) {
                  releaseKey(heldKey);
                  heldKey = -1;
               }

               if (heldKey == -1) {
                  if (hoveredKey >= 0) {
                     heldKey = hoveredKey;
                     this.pressKey(hoveredKey);
                  }
               } else if (hoveredKey >= 0) {
                  heldKey = hoveredKey;
                  this.pressKey(hoveredKey);
               }
            }
         } else {
            if (hoveredKey >= 0) {
               releaseKey(hoveredKey);
            }

            if (heldKey >= 0) {
               releaseKey(heldKey);
            }

            hoveredKey = -1;
            heldKey = -1;
            if ((GameScreen.longPressLeft || GameScreen.longPressRight) && GameScreen.longPressActive) {
               releaseKey(52);
               releaseKey(54);
               GameScreen.longPressLeft = false;
               GameScreen.longPressRight = false;
               GameScreen.longPressActive = false;
               this.holdStartTime = 0L;
            }
         }
      }

   }

   /**
    * Called when the region under the pointer changes or a release lands in a region. With
    * holdMode non-zero it taps the key for the last touch point and queues its release. It does
    * nothing while the joystick is inactive.
    */
   private void releaseHold() {
      if (!joystickActive) {
         return;
      }
      if (joystickActive && holdMode != 0) {
         hoveredKey = this.computeSectorKey();
         if (hoveredKey >= 0) {
            this.pressKey(hoveredKey);
            this.queueRelease(hoveredKey);
         }
      }

      hoveredKey = -1;
   }

   // maps the touch position around the joystick centre (105, 257) to a direction key
   public final int computeSectorKey() {
      // For example, a touch at (205, 297) gives dx 100 and dy 40.
      int dy = this.touchY - 257;
      int dx = this.touchX - 105;
      int sector = 0;
      // Each quadrant is rotated or mirrored onto dx >= 0, dy >= 0 and given its group offset in
      // sectorKeys, so one slope test serves all four.
      if (dx < 0 && dy < 0) {
         sector = 6;
         dx = -dx;
         dy = -dy;
      } else if (dx < 0) {
         sector = 3;
         int swap = -dx;
         dx = dy;
         dy = swap;
      } else if (dy < 0) {
         sector = 9;
         int swap = -dy;
         dy = dx;
         dx = swap;
      }

      // The dead zone is a square 20 units each side of the centre, taken after folding.
      if (dx < 20 && dy < 20) {
         return -9999;
      } else if (dx != 0) {
         // slopeSquared is (dy/dx)^2 * 256. Up to 54 (a ratio of about 0.46) picks the shallow
         // key, and up to 1200 (about 2.17) the diagonal. For the example above: slope = 10240 /
         // 100 = 102 and 102 * 102 >> 8 = 40, so the key is sectorKeys[0], 54.
         int slope = (dy << 8) / dx;
         int slopeSquared = slope * slope >> 8;
         if (slopeSquared <= 54) {
            return sectorKeys[sector];
         }

         if (slopeSquared <= 1200) {
            return sectorKeys[sector + 1];
         }

         return sectorKeys[sector + 2];
      } else {
         return sectorKeys[sector + 2];
      }
   }

   /**
    * Numbers the eight direction keys 1 to 8 in ascending key order; the dead zone and no key both
    * give 0.
    */
   public static int hoveredDirection() {
      switch(hoveredKey) {
      case 49:
         return 1;
      case 50:
         return 2;
      case 51:
         return 3;
      case 52:
         return 4;
      case 54:
         return 5;
      case 55:
         return 6;
      case 56:
         return 7;
      case 57:
         return 8;
      default:
         return 0;
      }
   }

   private static int[] makePair(int x, int y) {
      return new int[]{x, y};
   }

   /**
    * Releasing the previous key first keeps at most one key down through this path. Pressing the
    * same key again just repeats keyPressed.
    */
   private void pressKey(int keyCode) {
      if (this.currentKey != keyCode) {
         releaseKey(this.currentKey);
      }

      this.currentKey = keyCode;
      host.keyPressed(keyCode);
      if (GameScreen.pointerIdle) {
         GameScreen.pointerIdle = false;
      }

   }

   private static void releaseKey(int keyCode) {
      host.keyReleased(keyCode);
      if (GameScreen.pointerIdle) {
         GameScreen.pointerIdle = false;
      }

   }

   /**
    * Private so that only getInstance creates it; the host goes into a static field shared by the
    * static releaseKey.
    */
   private KeyMapper(GameScreen screen) {
      host = screen;
      this.pointerX = -9999;
      this.pointerY = -9999;
   }

   /**
    * Creates the instance on the first call. Later calls return it and ignore screen, so the host
    * is fixed by the first call.
    */
   public static KeyMapper getInstance(GameScreen screen) {
      if (instance == null) {
         instance = new KeyMapper(screen);
      }

      return instance;
   }

   /**
    * Reads the static state set by the pointer callbacks and cleared by resetPointer.
    */
   public static boolean isPressing() {
      return pointerState == 2;
   }

   public static boolean isMoving() {
      return pointerState == 0;
   }
}
