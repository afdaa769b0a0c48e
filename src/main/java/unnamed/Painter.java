package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter
{
	private Graphics graphics;

	private final int gap;
	/**
	 * color table, by default filled with Skin colors
	 */
	private static int[] palette = Skin.palette();
	private static Font[] fontsMedium;
	private static Font[] fontsSmall;
	private static Font[] fontsLarge;
	public static final Font defaultFont = Font.getFont(0, 0, Font.SIZE_SMALL); 
	private final static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private static int headerLeftInset;
	private static int headerRightInset;

	static
	{
		if (Device.isOptionOn((byte) 5))
		{
			headerLeftInset = 30;
		}
		else if (Device.isOptionOn((byte) 2)) 
		{
			headerLeftInset = 20;
		}
		else
		{
			headerLeftInset = 0;
		}
		
		if (Device.isOptionOn((byte) 0) || Device.isOptionOn((byte) 9))
		{
			headerRightInset = 20;
		}
		else 
		{
			headerRightInset = 0;
		}
	}
	
	public Painter()
	{
		if (null != Skin.titleImage)
		{
			// The corner text inset is a third of the title image height, or 1 px without an
			// image.
			gap = Skin.titleImage.getHeight() / 3;
		}
		else
		{
			gap = 1;
		}
	}
	
	public final void setGraphics(Graphics g)
	{
		this.graphics = g;
	}
	
	public final void setColor(byte index)
	{
		graphics.setColor(palette[index]);
	}

	public static int colorOf(byte index)
	{
		return palette[index];
	}
	
	
	/**
	 * The argument is a Font size constant; any value other than medium or large shares the small
	 * cache.
	 */
	public static Font[] getFonts(int size) {
		Font[] f = null;
		switch(size)
		{
			case Font.SIZE_MEDIUM:
			{
				if (null == fontsMedium)
				{
					fontsMedium = createFonts(size);
				}
				f = fontsMedium;
				break;
			}
			case Font.SIZE_LARGE:
			{
				if (null == fontsLarge)
				{
					fontsLarge = createFonts(size);
				}
				f = fontsLarge;
				break;
			}
			default:
			{
				if (null == fontsSmall)
				{
					fontsSmall = createFonts(size);
				}
				f = fontsSmall;
				break;
			}
		}
		return f;
	}
	
	private static Font[] createFonts(int size)
	{
		// Index 0 holds plain and index 1 bold, at the requested size.
		Font[] f = new Font[2];
		f[0] = Font.getFont(0, 0, size); 
		f[1] = Font.getFont(0, Font.STYLE_BOLD, size);
		return f;
	}
	
	/**
	 * Obtains new color with RGB components changed by a specified amount lc, clamped to 0..255
	 */
	public static int shade(int c, int lc)
	{
		// Blue, green and red are each shifted by lc and clamped; alpha is dropped. For example,
		// shade(0x102030, 0x20) gives 0x304050.
		int blue  = Math.max(Math.min((0xFF &  c)        + lc, 0xFF), 0);
		int green = Math.max(Math.min((0xFF & (c >> 8))  + lc, 0xFF), 0);
		int red   = Math.max(Math.min((0xFF & (c >> 16)) + lc, 0xFF), 0);
		return blue | (green << 8) | ( red << 16);
	}

	public final void drawClippedText(String s, int x, int y, int w, int h)
	{
		if (null == s)
			return;

		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int ch = graphics.getClipHeight();
		int cw = graphics.getClipWidth();
		graphics.setClip(x, y, w, h);

		// Text is bottom-aligned, not centered, and clipped to the box; the caller's clip is
		// restored.
		graphics.drawString(s, x, y + h, Graphics.BOTTOM | Graphics.LEFT);

		graphics.setClip(cx, cy, cw, ch);
	}


	private void tileImageRow(Image img, int y, int w, int h)
	{
		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int ch = graphics.getClipHeight();
		int cw = graphics.getClipWidth();
		graphics.setClip(0, y, w, h);

		// An image wider than the row is centered and cropped; otherwise it is tiled from x=0.
		if (w < img.getWidth()) {
			graphics.drawImage(img, 0 + (w - img.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);
		} else {
			for (int xi = 0; xi < w; xi += img.getWidth()) {
				graphics.drawImage(img, xi, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		graphics.setClip(cx, cy, cw, ch);
	}

	public final void drawImageCentered(Image img, int x, int y, int w, int h)
	{
		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int ch = graphics.getClipHeight();
		int cw = graphics.getClipWidth();
		graphics.setClip(x, y, w, h);

		graphics.drawImage(img, x + (w - img.getWidth()) / 2, y, Graphics.TOP | Graphics.LEFT);

		graphics.setClip(cx, cy, cw, ch);
	}

	/**
	 * Draws text between prefix and suffix icon groups
	 */
	public final void drawItemRow(IconRef[] prefixIcons, String text, IconRef[] suffixIcons, int x, int y, int w, int h)
	{
		if (null == text)
			return;

		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int ch = graphics.getClipHeight();
		int cw = graphics.getClipWidth();
		graphics.setClip(x, y, w, h);

		int tw = drawIcons(prefixIcons, x, y, h);
		// drawIcons returns -1 for no icons, so only a positive width gets the 1 px gap.
		if (tw > 0)
			tw += 1; // gap between prefix icons and text

		int tsw = iconsWidth(suffixIcons);
		if (tsw > 0)
			tsw += 1; // gap between text and suffix icons

		drawIcons(suffixIcons, x + w - tsw, y, h);
		// The text clip sits between both icon groups, so long text is cut rather than overlapping
		// them.
		graphics.setClip(x + tw, y, w - tw - tsw, h);
		graphics.drawString(text, x + tw, y + (h - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

		graphics.setClip(cx, cy, cw, ch);
	}

	/**
	 * Centers and draws
	 */
	public final int drawIcons(IconRef[] icons, int x, int y, int h)
	{
		int tw = 0;
		if (null != icons)
		{
			for (int i = 0; i < icons.length; i++)
			{
				if (null == icons[i])
					continue;
				icons[i].draw(graphics, x + tw, y + (h - icons[i].height) / 2);
				tw += 1 + icons[i].width;
			}
		}
		// Each icon adds width+1; dropping the last gap gives -1 when there are no icons.
		return tw - 1;
	}

	public static int iconsWidth(IconRef[] icons)
	{
		int w = 0;
		int gap = 0;
		if (null != icons)
		{
			for (int i = 0; i < icons.length; i++)
			{
				if (null == icons[i])
					continue;
				w += icons[i].width + 1;
				gap = -1;
			}
		}
		// Same measure as drawIcons but returns 0 when empty; for two 8 px icons it gives 17.
		return w + gap;
	}

	public static int iconsHeight(IconRef[] icons)
	{
		int h = 0;
		if (null == icons)
			return h;

		for (int i = 0; i < icons.length; i++)
		{
			if (null == icons[i])
				continue;
			h = Math.max(h, icons[i].height);
		}
		return h;
	}

	public final void drawVerticalMark(int x, int y1, int y2)
	{
		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int ch = graphics.getClipHeight();
		int cw = graphics.getClipWidth();
		graphics.setClip(x, y1, 1, y2 - y1 + 1);

		// The rectangle is wider than the 1 px clip, so only its left edge shows as a vertical
		// line.
		graphics.drawRect(x, y1 - 1, 10, y2 - y1 + 1 + 2);

		graphics.setClip(cx, cy, cw, ch);
	}

	public final void drawFrame(int x, int y, int w, int h)
	{
		graphics.drawLine(x + 1, y, x + w - 1, y);
		drawVerticalMark(x, y + 1, y + h - 1);
		drawVerticalMark(x + w, y + 1, y + h - 1);
		graphics.drawLine(x + 1, y + h, x + w - 1, y + h);
	}

	public final void fillGradient(int colorFrom, int colorTo, int x, int y, int w, int h)
	{
		int redFrom = colorFrom >> 16 & 0xFF;
		int greenFrom = colorFrom >> 8 & 0xFF;
		int blueFrom = colorFrom & 0xFF; 
		int redRange = (colorTo >> 16 & 0xFF) - redFrom;
		int greenRange = (colorTo >> 8 & 0xFF) - greenFrom;
		int blueRange = (colorTo & 0xFF) - blueFrom;

		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int ch = graphics.getClipHeight();
		int cw = graphics.getClipWidth();
		graphics.setClip(x, y, w, h);

		// At most 18 bands; h must be at least 2, since h of 1 makes barCount-1 zero and the
		// divisor fails.
		final int barCount = Math.min(18, h);

		// Ceiling division makes the bands cover h; for example, h=40 gives 3 px bands, and the
		// last is clipped.
		final int barHeight = Math.max((h + barCount - 1) / barCount, 1);
		for (int i = 0; i < barCount; i++)
		{
			graphics.setColor(
					i * redRange / (barCount - 1) + redFrom,
					i * greenRange / (barCount - 1) + greenFrom,
					i * blueRange / (barCount - 1) + blueFrom);
			graphics.fillRect(x, i * barHeight + y, w,  barHeight);
		}

		graphics.setClip(cx, cy, cw, ch);
	}

	public static int softKeyBarHeight(String leftCorner, String rightCorner)
	{
		int h = 0;
		if (null != leftCorner || null != rightCorner)
		{
			if (ScreenCanvas.isTitled())
			{
				if (null != Skin.titleImage)
				{
					h = Skin.titleImage.getHeight();
				}
				else
				{
					// Without an image the bar is one small-font line plus 2 px; with no corner
					// labels it has no height.
					h = Math.max(h, smallFont.getHeight() + 2);
				}
			}
		}
		return h;
	}

	/**
	 * Draws the soft-key bar
	 */
	public final void drawSoftKeyBar(String leftCorner, String title, String rightCorner, int barHeight)
	{
		int w = ScreenCanvas.getWidth();
		int y = ScreenCanvas.getHeight();
		int h = barHeight;
		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int ch = graphics.getClipHeight();
		int cw = graphics.getClipWidth();
		graphics.setClip(0, y, w, h);
		
		if (null == Skin.titleImage)
		{
			int c = palette[2];
			fillGradient(c, shade(c, -32), 0, y, w, h);
			c = shade(c, -128);
			graphics.setColor(c);
			graphics.drawLine(0, y, 0 + w, y);
		}
		else
		{
			tileImageRow(Skin.titleImage, y, w, h);
		}

		int captionWidth = w / 2 - (2 + gap + gap);
		h -= 2;
		y += 1;

		setColor((byte) 3);
		graphics.setFont(smallFont);

		
		int bw = 0;
		// The baseline height centres the small font within the reduced bar height.
		int by = h - (h - smallFont.getHeight()) / 2;

		if (null != leftCorner)
		{
			bw = Math.min(smallFont.stringWidth(leftCorner), captionWidth);
			drawClippedText(leftCorner, 0 + gap, y, bw, by);
		}

		int brw = 0;
		if (null != rightCorner)
		{
			brw = Math.min(smallFont.stringWidth(rightCorner), captionWidth);
			drawClippedText(rightCorner, w - brw - gap, y, brw, by);
		}

		captionWidth -= 5; // intended padding
		if (brw < captionWidth && bw < captionWidth)
		{
			int ttw = smallFont.stringWidth(title) + 2; // width of title + padding
			int tx = (w - ttw) / 2; // screen center
			// The title is drawn only when it fits between both corner labels; otherwise it is
			// omitted.
			if (bw < tx && brw < tx) // label does not overlap corners
			{
				drawClippedText(title, tx, y, ttw, by);
			}
		}

		graphics.setClip(cx, cy, cw, ch);
	}

	/**
	 * Draws scrollbar in area specified
	 */
	public final void drawScrollBar(int x, int y, int w, int h_, int top, int visible, int total)
	{
		final int h = h_ + 1;
		// When nothing can scroll, only the background and the left edge line are drawn.
		boolean scrollable = total > visible && total > 0; // if false - scrollbar drawn as solid
		int offset = Math.min(total - visible, top); // items above the view

		int bgColor = palette[12];
		// A color that rounds to black through the shade pair is replaced by mid-grey, so the
		// thumb shades stay visible.
		if (0 == (bgColor = shade(shade(bgColor, +32), -32)))
			bgColor = 0x808080;

		graphics.setStrokeStyle(Graphics.SOLID);
		graphics.setColor(bgColor);
		graphics.fillRect(x + 1, y, w - 1, h);

		if (scrollable)
		{
			final int minSize = 7; // minimum thumb size
			int thumbLength, thumbOffset;
			if (total <= h)
			{
				// move by one pixel per item - shown status as proportional to item count
				final int step = h / total;
				// With no more items than pixels, each item gets h/total pixels plus the
				// remainder; for example, h=100 and total=30 give step 3 and an extra 10.
				thumbLength = Math.max(minSize, step * visible + h % total);
				thumbOffset = step * offset;
			}
			else
			{
				thumbLength = Math.max(minSize, h * visible / total + 0);
				thumbOffset = h * offset / total;
			}
			int thumbEnd = thumbLength + thumbOffset;

			// constrain upper edge of thumb inside allowable region
			if (h < thumbEnd)
			{
				thumbOffset = h - thumbLength;
				thumbEnd = h;
			}
			thumbOffset += y;
			thumbEnd += y;

			graphics.setColor(shade(bgColor, -64 - 128));
			graphics.drawRect(x, thumbOffset, w - 1, thumbLength - 1);

			graphics.setColor(shade(bgColor, +32 + 64));
			graphics.drawLine(x + 1, thumbOffset + 1, x + 1, thumbEnd - 2);
			graphics.drawLine(x + 1, thumbOffset + 1, x + w - 2, thumbOffset + 1);
		}

		graphics.setColor(shade(bgColor, -32 - 32));
		graphics.drawLine(x, y, x, y + h - 1);
	}


	/**
	 * Draws filled box with border and 3d-shade
	 */
	public final void drawShadowBox(int x, int y, int w, int h, byte gradFrom, byte gradTo, byte shadowC)
	{
		int maxShadowP = 3;
		int pr = maxShadowP;

		int cx = graphics.getClipX();
		int cy = graphics.getClipY();
		int ch = graphics.getClipHeight();
		int cw = graphics.getClipWidth();

		// The clip is widened by the 3 px shadow plus 1 for the outline drawn by drawRect.
		graphics.setClip(x, y, w + pr + 1, h + pr + 1);

		// draw right shadow
		setColor(shadowC);
		graphics.fillRect(x + w, y + pr, pr, h);
		graphics.fillRect(x + pr, y + h, w, pr);

		// fill box
		setColor(gradFrom);
		graphics.fillRect(x, y, w, h);

		setColor(gradTo);
		graphics.drawRect(x, y, w, h);

		graphics.setClip(cx, cy, cw, ch);
	}

	public final void setStrokeWidth(int strokeWidth)
	{
		graphics.setStrokeStyle(strokeWidth);
	}

	public final void fillRectangle(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	public final void drawImage(Image img, int x, int y, int anchor)
	{
		graphics.drawImage(img, x, y, anchor);
	}

	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawBorder(int x, int y, int w, int h)
	{
		graphics.drawRect(x, y, w, h);
	}

	public final void drawText(String s, int x, int y, int anchor)
	{
		graphics.drawString(s, x, y, anchor);
	}

	/**
	 * Draws icon at specified point
	 */
	public final void drawIcon(IconRef ir, int x, int y)
	{
		if (null != ir)
			ir.draw(graphics, x, y);
	}

	/**
	 * Draws icon with its center at specified point
	 */
	public final void drawIconCentered(IconRef ir, int x, int y)
	{
		if (null != ir)
			ir.draw(graphics, x - ir.width / 2, y - ir.height / 2);
	}

	public final int getClipTop()
	{
		return graphics.getClipY();
	}

	public final int getClipLeft()
	{
		return graphics.getClipX();
	}

	public final int getClipWidth()
	{
		return graphics.getClipWidth();
	}

	public final int getClipHeight()
	{
		return graphics.getClipHeight();
	}

	public final void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	public final void clipRect(int x, int y, int w, int h)
	{
		graphics.clipRect(x, y, w, h);
	}

	public final Graphics getGraphics()
	{
		return graphics;
	}

	public final void setFont(Font font)
	{
		graphics.setFont(font);
	}

	/**
	 * returns maximum height of items group in the list of options that would be presented
	 * as top commands
	 */
	public static int headerHeight(IconRef[] topIcons)
	{
		if (!ScreenCanvas.isTitled())
			return 0;

		if (null != Skin.topImage)
		{
			return Skin.topImage.getHeight();
		}
		else
		{
			int h = boldFont.getHeight();
			if (null != topIcons)
			{
				for (int i = 0; i < topIcons.length; i++)
				{
					if (null == topIcons[i])
						continue;
					h = Math.max(h, topIcons[i].height);
				}
			}
			// Icon or bold font height plus 3 px padding.
			return Math.max(h + 2 + 1, 0);
		}
	}


	/**
	 * Draws top bar background
	 */
	public final void drawHeaderBackground(int h)
	{
		if (h <= 0)
			return;

		int w = ScreenCanvas.getWidth();
		if (null == Skin.topImage)
		{
			int c = palette[2];
			fillGradient(c, shade(c, -32), 0, 0, w, h);
			c = shade(c, -128);
			graphics.setColor(c);
			drawLine(0, h - 1, w, h - 1);
		}
		else
		{
			tileImageRow(Skin.topImage, 0, w, h);
		}
	}

	public final void drawHeader(IconRef[] headerItems, String title, IconRef messageIcon, int h)
	{
		if (h <= 0)
			return;
		int w = ScreenCanvas.getWidth();

		// draw the message icon
		if (null != messageIcon)
		{
			int offsX = Math.max(0, (h - messageIcon.height) / 2);
			// With no right inset the icon sits as far from the right as from the top.
			w -= (0 == headerRightInset ? offsX : headerRightInset) + messageIcon.width;
			messageIcon.draw(graphics, w, offsX);
			w -= 1;
		}

		int offsX = 2 + headerLeftInset;
		graphics.setFont(boldFont);
		setColor((byte) 3);
		drawItemRow(headerItems, title, null, offsX, 1, w - offsX, h - 2);
	}

	public static int screenWidth()
	{
		return ScreenCanvas.getWidth();
	}

	public static int screenHeight()
	{
		return ScreenCanvas.getHeight();
	}
	
	/**
	 * Clears internal references to Graphics object
	 */
	public final void release()
	{
		this.graphics = null;
	}
	
}
