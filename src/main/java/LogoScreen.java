/*
 * Runs the startup sequence on a 176x208 screen. One render call per frame steps it through stage
 * 0, a centred logo for 20 frames, then stage 1, a second logo revealed by a wavy sweep for 40
 * frames, then a sound on/off prompt. init must run first: it builds the sine table used by the
 * sweep and loads the first stage's image. Each stage frees its image and loads the next one.
 * onAction, reached directly or through onPointer, ignores input until the prompt shows. It then
 * sets MusicPlayer.enabled and hands over to the next screen through TransitionEffects and
 * ImageManager.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen
{

    public LogoScreen()
    {
    }

    /**
     * A non-empty "showState" value replaces the starting stage. Only the image for that stage is
     * loaded.
     */
    public static final void init()
    {
        initSinTable();
        GameCanvas.screenState[0] = 0;
        // A "showState" property picks the starting stage; an empty one keeps the default. A
        // non-numeric value makes parseByte throw.
        String s = MainMIDlet.readProperty("showState");
        if (s != null && !s.equals(""))
        {
            stage = Byte.parseByte(s);
        }
        switch (stage)
        {
        case 0:
            logo1 = DrawUtil.loadImageFromPath("/logo/logo1.png");
            break;

        case 1:
            logo2 = DrawUtil.loadImageFromPath("/logo/logo2.png");
            break;

        default:
            soundImage = DrawUtil.loadImageFromPath("/logo/sound.png");
            break;
        }
    }

    public static final void render(Graphics graphics)
    {
        graphics.setColor(bgColor);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        switch (stage)
        {
        case 0:
            // Subtraction binds tighter than the shift, so this is (176 - width) / 2, which
            // centres the image.
            graphics.drawImage(logo1, 176 - logo1.getWidth() >> 1, 208 - logo1.getHeight() >> 1, 0);
            logo1Frames--;
            if (logo1Frames == 0)
            {
                stage = 1;
                logo1 = null;
                logo2 = DrawUtil.loadImageFromPath("/logo/logo2.png");
            }
            break;

        case 1:
            // slideStep rises by one per frame up to 25 and then stays there, so the sweep
            // finishes within 25 of the 40 frames.
            drawRotatingImage(graphics, slideStep >= 25 ? 25 : ++slideStep, 25, true, logo2, 176 - logo2.getWidth() >> 1, 208 - logo2.getHeight() >> 1, 3);
            logo2Frames--;
            if (logo2Frames == 0)
            {
                logo2 = null;
                stage = -1;
                soundImage = DrawUtil.loadImageFromPath("/logo/sound.png");
            }
            break;

        default:
            // Both counters are zeroed each frame while the prompt shows.
            logo1Frames = 0;
            logo2Frames = 0;
            graphics.drawImage(soundImage, 176 - soundImage.getWidth() >> 1, 208 - soundImage.getHeight() >> 1, 0);
            // Draws the first seventh of the image at the bottom-left, and the next line draws the
            // second seventh at the bottom-right.
            DrawUtil.drawClippedImage(graphics, soundImage, 2, 206 - soundImage.getHeight(), soundImage.getWidth() / 7, soundImage.getHeight(), 0, 0);
            DrawUtil.drawClippedImage(graphics, soundImage, 174 - soundImage.getWidth() / 7, 206 - soundImage.getHeight(), soundImage.getWidth() / 7, soundImage.getHeight(), -soundImage.getWidth() / 7, 0);
            break;
        }
    }

    public static final void onAction()
    {
        // Input is dropped during both logo stages.
        switch (stage)
        {
        default:
            break;

        case 0:
        case 1:
            return;
        }
        // Either group of keys starts the same transition. The first group turns music off, and
        // the second turns it on. Other keys do nothing.
        switch (GameCanvas.lastKey)
        {
        case -7: 
        case Canvas.KEY_POUND:
            MusicPlayer.enabled = false;
            TransitionEffects.startRandomFadeIn();
            ImageManager.setNextState((byte) 0);
            ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
            break;

        case -6: 
        case -5: 
        case Canvas.KEY_STAR:
        case Canvas.KEY_NUM5:
            MusicPlayer.enabled = true;
            TransitionEffects.startRandomFadeIn();
            ImageManager.setNextState((byte) 0);
            ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
            break;

        default:
            return;
        }
    }

    /**
     * Taps left of x 44 or right of x 132, below y 178, become the codes -6 and -7 that onAction
     * handles. Other taps keep the last key.
     */
    public static final void onPointer(int x, int y)
    {
        if (x < 44 && y > 178)
        {
            GameCanvas.lastKey = -6;
        } else
        if (x > 132 && y > 178)
        {
            GameCanvas.lastKey = -7;
        }
        onAction();
    }

    /**
     * Fills a 360-entry sine table scaled by 1024 using a second-order difference recurrence, with
     * no floating point.
     */
    public static final void initSinTable()
    {
        initialized = true;
        sinTable = new short[angleCount];
        int sum = 0;
        short initial = 0;
        // step size derived from 10000 / 31415 (about 1 / pi); values are scaled by 1024
        int scale = angleCount * 10000 / 2 / 31415;
        // With angleCount 360, scale is 1800000 / 31415 = 57, and delta starts at 57 * 1024 =
        // 58368.
        int delta = scale * 1024;
        int index = 0;
        do
        {
            if (index >= angleCount)
            {
                break;
            }
            // Traced through: entry 0 is 0, and sum becomes 58368 / 57 = 1024. Entry 1 is then
            // 1024 / 57 = 17, close to 1024 * sin(1 degree).
            int value = sum / scale;
            sinTable[index] = (short) value;
            delta -= value;
            sum += delta / scale;
            index++;
        } while (true);
        // Sets the values at 180 and 270 to exact values, replacing the accumulated rounding
        // there. The table needs at least 271 entries.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    /**
     * Degrees wrap at 360. A negative angle gives a negative index and throws.
     */
    public static final short sin(int angle)
    {
        int index = angle % 360;
        return sinTable[index];
    }

    /**
     * Draws image one pixel row at a time (one column at a time in the other branch), clipped to a
     * centred band that widens with step. Each row is shifted by a sine wave whose amplitude
     * shrinks to 0 at step == steps. The height spans waves full periods.
     */
    private static final void drawRotatingImage(Graphics graphics, int step, int steps, boolean horizontal, Image image, int x, int y, int waves)
    {
        int width;
        int height;
        // initialized becomes true in initSinTable, so after init a horizontal value of true takes
        // the row-by-row branch.
        if (horizontal == initialized)
        {
            width = image.getWidth();
            height = image.getHeight();
        } else
        {
            width = image.getHeight();
            height = image.getWidth();
        }
        int halfWidth = width>>1;
        // For example, with width 100 and 25 steps, step 5 gives a band 20 wide, amplitude 20 and
        // starting angle 72. Step 25 gives the full width with no shift.
        int bandWidth = (width * step) / steps;
        int amplitude = (width * (steps - step)) / (steps * 4);
        int angle = (360 * step) / steps;
        int angleStep = (360 * waves) / height;
        for (int line = 0; line < height; line++)
        {
            int shift = (amplitude * sin(angle)) >> 10;
            if (horizontal == initialized)
            {
                // The image is drawn offset by the same shift as the clip, so each clip exposes
                // image row line at its shifted place.
                graphics.setClip((x + halfWidth - bandWidth/2) + shift , y + line - shift, bandWidth, 1);
                graphics.drawImage(image, x + shift, y - shift, 0);
            } else
            {
                graphics.setClip(x + line - shift, y + halfWidth - bandWidth/2 + shift, 1, bandWidth);
                graphics.drawImage(image, x - shift, y + shift, 0);
            }
            angle += angleStep;
        }

    }

    /**
     * Frame count of the sweep, capped at 25.
     */
    private static byte slideStep = 0;
    private static Image logo1 = null;
    private static Image logo2 = null;
    private static Image soundImage = null;
    private static int bgColor = 0;
    /**
     * Number of render calls spent on each logo before the next stage.
     */
    private static int logo1Frames = 20;
    private static int logo2Frames = 40;
    public static short sinTable[] = null;
    public static boolean initialized = false;
    public static short angleCount = 360;
    /**
     * 0 and 1 are the logo stages, and any other value shows the sound prompt. render sets it to
     * -1 after the second logo.
     */
    private static byte stage = 0;


}
