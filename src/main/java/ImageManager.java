/*
 * Keeps a fixed table of 177 image slots, each with a name, a byte reference count and cached
 * width and height, and runs the loading screen shown while one screen's images are swapped for
 * another's. update picks a loader from nextState; each loader drops one reference from every
 * slot, claims the slots it needs, frees slots whose count fell to zero, then loads claimed empty
 * slots while raising loadProgress and repainting. drawLoadingBar and drawTip paint the bar and a
 * tip taken from tips.txt. releaseLoadedData, once the bar is full and the 5 key is pressed,
 * writes header bytes back into the buffers registered by addDataBuffer and restores the saved
 * screen state. All state is static and shared by every caller.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图像管理类
 */
public final class ImageManager {
	/** 临时存放数据的缓存 */
	public static byte[][] dataBuffers = new byte[2][];
	/** 存放临时缓存的标志 */
	public static byte[] dataHeaders = new byte[2];
	/** 存放临时缓存的个数 */
	public static byte dataCount = 0;
	/** 接下来转换的状态 */
	public static byte nextState = -100;
	/** 切换前的状态 */
	private static byte savedState = -100;
	//坦克图片的索引
	public static final short[] tankIndices = new short[12 + 6];
	//图像
	public static Image[] images = new Image[177];
	//图像名称
	public static String[] imageNames = new String[177];
	//图像引用
	public static byte[] imageRefCounts = new byte[177];
	
	//图像宽度
	public static short[] imageWidths = new short[177];
	
	//图像高度
	public static short[] imageHeights = new short[177];
	static {
		// Slots never named here (4 to 105, and 163) keep a null name; slots 4 to 103 are filled
		// instead by cutting the element sheet into tiles in loadGameScreen.
		imageNames[0] = "any";
		//图片
		imageNames[1] = "intro";
		imageNames[2] = "intro2";
		imageNames[3] = "word";	
		imageNames[106] = "element";
		//坦克图片名称
		for (byte i = 0;i<tankIndices.length;i++) {
			// Entry i maps to slot 107 + i, so the 18 entries cover slots 107 to 124, named tank1
			// to tank18, ending just before bullet1 at 125.
			tankIndices[i] = (byte) (106 + i+1);
			imageNames[tankIndices[i]] = new StringBuffer().append("tank").append(i + 1).toString();	
		}

		imageNames[125] = "bullet1";
		imageNames[126] = "bullet2";
		imageNames[127] = "bullet3";
		imageNames[128] = "bullet4";
		imageNames[129] = "bullet5";	
		imageNames[130] = "bullet6";
		imageNames[131] = "bullet7";
		imageNames[132] = "bullet8";
		imageNames[133] = "bullet9";	
		imageNames[134] = "bullet10";
		imageNames[135] = "bullet11";
		imageNames[136] = "explode1";
		imageNames[137] = "explode2";	
		imageNames[138] = "explode3";
		imageNames[139] = "explode4";
		imageNames[140] = "explode5";
		imageNames[141] = "explode6";	
		imageNames[142] = "shield";
	
		
		imageNames[143] = "control";
		imageNames[144] = "props";
		//数字
		imageNames[145] = "number1";
		imageNames[146] = "number2";
		imageNames[147] = "number3";
		imageNames[148] = "number4";
		imageNames[149] = "number5";		
		imageNames[150] = "number6";
		imageNames[151] = "rect";
		imageNames[152] = "rect2";	
		imageNames[153] = "rect3";
		imageNames[154] = "electric1";
		imageNames[155] = "electric2";
		imageNames[156] = "role0";
		imageNames[157] = "role1";
		imageNames[158] = "role2";
		imageNames[159] = "role3";
		imageNames[160] = "dirt";
		imageNames[161] = "cursor";
		imageNames[162] = "cursor2";
		//星星
		imageNames[164] = "star";
		imageNames[165] = "gold";
		imageNames[166] = "score";
		imageNames[167] = "arrow1";
		imageNames[168] = "arrow2";
		imageNames[169] = "arrow3";
		imageNames[170] = "arrow4";
		imageNames[171] = "sel_role";
		imageNames[172] = "rim1";
		imageNames[173] = "rim2";
		imageNames[174] = "rim3";
		imageNames[175] = "plane";
		imageNames[176] = "sign";
	}
	/** 加载界面提示 */
	private static String[] tips = null;
	/** 预加载提示的索引 */
	private static int tipIndex = -100;
	/** 加载页面的背景颜色 */
	private static int backgroundColor = 0x000000;
	/** 加载页面的进度条颜色 */
	private static int barColor = 0x353535;
	/** 加载页面中打印文本的颜色 */
	private static int textColor = 0xffffff;
	/** 加载页面的进度条长度 */
	private static int barLength = 176;
	/** 加载滚动条X坐标 */
	private static int barX = (176 - barLength) >> 1;
	/** 加载滚动条Y坐标 */
	private static int barY = 178;
	/** 当前的数据加载的进度 */
	public static int loadProgress;

