/*
 * Runs one race as a state machine. setParams resets the per-craft arrays, flags and clocks, then
 * enters loading. update then builds the track, creates the crafts with one MoveSelector per
 * enemy, runs the countdown, and then runs the play loop. Each play frame re-plans enemies every 2
 * s, steps all crafts in fixed 50 ms ticks, counts checkpoints and laps, books eliminations,
 * re-ranks places, hands out power-ups and checks the end conditions. keyPressed and pause divert
 * to the shared PauseMenu, paint draws the map and HUD, and close writes championship results into
 * SaveData.
 */
package unnamed;

import vallevel.Framework;

/**
 * The race screen (GameContext.arena): states 2 load the track, 3 build the crafts and their
 * AI, 8 count down, 5 race, 7 pause menu (PauseMenu). close() books points and money and returns
 * to the menus through ProgressScreen(3).
 */
public final class Arena implements GameScreen {
	/** Per championship stage: races (4 = three races and a final), level, name string id. */
	public static final int[] stageRaces = {3, 3, 3, 3, 4, 4, 4};
	/**
	 * Indexed by SaveData.stage like stageRaces. MainMenu takes the stage's level and name from
	 * here, and getMode of that level chooses a lap race or an arena.
	 */
	public static final int[] stageLevels = {0, 3, 4, 2, 5, 1, 6};
	public static final int[] stageNameIds = {160, 157, 161, 158, 163, 159, 162};
	/** Crafts per stage; entry 7 serves the totals row. */
	public static final int[] stageCrafts = {4, 4, 5, 5, 6, 7, 8, 8};
	/** Crafts per free-race slot: modeId 0 (levels 0, 4, 6, 5) and modeId 1 (levels 3, 2, 1). */
	public static final int[] arenaSlotCrafts = {4, 5, 6, 8};
	public static final int[] raceSlotCrafts = {4, 6, 8};

	/** The race was left from the pause menu. */
	public static boolean raceLeft;

	/**
	 * Created once in the constructor and reused for every race. State 7 forwards update, key and
	 * paint calls to it.
	 */
	private PauseMenu menu;
	/**
	 * One per enemy, so selectors[i] steers crafts[i + 1]. They are built only with touch off,
	 * which is also the only case in which the play logic runs.
	 */
	private MoveSelector[] selectors;
	/**
	 * raceClock drives the HUD time, aiClock and rubberClock pace the 2-second re-planning and
	 * boost refreshes, endClock gates the close prompt at 5000 ms after the end, and
	 * countdownClock paces the 400 ms countdown steps.
	 */
	private Stopwatch raceClock;
	private Stopwatch aiClock;
	private Stopwatch rubberClock;
	private Stopwatch endClock;
	private Stopwatch countdownClock;
	/**
	 * Stays -1 until setParams runs. switchTo records prevState only when the state really
	 * changes.
	 */
	private int state = -1;
	private int prevState;
	private int level;
	/**
	 * Milliseconds short of a full 50 ms step, carried into the next update.
	 */
	private int leftover;
	/**
	 * Frames to wait in state 8 before the countdown clock starts. switchTo(8) sets it to 5 and
	 * sets countdown to 3.
	 */
	private byte introDelay;
	private byte countdown;
	private boolean playerWon;
	/** The place the next eliminated craft gets. */
	private int nextPlace;
	private int stallPresses;
	/**
	 * Drops by 50 per step while the player faces away from its next checkpoint. Once it falls
	 * below 0 it holds wrongWayShow at 512, which then decays by 50 per step after the player
	 * turns back; the hint shows while wrongWayShow is above 0.
	 */
	private int wrongWayTimer;
	private int wrongWayShow;
	/** Per craft: laps (1, finished at 4), place, elimination booked; crafts in drawing order. */
	private int []laps;
	private int []places;
	private boolean []eliminated;
	private int []drawOrder;
	/**
	 * Prefixes kept at the start of lapText and placeText. drawMap deletes and rewrites only the
	 * text after them.
	 */
	private String lapLabel;
	private String placeLabel;
	private StringBuffer clockText;
	private StringBuffer enemyText;
	private StringBuffer lapText;
	private StringBuffer placeText;

