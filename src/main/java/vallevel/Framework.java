/*
 * Drives the game as a MIDP application. The constructor builds the display, canvas, resources and
 * engine; the first startApp reads the descriptor properties and, unless the locale property is
 * "multi", starts the game thread through startGame. That thread initializes the engine and then
 * loops: runFrame steps the engine under the canvas lock and the thread waits on threadLock for
 * the delay the step returns. Pausing records when the pause began and resuming shifts
 * gameStartTime by its length, so game time excludes pauses; wakeThread and terminate notify
 * threadLock to end a wait early.
 */
package vallevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MenuCanvas;
import unnamed.Painter;
import unnamed.SoundManager;
import unnamed.GameContext;
import unnamed.Resources;
import unnamed.Screen;

public final class Framework extends MIDlet implements Runnable {
    public static boolean singleLocale = true;
    public static String chosenLocale = null;
    public static int localeIndex = 0;
    public static boolean softkeyReversed = false;
    public static boolean upsellEnabled = false;
    public static String upsellUrl = null;
    public static boolean demoEnabled = false;
    public static String demoUrl = null;
    public static boolean demoLevels = false;
    public static boolean demoDurationSet = false;
    public static int demoDuration = 0;
    public static int frameRate;
    public static long startTime;
    public static boolean debugMode = false;
    public static boolean testMode = false;
    public static boolean cheatEnabled = false;
    public static Framework instance;
    public static Display display;
    public static MenuCanvas gameCanvas;
    private static boolean ready;
    public static Screen gameEngine;
    private static boolean keepRunning = true;
    /**
     * Set once the thread has been woken, so wakeThread notifies at most once until the flag is
     * cleared; volatile because both the game thread and lifecycle calls read and write it.
     */
    private static volatile boolean notified;
    private static boolean destroying;
    /**
     * -1 until the first startApp; elapsed time is measured from here.
     */
    private long gameStartTime;
    /**
     * 0 while running; any other value makes run() skip frames and wait.
     */
    private long pauseStartTime;
    /* elapsed milliseconds */
    private int elapsedMs;
    private static int appState;
    private static final int APP_LOADED = 0;
    private static final int APP_PAUSED = 1;
    private static final int APP_ACTIVE = 2;
    private static final int APP_DESTROYED = 3;
    /**
     * The game thread waits on threadLock; stateLock serializes pauseGame.
     */
    private static final Object threadLock;
    private static final Object stateLock;
    public static int notifyActions = 10;

    /**
     * notified is set before notify so repeated calls do nothing until runFrame or startApp clears
     * it; no wake-up is sent once destruction has begun.
     */
    private static void wakeThread() {
        if (notified || destroying) {
            return;
        }
        notified = true;
        synchronized (threadLock) {
            threadLock.notify();
        }
    }

    /**
     * terminate runs first because notifyDestroyed does not make the platform call destroyApp.
     */
    public static void quit() {
        Framework.terminate();
        Framework.instance.notifyDestroyed();
    }

    public static void yieldThread() {
        Thread.yield();
    }

    /**
     * ready stays false so dispatchEvent drops events until run() has finished onInit.
     */
    public Framework() {
        gameStartTime = -1L;
        pauseStartTime = 0L;

        Framework.yieldThread();
        Framework.instance = this;
        Framework.display = Display.getDisplay(Framework.instance);
        Framework.ready = false;

        Framework.yieldThread();
        Framework.gameCanvas = new MenuCanvas();

        Framework.yieldThread();
        Framework.gameCanvas.framework = Framework.instance;

        Framework.yieldThread();
        Framework.appState = APP_LOADED;

        Framework.yieldThread();
        Resources.init(Framework.instance);

        Framework.yieldThread();
        Framework.gameEngine = new GameContext();

        Framework.yieldThread();
    }

