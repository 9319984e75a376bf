/*
 * Wheel of byte values that draws each row from one strip image, showing value v by shifting the
 * image up v times height, and animates a one-row move by 5 pixels per draw call. scroll starts a
 * move when the wheel is idle and updates selectedIndex with wrap-around. draw paints the visible
 * rows, the row coming into view and the selected row, then advances scrollOffset; after a full
 * step it shifts offsets and ends the move. setData, setSize and then setMargin must run before
 * draw so that count, height and stepSize are set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 滚轮 */
public final class ScrollWheel {
	/** 记录滚轮上元素的数据 */
	private byte[] wheelValues={0,1, 2,3,4};
	/** 每一次滚动后滚轮上显示的元素 */
	private byte[] offsets = {0, 1, 2};
	/** 滚动动画偏移 */
	private int scrollOffset = 0;
	/** 滚动方向 */
	public byte direction = -1;
	/** 滚轮元素最大的索引值 */
	private int maxIndex = 0;
	/** 滚动单元的个数 */
	private int count = 0;
	/** 选中单元所在的行 */
	private int rowPosition = 0;
	/** 选中元素的索引值 */
	public int selectedIndex = 0;
	/** 滚动选项宽度 */
	public int width = 0;
	/** 滚动选项高度 */
	public int height = 0;
	/** 滚动间隔 */
	private int stepSize = 20;
	/** 上下字符间隔 */
	private int margin = 5;
	/** 是否竖向滚动 */
	private boolean vertical = true;

	/**
	 * 构造
	 * 
	 * @param isVertical
	 *            是否是竖直方向的滚动
	 */
	public ScrollWheel( boolean isVertical) {
		this.vertical = isVertical;
	}

	/** 设置滚动数据 */
	public final void setData(byte[] array, int selectedIndex, int perCount) {
		// offsets holds the perCount values shown, centred on the selection; a negative
		// selectedIndex keeps the previous selection.
		this.wheelValues = array;
		this.maxIndex = wheelValues.length - 1;
		this.count = perCount;
		this.offsets = new byte[count];
	    int min=count>>1;
		if (selectedIndex >= 0) {
			this.selectedIndex = selectedIndex;
		}
		for (int i = 0; i < min; i++) {
			// Rows past either end wrap around, as draw brings them in.
			offsets[i] = wheelValues[this.selectedIndex - min + i < 0 ?maxIndex + (this.selectedIndex - min + i) + 1 : this.selectedIndex - min+ i];
			offsets[count-i-1] = wheelValues[this.selectedIndex + min - i > maxIndex ?(this.selectedIndex + min - i) - (maxIndex + 1):this.selectedIndex + min	-i];
		}
		offsets[min] = wheelValues[this.selectedIndex];
		// The selected row starts in the middle.
		rowPosition = min;
	}

	/** 设置滚轮的大小 */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** 滚动条间隔 */
	public final void setMargin(int marginWidth) {
		this.margin = marginWidth;
		// draw lays the rows out downwards by height either way.
		if (vertical)
			stepSize = height + margin;
		else
			stepSize = height + margin;
	}

	public final int getTotalLength() {
			// Three rows of height 20 with margin 5 give stepSize 25 and a length of 75 - 5 = 70.
			return count * stepSize - margin;		
	}