	public TileMap track;
	public Craft[] crafts;
	public int craftCount;
	/** The race is over; after close() it tells the menu to show the standings. */
	public boolean raceOver;
	/** Finishing order: craft index per place. */
	public int []finishOrder;
	/** Per craft: index of the next checkpoint pair in the track path. */
	public int nextCheckpoints[];
	/** 0 arena (elimination), 1 lap race. */
	public int gameMode;
	/** Alive enemies. */
	public int enemiesLeft;
	/** modeId and championship of setParams: start heading, championship race (1). */
	public int direction;
	public int championship;
	/** Stalled player craft: it brakes fully until 5 is pressed stallPresses times. */
	public boolean fullBrakes;

	/**
	 * The first switch does the work of the current state. The second sets the soft-key labels for
	 * whichever state the first switch left.
	 */
	public final void update(int frameTime, int delta) {
		switch (state) {
			case 2:
				// The track must exist before state 3, which scrolls the view to the player, and
				// before play, which reads the checkpoint path.
				track = new TileMap(level, this);
				switchTo(3);
				break;
			case 3:
				crafts = new Craft[craftCount];
				crafts[0] = new Craft(0, 0, this, GameTables.playerDamageMax);
				for (int i = 1; i < craftCount; i++) {
					// Enemy kinds wrap over 1 to maxCrafts - 1, so an enemy never gets kind 0. Its
					// damage limit comes from enemyDamageMax[i - 1].
					crafts[i] = new Craft((i - 1) % (GameTables.maxCrafts - 1) + 1, i, this, GameTables.enemyDamageMax[i - 1]);
				}
				if (!GameContext.isTouchEnabled()) {
					selectors = new MoveSelector[craftCount - 1];
					for (int i = 0; i < craftCount - 1; i++) {
						selectors[i] = new MoveSelector(i + 1, craftCount, this);
					}
				}
				leftover = 0;
				if (track != null) {
					// Centres the view on the player before the countdown, so the first frames
					// already show it.
					track.scrollBy(crafts[0].getCenterX(), crafts[0].getCenterY(), delta);
				}
				switchTo(8); // intro
				break;
			case 5: // play
				if (!GameContext.isTouchEnabled()) {
					// leftover carries the unused time between updates
					int time = delta + leftover;
					leftover = 0;
					// Re-plans every enemy once the clock passes 2000 ms, or when it is not
					// running, as on the first play frame after setParams reset it.
					if ((aiClock.getElapsed() > 2000) || !aiClock.running) {
						aiClock.setElapsed(0L);
						aiClock.start();
						for (int i = 0; i < craftCount - 1; i++) {
							selectors[i].evaluateMoves();
						}
					}

					if (!GameContext.isTouchEnabled()) {
						for (int i = 0; i < craftCount - 1; i++) {
							crafts[i + 1].applyInput(selectors[i].getMoveFlags());
						}
					}
					// In arena mode every craft brakes once the race is over. In a lap race each
					// craft brakes as soon as it has finished its third lap (laps 4).
					if (gameMode != 1) {
						if (raceOver) {
							for (int k = 0; k < craftCount; k++) {
								crafts[k].brake();
							}
						}
					} else {
						for (int k = 0; k < craftCount; k++) {
							if (laps[k] == 4) {
								crafts[k].brake();
							}
						}
					}
					// A stalled player, or any player after the race ends, reads no new input, so
					// the brake set elsewhere holds.
					if (!fullBrakes && !raceOver) {
						crafts[0].readInput();
					}

					// fixed 50 ms simulation steps
					while (time >= 50) {
						time -= 50;
						for (int k = 0; k < craftCount; k++) {
							crafts[k].update(50);
						}
						if (track != null) {
							// The camera moves inside the step loop, so scrolling keeps pace with
							// every simulated step.
							crafts[0].updateCamera(50);
							track.scrollBy(crafts[0].getCameraX(), crafts[0].getCameraY(), 50);
						}
					}
					leftover = time;

					// Path 0 stores checkpoints as point pairs at even indexes. A craft passes one
					// when its centre lies within half the pair's x and y extent of the pair's
					// midpoint.
					int[] pathX = track.pathX[0];
					int[] pathY = track.pathY[0];
					if (!GameContext.isTouchEnabled()) {
						for (int k = 0; k < craftCount; k++) {
							int checkpoint = nextCheckpoints[k];
							int width = FixedMath.abs(pathX[checkpoint] - pathX[checkpoint + 1]);
							int height = FixedMath.abs(pathY[checkpoint] - pathY[checkpoint + 1]);

							if (FixedMath.abs(checkpointX(checkpoint) - crafts[k].getCenterX()) < (width >> 1)
									&& FixedMath.abs(checkpointY(checkpoint) - crafts[k].getCenterY()) < (height >> 1)) {
								// Moves to the next pair, and wrapping to index 0 completes a lap.
								// Laps start at 1, so laps 4 means three laps done. For example,
								// 10 path points give checkpoints 0, 2, 4, 6 and 8, and passing 8
								// wraps to 0.
								nextCheckpoints[k] = (checkpoint + 2) % track.pathPointCount[0];
								if (nextCheckpoints[k] == 0) {
									laps[k]++; // lap completed
								}
							}
						}

						if (gameMode == 1) {
							// facing away from the next checkpoint for too long shows the wrong-way hint
							if (FixedMath.mul(checkpointX(nextCheckpoints[0]) - crafts[0].getCenterX(), crafts[0].cosHeading)
									+ FixedMath.mul(checkpointY(nextCheckpoints[0]) - crafts[0].getCenterY(), crafts[0].sinHeading) < 0) {
								wrongWayTimer -= 50;
							} else {
								wrongWayTimer = 1024;
							}
							if (wrongWayTimer >= 0) {
								wrongWayShow -= 50;
							} else {
								wrongWayShow = 512;
							}
						}
					}

					// remaining counts enemies that are not exploding. racing also drops enemies
					// that have finished a lap race, so racing 0 means no enemy is still
					// competing.
					int remaining = craftCount - 1;
					int racing = remaining;
					for (int k = 1; k < craftCount; k++) {
						boolean craftDead = crafts[k].exploding;
						if (craftDead) {
							remaining--;
						}
						if (craftDead || hasFinished(k)) {
							racing--;
						}
					}
					enemiesLeft = remaining;

					if (!raceOver) {
						// The number of crafts still in contention: the alive enemies, plus the
						// player while it is alive.
						int ranked;
						if (crafts[0].exploding) {
							ranked = enemiesLeft;
						} else {
							ranked = enemiesLeft + 1;
						}

						// Each newly exploding craft takes the worst free place, nextPlace - 1,
						// and the crafts between its old place and that one move up. For example,
						// with 4 crafts at places 0..3 and nextPlace 4, craft 1 explodes: places 2
						// and 3 become 1 and 2, craft 1 takes 3, and nextPlace becomes 3.
						if (nextPlace > 0) {
							for (int k = 0; k < craftCount; k++) {
								if (crafts[k].exploding && !eliminated[k]) {
									for (int i = 0; i < craftCount; i++) {
										if (places[i] > places[k] && places[i] < nextPlace) {
											places[i]--;
										}
									}
									places[k] = --nextPlace;
									// Marks the elimination as booked, so later frames don't shift
									// the places again.
									eliminated[k] = true;
								}
							}
						}

						// finishOrder is the inverse of places: the craft index at each place.
						for (int k = 0; k < craftCount; k++) {
							finishOrder[places[k]] = k;
						}
						if (gameMode == 1) {
							// sort by laps and checkpoint progress
							for (int k = ranked - 1; k > 0; k--) {
								for (int i = 0; i < k; i++) {
									int a = finishOrder[i];
									int b = finishOrder[i + 1];
									if (((laps[a] * 100) + nextCheckpoints[a]) < ((laps[b] * 100) + nextCheckpoints[b])) {
										finishOrder[i] = b;
										finishOrder[i + 1] = a;
									}
								}
							}
							// Writes the sorted order back, so places and finishOrder agree again.
							for (int k = 0; k < craftCount; k++) {
								places[finishOrder[k]] = k;
							}
						}

						// There are six power-up slots, and kind -1 marks an empty one.
						for (int slot = 0; slot < 6; slot++) {
							int type = track.getPowerupKind(slot);
							if (type != -1) {
								int powerupX = track.getPowerupX(slot);
								int powerupY = track.getPowerupY(slot);
								for (int k = 0; k < craftCount; k++) {
									// Distances are shifted right by 10 to whole units and must be
									// under 15 on both axes. The lowest-indexed craft in range
									// collects the power-up, the slot is removed, and the break
									// stops a second craft from taking it.
									if (FixedMath.abs(crafts[k].getCenterX() - powerupX >> 10) < 15 && FixedMath.abs(crafts[k].getCenterY() - powerupY >> 10) < 15) {
										crafts[k].triggerEffect(type);
										track.removePowerup(slot);
										break;
									}
								}
							}
						}

						// Finishing a lap race wins only from place 0. Otherwise the player
						// exploding loses, the last enemy exploding wins, and in a lap race with
						// enemies alive but none still racing the player loses. A one-craft race
						// never ends here.
						if (gameMode == 1 && laps[0] == 4) {
							raceOver = true;
							playerWon = (places[0] == 0);
						} else if (craftCount > 1) {
							if (!crafts[0].exploding) {
								if (enemiesLeft != 0) {
									if (gameMode == 1 && racing == 0) {
										raceOver = true;
										playerWon = false;
										crafts[0].brake();
									}
								} else {
									raceOver = true;
									playerWon = true;
								}
							} else {
								raceOver = true;
								playerWon = false;
							}
						}
						if (!raceOver) {
							// Every 2 s of a lap race, crafts ahead of the player lose their boost
							// and crafts behind it gain one. The player's own boost is left alone.
							if (gameMode == 1 && ((rubberClock.getElapsed() > 2000) || !rubberClock.running)) {
								rubberClock.setElapsed(0L);
								rubberClock.start();
								for (int k = 0; k < places[0]; k++) {
									crafts[finishOrder[k]].stopBoost();
								}
								for (int k = places[0] + 1; k < craftCount; k++) {
									crafts[finishOrder[k]].startBoost();
								}
							}
						} else {
							// endClock starts the 5000 ms wait before key 5 may close the race,
							// and stopping raceClock freezes the HUD time.
							endClock.start();
							raceClock.stop();
						}
					}
					// damagedSlot is a one-shot report and is cleared here. Damage level 2 or more
					// in slot 1 or 4 stalls the player with full brakes until key 5 has been
					// pressed stallPresses times; it takes a single press when powerups[10] is 1.
					if (!GameContext.isTouchEnabled() && crafts[0].damagedSlot != -1) {
						int damage = crafts[0].getDamageLevel(crafts[0].damagedSlot);
						int slot = crafts[0].damagedSlot;
						crafts[0].damagedSlot = -1;
						if ((slot == 1 || slot == 4) && damage >= 2) {
							if (SaveData.powerups[10] != 1) {
								stallPresses = 3 + Random.nextInt() % 3;
							} else {
								stallPresses = 1;
							}
							fullBrakes = true;
							crafts[0].brake();
						}
					}
				}
				break;
			case 7: // menu
				menu.update(frameTime, delta);
				break;
			case 8: // intro countdown
				// introDelay counts frames down from 5, and at 1 the countdown clock starts. Every
				// 400 ms countdown drops, showing 3, 2, 1 and then string 254 at 0. Below 0 the
				// enemies start at an eighth of their speed cap and play begins, about 1600 ms
				// after the clock started.
				if (introDelay <= 1) {
					if (introDelay != 1) {
						if (countdownClock.getElapsed() >= 400) {
							countdown--;
							countdownClock.setElapsed(0L);
						}
						if (countdown < 0) {
							countdownClock.stop();
							for (int k = 1; k < craftCount; k++) {
								crafts[k].speed = crafts[k].speedCap >> 3;
							}
							switchTo(5);
						}
						break;
					}
					countdownClock.start();
					introDelay = 0;
					break;
				}
				introDelay--;
				break;
			default:
				break;
		}

		switch (state) {
			case 5:
			case 8:
				if (!GameContext.isTouchEnabled()) {
					GameContext.setLabelsWithFlag(104, -1, true);
					return;
				}
				break;
			case 7:
				// The pause menu shows a right soft-key label except in its states 1, 4 and 5.
				if (menu.state != 1 && menu.state != 4 && menu.state != 5) {
					GameContext.setLabels(21, 19);
					return;
				}
				GameContext.setLabels(21, -1);
				return;
			default:
				GameContext.setLabels(-1, -1);
				break;
		}
	}