    /**
     * A locale in chosenLocale takes precedence over the one Resources reports, and it is set
     * before the thread starts.
     */
    public static void startGame() {
        if (Framework.chosenLocale != null) {
            Resources.setLocale(Framework.chosenLocale);
        } else {
            Resources.setLocale(Resources.getLocale());
        }
        new Thread(Framework.instance).start();
    }

    public static void dispatchEvent(final Painter painter) {
        if (Framework.ready) {
            Framework.gameEngine.handleEvent(painter);
        }
    }

    public final void startApp() throws MIDletStateChangeException {
        // The first call only reads properties; later calls act only when resuming from
        // APP_PAUSED, and an active or destroyed app is left alone.
        if (APP_LOADED == Framework.appState) {
            initFromAppProperties();
        } else if (APP_PAUSED == Framework.appState) {
            Framework.appState = APP_ACTIVE;
            if (Framework.gameEngine != null) {
                Framework.gameEngine.resume();
            }
            // Moves the start time forward by the pause length: paused at 10000 ms and resumed at
            // 13000 ms, gameStartTime grows by 3000 and elapsed time continues from where it
            // stopped.
            gameStartTime += (int) (System.currentTimeMillis() - pauseStartTime);
            // Cleared before waking the thread, since a nonzero pauseStartTime would send it
            // straight back into an indefinite wait.
            pauseStartTime = 0L;
            notified = false;
            wakeThread();
        }
    }

    private final void initFromAppProperties() {
        String softkey = null;
        String upsell = null;
        String locale = null;
        String demo = null;
        String value = null;
        Framework.yieldThread();
        Framework.appState = Framework.APP_ACTIVE;
        gameStartTime = System.currentTimeMillis();
        Framework.display.setCurrent(Framework.gameCanvas);
        Framework.yieldThread();
        if ((softkey = this.getAppProperty("Glu-Softkey-Reverse")) != null &&
                softkey.equals("true")) {
            softkeyReversed = true;
        } else {
            softkeyReversed = false;
        }
        // An upsell needs the flag, compared untrimmed, and a URL; a flag without a URL leaves it
        // off.
        if ((upsell = this.getAppProperty("Glu-Upsell-Enabled")) != null &&
                upsell.equals("true")) {
            upsellUrl = this.getAppProperty("Glu-Upsell-URL");
            if (upsellUrl != null) {
                upsellEnabled = true;
            }
        }
        // With "multi" the game thread is not started here.
        if ((locale = this.getAppProperty("Glu-Locale")) != null &&
                locale.trim().equals("multi")) {
            singleLocale = false;
            gameCanvas.refresh();
        } else {
            singleLocale = true;
            Framework.startGame();
        }
        if ((demo = this.getAppProperty("Glu-Demo-Enabled")) != null &&
                demo.trim().equals("true")) {
            demoUrl = this.getAppProperty("Glu-Demo-URL");
            if (demoUrl != null) {
                demoEnabled = true;
            }
        }
        if ((value = this.getAppProperty("ms-demoLevels")) != null &&
                value.trim().equals("true")) {
            if (demoEnabled) {
                demoLevels = true;
            }
        }
        // The duration is parsed even when the demo is off; zero or negative values become 60.
        if ((value = this.getAppProperty("ms-demoDuration")) != null) {
            if (demoEnabled) {
                demoDurationSet = true;
            }
            demoDuration = Integer.parseInt(value.trim());
            if (demoDuration <= 0) {
                demoDuration = 60;
            }
        }
        // A demo with neither limit configured defaults to the level limit.
        if (demoEnabled && !demoLevels && !demoDurationSet) {
            demoLevels = true;
        }
        if ((value = this.getAppProperty("Glu-Cheat-Enabled")) != null &&
                value.trim().equals("true")) {
            cheatEnabled = true;
        }
    }

