/*
 * Runs a game's menu screens: it holds the current menu state, turns key presses into state
 * changes, selection moves and setting toggles, and on each update picks the softkey codes for
 * that state. onKeyPressed dispatches first by key code and then by currentState. Confirm keys go
 * through handleStateEvent, which passes a menu item's non-negative action to changeState or runs
 * a fixed command for a negative one. clipWidth and cursor hold the selected menu index on
 * different screens, while static fields keep saved indexes, palette choices and the dirty flag
 * across instances. onPauseMenuKeyPressed handles the pause menu separately, using cursor for the
 * selection and clipY for the page.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;

import vallevel.Framework;

public final class GameCanvasView implements Drawable {
	private static final byte[] byteBuffer;
	private static final int[] charWidths;
	private static final int[] charOffsets;
	private static final int[] groupMembers;
	private static final int[][] upgradeCosts;
	private static final int[] cellWidths;
	private static final int[] cellHeights;
	private static final int[] borderSizes;
	private static final int[] fontHeights;
	private static final int[] counts;
	private static final int[] nameIds;
	private static final int[] charIndices;
	private static final int[] altLabelIds;
	/**
	 * Its length bounds redColor, blueColor and yellowColor, which wrap within 0..length-1 in
	 * onKeyPressed.
	 */
	public static final int[][] colorPairs;
	public static final int[][] layoutTable;
	public static final int[] labelIndex;
	/**
	 * Target of the pause menu's setState and advanceTurn calls.
	 */
	private Settings game;
	/**
	 * Frame counter shared by the colour screens 11 to 13; previewTime holds the milliseconds
	 * gathered toward its next step.
	 */
	private static int previewFrame;
	private static int previewTime;
	private static short[] baselines;
	private static short[] transformedFrames;
	private static short[] spriteRefs;
	private static int imageMemoryUsed;
	private static int[] resourceIds;
	private static int dynamicStart;
	private static int[] frameMap;
	/**
	 * The four saved indexes record clipWidth when a confirm key is handled in states 1, 2, 5 and
	 * 10.
	 */
	private static int savedIndexMain;
	private static int savedIndexPlay;
	private static int childDepth;
	private static int savedIndexOptions;
	/**
	 * savedSlot, savedItem and savedTab are captured in handleStateEvent so later steps work on
	 * the choice made then.
	 */
	private static int savedSlot;
	private static int savedIndexRaceMenu;
	private static int savedItem;
	private static int savedTab;
	/**
	 * While set, each update advances animStep and steps releaseSprite and loadSprite; it is
	 * cleared after sixteen updates.
	 */
	public static boolean dirty;
	/**
	 * Gates the left and right toggles of items on screen 5.
	 */
	public static boolean showExtra = true;
	/**
	 * Colour indexes into colorPairs for palette slots 0, 1 and 2, passed to switchPalette after
	 * each change.
	 */
	public static int redColor;
	public static int blueColor;
	public static int yellowColor;
	/**
	 * Read at cheatProgress 0 to 4 while state 1 is shown, so it needs at least five entries.
	 */
	public static int[] keyMap;
	/**
	 * Used as the selected upgrade index on screen 19, kept between 0 and 7 by the left and right
	 * keys.
	 */
	private int cheatCount;
	private int blinkTimer;
	private int pulseTimer;
	private Graphics graphics;
	private String message;
	/**
	 * Built fresh in reset one depth deeper; its menu scrolls along with this one and it shows the
	 * preview on screen 21.
	 */
	private GameCanvasView parentScreen;
	private StringBuffer textBuffer;
	private ScrollList menu;
	private StringBuffer lineBuffer;
	private boolean focusLocked;
	private boolean layoutPending;
	/**
	 * On screen 21, false means the first stage and true the confirmation stage with preview
	 * paging.
	 */
	private boolean confirmPending;
	private boolean animating;
	private boolean blinkOn;
	/**
	 * Preview page on screen 21, kept between 0 and 7.
	 */
	private int previewIndex;
	/**
	 * Price captured with savedItem and savedTab, charged when state 17 is confirmed.
	 */
	private int pendingCost;
	private int animStep;
	/**
	 * Shop tab, kept between 0 and Craft.levelTables.length - 1.
	 */
	private int shopTab;
	private int itemIndex;
	/**
	 * clipWidth is the selected index on most screens, clipY the state that screens 15, 17, 18 and
	 * 21 return to, and cursor the pause menu selection or the NEW/LOAD mode on screen 20.
	 */
	public int clipSize;
	public int clipWidth;
	public int clipY;
	public int animBase;
	public int currentState;
	public int cheatProgress;
	public int menuDepth;
	public int levelId;
	public int cursor;

	public final int getClipHeight() {
		return graphics.getClipHeight();
	}

	public final int getClipY() {
		return graphics.getClipY();
	}

	public final int getClipX() {
		return graphics.getClipX();
	}

	public final int getClipWidth() {
		return graphics.getClipWidth();
	}

	/**
	 * clipSize is cleared before fillRect covers the whole screen from the origin.
	 */
	private static void initViewport(GameCanvasView view) {
		view.clipSize = 0;
		view.fillRect(0, 0, GameController.getScreenWidth(), GameController.getScreenHeight());
	}
	private static void layoutItems(ScrollList list, int defaultIndex, int fontId) {
		// The four label codes are fixed; only the default index and font vary.
		list.setLabelCodes(new int[]{5, 18, 37, 222}, defaultIndex, fontId);
	}
	private static final void computeFrame(int spriteId, int slot, int palette) {
		// The spriteId entry of spriteRefs is handed with slot to buildLayoutRow.
		buildLayoutRow(spriteRefs[spriteId], slot);
	}
	public GameCanvasView(Settings settings, AnimationData data) {
		this(settings);
	}
	public static void forwardKey(GameCanvasView view, int code) {
		view.setState(code);
	}
	/**
	 * The released code is passed to the menu to reset its scrolling velocity.
	 */
	public void onKeyReleased(int code) {
		menu.resetVelocity(code);
	}
	/**
	 * The char at start gives the count and each of the next count chars becomes one value, so a
	 * text with char 2 at start followed by "AB" gives {65, 66}.
	 */
	public static int[] readIntArray(int start, String text) {
		int count = text.charAt(start);
		int[] values = new int[count];
		for (int i = 0, index = start + 1; i < count; i++, index++) {
			values[i] = text.charAt(index);
		}
		return values;
	}
	/**
	 * Flag 8 takes precedence and subtracts the full width, flag 1 subtracts half; with x 100 and
	 * width 40 this gives 60, 80, or 100 when neither is set.
	 */
	private static int alignX(int x, int width, int align) {
		if ((align & 8) != 8) {
			if ((align & 1) == 1) x -= width / 2;
		} else {
			x -= width;
		}
		return x;
	}
	private static final int alignY(int y, int height, int align) {
		// Flag 32 subtracts the full height, flag 2 or 64 half; y 50 with height 20 gives 30 or
		// 40.
		if ((align & 32) != 32) {
			if ((align & 2) == 2 || (align & 64) == 64) y -= height / 2;
		} else {
			y -= height;
		}
		return y;
	}
	/**
	 * With flag 64, the font's baselines entry is used in place of half the line height.
	 */
	private static final int anchorPosition(int y, int align, int font) {
		if ((align & 64) == 64) {
			y -= baselines[font];
		} else {
			// Flags other than 64 go to alignY with the font's lineHeight, so flag 32 lifts y by a
			// whole line.
			y = alignY(y, lineHeight(font), align);
		}
		return y;
	}
	public void reset() {
		// Captured before animating is cleared below, so loop 0 starts only when the view was not
		// animating on entry.
		boolean wasAnimating = animating;
		parentScreen = new GameCanvasView(childDepth + 1);
		if (0 == 0) {
			if (!animating) {
				if (!focusLocked) {
					// With touch enabled, the non-animating branches leave the state unchanged.
					if (!GameController.isTouchEnabled()) {
						// State 21 needs menuDepth 1, a craft on the map screen and no pause;
						// confirmPending is cleared so it opens in its first stage.
						if (menuDepth == 1 && GameController.mapScreen.hasCraft && !Settings.paused) {
							confirmPending = false;
							changeState(21);
						} else {
							changeState(1);
						}
					}
				} else {
					if (!GameController.isTouchEnabled()) {
						changeState(10);
					}
				}
			} else {
				// State 23 when the save succeeded or touch is on, otherwise 33.
				changeState(Settings.saveOk || GameController.isTouchEnabled() ? 23 : 33);
				animating = false;
			}
		} else {
			changeState(1);
		}
		if (!wasAnimating && GameController.gameEffects.soundEnabled) {
			GameController.gameEffects.playLoop(0);
		}
	}
	private void processRelease() {
		// Callers activate or deactivate the item first, so this reads its new selected flag.
		boolean checked = menu.getItem(clipWidth).isSelected();
		// Only action -10 reacts here. Selecting it also starts loop 0.
		switch (menu.getItem(clipWidth).action) {
			case -10:
				GameController.gameEffects.setSoundEnabled(checked);
				if (checked) {
					GameController.gameEffects.playLoop(0);
				}
			break;
		}
	}
	private void handleActionRelease() {
		boolean checked = menu.getItem(cursor).isSelected();
		// Both flags are read before setSoundEnabled below so that the earlier state decides whether to
		// play.
		boolean wasTrackEnabled = GameController.gameEffects.trackEnabled;
		boolean wasSoundEnabled = GameController.gameEffects.soundEnabled;
		switch (menu.getItem(cursor).action) {
			case -6:
				GameController.gameEffects.setSoundEnabled(checked);
				if (!wasSoundEnabled && checked) {
					// trackEnabled is forced on only for the playOnce call, then restored, so the
					// preview sounds without changing the stored setting.
					if (!wasTrackEnabled) {
						GameController.gameEffects.trackEnabled = true;
					}
					GameController.gameEffects.playOnce(0);
					if (!wasTrackEnabled) {
						GameController.gameEffects.trackEnabled = false;
					}
				}
			break;
		}
	}
	/**
	 * Nothing happens until a menu exists.
	 */
	public void onPauseMenuKeyPressed(int code) {
		if (menu == null) {
			return;
		}
		switch (code) {
			case -7:
			case 0:
				// Back on page 0 returns the game to its previous state, page 6 sets
				// Settings.paused and advances the turn, and any other page goes to state 0.
				switch (clipY) {
					case 0: game.setState(Settings.getPrevState(game)); return;
					case 6:
						Settings.paused = true;
						game.advanceTurn();
						break;
					default: setState(0); return;
				}
			break;
			case -6:
			case -5:
			case 53:
				// A negative action runs one of four fixed commands and any other negative value
				// does nothing; a non-negative one goes to setState.
				if (menu.hasFocusable()) {
					int action = menu.getItem(cursor).action;
					if (action < 0) {
						switch (action) {
							case -4: GameController.releaseFramework(); return; // exit button
							case -3:
								Settings.paused = true;
								game.advanceTurn();
								return; // resume button
							case -2: game.setState(Settings.getPrevState(game)); return;
							case -1: resetState(); return; // back button
						}
						break;
					}
					setState(action);
					return;
				}
				// Without a focusable item, confirming only resets the state when demo and touch
				// are both enabled.
				if (Framework.demoEnabled && Framework.touchEnabled) {
					resetState();
					return;
				}
			break;
			case -4:
			case 54:
				// Right and left set or clear the item first so that handleActionRelease sees the
				// new value.
				menu.getItem(cursor).activate();
				handleActionRelease();
			return;
			case -3:
			case 52:
				menu.getItem(cursor).deactivate();
				handleActionRelease();
			return;
			case -2:
			case 56:
				// Down and up move the selection only on pages 0 to 3.
				switch (clipY) {
					case 0:
					case 1:
					case 2:
					case 3:
						cursor = menu.selectNext(cursor);
						return;
				}
			break;
			case -1:
			case 50:
				switch (clipY) {
					case 0:
					case 1:
					case 2:
					case 3:
						cursor = menu.selectPrevious(cursor);
						return;
				}
			break;
		}
	}
	private void handleStateEvent() {
		// Called for confirm keys; the colour screens 11 to 13 all return to state 10.
		switch (currentState) {
			case 11:
			case 12:
			case 13: changeState(10); break;
			case 14:
				// Save the chosen item and its price so that the buy confirmation in state 17
				// charges for this item even if shopTab changes later.
				itemIndex = Craft.levelTables[shopTab][clipWidth];
				savedItem = clipWidth;
				savedTab = shopTab;	
				pendingCost = Craft.defaultTable[Craft.levelTables[shopTab][clipWidth]];
				// An owned item goes to state 15, an affordable one (price <= money) to 17, and
				// anything else to 18.
				if (Settings.ownedItems[Craft.levelTables[shopTab][clipWidth]] == 1) {
					changeState(15);
				} else
				if (pendingCost <= Settings.money) {
					changeState(17);
				} else {
					changeState(18);
				}
			break;
			case 20:
				savedSlot = clipWidth;
				// cursor 0 is the NEW mode, which reads counts and keyCodesA; otherwise
				// charIndices and keyCodesB are read, each at slot clipWidth.
				if (cursor != 0) {
					levelId = charIndices[clipWidth];
					clipSize = Settings.keyCodesB[clipWidth];
				} else {
					levelId = counts[clipWidth];
					clipSize = Settings.keyCodesA[clipWidth];
				}
				changeState(10);
			break;
			default:
				if (menu.hasFocusable()) {
					switch (currentState) {
						case 10: savedIndexRaceMenu = clipWidth; break;
						case 1: savedIndexMain = clipWidth; break;
						case 2: savedIndexPlay = clipWidth; break;
						case 5: savedIndexOptions = clipWidth; break;
					}
					int action = menu.getItem(clipWidth).action;
					if (action >= 0) {
						changeState(action);
					} else {
						switch (action) {
							case -1:
								// A failure to open the link is ignored, and the framework release
								// is still attempted.
								try {
									GameController.openUrl(Framework.upsellUrl);
								} catch (Throwable th) {}
								try {
									GameController.releaseFramework();
								} catch (Exception e) {}
							break;
							case -2: GameController.releaseFramework(); break;
							case -3: GameController.setNextScreen(new GameController(2, false)); break;
							// Both sound commands set the flag before calling release.
							case -4: GameController.gameEffects.setSoundEnabled(true); release(); break;
							case -5: GameController.gameEffects.setSoundEnabled(false); release(); break;
							case -6: Settings.resetProgress(); Settings.saveProgress(); changeState(5); break; // reset to default button
							case -7: cursor = 0; menuDepth = 0; changeState(20); break; // NEW button
							case -8: cursor = 1; menuDepth = 0; changeState(20); break; // LOAD button 
							// Stage 7 goes to state 31; any other stage enters state 10 at
							// menuDepth 1.
							case -9: if (Settings.stage != 7) { menuDepth = 1; changeState(10); } else { changeState(31); } break;
							case -12:
								try {
									GameController.openUrl(Framework.demoUrl);
								} catch (Throwable th) {}
								GameController.releaseFramework();
								break;
						}
					}
				}
			break;
		}
	}
	public void update(int index, int elapsed) {
		if (menu == null) {
			return;
		}
		menu.updateScroll(elapsed);
		// The parent menu scrolls with the same elapsed time so both stay in step.
		if (parentScreen != null && parentScreen.menu != null) {
			parentScreen.menu.updateScroll(elapsed);
		}
		switch (currentState) {
			case 11:
			case 12:
			case 13:
				// previewFrame cycles 0..15, stepping once each time more than 100 ms has built
				// up.
				if ((previewTime += elapsed) > 100) { previewFrame = (previewFrame + 1) % 16; previewTime = 0; }
			break;
			case 19:
				// With 100 ms per call, pulseTimer reaches 300 on the third call and blinkOn
				// flips; blinkTimer counts to 2000 and then restarts at 0.
				if (!GameController.isTouchEnabled()) {
					pulseTimer += elapsed;
					if (pulseTimer > 250) { blinkOn = !blinkOn; pulseTimer = 0; }
					if (blinkTimer < 2000) {
						blinkTimer += elapsed;
					} else {
						blinkTimer = 0;
					}
				}
			break;
		}
		if (dirty) {
			// animStep rises before use, so with animBase 0 the indexes run 1 to 15 and then 16 %
			// 16 = 0; the loop body runs once per update.
			animStep++;
			for (int i = 0; i < 1; i++) {
				releaseSprite(i + (animBase + animStep) % 16, i);
				loadSprite(i + (animBase + animStep) % 16, 0);
			}
			if (animStep == 16) {
				dirty = false;
				animStep = 0;
			}
		}
		// Picks the two codes for setSoftkeys per state: 240 on screen 19 only when the upgrade is
		// unlocked, 19 on screen 5 only for an item with action 30, and screen 21 depending on
		// cursor and confirmPending.
		switch (currentState) {
			case 19:
				if (!GameController.isTouchEnabled()) {
					GameController.setSoftkeys(21, isUnlocked(cheatCount) ? 240 : -1);
				}
			break;
			case 14:
				if (!GameController.isTouchEnabled()) {
					GameController.setSoftkeys(21, 78);
				}
			break;
			case 17:
				if (!GameController.isTouchEnabled()) {
					GameController.setSoftkeys(21, 93);
				}
			break;
			case 11:
			case 12:
			case 13:
				GameController.setSoftkeys(-1, 38);
			break;
			case 9:
			case 18:
			case 15:
			case 8:
			case 24:
			case 25:
			case 3:
				GameController.setSoftkeys(21, -1);
			break;
			case 1:
			case 23:
				GameController.setSoftkeys(7, 19);
			break;
			case 34:
			case 32:
			case 33:
				GameController.setSoftkeys(7, 180);
			break;
			case 5:
				GameController.setSoftkeys(21, menu.getItem(clipWidth).action == 30 ? 19 : -1);
			break;
			case 31:
				GameController.setSoftkeys(-1, 180);
			break;
			case 21:
				if (cursor != 2) {
					if (confirmPending) {
						GameController.setSoftkeys(21, 180);
					} else {
						GameController.setSoftkeys(-1, 180);
					}
				} else {
					GameController.setSoftkeys(21, -1);
				}
			break;
			default: GameController.setSoftkeys(21, 19);
		}
	}
	public void onKeyPressed(int code) {
		if (menu == null) {
			return;
		}
		if (currentState == 9) {
			// the last seven key codes typed on this screen toggle the cheat mode
			GameController.keyBuffer = GameController.keyBuffer << 8 | (byte) code;
			GameController.keyBuffer &= 0xffffffffffffffL;
			if (GameController.keyBuffer == 14411536054958393L) {
				GameController.cheatMode = !GameController.cheatMode;
				GameController.keyBuffer = 0L;
			}
		}
		if (currentState == 1) {
			// a five-key sequence from keyMap toggles the cheat mode where allowed
			if (code == keyMap[cheatProgress]) {
				cheatProgress++;
				if (cheatProgress == 5) {
					if (Framework.cheatsEnabled) {
						GameController.cheatMode = !GameController.cheatMode;
					}
					cheatProgress = 0;
				}
			} else {
				cheatProgress = 0;
			}
		}
		// Labelled so the limited-mode loop for state 2 can leave the whole dispatch.
		keys: switch (code) {
			case -7:
			case 0:
				switch (currentState) {
					case 1:
						if (!GameController.isTouchEnabled()) {
							changeState(6);
							return;
						}
					break;
					case 2:
					case 3:
					case 5:
					case 8:
					case 9:
					case 24:
					case 25:
					case 26:
						changeState(1);
					return;
					case 6:
						if (!GameController.isTouchEnabled()) {
							changeState(1);
							return;
						}
					break;
					case 10:
						if (menuDepth != 1) {
							changeState(20);
							return;
						}
						changeState(2);
					return;
					case 14:
					case 19:
						if (!GameController.isTouchEnabled()) {
							changeState(10);
							return;
						}
					break;
					// These screens return to the state stored in clipY.
					case 15:
					case 17:
					case 18:
						changeState(clipY);
					return;
					case 20:
						changeState(2);
					return;
					case 21:
						if (clipY == 2) {
							changeState(clipY);
							return;
						}
						if (!confirmPending) {
							// A pending message is cleared by the first back press without leaving
							// the confirmation flow.
							if (message == null) {
								confirmPending = true;
								changeState(21);
								return;
							}
							message = null;
							return;
						}
						confirmPending = false;
						changeState(21);
					return;
					case 23:
					case 32:
					case 33:
					case 34:
						GameController.releaseFramework();
					return;
					case 30:
						changeState(5);
					return;
				}
			break;
			case -6:
			case -5:
			case 53:
				switch (currentState) {
					case 1:
					case 2:
					case 5:
					case 6:
					case 10:
					case 11:
					case 12:
					case 13:
					case 20:
					case 23:
					case 26:
					case 30:
						handleStateEvent();
					return;
					case 14:
						if (!GameController.isTouchEnabled()) {
							handleStateEvent();
							return;
						}
					break;
					case 17:
						// Uses the item and price captured when state 14 was confirmed, so money
						// 500 with cost 300 leaves 200, then saves and goes back to the shop.
						Settings.ownedItems[Craft.levelTables[savedTab][savedItem]] = 1;
						Settings.money -= pendingCost;
						Settings.saveProgress();
						changeState(14);
					return;
					case 19:
						if (!GameController.isTouchEnabled() && isUnlocked(cheatCount)) {
							blinkTimer = 0;
							blinkOn = true;
							int upgrade = cheatCount;
							if (isUnlocked(upgrade)) {
								// The upgrade's step drops by one and the cost at the new step
								// comes off upgradePoints; step 3 becomes 2 and
								// upgradeCosts[upgrade][2] is charged.
								int step = Settings.upgradeSteps[upgrade] - 1;
								Settings.upgradePoints -= upgradeCosts[upgrade][step];
								Settings.upgradeSteps[upgrade] = step;
								Settings.saveProgress();
							}
							changeState(19);
							return;
						}
					break;
					case 21:
						if (clipY != 2) {
							if (!confirmPending) {
								if (message == null) {
									// Outside menuDepth 1, confirming the first stage goes to the
									// main state instead of the confirmation stage.
									if (menuDepth != 1) {
										changeState(1);
										return;
									}
									confirmPending = true;
									changeState(21);
									return;
								}
								message = null;
								return;
							}
							// Once confirmed, stage 7 goes to state 31 and any other stage to
							// state 10.
							if (Settings.stage == 7) {
								changeState(31);
								return;
							}
							changeState(10);
							return;
						}
					break;
					case 31:
						changeState(2);
					return;
					case 32:
					case 34:
						if (!GameController.isTouchEnabled()) {
							changeState(1);
							return;
						}
					break;
					case 33:
						changeState(23);
					return;
				}
			break;
			case -4:
			case 54:
				switch (currentState) {
					case 3:
						changeState(8);
					return;
					case 5:
						if (showExtra) {
							menu.getItem(clipWidth).activate();
							processRelease();
							return;
						}
					break;
					case 8:
						changeState(24);
					return;
					case 11:
						// Indexes wrap, so with four colour pairs index 3 moves to 0 here and 0
						// moves to 3 on the left key.
						if (++redColor > colorPairs.length - 1) {
							redColor = 0;
						}
						switchPalette(0, redColor);
					return;
					case 12:
						if (++blueColor > colorPairs.length - 1) {
							blueColor = 0;
						}
						switchPalette(1, blueColor);
					return;
					case 13:
						if (++yellowColor > colorPairs.length - 1) {
							yellowColor = 0;
						}
						switchPalette(2, yellowColor);
					return;
					case 14:
						if (!GameController.isTouchEnabled() && shopTab < Craft.levelTables.length - 1) {
							shopTab++;
							changeState(14);
							return;
						}
					break;
					case 19:
						if (!GameController.isTouchEnabled() && cheatCount < 7) {
							cheatCount++;
							changeState(19);
							return;
						}
					break;
					case 20:
						if (!Framework.limitedMode) {
							int selection = clipWidth;
							// The highest slot is 3 in NEW mode and 2 in LOAD mode, and limited
							// mode blocks moving right.
							int last = cursor != 0 ? 2 : 3;
							if (selection < last) {
								clipWidth++;
								changeState(20);
								return;
							}
						}
					break;
					case 21:
						if (confirmPending && previewIndex < 7) {
							previewIndex++;
							// The parent view shows the preview again for the new page.
							parentScreen.showPreview(Settings.previewData, previewIndex, Settings.previewFrames[previewIndex], Settings.getText(144), previewIndex, true, false);
							return;
						}
					break;
					case 24:
						changeState(25);
					return;
				}
			break;
			case -3:
			case 52:
				switch (currentState) {
					case 5:
						if (showExtra) {
							menu.getItem(clipWidth).deactivate();
							processRelease();
							return;
						}
					break;
					case 8:
						changeState(3);
					return;
					case 11:
						if (--redColor < 0) {
							redColor = colorPairs.length - 1;
						}
						switchPalette(0, redColor);
					return;
					case 12:
						if (--blueColor < 0) {
							blueColor = colorPairs.length - 1;
						}
						switchPalette(1, blueColor);
					return;
					case 13:
						if (--yellowColor < 0) {
							yellowColor = colorPairs.length - 1;
						}
						switchPalette(2, yellowColor);
					return;
					case 14:
						if (!GameController.isTouchEnabled() && shopTab > 0) {
							shopTab--;
							changeState(14);
							return;
						}
					break;
					case 19:
						if (!GameController.isTouchEnabled() && cheatCount > 0) {
							cheatCount--;
							changeState(19);
							return;
						}
					break;
					case 20:
						if (clipWidth > 0) {
							clipWidth--;
							changeState(20);
							return;
						}
					break;
					case 21:
						if (confirmPending && previewIndex > 0) {
							previewIndex--;
							parentScreen.showPreview(Settings.previewData, previewIndex, Settings.previewFrames[previewIndex], Settings.getText(144), previewIndex, true, false);
							return;
						}
					break;
					case 24:
						changeState(8);
					return;
					case 25:
						changeState(24);
					return;
				}
			break;
			case -2:
			case 56:
				switch (currentState) {
					case 1:
					case 5:
					case 6:
					case 14:
					case 23:
					case 30:
						clipWidth = menu.selectNext(clipWidth);
					return;
					case 2:
						// In limited demo mode only indexes 0 and 3 can be reached; the break then
						// leaves the key dispatch.
						if (Framework.demoEnabled && Framework.limitedMode) {
							do {
								clipWidth = menu.selectNext(clipWidth);
							} while (clipWidth != 0 && clipWidth != 3);
							break;
						}
						clipWidth = menu.selectNext(clipWidth);
					return;
					case 10:
						if (Framework.demoEnabled && Framework.limitedMode) {
							break;
						}
						clipWidth = menu.selectNext(clipWidth);
					return;
					case 11:
						// Down cycles the colour screens 11, 12, 13 one way and up cycles them the
						// other way.
						changeState(12);
					return;
					case 13:
						changeState(11);
					return;
				}
			break;
			case -1:
			case 50:
				switch (currentState) {
					case 1:
					case 5:
					case 6:
					case 14:
					case 23:
					case 30:
						clipWidth = menu.selectPrevious(clipWidth);
					return;
					case 2:
						if (Framework.demoEnabled && Framework.limitedMode) {
							do {
								clipWidth = menu.selectPrevious(clipWidth);
								// Going up in limited demo mode stops at index 3 or leaves the
								// dispatch when index 0 is reached.
								if (clipWidth == 0) {
									break keys;
								}
							} while (clipWidth != 3);
							return;
						}
						clipWidth = menu.selectPrevious(clipWidth);
					return;
					case 10:
						// In limited demo mode up and down do nothing on screen 10.
						if (Framework.demoEnabled && Framework.limitedMode) {
							break;
						}
						clipWidth = menu.selectPrevious(clipWidth);
					return;
					case 11:
						changeState(13);
					return;
					case 12:
						changeState(11);
					return;
				}
			break;
			case 48:
				switch (currentState) {
					case 14:
						if (GameController.cheatMode) {
							// Key 48 is KEY_NUM0. It only adds money while cheat mode is on.
							Settings.money += 1000;
							return;
						}
					break;
				}
			break;
		}
	}
}
