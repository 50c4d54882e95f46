/*
 * Runs one play session on a 132x176 screen. init loads the actor pools, images and strings, start
 * resets play, and the host then calls update, tickActors and paint once per frame. gameState
 * selects the input handling, actor ticking and overlay drawing: play, paused or game over.
 * setState installs the soft-key commands for each state and, on game over, submits the score.
 * Score, popup, spawn-mode and phase fields are static and shared between the input, logic and
 * painting methods.
 */
import javax.microedition.lcdui.Graphics;

final class Game {

	// Game states for update/paint dispatch
	private static final byte STATE_GAME = 1;
	private static final byte STATE_PAUSED = 2;
	private static final byte STATE_GAME_OVER = 3;

	private static final int SCREEN_WIDTH = 132;
	private static final int SCREEN_HEIGHT = 176;

	/**
	 * Holds STATE_GAME, STATE_PAUSED or STATE_GAME_OVER and is written only by setState, after
	 * that state's commands are installed.
	 */
	static byte gameState;

	// Actor pools — one per sprite type
	static ActorPool actorKind0;
	static ActorPool actorKind1;
	static ActorPool actorKind3;
	static ActorPool actorKind4;
	static ActorPool actorKind5;
	static ActorPool actorKind6;
	static ActorPool actorKind7;
	static ActorPool actorKind2;

	// Game result state (set when entering STATE_GAME_OVER)
	static int bonusCount;
	static StringBuffer textBuffer;
	static boolean bonusUnlocked;

	// Score and score popup animation
	static int score;
	static int popupValue;
	static int popupTimer;
	static int popupSubX;
	static int popupSubY;

	// Spawn and progression
	static byte fireMode;
	static byte stepCount;
	static byte delayTimer;
	static byte phase;
	static byte hudValue;
	/**
	 * Set by start to 130 minus the width of "10", so the HUD value is drawn with room for two
	 * digits before the screen edge.
	 */
	static int rightEdge;

	// --- init ---

	static void init() {
		actorKind0 = new ActorPool((byte) 0);
		actorKind1 = new ActorPool((byte) 1);
		actorKind3 = new ActorPool((byte) 3);
		actorKind4 = new ActorPool((byte) 4);
		actorKind5 = new ActorPool((byte) 5);
		actorKind6 = new ActorPool((byte) 6);
		actorKind7 = new ActorPool((byte) 7);
		actorKind2 = new ActorPool((byte) 2);

		// Request images
		HighScoreMidlet.requestImage(62);        // background
		HighScoreMidlet.requestImage(70);        // mode / decoration icon
		HighScoreMidlet.requestImage(69);        // HUD icon

		// Text string indices required
		HighScoreMidlet.requestText(16);        // game over title
		HighScoreMidlet.requestText(17);        // score label
		HighScoreMidlet.requestText(18);        // bonus label
		HighScoreMidlet.requestText(1);
		HighScoreMidlet.requestText(2);         // state 1 command
		HighScoreMidlet.requestText(11);
		HighScoreMidlet.requestText(12);
		HighScoreMidlet.requestText(5);         // state 1 command
		HighScoreMidlet.requestText(6);         // paused title
		HighScoreMidlet.requestText(7);         // state 2 command
		HighScoreMidlet.requestText(8);         // states 2, 3 command
		HighScoreMidlet.requestText(9);         // state 3 command

		// Load requested text strings
		HighScoreMidlet.loadRequestedText();

		// Reused by paint to build the game-over score and bonus strings, so no new buffer is made
		// each frame.
		textBuffer = new StringBuffer();

		// Only init clears this flag; resetGame leaves it set, so it stays true for later rounds
		// once set.
		bonusUnlocked = false;
		fireMode = 0;
	}

	static void start() {
		int scoreWidth = HighScoreMidlet.measureText("10");
		// Must run after init has loaded the text, because it measures with the loaded font.
		rightEdge = 130 - scoreWidth;

		resetGame();
	}

	/**
	 * When play resumes, an active game is switched to paused so that play does not carry on
	 * before the player acts.
	 */
	static void resume() {
		if (gameState == STATE_GAME)
			setState(STATE_PAUSED);
	}

	static void release() {
		// Removes the soft keys before nulling the strings they were built from.
		GameCanvas.clearCommands();
		textBuffer = null;
		HighScoreMidlet.textStrings[16] = null;
		HighScoreMidlet.textStrings[17] = null;
		HighScoreMidlet.textStrings[18] = null;
		HighScoreMidlet.textStrings[1] = null;
		HighScoreMidlet.textStrings[2] = null;
		HighScoreMidlet.textStrings[5] = null;
		HighScoreMidlet.textStrings[6] = null;
		HighScoreMidlet.textStrings[7] = null;
		HighScoreMidlet.textStrings[8] = null;
		HighScoreMidlet.textStrings[9] = null;
	}

