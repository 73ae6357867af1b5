package unnamed;

import vallevel.Framework;

/**
 * A centered {@link AnimFrame} animation that auto-advances each tick until
 * a threshold is reached, then switches to a new {@link GameScreen}.
 *
 */
public final class SplashScreen implements GameScreen {
	/** The animation resource renderer. */
	private AnimFrame renderer;

	/** Animation index within the renderer. */
	private int rendererIndex;

	/** Last frame index of the animation. */
	private int maxFrames;

	/** Optional centred image ID drawn before the animation. */
	private int iconId = -1;

	/** Optional solid background fill colour. */
	private int bgColor = -1;

	/** Sound effect ID played when triggered. */
	private int actionId = -1;

	/** Accumulated time threshold before transitioning. */
	private int threshold = -1;

	/** Accumulated tick time, also used as the displayed frame. */
	private int accumulated = 0;

	/** Target screen to transition to after the threshold is reached. */
	private GameScreen callback;

	/**
	 * Ends on the animation's last frame, and the screen switches only once accumulated goes
	 * beyond it.
	 */
	public SplashScreen(final AnimFrame anim, final int frameIndex) {
		this.renderer = anim;
		this.rendererIndex = frameIndex;
		// Both start at the last frame index; setThreshold changes only the threshold, so frames
		// still stop at maxFrames.
		maxFrames = threshold = anim.getFrameCount(frameIndex) - 1;
	}

	public SplashScreen(final int image) {
		this.iconId = image;
	}

	public final SplashScreen setBackgroundColor(final int c) {
		bgColor = c;
		return this;
	}

	public final SplashScreen setActionId(final int soundId) {
		actionId = soundId;
		return this;
	}

	public final SplashScreen setThreshold(final int t) {
		accumulated = 0;
		threshold = t;
		return this;
	}

	public final SplashScreen setCallback(final GameScreen next) {
		callback = next;
		return this;
	}

	@Override
	public final void onHide() {}

	@Override
	public final void keyPressed(int index) {}

	@Override
	public final void keyReleased(int index) {}

	@Override
	public final void onShow() {
		GameContext.setLabels(-1, -1);

		if (actionId >= 0 && GameContext.sound.soundEnabled) {
			SoundManager.playMusic(actionId, false);
		}
	}

	@Override
	public final void pause() {}

	@Override
	public final void update(int key, int dt) {
		// Cap the tick delta at 100 ms.
		if (dt > 100) {
			dt = 100;
		}

		// The check runs before the add, so the switch happens one tick after the threshold is
		// passed.
		if (accumulated > threshold) {
			GameContext.setNextScreen(callback);
		}

		accumulated += dt;
	}

	@Override
	public final void paint(final Painter g) {
		final int w = Screen.getScreenWidth();
		final int h = Screen.getScreenHeight();

		if (bgColor >= 0) {
			g.fillColor = bgColor;
			g.fillMode = 1;
			g.drawBox(0, 0, w, h);
		}

		final int cx = w >> 1;
		final int cy = h >> 1;

		if (iconId >= 0) {
			if (Framework.demoEnabled) {
				g.drawFrame(iconId, cx, cy, 3);

				if (iconId == 160) {
					g.color = 16777215;
					g.drawString(StringTable.getString(279), cx, cy + (cy >> 2), 17);
				}
			} else {
				g.drawFrame(iconId, cx, cy, 3);
			}
		}

		if (this.renderer != null) {
			// Accumulated time is used directly as the frame index and held on the last frame once
			// it goes past.
			this.renderer.draw(g, rendererIndex, accumulated > maxFrames ? maxFrames : accumulated, cx, cy, 0);
		}
	}
}
