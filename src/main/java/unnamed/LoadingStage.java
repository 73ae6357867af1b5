/*
 * Runs a loader that does one step per update call, with the mode choosing the work. Mode 0
 * prepares startup and queues a task chain ending in a mode 1 loader. Mode 1 sets up intro ids and
 * then either returns to the menu or becomes mode 2. Mode 2 builds the game and shows gameStage,
 * and mode 3 tears it down and returns to the menu. Each table row is {first id, count}. phase
 * picks the sub-task, stepIndex walks within it, and the counts feed drawProgress.
 */
package unnamed;

public final class LoadingStage implements Stage {
	private static final int[][] introRanges = new int[][]{
          {0, 4},
          {4, 4},
          {8, 4},
          {12, 4}
        };

	private static final int[][] startRanges = new int[][]{
          {148, 3},
          {179, 3}
        };

	private static final int[][] pageRanges = new int[][]{
          {133, 14}
        };

	private static final int[][] tailRanges = new int[][]{
          {32, 1}
        };

	private static final int[][] mainRanges = new int[][]{
          {16, 16},
          {174, 3},
          {152, 7},
          {160, 4},
          {129, 1},
          {58, 70},
          {177, 1},
          {182, 1}
        };

	/**
	 * Index into the current phase's table or item loop; it is reset to 0 whenever a phase
	 * finishes.
	 */
	private int stepIndex;
	private int phase;
	/**
	 * Steps from finished phases, added to stepIndex for the progress bar.
	 */
	private int completedSteps;
	private int mode = -1;
	private int totalSteps = 1;

	private boolean isEarlyMode() {
		if ((mode == 0) || (mode == 1)) {
			return true;
		}

		return false;
	}

	public LoadingStage(int mode) {
		this.mode = mode;
	}

	/**
	 * Resets the counters and sizes totalSteps to the steps update will count: mode 0 gives 2 + 5
	 * = 7, and modes 2 and 3 give 21 + 1 + 8 + 1 = 31.
	 */
	public final void start() {
		stepIndex = 0;
		phase = 0;
		completedSteps = 0;

		showProgress();

		switch(mode) {
		case 0:
			totalSteps = startRanges.length + 5;
		break;
		case 1:
			totalSteps = introRanges.length + 2;

			// One extra step for when phase 2 clears the page range instead of switching to mode
			// 2.
			if (!Navigator.isReady()) {
				totalSteps += pageRanges.length;
			}
		break;
		case 2:
			totalSteps = 21 + pageRanges.length + mainRanges.length + tailRanges.length;
		break;
		case 3:
			totalSteps = mainRanges.length + tailRanges.length + 21 + pageRanges.length;
		break;
		}

		Screen.flush();
	}

	private void showProgress() {
		if (isEarlyMode()) {
			Navigator.setSelection(-1, -1);
		} else if (mode == 2) {
			Navigator.setSelection(21, -1);
		} else {
			Navigator.setSelection(-1, -1);
		}
	}

	public final void stop() {
		Config.active = false;
	}
	
	public final void onResume() {
	}