	// --- Game logic ---

	private static void resetGame() {
		// Reset all actor pools
		actorKind0.reset();
		actorKind1.reset();
		actorKind3.reset();
		actorKind4.reset();
		actorKind5.reset();
		actorKind6.reset();
		actorKind7.reset();
		actorKind2.reset();

		// Reset game state
		score = 0;
		bonusCount = 0;
		delayTimer = 0;
		stepCount = 0;
		popupTimer = 0;
		phase = 0;
		hudValue = 0;

		// Installs the play commands and sets gameState, so a reset also leaves pause or game
		// over.
		setState(STATE_GAME);
	}

	static void update() {
		switch (gameState) {
			case STATE_GAME:
				// Dispatch held keys to actorKind0
				if ((GameCanvas.keysDown & 0x20) != 0) {
					// Only actorKind0 reacts to held keys, and only in play; forward takes
					// priority if both masks are set.
					actorKind0.stepForward((byte) 0);
				} else if ((GameCanvas.keysDown & 4) != 0) {
					actorKind0.stepBack((byte) 0);
				}

				// Spawn on actorKind7 according to the selected mode
				switch (fireMode) {
					case 0:
						if ((GameCanvas.keysPressed & 0x100) != 0)
							actorKind7.spawnNext();
						break;
					// Mode 1 makes bursts: stepCount 0 spawns and sets delay 2, and two frames
					// later stepCount 2 spawns again. On the third spawn stepCount reaches 3,
					// which sets delay 10 and resets the count. That gives three spawns three
					// frames apart, then an eleven-frame gap.
					case 1:
						if (delayTimer > 0) {
							delayTimer--;
						} else {
							actorKind7.spawnNext();

							stepCount++;
							if (stepCount < 3) {
								delayTimer = 2;
							} else {
								delayTimer = 10;
								stepCount = 0;
							}
						}
						break;
					// Mode 2 spawns once every five updates: a delay of 4 counts down over four
					// frames and the fifth frame spawns.
					default:
						if (delayTimer > 0)
							delayTimer--;
						else {
							actorKind7.spawnNext();
							delayTimer = 4;
						}
						break;
				}

				if ((GameCanvas.softAction & 1) != 0) {
					// Cycle the spawn mode
					fireMode++;
					if (fireMode > 2)
						fireMode = 0;
				} else if ((GameCanvas.softAction & 2) != 0) {
					setState(STATE_PAUSED);
				}
				break;

			case STATE_PAUSED:
				if ((GameCanvas.keysPressed & 0x100) != 0 || (GameCanvas.softAction & 2) != 0) {
					setState(STATE_GAME);
				} else if ((GameCanvas.softAction & 1) != 0) {
					// The alternate exit (14, 12) is taken only when a record store exists, upload
					// is enabled and insertScore has once returned 1; otherwise (4, 11) is used.
					if (HighScoreMidlet.hasRecordStore && HighScoreMidlet.uploadEnabled && bonusUnlocked) {
						GameCanvas.changeState((byte) 14, (byte) 12);
					} else {
						GameCanvas.changeState((byte) 4, (byte) 11);
					}
				}
				break;

			case STATE_GAME_OVER:
				// Unlike pause, this restart path calls resetGame, so score, pools and phase all
				// start over.
				if ((GameCanvas.keysPressed & 0x100) != 0 || (GameCanvas.softAction & 2) != 0) {
					resetGame();
				} else if ((GameCanvas.softAction & 1) != 0) {
					if (HighScoreMidlet.hasRecordStore && HighScoreMidlet.uploadEnabled && bonusUnlocked) {
						GameCanvas.changeState((byte) 14, (byte) 12);
					} else {
						GameCanvas.changeState((byte) 4, (byte) 11);
					}
				}
				break;
		}
	}

	static void tickActors() {
		// Actors move only during play, so pause and game over freeze them; actorKind0 is moved
		// only by the key handling in update.
		switch (gameState) {
			case STATE_GAME:
				actorKind1.update();
				actorKind3.update();
				actorKind4.update();
				actorKind5.update();
				actorKind6.update();
				actorKind2.update();
				actorKind7.update();
				break;
			default:
				break;
		}
	}

