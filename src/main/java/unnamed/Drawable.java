package unnamed;

/**
 * Screen contract: drawn and updated each frame, shown or hidden, and sent keys.
 */
public interface Drawable {
    /**
     * Draws the target using the specified graphics context.
     */
    void draw(Painter drawContext);

    /**
     * Updates the state of the target.
     */
    void update(int tick, int elapsed);
    
    void onHide();
    
    void reset();

    void onShow();
    
    void onKeyPressed(int key);
    
    void onKeyReleased(int key);
}
