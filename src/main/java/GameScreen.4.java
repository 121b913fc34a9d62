import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements GameInterface
{
	static boolean running = true;
	static Actor2 player;
	static int tickCount;
	public static ItemActor itemActor;
	public static Actor focusActor;
	public static Dialog dialog;
	public static int currentState;
	private static int lastState;
	// Hit boxes: {x, y, right, bottom, value}
	public static int[][] cellPixels = new int[20][];
	public static int hitBoxCount;
	private static Image backdrop = null;
	public static Image[] images;
	public static Sprite[] sprites;
	public static Sprite[] frames;
	private static String currentText;
	private static int phase;
	private static long lastTick;
	private static short[] textLayout;
	private static boolean introDone2;
	private static int subState2;
	private static int animDelay;
	private static int loadStep;
	private static boolean loaded;
	// Each entry: {frame index, module, resource index}
	private static int[][] spriteMap = { { 0, 0, 0 }, { 0, 1, 1 }, { 0, 2, 2 }, { 0, 3, 3 }, { 22, 0, 4 }, { 22, 1, 5 }, { 32, 0, 6 },
			{ 1, 0, 7 }, { 1, 1, 8 }, { 17, 0, 10 }, { 36, 0, 9 } };
	private static int savedTileX;
	private static int lastSelection;
	private static boolean wasPressed;
	public static int currentLevel;
	public static final int[] levelTable;
	public static boolean ready;
	private static int textState;
	public static int currentScreenId;
	private static String rawText;
	public static int textParam;
	private static boolean textFlag;
	private static int lineCount;
	private static int lastLevelCode;
	private static int subState;
	private static int animCounter;
	private static Cursor overlayAnim;
	private static boolean isDirty;
	private static boolean bonusReady;
	private static Cursor hudLeft;
	private static Cursor hudRight;
	public static int stageCounter;
	private static int[] hitCounts;
	private static int[] hitFlags;
	private static int[] hitTimers;
	public static int stageIndex;
	public static int[] mapInfo;
	private static byte[] mapData;
	private static byte[] actorData;
	private static Sprite[] layerSprites;
	public static final int[] stageTypes;
	private static int[] stageValues;
	private static String[] stagePaths;
	static int pendingKey;
	private static int actorSlots;
	public static int coinCount;
	public static ActiveEvent activeEvent;
	public static int coinCount2;
	static Cursor cursorSprite;
	private static Image overlayImage;
	private static byte[] soundData;
	private static int[] soundSizes;
	public static KeyMapper input;
	private static String currentPack;
	// Resource indices per pack whose images are not built when loaded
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

	// Runs one step of the menu load (0), stage load (1) or stage unload (2) sequence.
	private static void runLoadStep() {
		try {
			if (GameScreen.subState2 == 0) {
				switch (GameScreen.loadStep) {
				case 0:
					BaseCanvas.openIndexedPack(new StringBuffer().append("/").append(BaseCanvas.getPackPrefix(0)).toString(), 0);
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
					GameScreen.soundData = (byte[]) BaseCanvas.loadObject(2);
					GameScreen.soundSizes = (int[]) BaseCanvas.loadObject(7);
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
			} else if (GameScreen.subState2 == 1) {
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
						GameScreen.overlayAnim = null;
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
						GameScreen.hudLeft = null;
						GameScreen.hudRight = null;
					}
					GameScreen.overlayImage = null;
					releaseStageAssets();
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
					openStagePack(new StringBuffer().append("/").append(BaseCanvas.getPackPrefix(0)).toString(), 1 + GameScreen.stageIndex);
					break;
				case 3:
					// Each stage has two paths: entry stageIndex*2 holds layer graphics (opened
					// here) and the next entry holds map data (opened at step 6); stage 3 uses
					// entries 6 and 7.
					BaseCanvas.openPack(GameScreen.stagePaths[GameScreen.stageIndex << 1]);
					GameScreen.currentPack = GameScreen.stagePaths[GameScreen.stageIndex << 1];
					break;
				case 4:
					if (GameScreen.layerSprites != null) {
						GameScreen.layerSprites = null;
					}
					// Layer 0 exists only on multi-layer stages and layer 2 is skipped on short
					// stages.
					GameScreen.layerSprites = new Sprite[4];
					if (!isSingleLayerStage(GameScreen.stageTypes[GameScreen.stageIndex])) {
						GameScreen.layerSprites[0] = new Sprite();
					}
					GameScreen.layerSprites[1] = new Sprite();
					if (!isShortStage()) {
						GameScreen.layerSprites[2] = new Sprite();
					}
					if (!isSingleLayerStage(GameScreen.stageTypes[GameScreen.stageIndex])) {
						GameScreen.layerSprites[0] = loadSprite(0, 1, true, true);
						GameScreen.layerSprites[1] = loadSprite(1, 1, true, true);
						if (!isShortStage()) {
							GameScreen.layerSprites[2] = loadSprite(2, 1, true, true);
						}
					} else {
						// Single-layer stages of type 1 take their layers from resources 1 and 2;
						// other single-layer types use 0 and 1.
						if (GameScreen.stageTypes[GameScreen.stageIndex] == 1) {
							GameScreen.layerSprites[1] = loadSprite(1, 1, true, true);
						} else {
							GameScreen.layerSprites[1] = loadSprite(0, 1, true, true);
						}
						if (!isShortStage()) {
							if (GameScreen.stageTypes[GameScreen.stageIndex] == 1) {
								GameScreen.layerSprites[2] = loadSprite(2, 1, true, true);
							} else {
								GameScreen.layerSprites[2] = loadSprite(1, 1, true, true);
							}
						}
					}
					GameScreen.loadStep++;
					return;
				case 5:
					BaseCanvas.closePack();
					break;
				case 6:
					BaseCanvas.openPack(GameScreen.stagePaths[(GameScreen.stageIndex << 1) + 1]);
					GameScreen.currentPack = GameScreen.stagePaths[(GameScreen.stageIndex << 1) + 1];
					if (GameScreen.mapInfo != null) {
						GameScreen.mapInfo = null;
					}
					if (GameScreen.actorData != null) {
						GameScreen.actorData = null;
					}
					// A fresh array zeroes every entry, so mapInfo[5] and [6] stay 0 on
					// single-layer stages, where step 7 does not set them.
					GameScreen.mapInfo = new int[11];
					// The 640x360 view and 30-pixel cells match the divisions and scroll limits
					// computed at step 7.
					Cursor.setViewport(640, 360, 30, 30);
					setCameraMode(0);
					GameScreen.actorData = BaseCanvas.loadBytes(0);
					applyStageData(BaseCanvas.loadBytes(1));
					break;
				case 7: {
					int tileFlagX = 0;
					int tileFlagY = 0;
					// These tile flags are passed only to layer 0, which exists only on
					// multi-layer stages.
					if (GameScreen.stageTypes[GameScreen.stageIndex] == 0 || GameScreen.stageTypes[GameScreen.stageIndex] == 4 || GameScreen.stageTypes[GameScreen.stageIndex] == 1) {
						tileFlagX = 1;
						tileFlagY = 1;
					}
					if (isSingleLayerStage(GameScreen.stageTypes[GameScreen.stageIndex])) {
						Cursor.loadLayer(1, BaseCanvas.loadBytes(3), BaseCanvas.loadBytes(4), BaseCanvas.loadBytes(5), GameScreen.layerSprites[1], 1, 16, 0, 0);
						Cursor.setLayerOffset(1, 0, 0);
						// Single-layer stages of type 3 have no layer 2.
						if (GameScreen.stageTypes[GameScreen.stageIndex] != 3) {
							Cursor.loadLayer(2, BaseCanvas.loadBytes(6), BaseCanvas.loadBytes(7), BaseCanvas.loadBytes(8), GameScreen.layerSprites[2], 1, 16, 0, 0);
							Cursor.setLayerOffset(2, 0, 0);
						}
					} else {
						Cursor.loadLayer(0, BaseCanvas.loadBytes(3), BaseCanvas.loadBytes(4), BaseCanvas.loadBytes(5), GameScreen.layerSprites[0], 0, 16, tileFlagX, tileFlagY);
						Cursor.setLayerOffset(0, 0, 0);
						Cursor.loadLayer(1, BaseCanvas.loadBytes(6), BaseCanvas.loadBytes(7), BaseCanvas.loadBytes(8), GameScreen.layerSprites[1], 0, 16, 0, 0);
						Cursor.setLayerOffset(1, 0, 0);
						if (!isShortStage()) {
							Cursor.loadLayer(2, BaseCanvas.loadBytes(9), BaseCanvas.loadBytes(10), BaseCanvas.loadBytes(11), GameScreen.layerSprites[2], 0, 16, 0, 0);
							Cursor.setLayerOffset(2, 0, 0);
						}
					}
					GameScreen.mapInfo[2] = Cursor.getLayerWidth(1);
					GameScreen.mapInfo[3] = Cursor.getLayerHeight(1);
					if (!isSingleLayerStage(GameScreen.stageTypes[GameScreen.stageIndex])) {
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
					GameScreen.mapData = BaseCanvas.loadBytes(2);
					break;
				}
				case 8:
					BaseCanvas.closePack();
					break;
				case 9:
					loadStageObjects();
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
					// actorData was read at step 6 and may be absent.
					if (GameScreen.actorData != null) {
						spawnActors(GameScreen.actorData, false);
						activateActorsOfType(0);
					}
					startStage();
					finishStageLoad();
					BaseCanvas.releaseMemory();
					break;
				default:
					// steps 13..64 load the 52 animation frames one by one
					if (GameScreen.loadStep >= 13 && GameScreen.loadStep < 65) {
						// Step 13 loads frame 0 and step 64 loads frame 51, filling all 52 slots
						// before step 65.
						loadFrame(GameScreen.loadStep - 13);
					}
					break;
				}
				// Shared increment for stage load; cases 4, 12 and 69 advance and return
				// themselves, with the same result.
				GameScreen.loadStep++;
				return;
			} else if (GameScreen.subState2 == 2) {
				switch (GameScreen.loadStep) {
				case 0:
					// Order of unload: stop the stage and drop the actor tables, then free the
					// frames and actors, then reload menu assets.
					stopStage();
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
								GameScreen.frames[i].dispose();
								GameScreen.frames[i] = null;
							}
						}
					}
					GameScreen.frames = null;
					GameScreen.backdrop = null;
					if (GameScreen.focusActor != null) {
						GameScreen.focusActor = null;
					}
					if (GameScreen.player != null) {
						GameScreen.player = null;
					}
					if (GameScreen.itemActor != null) {
						GameScreen.itemActor = null;
					}
					BaseCanvas.releaseMemory();
					GameScreen.loadStep++;
					return;
				case 2:
					reloadMenuAssets();
					// Command slot 1 is pointed at sprites[1] again once the menu assets are back.
					CommandQueue.setSprite(1, GameScreen.sprites[1]);
					BaseCanvas.releaseMemory();
					GameScreen.loadStep++;
					return;
				case 3:
					finishUnload();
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
		clearActors();
		GameScreen.actorSlots = 32;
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
					GameScreen.player = (Actor2) actor;
				}
				if (actor.type == 5) {
					GameScreen.focusActor = actor;
					actor.animation.controller.setState(0);
				}
				if (actor.type == 8) {
					if (actor.params[0] == 1) {
						GameScreen.itemActor = (ItemActor) actor;
						GameScreen.itemActor.marker = null;
						// Frame slot 6 must already be loaded, so this runs only after the frame
						// loading steps.
						GameScreen.itemActor.marker = new Cursor(GameScreen.frames[6], GameScreen.itemActor.markerAnim, ((Actor) GameScreen.itemActor).animSet);
						((Actor) GameScreen.itemActor).flags |= 4;
						// Item actors with params[0] of 1 skip the event setup and hit box checks.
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
				// Only 20 hit box slots exist; a 21st box throws and stops parsing of the
				// remaining records.
				if (!skipHitBoxes && actor.type == 104 && actor.params[2] == 13) {
					GameScreen.cellPixels[GameScreen.hitBoxCount] = new int[5];
					GameScreen.cellPixels[GameScreen.hitBoxCount][0] = actor.x;
					GameScreen.cellPixels[GameScreen.hitBoxCount][1] = actor.y;
					// Sizes in params are shifted into the units of actor.x and actor.y: x 1000
					// with width 4 gives right 2024.
					GameScreen.cellPixels[GameScreen.hitBoxCount][2] = actor.x + (actor.params[0] << 8);
					GameScreen.cellPixels[GameScreen.hitBoxCount][3] = actor.y + (actor.params[1] << 8);
					GameScreen.cellPixels[GameScreen.hitBoxCount][4] = actor.params[6];
					GameScreen.hitBoxCount++;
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
		// assigned from the same string literal; any other value, such as a stagePaths entry,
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
						sprite.applyColor(palette, effectArg);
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
			BaseCanvas.openSoundPack("/0");
			// Only the first call of a sequence passes true; allocating again would discard the
			// slot table.
			if (reset) {
				Cursor.allocSounds(32);
			}
			for (int i = from; i < to; i++) {
				new StringBuffer().append("sound ").append(i);
				// Already loaded sounds are skipped, so overlapping ranges load each sound once;
				// indices must stay below 32 and below soundSizes.length.
				if (!Cursor.isSoundLoaded(i)) {
					Cursor.setSoundSize(i, GameScreen.soundSizes[i]);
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
		GameScreen.wasPressed = showBar;
	}

	private static void paintHud() {
		final Graphics graphics = BaseCanvas.currentGraphics();
		// Skips the repaint when nothing forces it: no fade or text update, no full repaint, no
		// event outside states 12 to 14, and neither state 17 nor 20.
		if (!GameScreen.introDone2 && !BaseCanvas.fullRepaint && (GameScreen.activeEvent == null || GameScreen.currentState == 12 || GameScreen.currentState == 13 || GameScreen.currentState == 14) && GameScreen.currentState != 20 && GameScreen.currentState != 17) {
			return;
		}
		if (GameScreen.wasPressed) {
			BaseCanvas.setColor(0);
			// Bar along the bottom 15 pixels of the 640x360 screen.
			BaseCanvas.fillRect(graphics, 0, 345, 640, 15);
		}
		// left soft key
		if (GameScreen.savedTileX != -1 && GameScreen.lastSelection != -3 && GameScreen.savedTileX != -2) {
			if (!GameScreen.input.isSlotHeld(12) && !GameScreen.input.isSlotHeld(5)) {
				if (GameScreen.currentScreenId == -1 || GameScreen.currentState != 27) {
					GameScreen.sprites[9].paint(graphics, 17, 0, 0, 360, 0);
				}
			} else if (GameScreen.input.isBlinkPhase()) {
				GameScreen.sprites[9].paint(graphics, 19, 0, 0, 360, 0);
			} else if (!KeyMapper.isPressing() && !KeyMapper.isMoving()) {
				GameScreen.sprites[9].paint(BaseCanvas.screenGraphics, 17, 0, 0, 360, 0);
			} else {
				GameScreen.sprites[9].paint(BaseCanvas.screenGraphics, 19, 0, 0, 360, 0);
			}
		}
		// right soft key
		if (GameScreen.lastSelection != -1 && GameScreen.lastSelection != -3 && GameScreen.lastSelection != -2) {
			if (GameScreen.input.isSlotHeld(13)) {
				if (GameScreen.input.isBlinkPhase()) {
					GameScreen.sprites[9].paint(graphics, 20, 0, 640, 360, 0);
				} else if (!KeyMapper.isPressing() && !KeyMapper.isMoving()) {
					GameScreen.sprites[9].paint(BaseCanvas.screenGraphics, 18, 0, 640, 360, 0);
				} else {
					GameScreen.sprites[9].paint(BaseCanvas.screenGraphics, 20, 0, 640, 360, 0);
				}
			} else if (GameScreen.currentState != 10) {
				GameScreen.sprites[9].paint(graphics, 18, 0, 640, 360, 0);
			}
		}
		if (GameScreen.sprites != null && GameScreen.sprites[5] != null) {
			GameScreen.sprites[5].setPalette(0);
			// A left key of -2 is drawn from sprites[16] instead of sprites[9].
			if (GameScreen.savedTileX != -1 && GameScreen.lastState != 12 && GameScreen.savedTileX == -2) {
				if (GameScreen.input.isSlotHeld(12)) {
					if (GameScreen.input.isBlinkPhase()) {
						GameScreen.sprites[16].paintAt(BaseCanvas.screenGraphics, 22, 0, 65, 0);
					} else if (!KeyMapper.isPressing() && !KeyMapper.isMoving()) {
						GameScreen.sprites[16].paintAt(BaseCanvas.screenGraphics, 21, 0, 65, 0);
					} else {
						GameScreen.sprites[16].paintAt(BaseCanvas.screenGraphics, 22, 0, 65, 0);
					}
				} else {
					GameScreen.sprites[16].paintAt(BaseCanvas.screenGraphics, 21, 0, 65, 0);
				}
			}
			if (GameScreen.lastSelection != -1) {
				if (GameScreen.activeEvent != null && GameScreen.activeEvent.visible && GameScreen.currentState == 17) {
					if (GameScreen.currentState == 17 && GameScreen.lastState != 12) {
						if (GameScreen.input.isSlotHeld(13)) {
							if (GameScreen.input.isBlinkPhase()) {
								GameScreen.sprites[13].paint(graphics, 32, 0, 640, 360, 0);
							} else if (!KeyMapper.isPressing() && !KeyMapper.isMoving()) {
								GameScreen.sprites[13].paint(graphics, 31, 0, 640, 360, 0);
							} else {
								GameScreen.sprites[13].paint(graphics, 32, 0, 640, 360, 0);
							}
						} else {
							GameScreen.sprites[13].paint(graphics, 31, 0, 640, 360, 0);
						}
					}
				} else if (GameScreen.lastSelection != -2 && GameScreen.lastSelection == -3) {
					if (GameScreen.currentState != 17 || GameScreen.lastState == 12) {
						return;
					}
					if (GameScreen.coinCount2 > 0 || GameScreen.coinCount != 0 || GameScreen.dialog != null) {
						return;
					}
					final Sprite hintSprite = GameScreen.sprites[13];
					// The hint shows only while the player is ready and has a target; outside the
					// game-over state it also needs no pause, dialog or event, no busy player and
					// a full-length stage.
					final boolean showHint = isGameOverState()
							? GameScreen.player.target != -1 && GameScreen.player.isReady()
							: GameScreen.player.mode != 2 && !Actor.isPaused() && GameScreen.player.isReady() && GameScreen.player.target != -1 && !GameScreen.player.busy && GameScreen.player.action != 34
									&& !isShortStage() && GameScreen.dialog == null && GameScreen.activeEvent == null;
					if (!showHint) {
						return;
					}
					final short anchorX = CommandQueue.getAnchorX(12, 2);
					final short anchorY = CommandQueue.getAnchorY(12, 2);
					if (GameScreen.cursorSprite == null) {
						GameScreen.cursorSprite = new Cursor(hintSprite, 0, 0);
					}
					GameScreen.cursorSprite.update(BaseCanvas.frameTime);
					GameScreen.cursorSprite.setPosition(anchorX, anchorY);
					// Animation 43 is allowed to finish before the looping animation 44 takes
					// over.
					if (GameScreen.cursorSprite.getAnimation() != 43 || GameScreen.cursorSprite.isAnimationDone()) {
						GameScreen.cursorSprite.setAnimation(44, -1);
					}
					GameScreen.cursorSprite.paint();
				}
			}
		}
	}

	// Advances the screen fade; returns true when a fade has just finished.
	private static boolean updateFade(boolean force) {
		// A pending currentLevel starts a fade-out only when no fade is running.
		if (GameScreen.currentLevel != 0 && GameScreen.phase == 0) {
			GameScreen.phase = -1;
		}
		if (GameScreen.phase > 0) {
			GameScreen.lastTick += (long) BaseCanvas.frameTime;
			GameScreen.introDone2 = true;
			if (GameScreen.lastTick > 300L) {
				GameScreen.lastTick = 300L;
				GameScreen.phase = 0;
				return true;
			}
		} else if (GameScreen.phase < 0) {
			GameScreen.lastTick -= (long) BaseCanvas.frameTime;
			GameScreen.introDone2 = true;
			if (GameScreen.lastTick <= 0L) {
				GameScreen.lastTick = 0L;
				GameScreen.phase = 0;
				// When the fade-out ends, currentLevel picks the follow-up: 4 posts animDelay, 1
				// posts code 4, and 2 or 3 set ready and start a fade-in.
				if (GameScreen.currentLevel == 4) {
					setPendingCode(GameScreen.animDelay);
				} else if (GameScreen.currentLevel == 1) {
					setPendingCode(4);
				} else if (GameScreen.currentLevel == 2) {
					GameScreen.ready = true;
					GameScreen.phase = 1;
				} else if (GameScreen.currentLevel == 3) {
					GameScreen.ready = false;
					GameScreen.phase = 1;
				}
				GameScreen.currentLevel = 0;
				return true;
			}
		}
		return false;
	}

	private static void showText(int textId, int param, boolean flag) {
		GameScreen.textState = 2;
		GameScreen.textFlag = flag;
		GameScreen.currentScreenId = textId;
		GameScreen.rawText = BaseCanvas.getText(textId);
		GameScreen.textParam = param;
		GameScreen.currentText = GameScreen.sprites[5].wrapText(GameScreen.rawText, 620);
		GameScreen.sprites[5].prepareText(GameScreen.currentText);
		// The line count is read from the last prepareText call, so this has to follow it.
		GameScreen.lineCount = Sprite.getLineCount();
		GameScreen.textLayout = GameScreen.sprites[5].layoutText(GameScreen.currentText, 180, 0);
		GameScreen.introDone2 = true;
	}

	public static boolean isBlinkOn() {
		// Bit 0x200 of the millisecond clock flips every 512 ms, giving an on/off cycle of 1024
		// ms.
		return (System.currentTimeMillis() & 0x200L) != 0L;
	}

	private void setTimerBase(final int n) {
		// Stores n offset by 48: n of 3 gives 51.
		GameScreen.lastLevelCode = n + 48;
		GameScreen.subState = 2;
		GameScreen.animCounter = 0;
	}
}
