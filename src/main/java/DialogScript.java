/*
 * Shows a paged conversation. startDialog reads a UTF-8 script resource, splits it into titled
 * entries whose text is wrapped to the dialog width, and turns the dialog on. paintDialog draws
 * the current entry's portrait and hands its lines to MenuList, and handleKey scrolls the list and
 * then moves to the next entry. All state is static and shared with MenuList, so startDialog must
 * run before painting or key handling, and every paint rewrites MenuList.items from dialogLines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DialogScript {
    public static String[] dialogTitles = null;
    public static String[][] dialogLines = null;
    public static Font dialogFont = DrawUtil.font;
    public static int dialogWidth = 10000;
    public static int dialogIndex = 0;
    public static boolean dialogActive = false;
    private static int[] layoutConfig = DrawUtil.parseIntArray("/config.i", 1);

    public static final void startDialog(String resourcePath) {
        // dialogWidth must be set before parseScript, which wraps text to it; it is
        // layoutConfig[1] minus 20 pixels.
        dialogWidth = layoutConfig[1] - 20;
        parseScript(resourcePath);
        dialogActive = true;
        dialogIndex = 0;
        MenuList.reset();
        DrawUtil.printDebug("------initDialog-------");
    }

    public static final void paintDialog(Graphics g) {
        if (dialogActive) {
            int imageId;
            // A title of "2" draws portrait 156 at the left edge; other titles draw the portrait
            // for GameEngine.characterType right-aligned to x 176, using image 0 for an unmatched
            // type.
            if (dialogTitles[dialogIndex].equals("2")) {
                g.drawImage(ImageManager.images[156], 0, layoutConfig[0] - ImageManager.imageHeights[156], 0);
            } else {
                imageId = 0;
                switch (GameEngine.characterType) {
                    case 0:
                        imageId = 157;
                        break;
                    case 1:
                        imageId = 158;
                        break;
                    case 2:
                        imageId = 159;
                        break;
                }
                g.drawImage(ImageManager.images[imageId], 176 - ImageManager.imageWidths[imageId], layoutConfig[0] - ImageManager.imageHeights[imageId], 0);
            }
            MenuList.items = dialogLines[dialogIndex];
            // Shift binds looser than +, so the width is (176 + layoutConfig[1]) / 2 - 5, e.g. 161
            // for 156; visible rows are (layoutConfig[2] - 6) / rowHeight.
            MenuList.configure(16777215, 3487029, (layoutConfig[2] - 6) / MenuList.rowHeight, (176 + layoutConfig[1] >> 1) - 5, true, false);
            MenuList.paint(g, 88, layoutConfig[0] + layoutConfig[2] / 2, 1, 1);
        }
    }

    /**
     * Returns true for KEY_NUM0, or when an advance key reaches the end of the last entry, where
     * dialogIndex stays put; -7 is ignored and other keys go to MenuList.
     */
    public static final boolean handleKey(int keyCode) {
        if (!dialogActive) {
            return false;
        }
        switch (keyCode) {
            case -7:
                break;
            default:
                if (keyCode == Canvas.KEY_NUM0) {
                    return true;
                }
                MenuList.handleKey(keyCode);
                break;
            case -6:
            case -5:
            // Key codes -6, -5 and KEY_NUM5 advance the dialog by forwarding KEY_NUM8 to the list.
            case Canvas.KEY_NUM5:
                MenuList.handleKey(Canvas.KEY_NUM8);
                // Only when topIndex is back at 0 does the dialog move to the next entry and reset
                // the list; otherwise the key just scrolled the current entry.
                if (MenuList.topIndex == 0) {
                    dialogIndex++;
                    if (dialogIndex > dialogTitles.length - 1) {
                        dialogIndex--;
                        return true;
                    }
                    MenuList.items = dialogLines[dialogIndex];
                    MenuList.reset();
                    break;
                }
                break;
        }
        return false;
    }

    // Each entry starts with a '#' title line; its text lines are wrapped to dialogWidth.
    public static final void parseScript(String resourcePath) {
        String script = DrawUtil.readResourceTextWithEncoding(resourcePath, "UTF-8");
        Vector lineBuffer = new Vector();
        int entryCount = 0;
        int lineCount = 0;
        int scriptLength = script.length();
        try {
            for (int i = 0; i < scriptLength; i++) {
                if (script.charAt(i) == '#') {
                    lineCount++;
                }
            }
            dialogTitles = new String[lineCount];
            dialogLines = new String[lineCount][];
            for (int i = 0; i < scriptLength; i++) {
                if (script.charAt(i) == '#') {
                    int titleStart = i;
                    do {
                        i++;
                    } while (script.charAt(i) != '\n');
                    // The title stops one character before '\n', dropping a CRLF's '\r'; i += 2
                    // then leaves lineStart on the first text character with i one past it.
                    dialogTitles[entryCount] = script.substring(titleStart + 1, i - 1);
                    i += 2;
                    int lineStart = i - 1;
                    char curChar = script.charAt(i);
                    while (curChar != '#') {
                        if (curChar == '\n' || i == scriptLength - 1) {
                            // The end likewise drops the '\r'; at the script's last index it is i
                            // + 1, so the final character is kept.
                            int endIndex = i - 1;
                            if (i == scriptLength - 1) {
                                endIndex = i + 1;
                            }
                            String curLine = script.substring(lineStart, endIndex);
                            int fitLength = curLine.length();
                            while (!curLine.equals("")) {
                                int lineWidth;
                                if ((lineWidth = dialogFont.substringWidth(curLine, 0, fitLength)) > dialogWidth + 0) {
                                    // The pixel overflow divided by one full-width glyph's width
                                    // estimates how many characters to drop, else one is dropped:
                                    // a 30-pixel overflow with 12-pixel glyphs drops 2, then the
                                    // width is tested again.
                                    int overflowChars = (lineWidth - (dialogWidth + 0)) / dialogFont.stringWidth("长");
                                    if (overflowChars > 0) {
                                        fitLength -= overflowChars;
                                    } else {
                                        fitLength--;
                                    }
                                } else {
                                    lineBuffer.addElement(curLine.substring(0, fitLength));
                                    curLine = curLine.substring(fitLength, curLine.length());
                                    fitLength = curLine.length();
                                }
                            }
                            lineStart = i + 1;
                            if (i == scriptLength - 1) {
                                break;
                            }
                        }
                        // At the last index curChar is not re-read, so the loop runs once more and
                        // the end-of-script branch flushes the final line.
                        i++;
                        if (i != scriptLength - 1) {
                            curChar = script.charAt(i);
                        }
                    }
                    dialogLines[entryCount] = new String[lineBuffer.size()];
                    for (int j = 0; j < dialogLines[entryCount].length; j++) {
                        dialogLines[entryCount][j] = (String) lineBuffer.elementAt(j);
                    }
                    lineBuffer.removeAllElements();
                    entryCount++;
                    // Stepping back lets the outer i++ land on the '#' that ended this entry.
                    i--;
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("dialogScript error..........").append(e).toString());
        }
    }
}
