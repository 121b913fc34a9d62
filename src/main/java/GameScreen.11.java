import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Listener {
    static boolean ready = true;
    public static DialogueBox dialog;
    static Actor2 hero;
    static boolean heroHitWall;
    private static int animTick;
    private static boolean menuOpen;
    public static Sprite[] sprites;
    private static Cursor cursorLeft;
    public static Sprite[] frames;
    private static String currentText;
    private static int phase;
    private static long lastTick;
    private static short[] textLayout;
    private static boolean introDone2;
    private static int subState2;
    private static int animDelay;
    private static int loadStep;
    private static int savedTileX;
    private static int lastSelection;
    private static boolean pendingRedraw;
    public static int currentLevel;
    public static boolean gameReady;
    private static boolean actionPressed;
    private static int cursorIndex;
    public static int currentScreenId;
    private static String currentTitle;
    private static int menuIndex;
    private static int subState;
    static boolean soundOn;
    private static int scrollStep;
    private static int lineHeight;
    public static boolean introPending;
    private static boolean bonusReady;
    private static int highestLevel;
    private static int[] levelOrder;
    private static boolean[] levelDone;
    private static int[] hitCounts;
    private static int[] hitFlags;
    private static int starCount;
    private static int[] hitTimers;
    public static int levelIndex;
    public static int lives2;
    public static boolean endingSeen;
    public static final int[] stageKinds;
    private static int[] itemIds;
    public static int cameraX2;
    public static int bonus;
    public static Actor[] enemies;
    public static int bottomCount;
    static int lastPressed;
    static int keyHeld;
    private static int textIndex;
    private static int textSpeed;
    private static String dialogText;
    private static int textWidth;
    private static int textLine;
    private static int textMaxWidth;
    public static ActiveEvent activeEvent;
    private static int furthestStage;
    private static int[] menuHits;
    static int[] cooldowns;
    private static Cursor optionA;
    private static Cursor optionB;
    private static Cursor optionC;
    private static Cursor arrow;
    private static int letterIndex;
    private static int displayedStage;
    private static boolean advanceRequested;
    private static int optionCount;
    private static int optionIndex;
    static int frameCount;
    public static int[] animFrames;
    public static boolean hasPanels;
    private static Cursor[] menus;
    private static int activeSlot;
    private static int panelX;
    private static int panelY2;
    public static boolean autoFire;
    private static String currentResource;

	/**
	 * Draws value with frame 7 plus digit of frames[26], 10 px per glyph, and always at least two
	 * digits. 1234 gives frames 8, 9, 10 and 11 at x to x+30, and 7 gives "07". Negative values
	 * draw as 00.
	 */
	private static void drawNumber(Graphics g, int value, int x, int y, boolean withPercent) {
		int pos = x;
		int n = value;
		if (n < 0) {
			n = 0;
		}

		Sprite numSprite = frames[26];
		int thousands = 0;
		if (n >= 1000) {
			thousands = n / 1000;
			numSprite.draw(g, 7 + thousands, 0, pos, y, 0);
			pos += 10;
			n %= 1000;
		}

		// Once a thousands digit is drawn, the hundreds digit is drawn too, so 1005 shows as 1005,
		// not 15.
		if (n >= 100 || thousands > 0) {
			numSprite.draw(g, 7 + n / 100, 0, pos, y, 0);
			pos += 10;
			n %= 100;
		}

		numSprite.draw(g, 7 + n / 10, 0, pos, y, 0);
		pos += 10;
		numSprite.draw(g, 7 + n % 10, 0, pos, y, 0);
		if (withPercent) {
			pos += 10;
			numSprite.draw(g, 17, 0, pos, y, 0);
		}

	}
	public static void drawProgressBar(Graphics g, int x, int y, int max, int value) {
		// The bar width scales value into 70 px. For example, 30 of 60 gives 35. A max of 0 throws
		// ArithmeticException.
		fillRect(g, x - 35, 0, value * 70 / max, 360);
		frames[6].draw(g, 104, 0, x, y, 0);
		fillRect(g, 0, 0, 640, 360);
	}

	public static void startStage() {
		prepareTransition();
		setPendingCode(19);
	}

	private void stageSelectState(int s_stateFrameCounter) {
		if (s_stateFrameCounter == 0) {
			releaseAll();
			int _levelRaw = levelIndex;
			starCount = 0;
			hitTimers[0] = 0;
			hitTimers[1] = 0;
			hitTimers[2] = 0;
			starCount = 1;
			hitTimers[0] = 1;
			switch (_levelRaw) {
				case 0:
					if (cooldowns[1] >= 25) {
						hitTimers[1] = 1;
						starCount++;
					}

					if (cooldowns[3] >= 10) {
						hitTimers[2] = 1;
						starCount++;
					}
					break;
				case 1:
					if (cooldowns[6] == 0) {
						hitTimers[1] = 1;
						starCount++;
					}

					if (cooldowns[1] >= 25) {
						hitTimers[2] = 1;
						starCount++;
					}
					break;
				case 2:
					if (cooldowns[5] == 0) {
						hitTimers[1] = 1;
						starCount++;
					}

					if (cooldowns[7] == 0) {
						hitTimers[2] = 1;
						starCount++;
					}
					break;
				case 3:
					if (cooldowns[3] >= 10) {
						hitTimers[1] = 1;
						starCount++;
					}

					if (cooldowns[5] == 0) {
						hitTimers[2] = 1;
						starCount++;
					}
					break;
				case 4:
					if (cooldowns[4] >= 35) {
						hitTimers[1] = 1;
						starCount++;
					}

					if (cooldowns[7] == 0) {
						hitTimers[2] = 1;
						starCount++;
					}
					break;
				case 5:
					if (cooldowns[1] >= 10) {
						hitTimers[1] = 1;
						starCount++;
					}

					if (cooldowns[6] == 0) {
						hitTimers[2] = 1;
						starCount++;
					}
					break;
				case 6:
					if (cooldowns[3] >= 5) {
						hitTimers[1] = 1;
						starCount++;
					}

					if (cooldowns[8] >= 25) {
						hitTimers[2] = 1;
						starCount++;
					}
					break;
				case 7:
					if (cooldowns[3] >= 5) {
						hitTimers[1] = 1;
						starCount++;
					}

					if (cooldowns[1] >= 20) {
						hitTimers[2] = 1;
						starCount++;
					}
					break;
				case 8:
					if (cooldowns[6] == 0) {
						hitTimers[1] = 1;
						starCount++;
					}

					if (cooldowns[1] >= 20) {
						hitTimers[2] = 1;
						starCount++;
					}
					break;
			}

			// hitFlags holds three entries per level (level 2 uses 6 to 8), and they are only ever
			// set to 1, so a star earned once stays earned on replays. The first star is always
			// awarded.
			hitFlags[_levelRaw * 3] = 1;

			for (int _i = 1; _i < 3; ++_i) {
				if (hitTimers[_i] != 0) {
					hitFlags[_levelRaw * 3 + _i] = 1;
				}
			}

			// The level's star total is the sum of its three flags, giving 1 to 3 whatever this
			// run scored.
			hitCounts[_levelRaw] = hitFlags[_levelRaw * 3] + hitFlags[_levelRaw * 3 + 1] + hitFlags[_levelRaw * 3 + 2];
			int _savedLevelRaw = levelIndex;
			int _savedProgressRaw = furthestStage;

			// Moves levelIndex and furthestStage ahead to the next level only so that
			// saveProgress(2) records it as unlocked. Both are restored straight after, and
			// highestLevel keeps the next level. If levelIndex is not in levelOrder, or is its
			// last entry, it stays put.
			for (int _i = 0; _i < levelOrder.length - 1; ++_i) {
				if (levelIndex == levelOrder[_i]) {
					levelIndex = levelOrder[_i + 1];
					break;
				}
			}

			// furthestStage only grows and is capped at stageKinds.length.
			if (levelIndex >= furthestStage && (furthestStage = levelIndex + 1) > stageKinds.length) {
				furthestStage = stageKinds.length;
			}

			saveProgress(2);
			highestLevel = levelIndex;
			furthestStage = _savedProgressRaw;
			levelIndex = _savedLevelRaw;
			loadPanel("/12");
			currentResource = "/12";
			sprites[1] = createSprite(1, 1, false, false);
			endLoad();
			CommandQueue.enqueue(1, sprites[1]);
			lastSelection = -1;
			savedTileX = -1;
			pendingRedraw = false;
		}

		if (s_stateFrameCounter == 1) {
			int animationType = 7;
			useSkill(7, 1);
			// Moves on once animTick is at least 3, since 3 * 100 exceeds 255.
			if (animTick * 100 > 255) {
				setPendingCode(21);
			}

			new StringBuffer().append(" s_stateFrameCounter = ").append(animTick);
		}

		if (s_stateFrameCounter == 2) {
			fillTint(128, 160, 90, 0, 0, 640, 360);
			// Level 8 gets its own message.
			String msg2 = levelIndex == 8 ? getString(62) : getString(63);
			msg2 = sprites[5].wrap(msg2, GameSettings.screenWidth - 60);
			sprites[5].drawText(BaseCanvas.buffer, msg2, GameSettings.screenWidth / 2, GameSettings.screenHeight / 2, 3);
		}

	}

	public static void leaveStage() {
		prepareTransition();
		// An ended hero is respawned before code 20, so the next state never starts from an ended
		// hero.
		if (hero.ended) {
			hero.respawn();
		}

		setPendingCode(20);
	}

	private static void dialogueState(int s_stateFrameCounter) {
		if (s_stateFrameCounter == 0) {
			int _markerIndex = levelIndex;

			for (int _i = 0; _i < levelOrder.length - 1; ++_i) {
				if (_markerIndex == levelOrder[_i]) {
					_markerIndex = levelOrder[_i + 1];
					break;
				}
			}

			// Only when the next level lies past the last stage does the camera get state -1.
			if (_markerIndex >= stageKinds.length) {
				setCameraState(-1, 0, false);
			} else {
				setCameraState(2, 0, false);
			}

			releaseAll();
			randomInt(0, 20);
			// Loads the panel only when a sprite is missing, and creates only the missing ones.
			if (sprites[11] == null || sprites[12] == null) {
				loadPanel("/22");
				currentResource = "/22";
				if (sprites[11] == null) {
					sprites[11] = createSprite(4, 1, false, false);
				}

				if (sprites[12] == null) {
					sprites[12] = createSprite(5, 1, true, false);
				}

				endLoad();
			}

			currentText = getString(20 + levelIndex);
			if (menuHits == null) {
				menuHits = new int[9];
			}

			for (int _i = 0; _i < menuHits.length; ++_i) {
				menuHits[_i] = 0;
			}

			letterIndex = 0;
			// Cursors start off screen at y -100 until they are placed at 384,105.
			optionA = new Cursor(sprites[12], 0, -100);
			optionA.play(1, 1);
			optionB = new Cursor(sprites[12], 0, -100);
			optionB.play(2, 1);
			optionC = new Cursor(sprites[12], 0, -100);
			optionC.play(3, 1);
			arrow = new Cursor(sprites[12], 0, -100);
			arrow.play(8, 1);
			// One option is revealed per star from stageSelectState, so that state must have set
			// starCount before this one runs.
			optionCount = starCount;
			optionIndex = 0;
			displayedStage = levelIndex;
			subState = 0;
		}

		if (s_stateFrameCounter == 1) {
			switch (subState) {
				case 0:
					// The message ids give nine strings per list: 155 plus level for the first
					// message, 164 plus level for the second star and 173 plus level otherwise.
					setMessage(getString(155 + levelIndex), 492, 24);
					subState = 1;
				case 1:
				default:
					break;
				case 2:
					if (arrow.isFinished()) {
						subState = 3;
						if (optionIndex == 0) {
							optionA.setPosition(384, 105);
							optionA.play(1, 1);
						} else if (optionIndex == 1) {
							optionB.setPosition(384, 105);
							optionB.play(2, 1);
						} else if (optionIndex == 2) {
							optionC.setPosition(384, 105);
							optionC.play(3, 1);
						}
					}
					break;
				case 3:
					if (!isKeyPressed(1, 49184) && optionIndex < optionCount - 1) {
						++optionIndex;
						letterIndex = 0;
						if (optionIndex == 1 && hitTimers[1] == 1) {
							setMessage(getString(164 + levelIndex), 492, 24);
							subState = 1;
						} else {
							setMessage(getString(173 + levelIndex), 492, 24);
							subState = 1;
						}
					}
			}

			// On the last stage the skip key is ignored.
			if (levelIndex >= stageKinds.length - 1) {
				advanceRequested = false;
			} else {
				advanceRequested = isKeyPressed(1, 65536);
			}

			// Either the last earned option is showing and confirmed, or the skip key ends the
			// dialogue early.
			if (optionIndex >= optionCount - 1 && subState == 3 || advanceRequested) {
				if ((isKeyPressed(1, 49184) || advanceRequested) && optionIndex >= optionCount - 1 && subState == 3) {
					for (int _i = 0; _i < levelOrder.length - 1; ++_i) {
						if (levelIndex == levelOrder[_i]) {
							levelIndex = levelOrder[_i + 1];
							break;
						}
					}

					levelDone[levelIndex] = true;
					if (levelIndex >= furthestStage && (furthestStage = levelIndex + 1) > stageKinds.length) {
						furthestStage = stageKinds.length;
					}

					// Past the last stage, levelIndex is clamped back to the last one. The code 24
					// ending plays only once, while lives2 is 1 and endingSeen is still false.
					if (levelIndex >= stageKinds.length) {
						levelIndex = stageKinds.length - 1;
						loadResources();
						if (lives2 == 1 && !endingSeen) {
							int animationType = 12;
							useSkill(12, 1);
							endingSeen = true;
							resetAudio();
							setPendingCode(24);
						} else {
							int animationType = 12;
							useSkill(12, 1);
							subState2 = 2;
							if (Flags.isEnabled()) {
								introPending = true;
							}

							animDelay = 25;
							setPendingCode(4);
						}
					} else {
						// If both keys are down, both blocks run, and the second one's animDelay
						// 17 and subState2 1 replace the first's.
						if (isKeyPressed(1, 65536)) {
							int animationType = 21;
							useSkill(21, 1);
							subState2 = 2;
							animDelay = 6;
							setPendingCode(4);
						}

						if (isKeyPressed(1, 49184)) {
							int animationType = 12;
							useSkill(12, 1);
							animDelay = 17;
							subState2 = 1;
							setPendingCode(4);
						}
					}
				}
			} else if (isKeyPressed(1, 49184) || advanceRequested) {
				// A key press skips ahead. In subState 1 the typewriter is cut short and the arrow
				// shown. In subState 2 the arrow animation is cut short.
				switch (subState) {
					case 1:
						int animationType = 10;
						useSkill(10, 1);
						subState = 2;
						arrow.setPosition(320, 230);
						arrow.play(8, 1);
						letterIndex = Levels.stages.length - 1;
						break;
					case 2:
						subState = 3;
						if (optionIndex == 0) {
							optionA.setPosition(384, 105);
							optionA.play(1, 1);
						} else if (optionIndex == 1) {
							optionB.setPosition(384, 105);
							optionB.play(2, 1);
						} else if (optionIndex == 2) {
							optionC.setPosition(384, 105);
							optionC.play(3, 1);
						}
						break;
					case 3:
						++optionIndex;
						letterIndex = 0;
						if (optionIndex == 1 && hitTimers[1] == 1) {
							setMessage(getString(164 + levelIndex), 492, 24);
						} else {
							setMessage(getString(173 + levelIndex), 492, 24);
						}

						subState = 1;
				}
			}
		}

		if (s_stateFrameCounter == 2) {
			if (sprites[1] != null) {
				sprites[1].draw(BaseCanvas.buffer, 1, 0, 320, 180, 0);
			}

			sprites[5].setMode(0);
			sprites[11].draw(BaseCanvas.buffer, displayedStage, 0, 80, 37, 0);
			sprites[5].setMode(4);
			sprites[5].drawText(BaseCanvas.buffer, currentText, 345, 24, 17);
			sprites[5].setMode(0);
			sprites[12].draw(BaseCanvas.buffer, 0, 0, 384, 105, 0);
			fillTintRect(BaseCanvas.buffer, 1879048192, 70, 180, 500, 100);
			sprites[5].setMode(0);
			sprites[12].draw(BaseCanvas.buffer, 0, 0, 384, 105, 0);
			fillTintRect(BaseCanvas.buffer, 1879048192, 70, 180, 500, 100);
			sprites[4].setMode(0);
			sprites[4].drawText(BaseCanvas.buffer, getString(154), 75, 184, 20);
			switch (subState) {
				case 0:
					setMessage(getString(155 + levelIndex), 492, 24);
					subState = 1;
					break;
				case 1: {
					Sprite textSprite = sprites[4];
					short[] fullLayout = textSprite.measure(dialogText, textWidth, -1);
					short[] lineLimits = new short[31];
					System.arraycopy(fullLayout, 0, lineLimits, 0, lineLimits.length);
					boolean textFinished;
					if (textIndex >= dialogText.length()) {
						textSprite.drawText(BaseCanvas.buffer, dialogText, fullLayout, 74, 206, 0, 1000, 20);
						// Once all letters show, textLine counts extra frames until it reaches
						// textMaxWidth, and only then does the arrow appear.
						if (textLine >= textMaxWidth) {
							textFinished = true;
						} else {
							++textLine;
							textFinished = false;
						}
					} else {
						// typewriter effect: the partly shown last line keeps the width it has in the full text
						String shown = dialogText.substring(0, textIndex);
						short[] shownLayout = textSprite.measure(shown, textWidth, -1);
						short lineCount = shownLayout[0];
						int lastLineSlot = GameSettings.extendedLayout ? (lineCount - 1) * 3 + 1 : ((lineCount - 1) << 1) + 1;
						short shownWidth = lineCount > 0 ? shownLayout[lastLineSlot] : (short) 0;
						short fullWidth = lineCount > 0 ? lineLimits[lastLineSlot] : (short) 0;
						if (shownWidth > fullWidth) {
							shownLayout[lastLineSlot] = lineLimits[lastLineSlot];
						}

						textSprite.drawText(BaseCanvas.buffer, shown, shownLayout, 74, 206, 0, 1000, 20);
						// Reveals textSpeed characters per frame, clamped to the text length so
						// substring never overruns.
						textIndex += textSpeed;
						if (textIndex >= dialogText.length()) {
							textIndex = dialogText.length();
						}

						textFinished = false;
					}

					if (textFinished) {
						int animationType = 10;
						useSkill(10, 1);
						subState = 2;
						arrow.setPosition(320, 230);
						arrow.play(8, 1);
					}

					// These draw the options already revealed. The current one only shows after
					// subState 3 places it.
					if (optionIndex == 1) {
						optionA.tick();
						optionA.draw(overlay);
					} else if (optionIndex == 2) {
						optionA.tick();
						optionA.draw(overlay);
						optionB.tick();
						optionB.draw(overlay);
					}
					break;
				}
				case 2:
					sprites[4].drawText(BaseCanvas.buffer, dialogText, sprites[4].measure(dialogText, textWidth, -1), 74, 206, 0, 1000, 20);
					++letterIndex;
					if (letterIndex >= Levels.stages.length) {
						letterIndex = Levels.stages.length - 1;
					}

					arrow.tick();
					arrow.draw(overlay);
					if (optionIndex == 1) {
						optionA.tick();
						optionA.draw(overlay);
					} else if (optionIndex == 2) {
						optionA.tick();
						optionA.draw(overlay);
						optionB.tick();
						optionB.draw(overlay);
					}
					break;
				case 3:
					sprites[4].drawText(BaseCanvas.buffer, dialogText, sprites[4].measure(dialogText, textWidth, -1), 74, 206, 0, 1000, 20);
					arrow.tick();
					optionA.tick();
					optionA.draw(overlay);
					if (optionIndex == 0) {
						optionA.tick();
						optionA.draw(overlay);
					} else if (optionIndex == 1) {
						optionA.tick();
						optionA.draw(overlay);
						optionB.tick();
						optionB.draw(overlay);
					} else if (optionIndex == 2) {
						optionA.tick();
						optionA.draw(overlay);
						optionB.tick();
						optionB.draw(overlay);
						optionC.tick();
						optionC.draw(overlay);
					}
					break;
				default:
					break;
			}
		}

		if (s_stateFrameCounter == 3) {
			// Clears the first nine cooldowns, which hold every counter the star rules read
			// (indices 1 to 8), so the next level starts from zero.
			for (int _i = 0; _i < menuHits.length; ++_i) {
				menuHits[_i] = 0;
				cooldowns[_i] = 0;
			}

			optionA = null;
			optionB = null;
			optionC = null;
			arrow = null;
		}

	}

	private static void titleState(int s_stateFrameCounter) {
		if (s_stateFrameCounter == 0) {
			setCameraState(-1, -1, false);
			cursorIndex = 0;
			currentScreenId = 61;
			currentTitle = getString(61);
			currentText = sprites[5].wrap(currentTitle, 160);
			sprites[5].setText(currentText);
			menuIndex = Sprite.nextId();
			introDone2 = true;
			gameReady = true;
			phase = 1;
			lastTick = 0L;
			// Marks the ending as seen before saving, so the code 24 ending is not offered again.
			endingSeen = true;
			saveProgress(2);
		}

		if (s_stateFrameCounter == 1 && actionPressed) {
			actionPressed = false;
			subState2 = 2;
			if (Flags.isEnabled()) {
				introPending = true;
			}

			animDelay = 25;
			setPendingCode(4);
		}

		if (s_stateFrameCounter == 2 && gameReady) {
			clearScreen();
			drawBackdrop(buffer, getBackdrop(), 0, 0, 20);
			drawFullTint(buffer, -805306368);
			setColor(0);
			fillBar(0, 340, 640, 20);
			String msg0 = getString(61);
			sprites[5].setMode(0);
			textLayout = sprites[5].measure(msg0, 620, 0);
			sprites[5].drawText(buffer, msg0, textLayout, 320, 180, 0, 100, 3);
			if (isBlinkOn()) {
				sprites[5].setMode(3);
				sprites[5].drawText(buffer, getString(13), 320, 323, 3);
			}
		}

	}

	private static void splashState(int s_stateFrameCounter) {
		if (s_stateFrameCounter == 0) {
			setCameraState(-1, 0, false);
			String text = getString(218);
			currentText = text;
			// Fills the MIDlet-Version application property into string 218.
			currentText = formatText(text, BaseCanvas.midlet.getAppProperty("MIDlet-Version"));
			textLayout = sprites[4].measure(currentText, getScreenWidth() - 20, 0);
			loadStep = getScreenHeight() - 32;
			lineHeight = textLayout[0];
			scrollStep = 3;
			if (autoFire) {
				useSkill(0, 0);
			} else {
				useSkill(0, 1);
			}
		}

		if (s_stateFrameCounter == 4) {
			resetTimer();
			scrollStep = 3;
		}

		if (s_stateFrameCounter == 1) {
			introDone2 = true;
			// This key leaves the scrolling text for code 18 at any frame.
			if (isKeyPressed(1, 32768)) {
				int animationType = 12;
				useSkill(12, 1);
				bonusReady = true;
				setPendingCode(18);
			}

			int _totalLines = sprites[4].getHeight() + sprites[4].getSpacing() + 1;
			// The wrap point is minus the text block's pixel height, (height + spacing + 1) per
			// line times the line count. For example, at 25 px per line and 10 lines, the text
			// restarts from the bottom once loadStep reaches -250.
			if (loadStep > 360 - _totalLines * lineHeight - 360) {
				loadStep -= scrollStep;
			} else {
				loadStep = getScreenHeight() - 32;
			}
		}

		if (s_stateFrameCounter == 2) {
			CommandQueue.enqueue(2, 0, 0, 0);
			textLayout = sprites[4].measure(currentText, 620, 0);
			sprites[4].setMode(0);
			sprites[4].drawText(buffer, currentText, textLayout, 320, loadStep, 0, 999, 17);
			fillRect(buffer, 0, 0, 640, 360);
			paintBand(0, 270, 640, 90, -15448996, 0, 16);
		}

	}

	public static void initSlots(int x, int y, boolean random) {
		// The test reduces to menus being non-null. Either way the array is replaced on the next
		// line.
		if (menus != null || menus != null && menus.length < frameCount) {
			menus = null;
		}

		menus = new Cursor[frameCount];

		for (int _i = 0; _i < frameCount; ++_i) {
			if (random) {
				animFrames[_i] = randomInt(0, 9);
			} else if (animFrames[_i] == -1) {
				continue;
			}

			activeSlot = 0;
			panelX = x;
			panelY2 = y;
			hasPanels = true;
			menus[_i] = new Cursor(frames[6], x, y);
			if (!Actor.paused) {
				// Symbol animations start at 47 and the matching end animations at 57, so symbols
				// run 0 to 9.
				menus[_i].play(47 + animFrames[_i], -1);
			}
		}

	}

	public static int pollSlotResult() {
		return advanceSlots(false);
	}

	/**
	 * Returns 1 when every slot's key was matched, 2 when any slot's 57-based animation has
	 * finished, and 0 otherwise. With checkOnly the key test is skipped, so the current slot goes
	 * straight to that animation.
	 */
	public static int advanceSlots(boolean checkOnly) {
		boolean _advanced = false;
		int _mask = 0;
		if (slotsReady() || checkOnly) {
			if (!checkOnly && activeSlot < frameCount) {
				// Key mask for the slot's symbol: symbol 2 gives 4, widened below to 1028, which
				// is 4 plus 1024.
				_mask = 1 << animFrames[activeSlot];
				// some symbols accept a second key as well
				switch (_mask) {
					case 4:
						_mask = 1028;
						break;
					case 16:
						_mask = 4112;
						break;
					case 32:
						_mask = 16416;
						break;
					case 64:
						_mask = 8256;
						break;
					case 256:
						_mask = 2304;
				}

				if (isKeyPressed(1, _mask)) {
					++activeSlot;
					if (activeSlot >= frameCount) {
						hasPanels = false;
						// Returns before the scan below, so matching the last slot wins over a
						// finished animation on the same call.
						return 1;
					}

					_advanced = true;
				}
			}

			if (!_advanced && menus != null && activeSlot < frameCount && menus[activeSlot] != null && !Actor.paused) {
				menus[activeSlot].play(57 + animFrames[activeSlot], 1);
			}
		}

		for (int _i = 0; _i < frameCount; ++_i) {
			if (menus != null && menus[_i] != null && menus[_i].getFrame() >= 57 && menus[_i].isFinished()) {
				hasPanels = false;
				return 2;
			}
		}

		return 0;
	}

	public static void resetSlots() {
		menus = null;
		hasPanels = false;
		activeSlot = 0;
		Actor.scrollY = 0;
	}

	public static void startSlotRound(int wagered, int betLevel) {
		initMessage(wagered, betLevel, 40, false);
	}

	public static void startBonusRound(int wagered, int betLevel) {
		initMessage(wagered, 4, betLevel, true);
		// A betLevel outside 1 to 10000 stops the active event, if one exists.
		if ((betLevel <= 0 || betLevel > 10000) && activeEvent != null) {
			activeEvent.stopped = true;
		}

	}
}
