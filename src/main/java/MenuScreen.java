/*
 * Drives the title menu and its sub-screens: a mode wheel, role selection, stage selection,
 * rankings, settings, help and about pages. The single value in screenState picks the screen, and
 * paint, update and onPointerPressed each switch on it to one painter, key handler or touch
 * handler. The touch handlers only turn a tapped rectangle into a value in GameCanvas.lastKey and
 * then run the same key handler, so keys and taps share one path. Most moves between screens start
 * a fade, set a loading state through ImageManager.setNextState and queue new values for
 * GameCanvas.screenState and screenState with addDataBuffer, while settings, help and about switch
 * at once through setScreen. initMenu must run before the menu, role and stage handlers, since
 * they read menu.selectedIndex.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
    // Active screen id; values outside 0..9 show the main menu list.
    public static byte[] screenState = { -1 };
    /**
     * While true, paintMenu shows only a blinking prompt; the next update or onPointerPressed call
     * just clears it and returns.
     */
    public static boolean introPending = true;
    /**
     * Role shown on screen 8, kept in 0..2 by wrapping; it picks the roleRatios row, the role text
     * file and the tank image slot.
     */
    public static byte roleIndex = 0;
    /**
     * Set when the chosen mode already has a save; while set, paintMenu overlays the continue/new
     * choice and keys and taps go to the dialog instead of the wheel.
     */
    public static boolean recordPrompt = false;
    /**
     * Zero-based stage picked on screen 9, stepped within 0..GameEngine.unlockedLevel.
     */
    public static byte stage = 0;
    /**
     * scoreX and rowY are scratch values reused by the painters and carry nothing from one frame
     * to the next.
     */
    public static int scoreX = 0;
    public static int rowY = 0;
    /**
     * Colours for the settings, help and about pages; the volume bars use textColor for outlines
     * and highlightColor for fills.
     */
    public static int backgroundColor = 0;
    public static int textColor = 0x353535;
    public static int highlightColor = 0xFFFFFF;

    /**
     * As paintRanking reads it: metrics[0] is the title's y, metrics[1] the gap added to the line
     * height between rows, and metrics[2] the x the name column is centred on, mirrored for scores
     * at 176 - metrics[2].
     */
    public static final int[] metrics = DrawUtil.parseIntArray("/config.i", 7);
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Role box geometry as paintRoleStats reads it: [0] and [1] the first box's corner, [2] and
     * [3] its size, [4] the gap between boxes and [5] how far the blinking frame reaches past the
     * box.
     */
    private static final int[] panelBounds = DrawUtil.parseIntArray("/config.i", 3);
    /**
     * [0] and [1] are the point the tank image is centred on; [2] and [3] the first stat bar's x
     * and y, [4] its full width, [5] its height and [6] the vertical step to the next bar.
     */
    private static final int[] slotBounds = DrawUtil.parseIntArray("/config.i", 4);
    /**
     * Box for the role text: [0] and [1] its left and top, [2] its width, from which 20 is taken
     * for wrapping, and [3] its height, which sets how many rows MenuList shows.
     */
    private static final int[] titleBounds = DrawUtil.parseIntArray("/config.i", 5);

    // Per role: three stat bar fill percentages.
    private static final short[][] roleRatios =
    {
        { 90, 50, 50 },
        { 70, 40, 80 },
        { 100, 80, 100 }
    };

    /**
     * Wrapped lines of the current role's text, filled by loadRoleText.
     */
    private static String[] helpLines = null;

    /**
     * Created once by initMenu; its selectedIndex is the chosen wheel entry, and the role and
     * stage screens later branch on it to start a mode.
     */
    public static ScrollWheel menu = null;
    /**
     * Top y of the wheel; both scroll arrows are placed relative to it.
     */
    private static final int menuTop = DrawUtil.parseIntArray("/config.i", 9)[0];

    /**
     * Horizontal push of the arrow pair in paintArrowPanel, stepped in 2s between 0 and 10;
     * bounceUp tells updateBounce which way it moves.
     */
    public static int bounceOffset = 0;
    public static boolean bounceUp = true;

    /**
     * Switches screen at once, without the fade and queued state that most transitions use.
     */
    public static final void setScreen(byte state)
    {
        screenState[0] = state;
    }

    /**
     * Screens 1, 2 and 7 draw nothing here; any id outside the listed cases, -1 included, draws
     * the mode wheel.
     */
    public static final void paint(Graphics g)
    {
        switch (screenState[0])
        {
            case 0:
                paintMain(g);
                return;

            case 1:
                return;

            case 2:
                return;

            case 3:
                paintRanking(g);
                return;

            case 4:
                paintSettings(g);
                return;

            case 5:
                paintHelp(g);
                return;

            case 6:
                paintAbout(g);
                return;

            case 8:
                paintRoleStats(g);
                return;

            case 9:
                paintStageSelect(g);
                return;

            case 7:
                return;
        }

        paintMenu(g);
    }

    private static final void paintRanking(Graphics g)
    {
        // Fills the whole 176 x 208 screen and draws a bordered frame before any text.
        paintTiledFrame(g, 0, 0, 176, 208, 0);

        // The old font is put back at the end so other painters keep theirs.
        Font oldFont = g.getFont();
        g.setFont(menuFont);
        int lineHeight = DrawUtil.fontHeightOf(menuFont);

        g.setClip(0, 0, 176, 208);
        g.setColor(0xFFFFFF);

        String title = "排行榜";
        // Centred with (176 - width) >> 1, since >> binds looser than -; a 36-pixel title lands at
        // x = 70.
        g.drawString(title, 176 - DrawUtil.textWidthWithFont(title, menuFont) >> 1, metrics[0], 0);

        String[] modes = { "剧情模式", "塔防模式", "生存模式" };
        String modeName = modes[RankStore.rankMode];
        // Rows step by metrics[1] + lineHeight: with metrics 10 and 4 and a 14-pixel font, the
        // mode row is at 28, the column labels at 46 and ranking entry i at 64 + 18 * i.
        rowY = metrics[0] + metrics[1] + lineHeight;
        g.drawString(modeName, 176 - DrawUtil.textWidthWithFont(modeName, menuFont) >> 1, rowY, 0);
        // The arrows sit 10 pixels wider than the mode name, 5 on each side, plus the bounce.
        paintArrowPanel(g, 88, rowY, DrawUtil.textWidthWithFont(modeName, menuFont) + 10, lineHeight);

        g.setClip(0, 0, 176, 208);
        String nameLabel = "名称";
        rowY = metrics[0] + (metrics[1] + lineHeight) * 2;
        g.drawString(nameLabel, metrics[2] - DrawUtil.textWidthWithFont(nameLabel, menuFont) / 2, rowY, 0);
        String scoreLabel = "分数";
        g.drawString(scoreLabel, 176 - metrics[2] - (DrawUtil.textWidthWithFont(scoreLabel, menuFont) / 2), rowY, 0);
        rowY += metrics[1] + lineHeight;

        // RankStore.rankScores must be at least as long as RankStore.rankNames.
        for (int i = 0; i < RankStore.rankNames.length; i++)
        {
            g.drawString(RankStore.rankNames[i], metrics[2] - (DrawUtil.textWidthWithFont(RankStore.rankNames[i], menuFont) / 2), i * (metrics[1] + lineHeight) + rowY, 0);
            String scoreText = String.valueOf(RankStore.rankScores[i]);
            // Each score is centred on 176 - metrics[2]; scoreX keeps its left edge so the
            // underline can end 20 pixels past the score's centre.
            scoreX = 176 - metrics[2] - (DrawUtil.textWidthWithFont(scoreText, menuFont) / 2);
            g.drawString(scoreText, scoreX, rowY + i * (metrics[1] + lineHeight), 0);
            // The underline runs one pixel below the row's text, from 20 pixels left of the name
            // column's centre.
            int lineY = i * (metrics[1] + lineHeight) + rowY + lineHeight + 1;
            g.drawLine(metrics[2] - 20, lineY, scoreX + (DrawUtil.textWidthWithFont(scoreText, menuFont) / 2) + 20, lineY);
        }

        g.setFont(oldFont);
    }

    private static final void onRankingKey()
    {
        // Left and right step rankMode through 0..2 with wraparound and reload the table with
        // initRanks; back returns to the wheel and the confirm keys are swallowed.
        switch (GameCanvas.lastKey)
        {
            case -3:
            case Canvas.KEY_NUM4:
                RankStore.rankMode--;
                if (RankStore.rankMode < 0)
                {
                    RankStore.rankMode = 2;
                }
                RankStore.initRanks();
                return;

            case -4:
            case Canvas.KEY_NUM6:
                RankStore.rankMode++;
                if (RankStore.rankMode > 2)
                {
                    RankStore.rankMode = 0;
                }
                RankStore.initRanks();
                return;

            case -7:
            case Canvas.KEY_POUND:
                // Back to the mode wheel: fade, loading state 0, GameCanvas.screenState 1 and menu
                // screen -1; the role, stage and main screens leave by the same four calls.
                TransitionEffects.startRandomFadeIn();
                ImageManager.setNextState((byte) 0);
                ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                ImageManager.addDataBuffer(screenState, (byte) -1);
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                return;
        }
    }

    private static final void paintRoleStats(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        // Image 171 is the role-selection background; everything else is drawn over it.
        g.drawImage(ImageManager.images[171], 0, 0, 0);

        // Blink the selection frame every other frame.
        if (GameCanvas.frameCounter % 2 == 0)
        {
            g.setColor(0xFFFFFF);
        }
        else
        {
            g.setColor(0xFA1111);
        }
        // Frame x is panelBounds[0] + (box width + gap) * roleIndex, pulled out by the padding;
        // with 10, 50, 6 and 2, role 2 gives x = 120 and a width of 54.
        g.drawRect(panelBounds[0] + (panelBounds[2] + panelBounds[4]) * roleIndex - panelBounds[5], panelBounds[1] - panelBounds[5], panelBounds[2] + panelBounds[5] * 2, panelBounds[3] + panelBounds[5] * 2);

        // Each role owns four entries in ImageManager.tankIndices and this takes the fourth of
        // them.
        int imageSlot = roleIndex * 4 + 3;
        // Only the top third of the image is drawn (height / 3, source offset 0), centred on
        // slotBounds[0] across and on slotBounds[1] down.
        DrawUtil.drawClippedImage(g, ImageManager.images[ImageManager.tankIndices[imageSlot]],
                slotBounds[0] - ImageManager.imageWidths[ImageManager.tankIndices[imageSlot]] / 2,
                slotBounds[1] - ImageManager.imageHeights[ImageManager.tankIndices[imageSlot]] / 3 / 2,
                ImageManager.imageWidths[ImageManager.tankIndices[imageSlot]],
                ImageManager.imageHeights[ImageManager.tankIndices[imageSlot]] / 3, 0, 0);

        // Cover the unfilled part of each stat bar.
        short ratio1 = roleRatios[roleIndex][0];
        // This dark rectangle hides the part of the bar past the percentage; with a 60-pixel bar
        // and 70 percent, fill is 42 and the cover is 18 pixels wide from x + 42, while at 100
        // percent the cover has zero width.
        int fill1 = slotBounds[4] * ratio1 / 100;
        g.setClip(0, 0, 176, 208);
        g.setColor(0x242424);
        g.fillRect(slotBounds[2] + fill1, slotBounds[3], slotBounds[4] - fill1, slotBounds[5]);

        short ratio2 = roleRatios[roleIndex][1];
        int fill2 = slotBounds[4] * ratio2 / 100;
        g.fillRect(slotBounds[2] + fill2, slotBounds[3] + slotBounds[6], slotBounds[4] - fill2, slotBounds[5]);

        short ratio3 = roleRatios[roleIndex][2];
        int fill3 = slotBounds[4] * ratio3 / 100;
        g.fillRect(slotBounds[2] + fill3, slotBounds[3] + slotBounds[6] * 2, slotBounds[4] - fill3, slotBounds[5]);

        // Reassigned every frame because help and about store their own lines in the same
        // MenuList.items field.
        MenuList.items = helpLines;
        // Visible rows are the box height divided by MenuList.rowHeight; the list is centred at x
        // 88 on the box's vertical middle.
        MenuList.configure(0xE8E8E8, 0x353535, titleBounds[3] / MenuList.rowHeight, titleBounds[0] + titleBounds[2] - 5, true, false);
        MenuList.paint(g, 88, titleBounds[1] + (titleBounds[3] >> 1), 1, 1);
    }

    /**
     * Called on each role change and before each transition into screen 8 in this class, so
     * helpLines matches roleIndex when paintRoleStats reads it.
     */
    private static final void loadRoleText()
    {
        MenuList.reset();
        // The file name is built from the index, so roles 0, 1 and 2 read role0.txt, role1.txt and
        // role2.txt.
        String text = DrawUtil.readResourceTextWithEncoding(("/text/role" + roleIndex + ".txt"), "UTF-8");
        // Wrapped 20 pixels narrower than the text box.
        helpLines = DrawUtil.wrapText(text, titleBounds[2] - 20, DrawUtil.font);
    }

    private static final void onRoleKey()
    {
        // Passed on first so up and down keys scroll the role text before the switch handles left,
        // right, back and confirm.
        MenuList.handleKey(GameCanvas.lastKey);

        switch (GameCanvas.lastKey)
        {
            case -7:
            case Canvas.KEY_POUND:
                // The new game is dropped, so a save continued later is not started over.
                GameEngine.pendingAction = -1;
                TransitionEffects.startRandomFadeIn();
                ImageManager.setNextState((byte) 0);
                ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                ImageManager.addDataBuffer(screenState, (byte) -1);
                return;

            case -3:
            case Canvas.KEY_NUM4:
                // Wraps 0 to 2 and 2 to 0, loading the new role's text at once.
                roleIndex--;
                if (roleIndex < 0)
                {
                    roleIndex = 2;
                }
                loadRoleText();
                return;

            case -4:
            case Canvas.KEY_NUM6:
                roleIndex++;
                if (roleIndex > 2)
                {
                    roleIndex = 0;
                }
                loadRoleText();
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Confirm keeps roleIndex as GameEngine.characterType and starts the wheel's mode:
                // entry 0 loads state 2 and opens screen 0, the dialog screen, while entries 1 and
                // 2 load state 1 with GameCanvas.screenState 2 and leave screenState as it is; any
                // other entry leaves the key unused.
                switch (menu.selectedIndex)
                {
                    case 0:
                        GameEngine.characterType = roleIndex;
                        TransitionEffects.startRandomFadeIn();
                        ImageManager.setNextState((byte) 2);
                        ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                        ImageManager.addDataBuffer(screenState, (byte) 0);
                        return;

                    case 1:
                        GameEngine.characterType = roleIndex;
                        TransitionEffects.startRandomFadeIn();
                        ImageManager.setNextState((byte) 1);
                        ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 2);
                        return;

                    case 2:
                        GameEngine.characterType = roleIndex;
                        TransitionEffects.startRandomFadeIn();
                        ImageManager.setNextState((byte) 1);
                        ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 2);
                        return;
                }
                return;
        }
    }

    private static final void paintMain(Graphics g)
    {
        // Image 2 is the backdrop for the script dialog drawn over it.
        g.drawImage(ImageManager.images[2], 0, 0, 0);
        DialogScript.paintDialog(g);
    }

    /**
     * Path into play: fade, loading state 1 and GameCanvas.screenState 2, with no change to
     * screenState.
     */
    public static final void startGame()
    {
        TransitionEffects.startRandomFadeIn();
        ImageManager.setNextState((byte) 1);
        ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 2);
    }

    private static final void onMainKey()
    {
        // The level check runs only when DialogScript.handleKey returns true. Below 20, level 1
        // goes to PayDispatcher.setPayState(0) and any other level starts play; from 20 on,
        // menu.selectedIndex becomes 1, role selection opens with pendingAction 1, and
        // existModeOpen is set to 1 and saved.
        if (DialogScript.handleKey(GameCanvas.lastKey))
        {
            if (GameEngine.level < 20)
            {
                if (GameEngine.level == 1)
                {
                    PayDispatcher.setPayState(0);
                }
                else
                {
                    startGame();
                }
            }
            else
            {
                menu.selectedIndex = 1;
                GameEngine.pendingAction = 1;
                TransitionEffects.startRandomFadeIn();
                ImageManager.setNextState((byte) 5);
                ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                ImageManager.addDataBuffer(screenState, (byte) 8);
                loadRoleText();
                GameEngine.existModeOpen = 1;
                GameEngine.saveExistModeOpen();
            }
        }

        // Checked after the dialog, so back still leaves even on a call where the dialog also took
        // the key.
        switch (GameCanvas.lastKey)
        {
            case -7:
            case Canvas.KEY_POUND:
                TransitionEffects.startRandomFadeIn();
                ImageManager.setNextState((byte) 0);
                ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                ImageManager.addDataBuffer(screenState, (byte) -1);
                return;
        }
    }

    public static final void initMenu()
    {
        // The guard makes the call idempotent, keeping the existing wheel and its selection.
        if (menu != null)
        {
            return;
        }
        menu = new ScrollWheel(false);
        ScrollWheel wheel = menu;
        // bytes[0] keeps its default 0, so the data is 0, 1, 2, 8, 3, 4, 5, 7.
        byte[] bytes = new byte[8];
        bytes[1] = 1;
        bytes[2] = 2;
        bytes[3] = 8;
        bytes[4] = 3;
        bytes[5] = 4;
        bytes[6] = 5;
        bytes[7] = 7;
        wheel.setData(bytes, 0, 3);
        // Each cell is half the width and a ninth of the height of image 3; a 120 x 270 image
        // gives 60 x 30 cells.
        menu.setSize(ImageManager.imageWidths[3] >> 1, ImageManager.imageHeights[3] / 9);
        menu.setMargin(0);
    }

    private static final void paintMenu(Graphics g)
    {
        g.drawImage(ImageManager.images[1], 0, 0, 0);

        if (introPending)
        {
            // Visible for 5 frames out of every 10.
            if (GameCanvas.frameCounter % 10 < 5)
            {
                g.drawImage(ImageManager.images[0], 88, 158, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }

        rowY = menuTop;
        // Centred with (176 - menu.width) >> 1.
        menu.draw(g, 176 - menu.width >> 1, rowY, ImageManager.images[3]);

        // Up arrow: image 167 is a 2 x 2 sheet of which one quarter is drawn, half its height plus
        // 5 above the wheel; when menu.direction is 1 the source shifts left by half the width,
        // picking the right-hand frame.
        rowY = rowY - (ImageManager.imageHeights[167] / 2) - 5;
        int leftOffset = 0;
        if (menu.direction == 1)
        {
            // Here - binds before >>, so this is (-width) >> 1, which is -width / 2 for an even
            // width; width 30 gives -15.
            leftOffset = -ImageManager.imageWidths[167] >> 1;
        }
        DrawUtil.drawClippedImage(g, ImageManager.images[167], 176 - (ImageManager.imageWidths[167] / 2) >> 1, rowY, ImageManager.imageWidths[167] >> 1, ImageManager.imageHeights[167] >> 1, leftOffset, 0);

        // The down arrow sits 5 pixels under the wheel's full length and uses the lower row of the
        // sheet; its right-hand frame shows when direction is 0.
        rowY = menuTop + menu.getTotalLength() + 5;
        int rightOffset = 0;
        if (menu.direction == 0)
        {
            rightOffset = -ImageManager.imageWidths[167] >> 1;
        }
        DrawUtil.drawClippedImage(g, ImageManager.images[167], 176 - (ImageManager.imageWidths[167] / 2) >> 1, rowY, ImageManager.imageWidths[167] >> 1, ImageManager.imageHeights[167] >> 1, rightOffset, -ImageManager.imageHeights[167] >> 1);

        // Drawn last so the prompt covers the wheel.
        if (recordPrompt)
        {
            GameEngine.renderButtonBar(g, "存在记录,请选择!", "继续上次", "新的开始", null);
        }
    }

    private static final void paintStageSelect(Graphics g)
    {
        Font oldFont = g.getFont();
        g.setFont(menuFont);

        paintTiledFrame(g, 0, 0, 176, 208, 0);

        g.setClip(0, 0, 176, 208);
        // Image 172 is centred here; the same image gives the frame corners in paintTiledFrame.
        g.drawImage(ImageManager.images[172], 176 - ImageManager.imageWidths[172] >> 1, 208 - ImageManager.imageHeights[172] >> 1, 0);

        g.setColor(0xFFFFFF);
        String hint = "请选择任务阶段";
        // The screen is split into 69-pixel bands: the hint is centred in the first and the
        // reached stage, 138 pixels lower, in the third.
        g.drawString(hint, 176 - DrawUtil.textWidthWithFont(hint, menuFont) >> 1, 69 - DrawUtil.fontHeightOf(menuFont) >> 1, 0);

        // GameEngine.unlockedLevel is zero-based, so one is added for display.
        String stageText = "已到达任务阶段{" + (GameEngine.unlockedLevel + 1) + "}";
        g.drawString(stageText, 176 - DrawUtil.textWidthWithFont(stageText, menuFont) >> 1, (69 - DrawUtil.fontHeightOf(menuFont) >> 1) + 69 + 69, 0);

        // Shown one-based and padded to two digits: stage 4 shows "05", stage 11 shows "12".
        int stageNo = stage + 1;
        String numText;
        if (stageNo >= 10)
        {
            numText = new StringBuffer().append(stageNo).toString();
        }
        else
        {
            numText = new StringBuffer("0").append(stageNo).toString();
        }
        // Image 150 is a strip of ten equal digit cells, so each digit is a tenth of its width.
        DrawUtil.drawDigitImagesCentered(g, numText, 88, 208 - ImageManager.imageHeights[150] >> 1, ImageManager.imageWidths[150] / 10, ImageManager.imageHeights[150], 0, ImageManager.images[150]);

        // The arrows frame a 36-pixel band around the two digits.
        paintArrowPanel(g, 88, 208 - ImageManager.imageHeights[150] >> 1, 36, ImageManager.imageHeights[150]);

        g.setFont(oldFont);
    }

    private static final void paintArrowPanel(Graphics g, int x, int y, int width, int height)
    {
        int leftSrcY = 0;
        int rightSrcY = 0;

        // Show the pressed frame of the arrow matching the held key.
        if (GameCanvas.idleTimer == 10000)
        {
            // Left keys give the left arrow a source offset of one row down and right keys the
            // right arrow; the other arrow keeps row 0.
            switch (GameCanvas.lastKey)
            {
                case -3:
                case Canvas.KEY_NUM4:
                    leftSrcY = -1;
                    break;

                case -4:
                case Canvas.KEY_NUM6:
                    rightSrcY = -1;
                    break;
            }
        }

        // Image 169 is a 2 x 2 sheet: left arrows in the left column, right arrows in the right,
        // the normal row on top and the pressed row below.
        int halfWidth = ImageManager.imageWidths[169] >> 1;
        int halfHeight = ImageManager.imageHeights[169] >> 1;

        // Both arrows are centred on the band from y to y + height: with halfHeight 20 and height
        // 14 they start at y - 3. The left arrow's right edge sits bounceOffset pixels left of the
        // band, the right arrow's left edge as far right of it.
        DrawUtil.drawClippedImage(g, ImageManager.images[169], x - width / 2 - halfWidth - bounceOffset, y - (halfHeight - height >> 1), halfWidth, halfHeight, 0, leftSrcY * halfHeight);
        DrawUtil.drawClippedImage(g, ImageManager.images[169], x + width / 2 + bounceOffset, y - (halfHeight - height >> 1), halfWidth, halfHeight, -halfWidth, rightSrcY * halfHeight);

        // Called once per arrow panel painted, so the bounce advances one step on each frame these
        // screens are drawn.
        updateBounce();
    }

    /**
     * Steps by 2 up to 10 and back to 0; at each end one call only flips the direction, so from 0
     * a full swing takes 12 calls: five to reach 10, one to flip, five back to 0, one to flip.
     */
    public static final void updateBounce()
    {
        if (bounceUp)
        {
            if (bounceOffset < 10)
            {
                bounceOffset += 2;
            }
            else
            {
                bounceUp = false;
            }
        }
        else if (bounceOffset > 0)
        {
            bounceOffset -= 2;
        }
        else
        {
            bounceUp = true;
        }
    }

    /**
     * Draws a bordered frame from three images: 57 x 57 corners cut from the quadrants of image
     * 172, side edges from image 173 and top and bottom edges from image 174.
     */
    public static final void paintTiledFrame(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, width, height);

        // Edge pieces fill the span between corners, 114 being two corners. The loop runs from
        // rowCount down to 0 inclusive, one piece more than the quotient: with height 208 and a
        // 16-pixel tile, (208 - 114) / 16 = 5 gives six pieces from y + 57.
        int rowCount = (height - 114) / ImageManager.imageHeights[173];
        for (int i = rowCount; i >= 0; i--)
        {
            // The left edge uses the left half of image 173 and the right edge, through a source
            // offset of minus half its width, the right half.
            DrawUtil.drawClippedImage(g, ImageManager.images[173], x, y + 57 + i * ImageManager.imageHeights[173], ImageManager.imageWidths[173] >> 1, ImageManager.imageHeights[173], 0, 0);
            DrawUtil.drawClippedImage(g, ImageManager.images[173], x + width - (ImageManager.imageWidths[173] >> 1), y + 57 + i * ImageManager.imageHeights[173], ImageManager.imageWidths[173] >> 1, ImageManager.imageHeights[173], -ImageManager.imageWidths[173] >> 1, 0);
        }

        int colCount = (width - 114) / ImageManager.imageWidths[174];
        for (int i = colCount; i >= 0; i--)
        {
            // Top and bottom edges use the top and bottom halves of image 174 the same way.
            DrawUtil.drawClippedImage(g, ImageManager.images[174], x + 57 + i * ImageManager.imageWidths[174], y, ImageManager.imageWidths[174], ImageManager.imageHeights[174] >> 1, 0, 0);
            DrawUtil.drawClippedImage(g, ImageManager.images[174], x + 57 + i * ImageManager.imageWidths[174], y + height - (ImageManager.imageHeights[174] >> 1), ImageManager.imageWidths[174], ImageManager.imageHeights[174] >> 1, 0, -ImageManager.imageHeights[174] >> 1);
        }

        // Corners go last, over any edge piece that reaches into them; source offsets of -57 pick
        // the right and bottom quadrants.
        DrawUtil.drawClippedImage(g, ImageManager.images[172], x, y, 57, 57, 0, 0);
        DrawUtil.drawClippedImage(g, ImageManager.images[172], x + width - 57, y, 57, 57, -57, 0);
        DrawUtil.drawClippedImage(g, ImageManager.images[172], x, y + height - 57, 57, 57, 0, -57);
        DrawUtil.drawClippedImage(g, ImageManager.images[172], x + width - 57, y + height - 57, 57, 57, -57, -57);
    }

    private static final void onStageKey()
    {
        // Left and right step stage through 0..GameEngine.unlockedLevel with wraparound.
        switch (GameCanvas.lastKey)
        {
            case -3:
            case Canvas.KEY_NUM4:
                stage--;
                if (stage < 0)
                {
                    // Left from stage 0 wraps to GameEngine.unlockedLevel; stage is a byte, so the
                    // range must fit in 0..127.
                    stage = GameEngine.unlockedLevel;
                }
                return;

            case -4:
            case Canvas.KEY_NUM6:
                stage++;
                if (stage > GameEngine.unlockedLevel)
                {
                    stage = 0;
                }
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // GameEngine.level takes the stage before the mode branch, so it is set even when
                // selectedIndex matches neither case.
                GameEngine.level = stage;

                switch (menu.selectedIndex)
                {
                    // Entry 0 loads state 2 and opens screen 0; entry 1 loads state 1 with
                    // GameCanvas.screenState 2.
                    case 0:
                        TransitionEffects.startRandomFadeIn();
                        ImageManager.setNextState((byte) 2);
                        ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                        ImageManager.addDataBuffer(screenState, (byte) 0);
                        return;

                    case 1:
                        TransitionEffects.startRandomFadeIn();
                        ImageManager.setNextState((byte) 1);
                        ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 2);
                        return;
                }
                return;

            case -7:
            case Canvas.KEY_POUND:
                TransitionEffects.startRandomFadeIn();
                ImageManager.setNextState((byte) 0);
                ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                ImageManager.addDataBuffer(screenState, (byte) -1);
                return;
        }
    }

    private static final void onMenuKey()
    {
        if (recordPrompt)
        {
            onDialogKeyConfirm();
            return;
        }

        // The wheel sees every key first; then the confirm keys and the star key open the selected
        // entry.
        menu.scroll(GameCanvas.lastKey);
        switch (GameCanvas.lastKey)
        {
            case -6:
            case -5:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM5:
                onSelect();
                return;
        }
    }

    private static final void onDialogKeyConfirm()
    {
        // The prompt acts only for wheel entries 0 and 1, the two that can set recordPrompt in
        // onSelect.
        switch (menu.selectedIndex)
        {
            case 0:
            case 1:
                switch (GameCanvas.lastKey)
                {
                    // Start over: go to role selection with a fresh save.
                    case -7:
                    case Canvas.KEY_POUND:
                        TransitionEffects.startRandomFadeIn();
                        ImageManager.setNextState((byte) 5);
                        ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                        ImageManager.addDataBuffer(screenState, (byte) 8);
                        loadRoleText();
                        GameEngine.pendingAction = 1;
                        GameEngine.resetStats();
                        recordPrompt = false;
                        return;

                    // Continue: go to stage selection, which loads the save of the chosen mode and
                    // starts at stage 01, not at a stage picked in another mode.
                    case -6:
                    case -5:
                    case Canvas.KEY_STAR:
                    case Canvas.KEY_NUM5:
                        // The wheel entry becomes GameEngine.gameMode.
                        GameEngine.gameMode = (byte) menu.selectedIndex;
                        stage = 0;
                        TransitionEffects.startRandomFadeIn();
                        ImageManager.setNextState((byte) 6);
                        ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                        ImageManager.addDataBuffer(screenState, (byte) 9);
                        recordPrompt = false;
                        return;
                }
                return;
        }
    }

    /**
     * The same role-screen transition as the new-game paths, loading role text, but leaving
     * GameEngine.pendingAction unchanged.
     */
    public static final void resumeGame()
    {
        TransitionEffects.startRandomFadeIn();
        ImageManager.setNextState((byte) 5);
        ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
        ImageManager.addDataBuffer(screenState, (byte) 8);
        loadRoleText();
    }

    private static final void onSelect()
    {
        // Entries 0 and 1 check the save slot with the same number: with a save the prompt is
        // raised, otherwise role selection opens with pendingAction 1. Entry 2 goes to
        // PayDispatcher.setPayState(2), 3 to the rankings, 4 to 6 switch at once, and 7 calls
        // MainMIDlet.quit.
        switch (menu.selectedIndex)
        {
            case 0:
                if (GameEngine.hasSaveSlot(0))
                {
                    recordPrompt = true;
                }
                else
                {
                    TransitionEffects.startRandomFadeIn();
                    ImageManager.setNextState((byte) 5);
                    ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                    ImageManager.addDataBuffer(screenState, (byte) 8);
                    loadRoleText();
                    GameEngine.pendingAction = 1;
                }
                return;

            case 1:
                if (GameEngine.hasSaveSlot(1))
                {
                    recordPrompt = true;
                }
                else
                {
                    TransitionEffects.startRandomFadeIn();
                    ImageManager.setNextState((byte) 5);
                    ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                    ImageManager.addDataBuffer(screenState, (byte) 8);
                    loadRoleText();
                    GameEngine.pendingAction = 1;
                }
                return;

            case 2:
                PayDispatcher.setPayState(2);
                return;

            case 3:
                TransitionEffects.startRandomFadeIn();
                ImageManager.setNextState((byte) 7);
                ImageManager.addDataBuffer(GameCanvas.screenState, (byte) 1);
                ImageManager.addDataBuffer(screenState, (byte) 3);
                return;

            case 4:
                setScreen((byte) 4);
                return;

            case 5:
                MenuList.reset();
                // Wrapped to 156 pixels, 20 less than the screen width, and stored in the list
                // shared with the about and role pages.
                String helpText = DrawUtil.readResourceTextWithEncoding("/text/help.txt", "UTF-8");
                MenuList.items = DrawUtil.wrapText(helpText, 156, DrawUtil.font);
                setScreen((byte) 5);
                return;

            case 6:
                MenuList.reset();
                String aboutText = DrawUtil.readResourceTextWithEncoding("/text/about.txt", "UTF-8");
                MenuList.items = DrawUtil.wrapText(aboutText, 156, DrawUtil.font);
                setScreen((byte) 6);
                return;

            case 7:
                MainMIDlet.quit();
                break;
        }
    }

    /**
     * Per-frame key dispatch mirroring paint: the same screen id picks the handler, screens 1, 2
     * and 7 ignore keys, and ids outside the cases reach onMenuKey.
     */
    public static final void update()
    {
        // The call that clears the intro dispatches nothing, so no key is handled on that call.
        if (introPending)
        {
            introPending = false;
            return;
        }

        switch (screenState[0])
        {
            case 0:
                onMainKey();
                return;

            case 1:
                return;

            case 2:
                return;

            case 3:
                onRankingKey();
                return;

            case 4:
                onSettingsKey();
                return;

            case 5:
                onHelpKey();
                return;

            case 6:
                onAboutKey();
                return;

            case 8:
                onRoleKey();
                return;

            case 9:
                onStageKey();
                return;

            case 7:
                return;
        }

        onMenuKey();
    }

    /**
     * Rectangles use strict bounds, so a tap exactly on an edge such as x = 33 falls to the next
     * test, and a tap in none of them returns without calling onMainKey. The two bottom corners
     * give -6 and -7, the bottom middle KEY_NUM0, and two small boxes -1 and -2.
     */
    private static final void onMainPressed(int x, int y)
    {
        if (x < 33 && y > 303)
        {
            GameCanvas.lastKey = -6;
        }
        else if (x > 207 && y > 303)
        {
            GameCanvas.lastKey = -7;
        }
        else if (x > 98 && y > 303
                 && x < 143 && y < 320)
        {
            GameCanvas.lastKey = Canvas.KEY_NUM0;
        }
        else if (x > 229 && y > 245 && x < 238 && y < 253)
        {
            GameCanvas.lastKey = -1;
        }
        else if (x > 229 && y > 284 && x < 238 && y < 293)
        {
            GameCanvas.lastKey = -2;
        }
        else
        {
            return;
        }
        onMainKey();
    }

    // The role boxes preset the index so the following left/right step lands on the tapped role.
    private static final void onRolePressed(int x, int y)
    {
        if (x > 14 && y > 51 && x < 83 && y < 127)
        {
            roleIndex = 1;
            GameCanvas.lastKey = -3;
        }
        else if (x > 89 && y > 51 && x < 153 && y < 127)
        {
            roleIndex = 0;
            GameCanvas.lastKey = -4;
        }
        else if (x > 164 && y > 51 && x < 228 && y < 127)
        {
            roleIndex = 1;
            GameCanvas.lastKey = -4;
        }
        else if (x > 228 && y > 227 && x < 234 && y < 237)
        {
            GameCanvas.lastKey = -1;
        }
        else if (x > 228 && y > 268 && x < 234 && y < 278)
        {
            GameCanvas.lastKey = -2;
        }
        else if (x < 39 && y > 303)
        {
            GameCanvas.lastKey = -5;
        }
        else if (x > 201 && y > 303)
        {
            GameCanvas.lastKey = -7;
        }
        else
        {
            return;
        }
        onRoleKey();
    }

    /**
     * The middle box between the arrows and the bottom-left corner both confirm with -5; the
     * bottom-right corner backs out with -7.
     */
    private static final void onStagePressed(int x, int y)
    {
        if (x > 76 && y > 151 && x < 108 && y < 169)
        {
            GameCanvas.lastKey = -3;
        }
        else if (x > 130 && y > 151 && x < 165 && y < 169)
        {
            GameCanvas.lastKey = -4;
        }
        else if (x > 108 && y > 151 && x < 130 && y < 169)
        {
            GameCanvas.lastKey = -5;
        }
        else if (x < 76 && y > 219)
        {
            GameCanvas.lastKey = -5;
        }
        else if (x > 165 && y > 219)
        {
            GameCanvas.lastKey = -7;
        }
        else
        {
            return;
        }
        onStageKey();
    }

    /**
     * The left corner gives -6, continuing the save; the right corner gives -7, starting over.
     */
    private static final void onDialogPressed(int x, int y)
    {
        if (x < 72 && y > 284)
        {
            GameCanvas.lastKey = -6;
        }
        else if (x > 168 && y > 284)
        {
            GameCanvas.lastKey = -7;
        }
        else
        {
            return;
        }
        onDialogKeyConfirm();
    }

    private static final void onMenuPressed(int x, int y)
    {
        // While the save prompt shows, taps reach only its two buttons.
        if (recordPrompt)
        {
            onDialogPressed(x, y);
            return;
        }

        // Three stacked boxes over the wheel: top -1, bottom -2, middle -5 to select.
        if (x > 89 && y > 206 && x < 151 && y < 238)
        {
            GameCanvas.lastKey = -1;
        }
        else if (x > 89 && y > 255 && x < 151 && y < 287)
        {
            GameCanvas.lastKey = -2;
        }
        else if (x > 89 && y > 238 && x < 151 && y < 255)
        {
            GameCanvas.lastKey = -5;
        }
        else
        {
            return;
        }
        onMenuKey();
    }

    private static final void onModePressed(int x, int y)
    {
        // The arrows beside the mode name step rankMode; the lower right corner backs out.
        if (x > 65 && y > 48 && x < 92 && y < 66)
        {
            GameCanvas.lastKey = -3;
        }
        else if (x > 147 && y > 48 && x < 176 && y < 66)
        {
            GameCanvas.lastKey = -4;
        }
        else if (x > 176 && y > 296)
        {
            GameCanvas.lastKey = -7;
        }
        else
        {
            return;
        }
        onRankingKey();
    }

    // Each volume bar presets the level so the following left/right step lands on the tapped bar.
    public static final void onSettingsPressed(int x, int y)
    {
        // Bar 1 toggles: from volume 1 the step gives 0, from any other value 2 - 1 = 1. Bars 2 to
        // 5 give 3 - 1 = 2, 4 - 1 = 3, 3 + 1 = 4 and 4 + 1 = 5.
        if (x > 82 && y > 140 && x < 95 && y < 181)
        {
            if (MusicPlayer.volume == 1)
            {
                GameCanvas.lastKey = -3;
            }
            else
            {
                MusicPlayer.volume = 2;
                GameCanvas.lastKey = -3;
            }
        }
        else if (x > 98 && y > 140 && x < 111 && y < 181)
        {
            MusicPlayer.volume = 3;
            GameCanvas.lastKey = -3;
        }
        else if (x > 114 && y > 140 && x < 128 && y < 181)
        {
            MusicPlayer.volume = 4;
            GameCanvas.lastKey = -3;
        }
        else if (x > 130 && y > 140 && x < 143 && y < 181)
        {
            MusicPlayer.volume = 3;
            GameCanvas.lastKey = -4;
        }
        else if (x > 146 && y > 140 && x < 159 && y < 181)
        {
            MusicPlayer.volume = 4;
            GameCanvas.lastKey = -4;
        }
        else if (x > 130 && y > 88 && x < 159 && y < 116)
        {
            // The sound box switches between setVolume(0) and setVolume(3) and returns without a
            // key step.
            if (!MusicPlayer.enabled)
            {
                MusicPlayer.setVolume(3);
            }
            else
            {
                MusicPlayer.setVolume(0);
            }
            return;
        }
        else if (x > 197 && y > 293)
        {
            GameCanvas.lastKey = -7;
        }
        else
        {
            return;
        }
        onSettingsKey();
    }

    public static final void onHelpPressed(int x, int y)
    {
        // The back corner is tested first; then the upper part of the screen scrolls up with -1
        // and the rest down with -2.
        if (x > 197 && y > 293)
        {
            GameCanvas.lastKey = -7;
        }
        else if (y < 160)
        {
            GameCanvas.lastKey = -1;
        }
        else if (y < 160)
        {
            return;
        }
        else
        {
            GameCanvas.lastKey = -2;
        }
        onHelpKey();
    }

    private static final void onAboutPressed(int x, int y)
    {
        // Only the back corner reacts.
        if (x > 197 && y > 293)
        {
            GameCanvas.lastKey = -7;
            onAboutKey();
        }
    }

    /**
     * Touch dispatch mirroring update, with the same intro handling and screen ids.
     */
    public static final void onPointerPressed(int x, int y)
    {
        if (introPending)
        {
            introPending = false;
            return;
        }

        switch (screenState[0])
        {
            case 0:
                onMainPressed(x, y);
                return;

            case 1:
                return;

            case 2:
                return;

            case 3:
                onModePressed(x, y);
                return;

            case 4:
                onSettingsPressed(x, y);
                return;

            case 5:
                onHelpPressed(x, y);
                return;

            case 6:
                onAboutPressed(x, y);
                return;

            case 8:
                onRolePressed(x, y);
                return;

            case 9:
                onStagePressed(x, y);
                return;

            case 7:
                return;
        }

        onMenuPressed(x, y);
    }

    public static final void onSettingsKey()
    {
        switch (GameCanvas.lastKey)
        {
            case -3:
            case Canvas.KEY_NUM4:
                // The volume moves by one from MusicPlayer.volume through MusicPlayer.setVolume.
                MusicPlayer.setVolume(MusicPlayer.volume - 1);
                return;

            case -4:
            case Canvas.KEY_NUM6:
                MusicPlayer.setVolume(MusicPlayer.volume + 1);
                return;

            case -7:
            case Canvas.KEY_POUND:
                // Back leaves only when GameCanvas.getScreenState() is 1; otherwise the key does
                // nothing here.
                if (GameCanvas.getScreenState() == 1)
                {
                    setScreen((byte) -1);
                }
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                return;
        }
    }

    public static final void onHelpKey()
    {
        MenuList.handleKey(GameCanvas.lastKey);

        switch (GameCanvas.lastKey)
        {
            case -7:
            case Canvas.KEY_POUND:
                // The pause menu shows this help too; it leaves only the title menu's page.
                if (GameCanvas.getScreenState() == 1)
                {
                    setScreen((byte) -1);
                }
                return;
        }
    }

    public static final void onAboutKey()
    {
        // Unlike onHelpKey, back returns to the wheel whatever GameCanvas.getScreenState() is.
        MenuList.handleKey(GameCanvas.lastKey);

        switch (GameCanvas.lastKey)
        {
            case -7:
            case Canvas.KEY_POUND:
                setScreen((byte) -1);
                return;
        }
    }

    public static final void paintSettings(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 176, 208);

        int contentY = 0;
        int lineHeight = DrawUtil.font.getHeight();

        // Two four-pixel dividers frame the content, one under the title band and one above the
        // back label.
        paintDividers(g, 0, 30, 176);
        paintDividers(g, 0, 178, 176);

        String title = "游戏设置";
        // The title is centred in the 30-pixel band above the first divider.
        DrawUtil.drawAnchoredText(g, title, (176 - DrawUtil.font.stringWidth(title)) >> 1, 30 - lineHeight >> 1, textColor, highlightColor, 0);

        String backLabel = "返回";
        DrawUtil.drawAnchoredText(g, backLabel, 176 - DrawUtil.font.stringWidth(backLabel) - 4, 208 - lineHeight - 5, textColor, highlightColor, 0);

        String volumeLabel = MusicPlayer.enabled ? "声音状态:{开启}" : "声音状态:{关闭}";
        // The content block (label, 30 gap, 40-pixel bars, 30 gap, hint) is centred vertically:
        // with a 16-pixel line it is 132 pixels tall, so contentY = 38, the bars start at 84 and
        // the hint at 154.
        contentY = (208 - (lineHeight + 30 + 40 + 30 + lineHeight)) >> 1;
        DrawUtil.drawAnchoredText(g, volumeLabel, (176 - DrawUtil.font.stringWidth(volumeLabel)) >> 1, contentY, textColor, highlightColor, 0);

        // Five bars 12 wide and up to 40 high from x 50, with as many filled as
        // MusicPlayer.volume.
        paintVolumeBars(g, 50, contentY + lineHeight + 30, 12, 40, MusicPlayer.volume);

        String hintLabel = "按左右调整音量大小";
        DrawUtil.drawAnchoredText(g, hintLabel, (176 - DrawUtil.font.stringWidth(hintLabel)) >> 1, contentY + lineHeight + 30 + 40 + 30, textColor, highlightColor, 0);
    }

    private static final void paintVolumeBars(Graphics g, int x, int y, int barWidth, int barHeight, int level)
    {
        g.setColor(textColor);
        for (int i = 0; i < 5; i++)
        {
            // Bar i moves 16 pixels right and rises 5 pixels, so heights go 20, 25, 30, 35, 40
            // while every bottom stays at y + barHeight.
            g.drawRect(x + (barWidth + 4) * i, y - 5 * i + 20, barWidth, barHeight - 20 + 5 * i);
        }

        g.setColor(highlightColor);
        for (int i = 0; i < level; i++)
        {
            // Fills are inset one pixel inside each outline.
            g.fillRect(x + (barWidth + 4) * i + 1, y - 5 * i + 1 + 20, barWidth - 1, barHeight - 20 + 5 * i - 1);
        }
    }

    private static final void paintDividers(Graphics g, int x, int y, int endX)
    {
        // The outer two lines use textColor and the inner two highlightColor, giving a four-pixel
        // band.
        g.setColor(textColor);
        g.drawLine(x, y, endX, y);
        g.drawLine(x, y + 3, endX, y + 3);
        g.setColor(highlightColor);
        g.drawLine(x, y + 1, endX, y + 1);
        g.drawLine(x, y + 2, endX, y + 2);
    }

    public static final void paintHelp(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 176, 208);

        // Rows shown are the screen height less 40 divided by MenuList.rowHeight: 12 with 14-pixel
        // rows.
        MenuList.configure(highlightColor, textColor, (208 - 40) / MenuList.rowHeight, 171, true, true);
        MenuList.paint(g, 88, 99, 1, 1);

        String backLabel = "返回";
        DrawUtil.drawAnchoredText(g, backLabel, 176 - DrawUtil.font.stringWidth(backLabel) - 4, 208 - DrawUtil.font.getHeight() - 3, textColor, highlightColor, 0);
    }

    public static final void paintAbout(Graphics g)
    {
        // Same layout as paintHelp, with the list centred 5 pixels lower.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 176, 208);

        MenuList.configure(highlightColor, textColor, (208 - 40) / MenuList.rowHeight, 171, true, true);
        MenuList.paint(g, 88, 104, 1, 1);

        String backLabel = "返回";
        DrawUtil.drawAnchoredText(g, backLabel, 176 - DrawUtil.font.stringWidth(backLabel) - 4, 208 - DrawUtil.font.getHeight() - 3, textColor, highlightColor, 0);
    }
}
