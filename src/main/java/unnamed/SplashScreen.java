package unnamed;

import vallevel.Framework;

/**
 * A centered {@link AnimFrame} animation that auto-advances each tick until
 * a threshold is reached, then switches to a new {@link GameScreen}.
 *
 */
public final class SplashScreen implements GameScreen {
	/** The animation drawn centred. */
	private AnimFrame animation;

	/** Index of the animation to play. */
	private int animIndex;

	/** Last time of the animation, in ms. */
	private int lastTime;

	/** Optional centred image ID drawn before the animation. */
	private int iconId = -1;

	/** Optional solid background fill colour. */
	private int bgColor = -1;

	/** Sound effect ID played when triggered. */
	private int soundId = -1;

	/** Accumulated time threshold before transitioning. */
	private int threshold = -1;

	/** Accumulated tick time, also used as the animation time. */
	private int accumulated = 0;

	/** Target screen to transition to after the threshold is reached. */
	private GameScreen nextScreen;

	/**
	 * Ends at the animation's last time, and the screen switches only once accumulated goes
	 * beyond it.
	 */
	public SplashScreen(final AnimFrame anim, final int animIndex) {
		this.animation = anim;
		this.animIndex = animIndex;
		// Both start at the last time; setThreshold changes only the threshold, so the animation
		// still stops at lastTime.
		lastTime = threshold = anim.getDuration(animIndex) - 1;
	}

	public SplashScreen(final int image) {
		this.iconId = image;
	}

	public final SplashScreen setBackgroundColor(final int color) {
		bgColor = color;
		return this;
	}

	public final SplashScreen setSoundId(final int soundId) {
		this.soundId = soundId;
		return this;
	}

	public final SplashScreen setThreshold(final int threshold) {
		accumulated = 0;
		this.threshold = threshold;
		return this;
	}

	public final SplashScreen setNext(final GameScreen next) {
		nextScreen = next;
		return this;
	}

	@Override
	public final void onHide() {}

	@Override
	public final void keyPressed(int keyCode) {}

	@Override
	public final void keyReleased(int keyCode) {}

	@Override
	public final void onShow() {
		GameContext.setLabels(-1, -1);

		if (soundId >= 0 && GameContext.sound.soundEnabled) {
			SoundManager.playMusic(soundId, false);
		}
	}

	@Override
	public final void pause() {}

	@Override
	public final void update(int frameTime, int delta) {
		// Cap the tick delta at 100 ms.
		if (delta > 100) {
			delta = 100;
		}

		// The check runs before the add, so the switch happens one tick after the threshold is
		// passed.
		if (accumulated > threshold) {
			GameContext.setNextScreen(nextScreen);
		}

		accumulated += delta;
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

		if (this.animation != null) {
			// Accumulated time is used directly as the animation time and held at lastTime once
			// it goes past.
			this.animation.draw(g, animIndex, accumulated > lastTime ? lastTime : accumulated, cx, cy, 0);
		}
	}
}