	public final void keyPressed(int keyCode) {
		if (!GameContext.isTouchEnabled()) {
			switch (state) {
				case 5:
					switch (keyCode) {
						case 7:
						case 0:
							pause();
							break;
						// During the race key 6 pauses. After the race it closes at once, or in
						// demo builds switches to test mode and opens pause menu state 6.
						case 6:
							if (!raceOver) {
								pause();
								return;
							}
							if (Framework.demoEnabled) {
								Framework.testMode = true;
								pause();
								PauseMenu.changeState(menu, 6);
								return;
							}
							close();
							return;
						case 5:
						case 53:
							// After the race, key 5 closes only once 5000 ms have passed. During a
							// stall each press counts down, and the last press zeroes the craft's
							// speeds and applies input flags 1027.
							if (raceOver && endClock.getElapsed() > 5000) {
								if (!Framework.demoEnabled) {
									close();
									return;
								}
								Framework.testMode = true;
								pause();
								PauseMenu.changeState(menu, 6);
								return;
							}
							if (fullBrakes) {
								stallPresses--;
								fullBrakes = stallPresses > 0;
								if (!fullBrakes) {
									crafts[0].speed = 0;
									crafts[0].sideSpeed = 0;
									crafts[0].spinSpeed = 0;
									crafts[0].applyInput(1027);
									return;
								}
							}
							break;
						default:
							break;
					}
					break;
				case 7: // menu
					menu.keyPressed(keyCode);
					return;
				case 8: // intro
					if (keyCode != 7 && keyCode != 0) {
						break;
					}
					pause();
					return;
				default:
					break;
			}
		}
	}

