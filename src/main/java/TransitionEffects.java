import javax.microedition.lcdui.Graphics;

/**
 * The transition between screens, drawn by GameCanvas over whatever it has just painted. A fade
 * in starts a change of screen; a slide ends the loading screen. Each runs for FRAMES frames of
 * the loop and then leaves the screen alone.
 */
public final class TransitionEffects
{
    private static final int FRAMES = 6;
    /**
     * -1 none, 0 fade in from black, 1 fade in from white, 2 black sliding away to the left, 3
     * black sliding away upward.
     */
    private static int effect = -1;
    private static int startFrame = 0;
    private static int[] veil = null;

    public static final void startRandomFadeIn()
    {
        effect = DrawUtil.randomInRange(0, 1);
        startFrame = GameCanvas.frameCounter;
    }

    public static final void startRandomSlide()
    {
        effect = DrawUtil.randomInRange(2, 3);
        startFrame = GameCanvas.frameCounter;
    }

    public static final void draw(Graphics g)
    {
        int left = FRAMES - (GameCanvas.frameCounter - startFrame);
        if (effect == -1 || left <= 0)
        {
            effect = -1;
            return;
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        switch (effect)
        {
        case 0:
        case 1:
            if (veil == null)
            {
                veil = new int[176 * 208];
            }
            // The veil's alpha drops with each frame, so the new screen shows through more.
            int colour = (255 * left / (FRAMES + 1)) << 24 | (effect == 0 ? 0 : 0xFFFFFF);
            for (int i = veil.length - 1; i >= 0; i--)
            {
                veil[i] = colour;
            }
            g.drawRGB(veil, 0, 176, 0, 0, 176, 208, true);
            break;
        case 2:
            g.fillRect(0, 0, 176 * left / FRAMES, 208);
            break;
        case 3:
            g.fillRect(0, 0, 176, 208 * left / FRAMES);
            break;
        }
    }
}