	/**
	 * value may be negative; score is clamped at 0 but the popup still shows the raw value. subX
	 * and subY are in thousandths of a pixel.
	 */
	static void showPopup(int value, int subX, int subY) {
		popupValue = value;
		popupSubX = subX;
		popupSubY = subY;
		// The popup counts down in paint, so it lasts 21 painted frames and rises 21 × 528 = 11088
		// thousandths, about 11 pixels.
		popupTimer = 21;
		score += value;
		if (score < 0)
			score = 0;
	}

	// --- Phase progression ---

	static void advancePhase() {
		// Caps phase at 11; phases 8 and 10 reach the switch but spawn nothing.
		if (phase >= 11)
			return;
		phase++;
		switch (phase) {
			case 1:
				actorKind1.spawnNext();
				actorKind6.spawnNext();
				break;
			case 2:
				actorKind1.spawnNext();
				actorKind4.spawnNext();
				break;
			case 3:
				actorKind2.spawnNext();
				break;
			case 4:
				actorKind1.spawnNext();
				break;
			case 5:
				actorKind5.spawnNext();
				break;
			case 6:
				actorKind4.spawnNext();
				break;
			case 7:
				actorKind2.spawnNext();
				break;
			case 9:
				actorKind6.spawnNext();
				break;
			case 11:
				actorKind2.spawnNext();
				break;
		}
	}

	// --- Paint ---