	public final void paint(Painter g) {
		switch (state) {
			case 5:
				// drawMap sets debugMode once the demo time limit is reached, and the next paint
				// then diverts to pause menu state 6.
				if (Framework.debugMode) {
					Framework.testMode = true;
					pause();
					PauseMenu.changeState(menu, 6);
				}
				drawMap(g);
				if (raceOver) {
					g.setFont(1);
					if (playerWon) {
						// The win text shows only with touch off or in a lap race, while the loss
						// text always shows.
						if (!GameContext.isTouchEnabled() || gameMode == 1) {
							g.drawString(StringTable.getString(253), Screen.getScreenWidth() >> 1, Screen.getScreenHeight() >> 2, 17);
						}
					} else {
						g.drawString(StringTable.getString(252), Screen.getScreenWidth() >> 1, Screen.getScreenHeight() >> 2, 17);
					}
					if (!GameContext.isTouchEnabled() && endClock.getElapsed() > 5000) {
						g.setFont(1);
						String prompt = StringTable.getString(251);
						// split the prompt after its second word
						int split = prompt.indexOf(" ", prompt.indexOf(" ") + 1);
						g.drawString(prompt.substring(0, split), Screen.getScreenWidth() >> 1, Screen.getScreenHeight() >> 1, 17);
						g.drawString(prompt.substring(split + 1), Screen.getScreenWidth() >> 1,
								(Screen.getScreenHeight() >> 1) + Painter.getLineHeight(1), 17);
					}
					break;
				}
				if (gameMode == 1 && wrongWayShow > 0) {
					g.setFont(1);
					g.drawString(StringTable.getString(171), Screen.getScreenWidth() / 2, Screen.getScreenHeight() / 4, 1);
				}
				if (!GameContext.isTouchEnabled() && fullBrakes) {
					g.setFont(1);
					g.drawString(StringTable.getString(169), Screen.getScreenWidth() >> 1, Screen.getScreenHeight() >> 1, 3);
					g.setFont(1);
					g.drawString(StringTable.getString(170), Screen.getScreenWidth() >> 1,
							(Screen.getScreenHeight() >> 1) + Painter.getLineHeight(1), 3);
					return;
				}
				break;
			case 7: // menu
				drawMap(g);
				menu.paint(g);
				return;
			case 8: // intro countdown
				drawMap(g);
				g.setFont(1);
				// Shows the number while countdown is above 0, and string 254 at 0.
				g.drawString((countdown <= 0 ? StringTable.getString(254) : Integer.toString(countdown)), Screen.getScreenWidth() >> 1,
						Screen.getScreenHeight() >> 1, 33);
				return;
			default:
				break;
		}
	}

