/*
 * Static helpers for a MIDP game: measuring and wrapping text with a shared font, loading images
 * from resources, drawing clipped cells of image strips (digits, box corners), pattern fills, an
 * integer square root, ARGB colour blending, little-endian int/byte conversion and reading
 * resource text. Most drawing helpers set the Graphics clip and leave it set, so callers reset the
 * clip before unrelated drawing. parseIntArray chains readResourceText and wrapText and keeps the
 * resulting lines in two static fields. It reads the file again only when asked for a different
 * path.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil
{
    public static final Random random = new Random();
    /**
     * Proportional, plain, small system font, used by textWidth, fontHeight and parseIntArray.
     */
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Lines of the last file read by parseIntArray. They are reused while the same path is
	 * requested.
	 */
	private static String[] strings = null;
	/**
	 * Path whose lines are held in strings. parseIntArray reloads when this differs from the
	 * requested path.
	 */
	private static String currentPath = null;
    public static final int textWidth(String s)
    {
        return font.stringWidth(s);
    }

    public static final int fontHeight()
    {
        return font.getHeight();
    }

    public static final int textWidthWithFont(String s, Font font)
    {
        return font.stringWidth(s);
    }

    public static final int fontHeightOf(Font font)
    {
        return font.getHeight();
    }

    /**
     * Both ends are included. The unsigned shift makes the random value non-negative before the
     * modulo. For example, min 3 and max 5 take the value modulo 3 and add 3, giving 3, 4 or 5.
     */
    public static final int randomInRange(int min, int max)
    {
        return (random.nextInt() >>> 1) % ((max - min) + 1) + min;
    }

    /**
     * offsetX and offsetY move the image relative to the clip, so a single cell of a sheet shows
     * through the window. The clip stays set after the call.
     */
    public static final void drawClippedImage(Graphics graphics, Image image, int x, int y, int width, int height, int offsetX, int offsetY)
    {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x + offsetX, y + offsetY, 0);
    }

    /**
     * Builds "/image/" + name + ".png". On IOException it logs the name and returns null, so
     * callers must handle a null image.
     */
    public static final Image loadImage(String name)
    {
        try
        {
            return Image.createImage((new StringBuffer()).append("/image/").append(name).append(".png").toString());
        }
        catch(IOException ioexception)
        {
            System.out.println((new StringBuffer()).append("\u56FE\u7247\u88C5\u8F7D\u51FA\u9519\uFF1A").append(name).toString());
            ioexception.printStackTrace();
        }
        return null;
    }

    /**
     * Takes the full resource path as given. Failure gives null, as in loadImage.
     */
    public static final Image loadImageFromPath(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch(IOException ioexception)
        {
            System.out.println((new StringBuffer()).append("\u56FE\u7247\u88C5\u8F7D\u51FA\u9519\uFF1A").append(path).toString());
            ioexception.printStackTrace();
        }
        return null;
    }

    /**
     * anchorIndex 0, 1 or 2 selects anchor 0, HCENTER|TOP or RIGHT|TOP. Any other
     * index throws.
     */
    public static final void drawAnchoredText(Graphics graphics, String s, int x, int y, int backColor, int color, int anchorIndex)
    {
        // Index 0 stays 0. MIDP treats anchor 0 as TOP|LEFT.
        byte anchors[] = new byte[3];
        anchors[1] = Graphics.HCENTER | Graphics.TOP;
        anchors[2] = Graphics.RIGHT | Graphics.TOP;
        int anchor = anchors[anchorIndex];
        graphics.setColor(color);
        graphics.drawSubstring(s, 0, s.length(), x, y, anchor);
    }

    /**
     * Draws the same way as drawAnchoredText, but without the backColor parameter.
     */
    public static final void drawTextDefault(Graphics graphics, String s, int x, int y, int color, int anchorIndex)
    {
        byte anchors[] = new byte[3];
        anchors[1] = Graphics.HCENTER | Graphics.TOP;
        anchors[2] = Graphics.RIGHT | Graphics.TOP;
        int anchor = anchors[anchorIndex];
        graphics.setColor(color);
        graphics.drawSubstring(s, 0, s.length(), x, y, anchor);
    }

    /**
     * image is a horizontal strip of digit cells, each digitWidth wide, in order from 0. Each
     * character gets its own clip cell, and the strip is shifted left by digit * digitWidth. For
     * "42" with width 8, the '2' cell starts at x+8 and the strip is drawn at x+8-16. A non-digit
     * character makes parseInt throw.
     */
    public static final void drawDigitImages(Graphics graphics, String s, int x, int y, int digitWidth, int digitHeight, int offsetY, Image image)
    {
        for(int index = 0; index < s.length(); index++)
        {
            graphics.setClip(x + digitWidth * index, y, digitWidth, digitHeight);
            graphics.drawImage(image, (x + digitWidth * index) - Integer.parseInt(String.valueOf(s.charAt(index))) * digitWidth, y + offsetY, 0);
        }

    }

    public static final void drawDigitImagesCentered(Graphics graphics, String s, int x, int y, int digitWidth, int digitHeight, int offsetY, Image image)
    {
        // The total width is subtracted by half so the string's centre falls on x.
        int totalWidth = s.length() * digitWidth;
        for(int index = 0; index < s.length(); index++)
        {
            graphics.setClip((x + digitWidth * index) - totalWidth / 2, y, digitWidth, digitHeight);
            graphics.drawImage(image, (x + digitWidth * index - totalWidth / 2) - Integer.parseInt(String.valueOf(s.charAt(index))) * digitWidth, y + offsetY, 0);
        }

    }

    public static final void drawDigitImagesRightAligned(Graphics graphics, String s, int x, int y, int digitWidth, int digitHeight, int offsetY, Image image)
    {
        // The whole width is subtracted so the last digit ends at x.
        int totalWidth = s.length() * digitWidth;
        for(int index = 0; index < s.length(); index++)
        {
            graphics.setClip((x + digitWidth * index) - totalWidth, y, digitWidth, digitHeight);
            graphics.drawImage(image, (x + digitWidth * index - totalWidth) - Integer.parseInt(String.valueOf(s.charAt(index))) * digitWidth, y + offsetY, 0);
        }

    }

    /**
     * Draws a frame whose border is colors.length pixels thick. Straight edges stop cornerSize
     * short of each corner, and the four corners are cut from image. image is read as a 2x2 grid
     * of cornerSize cells: top-left, top-right, bottom-left, bottom-right.
     */
    public static final void drawBorderedBox(Graphics graphics, Image image, int x, int y, int width, int height, int cornerSize, int fillColor, 
            int colors[])
    {
        if(colors == null)
        {
            colors = new int[4];
            colors[1] = 16777215;
            colors[2] = 14180607;
        }
        int border = colors.length;
        if(fillColor != -1)
        {
            graphics.setColor(fillColor);
            // A fillColor of -1 skips the fill. Otherwise the fill is inset by the border
            // thickness on every side.
            graphics.fillRect(x + border, y + border, width - border * 2, height - border * 2);
        }
        for(int index = 0; index < border; index++)
        {
            graphics.setColor(colors[index]);
            graphics.drawLine(x + cornerSize, y + index, (x + width) - cornerSize, y + index);
            graphics.drawLine(x + index, y + cornerSize, x + index, (y + height) - cornerSize);
            // Bottom and right edges use the colours in reverse order, so the ramp mirrors the top
            // and left edges.
            graphics.setColor(colors[(border - index) - 1]);
            graphics.drawLine(x + cornerSize, (y + index + height) - border, (x + width) - cornerSize, (y + index + height) - border);
            graphics.drawLine((x + index + width) - border, y + cornerSize, (x + index + width) - border, (y + height) - cornerSize);
        }

        drawClippedImage(graphics, image, x, y, cornerSize, cornerSize, 0, 0);
        // A negative offset shifts the image so its right or bottom cell shows inside the clip.
        // The clip stays set on the last corner when the method returns.
        drawClippedImage(graphics, image, (x + width) - cornerSize, y, cornerSize, cornerSize, -cornerSize, 0);
        drawClippedImage(graphics, image, x, (y + height) - cornerSize, cornerSize, cornerSize, 0, -cornerSize);
        drawClippedImage(graphics, image, (x + width) - cornerSize, (y + height) - cornerSize, cornerSize, cornerSize, -cornerSize, -cornerSize);
    }

    /**
     * Newton iteration that starts from value / 2 and stops once root * root exceeds value by at
     * most 1. For example, 10 gives 5 (25 - 10 = 15), then (5 + 2) >> 1 = 3 (9 - 10 = -1), and
     * returns 3.
     */
    public static final long sqrt(int value)
    {
        if(value == 0 || value == 1)
        {
            return value;
        }
        long root = value >> 1;
        for(; root * root - value > 1L; root = (root + value / root) >> 1)
        {
            ;
        }
        return root;
    }

    public static final void printDebug(String s)
    {
        System.out.println((new StringBuffer()).append("[debug1]:").append(s).toString());
    }

    /**
     * Returns the whole resource decoded as UTF-8. It returns "" when the resource is absent or
     * reading fails.
     */
    public static final String readResourceText(String path)
    {
        InputStream stream = "".getClass().getResourceAsStream(path);
        if(stream == null)
        {
            return "";
        }
        try
        {
            // available() may report less than the whole resource, or 0, so the stream is read
            // through once to count bytes. It is then closed and reopened, since a consumed stream
            // cannot be rewound.
            int read = 0;
            int size = 0;
            byte buffer[] = new byte[2048];
            do
            {
                if((read = stream.read(buffer)) == -1)
                {
                    break;
                }
                size += read;
            } while(true);
            stream.close();
            stream = "".getClass().getResourceAsStream(path);
            byte data[] = new byte[size];
            // One read may return fewer bytes than asked for; readFully goes on until data is full.
            new DataInputStream(stream).readFully(data);
            stream.close();
            return new String(data, "UTF-8");
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        return "";
    }

    /**
     * Works like readResourceText with a caller-chosen decoder. An unsupported encoding throws
     * UnsupportedEncodingException, an IOException, so it also yields "".
     */
    public static final String readResourceTextWithEncoding(String path, String encoding)
    {
        InputStream stream = "".getClass().getResourceAsStream(path);
        if(stream == null)
        {
            return "";
        }
        try
        {
            // Counted and read in full as in readResourceText.
            int read = 0;
            int size = 0;
            byte buffer[] = new byte[2048];
            do
            {
                if((read = stream.read(buffer)) == -1)
                {
                    break;
                }
                size += read;
            } while(true);
            stream.close();
            stream = "".getClass().getResourceAsStream(path);
            byte data[] = new byte[size];
            new DataInputStream(stream).readFully(data);
            stream.close();
            return new String(data, encoding);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        return "";
    }

    /**
     * Translates the origin to (x, y) and restores it at the end. The clip stays set to the
     * rectangle. A pattern other than 0 or 1 draws nothing.
     */
    public static final void drawPatternFill(Graphics graphics, int x, int y, int width, int height, int pattern)
    {
        graphics.setClip(x, y, width, height);
        graphics.translate(x, y);
        switch(pattern)
        {
        case 0:
            // Pattern 0 draws vertical and horizontal lines every 2 pixels, forming a grid.
            for(int index = 0; index < width >> 1; index++)
            {
                graphics.drawLine(index * 2, 0, index * 2, height);
            }

            for(int index = 0; index < height >> 1; index++)
            {
                graphics.drawLine(0, index * 2, width, index * 2);
            }

            break;

        case 1:
            width++;
            // Increments, then rounds down to even. Width 9 becomes 10, and width 10 becomes 11,
            // then 10.
            int evenWidth = (width >> 1) << 1;
            height++;
            int evenHeight = (height >> 1) << 1;
            for(int step = evenWidth >> 1; step > 0; step--)
            {
                // Each pass draws one diagonal from the top-left corner region and one mirrored
                // from the bottom-right, 2 pixels apart.
                graphics.drawLine(step * 2, 0, 0, step * 2);
                graphics.drawLine(evenWidth - step * 2, evenHeight, evenWidth, evenHeight - step * 2);
            }

            // When the area is not square, the band between the two corner triangles needs this
            // many more diagonals.
            int diagonalSteps = Math.abs(evenHeight - evenWidth) >> 1;
            for(int step = diagonalSteps; step > 0; step--)
            {
                graphics.drawLine(evenWidth, step * 2, 0, step * 2 + evenWidth);
            }

            break;
        }
        graphics.translate(-x, -y);
    }

    /**
     * Splits str into lines at line breaks, then breaks each line again so its width fits
     * lineWidth in font. It returns the pieces in order. Lines that are empty after trimming add
     * nothing, so blank lines vanish.
     */
    public static final String[] wrapText(String str, int lineWidth, Font font)
    {
        Vector vLines = new Vector();
        String[] array = null;
        int startIndex = 0;
        int textLength = str.length();
        int lineCount = 0;
        
        // Width of one reference character, used to estimate how many characters to drop when a
        // line is too wide.
        int charWidth = font.stringWidth("宽");
        
        try {
            for (int i = 0; i < str.length(); i++)
            {
                // Skips '\r' so that "\r\n" is handled at the '\n'. A '\r' as the last character
                // makes charAt throw, and the catch then returns null.
                if (str.charAt(i) == '\r') i++; 
                
                if ((str.charAt(i) == '\n') || (i == textLength - 1)) {
                    
                    // Drops only one leading space from each line.
                    if (str.charAt(startIndex) == ' ') startIndex++;
                    
                    lineCount++;
                    
                    if ((lineCount == 1) && (str.charAt(0) == '\ufeff')) { //判断有无文件头
                        startIndex++;
                    }
  
                    // With "\r\n", i is at '\n' and i-1 at '\r', so the end index i-1 leaves the
                    // '\r' out; a bare '\n' ends the line at i. A line ending at the last character
                    // keeps it.
                    String line = str.substring(startIndex, str.charAt(i) != '\n' ? i + 1 : i > startIndex && str.charAt(i - 1) == '\r' ? i - 1 : i);
                    
                    int subLength = line.length();
                    
                    // Emits the longest prefix that fits, then carries on with the rest of the
                    // line until nothing is left.
                    while (!line.equals(""))
                    {
                        int excess = font.substringWidth(line, 0, subLength) - lineWidth;
                        // Up to 2 pixels of overflow are accepted as fitting.
                        if (excess <= 2) {
                            vLines.addElement(line.substring(0, subLength));
                            line = line.substring(subLength, line.length());
                            subLength = line.length();
                        }
                        else
                        {
                            int overflow = excess / charWidth; // 超出可显区域的字符个数
                            // For example, with lineWidth 100 and charWidth 12, a prefix 150 wide
                            // has excess 50. overflow is 4, so 4 characters are dropped before
                            // measuring again. Below one character width, it shrinks by 1.
                            if ( overflow > 0 ) {
                                subLength -= overflow;
                            } else {
                                subLength--;
                            }
                        }
                    }
                    
                    // The next line starts after the '\n' or at the end of the text.
                    startIndex = i + 1;
                }
            }
            
            array = new String[vLines.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = (String) vLines.elementAt(i);
            }
            
            return array;
        } catch (Exception e) {
            // array is still null if the exception came before it was built, so callers can get
            // null.
            System.out.println(("wrapText error.........." + e));
        }
        return array;
    }
    
	/**
	 * ratio is in thousandths: 0 gives argb1 and 1000 gives argb2. Each channel moves by its
	 * difference times ratio / 1000. For example, a blue channel from 0 to 255 at ratio 500 gives
	 * 127.
	 */
	public static final int interpolateColor(int argb1, int argb2, int ratio)
	{
	    int a1 =   argb1 >>> 24;
	    int r1 = ( argb1 >>> 16 ) & 0xFF;
	    int g1 = ( argb1 >>>  8 ) & 0xFF;
	    int b1 =   argb1 & 0xFF;

	    int a2 =   argb2 >>> 24;
	    int r2 = ( argb2 >>> 16 ) & 0xFF;
	    int g2 = ( argb2 >>>  8 ) & 0xFF;
	    int b2 =   argb2 & 0xFF;

	    return
	            (a1 + ((a2 - a1) * ratio / 1000)) << 24 |
	            (r1 + ((r2 - r1) * ratio / 1000)) << 16 |
	            (g1 + ((g2 - g1) * ratio / 1000)) << 8  |
	             b1 + ((b2 - b1) * ratio / 1000);
	}   

	/**
	 * Clamps steps to 1..1000. Entry i sits at ratio i * (1000 / steps), using integer division.
	 * For 3 steps the ratios are 0, 333 and 666, so the last entry stops short of end_argb.
	 */
	public static final int[] colorGradient(int start_argb, int end_argb, int steps)
	{
	    if (steps <= 0)
	    {
	        steps = 1;
	    }
	    else if (steps > 1000)
	        steps = 1000;
	    
	    final int[] result = new int[steps];
	    
	    final int ratioIncrement = 1000 / steps;
	    
	    for (int i = 0; i < steps; i++)
	    {
	        result[i] = interpolateColor(start_argb, end_argb, i * ratioIncrement);
	    }
	    
	    return result;
	}
	
	/**
	 * Replaces every non-overlapping occurrence, scanning left to right from just past each match.
	 * For example, "aXbXc" with "X" becomes "a-b-c" when the replacement is "-". With no match,
	 * the original string is returned.
	 */
	public static final String replaceAll(String str, String substring, String replacement) {

        int i = str.indexOf(substring);

        if (i == -1) {

            return str;

        }

 

        StringBuffer strbuff = new StringBuffer();

        int j = 0;
        strbuff.append(str.substring(j, i)).append(replacement);

        j = i + substring.length();

        while ((i = str.indexOf(substring, j)) != -1) {

            strbuff.append(str.substring(j, i)).append(replacement);

            j = i + substring.length();

        }

 

        strbuff.append(str.substring(j));
        return strbuff.toString();

    }
	
	/**
	 * Little-endian: byte 0 holds the lowest 8 bits. For example, 0x01020304 gives {4, 3, 2, 1}.
	 */
	public static final byte[] intToBytes(int num)
	{
	    byte[] bytes = new byte[4];

	    for (int i = 0; i < bytes.length; i++)
	    {
	        bytes[i] = (byte) (num >> (i * 8) & 0xFF);
	    }

	    return bytes;
	}
	
	public static final int bytesToInt(byte[] buffer)
	{
	    // Inverse of intToBytes. The masks remove the sign extension of each byte before the bytes
	    // are combined. buffer needs at least 4 entries.
	    return buffer[0] & 0x00FF | buffer[1] << 8 & 0xFF00 | buffer[2] << 16
	            & 0xFF0000 | buffer[3] << 24 & 0xFF000000;
	}
	
	/**
	 * Returns the comma-separated integers between the first '{' and the first '}' of line rowNum
	 * in the resource at path. For example, "{3,-1,20}" gives {3, -1, 20}, and an empty "{}" gives
	 * {0}.
	 */
	public static final int[] parseIntArray(String path,int rowNum)
	{
		if(currentPath != path){
			currentPath = path;
			// The huge line width means only explicit line breaks split the text. Blank lines are
			// dropped, so rowNum counts non-blank lines.
			strings = DrawUtil.wrapText(DrawUtil.readResourceText(path),0xFFFFFF, font);
		}
		String str = strings[rowNum].substring(strings[rowNum].indexOf("{")+1, strings[rowNum].indexOf("}"));
		int[] retNums = null;
		int length = 0;
		for(int i = 0;i<str.length();i++)
		{
			char c = str.charAt(i);
			if(c == ',')
			{
				length++;
			}
		}
		// There is one more number than there are commas.
		length++;
		retNums = new int[length];
		
		int currentIndex = 0;
		String currentNum = "";
		for(int i = 0;i<str.length();i++)
		{
			char c = str.charAt(i);
			if(c == ',')
			{
				retNums[currentIndex] = Integer.parseInt(currentNum);
				currentNum = "";
				currentIndex++;
			}
			else
			{
				currentNum+=c;
			}
			// The last number has no trailing comma, so it is stored when the final character is
			// reached. Spaces inside the braces make parseInt throw.
			if(i == str.length()-1)
			{
				retNums[currentIndex] = Integer.parseInt(currentNum);
				currentNum = "";
				currentIndex++;
			}
		}

		return retNums;
	}
}