	/**
	 * 设置加载资源后界面
	 * 
	 * @param state
	 *            即将转换的界面
	 */
	public static final void setNextState(byte state) {
		// update reads this and then resets it to -100, which matches no case, so a second update
		// with no new call here loads nothing.
		ImageManager.nextState = state;
	}

	/**
	 * 添加需要加载的文本
	 * 
	 * @param cache
	 *            临时的缓存数据
	 * @param dataHeader
	 *            释放时写回缓存首字节的值
	 */
	public static final void addDataBuffer(byte[] cache, byte dataHeader) {
		// dataBuffers has two slots, so at most two buffers can be added before releaseLoadedData
		// resets dataCount. The state before the first buffer is saved for releaseLoadedData to
		// restore, and state 3 shows the loading screen.
		if (dataCount == 0) savedState = GameCanvas.getScreenState();// 存储进度条绘制前的状态值
		GameCanvas.setScreenState((byte) 3); // 切换到加载状态
		dataBuffers[dataCount] = cache;
		dataHeaders[dataCount] = dataHeader;
		dataCount++;
	}

	/** 载入图片起始入口方法 */
	public static final void update() {
		// 载入显示进度条的时候 关闭按键输入
		GameCanvas.inputEnabled = false;
		// The tip is chosen before any loader runs, so it is ready for the first progress repaint.
		loadTips();
		// No case handles 3, which is the loading screen's own state; any value without a case
		// loads nothing.
		switch (nextState) {
		case 0:
			loadTitleScreen();// 加载标题界面图片资源
			break;
		case 1:
			loadGameScreen();
			break;
		case 2: 
			loadDialogScreen();
			break;
		case 4:
			loadShopScreen();// 加载商店资源
			break;
		case 5:
			loadRoleScreen();// 加载角色图片
			break;
		case 6:
			loadRimScreen();// 加载边框图片
			break;
		case 7:
			loadRimSelectScreen();
		}
		// Input comes back and nextState is cleared whichever branch ran.
		GameCanvas.inputEnabled = true;
		nextState = -100;
	}

	/** 加载图片资源，并增加到图片全局对象数组中 */
	private static final void loadTitleScreen() {
		// Every screen loader keeps this order. reduceImageRefs drops one reference from all
		// images, and the addImageRef calls claim what this screen needs. flushImages then
		// releases what reached zero, and loadRemainingImages loads what is claimed but empty. An
		// image claimed by two screens in a row goes 1, 0, 1, so it is kept without reloading.
		reduceImageRefs();
		//载入图片时，每个图片的引用计数都+1
		addImageRef(0);
		addImageRef(1);
		addImageRef(3);
		addImageRef(167); 
		addImageRef(152);
		addImageRef(153);
		flushImages();
		// Images may fill the bar only to barLength - 10 (166 for a 176-pixel bar); the last 10
		// pixels are filled by setLoadProgress after the menu is set up.
		loadRemainingImages(barLength - 10);
		MenuScreen.initMenu();// 初始化菜单
		setLoadProgress(barLength);
		MusicPlayer.play("title", -1);
	}