	/**
	 * Draws the track, then each visible craft's sprites, then the track's object sprites, then
	 * the craft bodies in y order with markers for offscreen crafts. With touch off it finishes
	 * with the HUD.
	 */
	private void drawMap(Painter g) {
		track.render(g);

		// visible crafts first, offscreen ones at the end
		int visible = craftCount;
		// Visible crafts fill drawOrder from the front and offscreen ones fill it from the back.
		// For example, four crafts with craft 1 offscreen give [0, 2, 3, 1] and visible 3.
		for (int i = 0; i < craftCount; i++) {
			if (crafts[i].isOffscreen()) {
				drawOrder[visible - 1] = i;
				visible--;
			} else {
				drawOrder[i - (craftCount - visible)] = i;
			}
		}
		// sort the visible crafts by y
		for (int i = 0; i < visible - 1; i++) {
			for (int j = i + 1; j < visible; j++) {
				final int a = drawOrder[i];
				final int b = drawOrder[j];
				// Crafts lower on the screen are drawn later, so they overlap the ones above them.
				if (crafts[a].getCenterY() > crafts[b].getCenterY()) {
					drawOrder[i] = b;
					drawOrder[j] = a;
				}
			}
		}

		for (int j = 0; j < visible; j++) {
			crafts[drawOrder[j]].drawSprites(g);
		}
		track.drawObjectSprites(g);
		for (int j = 0; j < craftCount; j++) {
			if (j < visible) {
				crafts[drawOrder[j]].drawCraft(g);
			} else {
				crafts[drawOrder[j]].drawOffscreenMarker(g);
			}
		}

		if (!GameContext.isTouchEnabled()) {
			int minutes, seconds, millis;
			g.setFont(1);
			// With a demo duration set, the shown time stops at the limit and debugMode is set for
			// paint to act on.
			if (Framework.demoDurationSet && raceClock.getElapsed() >= Framework.demoDuration * 1000) {
				final int limit = Framework.demoDuration * 1000;
				minutes = limit / 60000;
				seconds = limit % 60000 / 1000;
				millis = limit % 60000 % 1000;
				Framework.debugMode = true;
			} else {
				minutes = raceClock.getElapsed() / 60000;
				seconds = raceClock.getElapsed() % 60000 / 1000;
				millis = raceClock.getElapsed() % 60000 % 1000;
			}
			clockText.delete(0, clockText.length());
			// The format is minutes:seconds:tenths, with seconds zero-padded. For example, 83456
			// ms shows 1:23:4.
			clockText.append(minutes).append(':').append(seconds / 10).append(seconds % 10).append(':').append(millis / 100);
			g.drawText(clockText, 1, 1, 20);
			enemyText.delete(0, enemyText.length());
			enemyText.append(StringTable.getString(278)).append(enemiesLeft).append('/').append(craftCount - 1);
			g.drawText(enemyText, Screen.getScreenWidth() - 1, 1, 24);

			if (gameMode == 1) {
				lapText.delete(lapLabel.length(), lapText.length());
				// laps reaches 4 on finishing, so the display caps at 3/3.
				lapText.append(laps[0] <= 3 ? laps[0] : 3);
				lapText.append('/').append(3);
				g.drawText(lapText, 1, Painter.getLineHeight(1) + 1, 20);
				placeText.delete(placeLabel.length(), placeText.length());
				// The place is shown 1-based.
				placeText.append(places[0] + 1);
				g.drawText(placeText, Screen.getScreenWidth() - 1, Painter.getLineHeight(1) + 1, 24);
			}
		}
	}

