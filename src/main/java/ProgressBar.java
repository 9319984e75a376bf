/*
 * Draws a 30-pixel bar filled in proportion to value over maximum, both starting at 300, placed 5
 * pixels up and left of its anchor.
 */
import javax.microedition.lcdui.Graphics;

// Displays a progress bar.
public final class ProgressBar
{
    public int x;
    public int y;
    public int value;
    public int maximum;
    public byte painting;
    public int flashTimer;
    
    public ProgressBar(final int x, final int y) {
        this.value = 300;
        this.maximum = 300;
        this.x = x;
        this.y = y;
    }
    
    public final void paint(final Graphics graphics) {
        this.drawBar(graphics);
    }
    
    /**
     * Fill width is 30 * value / maximum, so 150 of 300 gives 15. The clip is 31 by 5 because
     * drawRect of 30 by 4 covers one extra pixel each way.
     */
    private final void drawBar(final Graphics graphics) {
        this.painting = 1;
        graphics.setClip(this.x - 5, this.y - 5, 31, 5);
        graphics.setColor(9619195);
        graphics.fillRect(this.x - 5, this.y - 5, 30 * this.value / this.maximum, 4);
        graphics.setColor(13493460);
        graphics.drawRect(this.x - 5, this.y - 5, 30, 4);
        --this.painting;
    }
}