	public final void update(int dt, int time) {
		showProgress();

		switch (mode) {
		case 0:
			switch (phase) {
			case 0:
				phase++;
			break;
			case 1:
				phase++;
			break;
			case 2:
				loadRange(startRanges[stepIndex]);

				stepIndex++;

				if (stepIndex == startRanges.length) {
					completedSteps += stepIndex;

					stepIndex = 0;
					phase++;
				}
			break;
			case 3:
				ItemStore.addItem(19);
				phase++;
			break;
			case 4:
				Screen.load(130);
				Screen.load(131);
				phase++;
			break;
			case 5:
				// Phase is not advanced here, so this repeats on every later update call.
				Navigator.pendingTask = new Task(130).withTimeout(2000).withPriority(0).then(new Task(131).withPriority(0).withTimeout(2000).then(new LoadingStage(1)));
				Navigator.show(Navigator.menuStage);
			break;
			}
		break;
		case 1:
			switch (phase) {
			case 0:
				Screen.unload(130);
				Screen.unload(131);
				phase++;
			break;
			case 1:
				setRange(introRanges[stepIndex], 0);

				stepIndex++;

				if (stepIndex == introRanges.length) {
					completedSteps += stepIndex;

					stepIndex = 0;
					phase++;
				}
			break;
			case 2:
				// Reuses this object as mode 2; start resets stepIndex, phase and completedSteps.
				if (Navigator.isReady()) {
					stop();

					mode = 2;
					start();
				} else {
					loadRange(pageRanges[stepIndex]);

					stepIndex++;

					if (stepIndex == pageRanges.length) {
						Navigator.show(Navigator.menuStage);
					}
				}
			break;
			}
		break;
		case 2:
			switch (phase) {
			case 0:
				unloadRange(pageRanges[stepIndex]);

				stepIndex++;

				if (stepIndex == pageRanges.length) {
					completedSteps += stepIndex;

					stepIndex = 0;
					phase++;
				}
			break;
			case 1:
				loadRange(tailRanges[stepIndex]);

				stepIndex++;

				if (stepIndex == tailRanges.length) {
					completedSteps += stepIndex;

					stepIndex = 0;
					phase++;
				}
			break;
			case 2:
				ItemStore.addItem(stepIndex);

				stepIndex++;

				// 21 is the fixed item count for this phase, matching the 21 in totalSteps.
				if (stepIndex == 21) {
					completedSteps += stepIndex;

					stepIndex = 0;
					phase++;
				}
			break;
			case 3:
				loadRange(mainRanges[stepIndex]);

				stepIndex++;

				if (stepIndex == mainRanges.length) {
					Navigator.gameStage.setBounds(Navigator.menuStage.viewX, Navigator.menuStage.viewY, Navigator.menuStage.viewWidth, Navigator.menuStage.viewHeight);
					Navigator.show(Navigator.gameStage);
				}
			break;
			}
		break;
		case 3:
			switch (phase) {
			case 0:
				unloadRange(mainRanges[stepIndex]);

				stepIndex++;

				if (stepIndex == mainRanges.length) {
					completedSteps += stepIndex;

					stepIndex = 0;
					phase++;
				}
			break;
			case 1:
				unloadRange(tailRanges[stepIndex]);

				stepIndex++;

				if (stepIndex == tailRanges.length) {
					completedSteps += stepIndex;

					stepIndex = 0;
					phase++;
				}
			break;
			case 2:
				// Item 19, added in mode 0, is kept while items 0 to 20 are removed.
				if (stepIndex != 19) {
					ItemStore.removeItem(stepIndex);
				}

				stepIndex++;

				if (stepIndex == 21) {
					completedSteps += stepIndex;

					stepIndex = 0;
					phase++;
				}
			break;
			case 3:
				loadRange(pageRanges[stepIndex]);

				stepIndex++;

				if (stepIndex == pageRanges.length) {
					System.gc();
					Navigator.show(Navigator.menuStage);
				}
			break;
			}
		break;
		}
	}

	/**
	 * Calls Screen.setState on ids range[0] through range[0] + range[1] - 1, so {133, 14} covers
	 * 133 to 146.
	 */
	private static void setRange(int[] range, int level) {
		for (int i = 0; i < range[1]; i++) {
			Screen.setState(range[0] + i, level);
		}
	}

	private final void loadRange(int[] range) {
		setRange(range, -1);
	}

	/**
	 * Unloads every id in the range, then requests garbage collection once for the whole range.
	 */
	private static void unloadRange(int[] range) {
		for (int i = 0; i < range[1]; i++) {
			Screen.unload(range[0] + i);
		}

		System.gc();
	}

	public final void drawProgress(Screen screen) {
		screen.paintMode = 1;
		screen.color = 0;

		screen.fillRect(0, 0, Display.getWidth(), Display.getHeight());

		int progress;
		
		switch(this.mode) {
		case 0:
			// Mode 0 counts phase plus stepIndex, mode 1 adds completedSteps, and modes 2 and 3
			// use stepIndex plus completedSteps.
			progress = phase + stepIndex;
			break;
		case 1:
			progress = phase + stepIndex + completedSteps;
			break;
		default:
			progress = stepIndex + completedSteps;
			break;
		}

		int screenWidth = Display.getWidth();
		int barX = screenWidth >> 2;
		int barY = Display.getHeight() >> 1;
		int barHeight = barY >> 3;
		int barWidth = screenWidth - barX - barX;

		screen.color = 0x747283;
		screen.paintMode = 2;

		screen.fillRect(barX, barY, barWidth, barHeight);
		screen.paintMode = 1;
		// The fill is inset 2 pixels inside the frame. On a 240 by 320 display the frame is 120 by
		// 20 at (60, 160), so progress 10 of 31 fills 10 * 116 / 31 = 37 pixels.
		screen.fillBar(barX + 2, barY + 2, progress * (barWidth - 2 - 2) / totalSteps, barHeight - 2 - 2);
	}

	public final void handleKey(int keyCode) {
		switch(keyCode) {
		// Key -7 or 0 aborts mode 2: the menu stage is reset and this loader restarts as mode 3.
		// Modes 0 and 1 ignore the key.
		case -7:
		case 0:
			if(isEarlyMode()) {
				return;
			}
			else if(mode == 2) {
				Navigator.menuStage.reset();

				stop();

				mode = 3;
				start();
			}
			break;
		}
	}

	public final void onEvent(int key) {
	}
}
