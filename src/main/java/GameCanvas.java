import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and the game loop, about ten frames a second. screenState[0] picks the
 * screen: 0 logo, 1 menus, 2 playing, 3 loading. Keys and taps are queued by the event thread and
 * handled at the start of the next frame, so no handler runs while a frame is being updated.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static GameCanvas instance = null;
    public static boolean running = false;
    public static byte[] screenState = { 0 };
    public static int frameCounter = 0;
    public static int lastKey = 0;
    public static int lastKeyReleased = 0;
    /**
     * 10000 while a key or the pointer is held, 20000 once it is released.
     */
    public static int idleTimer = 0;
    public static boolean inputEnabled = true;
    public static int pointerX = 0;
    public static int pointerY = 0;
    /**
     * Each entry is {kind, key or x, y}: kind 0 key press, 1 key release, 2 pointer press, 3
     * pointer release.
     */
    private static final Vector input = new Vector();

    private GameCanvas()
    {
        setFullScreenMode(true);
    }

    public static final void showOn(Display display)
    {
        if (instance == null)
        {
            instance = new GameCanvas();
            running = true;
            new Thread(instance).start();
        }
        display.setCurrent(instance);
    }

    public static final byte getScreenState()
    {
        return screenState[0];
    }

    public static final void setScreenState(byte state)
    {
        screenState[0] = state;
    }

    public final void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            runFrame();
            long rest = 100 - (System.currentTimeMillis() - start);
            if (rest > 0)
            {
                try
                {
                    Thread.sleep(rest);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    static final void runFrame()
    {
        frameCounter++;
        while (!input.isEmpty())
        {
            int[] event = (int[]) input.elementAt(0);
            input.removeElementAt(0);
            handleInput(event[0], event[1], event[2]);
        }
        // A purchase that a key asks for is shown at once; it waits while another screen (the
        // name form, a score alert) covers the canvas. Blocks while the pay screen is shown.
        if (PayDispatcher.payState != -1 && instance.isShown())
        {
            PayDispatcher.handlePayState();
        }
        if (screenState[0] == 3 && ImageManager.nextState != -100)
        {
            ImageManager.update();
        }
        if (screenState[0] == 2)
        {
            GameEngine.tick();
        }
        repaintNow();
    }

    private static final void handleInput(int kind, int a, int b)
    {
        switch (kind)
        {
        case 0:
            lastKey = a;
            idleTimer = 10000;
            switch (screenState[0])
            {
            case 0:
                LogoScreen.onAction();
                break;
            case 1:
                MenuScreen.update();
                break;
            case 2:
                GameEngine.update();
                break;
            case 3:
                ImageManager.releaseLoadedData(true);
                break;
            }
            break;

        case 1:
            lastKeyReleased = a;
            idleTimer = 20000;
            if (screenState[0] == 2)
            {
                GameEngine.updatePlayer();
            }
            break;

        case 2:
            pointerX = a;
            pointerY = b;
            idleTimer = 10000;
            switch (screenState[0])
            {
            case 0:
                LogoScreen.onPointer(a, b);
                break;
            case 1:
                MenuScreen.onPointerPressed(a, b);
                break;
            case 2:
                GameEngine.handleTouch(a, b);
                break;
            case 3:
                // A tap continues from the loading screen like the 5 key.
                lastKey = Canvas.KEY_NUM5;
                ImageManager.releaseLoadedData(true);
                break;
            }
            break;

        case 3:
            pointerX = 0;
            pointerY = 0;
            idleTimer = 20000;
            break;
        }
    }

    private static final void queue(int kind, int a, int b)
    {
        input.addElement(new int[] { kind, a, b });
    }

    protected final void keyPressed(int key)
    {
        if (inputEnabled)
        {
            queue(0, key, 0);
        }
    }

    protected final void keyReleased(int key)
    {
        queue(1, key, 0);
    }

    protected final void pointerPressed(int x, int y)
    {
        if (inputEnabled)
        {
            queue(2, x, y);
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        queue(3, x, y);
    }

    protected final void paint(Graphics g)
    {
        // The screens draw 176x208; the rest of a larger display is cleared.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Every screen measures its text with DrawUtil.font.
        g.setFont(DrawUtil.font);
        switch (screenState[0])
        {
        case 0:
            LogoScreen.render(g);
            break;
        case 1:
            MenuScreen.paint(g);
            break;
        case 2:
            GameEngine.render(g);
            break;
        case 3:
            ImageManager.drawLoadingBar(g);
            break;
        }
        TransitionEffects.draw(g);
    }

    /**
     * Paints at once; the loaders call it to show their progress.
     */
    public static final void repaintNow()
    {
        instance.repaint();
        instance.serviceRepaints();
    }

    protected final void hideNotify()
    {
        MusicPlayer.pause();
    }

    protected final void showNotify()
    {
        MusicPlayer.resume();
    }
}
