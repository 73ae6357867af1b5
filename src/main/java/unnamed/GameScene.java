package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import vallevel.Framework;

public final class GameScene implements Drawable
{
	public static final int[] sineTable;
	public static final int[] fixedTable;
	public static final int[] keyCodesD;
	public static final int[] keyCodesA;
	public static final int[] keyCodesB;
	public static final int[] keyCodesC;
	public static final int[] spawnTable;
	public static int[] keySeqA;
	public static int[] keySeqB;
	public static int[] keySeqC;

	static {
		sineTable = GameScene.readIntArray(61, "");
		fixedTable = GameScene.readIntArray(31, "");
		keyCodesD = GameScene.readIntArray(153, "");
		keyCodesA = GameScene.readIntArray(0, "");
		keyCodesB = GameScene.readIntArray(5, "");
		keyCodesC = GameScene.readIntArray(43, "");
		spawnTable = GameScene.readIntArray(19, "");
		int[] emptyTable = {};
		readIntArray(9, "");
		readIntArray(52, "");
		keySeqA = GameScene.readIntArray(39, "");
		keySeqB = GameScene.readIntArray(15, "");
		keySeqC = GameScene.readIntArray(27, "");
	}

	private static int frameTimer;
	private static MIDlet midlet;
	private static short resourceIds[];
	private static short resourceFlags[];
	private static String resourceNames[];
	private static String localeKeys[];
	private static String localeValues[];
	private static String resourceAliases[];
	private static String stringTable[];
	private static int stringTableOffset, localeIndex, resourceEntryCount;

	public static boolean paused;
	public static boolean soundEnabled;
	private static boolean saveOk_unused_guard;
	public static boolean saveOk = true;
	public static int viewRowsVisible, viewColsVisible, cellCount;
	public static int[] cheatCounts;
	public static int[] heroStats;
	public static int[] unitStats;
	public static int tickStep;
	public static int bitResult;
	public static int wavePart, waveTimer, score, waveIndex, bonusCount;
	public static int randomSeed;

	private int turnTimer;
	private int spawnTimer;
	private int frameAccum;
	private byte lives;
	private GameController mainTimer;
	private boolean []spawnDone;
	private GameCanvasView menuScreen;
	private GameController[] towerTimers;
	private GameController[][] towerSlots;
	private byte introCounter;
	private GameController gameClock;
	private GameController animTimer;
	private int [][] towerPositions;
	private GameController aiTimer;
	private GameController playTimer;
	private GameController pauseTimer;
	private int []towerIndex;
	private int sceneState = -1;
	private int prevSceneState;

	public int pathX[][];
	public GameScene subScene; // upper level
	public Craft[] units;
	public int pathIndexX;
	public String titleText;
	public boolean hasTarget;
	public int tileTypes[];
	public StringBuffer drawBuffer;
	public int mapHeightPx;
	public String labelText;
	public int [] tileGrid;
	public boolean gameOver;
	public int pathY[][];
	public StringBuffer timeBuffer;
	public int remainingUnits;
	public int pathLength[];
	public StringBuffer scoreBuffer;
	public int mapWidthPx;
	public boolean countdownActive; // num0 pressed
	public int spawnX[];
	public StringBuffer waveBuffer;
	public int mapCols;
	public int []unitOrder;
	public int mapRows;
	public int unitXs[];
	public int unitPath[];
	public int viewX;
	public int []unitProgress;
	public int viewY;
	public int []unitSlots;
	public int scrollX;
	public int scrollY;
	public int exitXs[];
	public int exitYs[];
	public int activeTowers;
	public int pathCount;
	public int tempCounter;
	public int exitCount;
	public int goldAmount;
	public int targetAngle;
	public int leftTile;
	public int upTile;
	public int mapMode;
	public int rightTile;
	public int mapWidthTiles;

	public static String getString(int i) {
		if(stringTable == null) {
			DataInputStream dis;
			if (false) {
				final byte[] b = GameScene.loadBytes(stringTableOffset + 0);
				final InputStream is = new ByteArrayInputStream(b);
				dis = new DataInputStream(is);
			} else {
				dis = new DataInputStream(GameScene.openStream(stringTableOffset + 0));
			}
			String data = null;
			String lengths = null;
			try {
				try {
					data = dis.readUTF();
					lengths = dis.readUTF();
				} finally {
					closeStream(dis);
				}
			} catch (final IOException e) {
			}

			// the second string holds the length of each entry of the first one
			int pos = 0;
			int j = 0;
			final int c = lengths.length();
			final String s[] = new String[c];
			while (j < c) {
				final int len = lengths.charAt(j) & 0xffff;
				s[j] = data.substring(pos, pos + len);
				j++;
				pos += len;
			}
			stringTable = s;
		}
		return stringTable[i];
	}

