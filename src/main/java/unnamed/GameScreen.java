package unnamed;

/**
 * A screen that GameContext shows: it is told when it is shown or hidden, stepped each frame,
 * sent key presses and releases, drawn, and told when the application pauses.
 */
public interface GameScreen {
    void onShow();

    void onHide();

    /** Steps the screen: the frame time and the milliseconds since the last step. */
    void update(int frameTime, int delta);

    /** A key press, as a key code. */
    void keyPressed(int keyCode);

    /** A key release, as a key code. */
    void keyReleased(int keyCode);

    void paint(Painter g);

    /** The application pauses. */
    void pause();
}
