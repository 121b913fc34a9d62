import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Listener
{
	static boolean ready = true;
	static Actor2 hero;
	static int frameCounter;
	static Actor lastFocus, previousFocus;
	public static Body activeCharacter;
	public static Actor focusSprite;
	public static DialogueBox dialog;
	public static Actor activeUnit;
	public static int difficulty2 = 0;
	public static int[][] cellPixels = new int[20][];
	public static int hitBoxCount;
	private static Image backdrop = null;
	public static Sprite sprites[];
	public static Cursor mover;
	public static Sprite[] frames;
	private static int phase;
	private static long lastTick;
	private static boolean introDone2;
	private static int animDelay;

	public static boolean isIndoorStage(int stage) {
		switch (stage)
		{
		case 0: case 1: case 2: case 4:
			return true;
		default:
			return false;
		}
	}

	public static int currentLevel;
	public static final int[] statsTableA;
	private static boolean actionPressed;
	private static int subState;
	static boolean soundOn;
	public static final int[] statsTableB;
	private static int[] primaryBuffer;
	private static int[] secondaryBuffer;
	public static int levelIndex;
	public static int[] cameraBounds;
	public static final int[] stageTypes;
	private static int countdown;
	public static int menuState;
	public static int curX;
	public static int curY;
	private static int ticksA;
	private static int ticksB;
	private static int ticksC;
	public static int bonus;
	public static int[] viewRect;
	public static int[] activeRect;
	public static int[] followAxes;
	private static int previousMode;
	private static Actor targetEntity;
	private static int moveSpeed;
	private static int shakeTicks;
	private static int shakeDx;
	private static int shakeDy;
	private static int boundMinX;
	private static int boundMinY;
	private static int boundMaxX;
	private static int boundMaxY;
	static int cameraCenterX;
	static int cameraCenterY;
	public static int bonus2;
	public static int countC;
	public static Actor[] enemies;
	public static int spawnCountA;
	public static int spawnCountB;
	public static int comboCount;
	public static Actor[] entities;
	public static int bottomCount;
	public static Actor[] bottomSprites;
	static boolean eventCameraLock;
	private static Cursor hudButton;
	static int hoverIndex;
	private static Image flashImage;
	private static int bgOffsetX;
	private static int bgOffsetY;
	private static boolean firstFrame;
	public static boolean fastMode;
	public static int difficulty;
	private static int fadeColor;
	public static int fadeAlpha;
	public static byte[][][] frameData;
	public static short[] frameDurations;
	public static GameEvent activeEvent;
	private static int mode;
	public static int dialogIndex;
	public static int[] dataA;
	private static int[] dataB;
	private static byte[] itemKind;
	private static int[] dataC;
	private static int unlockMask;

	private void runScene(int event) {
		if (event == 0)
		{
			setCameraState(2, -1, false);
			phase = 1;
			lastTick = 0L;
			introDone2 = true;
			CommandQueue.setItems(-1, statsTableA, statsTableA.length);
			CommandQueue.addItem(-1, 22, 0);
			subState = 2;
			CommandQueue.selected = -1;
		}
		if (event == 3)
		{
			countdown = -1;
			if (confirmCount == 1 && autoFire && !hasMenu)
			{
				useSkill(0, 0);
			}
		}
		if (event == 1)
		{
			// countdown is -1 when idle. Setting it to 3 fires useSkill(12, 1) on the fourth
			// update: 3→2→1→0 do nothing, and 0→-1 fires.
			if (countdown >= 0 && --countdown < 0)
			{
				useSkill(12, 1);
			}
			if (inputPressed(1, 3332))
			{
				useSkill(20, 1);
			}
			CommandQueue.update();
			if (inputPressed(1, 49184))
			{
				// Requires CommandQueue.selected to hold a valid index when this input arrives; it
				// is reset to -1 once handled. The mask keeps the low 28 bits of the item id.
				if ((CommandQueue.itemIds[CommandQueue.selected] & 268435455) == 183)
				{
					// Assigns and tests in one step: it toggles autoFire and branches on the new
					// value.
					if (autoFire = !autoFire)
					{
						useSkill(0, 0);
					}
					else
					{
						if (Cursor.trackOf(0) == 0 && Cursor.isPlaying(0))
							Cursor.stop(0);
					}
				}
				else if ((CommandQueue.itemIds[CommandQueue.selected] & 268435455) == 184)
				{
					if (hasMenu = !hasMenu)
					{
						if (!autoFire)
							useSkill(12, 1);
						else
						{
							Cursor.stop(0);
							countdown = 3;
						}
					}
					else
					{
						if (autoFire)
						{
							confirmCount = 0;
						}
						else
						{
							if (Cursor.trackOf(0) == 0 && Cursor.isPlaying(0) && !autoFire)
								Cursor.stop(0);
						}
					}
				}
				saveProgress(1);
				CommandQueue.selected = -1;
			}
			else if (inputPressed(1, 65536))
			{
				useSkill(21, 1);
				currentLevel = 4;
				animDelay = 8;
				if (confirmCount == 1 && autoFire && !hasMenu)
					Cursor.stop(0);
			}
			updateFade(true);
		}
		if (event == 2)
		{
			// Drawing is skipped unless the intro has finished or a redraw is forced.
			if (!introDone2 && !BaseCanvas.forceRedraw)
				return;
			CommandQueue.drawPanel(2, 0, 0, 0);
			CommandQueue.drawMenu(9, 3, 1, 0, 0);
			CommandQueue.drawTitle(21);
		}
	}

	private void runAltScene(int event) {
		if (event == 0)
		{
			setCameraState(2, -1, false);
			phase = 1;
			lastTick = 0L;
			introDone2 = true;
			CommandQueue.setItems(-1, statsTableA, statsTableA.length);
			CommandQueue.addItem(-1, 22, 0);
			subState = 2;
			CommandQueue.selected = -1;
		}
		if (event == 3)
		{
			countdown = -1;
		}
		if (event == 1)
		{
			if (countdown >= 0 && --countdown < 0)
			{
				useSkill(12, 1);
			}
			if (inputPressed(1, 3332))
			{
				useSkill(20, 1);
			}
			CommandQueue.update();
			if (inputPressed(1, 49184))
			{
				if ((CommandQueue.itemIds[CommandQueue.selected] & 268435455) == 183)
				{
					if (autoFire = !autoFire)
					{
						useSkill(7, 1);
					}
					else
					{
						if (Cursor.trackOf(0) == 7 && Cursor.isPlaying(0))
							Cursor.stop(0);
					}
				}
				else if ((CommandQueue.itemIds[CommandQueue.selected] & 268435455) == 184)
				{
					if (hasMenu = !hasMenu)
					{
						if (!autoFire)
							useSkill(12, 1);
						else
						{
							Cursor.stop(0);
							countdown = 3;
						}
					}
				}
				saveProgress(1);
				CommandQueue.selected = -1;
			}
			else if (inputPressed(1, 65536))
			{
				useSkill(21, 1);
				currentLevel = 4;
				animDelay = 13;
			}
			updateFade(true);
		}
		if (event == 2)
		{
			if (!introDone2 && !BaseCanvas.forceRedraw)
				return;
			if (sprites[1] != null)
			{
				sprites[1].draw(BaseCanvas.graphics, 1, 0, 320, 180, 0);
			}
			CommandQueue.drawMenu(9, 3, 1, 0, 0);
			CommandQueue.drawTitle(22);
		}
	}

	private static void resetState(boolean resetAll) {
		// The hero is unlinked here, before the reference is cleared further down.
		if (hero != null && hero.isLinked)
			hero.unlink();
		Actor.frozen = false;
		Actor.freezeTicks = 0;
		Actor.hitStopTicks = 0;
		Actor.slowTicks = 0;
		Actor.bossMode = false;
		if (resetAll)
			Actor.releaseResources();
		ticksA = 0;
		ticksB = 0;
		Actor2.boosted = false;
		Actor2.boostTicks = 0;
		Actor2.controlsEnabled = true;
		Actor2.attacksEnabled = true;
		mode = -1;
		dialogIndex = 0;
		dataC = null;
		itemKind = null;
		dataA = null;
		dataB = null;
		mover = null;
		hoverIndex = -1;
		firstFrame = true;
		spawnCountB = 0;
		spawnCountA = 0;
		hero = null;
		activeCharacter = null;
		lastFocus = null;
		previousFocus = null;
		lastPicked = -1;
		frameCount = 3;
		activeUnit = null;
		hudButton = null;
		comboCount = 0;
		cursorSprite = null;
		coinCount2 = 0;
		lives = 0;
		fadeColor = 16777215;
		fadeAlpha = 0;
		if (dialog != null)
		{
			dialog.close();
			DialogueBox.clearCache();
			dialog = null;
		}
		difficulty2 = 0;
		bonus2 = 0;
		coinCount2 = 0;
		clearShake();
		resetSlots();
		dirty = false;
		Actor.resetGlobals();
		if (entities != null)
		{
			// These fixed counts (200, 450, 30) require the arrays to be at least that long.
			for (int index = 0; index < 200; index++)
			{
				if (entities[index] != null)
				{
					entities[index] = null;
				}
			}
		}
		bottomCount = 0;
		if (bottomSprites != null)
		{
			for (int index = 0; index < 450; index++)
			{
				if (bottomSprites[index] != null)
				{
					bottomSprites[index] = null;
				}
			}
		}
		countC = 0;
		if (enemies != null)
		{
			for (int index = 0; index < 30; index++)
			{
				if (enemies[index] != null)
				{
					enemies[index] = null;
				}
			}
		}
		curX = 0;
		curY = 0;
		Actor.activeCount = 0;
		if (resetAll)
		{
			frameData = null;
			frameDurations = null;
			activeEvent = null;
			cellPixels = null;
			hitBoxCount = 0;
			cellPixels = new int[30][];
		}
		ticksC = 0;
		bonus = 0;
		// Each slot is released and unindexed before the table is replaced with an empty one of
		// 1000.
		for (int index = 0; index < Actor.slotCount; index++)
		{
			Actor.slots[index].release();
			Slot slot = Actor.slots[index];
			slot.index = -1;
		}
		Actor.slots = null;
		Actor.slots = new Slot[1000];
		Actor.slotCount = 0;
		Actor.slotCursor = 0;
		Actor.slotsLocked = false;
		resetTileState();
		Actor.needsRefresh = true;
		unlockMask = 0;
		resetFade();
		flashImage = null;
		bgOffsetX = 0;
		bgOffsetY = 0;
		Actor.overlayActive = false;
		idleTimer = 0;
		BaseCanvas.resetTimers();
	}

	public static void setMode(int newMode) {
		// Modes 15 and above are ignored. Leaving mode 3, or setting it again, clears both centre
		// overrides.
		if (newMode >= 15)
			return;
		if (menuState == 3)
		{
			cameraCenterX = 0;
			cameraCenterY = 0;
		}
		menuState = newMode;
	}

	public static void followTarget(Actor target, int speed) {
		// A null target is ignored. The current mode is saved so case 8 can restore it; a speed of
		// zero or less falls back to 16.
		if (target == null)
			return;
		previousMode = menuState;
		targetEntity = target;
		menuState = 8;
		if (speed > 0)
			moveSpeed = speed;
		else
			moveSpeed = 16;
	}

	public static int getMode() {
		return menuState;
	}

	public static void clearShake() {
		shakeTicks = 0;
		shakeDx = 0;
		shakeDy = 0;
	}

	public static void setShake(int dx, int dy, int ticks) {
		// A new shake is ignored while one is still running.
		if (shakeTicks > 0)
			return;
		shakeDx = dx;
		shakeDy = dy;
		shakeTicks = ticks;
	}

	public static void updateCamera() {
		switch (menuState)
		{
		case 0: // '\0'
			// Snaps straight to the hero, then picks the ongoing mode: 11 in the result state, 10
			// in special mode, else 1.
			int targetX = (hero.x >> 8) - 320;
			int targetY = (hero.y >> 8) - 180;
			curX = targetX;
			curY = targetY;
			if (isResultState())
				setMode(11);
			else
				if (Actor.isSpecialMode())
					setMode(10);
				else
					setMode(1);
			resetAxes(followAxes);
			break;

		case 1: // '\001'
			targetX = (hero.x >> 8) - 320;
			targetY = (hero.y >> 8) - 270;
			if ((((Actor) hero).flags & 1) != 0)
				targetX = (hero.x >> 8) - 480;
			if (hero.action == 9 && levelIndex == 5)
				targetY -= 90;
			if (hero.partner != null)
			{
				// Actor coordinates are scaled by 256. 163840 is 640 << 8 and 92160 is 360 << 8,
				// the view's width and height, so the camera frames the midpoint only while the
				// partner is within one screen of the hero.
				if (BaseCanvas.abs(hero.x - hero.partner.x) <= 163840)
					targetX = ((hero.x >> 8) + (hero.partner.x >> 8) >> 1) - 320;
				if (BaseCanvas.abs(hero.y - hero.partner.y) <= 92160)
					targetY = ((hero.y >> 8) + (hero.partner.y >> 8) >> 1) - 180 - 40;
			}
			int increaseSpeed = 16;
			if (hero.action == 12 || hero.action == 20 || hero.action == 40 || hero.action == 41 || hero.action == 42)
				increaseSpeed = 48;
			if (hero.action == 6 || hero.action == 11)
			{
				switch (hero.direction)
				{
				case 2: // '\002'
					if (inputPressed(0, 4112))
					{
						targetX = (hero.x >> 8) - 560;
						increaseSpeed = 12;
					}
					break;

				case 4: // '\004'
					if (inputPressed(0, 8256))
					{
						targetX = (hero.x >> 8) - 80;
						increaseSpeed = 12;
					}
					break;

				default:
					break;
				}
			}
			int distanceX = targetX - curX;
			int distanceY = targetY - curY;
			// Horizontal easing runs only under these conditions; vertical easing below always
			// runs, at most 6 per frame.
			if (inputPressed(0, 13018) || hero.partner != null || hero.action == 6 || hero.action == 11 || (hero.action == 9 && activeEvent == null) || hero.action == 22 || hero.action == 23 || hero.action == 27 || isCameraLocked() || bonus2 > 0)
			{
				if (dialog != null && dialog.isOpen())
					increaseSpeed = 0;
				if (!eventCameraLock || activeEvent == null || hero.isGrounded())
					curX += limitStep(distanceX, increaseSpeed);
			}
			if (--bonus2 < 0)
				bonus2 = 0;
			curY += limitStep(distanceY, 6);
			break;

		case 6: // '\006'
		case 4: // '\004'
		case 3: // '\003'
		case 13: // '\r'
			int mov_ix = 320;
			int mov_iy = 324;
			if (menuState == 6)
			{
				mov_iy = 180;
				mov_ix = 320;
			}
			else
				if (menuState == 13)
				{
					mov_ix = 160;
					mov_iy = 180;
				}
				else
					if (menuState == 4)
					{
						mov_iy = 180;
					}
			// A non-zero override replaces a default offset; zero means no override.
			if (cameraCenterX != 0)
				mov_iy = cameraCenterX;
			if (cameraCenterY != 0)
				mov_ix = cameraCenterY;
			distanceX = (hero.x >> 8) - mov_ix;
			distanceY = (hero.y >> 8) - mov_iy;
			distanceX -= curX;
			distanceY -= curY;
			curX += limitStep(distanceX, 48);
			curY += limitStep(distanceY, 45);
			break;

		case 8: // '\b'
			if (targetEntity != null)
			{
				if (targetEntity == focusSprite)
				{
					targetX = (targetEntity.x >> 8) - 320 + 50;
					targetY = (targetEntity.y >> 8) - 180 - 44;
				}
				else
				{
					targetX = (targetEntity.x >> 8) - 320;
					targetY = (targetEntity.y >> 8) - 180;
				}
				distanceX = targetX - curX;
				distanceY = targetY - curY;
				curX += limitStep(distanceX, moveSpeed);
				curY += limitStep(distanceY, moveSpeed);
				// target reached: go back to the previous camera mode
				if (BaseCanvas.abs(targetX - curX) < moveSpeed && BaseCanvas.abs(targetY - curY) < moveSpeed)
				{
					// A target whose state is 0 always hands control back to mode 1, whatever mode
					// was active before.
					if (targetEntity.state == 0)
						previousMode = 1;
					// Returning to mode 1 sets bonus2 to 32, so the horizontal follow in mode 1
					// stays enabled for 32 frames after a target pan.
					if (previousMode == 1)
						bonus2 = 32;
					setMode(previousMode);
					if (targetEntity != null)
						targetEntity = null;
				}
			}
			break;

		case 10: // '\n'
			curX = (focusSprite.x >> 8) - 40;
			curY = (focusSprite.y >> 8) - 360;
			break;

		case 9: // '\t'
			curX += difficulty2;
			break;

		case 5: // '\005'
		case 7: // '\007'
		default:
			break;

		case 12: // '\f'
			if (activeEvent != null && activeEvent.isActive())
			{
				targetX = (hero.x >> 8) - 160;
				targetY = (hero.y >> 8) - 270;
				if ((((Actor) hero).flags & 1) != 0)
					targetX = (hero.x >> 8) - 480;
				distanceX = targetX - curX;
				distanceY = targetY - curY;
				curX += limitStep(distanceX, 48);
				curY += limitStep(distanceY, 45);
				break;
			}
			targetY = (hero.y >> 8) - 270;
			distanceY = targetY - curY;
			// Auto-scroll moves 9 units per frame (2304 >> 8) toward the hero's facing side. When
			// the hero moves slower than 1024 in magnitude, its own velX is used instead. Note
			// that >> 8 rounds negatives down: -100 gives -1, while 100 gives 0.
			int i_speed = 2304;
			if (hero.isFacingLeft())
				i_speed = -i_speed;
			if (1024 > BaseCanvas.abs(((Actor) hero).velX))
				i_speed = ((Actor) hero).velX;
			if (fastMode)
				i_speed /= difficulty;
			curX += i_speed >> 8;
			curY += limitStep(distanceY, 6);
			break;

		case 14: // '\016'
			if (activeEvent != null && activeEvent.isActive())
			{
				targetX = (hero.vehicle.x >> 8) - 160;
				targetY = (hero.vehicle.y >> 8) - 270;
				distanceX = targetX - curX;
				distanceY = targetY - curY;
				curX += limitStep(distanceX, 48);
				curY += limitStep(distanceY, 45);
				break;
			}
			targetY = (hero.vehicle.y >> 8) - 270;
			distanceY = targetY - curY;
			i_speed = ((Actor) hero.vehicle).velX;
			if (fastMode)
				i_speed /= difficulty;
			curX += i_speed >> 8;
			curY += limitStep(distanceY, 48);
			break;
		}
		// keep the camera inside the level bounds
		boundMinX = cameraBounds[7];
		boundMinY = cameraBounds[9];
		boundMaxX = cameraBounds[8];
		boundMaxY = cameraBounds[10];
		// Modes 2, 6 and 8 ignore followAxes. Elsewhere a zero entry means unset, and each
		// non-zero entry is first clamped into the level bounds.
		if (menuState != 2 && menuState != 6 && menuState != 8)
		{
			if (followAxes[0] != 0)
				boundMinX = clamp(followAxes[0], cameraBounds[7], cameraBounds[8]);
			if (followAxes[1] != 0)
				boundMinY = clamp(followAxes[1], cameraBounds[9], cameraBounds[10]);
			if (followAxes[2] != 0)
				boundMaxX = clamp(followAxes[2], cameraBounds[7], cameraBounds[8]);
			if (followAxes[3] != 0)
				boundMaxY = clamp(followAxes[3], cameraBounds[9], cameraBounds[10]);
		}
		// Shake is added after clamping, so a shaking view can step past the level bounds by
		// shakeDx and shakeDy.
		curX = clamp(curX, boundMinX, boundMaxX) + shakeDx;
		curY = clamp(curY, boundMinY, boundMaxY) + shakeDy;
		// Layer 0 is skipped on indoor stages, and layer 2 is skipped for stage type 3.
		if (!isIndoorStage(stageTypes[levelIndex]))
			Cursor.scrollLayer(0, curX, curY);
		Cursor.scrollLayer(1, curX, curY);
		if (stageTypes[levelIndex] != 3)
			Cursor.scrollLayer(2, curX, curY);
		// Index 0 is left, 1 top, 2 right and 3 bottom, scaled back up by 256.
		viewRect[1] = curY << 8;
		viewRect[0] = curX << 8;
		viewRect[3] = curY + 360 << 8;
		viewRect[2] = curX + 640 << 8;
		if (isResultState())
		{
			activeRect[1] = curY - 252 << 8;
			activeRect[0] = curX - 448 << 8;
			activeRect[3] = curY + 360 + 108 << 8;
			activeRect[2] = curX + 640 + 30 << 8;
			return;
		}
		// The active area reaches 448 beyond the view on the left and right, 252 above and 108
		// below. In the result state the right margin shrinks to 30.
		activeRect[1] = curY - 252 << 8;
		activeRect[0] = curX - 448 << 8;
		activeRect[3] = curY + 360 + 108 << 8;
		activeRect[2] = curX + 640 + 448 << 8;
	}

	/**
	 * Halves the remaining distance each frame but caps the step at max (max / difficulty in fast
	 * mode, so difficulty must be non-zero then). Example: delta 100, max 16 gives 16; delta 10
	 * gives 5; delta of 1 or -1 gives 0, so the camera can settle one unit short of its target.
	 */
	private static int limitStep(int delta, int max) {
		int limit = max;
		if (fastMode)
			limit = max / difficulty;
		int step;
		if ((step = delta / 2) > limit)
			step = limit;
		else
			if (step < -limit)
				step = -limit;
		return step;
	}

	public static Actor spawnEntity(int kind, int angle, int x, int y, int size, int hitWidth, int hitHeight, boolean jitter, int offsetX) {
		// Uses variant 100 and tag 0.
		return spawnEntityFull(kind, angle, x, y, size, hitWidth, hitHeight, jitter, offsetX, 100, 0);
	}

	public static Actor spawnEntityFull(int kind, int angle, int x, int y, int size, int hitWidth, int hitHeight, boolean jitter, int offsetX, int variant, int tag) {
		switch (kind)
		{
		case 2: case 5: case 8: case 12: case 18: case 20: case 27: 
			useSkill(14, 1);
			break;

		case 14: case 15: 
			useSkill(11, 1);
			break;

		case 16: case 17: 
			useSkill(28, 1);
			break;

		case 21: case 28: 
			useSkill(16, 1);
			break;

		case 23: 
			useSkill(24, 1);
			break;

		case 29: 
			useSkill(13, 1);
			break;

		default: 
			useSkill(19, 1);
			break;
		}
		int nextAngle = angle;
		if (!Actor.isSpecialMode())
		{
			// Aim spread never applies in special mode.
			if (inputPressed(0, 16416))
			{
				nextAngle = angle + BaseCanvas.random(-2, 2);
			}
			else if (kind == 2)
			{
				nextAngle = angle + BaseCanvas.random(-6, 6);
			}
		}
		int speed = 32;
		if (Actor.isSlowShot(kind))
			speed = 3;
		else if (kind == 13)
			speed = 40;
		else if (kind == 16 || kind == 17)
			speed = 18;
		else if (kind == 18)
			speed = 60;
		else if (kind == 22 || kind == 28)
			speed = 15;
		int vel_x = speed * BaseCanvas.cos(nextAngle);
		int vel_y = speed * BaseCanvas.sin(nextAngle);
		vel_x += offsetX;
		int version = BaseCanvas.random(10240, 12800);
		int rand = BaseCanvas.random(0, 100);
		if (kind == 27 || kind == 26 || kind == 0 || kind == 2)
		{
			if (hero.partner != null && hero.partner.posture == 5120)
			{
				if (rand < 70)
					version = BaseCanvas.random(5120, 10240);
				else
					version = BaseCanvas.random(10240, 12800);
			}
		}
		else if (kind == 1 || kind == 25 || kind == 5 || kind == 8 || kind == 12 || kind == 18 || Actor.isSlowShot(kind))
		{
			if (hero.posture == 5120)
			{
				if (Actor.canAimAt(hero, nextAngle))
					version = 5120;
				else
				if (rand < 90)
					version = BaseCanvas.random(8192, 10240);
				else
					version = BaseCanvas.random(10240, 12800);
			}
		}
		else if (kind == 13)
		{
			version = 5120;
		}
		int intensity = 1;
		int multiplier = 1;
		if (kind == 2)
		{
			multiplier = 3;
			intensity = 3;
			// Kind 2 flips the shake direction on every other tick.
			if (BaseCanvas.tickCount % 2 == 0)
			{
				multiplier = -3;
				intensity = -3;
			}
		}
		if (jitter)
		{
			setShake(intensity, multiplier, 2);
		}
		if (kind == 0 && isResultState())
		{
			vel_x /= 3;
			vel_y /= 3;
		}
		// Positions and velocities are stored unscaled as shorts, so values beyond the short range
		// wrap.
		short data[] = new short[10];
		data[0] = (short)kind;
		data[1] = -1;
		data[2] = (short)(x >> 8);
		data[3] = (short)(y >> 8);
		data[4] = (short)(vel_x >> 8);
		data[5] = (short)(vel_y >> 8);
		data[6] = (short)version;
		data[7] = (short)(size + 1);
		data[8] = (short)angle;
		data[9] = (short)variant;
		Actor entity = Actor.spawn(2, data);
		// When spawning fails, null is returned and no hit box or overlay is set.
		if (entity != null)
		{
			entity.params[8] = hitWidth;
			entity.params[9] = hitHeight;
			entity.params[10] = hitWidth;
			entity.params[11] = hitHeight;
			entity.params[12] = entity.y - hitHeight;
			entity.params[21] = tag;
			if (kind == 13 || kind == 18 || kind == 20)
				entity.params[18] = 40;
			else
				entity.params[18] = 18;
			entity.applyParams();
			// frames must hold at least 12 entries.
			entity.overlay = new Cursor(frames[11], entity.spriteX, entity.spriteY);
		}
		return entity;
	}

	static int lastPicked, frameCount;
	public static boolean autoFire,
	 hasMenu;
	private static int idleTimer;
	private static int confirmCount;
	static Cursor cursorSprite;
	private static int lives;
	public static int coinCount2;
	static boolean dirty;
}