	public GameScene(int mode, GameScene parent) {
		targetAngle = -1;
		prevSceneState = mode == 0 || mode == 2 || mode == 6 ? 0 : 1;
		switch (mode) {
			case 0:
				mapWidthTiles = 26;
				turnTimer = 27;
				sceneState = 0;
				break;
			case 2:
				mapWidthTiles = 30;
				turnTimer = 31;
				sceneState = 0;
				break;
			case 6:
				mapWidthTiles = 28;
				turnTimer = 29;
				sceneState = 0;
				break;
			default:
				break;
		}

		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameScene.loadBytes(mapWidthTiles))); // map
			try {
				dis.skip(4); // tile images ref
				dis.skip(4); // objects ref
				mapCols = dis.readUnsignedByte(); // map width
				mapRows = dis.readUnsignedByte(); // map height

				final int tileRefCount = dis.readUnsignedByte();
				tileTypes = new int[tileRefCount];
				for (int i = 0; i < tileRefCount; i++) {
					tileTypes[i] = dis.readUnsignedByte(); // terrain type
					dis.skip(1L); // tile flags
					dis.skip(8); // user data
				}

				tileGrid = new int[mapCols * mapRows];
				for (int y = 0; y < mapRows; y++)
					for (int x = 0; x < mapCols; x++)
						tileGrid[x + y * mapCols] = dis.readUnsignedByte();
			} finally {
				dis.close();
			}
		} catch (IOException e) { e.printStackTrace(); }

		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameScene.loadBytes(turnTimer))); // entity data
			try {
				tempCounter = (dis.readUnsignedByte() + (dis.readUnsignedByte() << 8)) / 3;
				("spawn points count"+tempCounter).toString();
				spawnX = new int[tempCounter];
				unitOrder = new int[tempCounter];
				if (!GameController.isEnabled()) {
					for (int i = 0; i < tempCounter; i++) {
						dis.skip(1L); // id
						spawnX[i] = intToFixed(dis.readUnsignedByte() * 48 + 24);
						unitOrder[i] = intToFixed(dis.readUnsignedByte() * 48 + 24);
					}
					pathCount = dis.readUnsignedByte();
					pathLength = new int[1];
					if (pathCount > 0) {
						pathLength[0] = dis.readUnsignedByte();
						dis.skip(pathCount - 1);
					}
					pathX = new int[1][pathLength[0]];
					pathY = new int[1][pathLength[0]];
					for (int j = 0; j < pathLength[0]; j++) {
						pathX[0][j] = intToFixed(dis.readUnsignedByte() * 48 + 24);
						pathY[0][j] = intToFixed(dis.readUnsignedByte() * 48 + 24);
					}
				}
				dis.skip(12);

				int pointCount = (dis.readUnsignedByte() + (dis.readUnsignedByte() << 8));
				int eCount = pointCount / 6;
				int[] entityData = new int[pointCount];
				for (int i = 0; i < eCount; i++) {
					int idx = i * 6;
					entityData[idx + 0] = dis.readUnsignedByte();
					entityData[idx + 1] = dis.readUnsignedByte();
					entityData[idx + 2] = dis.readUnsignedByte();
					entityData[idx + 3] = dis.readUnsignedByte();
					entityData[idx + 4] = dis.readUnsignedByte();
					entityData[idx + 5] = dis.readUnsignedByte();
				}
				for (int i = 0; i < eCount; i++) {
					if (entityData[i * 6 + 1] == 0) exitCount++; // entity type
				}
				goldAmount = eCount - exitCount;
				unitProgress = new int[goldAmount];
				unitXs = new int[goldAmount];
				unitPath = new int[goldAmount];

				exitYs = new int[exitCount];
				unitSlots = new int[exitCount];
				exitXs = new int[exitCount];
				for(int k = 0, u = 0, e = 0; k < eCount; k++) {
					int offset = k * 6;
					if(entityData[offset+1] != 0) {
						unitProgress[u] = entityData[offset+0];
						unitXs[u] = entityData[offset+2] + (entityData[offset+3] << 8);
						unitPath[u] = entityData[offset+4] + (entityData[offset+5] << 8);
						u++;
					} else {
						exitYs[e] = entityData[offset+0];
						unitSlots[e] = entityData[offset+2] + (entityData[offset+3] << 8);
						exitXs[e] = entityData[offset+4] + (entityData[offset+5] << 8);
						e++;
					}
				}
			} finally {
				dis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		viewX = 0;
		viewY = 0;
		scrollX = 0;
		scrollY = 0;

		pathIndexX = mapCols * 48;
		mapHeightPx = mapRows * 48;

		remainingUnits = intToFixed(pathIndexX);
		mapWidthPx = intToFixed(mapHeightPx);

		viewColsVisible = GameController.getCanvasWidth() / 48 + 2;
		viewRowsVisible = GameController.getCanvasHeight() / 48 + 2;

		cellCount = mapCols * mapRows;

		towerPositions = new int[6][6];
		towerIndex = new int[6];
		activeTowers = 0;
		for (int i = 0; i < 6; i++) {
			towerIndex[i] = -1;
		}
		spawnTimer = 0;

		towerSlots = new GameController[][] {
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) },
			{ new GameController(20, 1), new GameController(20, 0), new GameController(20, 2), new GameController(20, 3) }
		};
	}

	public final void scrollView(int pScrollX, int pScrollY, int nEvent) {
		int desiredScrollX = scrollX + pScrollX - (scrollX + (intToFixed(GameController.getCanvasHeight()) >> 1));
		int desiredScrollY = scrollY + pScrollY - (scrollY + (intToFixed(GameController.getCanvasWidth()) >> 1));

		if (desiredScrollX >= 0) {
			if (desiredScrollX + intToFixed(GameController.getCanvasHeight()) >= remainingUnits) {
				scrollX = remainingUnits - intToFixed(GameController.getCanvasHeight());
			} else {
				scrollX = desiredScrollX;
			}
		} else {
			scrollX = 0;
		}
		if (desiredScrollY >= 0) {
			if (desiredScrollY + intToFixed(GameController.getCanvasWidth()) >= mapWidthPx) {
				scrollY = mapWidthPx - intToFixed(GameController.getCanvasWidth());
			} else {
				scrollY = desiredScrollY;
			}
		} else {
			scrollY = 0;
		}
		viewX = scrollX >> 10;
		viewY = scrollY >> 10;

		for (int slot = 0; slot < towerIndex.length; slot++) {
			if (towerIndex[slot] != -1) {
				towerSlots[slot][towerIndex[slot]].advance(nEvent);
			}
		}

		if (!GameController.isEnabled()) {
			spawnTimer += nEvent;
			if ((spawnTimer > 14000) && (activeTowers < 6)) {
				final int towerType = Rng.next() % 4;
				int towerX;
				int towerY;

				// pick a random cell of terrain type 1
				do {
					towerX = Rng.next() % mapCols;
					towerY = Rng.next() % mapRows;
				} while (tileAt(towerX, towerY) != 1);

				int slot;
				for (slot = 0; towerIndex[slot] != -1; slot++) { }

				/* place tower */
				towerIndex[slot] = towerType;
				towerPositions[slot][0] = intToFixed(towerX * 48 + 24);
				towerPositions[slot][1] = intToFixed(towerY * 48 + 24);
				activeTowers++;
				spawnTimer = 0;
				towerSlots[slot][towerType].startPlayback(true);
			}
		}

		if (frameAccum >= 3000) {
			frameAccum = 0;
			frameTimer = (frameTimer + 1) % 2;
			return;
		}
		frameAccum += nEvent;
	}

	public void update(int nShiftX, int nShiftY) {
		switch (sceneState) {
			case 2:
				subScene = new GameScene(mapCols, this);
				setState(3);
				break;
			case 3:
				units = new Craft[activeTowers];
				units[0] = new Craft(0, 0, this, Craft.timeScale);
				for (int i = 1; i < activeTowers; i++) {
					units[i] = new Craft((i - 1) % (Craft.levelCount - 1) + 1, i, this, Craft.tempVal[i - 1]);
				}
				if (!GameController.isEnabled()) {
					towerTimers = new GameController[activeTowers - 1];
					for (int i = 0; i < activeTowers - 1; i++) {
						towerTimers[i] = new GameController(GameScene.nextUnitIndex(i), activeTowers, this);
					}
				}
				targetAngle = 0;
				if (subScene != null) {
					subScene.scrollView(units[0].getCenterX(), units[0].getCenterY(), nShiftY);
				}
				setState(8); // intro
				break;
			case 5: // play
				if (!GameController.isEnabled()) {
					// targetAngle also carries the leftover tick time between updates
					int nEvent = nShiftY + targetAngle;
					targetAngle = 0;
					if ((animTimer.getElapsed() > 2000) || !animTimer.timerRunning) {
						animTimer.setFlags(0L);
						animTimer.startTimer();
						for (int i = 0; i < activeTowers - 1; i++) {
							towerTimers[i].chooseNextMove();
						}
					}

					if (!GameController.isEnabled()) {
						for (int i = 0; i < activeTowers - 1; i++) {
							units[GameScene.nextUnitIndex(i)].setMode(towerTimers[i].getTargetDirection());
						}
					}
					if (mapMode != 1) {
						if (gameOver) {
							for (int k = 0; k < activeTowers; k++) {
								units[k].enableFlags();
							}
						}
					} else {
						for (int k = 0; k < activeTowers; k++) {
							if (tileGrid[k] == 4) {
								units[k].enableFlags();
							}
						}
					}
					if (!countdownActive && !gameOver) {
						units[0].readInput();
					}

					// fixed 50 ms simulation steps
					while (nEvent >= 50) {
						nEvent -= 50;
						tickStep = goldAmount;
						for (int k = 0; k < activeTowers; k++) {
							units[k].step(tickStep);
							if (soundEnabled && k == 0) {
								for (int s = 0; s < units[k].slotLoad.length; s++) {
									if (units[k].slotLoad[s] > 3000) {
										units[k].slotLoad[s] = 0;
									}
								}
							}
						}
						if (subScene != null) {
							units[0].advanceCamera(tickStep);
							subScene.scrollView(units[0].getScreenX(), units[0].getScreenY(), tickStep);
						}
					}
					targetAngle = nEvent;

					int[] waypointsX = subScene.pathX[0];
					int[] waypointsY = subScene.pathY[0];
					if (!GameController.isEnabled()) {
						for (int k = 0; k < activeTowers; k++) {
							int waypoint = unitPath[k];
							mapWidthTiles = absValue(waypointsX[waypoint] - waypointsX[waypoint + 1]);
							mapHeightPx = absValue(waypointsY[waypoint] - waypointsY[waypoint + 1]);

							if (absValue(pathCenterX(waypoint) - units[k].getCenterX()) < (mapWidthTiles >> 1)
									&& absValue(pathCenterY(waypoint) - units[k].getCenterY()) < (mapHeightPx >> 1)) {
								unitPath[k] = (waypoint + 2) % subScene.pathLength[0];
								if (unitPath[k] == 0) {
									tileGrid[k]++; // lap completed
								}
							}
						}

						if (mapMode == 1) {
							// facing away from the next waypoint for too long shows the wrong-way hint
							if (fixedMul(pathCenterX(unitPath[0]) - units[0].getCenterX(), units[0].cosH)
									+ fixedMul(pathCenterY(unitPath[0]) - units[0].getCenterY(), units[0].sinH) < 0) {
								turnTimer -= tickStep;
							} else {
								turnTimer = 1024;
							}
							if (turnTimer >= 0) {
								spawnTimer -= tickStep;
							} else {
								spawnTimer = 512;
							}
						}
					}

					int remaining = activeTowers - 1;
					int racing = remaining;
					for (int k = 1; k < activeTowers; k++) {
						boolean craftDead = units[k].dead;
						if (craftDead) {
							remaining--;
						}
						if (craftDead || isTowerSlot(k)) {
							racing--;
						}
					}
					remainingUnits = remaining;
					leftTile = racing;

					if (!gameOver) {
						int ranked;
						if (units[0].dead) {
							ranked = remainingUnits;
						} else {
							ranked = remainingUnits + 1;
						}

						if (scrollY > 0) {
							for (int k = 0; k < activeTowers; k++) {
								if (units[k].dead && !spawnDone[k]) {
									for (int i = 0; i < activeTowers; i++) {
										if (unitProgress[i] > unitProgress[k] && unitProgress[i] < scrollY) {
											unitProgress[i]--;
										}
									}
									unitProgress[k] = --scrollY;
									spawnDone[k] = true;
								}
							}
						}

						for (int k = 0; k < activeTowers; k++) {
							unitOrder[unitProgress[k]] = k;
						}
						if (mapMode == 1) {
							// sort by laps and waypoint progress
							for (int k = ranked - 1; k > 0; k--) {
								for (int i = 0; i < k; i++) {
									upTile = unitOrder[i];
									tempCounter = unitOrder[i + 1];
									if (((tileGrid[upTile] * 100) + unitPath[upTile]) < ((tileGrid[tempCounter] * 100) + unitPath[tempCounter])) {
										unitOrder[i] = tempCounter;
										unitOrder[i + 1] = upTile;
									}
								}
							}
							for (int k = 0; k < activeTowers; k++) {
								unitProgress[unitOrder[k]] = k;
							}
						}

						for (int slot = 0; slot < 6; slot++) {
							int towerType = subScene.towerIndex[slot];
							if (towerType != -1) {
								int towerX = subScene.getTowerX(slot);
								int towerY = subScene.getTowerY(slot);
								for (int k = 0; k < activeTowers; k++) {
									if (absValue(units[k].getCenterX() - towerX >> 10) < 15 && absValue(units[k].getCenterY() - towerY >> 10) < 15) {
										units[k].trigger(towerType);
										GameScene map = subScene;
										map.towerSlots[slot][map.towerIndex[slot]].deactivate();
										map.towerIndex[slot] = -1;
										map.activeTowers--;
										break;
									}
								}
							}
						}

						if (mapMode == 1 && tileGrid[0] == 4) {
							gameOver = true;
							hasTarget = (unitProgress[0] == 0);
						} else if (activeTowers > 1) {
							if (!units[0].dead) {
								if (remainingUnits != 0) {
									if (mapMode == 1 && leftTile == 0) {
										gameOver = true;
										hasTarget = false;
										units[0].enableFlags();
									}
								} else {
									gameOver = true;
									hasTarget = true;
								}
							} else {
								gameOver = true;
								hasTarget = false;
							}
						}
						if (!gameOver) {
							if (mapMode == 1 && ((aiTimer.getElapsed() > 2000) || !aiTimer.timerRunning)) {
								aiTimer.setFlags(0L);
								aiTimer.startTimer();
								for (int k = 0; k < unitProgress[0]; k++) {
									units[unitOrder[k]].clearLeft();
								}
								for (int k = unitProgress[0] + 1; k < activeTowers; k++) {
									units[unitOrder[k]].setRight();
								}
							}
						} else {
							playTimer.startTimer();
							gameClock.stopTimer();
						}
					}
					if (!GameController.isEnabled() && units[0].lastSlot != -1) {
						int level = units[0].slotLevel(units[0].lastSlot);
						mapRows = units[0].lastSlot;
						units[0].lastSlot = -1;
						if ((mapRows == 1 || mapRows == 4) && level >= 2) {
							if (cheatCounts[10] != 1) {
								mapWidthPx = 3 + Rng.next() % 3;
							} else {
								mapWidthPx = 1;
							}
							countdownActive = true;
							units[0].enableFlags();
						}
					}
				}
				break;
			case 7: // menu
				menuScreen.setMenuSelection(nShiftX, nShiftY);
				break;
			case 8: // intro countdown
				if (introCounter <= 1) {
					if (introCounter != 1) {
						if (pauseTimer.getElapsed() >= 400) {
							lives--;
							pauseTimer.setFlags(0L);
						}
						if (lives < 0) {
							pauseTimer.stopTimer();
							for (int k = 1; k < activeTowers; k++) {
								units[k].speedX = units[k].baseSpeed >> 3;
							}
							setState(5);
						}
						break;
					}
					pauseTimer.startTimer();
					introCounter = 0;
					break;
				}
				introCounter--;
				break;
			default:
				break;
		}

		switch (sceneState) {
			case 5:
			case 8:
				if (!GameController.isEnabled()) {
					GameController.setHints(104, -1, true);
					return;
				}
				break;
			case 7:
				if (menuScreen.clipY != 1 && menuScreen.clipY != 4 && menuScreen.clipY != 5) {
					GameController.setHintsAuto(21, 19);
					return;
				}
				GameController.setHintsAuto(21, -1);
				return;
			default:
				GameController.setHintsAuto(-1, -1);
				break;
		}
	}

	public void onKeyPressed(int keyCode) {
		if (!GameController.isEnabled()) {
			if (GameController.ready) {
				// cheat key sequences
				if (keyCode == keySeqA[viewX]) {
					++viewX;
					if (viewX == 3) {
						for (int k = 1; k < activeTowers; k++) {
							units[k].lock();
						}
						viewX = 0;
					}
				} else {
					viewX = 0;
				}
				if (keyCode == keySeqB[pathIndexX]) {
					++pathIndexX;
					if (pathIndexX == 3) {
						units[0].lock();
						pathIndexX = 0;
					}
				} else {
					pathIndexX = 0;
				}
				if (keyCode == keySeqC[scrollX]) {
					++scrollX;
					if (scrollX == 3) {
						soundEnabled = !soundEnabled;
						scrollX = 0;
					}
				} else {
					scrollX = 0;
				}
			}

			switch (sceneState) {
				case 5:
					switch (keyCode) {
						case -7:
						case 0:
							onShow();
							break;
						case -6:
							if (!gameOver) {
								onShow();
								return;
							}
							if (Framework.demoEnabled) {
								Framework.touchEnabled = true;
								onShow();
								GameCanvasView.forwardKey(menuScreen, 6);
								return;
							}
							advanceTurn();
							return;
						case -5:
						case 53:
							if (gameOver && playTimer.getElapsed() > 5000) {
								if (!Framework.demoEnabled) {
									advanceTurn();
									return;
								}
								Framework.touchEnabled = true;
								onShow();
								GameCanvasView.forwardKey(menuScreen, 6);
								return;
							}
							if (countdownActive) {
								mapWidthPx--;
								countdownActive = mapWidthPx > 0;
								if (!countdownActive) {
									units[0].speedX = 0;
									units[0].speedY = 0;
									units[0].spin = 0;
									units[0].setMode(1027);
									return;
								}
							}
							break;
						default:
							break;
					}
					break;
				case 7: // menu
					menuScreen.handleKey(keyCode);
					return;
				case 8: // intro
					if (keyCode != -7 && keyCode != 0) {
						break;
					}
					onShow();
					return;
				default:
					break;
			}
		}
	}

	public void draw(GameCanvasView g) {
		switch (sceneState) {
			case 5:
				if (Framework.debugEnabled) {
					Framework.touchEnabled = true;
					onShow();
					GameCanvasView.forwardKey(menuScreen, 6);
				}
				drawMap(g);
				if (gameOver) {
					g.selectFont(1);
					if (hasTarget) {
						if (!GameController.isEnabled() || mapMode == 1) {
							g.drawString(GameScene.getString(253), GameController.getCanvasHeight() >> 1, GameController.getCanvasWidth() >> 2, 17);
						}
					} else {
						g.drawString(GameScene.getString(252), GameController.getCanvasHeight() >> 1, GameController.getCanvasWidth() >> 2, 17);
					}
					if (!GameController.isEnabled() && playTimer.getElapsed() > 5000) {
						g.selectFont(1);
						String s = GameScene.getString(251);
						// split the prompt after its second word
						int sp = s.indexOf(" ", s.indexOf(" ") + 1);
						g.drawString(s.substring(0, sp), GameController.getCanvasHeight() >> 1, GameController.getCanvasWidth() >> 1, 17);
						g.drawString(s.substring(sp + 1), GameController.getCanvasHeight() >> 1,
								(GameController.getCanvasWidth() >> 1) + GameCanvasView.lineHeight(1), 17);
					}
					break;
				}
				if (mapMode == 1 && spawnTimer > 0) {
					g.selectFont(1);
					g.drawString(GameScene.getString(171), GameController.getCanvasHeight() / 2, GameController.getCanvasWidth() / 4, 1);
				}
				if (!GameController.isEnabled() && countdownActive) {
					g.selectFont(1);
					g.drawString(GameScene.getString(169), GameController.getCanvasHeight() >> 1, GameController.getCanvasWidth() >> 1, 3);
					g.selectFont(1);
					g.drawString(GameScene.getString(170), GameController.getCanvasHeight() >> 1,
							(GameController.getCanvasWidth() >> 1) + GameCanvasView.lineHeight(1), 3);
					return;
				}
				break;
			case 7: // menu
				drawMap(g);
				menuScreen.paint2(g);
				return;
			case 8: // intro countdown
				drawMap(g);
				g.selectFont(1);
				g.drawString((lives <= 0 ? GameScene.getString(254) : Integer.toString(lives)), GameController.getCanvasHeight() >> 1,
						GameController.getCanvasWidth() >> 1, 33);
				return;
			default:
				break;
		}
	}

	private void drawMap(GameCanvasView g) {
		if (subScene != null) {
			GameScene map = subScene;
			int firstCol = map.viewX / 48;
			int firstRow = map.viewY / 48;
			int startX = firstCol * 48 - map.viewX;
			int screenY = firstRow * 48 - map.viewY;
			g.drawMode = 1;
			if (map.prevSceneState == 0) {
				g.color = 0x514F5E;
			} else {
				g.color = 0x554938;
			}
			g.fillRect(0, 0, GameController.getCanvasHeight(), GameController.getCanvasWidth());
			g.color = 0;
			g.drawMode = 2;
			if (firstRow < 0) {
				firstRow = 0;
			}
			if (firstCol < 0) {
				firstCol = 0;
			}
			for (int rowZ = firstRow; rowZ < firstRow + viewColsVisible; rowZ++) {
				int tileX = startX;
				for (int colX = firstCol; colX < firstCol + viewRowsVisible; colX++) {
					final int terrainZ = rowZ * map.mapCols + colX;
					if (terrainZ >= cellCount) {
						break;
					}
					int terrainType = map.tileGrid[terrainZ];
					if (terrainType != 0 && tileX < GameController.getCanvasHeight() && screenY < GameController.getCanvasWidth()) {
						int background = map.prevSceneState == 0 ? 0x514F5E : 0x554938;
						if (terrainType == 1
						|| terrainType == 3
						|| terrainType == 7
						|| terrainType == 9
						|| terrainType == 12
						|| terrainType == 15
						|| terrainType == 16
						|| terrainType == 17
						|| terrainType == 18) {
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 48);
						} else if (terrainType == 2) { // border at the bottom
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 47);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY + 48, tileX + 48, screenY + 48);
						} else if (terrainType == 4 || terrainType == 19 || terrainType == 21) { // border on the right
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 47, 48);
							g.color = 0xFFFFFF;
							g.drawLine(tileX + 48, screenY, tileX + 48, screenY + 48);
						} else if (terrainType == 6 || terrainType == 20 || terrainType == 22) { // border on the left
							g.color = 0x0D2523;
							g.fillRect(tileX + 1, screenY, 47, 48);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY, tileX, screenY + 48);
						} else if (terrainType == 8) { // border at the top
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY + 1, 48, 47);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY, tileX + 48, screenY);
						} else if (terrainType == 10) { // diagonal corners
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 48);
							g.color = background;
							g.fillTriangle(tileX, screenY + 48, tileX + 48, screenY + 48, tileX + 48, screenY);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY + 48, tileX + 48, screenY);
						} else if (terrainType == 11) {
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 48);
							g.color = background;
							g.fillTriangle(tileX + 48, screenY + 48, tileX, screenY + 48, tileX, screenY);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY, tileX + 48, screenY + 48);
						} else if (terrainType == 13) {
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 48);
							g.color = background;
							g.fillTriangle(tileX, screenY, tileX + 48, screenY, tileX + 48, screenY + 48);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY, tileX + 48, screenY + 48);
						} else if (terrainType == 14) {
							g.color = 0x0D2523;
							g.fillRect(tileX, screenY, 48, 48);
							g.color = background;
							g.fillTriangle(tileX + 48, screenY, tileX, screenY, tileX, screenY + 48);
							g.color = 0xFFFFFF;
							g.drawLine(tileX, screenY + 48, tileX + 48, screenY);
						} else if (terrainType == 20) {
							g.color = 0xFF0000;
							g.fillRect(tileX, screenY, 48, 48);
						} else {
							g.drawSprite(map.sceneState + terrainType, tileX, screenY, 20);
						}
					}
					tileX += 48;
				}
				screenY += 48;
			}

			map.drawSprites(g, map.exitYs, map.unitSlots, map.exitXs);
			for (int a = 0; a < map.towerIndex.length; a++) {
				if (map.towerIndex[a] != -1) {
					map.towerSlots[a][map.towerIndex[a]].paint(g, (map.towerPositions[a][0] - map.scrollX) >> 10, (map.towerPositions[a][1] - map.scrollY) >> 10);
				}
			}
			if (!GameController.isEnabled()) {
				int fieldCount = Craft.fieldCount;
				// waypoint debug overlay, switched off
				if (0 == 2) {
					int k = 0;
					g.clipY = 0xFF0000;
					g.drawMode = 1;
					while (k < map.pathLength[0] >> 1) {
						final int fieldW = absValue(map.pathX[0][2 * k] - map.pathX[0][2 * k + 1]) >> 10;
						final int fieldH = absValue(map.pathY[0][2 * k] - map.pathY[0][2 * k + 1]) >> 10;
						final int centerX = ((map.pathX[0][2 * k] + map.pathX[0][2 * k + 1]) >> 1) - map.scrollX >> 10;
						final int centerY = ((map.pathY[0][2 * k] + map.pathY[0][2 * k + 1]) >> 1) - map.scrollY >> 10;
						k++;
						g.fillRect(centerX - fieldW / 2, centerY - fieldH / 2, fieldW, fieldH);
					}

					for (k = 0; k < map.pathLength[0]; k += 2) {
						final int x0 = map.pathX[0][k] - map.scrollX >> 10;
						final int y0 = map.pathY[0][k] - map.scrollY >> 10;
						final int x1 = map.pathX[0][k + 1] - map.scrollX >> 10;
						final int y1 = map.pathY[0][k + 1] - map.scrollY >> 10;

						g.color = 0xFF0000;
						g.drawMode = 2;
						g.drawRect(minValue(x0, x1), minValue(y0, y1), absValue(x0 - x1), absValue(y0 - y1));

						g.clipY = 0xFF0000;
						g.drawMode = 1;
						g.fillRect((x0 + x1 >> 1) - 5, (y0 + y1 >> 1) - 5, 10, 10);

						final int next = (k + 2) % map.pathLength[0];
						final int nextX = map.pathX[0][next] - map.scrollX >> 10;
						final int nextY = map.pathY[0][next] - map.scrollY >> 10;
						g.drawLine(x0 + x1 >> 1, y0 + y1 >> 1, nextX + (map.pathX[0][next + 1] - map.scrollX >> 10) >> 1,
								nextY + (map.pathY[0][next + 1] - map.scrollY >> 10) >> 1);

						g.drawString(Integer.toString(k >> 1), x0 + x1 >> 1, y0 + y1 >> 1, 20);
					}
				}
			}
		}

		// visible crafts first, offscreen ones at the end
		int visible = activeTowers;
		for (int i = 0; i < activeTowers; i++) {
			if (units[i].isOffscreen()) {
				unitSlots[visible - 1] = i;
				visible--;
			} else {
				unitSlots[i - (activeTowers - visible)] = i;
			}
		}
		// sort the visible crafts by y
		for (int i = 0; i < visible - 1; i++) {
			for (int j = i + 1; j < visible; j++) {
				final int a1 = unitSlots[i];
				final int b1 = unitSlots[j];
				if (units[a1].getCenterY() > units[b1].getCenterY()) {
					unitSlots[i] = b1;
					unitSlots[j] = a1;
				}
			}
		}

		frameAccum = visible;
		for (int j = 0; j < frameAccum; j++) {
			units[unitSlots[j]].drawIcon(g);
		}

		if (subScene != null) {
			GameScene map = subScene;
			map.drawSprites(g, map.unitProgress, map.unitXs, map.unitPath);
		}
		for (int j = 0; j < activeTowers; j++) {
			units[unitSlots[j]].drawCraft(g);
		}

		if (!GameController.isEnabled()) {
			int minutes, seconds, millis;
			g.selectFont(1);
			if (Framework.demoTimed && gameClock.getElapsed() >= Framework.demoDuration * 1000) {
				final int limit = Framework.demoDuration * 1000;
				minutes = limit / 60000;
				seconds = limit % 60000 / 1000;
				millis = limit % 60000 % 1000;
				Framework.debugEnabled = true;
			} else {
				minutes = gameClock.getElapsed() / 60000;
				seconds = gameClock.getElapsed() % 60000 / 1000;
				millis = gameClock.getElapsed() % 60000 % 1000;
			}
			drawBuffer.delete(0, drawBuffer.length());
			drawBuffer.append(minutes).append(':').append(seconds / 10).append(seconds % 10).append(':').append(millis / 100);
			g.drawBuffer(drawBuffer, 1, 1, 20);
			timeBuffer.delete(0, timeBuffer.length());
			timeBuffer.append(GameScene.getString(278)).append(remainingUnits).append('/').append(activeTowers - 1);
			g.drawBuffer(timeBuffer, GameController.getCanvasHeight() - 1, 1, 24);

			if (mapMode == 1) {
				scoreBuffer.delete(titleText.length(), scoreBuffer.length());
				scoreBuffer.append(tileGrid[0] <= 3 ? tileGrid[0] : 3);
				scoreBuffer.append('/').append(3);
				g.drawBuffer(scoreBuffer, 1, GameCanvasView.lineHeight(1) + 1, 20);
				waveBuffer.delete(labelText.length(), waveBuffer.length());
				waveBuffer.append(unitProgress[0] + 1);
				g.drawBuffer(waveBuffer, GameController.getCanvasHeight() - 1, GameCanvasView.lineHeight(1) + 1, 24);
			}
		}
	}

	public void advanceTurn() {
		if (gameOver) {
			if (viewY == 1) {
				final int offs = Craft.fieldCount * waveIndex;
				for (int i = 0; i < activeTowers; i++) {
					if (waveIndex >= 4 && wavePart == spawnTable[waveIndex] - 1) {
						unitStats[offs + unitOrder[i]] += Craft.finalPoints[i];
						unitStats[7 * Craft.fieldCount + unitOrder[i]] += Craft.finalPoints[i];
					} else {
						unitStats[offs + unitOrder[i]] += Craft.racePoints[i];
						unitStats[7 * Craft.fieldCount + unitOrder[i]] += Craft.racePoints[i];
					}
				}
				wavePart++;
				if (wavePart == spawnTable[waveIndex]) {
					waveIndex++;
					wavePart = 0;
					waveTimer = 120;
				}
				if (unitOrder[0] == 0) {
					score += 500;
				}
				if (unitOrder[1] == 0) {
					score += 250;
				}
				if (unitOrder[2] == 0) {
					score += 100;
				}
				for (int i = 0; i < 8; i++) {
					if (wavePart != 0) {
						heroStats[i] = units[0].slotLevel(i);
					} else {
						heroStats[i] = 0;
					}
				}
				saveProgress();
			}
			for (int i = 0; i < activeTowers; i++) {
				units[i].enableFlags();
			}
		}
		if (Framework.touchEnabled) {
			Framework.touchEnabled = false;
			Framework.debugEnabled = false;
		}
		GameController.setNextScreen(new GameController(3, false));
	}

	public void startLevel(int p, int v, int w, int h) { // pathCount, viewY, mapCols, activeTowers
		pathCount = p;
		viewY = v;
		mapCols = w;
		mapMode = modeFlag(mapCols);
		activeTowers = h;
		leftTile = remainingUnits = activeTowers - 1;
		scrollY = activeTowers;
		frameAccum = activeTowers;
		gameOver = false;
		countdownActive = false;
		mainTimer.stopTimer();
		mainTimer.setFlags(0L);
		gameClock.stopTimer();
		gameClock.setFlags(0L);
		animTimer.stopTimer();
		animTimer.setFlags(0L);
		aiTimer.stopTimer();
		aiTimer.setFlags(0L);
		playTimer.stopTimer();
		playTimer.setFlags(0L);
		prevSceneState = -1;
		sceneState = -1;
		mapRows = -1;
		for (int i = 0; i < Craft.fieldCount; i++) {
			unitPath[i] = 0;
			tileGrid[i] = 1;
			unitProgress[i] = i;
			spawnDone[i] = false;
			unitOrder[i] = i;
			unitSlots[i] = i;
		}
		paused = false;
		goldAmount = fixedDiv(51200, 1024000);
		turnTimer = 1024;
		spawnTimer = 0;
		setState(2);
	}

	public final boolean isCellOpen(int nWorldPosX, int nWorldPosY) {
		final int colsZ = (nWorldPosX >> 10) / 48;
		final int rowZ = (nWorldPosY >> 10) / 48;
		final int terrainType = tileAt(colsZ, rowZ);
		if (terrainType == 0) {
			hasTarget = true;
			if (rowZ == 0) {
				leftTile = 0;
			} else {
				leftTile = tileAt(colsZ, rowZ - 1);
			}
			if (rowZ == mapRows - 1) {
				upTile = 0;
			} else {
				upTile = tileAt(colsZ, rowZ + 1);
			}
			if (colsZ == 0) {
				mapMode = 0;
			} else {
				mapMode = tileAt(colsZ - 1, rowZ);
			}
			if (colsZ == mapCols - 1) {
				rightTile = 0;
			} else {
				rightTile = tileAt(colsZ + 1, rowZ);
			}
			if (leftTile == 0) {
				if ((upTile == 0x03 && rightTile == 0x1a) || (upTile == 0x1a && rightTile == 0x04) || (upTile == 0x03 && rightTile == 0x04) || (upTile == 0x13 && rightTile == 0x04) || (upTile == 0x03 && rightTile == 0x12)) {
					targetAngle = Craft.rowTables[upTile][0] + Craft.rowTables[rightTile][0] >> 1;
				} else if ((upTile == 0x1a && rightTile == 0x1a) || (upTile == 0x13 && rightTile == 0x12) || (upTile == 0x1b && mapMode == 0x1b) || (upTile == 0x14 && mapMode == 0x15)) {
					targetAngle = Craft.rowTables[upTile][0];
				} else if ((upTile == 0x05 && mapMode == 0x1b) || (upTile == 0x1b && mapMode == 0x04) || (upTile == 0x05 && mapMode == 0x04) || (upTile == 0x14 && mapMode == 0x04) || (upTile == 0x05 && mapMode == 0x15)) {
					targetAngle = Craft.rowTables[upTile][0] + Craft.rowTables[mapMode][0] >> 1;
				}
			} else if ((leftTile == 0x03 && rightTile == 0x1d) || (leftTile == 0x03 && rightTile == 0x02) || (leftTile == 0x03 && rightTile == 0x16)) {
				targetAngle = Craft.rowTables[rightTile][0] + 368640 >> 1;
			} else if ((leftTile == 0x1d && rightTile == 0x02) || (leftTile == 0x17 && rightTile == 0x02)) {
				targetAngle = Craft.rowTables[leftTile][0] + Craft.rowTables[rightTile][0] >> 1;
			} else if ((leftTile == 0x1d && rightTile == 0x1d) || (leftTile == 0x17 && rightTile == 0x16) || (leftTile == 0x1c && mapMode == 0x1c) || (leftTile == 0x18 && mapMode == 0x19)) {
				targetAngle = Craft.rowTables[leftTile][0];
			} else if ((leftTile == 0x1c && mapMode == 0x02) || (leftTile == 0x05 && mapMode == 0x1c) || (leftTile == 0x05 && mapMode == 0x02) || (leftTile == 0x18 && mapMode == 0x02) || (leftTile == 0x05 && mapMode == 0x19)) {
				targetAngle = Craft.rowTables[leftTile][0] + Craft.rowTables[mapMode][0] >> 1;
			}
		} else if (terrainType == 1) {
			targetAngle = -1;
			hasTarget = false;
		} else if (terrainType > 5) {
			// half-open tile: test which side of the edge line the point lies on
			final int k1 = Craft.rowTables[terrainType][1];
			final int l1 = Craft.rowTables[terrainType][2];
			final int i2 = nWorldPosX - ((colsZ * 48 << 10) + fixedMul(Craft.rowTables[terrainType][3], 49152));
			final int j2 = nWorldPosY - ((rowZ * 48 << 10) + fixedMul(Craft.rowTables[terrainType][4], 49152));
			if (fixedMul(i2, k1) + fixedMul(j2, l1) < 0) {
				hasTarget = true;
				targetAngle = Craft.rowTables[terrainType][0];
			} else {
				hasTarget = false;
				targetAngle = -1;
			}
		} else {
			hasTarget = true;
			targetAngle = Craft.rowTables[terrainType][0];
		}
		return hasTarget;
	}

	private static Object loadResource(int id, String locale) {
		Object obj;
		if (hasResource(id)) {
			obj = openRecordStore(makeKey(id, currentLocale()));
			if (obj == null) {
				obj = openRecordStore(makeKey(id, null));
			}
			if (obj != null) {
				return obj;
			}
		}

		final String name = resourceNames[id];
		final String suffix = currentLocale();
		final int dotIdx = name.lastIndexOf('.');
		String localized;
		if (dotIdx != -1) {
			localized = name.substring(0, dotIdx) + "" + suffix + name.substring(dotIdx);
		} else {
			localized = name + "" + suffix;
		}
		obj = GameScene.openResource(localized);
		if (obj == null) {
			final String prefix = currentLocale();
			final int slashIdx = name.lastIndexOf('/');
			if (slashIdx != -1) {
				localized = name.substring(0, slashIdx + 1) + prefix + name.substring(slashIdx);
			} else {
				localized = prefix + "" + name;
			}
			obj = GameScene.openResource(localized);
		}
		if (obj == null) {
			return GameScene.openResource(resourceNames[id]);
		}
		return obj;
	}

	private static String makeKey(int id, String locale) {
		return "" + id + (locale == null ? "" : locale);
	}

	// the char at byteOff holds the count, the following chars the values
	public static int[] readIntArray(int byteOff, String text) {
		int i = byteOff + 1;
		final char count = text.charAt(byteOff);
		final int data[] = new int[count];
		for (int j = 0; j < count; j++) {
			data[j] = text.charAt(i++);
		}
		return data;
	}

	public static String formatMessage(int p, String args[]) {
		int d = 0;
		String s = getString(p);
		final int n1 = s.length();
		int i2 = 0;
		final StringBuffer sb = new StringBuffer(n1);
		for (int k2 = 0; k2 < n1; k2 += i2) {
			switch (d) {
			case 0: // regular text
				if ('%' != s.charAt(k2)) {
					sb.append(s.charAt(k2));
				} else {
					d = 1;
				}
				i2 = 1;
				break;
			case 1: // after '%': argument index or literal '%'
				if ('%' != s.charAt(k2)) {
					int argIdx = s.charAt(k2) - '0';
					if (argIdx >= 0 && argIdx < args.length) {
						sb.append(args[argIdx]);
					}
				} else {
					sb.append('%');
				}
				i2 = 1;
				d = 0;
				break;
			default:
				break;
			}
		}
		return sb.toString();
	}

	private final void drawSprites(GameCanvasView g, int[] pSrc, int[] pLong1, int[] pLong2) {
		for (int i = 0; i < pSrc.length; i++) {
			int spID = pSrc[i];
			int nSpriteWidth = GameCanvasView.getOriginX(33 + spID);
			int nSpriteHeight = GameCanvasView.getOriginY(33 + spID);
			int nSpriteX = pLong1[i] - (nSpriteWidth >> 1) - viewX;
			int nSpriteY = pLong2[i] - (nSpriteHeight >> 1) - viewY;
			if (nSpriteX > -nSpriteWidth && nSpriteX < GameController.getCanvasHeight() && nSpriteY > -nSpriteHeight && nSpriteY < GameController.getCanvasWidth()) {
				g.drawSprite(33 + spID, nSpriteX, nSpriteY, 20);
			}
		}
	}

	public static int atan2Fixed(int nLongA, int nLongB) {
		int nAbsA = absValue(nLongA);
		int nAbsB = absValue(nLongB);

		if (nLongA == 0) {
			if (nLongB < 0) {
				return 184320; // 180 degrees
			}
			return 0;
		}

		int nContext;
		if (nAbsA < nAbsB) {
			nContext = fixedDiv(nAbsA, nAbsB);
		} else {
			nContext = fixedDiv(nAbsB, nAbsA);
		}

		// polynomial approximation of atan in radians (fixed point)
		int nTemp = fixedMul(nContext, nContext);
		int nAngle = fixedMul(nContext, fixedDiv(572, 1442 + nTemp) + 617 - fixedMul(52, nTemp));

		if (nAbsA >= nAbsB) {
			nAngle = 1608 - nAngle;
		}
		if (nLongB < 0) {
			nAngle = 3216 - nAngle;
		}
		if (nLongA < 0) {
			nAngle = -nAngle;
		}
		// radians to degrees, wrapped to 0..360
		int nDegrees = fixedDiv(fixedMul(nAngle, 92160), 1608) % 368640;
		if (nDegrees < 0) {
			return nDegrees + 368640;
		}
		return nDegrees;
	}

	public static int skipLine(String pText, final int nSrcPos) {
		int i = nSrcPos;
		final int j = pText.length();
		while (i < j) {
			final char c = pText.charAt(i);
			if (c == '\r' || c == '\n') {
				i++;
				if (i <= j - 1) {
					final char c1 = pText.charAt(i);
					if ((c1 == '\r' || c1 == '\n') && c1 != c) {
						i++;
					}
				}
				break;
			}
			if (!(c <= 32)) {
				break;
			}
			i++;
		}
		return i;
	}

	public static int parseFixed(String str) {
		int sign = str.charAt(0) != '-' ? 0 : 1;
		final int dotIdx = str.indexOf('.');
		if (dotIdx == -1) return intToFixed(Integer.parseInt(str));
		int frac = 0;
		String fracStr = str.substring(dotIdx + 1, str.length()) + "0000";
		if (fracStr.length() > 4) {
			fracStr = fracStr.substring(0, 4);
		}
		frac = intToFixed(Integer.parseInt(fracStr)) / 10000;
		frac += intToFixed(Integer.parseInt(str.substring(0 + sign, dotIdx)));
		return sign == 1 ? -frac : frac;
	}

	public static String detectLocale() {
		String reqLocale = null;
		try {
			reqLocale = midlet.getAppProperty("Locale");
			if (reqLocale == null) reqLocale = midlet.getAppProperty("Force-Locale");
			if (reqLocale == null) reqLocale = System.getProperty("microedition.locale");
		} catch (final Exception e) {
			reqLocale = null;
		}
		if (reqLocale == null) reqLocale = "no locale";

		int locIdx = findLocaleIndex(reqLocale);
		if (locIdx < 0) {
			final int sepPos = reqLocale.indexOf('-');
			if (sepPos >= 0) {
				locIdx = findLocaleIndex(reqLocale.substring(0, sepPos));
			}
		}
		if (locIdx < 0) locIdx = 0;

		return localeKeys[locIdx];
	}

	public static String translateOrSelf(String locale) {
		final int locIdx = findLocaleIndex(locale);
		return locIdx >= 0 ? localeValues[locIdx] : locale;
	}

	public static boolean selectLocale(String locale) {
		final int locIdx = findLocaleIndex(locale);
		if (locIdx >= 0) {
			localeIndex = locIdx;
			return true;
		}
		return false;
	}

	private int tileAt(int nX, int nY) {
		int nTile = 0;
		if (nX <= (mapCols - 1) && nX >= 0 && nY <= (mapRows - 1) && nY >= 0) {
			nTile = tileTypes[tileGrid[nX + (nY * mapCols)]];
		}
		return nTile;
	}

	public boolean isTowerSlot(int i) {
		return (mapMode == 1 && tileGrid[i] == 4);
	}

	public void onKeyReleased(int keyCode) {
		switch (sceneState) {
			case 7: // menu
				menuScreen.selectItem(keyCode);
				break;
			default:
				break;
		}
	}

	public void onShow() {
		if (isPlaying()) {
			setState(7); // menu
		}
	}

	public void setState(int state) {
		switch (state) {
			case 5: // play
				if (!gameOver) {
					if (sceneState == 8 && Framework.demoTimed) {
						System.currentTimeMillis();
						Framework.loopCount = Framework.demoDuration * 1000;
						Framework.debugEnabled = false;
					}
					gameClock.startTimer();
				}
				break;
			case 7: // menu
				gameClock.stopTimer();
				pauseTimer.stopTimer();
				GameController.stopAll();
				menuScreen.enterMode();
				break;
			case 8: // intro countdown
				lives = 3;
				introCounter = 5;
				break;
			default:
				break;
		}
		if (state != sceneState) {
			prevSceneState = sceneState;
			sceneState = state;
		}
	}

	public static void resetProgress() {
		unitStats = new int[8 * Craft.fieldCount];
		for (int i = 0; i < Craft.fieldCount; i++) unitStats[i] = 0;
		cheatCounts = new int[14];
		for (int i = 0; i < 14; i++) cheatCounts[i] = 0;
		for (int i = 0; i < 8 * Craft.fieldCount; i++) unitStats[i] = 0;
		wavePart = 0;
		waveIndex = 0;
		bonusCount = 0;
		heroStats = new int[8];
		for (int i = 0; i < 8; i++) heroStats[i] = 0;
		waveTimer = 120;
		score = 0;
		GameCanvasView.appearTimer = 5;
		GameCanvasView.colCursor = 4;
		GameCanvasView.selectionC = 4;

		GameScene.applyKeyCodes();
	}

	public static void saveProgress() {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < 8 * Craft.fieldCount; i++) {
				dos.writeInt(unitStats[i]);
			}
			for (int i = 0; i < 14; i++) {
				dos.writeInt(cheatCounts[i]);
			}
			for (int i = 0; i < 8; i++) {
				dos.writeInt(heroStats[i]);
			}
			dos.writeInt(wavePart);
			dos.writeInt(waveIndex);
			dos.writeInt(score);
			dos.writeInt(bonusCount);
			dos.writeInt(waveTimer);
			dos.writeInt(GameCanvasView.appearTimer);
			dos.writeInt(GameCanvasView.colCursor);
			dos.writeInt(GameCanvasView.selectionC);
			dos.flush();
			final byte[] buf = baos.toByteArray();
			if (!hasResource(55)) {
				throw new IllegalArgumentException("Attempt to overwrite a read only resource " + 55);
			}
			final String key = makeKey(55, null);
			RecordStore rs = null;
			boolean success = true;
			try {
				rs = RecordStore.openRecordStore(key, true);
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, buf, 0, buf.length);
				} else {
					rs.addRecord(buf, 0, buf.length);
				}
			} catch (final Throwable t) {
				success = false;
			} finally {
				closeStore(rs);
			}

			saveOk = success;
			dos.close();
			baos.close();
			System.gc();
		} catch (final IOException ioe) {
			saveOk = false;
		}
	}

	public static void loadProgress() {
		final byte[] b = GameScene.loadBytes(55);
		if (b != null) {
			final ByteArrayInputStream bais = new ByteArrayInputStream(b);
			final DataInputStream dis = new DataInputStream(bais);
			try {
				for (int i = 0; i < 8 * Craft.fieldCount; i++) {
					unitStats[i] = dis.readInt();
				}
				for (int i = 0; i < 14; i++) {
					cheatCounts[i] = dis.readInt();
				}
				for (int i = 0; i < 8; i++) {
					heroStats[i] = dis.readInt();
				}
				wavePart = dis.readInt();
				waveIndex = dis.readInt();
				score = dis.readInt();
				bonusCount = dis.readInt();
				waveTimer = dis.readInt();
				GameCanvasView.appearTimer = dis.readInt();
				GameCanvasView.colCursor = dis.readInt();
				GameCanvasView.selectionC = dis.readInt();
				dis.close();
				bais.close();
				System.gc();
			} catch (final IOException ioe) {
				GameScene.resetProgress();
				GameScene.saveProgress();
			}
			GameScene.applyKeyCodes();
			return;
		}
		GameScene.resetProgress();
		GameScene.saveProgress();
	}

	public static void start(MIDlet midlet) {
		GameScene.midlet = midlet;
		final DataInputStream dis = new DataInputStream(GameScene.openResource("/resources.dat"));
		try {
			dis.readUnsignedByte(); // header bytes
			dis.readUnsignedByte();
			dis.readUnsignedByte();

			final int resCount = dis.readUnsignedShort();
			resourceNames = new String[resCount];
			for (int i = 0; i < resCount; i++) {
				resourceNames[i] = readString(dis);
			}
			GameCanvasView.load(dis);
			GameController.loadTracks(dis);

			stringTableOffset = dis.readUnsignedShort();
			stringTable = null;
			dis.readUnsignedShort();

			final int localeCount = dis.readUnsignedByte();
			GameScene.localeKeys = new String[localeCount];
			GameScene.localeValues = new String[localeCount];
			for (int i = 0; i < localeCount; i++) {
				GameScene.localeKeys[i] = readString(dis);
				GameScene.localeValues[i] = dis.readUTF();
			}
			if (dis.available() > 0) {
				resourceEntryCount = dis.readShort();
				if (resourceEntryCount > 0) {
					resourceIds = new short[resourceEntryCount];
					resourceFlags = new short[resourceEntryCount];
					resourceAliases = new String[resourceEntryCount];
					for (int i = 0; i < resourceEntryCount; i++) {
						resourceIds[i] = dis.readShort();
						resourceFlags[i] = dis.readShort();
						if ((resourceFlags[i] & 0xffff8000) != 0) {
							resourceAliases[i] = readString(dis);
						}
					}
				}
			} else {
				resourceEntryCount = 0;
			}
		} catch (final Exception e) {
		} finally {
			closeStream(dis);
		}
	}

	public static boolean hasResource(int id) {
		int index = -1;
		for (int i = 0; i < resourceEntryCount; i++) {
			if (resourceIds[i] == id) {
				index = i;
				break;
			}
		}
		return index >= 0 && (resourceFlags[index] & 3) != 0;
	}

	public static byte[] loadBytes(final int res) {
		final Object o = loadResource(res, null);
		if (res < resourceNames.length) {
		}
		if (o != null) {
			if (o instanceof InputStream) {
				final DataInputStream dis = new DataInputStream((InputStream)o);
				final byte[] buf = new byte[1000];
				try {
					byte[] b = new byte[dis.read(buf)];
					System.arraycopy(buf, 0, b, 0, b.length);
					while (true) {
						final int len = dis.read(buf);
						if (len == -1) {
							break;
						}
						final int size = b.length;
						final byte[] b2 = new byte[b.length + len];
						System.arraycopy(b, 0, b2, 0, b.length);
						b = b2;
						System.arraycopy(buf, 0, b2, size, len);
					}
					return b;
				} catch (final Exception e) {
				} finally {
					closeStream(dis);
				}
			} else if (o instanceof RecordStore) {
				return readRecord((RecordStore)o);
			}
		}
		return null;
	}

	public static InputStream openStream(final int res) {
		final Object o = loadResource(res, null);
		if (o != null) {
			if (o instanceof InputStream) {
				return (InputStream)o;
			}
			if (o instanceof RecordStore) {
				return new ByteArrayInputStream(readRecord((RecordStore)o));
			}
		}
		return null;
	}

	private static void closeStore(Object o) {
		try {
			if (o instanceof RecordStore) {
				((RecordStore)o).closeRecordStore();
			}
		} catch (final Exception e) {
		}
	}

	public static void closeStream(InputStream is) {
		try {
			is.close();
		} catch (final Exception e) {
		}
	}

	private static RecordStore openRecordStore(String key) {
		try {
			return RecordStore.openRecordStore(key, false);
		} catch (final Exception e) {
			return null;
		}
	}

	private static byte[] readRecord(RecordStore rs) {
		try {
			return rs.getRecord(1);
		} catch (final Exception e) {
			return null;
		} finally {
			closeStore(rs);
		}
	}

	private static int findLocaleIndex(String locale) {
		for (int i = 0; i < localeKeys.length; i++) {
			if (localeKeys[i].equals(locale)) return i;
		}
		return -1;
	}

	public boolean isPlaying() {
		return sceneState > 3;
	}

	public static int modeFlag(int w) {
		if (w == 1 || w == 2 || w == 3 || w == 8) {
			return 1;
		}
		return 0;
	}

	public static int sign(final int h) {
		return h < 0 ? -1 : 1;
	}

	public int towerTimer(final int i) {
		if (i != 0) {
			return this.towerTimers[i - 1].getPhaseStep();
		}
		return -1;
	}

	public int pathCenterX(final int w) {
		if (!GameController.isEnabled()) {
			return (subScene.pathX[0][w] + subScene.pathX[0][w + 1]) >> 1;
		}
		return -1;
	}

	public int pathCenterY(final int w) {
		if (!GameController.isEnabled()) {
			return (subScene.pathY[0][w] + subScene.pathY[0][w + 1]) >> 1;
		}
		return -1;
	}

	// one step of the integer square root used by randomBits
	private static void shiftBit(final int j) {
		final int maskTemp = bitResult + (1 << j);
		if (randomSeed >= (maskTemp << j)) {
			randomSeed -= (maskTemp << j);
			bitResult |= (2 << j);
		}
	}

	private static int nextUnitIndex(int h) {
		int fieldCount = Craft.fieldCount;
		if (h >= 0) {
			return h + 1;
		}
		return h;
	}

	public static int absValue(final int abs) {
		return abs <= 0 ? -abs : abs;
	}

	public static int maxValue(final int max1, final int max2) {
		return max1 <= max2 ? max2 : max1;
	}

	public static int minValue(final int min1, final int min2) {
		return min1 < min2 ? min1 : min2;
	}

	public static int randomBits(final int maskTemp) {
		randomSeed = maskTemp;
		bitResult = 0;

		shiftBit(15);
		shiftBit(14);
		shiftBit(13);
		shiftBit(12);
		shiftBit(11);
		shiftBit(10);
		shiftBit(9);
		shiftBit(8);
		shiftBit(7);
		shiftBit(6);
		shiftBit(5);
		shiftBit(4);
		shiftBit(3);
		shiftBit(2);
		shiftBit(1);
		shiftBit(0);

		return bitResult << 4;
	}

	public static int sinFixed(final int pAngle) {
		if (pAngle < 0) {
			return -GameScene.sinFixed(-pAngle);
		}
		final int angle = (pAngle >> 10) % 360;
		switch (angle / 90) {
			case 0:
				return GameScene.sineTable[angle];
			case 1:
				return GameScene.sineTable[90 - (angle - 90)];
			case 2:
				return -GameScene.sineTable[angle - 180];
			case 3:
				return -GameScene.sineTable[90 - (angle - 270)];
			default:
				return 0;
		}
	}

	public static int cosFixed(final int pAngle) {
		return GameScene.sinFixed(pAngle + 92160);
	}

	public static int intToFixed(final int value) {
		return value << 10;
	}

	public static int getPrevState(GameScene p) {
		return p.prevSceneState;
	}

	public int getScrollX() {
		return subScene.scrollX;
	}

	public int getScrollY() {
		return subScene.scrollY;
	}

	public GameScene() {
		unitPath = new int[Craft.fieldCount];
		tileGrid = new int[Craft.fieldCount];
		unitProgress = new int[Craft.fieldCount];
		unitOrder = new int[Craft.fieldCount];
		spawnDone = new boolean[Craft.fieldCount];
		mainTimer = new GameController();
		gameClock = new GameController();
		animTimer = new GameController();
		pauseTimer = new GameController();
		aiTimer = new GameController();
		playTimer = new GameController();
		titleText = GameScene.getString(247);
		labelText = GameScene.getString(246);
		drawBuffer = new StringBuffer();
		timeBuffer = new StringBuffer();
		scoreBuffer = new StringBuffer(titleText);
		waveBuffer = new StringBuffer(labelText);
		new StringBuffer(100);
		menuScreen = new GameCanvasView(this, null);
		unitSlots = new int[Craft.fieldCount];
	}

	public void initPauseTimer() {
		pauseTimer = new GameController();
	}

	public void freePauseTimer() {
		pauseTimer = null;
	}

	public static String getResourceName(int id) {
		return resourceNames[id];
	}

	private static InputStream openResource(String name) {
		return BoundedInputStream.openResource(((Object) Framework.instance).getClass(), name);
	}

	private static String readString(final DataInputStream dis) throws IOException {
		final byte[] data = new byte[dis.readUnsignedByte()];
		dis.readFully(data);
		return new String(data);
	}

	public static String[] getLocaleKeys() {
		final String[] result = new String[GameScene.localeKeys.length];
		System.arraycopy(GameScene.localeKeys, 0, result, 0, GameScene.localeKeys.length);
		return result;
	}

	private static void applyKeyCodes() {
		GameCanvasView.restoreArea(0, GameCanvasView.appearTimer);
		GameCanvasView.restoreArea(1, GameCanvasView.colCursor);
		GameCanvasView.restoreArea(2, GameCanvasView.selectionC);
	}

	public static int fixedMul(int m1, int m2) {
		return (int) (((long) m1 * m2) >> 10);
	}

	public static int fixedDiv(int m1, int m2) {
		return (int) ((((long) m1) << 10) / m2);
	}

	public final int getTowerY(int i) {
		return this.towerPositions[i][1];
	}

	public final int getTowerX(int i) {
		return this.towerPositions[i][0];
	}

	public Craft getUnit(int i) {
		return units[i];
	}

	public static boolean isDebugOff() {
		return false;
	}

	public static boolean isTrialOff() {
		return false;
	}

	private static String currentLocale() {
		return GameScene.localeKeys[GameScene.localeIndex];
	}
}
