/*
 * Places a 20-pixel sprite on a random cell within GameEngine's view range, choosing variant 0
 * when a roll below 10 occurs and randomInRange(1, 3) otherwise. draw offsets by the camera and
 * picks variant column and frame row from image 144.
 */
import javax.microedition.lcdui.Graphics;

public final class Wanderer {
   public int x;
   public int y;
   public byte variant;
   public int frame;

   public Wanderer() {
      int roll;
      if((roll = DrawUtil.randomInRange(0, 100)) < 10) {
         this.variant = 0;
      } else {
         this.variant = (byte)DrawUtil.randomInRange(1, 3);
      }

      this.setPosition(DrawUtil.randomInRange(GameEngine.viewMinCol, GameEngine.viewMaxCol) * 20, DrawUtil.randomInRange(GameEngine.viewMinRow, GameEngine.viewMaxRow) * 20);
   }

   public final void draw(Graphics graphics, int cameraX, int cameraY) {
      graphics.translate(-cameraX, -cameraY);
      DrawUtil.drawClippedImage(graphics, ImageManager.images[144], this.x, this.y, 20, 20, -this.variant * 20, -this.frame * 20);
      // The frame alternates between 0 and 1 on each draw call.
      this.frame = ++this.frame > 1?0:this.frame;
      graphics.translate(cameraX, cameraY);
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