	static void paint(Graphics g) {
		// Background image
		g.drawImage(HighScoreMidlet.images[62], 0, 0, Graphics.TOP | Graphics.LEFT);

		// HUD value
		HighScoreMidlet.textBufferPos = 0;
		HighScoreMidlet.appendInt(hudValue);
		HighScoreMidlet.drawText(g, null, rightEdge, 2);

		// HUD icon, right-aligned left of the value
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(HighScoreMidlet.images[69], rightEdge - 2, 2, Graphics.TOP | Graphics.RIGHT);

		// Actors
		actorKind1.paint(g);
		actorKind3.paint(g);
		actorKind4.paint(g);
		actorKind5.paint(g);
		actorKind6.paint(g);
		actorKind2.paint(g);
		actorKind7.paint(g);
		// actorKind0 is painted last, so it appears above all other actors.
		actorKind0.paint(g);

		// HUD score
		HighScoreMidlet.textBufferPos = 0;
		HighScoreMidlet.appendInt(score);
		HighScoreMidlet.drawText(g, null, 2, 2);

		// Score popup (coordinates in thousandths of a pixel, rising each frame)
		if (popupTimer > 0) {
			popupTimer--;
			popupSubY -= 528;
			HighScoreMidlet.textBufferPos = 0;
			if (popupValue > 0)
				HighScoreMidlet.appendChar('+');
			HighScoreMidlet.appendInt(popupValue);
			// Integer division turns the thousandths into pixels; the label sits 4 pixels above
			// the tracked point.
			HighScoreMidlet.drawText(g, null, popupSubX / 1000, popupSubY / 1000 - 4);
		}

		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		switch (gameState) {
			case STATE_GAME: {
				// Spawn mode indicator
				int barWidth = HighScoreMidlet.images[70].getWidth();
				// Draws fireMode + 1 icons spaced by the icon width plus 2, so mode 2 shows three
				// icons along the bottom.
				for (int i = 0; i <= fireMode; i++)
					g.drawImage(HighScoreMidlet.images[70], 2 + i * (barWidth + 2), 166, Graphics.TOP | Graphics.LEFT);
				break;
			}

			case STATE_PAUSED: {
				String label = HighScoreMidlet.textStrings[6];
				int mw = HighScoreMidlet.measureText(label);
				// Centers the box and its 4-pixel side strips. Worked example: mw 40 gives mx 42
				// and boxW 48, so the fill covers 42 to 90 and the strips cover 38 to 42 and 90 to
				// 94. The outline starts at 37 with width 57, reaching 94, which puts the center
				// at 66.
				int mx = SCREEN_WIDTH / 2 - mw / 2 - 4;
				int my = 58;
				int boxW = mw + 8;
				int bh = 12;
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setColor(4213592);
				g.fillRect(mx, my, boxW, bh);
				g.setColor(4213592);
				g.fillRect(mx - 4, my, 4, bh);
				g.fillRect(mx + boxW, my, 4, bh);
				g.setColor(0);
				g.drawRect(mx - 4 - 1, my - 1, boxW + 8 + 1, bh + 1);
				HighScoreMidlet.drawText(g, label, mx + 4, my + 2);
				break;
			}

			case STATE_GAME_OVER: {
				String label = HighScoreMidlet.textStrings[16];
				int mw = HighScoreMidlet.measureText(label);
				int mx = SCREEN_WIDTH / 2 - mw / 2 - 4;
				int my = 58;
				int boxW = mw + 8;
				int bh = 12;
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setColor(4213592);
				g.fillRect(mx, my, boxW, bh);
				g.setColor(4213592);
				g.fillRect(mx - 4, my, 4, bh);
				g.fillRect(mx + boxW, my, 4, bh);
				g.setColor(0);
				g.drawRect(mx - 4 - 1, my - 1, boxW + 8 + 1, bh + 1);
				HighScoreMidlet.drawText(g, label, mx + 4, my + 2);

				// Score box
				textBuffer.setLength(0);
				textBuffer.append(HighScoreMidlet.textStrings[17]);
				textBuffer.append(' ');
				textBuffer.append(score);
				String scoreText = textBuffer.toString();
				mw = HighScoreMidlet.measureText(scoreText);
				mx = SCREEN_WIDTH / 2 - mw / 2 - 4;
				my = 82;
				boxW = mw + 8;
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.setColor(11587058);
				g.fillRect(mx, my, boxW, bh);
				g.setColor(4213592);
				g.fillRect(mx - 4, my, 4, bh);
				g.fillRect(mx + boxW, my, 4, bh);
				g.setColor(0);
				g.drawRect(mx - 4 - 1, my - 1, boxW + 8 + 1, bh + 1);
				HighScoreMidlet.drawText(g, scoreText, mx + 4, my + 2);

				// Decoration icons around the score box
				g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				g.drawImage(HighScoreMidlet.images[70], mx + 2, my, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(HighScoreMidlet.images[70], mx + boxW - 4, my, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(HighScoreMidlet.images[70], mx + 8, my + 12, Graphics.HCENTER | Graphics.VCENTER);

				// The bonus row appears only for a positive insertScore result, formatted as the
				// label followed by "(N.)".
				if (bonusCount > 0) {
					textBuffer.setLength(0);
					textBuffer.append(HighScoreMidlet.textStrings[18]);
					textBuffer.append(' ');
					textBuffer.append('(');
					textBuffer.append(bonusCount);
					textBuffer.append('.');
					textBuffer.append(')');
					String bonusText = textBuffer.toString();
					mw = HighScoreMidlet.measureText(bonusText);
					mx = SCREEN_WIDTH / 2 - mw / 2 - 4;
					my = 98;
					boxW = mw + 8;
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					g.setColor(16771632);
					g.fillRect(mx, my, boxW, bh);
					g.setColor(5458432);
					g.fillRect(mx - 4, my, 4, bh);
					g.fillRect(mx + boxW, my, 4, bh);
					g.setColor(0);
					g.drawRect(mx - 4 - 1, my - 1, boxW + 8 + 1, bh + 1);
					HighScoreMidlet.drawText(g, bonusText, mx + 4, my + 2);

					// Decoration icons around the bonus box, uneven positions
					g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
					g.drawImage(HighScoreMidlet.images[70], mx, my + 6, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(HighScoreMidlet.images[70], mx + 16, my + 12, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(HighScoreMidlet.images[70], mx + boxW / 2 + 8, my + 2, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(HighScoreMidlet.images[70], mx + boxW - 4, my + 10, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			}

			default:
				break;
		}
	}

	// --- State management ---

	static void setState(byte newState) {
		switch (newState) {
			case STATE_GAME:
				GameCanvas.clearCommands();
				GameCanvas.setCommand(HighScoreMidlet.textStrings[2], 1);
				GameCanvas.setCommand(HighScoreMidlet.textStrings[5], 2);
				break;
			case STATE_PAUSED:
				GameCanvas.clearCommands();
				GameCanvas.setCommand(HighScoreMidlet.textStrings[8], 1);
				GameCanvas.setCommand(HighScoreMidlet.textStrings[7], 2);
				break;
			case STATE_GAME_OVER:
				GameCanvas.clearCommands();
				GameCanvas.setCommand(HighScoreMidlet.textStrings[8], 1);
				GameCanvas.setCommand(HighScoreMidlet.textStrings[9], 2);

				popupTimer = 0; // no score popup on the game over screen

				// Insert the score; the result is shown as the bonus value
				bonusCount = HighScoreMidlet.insertScore(score);

				// A result of 1 unlocks the upload flow
				if (bonusCount == 1) {
					bonusUnlocked = true;
				}
				break;
		}
		// Assigned after the switch, so the command setup above runs no matter what the previous
		// state was.
		gameState = newState;
	}
}
