/*
 * Plays one-shot sprite-strip animations. The constructor picks an image and frame count by kind,
 * and draw shows the current frame after any delay and then advances it. finished becomes true
 * once the last frame has passed. On one frame each, kind 2 attacks its cell and clears some
 * object tiles, and kind 3 damages units in its frame area.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteEffect {
   public int x;
   public int y;
   public int frameWidth;
   public int frameHeight;
   public int boxWidth;
   public int boxHeight;
   public byte kind;
   private short spriteIndex;
   public byte step;
   public boolean finished = false;
   /**
    * Number of draw calls that show nothing before the animation starts.
    */
   public int delay;
   public boolean centered = false;

   public SpriteEffect(int type) {
      this.kind = (byte)type;
      switch(type) {
      case 0:
         this.spriteIndex = 138;
         // The strip is split into 6 equal frames side by side, so a 180-pixel-wide image gives
         // 30-pixel frames.
         this.frameWidth = ImageManager.imageWidths[this.spriteIndex] / 6;
         this.frameHeight = ImageManager.imageHeights[this.spriteIndex];
         this.boxWidth = 20;
         this.boxHeight = 20;
         this.centered = true;
         return;
      case 1:
         this.spriteIndex = 139;
         this.frameWidth = ImageManager.imageWidths[this.spriteIndex] / 5;
         this.frameHeight = ImageManager.imageHeights[this.spriteIndex];
         this.boxWidth = 20;
         this.boxHeight = 20;
         this.centered = true;
         return;
      case 2:
         this.spriteIndex = 140;
         this.frameWidth = ImageManager.imageWidths[this.spriteIndex] / 6;
         this.frameHeight = ImageManager.imageHeights[this.spriteIndex];
         this.boxWidth = 20;
         this.boxHeight = 20;
         this.centered = true;
         return;
      case 3:
         // Kind 3 keeps centred false and no box, so it is drawn at x, y; its strip also
         // has 6 frames.
         this.spriteIndex = 141;
         this.frameWidth = ImageManager.imageWidths[this.spriteIndex] / 6;
         this.frameHeight = ImageManager.imageHeights[this.spriteIndex];
      default:
      }
   }

   /**
    * Switches to centred drawing inside the given box, including for kind 3, which has no box by
    * default.
    */
   public final void setBox(int boxWidth, int boxHeight) {
      this.centered = true;
      this.boxWidth = boxWidth;
      this.boxHeight = boxHeight;
   }

   public final void draw(Graphics graphics) {
      if(this.delay > 0) {
         --this.delay;
      } else {
         if(this.centered) {
            // The frame is centred in a boxWidth × boxHeight box: a 30-pixel frame in a 20-pixel
            // box is shifted 5 px left.
            DrawUtil.drawClippedImage(graphics, ImageManager.images[this.spriteIndex], this.x + (this.boxWidth - this.frameWidth >> 1), this.y + (this.boxHeight - this.frameHeight >> 1), this.frameWidth, this.frameHeight, -this.step * this.frameWidth, 0);
         } else {
            // The negative x offset slides the strip so frame step is the one shown; frame 2 of
            // 30-pixel frames uses -60.
            DrawUtil.drawClippedImage(graphics, ImageManager.images[this.spriteIndex], this.x, this.y, this.frameWidth, this.frameHeight, -this.step * this.frameWidth, 0);
         }

         // Advancing only after drawing means each frame is shown for exactly one draw call.
         this.advance();
      }
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   private final void advance() {
      switch(this.kind) {
      case 0:
         ++this.step;
         // Kind 0 shows steps 0 to 5 and is marked finished on the sixth advance; kind 1 stops
         // after step 4.
         if(this.step > 5) {
            this.finished = true;
            return;
         }
         break;
      case 1:
         ++this.step;
         if(this.step > 4) {
            this.finished = true;
            return;
         }
         break;
      case 2:
         ++this.step;
         if(this.step > 5) {
            this.finished = true;
            return;
         }

         // The effect's cell comes from its pixel position at 20 px per cell, so x 45, y 60 gives
         // row 3, col 2.
         if(this.step == 1) {
            int row = this.y / 20;
            int col = this.x / 20;
            GameEngine.attackAt(row, col);
            // Tiles 51 to 53 in the attacked cell are cleared to 0, then checkChainAt is run on
            // that cell.
            switch(GameEngine.objectLayer[row][col]) {
            case 51:
            case 52:
            case 53:
               GameEngine.objectLayer[row][col] = 0;
               GameEngine.checkChainAt(row, col, 0);
            default:
            }
         }

         return;
      case 3:
         ++this.step;
         if(this.step >= 6) {
            this.finished = true;
            return;
         }

         // Kind 3 applies its area damage once, on step 2, over the frame-sized rectangle at x, y,
         // and finishes at step 6.
         if(this.step == 2) {
            GameEngine.damageUnitsInArea(this.x, this.y, this.frameWidth, this.frameHeight);
            return;
         }
      default:
      }
   }
}
