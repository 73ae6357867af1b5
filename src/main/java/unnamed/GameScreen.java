package unnamed;

/**
 * A screen that GameContext shows: it is told when it is shown or hidden, stepped each frame,
 * sent key presses and releases, drawn, and told when the application pauses.
 */
public interface GameScreen {
    void onShow();

    void onHide();

    /** Steps the screen: the frame time and the milliseconds since the last step. */
    void setItemIndex(int frameTime, int delta);

    /** A key press, as a key code. */
    void handleCommand(int keyCode);

    /** A key release, as a key code. */
    void setSelectedIndexUnused(int keyCode);

    void paint(FontUtil g);

    /** The application pauses. */
    void tick();
}