	/**
	 * Only a finished championship race books results. The crafts brake for any finished race, and
	 * the screen always moves on to ProgressScreen(3).
	 */
	public final void close() {
		if (raceOver) {
			if (championship == 1) {
				// points holds one row of maxCrafts entries per stage, indexed by craft, and row 7
				// holds the totals. finishOrder[i] is the craft in place i.
				final int offs = GameTables.maxCrafts * SaveData.stage;
				for (int i = 0; i < craftCount; i++) {
					// The last race of stages 4 and later pays finalPoints, for example stage 4
					// race 3 with stageRaces 4. This check uses race before it is incremented
					// below.
					if (SaveData.stage >= 4 && SaveData.race == stageRaces[SaveData.stage] - 1) {
						SaveData.points[offs + finishOrder[i]] += GameTables.finalPoints[i];
						SaveData.points[7 * GameTables.maxCrafts + finishOrder[i]] += GameTables.finalPoints[i];
					} else {
						SaveData.points[offs + finishOrder[i]] += GameTables.racePoints[i];
						SaveData.points[7 * GameTables.maxCrafts + finishOrder[i]] += GameTables.racePoints[i];
					}
				}
				// Finishing a stage's last race moves on to the next stage, with race 0 and
				// credits reset to 120.
				SaveData.race++;
				if (SaveData.race == stageRaces[SaveData.stage]) {
					SaveData.stage++;
					SaveData.race = 0;
					SaveData.credits = 120;
				}
				// The player earns 500, 250 or 100 money for place 0, 1 or 2.
				if (finishOrder[0] == 0) {
					SaveData.money += 500;
				}
				if (finishOrder[1] == 0) {
					SaveData.money += 250;
				}
				if (finishOrder[2] == 0) {
					SaveData.money += 100;
				}
				// Damage to all 8 parts carries over to the next race of the same stage, and is
				// cleared when a new stage begins with race 0.
				for (int i = 0; i < 8; i++) {
					if (SaveData.race != 0) {
						SaveData.savedDamage[i] = crafts[0].getDamageLevel(i);
					} else {
						SaveData.savedDamage[i] = 0;
					}
				}
				SaveData.save();
			}
			for (int i = 0; i < craftCount; i++) {
				crafts[i].brake();
			}
		}
		if (Framework.testMode) {
			Framework.testMode = false;
			Framework.debugMode = false;
		}
		GameContext.setNextScreen(new ProgressScreen(3));
	}