	public final void draw(Graphics g, int x, int y, Image image) {
		int centreX = x;
		int centreY = y;
		// 计算出当前滚动的区域
		for (int i = 0; i < count; i++) {
			int xPrim = x;
			int yPrim = y;
			// Each row is clipped to the whole wheel area first, then narrowed to its own cell.
			g.setClip(xPrim, yPrim, width, count * stepSize - margin);
			yPrim += i * stepSize + scrollOffset;
			g.clipRect(xPrim, yPrim, width, height);
			// offsets stores values, not indices, so the image is raised by value times height to
			// show that value's frame.
			g.drawImage(image, xPrim, yPrim - offsets[i]* height,0);
		}
		int minNum = count >> 1;
		byte next = 0;
		// During an upward move, the row coming into view is drawn one step above the top and
		// follows scrollOffset; its value sits minNum before the new selection, with wrap-around.
		if (direction == 1) {// 若是向上滚动
			int xPrim = centreX;
			int yPrim = centreY;
			g.setClip(xPrim, yPrim, width, count * stepSize - margin);
			yPrim += -stepSize + scrollOffset;
			if(selectedIndex - minNum<0)
				next = wheelValues[maxIndex + (selectedIndex - minNum) + 1];
			else
				next = wheelValues[selectedIndex - minNum];					
			g.clipRect(xPrim, yPrim, width, height);
			g.drawImage(image, xPrim, yPrim - next * height, 0);
		} else if (direction == 0) {//向下滚动
			int xPrim = centreX;
			int yPrim = centreY;
			g.setClip(xPrim, yPrim, width, count * stepSize - margin);
			// During a downward move, the row coming into view starts just below the last row.
			yPrim += count * stepSize + scrollOffset;
			if(selectedIndex + minNum > maxIndex)
				next = wheelValues[(selectedIndex + minNum)-(maxIndex+1)];
			else
				next = wheelValues[selectedIndex + minNum];
			g.clipRect(xPrim, yPrim, width, height);
			g.drawImage(image, xPrim, yPrim - next * height, 0);
		}
		//选中物体的绘制
		int xPrim = centreX;// 以左上角坐标为参照起点
		int yPrim = centreY;
		g.setClip(xPrim, yPrim, width, count * stepSize - margin);
		yPrim += rowPosition * stepSize + scrollOffset;
		g.clipRect(xPrim, yPrim, width, height);
		// Drawing at x - width puts the image's second column (x from width to 2 * width) in the
		// selected cell.
		g.drawImage(image, xPrim - width, yPrim- wheelValues[selectedIndex] * height, 0);
		// 实时变化图片动画的大小
		switch (direction) {
		case 0:// 正在向下滚动
			// At 5 pixels per call, a stepSize of 25 ends the move after five draws; the rows then
			// shift by one and next fills the end that was freed.
			scrollOffset-= 5;
				if (-scrollOffset >= stepSize) {
					rowPosition--;
					scrollOffset = 0;
					direction = -1;
					for (int i = 0; i < count; i++) {
						if (i + 1 < count)
							offsets[i] = offsets[i + 1];
						else
							offsets[i] = (byte)next;
					}
				}
			break;
		case 1:// 正在向上滚动
			scrollOffset += 5;
				if (scrollOffset  >= stepSize) {
					rowPosition++;
					scrollOffset = 0;
					direction = -1;
					for (int i = count - 1; i >= 0; i--) {
						if (i - 1 >= 0) {
							offsets[i] = offsets[i - 1];
						} else
							offsets[i] =(byte)next;
					}
				}
		}
	}

	/** 上下按键响应函数 */
	public final void scroll(int keyState) {

		// Keys are ignored while a move is still running.
		if (direction != -1) {// 让其正常滚动
			return;
		}
		switch (keyState) {
		case Canvas.KEY_NUM2:
		case Canvas.KEY_NUM4:
		case -1:
		case -3:
			direction = 1;// 向前滚动
			// rowPosition moves one row at once and draw moves it back when the step completes, so
			// the selected cell slides back to its row during the move. selectedIndex wraps from 0
			// to the last value.
			rowPosition--;
			selectedIndex--;
			selectedIndex = selectedIndex < 0 ? wheelValues.length - 1 : selectedIndex;
			break;
		case Canvas.KEY_NUM6:
		case Canvas.KEY_NUM8:
		case -2:
		case -4:
			direction = 0;// 向后滚动
			rowPosition++;
			// Four key codes move the other way; the index wraps from the last value to 0.
			selectedIndex++;
			selectedIndex = selectedIndex > wheelValues.length - 1 ? 0 : selectedIndex;
			break;
		}
	}
}
