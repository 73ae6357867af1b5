/*
 * Measures time in frame-clock milliseconds from GameContext.getFrameTime, keeping a total across
 * start and stop pairs.
 */
package unnamed;

public final class Stopwatch {
    public boolean running;
    private long accumulatedTime;
    private long startTime;

    public Stopwatch() {
        startTime = GameContext.getFrameTime();
    }

    public final void setElapsed(long millis) {
        accumulatedTime = millis;
        startTime = GameContext.getFrameTime();
    }

    public final int getElapsed() {
        if (!running) {
            return (int) accumulatedTime;
        }
        // While running, the time since the last start or setElapsed is added to the stored total;
        // stop folds that time into the total.
        return ((int) accumulatedTime) + (int) (GameContext.getFrameTime() - startTime);
    }

    public final void start() {
        if (!running) {
            startTime = GameContext.getFrameTime();
            running = true;
        }
    }

    public final void stop() {
        if (running) {
            accumulatedTime = getElapsed();
            running = false;
        }
    }
}
