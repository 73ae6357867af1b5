/*
 * Full-screen canvas that first shows a scrollable list of locale keys and then, once one is
 * chosen, hands painting and keys to Framework. Framework.singleLocale selects the mode. While it
 * is false, paint draws the list from labels, and keyPressed moves the highlight kept in
 * Framework.frameRate. A choice stores the key in Framework.startupResource, sets singleLocale and
 * calls Framework.startGame. After that, paint renders through a GameCanvasView and keys go to
 * Framework.engine. Bits of Framework.frameSkipLimit decide which calls hideNotify and showNotify
 * make on the framework field.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

import vallevel.Framework;

public final class GameCanvas extends Canvas {
    /**
     * Asks for a repaint and blocks in serviceRepaints until paint has run; any Throwable from
     * either call is discarded.
     */
    public final void refresh()
    {
        try
        {
            repaint();
            serviceRepaints();
        }
        catch (Throwable t)
        {
        }
    }

    public final synchronized void keyReleased(int key)
    {
        // When softkeyReversed is set, both 7 and -7 become -6, and both 6 and -6 become -7. So a
        // release of 6 reaches the engine as -7; other codes pass unchanged. keyPressed applies
        // the same mapping.
        if (Framework.softkeyReversed)
        {
            if (key == 7 || key == -7)
                key = -6;
            else if (key == 6 || key == -6)
                key = -7;
        }
        // Releases reach the engine only after a locale is chosen; in list mode they are dropped.
        if (Framework.singleLocale)
            Framework.engine.onRelease(key);
    }

    public final void hideNotify()
    {
        // Bit 0x08 makes hiding call framework.pause(false), and bit 0x04 calls notifyPaused; with
        // both set, pause runs first.
        if ((Framework.frameSkipLimit & 0x08) != 0)
        {
            framework.pause(false);
        }
        if ((Framework.frameSkipLimit & 0x04) != 0)
        {
            framework.notifyPaused();
        }
    }

    public final void showNotify()
    {
        // The size may differ from what the constructor read, so it is read again on each show and
        // passed to sizeChanged only when it changed.
        int sourceWidth = getWidth();
        int sourceHeight = getHeight();
        if (width != sourceWidth || height != sourceHeight)
        {
            sizeChanged(sourceWidth, sourceHeight);
        }
        // Bit 0x01 adds a resumeRequest before startApp, which runs on every show; bit 0x02 runs
        // startApp a second time. A MIDletStateChangeException from either call is ignored.
        if ((Framework.frameSkipLimit & 0x01) != 0)
        {
            framework.resumeRequest();
        }
        try
        {
            framework.startApp();
        }
        catch (MIDletStateChangeException e)
        {
        }
        if ((Framework.frameSkipLimit & 0x02) != 0)
        {
            try
            {
                framework.startApp();
            }
            catch (MIDletStateChangeException e)
            {
            }
        }
    }

    public final void keyPressed(int key)
    {
        if (Framework.softkeyReversed)
        {
            if (key == 7 || key == -7)
                key = -6;
            else if (key == 6 || key == -6)
                key = -7;
        }
        if (Framework.singleLocale)
        {
            // The lock keeps the key apart from the engine's frame, as keyReleased does.
            synchronized (this)
            {
                Framework.engine.onPress(key);
            }
        }
        else
        {
            int action;
            // If getGameAction throws for a code, action 0 matches no case and falls to default.
            try
            {
                action = getGameAction(key);
            }
            catch (Exception e)
            {
                action = 0;
            }
            switch (action)
            {
            // UP and DOWN move the highlight with wrap-around: with 3 items, UP from row 0 gives
            // -1 and wraps to 2, and DOWN from row 2 gives 3 and wraps to 0.
            case Canvas.UP:
                if (--Framework.frameRate < 0)
                {
                    Framework.frameRate = itemCount - 1;
                }
                break;

            case Canvas.DOWN:
                if (++Framework.frameRate >= itemCount)
                {
                    Framework.frameRate = 0;
                }
                break;

            case Canvas.FIRE:
            default:
                // Only FIRE or the codes -6 and 6 choose a key. With softkeyReversed set, 7 and -7
                // arrive here as -6 and select, while 6 and -6 arrive as -7 and do not.
                if (action == Canvas.FIRE || key == -6 || key == 6)
                {
                    Framework.startupResource = labels[Framework.frameRate];
                    // Setting singleLocale before startGame switches paint and later key events to
                    // the engine path.
                    Framework.singleLocale = true;
                    Framework.startGame();
                }
            }
            // keyPressed takes no lock: serviceRepaints waits for paint, which needs this canvas's
            // lock.
            repaint();
            serviceRepaints();
        }
    }

    public GameCanvas()
    {
        itemCount = 0;
        firstVisible = 0;
        visibleCount = 0;
        lineHeight = 0;
        listTop = 0;
        listWidth = 0;
        listHeight = 0;
        scene = new GameCanvasView();
        // Full-screen mode is requested before the size is read; showNotify reads the size again
        // in case it changed.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
    }

    public final synchronized void paint(Graphics graphics)
    {
        try
        {
            // In list mode, the metrics are computed once, on the first paint that finds labels
            // null.
            if (!Framework.singleLocale)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(0x00ffffff);
                graphics.setFont(Font.getFont(0, 0, 8));
                if (labels == null)
                {
                    labels = GameScene.getLocaleKeys();
                    itemCount = labels.length;
                    lineHeight = graphics.getFont().getHeight();
                    // Rows are lineHeight + 4 apart, and 12 pixels are kept for the two triangles.
                    // With height 320 and a 16-pixel font, (320 - 12) / 20 = 15 rows fit. So 4
                    // labels give visibleCount 4 and listTop (320 - 80) / 2 = 120, centering the
                    // list.
                    visibleCount = Math.min(itemCount, (height - 12) / (lineHeight + 4));
                    listTop = (height - visibleCount * (lineHeight + 4)) >> 1;
                    for (int i = 0; i < itemCount; i++)
                    {
                        listWidth = Math.max(listWidth, graphics.getFont().stringWidth(GameScene.translateOrSelf(labels[i])));
                    }
                    // The widest translated label plus 4, capped to the screen width, sizes the
                    // highlight bar.
                    listWidth += 4;
                    listWidth = Math.min(listWidth, width);
                    listHeight = visibleCount * (lineHeight + 4);
                }
                // The window starts at row 0 until the highlight passes its end, then keeps the
                // highlighted row last: with visibleCount 5 and frameRate 7, rows 3 to 7 are
                // shown.
                firstVisible = Math.max(0, Framework.frameRate - visibleCount + 1);
                // The triangles above and below the list are drawn only when some rows are hidden.
                if (visibleCount < itemCount)
                {
                    graphics.fillTriangle(
                        width >> 1,
                        listTop - 6,
                        (width - 6) >> 1,
                        listTop - 2,
                        (width + 6) >> 1,
                        listTop - 2);
                    graphics.fillTriangle(
                        width >> 1,
                        listTop + listHeight + 6,
                        (width - 6) >> 1,
                        listTop + listHeight + 2,
                        (width + 6) >> 1,
                        listTop + listHeight + 2);
                }
                int y = listTop + 2;
                for (int i = firstVisible; i < firstVisible + visibleCount && i < itemCount; i++)
                {
                    if (i == Framework.frameRate)
                    {
                        graphics.setColor(0x00ff0000);
                        graphics.fillRect(
                            (width - listWidth) >> 1,
                            y - 2,
                            listWidth,
                            lineHeight + 4);
                        graphics.setColor(0x00ffffff);
                    }
                    graphics.drawString(
                        GameScene.translateOrSelf(labels[i]),
                        width >> 1,
                        y,
                        Graphics.HCENTER | Graphics.TOP);
                    y += lineHeight + 4;
                }
            }
            else
            {
                // In game mode, the scene wrapper is pointed at this frame's Graphics before
                // Framework.render draws through it. A Throwable anywhere in paint is swallowed.
                scene.bindGraphics(graphics);
                Framework.render(scene);
            }
        }
        catch (Throwable t)
        {
        }
    }

    public final synchronized void sizeChanged(int w, int h)
    {
        // Only the size is stored; list metrics already computed in paint are kept.
        width = w;
        height = h;
    }

    /**
     * Repeats are ignored in both modes.
     */
    public final synchronized void keyRepeated(int key)
    {
    }

    private GameCanvasView scene;
    /**
     * showNotify calls this on every show, so it must be assigned before the canvas is shown.
     */
    public Framework framework;
    /**
     * Null until the first list-mode paint; keyPressed reads the chosen entry from it.
     */
    public String[] labels = null;
    public int width;
    public int height;
    /**
     * itemCount through listHeight are list-mode layout values written by paint; itemCount stays 0
     * until then.
     */
    public int itemCount;
    public int firstVisible;
    public int visibleCount;
    public int lineHeight;
    public int listTop;
    public int listWidth;
    public int listHeight;
}
