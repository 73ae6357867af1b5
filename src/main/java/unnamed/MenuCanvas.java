/*
 * Full-screen canvas that first runs a locale picker and then hands drawing and keys to the game.
 * While Framework.singleLocale is false, paint draws a scrolling list of locale names from
 * Resources, and keyPressed moves Framework.localeIndex. Choosing a row stores its key in
 * Framework.chosenLocale, sets singleLocale and calls Framework.startGame. From then on, paint
 * attaches its Painter to the Graphics and calls Framework.dispatchEvent, and key presses and
 * releases go to Framework.gameEngine. showNotify and hideNotify call framework methods chosen by
 * Framework.notifyActions, so the framework field must be set whenever those bits are set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

import vallevel.Framework;

public final class MenuCanvas extends Canvas {
    public int width, height;
    public Framework framework;

    public int firstVisible = 0;
    public int visibleRows = 0;
    public int fontHeight = 0;
    public int topY = 0;
    public int maxLabelWidth = 0;
    public int listHeight = 0;
    /**
     * Null until the first picker paint, which fills it and computes the layout fields above; the
     * null check limits that work to one time.
     */
    public String[] localeKeys = null;
    public int localeCount = 0;
    private Painter painter = new Painter();

    public MenuCanvas() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    /**
     * Repaints synchronously; any Throwable from either call is dropped.
     */
    public final void refresh() {
        try {
            repaint();
            serviceRepaints();
        } catch (Throwable ignored) {
        }
    }

    public final synchronized void paint(Graphics g) {
        try {
            if (!Framework.singleLocale) {
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                g.setColor(0xFFFFFF);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                if (localeKeys == null) {
                    localeKeys = Resources.getLocaleKeys();
                    localeCount = localeKeys.length;
                    fontHeight = g.getFont().getHeight();
                    // Rows are fontHeight + 4 high, and 12 pixels are kept free for the scroll
                    // arrows. With height 320 and fontHeight 16, (320 - 12) / 20 gives 15 rows,
                    // and with 20 locales topY is (320 - 300) / 2 = 10.
                    visibleRows = Math.min(localeCount, (height - 12) / (fontHeight + 4));
                    topY = (height - visibleRows * (fontHeight + 4)) >> 1;
                    for (int i = 0; i < localeCount; i++) {
                        maxLabelWidth = Math.max(maxLabelWidth, g.getFont().stringWidth(Resources.getLocaleName(localeKeys[i])));
                    }
                    maxLabelWidth += 4;
                    maxLabelWidth = Math.min(maxLabelWidth, width);
                    listHeight = visibleRows * (fontHeight + 4);
                }

                // Scrolls so the selected row, localeIndex, is never below the last visible row.
                firstVisible = Math.max(0, Framework.localeIndex - visibleRows + 1);

                // Up and down arrows, 6 pixels wide, appear just above and below the list only
                // when some locales do not fit.
                if (visibleRows < localeCount) {
                    g.fillTriangle(width >> 1, topY - 6, (width - 6) >> 1, topY - 2, (width + 6) >> 1, topY - 2);
                    g.fillTriangle(width >> 1, topY + listHeight + 6, (width - 6) >> 1, topY + listHeight + 2, (width + 6) >> 1, topY + listHeight + 2);
                }

                int row = firstVisible;
                int y = topY + 2;
                while (row < firstVisible + visibleRows && row < localeCount) {
                    // The selected row gets a red bar, maxLabelWidth wide, centred behind its
                    // white text.
                    if (row == Framework.localeIndex) {
                        g.setColor(0xFF0000);
                        g.fillRect((width - maxLabelWidth) / 2, y - 2, maxLabelWidth, fontHeight + 4);
                        g.setColor(0xFFFFFF);
                    }
                    g.drawString(Resources.getLocaleName(localeKeys[row]), width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                    row++;
                    y += fontHeight + 4;
                }
            } else {
                painter.attach(g);
                Framework.dispatchEvent(painter);
            }
        } catch (Throwable ignored) {
        }
    }

    public final void keyPressed(int keyCode) {
        // Swap the two soft key codes
        if (Framework.softkeyReversed) {
            if (keyCode == 7 || keyCode == -7) {
                keyCode = 6;
            } else if (keyCode == 6 || keyCode == -6) {
                keyCode = 7;
            }
        }

        if (!Framework.singleLocale) {
            // Up moves localeIndex back and down moves it forward, and each wraps around at the
            // ends of the list.
            if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP || keyCode == -1) {
                Framework.localeIndex--;
                if (Framework.localeIndex < 0) {
                    Framework.localeIndex = localeCount - 1;
                }
            } else if (keyCode == Canvas.KEY_NUM8 || keyCode == 2 || keyCode == -2) {
                Framework.localeIndex++;
                if (Framework.localeIndex >= localeCount) {
                    Framework.localeIndex = 0;
                }
            } else if (keyCode == Canvas.KEY_NUM5 || keyCode == 5 || keyCode == -5 || keyCode == 6 || keyCode == -6) {
                // Relies on localeKeys having been filled by an earlier picker paint.
                Framework.chosenLocale = localeKeys[Framework.localeIndex];
                Framework.singleLocale = true;
                Framework.startGame();
            }
            // No lock is held here: serviceRepaints waits for paint, which takes this canvas's lock.
            repaint();
            serviceRepaints();
        } else {
            // The lock keeps the press apart from the game thread's frame (Framework.runFrame).
            synchronized (this) {
                Framework.gameEngine.press(keyCode);
            }
        }
    }

    /**
     * Releases are ignored while the picker is showing.
     */
    public final synchronized void keyReleased(int keyCode) {
        if (Framework.softkeyReversed) {
            if (keyCode == 7 || keyCode == -7) {
                keyCode = 6;
            } else if (keyCode == 6 || keyCode == -6) {
                keyCode = 7;
            }
        }

        if (!Framework.singleLocale) return;
        Framework.gameEngine.release(keyCode);
    }

    public final synchronized void keyRepeated(int keyCode) {
    }

    /**
     * Only stores the new size; the picker layout computed on the first paint is not recomputed.
     */
    public final synchronized void sizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Picks up any size change that happened while the canvas was hidden.
     */
    public final void showNotify() {
        int currentWidth = getWidth();
        int currentHeight = getHeight();
        if (width != currentWidth || height != currentHeight) {
            sizeChanged(currentWidth, currentHeight);
        }
        // notifyActions bits pick the actions: 1 and 2 on show, 8 and 4 on hide.
        if ((Framework.notifyActions & 1) != 0) {
            framework.resumeRequest();
        }
        if ((Framework.notifyActions & 2) != 0) {
            try {
                framework.startApp();
            } catch (MIDletStateChangeException ignored) {
            }
        }
    }

    public final void hideNotify() {
        if ((Framework.notifyActions & 8) != 0) {
            framework.pauseGame(false);
        }
        if ((Framework.notifyActions & 4) != 0) {
            framework.notifyPaused();
        }
    }
}