	/**
	 * Must run before each race. It resets every maxCrafts entry of the per-craft arrays, the
	 * clocks and the flags, then starts loading through switchTo(2).
	 */
	public final void setParams(int modeId, int championship, int level, int crafts) { // direction, championship, level, craftCount
		direction = modeId;
		this.championship = championship;
		this.level = level;
		this.gameMode = getMode(this.level);
		craftCount = crafts;
		enemiesLeft = craftCount - 1;
		nextPlace = craftCount;
		raceOver = false;
		fullBrakes = false;
		raceClock.stop();
		raceClock.setElapsed(0L);
		aiClock.stop();
		aiClock.setElapsed(0L);
		rubberClock.stop();
		rubberClock.setElapsed(0L);
		endClock.stop();
		endClock.setElapsed(0L);
		prevState = -1;
		state = -1;
		// Every craft starts at lap 1 and checkpoint 0, with its place, finish order and draw
		// order equal to its index.
		for (int i = 0; i < GameTables.maxCrafts; i++) {
			nextCheckpoints[i] = 0;
			laps[i] = 1;
			places[i] = i;
			eliminated[i] = false;
			finishOrder[i] = i;
			drawOrder[i] = i;
		}
		raceLeft = false;
		wrongWayTimer = 1024;
		wrongWayShow = 0;
		switchTo(2);
	}