	/**载入剧情对话图片*/
	private static final void loadDialogScreen() {	
		reduceImageRefs();
		addImageRef(2);
		addImageRef(156);// 角色图片
		addImageRef(157);// 角色图片
		addImageRef(158);// 角色图片
		addImageRef(159);// 角色图片
		flushImages();
		loadRemainingImages(barLength - 10);
		// The script path comes from the current level, so level 2 reads
		// /drama_dialog/dialog2.txt.
		DialogScript.startDialog("/drama_dialog/dialog" + GameEngine.level +
				".txt");// 初始化剧情对话
		setLoadProgress(barLength);
	}

	//载入游戏界面
	private static final void loadGameScreen() {
		// The element sheet is fetched before counts are reduced and held in sf so the tiles can
		// be cut from it. Slot 106 gets no addImageRef below, so if its count reaches zero,
		// flushImages clears the slot after the tiles already exist.
		Image sf = getImage(106);
		// Counts are reduced before the tiles are cut because splitImageTiles adds one reference
		// to each of the 100 tile slots (4 to 103) itself. Tiles still present from an earlier
		// load are reused, not cut again.
		reduceImageRefs();
		// 把元素图切成100个20x20的小图,每行10个

		splitImageTiles(sf, images, 4,
				10, 100,
				20, 20,
				barLength - 1);
		// 坦克图片
		for (byte i = 12;i<tankIndices.length;i++) {
			// Only entries 12 to 17 are claimed here, which are slots 119 to 124 (tank13 to
			// tank18).
			addImageRef(tankIndices[i]);
		}
		// 子弹图片
		addImageRef(125);
		addImageRef(126);
		addImageRef(127);
		addImageRef(128);
		addImageRef(129);
		addImageRef(130);
		addImageRef(131);
		addImageRef(132);
		addImageRef(133);
		addImageRef(134);
		addImageRef(135);		
		// 爆炸效果的图片
		addImageRef(136);
		addImageRef(137);
		addImageRef(138);
		addImageRef(139);
		addImageRef(140);
		addImageRef(141);

		addImageRef(142);// 盾牌的图片

		// 增加操作界面
		addImageRef(143);
		addImageRef(144);
		// 数字
		addImageRef(145);
		addImageRef(146);
		addImageRef(147);
		addImageRef(148);
		addImageRef(149);
		// 贴图
		addImageRef(3);
		addImageRef(151);
		addImageRef(152);
		addImageRef(153);
		addImageRef(154);
		addImageRef(155);
		addImageRef(160);
		addImageRef(161);
		addImageRef(162);
		addImageRef(164);
		addImageRef(165);
		addImageRef(168);
		addImageRef(170);
		addImageRef(175);
		flushImages();

		// Tile cutting left loadProgress at barLength - 1; if any claimed slot is still empty,
		// loadRemainingImages restarts the bar from 0, so the bar fills twice.
		loadRemainingImages(barLength - 10);
		GameEngine.initGame();// 初始化游戏
		setLoadProgress(barLength);
		MusicPlayer.play("bg1", -1);
	}

	/** 加载角色图片 */
	private static final void loadRoleScreen() {
		reduceImageRefs();
		addImageRef(171);
		// Entries 3, 7 and 11 are slots 110, 114 and 118 (tank4, tank8, tank12).
		addImageRef(tankIndices[3]);
		addImageRef(tankIndices[7]);
		addImageRef(tankIndices[11]);
		flushImages();
		// Here the images get the whole bar, and no setLoadProgress call follows.
		loadRemainingImages(barLength);
	}

	/** 加载边框 */
	private static final void loadRimScreen() {
		reduceImageRefs();
		addImageRef(172);
		addImageRef(173);
		addImageRef(174);
		addImageRef(150);
		addImageRef(169);
		GameEngine.loadGame();
		flushImages();
		loadRemainingImages(barLength);
	}

	/** 加载商店图片 */
	private static final void loadShopScreen() {
		// No slot is claimed, so every slot whose count drops to zero is freed, and only slots
		// whose counts stay above zero remain to be loaded.
		reduceImageRefs();
		flushImages(); //释放图片资源
		loadRemainingImages(barLength - 10);//加载未加载的图片资源
		MusicPlayer.play("shop", -1);//播放商店音乐
		setLoadProgress(barLength);// 进度条
	}