    /**
     * Only an active app is paused: sound is released, the engine paused, and the pause start
     * recorded for startApp to subtract later.
     */
    public final void pauseGame(final boolean b) {
        synchronized (Framework.stateLock) {
            if (Framework.APP_ACTIVE == Framework.appState) {
                notified = false;
                SoundManager.release();
                if (Framework.gameEngine != null) {
                    Framework.gameEngine.pause();
                }
                pauseStartTime = System.currentTimeMillis();
                Framework.appState = Framework.APP_PAUSED;
            }
        }
    }

    public final void pauseApp() {
        pauseGame(true);
    }

    /**
     * Idempotent: only the first call changes state. Clearing keepRunning makes the game thread
     * leave its loop after the current frame, or at once when it waits while paused.
     */
    private static void terminate() {
        // Locks the canvas, the same lock runFrame holds around each engine step, so termination
        // never lands in the middle of a step.
        synchronized (Framework.gameCanvas) {
            if (Framework.APP_DESTROYED != Framework.appState) {
                destroying = true;
                Framework.keepRunning = false;
                Framework.appState = Framework.APP_DESTROYED;
                synchronized (Framework.threadLock) {
                    Framework.threadLock.notify();
                }
            }
        }
    }

    public final void destroyApp(final boolean b) throws MIDletStateChangeException {
        terminate();
    }

    public final void run() {
        try {
            Framework.yieldThread();
            Framework.yieldThread();
            SoundManager.playIfSingle();
            Framework.yieldThread();
            Framework.gameEngine.onInit();
            Framework.yieldThread();
            // From here dispatchEvent forwards events to the engine.
            Framework.ready = true;
            while (true) {
                try {
                    int delay;
                    // While paused no frame runs and the thread waits until woken.
                    if (0L == pauseStartTime) {
                        delay = runFrame(elapsedTime());
                    } else {
                        delay = Integer.MAX_VALUE;
                    }
                    // Checked after the frame, so a terminate during the step ends the loop
                    // without waiting.
                    if (!keepRunning) {
                        break;
                    } else if (!notified && delay > -1) {
                        // Integer.MAX_VALUE waits until woken up
                        if (0 == delay) {
                            // Object.wait(0) waits without a time limit, so a requested 0 ms
                            // becomes 1 ms.
                            delay = 1;
                        } else if (Integer.MAX_VALUE == delay) {
                            delay = 0;
                        }
                        synchronized (Framework.threadLock) {
                            Framework.threadLock.wait(delay);
                        }
                    } else {
                        // Reached when a wake-up already arrived or the delay is negative: the
                        // next frame runs without waiting.
                        Framework.yieldThread();
                    }
                } catch (Throwable e) {
                    // Any error in a frame or wait ends the game thread.
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one engine step with time milliseconds since start and returns how long to sleep before
     * the next one.
     */
    private int runFrame(final int time) {
        // Cleared before the step so a wakeThread call during the step sets it again and the loop
        // skips its wait instead of missing the wake-up.
        notified = false;
        int update;
        synchronized (Framework.gameCanvas) {
            update = Framework.gameEngine.step(time);
        }
        // No repaint once termination has begun.
        if (!destroying) {
            Framework.gameCanvas.refresh();
        }
        if (Integer.MAX_VALUE != update) {
            // Subtracts the time the step and repaint took: a requested 50 ms after a 20 ms frame
            // leaves 30, and after a 70 ms frame clamps to 0.
            update -= elapsedTime() - time;
            if (update < 0) {
                update = 0;
            }
            notified = (update <= -1);
        }
        return update;
    }

    private int elapsedTime() {
        // Also stored in elapsedMs; the int cast holds about 24 days of milliseconds.
        return this.elapsedMs = (int) (System.currentTimeMillis() - this.gameStartTime);
    }

    static {
        Framework.display = null;
        Framework.ready = false;
        Framework.gameEngine = null;
        Framework.notified = false;
        Framework.destroying = false;
        threadLock = new Object();
        stateLock = new Object();
    }
}