	public boolean hasFinished(int i) {
		return (gameMode == 1 && laps[i] == 4);
	}

	public void keyReleased(int keyCode) {
		switch (state) {
			case 7: // menu
				menu.keyReleased(keyCode);
				break;
			default:
				break;
		}
	}

	/**
	 * Pausing is ignored while loading (states up to 3) and before setParams.
	 */
	public void pause() {
		if (isActive()) {
			switchTo(7); // menu
		}
	}

	/**
	 * The side effects run even when the state is unchanged, but prevState changes only on a real
	 * switch.
	 */
	public void switchTo(int state) {
		switch (state) {
			case 5: // play
				if (!raceOver) {
					// Leaving the countdown clears debugMode when a demo duration is set.
					if (this.state == 8 && Framework.demoDurationSet) {
						Framework.debugMode = false;
					}
					raceClock.start();
				}
				break;
			case 7: // menu
				// Entering the pause menu stops the race and countdown clocks and all sound, then
				// lets the menu reset its view.
				raceClock.stop();
				countdownClock.stop();
				SoundManager.stopAll();
				menu.onShow();
				break;
			case 8: // intro countdown
				// Counts down from 3, after five frames of introDelay before the countdown clock
				// starts.
				countdown = 3;
				introDelay = 5;
				break;
			default:
				break;
		}
		if (state != this.state) {
			prevState = this.state;
			this.state = state;
		}
	}

	/**
	 * True in the countdown, play and pause-menu states. False before setParams and while loading.
	 */
	public boolean isActive() {
		return state > 3;
	}

	/**
	 * Levels 1, 2, 3 and 8 are lap races (mode 1), and every other level is arena mode 0.
	 */
	public static int getMode(int level) {
		if (level == 1 || level == 2 || level == 3 || level == 8) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns an enemy's current target index from its MoveSelector, or -1 for the player. It
	 * needs the selectors, which exist only with touch off.
	 */
	public int targetOf(final int i) {
		if (i != 0) {
			return this.selectors[i - 1].getChosenIndex();
		}
		return -1;
	}

	/**
	 * Returns the midpoint of the checkpoint pair that starts at pair. With touch on it returns
	 * -1.
	 */
	public int checkpointX(final int pair) {
		if (!GameContext.isTouchEnabled()) {
			return (track.pathX[0][pair] + track.pathX[0][pair + 1]) >> 1;
		}
		return -1;
	}

	public int checkpointY(final int pair) {
		if (!GameContext.isTouchEnabled()) {
			return (track.pathY[0][pair] + track.pathY[0][pair + 1]) >> 1;
		}
		return -1;
	}

	public static int prevStateOf(Arena p) {
		return p.prevState;
	}

	public int viewX() {
		return track.scrollXFixed;
	}

	public int viewY() {
		return track.scrollYFixed;
	}

	/**
	 * The arrays are sized once for maxCrafts, so setParams can reset every entry while craftCount
	 * varies per race. crafts itself is rebuilt in state 3.
	 */
	public Arena() {
		nextCheckpoints = new int[GameTables.maxCrafts];
		laps = new int[GameTables.maxCrafts];
		places = new int[GameTables.maxCrafts];
		finishOrder = new int[GameTables.maxCrafts];
		eliminated = new boolean[GameTables.maxCrafts];
		raceClock = new Stopwatch();
		aiClock = new Stopwatch();
		countdownClock = new Stopwatch();
		rubberClock = new Stopwatch();
		endClock = new Stopwatch();
		lapLabel = StringTable.getString(247);
		placeLabel = StringTable.getString(246);
		clockText = new StringBuffer();
		enemyText = new StringBuffer();
		lapText = new StringBuffer(lapLabel);
		placeText = new StringBuffer(placeLabel);
		menu = new PauseMenu(this, null);
		drawOrder = new int[GameTables.maxCrafts];
	}

	public Craft craftAt(int i) {
		return crafts[i];
	}

	public void onShow() {
	}

	public void onHide() {
	}
}