	/** 加载边框图片 */
	public static final void loadRimSelectScreen() {
		reduceImageRefs();
		addImageRef(172);
		addImageRef(173);
		addImageRef(174);
		addImageRef(169);
		RankStore.initRanks();
		flushImages();
		loadRemainingImages(barLength);
	}

	/**
	 * 把一张大图切成若干片元，并将其添加到对象数组中
	 * 
	 * @param source
	 *            要切分的图片
	 * @param tiles
	 *            存放片元的数组
	 * @param tileStart
	 *            图片片元的起始索引
	 * @param tileCols
	 *            每行的片元数
	 * @param numTiles
	 *            片元总数
	 * @param tileWidth
	 *            每个片元的宽度
	 * @param tileHeight
	 *            每个片元的高度
	 * @param barLength
	 *            进度条的总长度
	 */
	public static final void splitImageTiles(Image source, Image[] tiles,
			int tileStart, int tileCols, int numTiles,
			int tileWidth, int tileHeight,
			int barLength) {
		// Integer division: a 175-pixel bar over 100 tiles gives a step of 1, so the tiles add
		// only 100 to loadProgress before it is set to barLength at the end.
		int progressInc = barLength / numTiles;
		// A single pixel buffer of tileWidth * tileHeight ints is reused for every tile.
		int[] temp = new int[tileWidth * tileHeight];
		for (int i = 0; i < numTiles; i++) {
			if (tiles[tileStart + i] == null) {
				// Tile i is read from column i % tileCols and row i / tileCols; tile 23 with 10
				// columns of 20 by 20 starts at x 60, y 40 and goes to slot 27.
				source.getRGB(temp, 0, tileWidth,
						(i % tileCols) * tileWidth, (i / tileCols) * tileHeight,
						tileWidth, tileHeight);
				tiles[tileStart + i] = Image.createRGBImage(temp, tileWidth, tileHeight, true);
			}
			// The count rises even when the tile already existed, so every call claims every tile
			// once. The step is added onto whatever loadProgress already held.
			imageRefCounts[tileStart + i]++;//图片的引用计数加1
			loadProgress += progressInc;
			GameCanvas.repaintNow();
		}
		System.gc();
		loadProgress = barLength;
		GameCanvas.repaintNow();
	}

	/**
	 * 根据图像索引得到图像
	 * 
	 * @param index
	 *            图像的索引
	 * @return 图像对象
	 */
	public static final Image getImage(int index) {
		// The image is loaded from its slot name only when the slot is empty, and only then does
		// the count rise; a slot that is already loaded is returned with its count unchanged.
		if (images[index] == null) {
			images[index] = DrawUtil.loadImage(imageNames[index]);
			imageWidths[index] = (short) images[index].getWidth();
			imageHeights[index] = (short) images[index].getHeight();

			imageRefCounts[index]++;
			DrawUtil.printDebug("loadImage(int index) value = "+ imageRefCounts[index]);
		}
		return images[index];
	}

	/**
	 * 根据图像索引装载图片文件
	 * 
	 * @param index
	 *            图像的索引
	 * @param fileName
	 *            文件名
	 * @return 图像对象
	 */
	public static final Image getImageNamed(int index, String fileName) {
		if (images[index] == null) {
			// The slot's name is replaced only when the slot is empty, and later reloads of this
			// slot after a flush use fileName.
			imageNames[index] = fileName;
			images[index] = DrawUtil.loadImage(imageNames[index]);
			imageWidths[index] = (short) images[index].getWidth();
			imageHeights[index] = (short) images[index].getHeight();

			imageRefCounts[index]++;
			DrawUtil.printDebug("loadImage(int index) value = "+ imageRefCounts[index]);
		}
		return images[index];
	}

