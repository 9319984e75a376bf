/*
 * Draws and scrolls a vertical text list kept entirely in static state. configure and reset set
 * the colours, row count and gap, and handleKey reacts to single key presses. paint draws the
 * visible items, optional underlines and a scrollbar, then calls moveByKey with the canvas's last
 * key. There are two scroll modes: locked mode (scrollLocked nonzero) moves topIndex by whole rows
 * with wrap-around, and unlocked mode shifts scrollOffset by pixels on every painted frame. items
 * must be set before painting or key handling, because both read items.length.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuList {
   public static String[] items = null;
   public static int topIndex;
   public static int visibleRows;
   public static int rowGap = 5;
   /**
    * Pixel shift applied to every row in unlocked mode; it goes negative while scrolling down and
    * positive while scrolling up.
    */
   public static int scrollOffset;
   public static int scrollLocked = 1;
   /**
    * Half the pixels scrolled per frame in unlocked mode, kept between 1 and 5 by keys 1 and 3.
    */
   public static byte scrollStep = 2;
   /**
    * Used by paint as the scrollbar's x coordinate, taken from configure's barX.
    */
   public static int titleRow = 0;
   public static Font font = DrawUtil.font;
   public static int fontHeight = font.getHeight();
   public static int rowHeight;
   public static boolean showScrollbar = true;
   public static int scrollTrackColor = -1;
   public static int thumbColor = 11184810;
   public static int trackBorderColor = 6710886;
   public static boolean showSeparators = true;
   public static int textColor = 16777215;
   public static int selectedColor = 3487029;
   /**
    * frameCount counts paint calls; handleKey samples it modulo 10 into lastSample and
    * currentSample to detect quickly repeated presses.
    */
   public static int frameCount = 0;
   public static int lastSample = -1;
   public static int currentSample = -1;

   static {
      // rowHeight must be derived here because it depends on fontHeight, which comes from the font
      // initialised above.
      rowHeight = fontHeight + rowGap;
   }

   public static final void reset() {
      topIndex = 0;
      scrollOffset = 0;
      showScrollbar = true;
      setRowGap(5);
   }

   public static final void setRowGap(int gap) {
      rowGap = gap;
      rowHeight = fontHeight + rowGap;
   }

   // Smooth pixel scrolling while the list is not locked to whole rows.
   public static final void moveByKey(int key) {
      // Every tenth frame the stored sample is cleared, so the repeat detection in handleKey
      // starts over.
      if(frameCount % 10 == 0) {
         lastSample = -1;
      }

      // When the canvas idle timer equals exactly 20000, the list drops back to row-locked mode
      // with no pixel offset.
      if(GameCanvas.idleTimer == 20000) {
         scrollLocked = 1;
         scrollOffset = 0;
      }

      if(scrollLocked == 0) {
         switch(key) {
         case -2:
         case Canvas.KEY_NUM8:
            // Scrolling down stops once the last page is shown and aligned.
            if(topIndex + visibleRows >= items.length && scrollOffset == 0) {
               return;
            }

            // With scrollStep 2 and rowHeight 17, the offset goes 0, -4, … -20; at -20 topIndex
            // advances and the offset becomes 17 - 20 = -3.
            scrollOffset -= 2 * scrollStep;
            if(Math.abs(scrollOffset) >= rowHeight) {
               ++topIndex;
               if(topIndex + visibleRows > items.length) {
                  topIndex = 0;
                  return;
               }

               // Reaching the last full page snaps the offset to zero, so the list stops flush
               // with the bottom.
               if(topIndex + visibleRows + 1 > items.length) {
                  scrollOffset = 0;
                  return;
               }

               scrollOffset = rowHeight - Math.abs(scrollOffset);
               return;
            }

            return;
         case -1:
         case Canvas.KEY_NUM2:
            if(topIndex == 0 && scrollOffset == 0) {
               return;
            }

            scrollOffset += 2 * scrollStep;
            if(Math.abs(scrollOffset) >= rowHeight) {
               --topIndex;
               // Moving above the first row wraps to the last page and leaves the leftover offset
               // as it is.
               if(topIndex < 0) {
                  topIndex = items.length - visibleRows;
                  return;
               }

               // Arriving at the top row snaps the offset to zero.
               if(topIndex < 1) {
                  scrollOffset = 0;
                  return;
               }

               scrollOffset = Math.abs(scrollOffset) - rowHeight;
               return;
            }

            return;
         default:
         }
      }

   }

   public static final void handleKey(int key) {
      // In locked mode, two presses whose frame samples differ by less than 3 unlock pixel
      // scrolling; for example samples 4 then 6 unlock it, while 2 then 8 just store 8.
      if(scrollLocked != 0) {
         currentSample = frameCount % 10;
         if(lastSample != -1 && currentSample != -1) {
            if(Math.abs(lastSample - currentSample) < 3) {
               scrollLocked = 0;
            } else {
               lastSample = currentSample;
            }
         } else {
            lastSample = currentSample;
         }
      }

      switch(key) {
      // Both left-side and right-side keys jump back to the first row.
      case -4:
      case Canvas.KEY_NUM6:
         topIndex = 0;
         scrollOffset = 0;
         return;
      case -3:
      case Canvas.KEY_NUM4:
         topIndex = 0;
         scrollOffset = 0;
         return;
      case -2:
      case Canvas.KEY_NUM8:
         // Locked mode moves one row with wrap-around, but only when there are more items than
         // visible rows; in unlocked mode the break leaves the movement to moveByKey.
         if(scrollLocked != 0) {
            if(items.length > visibleRows) {
               ++topIndex;
               if(topIndex + visibleRows > items.length) {
                  topIndex = 0;
                  return;
               }
            }

            return;
         }
         break;
      case -1:
      case Canvas.KEY_NUM2:
         if(scrollLocked != 0) {
            if(items.length > visibleRows) {
               --topIndex;
               if(topIndex < 0) {
                  topIndex = items.length - visibleRows;
                  return;
               }
            }

            return;
         }
         break;
      // Key 0 toggles between locked and unlocked mode and always clears the pixel offset.
      case Canvas.KEY_NUM0:
         if(scrollLocked == 0) {
            scrollLocked = 1;
         } else {
            scrollLocked = 0;
         }

         scrollOffset = 0;
         return;
      case Canvas.KEY_NUM1:
         if(scrollStep < 5) {
            ++scrollStep;
            return;
         }
         break;
      case Canvas.KEY_NUM3:
         if(scrollStep > 1) {
            --scrollStep;
            return;
         }
      }

   }

   public static final int getContentHeight() {
      // For example, 4 rows of height 17 with gap 5 give 4*17 - 5 = 63, because the gap after the
      // last row is left out.
      return visibleRows * rowHeight - rowGap;
   }

   /**
    * Passing -1 for either colour picks a fixed default instead; barX becomes the scrollbar x,
    * stored in titleRow.
    */
   public static final void configure(int newTextColor, int newSelectedColor, int rows, int barX, boolean scrollbar, boolean separators) {
      if(newTextColor != -1) {
         textColor = newTextColor;
      } else {
         textColor = 8417906;
      }

      if(newSelectedColor != -1) {
         selectedColor = newSelectedColor;
      } else {
         selectedColor = 16777215;
      }

      visibleRows = rows;
      titleRow = barX;
      showScrollbar = scrollbar;
      showSeparators = separators;
   }

   public static final void paint(Graphics graphics, int x, int y, int hAlign, int vAlign) {
      // frameCount advances once per paint; handleKey and moveByKey use it for their timing.
      ++frameCount;
      graphics.setClip(0, 0, 176, 208);
      int rows = visibleRows;
      if(rows > items.length) {
         rows = items.length;
      }

      // Vertical offsets for top, middle and bottom alignment.
      int[] offsets = new int[3];
      // With 3 rows of 17 and gap 5, centring gives -(46 >> 1) = -23 and bottom alignment gives
      // -51 - 5 = -56.
      offsets[1] = -(rows * rowHeight - rowGap >> 1);
      offsets[2] = -(rows * rowHeight) - rowGap;
      int offsetY = offsets[vAlign];
      int first = 0;
      // In unlocked mode the clip narrows to the list area and one extra row is drawn above and
      // one below, so rows that are partly scrolled appear at the edges.
      if(scrollLocked == 0) {
         graphics.setClip(0, y + offsetY, 176, rows * rowHeight - 4);
         ++rows;
         first = -1;
      }

      int row;
      for(row = first; row < rows; ++row) {
         if(row + topIndex >= 0 && row + topIndex < items.length) {
            // A non-negative selectedColor draws through drawAnchoredText with both colours; a
            // negative one uses the single-colour call.
            if(selectedColor >= 0) {
               DrawUtil.drawAnchoredText(graphics, items[row + topIndex], x, y + row * rowHeight + offsetY + scrollOffset, selectedColor, textColor, hAlign);
            } else {
               DrawUtil.drawTextDefault(graphics, items[row + topIndex], x, y + row * rowHeight + offsetY + scrollOffset, textColor, hAlign);
            }

            if(showSeparators) {
               // hAlign scales the left shift of the underline: with a text width of 40, hAlign 0
               // starts at x, 1 at x - 20 and 2 at x - 40.
               int lineX = x - font.stringWidth(items[row + topIndex]) * hAlign / 2;
               int lineY = y + font.getHeight() + 1 + row * rowHeight + offsetY + scrollOffset;
               int lineWidth = font.stringWidth(items[row + topIndex]);
               graphics.setColor(16777215);
               graphics.drawLine(lineX, lineY, lineX + lineWidth, lineY);
            }
         }
      }

      // Undoes the extra row added for unlocked mode, so the scrollbar math uses the real row
      // count.
      if(scrollLocked == 0) {
         --rows;
      }

      if(!showScrollbar) {
         return;
      } else {
         if(items.length > rows) {
            int barHeight = rows * rowHeight - rowGap;
            drawScrollbar(graphics, titleRow, y + offsetY, barHeight, rows, items.length, topIndex);
         }

         // Pixel scrolling advances here once per frame, and only when showScrollbar is true,
         // because the early return skips it otherwise.
         moveByKey(GameCanvas.lastKey);
      }
   }

   /**
    * The translations net to zero, so the caller's graphics origin is unchanged afterwards; the
    * track is drawn 10 px shorter than the given height.
    */
   public static final void drawScrollbar(Graphics graphics, int x, int top, int height, int visible, int total, int first) {
      graphics.translate(0, -2);
      height -= 10;
      graphics.translate(0, 5);
      if(scrollTrackColor != -1) {
         graphics.setColor(scrollTrackColor);
         graphics.fillRect(x, top + 2, 4, height);
      }

      // The thumb follows both topIndex and the pixel offset; for example height 60, total 10,
      // rowHeight 17 and offset -8 give 480/10/17 = 2 px.
      int shift = -scrollOffset * height / total / rowHeight;
      int thumbY = top + 2 + first * height / total + shift;
      // The thumb covers visible/total of the track: height 60, total 10 and visible 4 give 60 -
      // 36 = 24, and first = 2 places it 12 px down.
      int thumbHeight = height - (total - visible) * height / total;
      graphics.setColor(trackBorderColor);
      graphics.drawRect(x, top + 1, 4, height + 1);
      graphics.setColor(thumbColor);
      graphics.fillRect(x + 1, thumbY, 3, thumbHeight);
      graphics.translate(0, -5);
      height += 10;
      // After the +5 shift is undone, single pixels and short bars are drawn at both ends of the
      // full-height track.
      graphics.drawLine(x + 2, top + 2, x + 2, top + 2);
      graphics.drawLine(x + 1, top + 3, x + 1, top + 3);
      graphics.drawLine(x + 3, top + 3, x + 3, top + 3);
      graphics.setColor(trackBorderColor);
      graphics.drawLine(x + 1, top + 5, x + 3, top + 5);
      graphics.setColor(thumbColor);
      graphics.drawLine(x + 2, top + height + 1, x + 2, top + height + 1);
      graphics.drawLine(x + 1, top + height, x + 1, top + height);
      graphics.drawLine(x + 3, top + height, x + 3, top + height);
      graphics.setColor(trackBorderColor);
      graphics.drawLine(x + 1, top + height - 2, x + 3, top + height - 2);
      graphics.translate(0, 2);
   }
}