	/**
	 * 加载全部图片
	 * 
	 * @param barLength
	 *            加载进度条的总长度
	 */
	public static final void loadRemainingImages(int barLength) {
		// The first pass counts the claimed empty slots so that each load can take an equal share
		// of the bar.
		int imgNum = 0;
		for (int i = 0; i < images.length; i++) {
			if (imageRefCounts[i] > 0 && images[i] == null) {
				imgNum++;
			}
		}

		// If nothing needs loading, the bar is shown full at once.
		if (imgNum == 0) {
			loadProgress = barLength;
			GameCanvas.repaintNow();	
			return;
		}
		
		// With a 166-pixel bar and 4 images, len is 41 and the bar reads 41, 82, 123 and then 164.
		int len = barLength / imgNum;// 整体进度条,表示单张图片所占的宽度
		DrawUtil.printDebug("loadImage() len = " + len);
		loadProgress = 0;
		for (int i = 0; i < images.length; i++) {
			// 所有需要显示的图片才到结束
			if (imageRefCounts[i] > 0 && images[i] == null) {
				images[i] =  DrawUtil.loadImage(imageNames[i]);
				imageWidths[i] = (short) images[i].getWidth();
				imageHeights[i] = (short) images[i].getHeight();
				loadProgress += len;//进度
				GameCanvas.repaintNow();//刷屏当前进度条状态
				DrawUtil.printDebug("loadAllImage() value = " + imageRefCounts[i]
						+ "," + imageNames[i]);
			}
		}
		// After the loop loadProgress is imgNum * len (164 in that example), and this snaps it to
		// the full barLength to close the gap left by the division.
		if(loadProgress == imgNum * len) {
			loadProgress = barLength;
			GameCanvas.repaintNow();
		}

	}

	/**
	 * 增加某张图片的引用计数
	 * 
	 * @param index
	 *            设置需要的某张图片
	 */
	public static final void addImageRef(int index) {
		// Indices outside the table are logged and ignored.
		if (index < 0 || index >= imageRefCounts.length) {
			DrawUtil.printDebug("unloadImage mImageRef 数组越界：" + index);
			return;
		}
		imageRefCounts[index]++;
		DrawUtil.printDebug("augmentImageRef(int index) value = " + imageRefCounts[index]
				+ "," + imageNames[index]);
	}

	/**
	 * 删除某张图片,把它的内存资源置null
	 * 
	 * @param index
	 *            设置需要删除的某张图片
	 */
	public static final void unloadImage(int index) {
		if (index < 0 || index >= imageRefCounts.length) {
			DrawUtil.printDebug("unloadImage mImageRef 数组越界：" + index);
			return;
		}
		// The count falls only when an image was present; clearing an empty slot leaves its count
		// as it was. A slot whose count stays above zero is loaded again by the next
		// loadRemainingImages.
		if (images[index] != null) {
			images[index] = null;
			imageRefCounts[index]--;
			DrawUtil.printDebug("unloadImage value = " + imageRefCounts[index]);
		} 
	}

	/** 所有图片的引用计数减1 */
	public static final void reduceImageRefs() {
		for (int i = 0; i < images.length; i++) {
			// Counts never go below zero, so slots that nobody claims stay at zero.
			if (imageRefCounts[i] > 0) {
				imageRefCounts[i]--;
			}
		}
		DrawUtil.printDebug("reduceAllImageRef");
	}

	/**
	 * 释放引用计数为0的图片对象
	 * 
	 */
	public static final void flushImages() {
		int freeNum = 0;
		for (int i = 0; i < images.length; i++) {
			// Every slot at zero is cleared, including ones already empty, so the log reports the
			// number of slots whose count is above zero, loaded or not.
			if (imageRefCounts[i] == 0) {
				images[i] = null;
				freeNum++;
			}
		}
		System.gc();
		DrawUtil.printDebug("flushImages()释放后还剩余" + (images.length - freeNum)
				+ "个有效资源图片对象!");
	}

	/**
	 * 设置资源加载的进度
	 * 
	 * @param progress
	 *            当前加载的进度
	 */
	public static final void setLoadProgress(int progress) {
		loadProgress = progress;
		GameCanvas.repaintNow();
	}

	/** 加载提示语 */
	private static final void loadTips() {
		// Tips are read and wrapped once and kept for every later loading screen.
		if (tips == null) {
			tips = DrawUtil.wrapText(DrawUtil.readResourceText("/text/" + "tips.txt"), 100000, DrawUtil.font);
		}
		// -100 means no tip has been chosen since the last release; releaseLoadedData sets it
		// back, so each loading screen picks a new random tip.
		if (tipIndex == -100)
			showTip(-1);// 第一次随机选取提示语
	}

	/**
	 * 设置显示提示索引值
	 * 
	 * @param tipIndex
	 *            显示的提示语索引值,-1表示随机
	 */
	public static final void showTip(int tipIndex) {
		// -1 picks an index from randomInRange over 0 to tips.length - 1; any other value is used
		// as it is and must index tips.
		if (tipIndex==-1)
			ImageManager.tipIndex = DrawUtil.randomInRange(0, tips.length - 1);
		else
			ImageManager.tipIndex = tipIndex;
		MenuList.reset();
		// The chosen tip is wrapped to 146 pixels and handed to MenuList, which drawTip paints.
		MenuList.items = DrawUtil.wrapText(tips[ImageManager.tipIndex], 146, DrawUtil.font);
	}

	/**
	 * 绘制随机提示
	 * 
	 * @param g
	 *            画布
	 */
	public static final void drawTip(Graphics g) {
		if (MenuList.items == null)
			return;
		// The clip is reset to the full 176 by 208 screen because earlier drawing may have
		// narrowed it.
		g.setClip(0, 0, 176, 208);
		MenuList.configure(textColor, barColor, 10, 0, false, true);
		MenuList.paint(g, 88, 86, 1, 1);
	}

	/**
	 * 绘制进度条
	 * 
	 * @param g
	 *            画布
	 */
	public static final void drawLoadingBar(Graphics g) {
		final int X = barX, Y = barY, barLen = barLength;
		// loadProgress is clamped to the bar length and the clamped value is stored back.
		loadProgress = loadProgress > barLen ? barLen : loadProgress;
		g.setColor(backgroundColor);
		g.fillRect(0, 0, 176, 208);
		drawTip(g);// 绘制随机提示

		g.setClip(0, 0, 176, 208);// 恢复剪切域
		g.setColor(barColor);
		// Two border lines at Y - 3 and Y - 1 enclose the one-pixel fill line at Y - 2, drawn from
		// X up to the current progress.
		g.drawLine(X, Y - 1, X + barLen, Y - 1);// 进度条边框
		g.drawLine(X, Y - 3, X + barLen, Y - 3);// 进度条边框
		g.setColor(textColor);
		g.drawLine(X, Y - 2, X + loadProgress, Y - 2);// 进度条内部

		String text;
		// A progress of 132 on a 176-pixel bar gives 75.
		int progress = loadProgress * 100 / barLen;// 百分比
		if (progress < 100) {
			text = new StringBuffer().append("加载数据：").append(progress).append("%").toString();
		} else {
			text = "按5键继续游戏!";
		}
		// At 100 percent the prompt blinks: it is drawn only while frameCounter % 10 is below 5,
		// so it shows for five frames and is hidden for the next five.
		if (progress < 100 || GameCanvas.frameCounter % 10 < 5) {
			DrawUtil.drawAnchoredText(g, text,
					(176 - DrawUtil.font.stringWidth(text)) >> 1, Y + 5, barColor, textColor,
					0);
		}
	}

	/**
	 * 用户需要进入下一个界面，要清除掉相关加载的文件资源
	 * 
	 * @param isChangeMode
	 *            是否需要切换场景
	 */
	public static final void releaseLoadedData(boolean isChangeMode) {
		// This acts only on key code -5 or KEY_NUM5 (the '5' key named in the prompt), and only once the
		// bar is full.
		if ((GameCanvas.lastKey == -5 || GameCanvas.lastKey == Canvas.KEY_NUM5)
				&& loadProgress >= barLength) {
			for (int i = 0; i < dataBuffers.length; i++) {
				if (dataBuffers[i] != null) {
					// The stored header byte goes back into element 0 of each registered buffer,
					// and the slot is emptied.
					dataBuffers[i][0] = dataHeaders[i];//写回首字节
					dataBuffers[i] = null;//清理数据
				}
			}
			dataCount = 0;
			loadProgress = 0;
			// The saved state is restored only if the screen is still in loading state 3.
			if (GameCanvas.getScreenState() == 3) {
				GameCanvas.setScreenState(savedState);
			}
			if (isChangeMode) { // 播放切换场景的过渡效果
				TransitionEffects.startRandomSlide();
			}
			tipIndex = -100;
		}
	}
}
