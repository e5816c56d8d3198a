/*
 * Implements a screen panel with an optional title bar, word-wrapped body text and a two-label
 * footer, drawn either straight to the screen or through one off-screen image shared by every
 * full-screen panel. Setters such as setTitle, wrapText and setFooter recompute the geometry
 * through layout() and mark dirty layers (bit 1 title, 2 body, 4 footer) with requestRepaint.
 * update() animates the shared Arrow effects and redraws dirty layers into the buffer; paint()
 * then blits the buffer, or paints every layer, and draws the effects on top. Static helpers wrap
 * and truncate text, load resources, keep a 14-slot image cache and cut sprites out of sheets
 * described by SPRITE_TABLE. The static effects array must already hold at least three Arrow slots
 * before any panel is built or updated.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
{
	/**
	 * Bit flags held in type; the constructor's switch handles only TYPE_MENU,
	 * TYPE_MENU|TYPE_SCROLL, TYPE_CHOICE and TYPE_MENU|TYPE_DIALOG.
	 */
	static final short	TYPE_MENU		= 1;

	static final short	TYPE_CHOICE		= 2;

	static final short	TYPE_SCROLL		= 4;

	static final short	TYPE_DIALOG		= 8;

	Font				titleFont		= Theme.boldFont;

	Font				bodyFont		= Theme.plainFont;

	Font				footerFont		= Theme.fallbackFont;

	/**
	 * Palette in use: text colours 0 (body), 2 (title), 4 (footer) and 6 (selected line), outline
	 * colours 3, 5 and 7, and border size 8. It stays the shared DEFAULT_PALETTE until setColor
	 * makes a private copy.
	 */
	int[]				colors;

	// the top byte of a text colour is its outline offset; the last entry is the border size
	static final int[]	DEFAULT_PALETTE	=
										{ 0x1f383c, 0x000000, 0xffffff, 0x1000000, 0xffffff, 0x1000000, 0xb80000, 0x1ffffc4,
				Theme.colors.length + 2 + 1	};

	/**
	 * A null title gives the title bar zero height in layout().
	 */
	String				title;

	/**
	 * Left and right footer labels; a null entry is neither drawn nor measured.
	 */
	String				footerLabels[];

	String				wrappedLines[];

	/**
	 * How many body lines fit in bodyHeight; it can exceed lineCount.
	 */
	int					visibleLines;

	int					scrollTop;

	/**
	 * Panel height minus title, footer and the border on both sides.
	 */
	int					bodyHeight;

	int					titleHeight;

	int					footerHeight;

	/**
	 * Vertical offset that centres the drawn lines inside the body.
	 */
	int					textTop;

	int					width;

	int					height;

	short				type;

	/**
	 * Menus use -1 so that paintBody highlights no line.
	 */
	int					selectedIndex;

	int					lineCount;

	/**
	 * Shared by all panels, so arrow animation steps at most once per 100 ms overall.
	 */
	static long			lastUpdate;

	static Random		random			= new Random(System.currentTimeMillis());

	/**
	 * Slot 0 is moved along the footer, slot 1 is clipped below the title and slot 2 marks a
	 * choice or a random spot; see spawnEffect.
	 */
	static Arrow		effects[];

	/**
	 * True only for full-screen panels that are not dialogs; only these draw through the shared
	 * buffer.
	 */
	boolean				cached;

	/**
	 * Created once, at the size of the first cached panel, and reused by every later one.
	 */
	static Image		buffer;

	static Graphics		bufferGraphics;

	public GameCanvas()
	{
		this(ScreenInfo.width, ScreenInfo.height, GameCanvas.TYPE_MENU);
	}

	public GameCanvas(final short type, final int titleRes, final int textRes)
	{
		this(type, App.getString(titleRes), App.getString(textRes));
	}

	/**
	 * A type outside the four cases leaves an empty panel with no title, text or footer. The
	 * dialog case starts at half the screen and grows by 20 px per side until every wrapped line
	 * is visible or the screen is filled. For example, on 240x320 it tries 120x160, then 140x180,
	 * and so on.
	 */
	public GameCanvas(final short type, final String title, final String text)
	{
		this(ScreenInfo.width, ScreenInfo.height, type);
		switch (type)
		{
			case GameCanvas.TYPE_MENU:
				setTitle(title);
				wrapText(text);
				setFooterByIds(19, -1);
				break;

			case GameCanvas.TYPE_MENU | GameCanvas.TYPE_SCROLL:
				setTitle(title);
				wrapText(text);
				setFooterByIds(34, 35);
				break;

			case GameCanvas.TYPE_CHOICE:
				bodyFont = Theme.labelFont;
				setTitle(title);
				wrapText(text);
				setFooterByIds(0, 1);
				break;

			case GameCanvas.TYPE_MENU | GameCanvas.TYPE_DIALOG:
				width /= 2;
				height /= 2;
				// The 2 px border is set before wrapping, so the content width used for wrapping
				// already accounts for it.
				setColor(8, 2);
				bodyFont = Theme.smallFont;
				wrapText(text);
				for (; visibleLines < lineCount
						&& (width < ScreenInfo.width || height < ScreenInfo.height);)
				{
					width = Math.min(width + 20, ScreenInfo.width);
					height = Math.min(height + 20, ScreenInfo.height);
					wrapText(text);
				}
				shrinkToFit();
				break;
		}
	}

	private GameCanvas(final int w, final int h, final short type)
	{
		width = w;
		height = h;
		this.type = type;

		// Dialog-typed or smaller panels bypass the buffer and ask the main canvas for a repaint
		// instead.
		cached = type != (GameCanvas.TYPE_MENU | GameCanvas.TYPE_DIALOG) && w == ScreenInfo.width && h == ScreenInfo.height;
		if (cached && GameCanvas.buffer == null)
		{
			GameCanvas.buffer = Image.createImage(w, h);
			GameCanvas.bufferGraphics = GameCanvas.buffer.getGraphics();
		}

		colors = GameCanvas.DEFAULT_PALETTE;
		footerHeight = 0;
		layout();
		// Only slots 0 and 1 are filled here, and only once for all panels.
		if (GameCanvas.effects[1] == null)
		{
			GameCanvas.effects[1] = new Arrow(2);
			GameCanvas.effects[0] = new Arrow(6);
		}
	}

	/**
	 * Builds a small-font dialog inside this panel. It starts at half the content width and body
	 * height, widens to the longest word (measured plus 4 px, capped at the content width), then
	 * grows by 20 px steps like the dialog constructor. The word scan jumps past one separator per
	 * word, so "ab cd" measures "ab" and "cd".
	 */
	public final GameCanvas createDialog(final int res)
	{
		GameCanvas dialog = null;
		int w = getContentWidth() / 2;
		int h = getBodyHeight() / 2;
		final String str = App.getString(res);
		for (int s = 0; s < str.length();)
		{
			int e = s + 1;
			for (; e < str.length() && (str.charAt(e) != ' ' && str.charAt(e) != '\n' && str.charAt(e) != '\t');)
			{
				++e;
			}
			w = Math.max(w, Theme.smallFont.stringWidth(str.substring(s, e)) + 4);

			s = e + 1;
		}
		w = Math.min(w, getContentWidth());

		// grow the dialog until the whole text fits or it reaches this canvas' size
		for (; dialog == null;)
		{
			// Each pass builds a fresh panel, because wrapping depends on the size fixed at
			// construction.
			dialog = new GameCanvas(w, h, GameCanvas.TYPE_MENU);
			dialog.bodyFont = Theme.smallFont;
			dialog.wrapText(App.getString(res));
			if (dialog.visibleLines < dialog.lineCount && (w < getContentWidth() || h < getBodyHeight()))
			{
				dialog = null;
				w = Math.min(w + 20, getContentWidth());
				h = Math.min(h + 20, getBodyHeight());
			}
		}
		dialog.setColor(8, 2);
		dialog.shrinkToFit();
		return dialog;
	}

	/**
	 * Menus show no highlight; choices start on the first line.
	 */
	public void resetSelection()
	{
		scrollTop = 0;
		if (hasFlag(GameCanvas.TYPE_MENU))
		{
			selectedIndex = -1;
		}
		else
		{
			selectedIndex = 0;
		}

		// Only the body layer is marked, because the title and footer do not depend on the
		// selection.
		requestRepaint(2);
	}

	public final int getContentWidth()
	{
		// Removes the border on both sides, for example 240 - 2*2 = 236.
		return width - 2 * colors[8];
	}

	public final int getBodyHeight()
	{
		return bodyHeight;
	}

	/**
	 * The first block steps each active arrow and calls tick() once an arrow has just gone
	 * inactive. The second block redraws dirty layers into the buffer. Because pendingRepaint
	 * starts at -1, the first update repaints everything, background included.
	 */
	void update()
	{
		if (App.canvas.now > GameCanvas.lastUpdate + 100L)
		{
			GameCanvas.lastUpdate = App.canvas.now;
			for (int a = 0; a < GameCanvas.effects.length; ++a)
			{
				final Arrow arrow = GameCanvas.effects[a];
				if (arrow.active)
				{
					App.canvas.requestRepaint();
					arrow.update();
					if (!arrow.active)
					{
						tick(arrow);
					}
				}
			}
		}
		// redraw the pending layers into the off-screen buffer
		if (cached && pendingRepaint != 0)
		{
			synchronized (GameCanvas.buffer)
			{
				// Resets the shared Graphics to the buffer origin, so layers land in place
				// whatever translation was left on it.
				GameCanvas.bufferGraphics.translate(-GameCanvas.bufferGraphics.getTranslateX(),
						-GameCanvas.bufferGraphics.getTranslateY());
				paintLayers(GameCanvas.bufferGraphics, pendingRepaint);
			}
			App.canvas.requestRepaint();
			pendingRepaint = 0;
		}
	}

	/**
	 * Only Canvas.UP and DOWN are used. A menu scrolls the view while lines remain below or above;
	 * with 10 lines and 4 visible, scrollTop stops at 6. A choice moves the selection and scrolls
	 * one line when it leaves the view. Returns whether the key was used.
	 */
	boolean handleKey(final int keyCode)
	{
		boolean handled = false;
		switch (keyCode)
		{
			case Canvas.DOWN:
				if (hasFlag(GameCanvas.TYPE_MENU))
				{
					if (scrollTop + visibleLines < lineCount)
					{
						++scrollTop;
						handled = true;
					}
				}
				else if (hasFlag(GameCanvas.TYPE_CHOICE) && selectedIndex < lineCount - 1)
				{
					++selectedIndex;
					handled = true;
					if (selectedIndex >= scrollTop + visibleLines)
					{
						++scrollTop;
					}
					updateArrows();
				}
				break;

			case Canvas.UP:
				if (hasFlag(GameCanvas.TYPE_MENU))
				{
					if (scrollTop > 0)
					{
						--scrollTop;
						handled = true;
					}
				}
				else if (hasFlag(GameCanvas.TYPE_CHOICE) && selectedIndex > 0)
				{
					--selectedIndex;
					handled = true;
					if (selectedIndex < scrollTop)
					{
						scrollTop = selectedIndex;
					}
					updateArrows();
				}
				break;
		}
		if (handled)
		{
			requestRepaint(2);
		}
		return handled;
	}

	final boolean hasFlag(final int flag)
	{
		return (type & flag) != 0;
	}

	final void setFooterByIds(final int lres, final int rres)
	{
		setFooter(App.getString(lres), App.getString(rres));
	}

	/**
	 * The footer layer is marked first; layout() adds the body too if the footer height changed.
	 */
	private void setFooter(final String left, final String right)
	{
		if (footerLabels == null)
		{
			footerLabels = new String[2];
		}
		footerLabels[0] = left;
		footerLabels[1] = right;
		requestRepaint(4);
		layout();
	}

	final void setTitle(final String s)
	{
		title = s;
		requestRepaint(1);
		layout();
	}

	private void wrapText(final String text)
	{
		lineCount = 0;
		final int w = getContentWidth();
		// Menu-with-scroll panels keep a quarter of the width free and others keep 4 px; with
		// width 240 and border 2 the scroll variant wraps at 236 - 60 = 176.
		final int m = type == (GameCanvas.TYPE_MENU | GameCanvas.TYPE_SCROLL) ? width / 4 : 4;
		wrappedLines = wrapLines(text, bodyFont, w - m);
		if (wrappedLines != null)
		{
			lineCount = wrappedLines.length;
		}
		requestRepaint(2);
		layout();
	}

	final void setColor(final int index, final int c)
	{
		// equals on arrays compares identity, so the copy is made only while this panel still
		// shares the static default. This keeps the change from reaching other panels.
		if (colors.equals(GameCanvas.DEFAULT_PALETTE))
		{
			colors = new int[GameCanvas.DEFAULT_PALETTE.length];
			System.arraycopy(GameCanvas.DEFAULT_PALETTE, 0, colors, 0, GameCanvas.DEFAULT_PALETTE.length);
		}
		colors[index] = c;
		// The border size changes every inner measure, so the layout is recomputed.
		if (index == 8)
		{
			layout();
		}
	}

	/**
	 * Example: height 320, title font 20, footer font 14 (footer 18), border 2 gives body
	 * 320-20-18-4 = 278; a 16 px body font gives 17 visible lines, and 5 wrapped lines start at
	 * textTop (278-80)/2 = 99.
	 */
	private void layout()
	{
		final int oldTitleHeight = titleHeight;
		final int oldFooterHeight = footerHeight;
		bodyHeight = height;
		titleHeight = 0;
		if (title != null)
		{
			titleHeight = titleFont.getHeight();
			bodyHeight -= titleHeight;
		}
		footerHeight = 0;
		if (footerLabels != null && (footerLabels[0] != null || footerLabels[1] != null))
		{
			footerHeight = footerFont.getHeight() + 4;
		}
		bodyHeight -= footerHeight + colors[8] * 2;
		visibleLines = bodyHeight / bodyFont.getHeight();
		int vl = visibleLines;
		if (wrappedLines != null && visibleLines > lineCount)
		{
			vl = lineCount;
		}
		textTop = (bodyHeight - vl * bodyFont.getHeight()) / 2;
		// The body moves when the title or footer changes height, so it must be redrawn.
		if (oldTitleHeight != titleHeight || oldFooterHeight != footerHeight)
		{
			requestRepaint(2);
		}
	}

	/**
	 * Cuts unused body height but leaves half a line of slack. Example: body 278 with 5 lines of
	 * 16 px leaves 278-80-8 = 190, so height drops by 190 and the body becomes 88.
	 */
	private void shrinkToFit()
	{
		if (wrappedLines != null && wrappedLines.length > 0)
		{
			final int empty = bodyHeight - wrappedLines.length * bodyFont.getHeight() - bodyFont.getHeight() / 2;
			if (empty > 0)
			{
				height -= empty;
				layout();
			}
		}
	}

	/**
	 * Effects are always drawn live over the result, so they can move without the buffer being
	 * rebuilt.
	 */
	final void paint(final Graphics g)
	{
		if (cached)
		{
			synchronized (GameCanvas.buffer)
			{
				g.drawImage(GameCanvas.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
		}
		else
		{
			paintLayers(g, -1);
		}
		paintSprites(g);
	}

	void paintSprites(final Graphics g)
	{
		for (int a = 0; a < GameCanvas.effects.length; ++a)
		{
			final int clip[] = saveClip(g);
			// Effect 1 is clipped to start one pixel above the title's bottom edge, so it never
			// covers the title bar.
			g.setClip(0, a == 1 ? titleHeight - 1 : 0, width, height);
			GameCanvas.effects[a].draw(g);
			restoreClip(g, clip);
		}
	}

	private void paintBackground(final Graphics g)
	{
		GameCanvas.drawSprite(g, 1, width / 2, 0, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * A layer of -1 has every bit set. In that case the background is drawn once over the whole
	 * panel. For a partial redraw, each marked layer first repaints its own slice of background
	 * under a clip, to erase what was there.
	 */
	void paintLayers(final Graphics g, int layer)
	{
		final int clip[] = saveClip(g);
		g.setClip(0, 0, width, height);

		if (layer == -1)
		{
			paintBackground(g);
		}

		if ((layer & 0x1) != 0)
		{
			if (layer != -1)
			{
				g.setClip(0, 0, width, titleHeight);
				paintBackground(g);
			}
			paintTitle(g);
		}

		if ((layer & 0x2) != 0)
		{
			final int c = colors[8];
			int h = height - footerHeight - titleHeight;
			final int clip2[] = saveClip(g);
			g.setClip(0, titleHeight, width, h);
			if (layer != -1)
			{
				paintBackground(g);
			}
			// Shifts the origin inside the border, so paintBody and paintScrollBar work in content
			// coordinates; the next translate but one undoes this exactly.
			g.translate(c, titleHeight + c);
			paintBody(g);
			paintScrollBar(g, getContentWidth(), bodyHeight);
			g.translate(-c, -titleHeight - c);
			restoreClip(g, clip2);
		}

		if ((layer & 0x4) != 0)
		{
			if (layer != -1)
			{
				g.setClip(0, height - footerHeight, width, footerHeight);
				paintBackground(g);
			}
			g.translate(0, height - footerHeight);
			paintFooter(g);
			g.translate(0, footerHeight - height);
		}
		restoreClip(g, clip);
	}

	int	pendingRepaint	= -1;

	/**
	 * Cached panels collect layer bits for the next update(); others cannot draw partially and
	 * repaint whole.
	 */
	final void requestRepaint(final int layers)
	{
		if (cached)
		{
			pendingRepaint |= layers;
		}
		else
		{
			App.canvas.requestRepaint();
		}
	}

	private void paintTitle(final Graphics g)
	{
		if (title != null)
		{
			g.setFont(titleFont);
			final int clip[] = saveClip(g);
			// Tiles sprite 4 across the bar, with each tile clipped to increm columns and shifted
			// 9 px left, which trims 9 px from both sprite edges. For a 60 px sprite, tiles of 42
			// px start at 0, 42, 84, and so on.
			final int increm = GameCanvas.getSpriteWidth(4) - 9 - 9;
			for (int a = 0; a < width; a += increm)
			{
				g.setClip(a, 0, increm, titleHeight);
				GameCanvas.drawSprite(g, 4, a - 9, titleHeight - GameCanvas.getSpriteHeight(4), Graphics.LEFT | Graphics.TOP);
			}
			g.setColor(colors[2]);
			g.setClip(0, 0, width, titleHeight);
			paintText(g, title, width / 2, 0, Graphics.TOP | Graphics.HCENTER, 3);
			restoreClip(g, clip);
		}
	}

	void paintBody(final Graphics g)
	{
		g.setFont(bodyFont);
		g.setColor(colors[0]);
		int yy = textTop;
		// Draws at most visibleLines lines starting at scrollTop and stops early at lineCount.
		for (int a = scrollTop, h = bodyFont.getHeight(); a < scrollTop + visibleLines && a < lineCount; ++a, yy += h)
		{
			if (a == selectedIndex)
			{
				g.setColor(colors[6]);
				// Exact equality, so a choice combined with other flags gets the highlight colour
				// but not the marker sprite.
				if (type == GameCanvas.TYPE_CHOICE)
				{
					GameCanvas.drawSprite(g, 5, getContentWidth() / 2, yy + h / 2, Graphics.TOP | Graphics.HCENTER);
				}
			}
			else
			{
				g.setColor(colors[0]);
			}
			paintLine(g, a, yy);
		}
	}

	void paintLine(final Graphics g, final int index, final int y)
	{
		// Centred in the content width, with outline colour 7.
		paintText(g, wrappedLines[index], getContentWidth() / 2, y, Graphics.TOP | Graphics.HCENTER, 7);
	}

	final String getFooterText(final int i)
	{
		return footerLabels[i];
	}

	final int getFooterWidth(final int i)
	{
		int width = 0;
		if (footerLabels[i] != null)
		{
			// Label width plus 8 px padding; an absent label measures 0.
			width = footerFont.stringWidth(footerLabels[i]) + 8;
		}
		return width;
	}

	private int getFooterOffset()
	{
		// Centres sprite 4 vertically in the footer, clamped to 0 when the sprite is taller than
		// the footer.
		int off = (footerHeight - GameCanvas.getSpriteHeight(4)) / 2;
		if (off < 0)
		{
			off = 0;
		}
		return off;
	}

	final int getSpriteY()
	{
		// Top of the footer plus that offset, minus the footer arrow's height plus 1; updateArrows
		// uses it to tell whether the arrow rests on the footer.
		return height - footerHeight + getFooterOffset() - GameCanvas.effects[0].h + 1;
	}

	private void paintFooter(final Graphics g)
	{
		if (footerHeight > 0)
		{
			g.setFont(footerFont);
			for (int i = 0; i < 2; ++i)
			{
				if (footerLabels[i] != null)
				{
					final int offset = getFooterOffset();
					final int width = getFooterWidth(i);
					g.setColor(colors[4]);
					if (i == 0)
					{
						// The local width is the label's width; this.width is the panel's. The
						// left sprite ends 9 px past the label, and the right one mirrors it from
						// the right edge.
						GameCanvas.drawSprite(g, 4, width + 9, offset, Graphics.RIGHT | Graphics.TOP);
						// Labels sit 2 pixels above the footer's bottom.
						paintText(g, footerLabels[i], 4, footerHeight - 2, Graphics.LEFT | Graphics.BOTTOM, 5);
					}
					else
					{
						GameCanvas.drawSprite(g, 4, this.width - width - 9, offset, Graphics.LEFT | Graphics.TOP);
						paintText(g, footerLabels[i], this.width - 4, footerHeight - 2, Graphics.RIGHT | Graphics.BOTTOM, 5);
					}
				}
			}
		}
	}

	/**
	 * Frames the w by h content with bevels, where the right edge doubles as the scroll thumb. The
	 * bevel depth bs is one row per Theme colour, and bw is the gap. If the border can't hold
	 * both, they shrink to 1 and 1 (border at least 2) or 0 and 1 (border 1); for any other border
	 * nothing is drawn.
	 */
	void paintScrollBar(final Graphics g, final int w, final int h)
	{
		int bw = 2;
		int bs = Theme.colors.length;
		final int bs2 = colors[8];
		// shrink the bevel when the border is too thin for it
		if (bw + bs > bs2)
		{
			if (bs2 >= bw)
			{
				bw = 1;
				bs = 1;
			}
			else
			{
				if (bs2 != 1)
				{
					return;
				}
				bw = 0;
				bs = 1;
			}
		}
		int off = bs + bw;
		final int sbw = w + 2 * off;
		final int sbh = h + 2 * off;
		int vt = -off;
		int vh = sbh;
		// Thumb height and position are proportional to the view. With sbh 300, 20 lines, 10
		// visible and scrollTop 5, vh = 150 and vt = -off + 150*5/10 = -off + 75. When every line
		// fits, the thumb spans the whole edge.
		if (visibleLines < lineCount)
		{
			vh = visibleLines * sbh / lineCount;
			if (scrollTop > 0)
			{
				vt += (sbh - vh) * scrollTop / (lineCount - visibleLines);
			}
		}
		GameCanvas.paintBevelH(g, -off, -bs, sbw, bs);
		GameCanvas.paintBevelV(g, w, vt, bs, vh);
		GameCanvas.paintBevelH(g, -off, h, sbw, bs);
		GameCanvas.paintBevelV(g, -bs, -off, bs, sbh);
		// Redraws the top bevel only over the top-left corner, so it overlaps the left bevel drawn
		// just before.
		final int clip[] = saveClip(g);
		g.setClip(-off, -bs, bw + bs, bs);
		GameCanvas.paintBevelH(g, -off, -bs, sbw, bs);
		restoreClip(g, clip);
	}

	/**
	 * Each of the h rows takes its own Theme colour, so h must not exceed Theme.colors.length.
	 * One-pixel caps are then added at both ends.
	 */
	private static void paintBevelH(final Graphics g, final int x, final int y, final int w, final int h)
	{
		for (int i = 0; i < h; ++i)
		{
			g.setColor(Theme.colors[i]);
			g.fillRect(x, y + i, w, 1);
		}
		g.setColor(Theme.colors[0]);
		g.fillRect(x, y, 1, h);
		g.setColor(Theme.colors[h - 1]);
		g.fillRect(x + w, y, 1, h);
	}

	private static void paintBevelV(final Graphics g, final int x, final int y, final int w, final int h)
	{
		for (int i = 0; i < w; ++i)
		{
			g.setColor(Theme.colors[i]);
			g.fillRect(x + i, y, 1, h);
		}
		g.setColor(Theme.colors[0]);
		g.fillRect(x, y, w, 1);
		g.setColor(Theme.colors[w - 1]);
		g.fillRect(x, y + h, w, 1);
	}

	// draws the text four times offset around its position in the outline colour, then once in the current colour
	private void paintText(final Graphics g, final String s, final int x, final int y, final int anchor, final int tc)
	{
		final int prevColor = g.getColor();
		final int clr = colors[tc];
		final int c = clr >> 24;
		g.setColor(clr & 0xFFFFFF);
		for (int shadow = 0; shadow <= 4; ++shadow)
		{
			int cx = 0;
			int cy = 0;
			if (shadow == 4)
			{
				g.setColor(prevColor);
			}
			else if (shadow % 2 == 0)
			{
				cy = c * (shadow - 1);
			}
			else
			{
				cx = c * (shadow - 2);
			}
			g.drawString(s, x + cx, y + cy, anchor);
		}
	}

	/**
	 * Called from update() when an arrow's animation has just ended; here it only resets the
	 * arrow.
	 */
	void tick(final Arrow arrow)
	{
		arrow.reset();
	}

	/**
	 * A choice aims effect 100 just right of the selected line's marker; other panels send effect
	 * 0 to a random spot outside the panel. Next, an active title arrow is restarted in state 4
	 * toward the panel bottom. Unless it is in state 9, the footer arrow is given a targetX beside
	 * a label when it rests on the footer, and 0 otherwise.
	 */
	final void updateArrows()
	{
		if (hasFlag(GameCanvas.TYPE_CHOICE))
		{
			GameCanvas.spawnEffect(100, colors[8]
					+ (getContentWidth() + GameCanvas.getSpriteWidth(5)) / 2 - 10 - 2,
					titleHeight
							+ colors[8]
							+ textTop
							+ (selectedIndex - scrollTop)
							* bodyFont.getHeight()
							+ (bodyFont.getHeight() + GameCanvas.getSpriteHeight(5)) / 2
							- 18);
		}
		else
		{
			GameCanvas.spawnEffect(0, GameCanvas.jitter(width), GameCanvas.jitter(height));
		}
		final Arrow arrow = GameCanvas.effects[1];
		if (arrow.active)
		{
			arrow.start(4, arrow.x, height);
		}
		final Arrow footer = GameCanvas.effects[0];
		if (footer.active && footer.state != 9)
		{
			if (footer.y == getSpriteY())
			{
				if (footer.x < width / 2)
				{
					footer.targetX = getFooterWidth(0) + 9;
				}
				else
				{
					final int min = width - (getFooterWidth(1) + 9);
					footer.targetX = (footerLabels[1] == null || footer.x < min) ? 0 : width;
				}
			}
			else
			{
				footer.targetX = 0;
			}
		}
	}

	/**
	 * States 2 and 5 start effect 1 from y = -30, ignoring y, and 6 starts effect 0; each of these
	 * happens only if the arrow is idle. States 0, 100 and 3 restart their arrow even when it is
	 * running, and any other state is ignored.
	 */
	static void spawnEffect(final int state, final int x, final int y)
	{
		Arrow arrow = null;
		switch (state)
		{
			case 2:
			case 5:
				arrow = GameCanvas.effects[1];
				if (!arrow.active)
				{
					arrow.x = x;
					arrow.y = -30;
					break;
				}
				return;

			case 6:
				arrow = GameCanvas.effects[0];
				if (!arrow.active)
				{
					arrow.x = x;
					arrow.y = y;
					break;
				}
				return;

			case 100:
			case 0:
				arrow = GameCanvas.effects[2];
				break;

			case 3:
				arrow = GameCanvas.effects[1];
				break;

			default:
				return;
		}
		arrow.start(state, x, y);
	}

	/**
	 * o lies in -30..29. A positive o gives d+1..d+29 and any other gives -60..-30, so the result
	 * always falls outside 0..d. For example, o = 15 gives d+15 and o = -20 gives -50.
	 */
	static int jitter(final int d)
	{
		int o = GameCanvas.randomInt(60) - 30;
		o = ((o > 0) ? (o + d) : (o - 30));
		return o;
	}

	static int randomInt(final int range)
	{
		return Math.abs(GameCanvas.random.nextInt()) % range;
	}

	static boolean isKeyDown(final int key)
	{
		// Only the single key held on the main canvas is reported.
		return App.canvas.heldKey == key;
	}

	static boolean chance(final int chance)
	{
		// For example, chance(30) is true when randomInt(100) returns 0..29.
		return GameCanvas.randomInt(100) < chance;
	}

	static int[] saveClip(final Graphics g)
	{
		// Ordered x, y, width, height, as restoreClip expects.
		final int clip[] =
		{ g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
		return clip;
	}

	static void restoreClip(final Graphics g, final int clip[])
	{
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	// splits the text into lines no wider than w, breaking at whitespace or after '.' or '@'
	private static String[] wrapLines(final String s, final Font f, final int w)
	{
		if (s == null || f == null)
		{
			return null;
		}
		final Vector lines = new Vector();
		final int len = s.length();
		int start = 0;
		int end = -1;
		int lastWordEnd = -1;
		// force tells whether the scan stopped off whitespace. In that case the next line starts
		// at end; otherwise it skips the one breaking character.
		for (boolean force; start < len; start = end + (force ? 0 : 1))
		{
			int a = start;
			force = true;
			while (true)
			{
				if (a == len)
				{
					end = a;
					break;
				}
				final char c = s.charAt(a);
				force = true;
				final int sw = f.substringWidth(s, start, a + 1 - start);
				// Whitespace records a break candidate, and a newline ends the line at once.
				if (c == ' ' || c == '\n' || c == '\t')
				{
					end = a;
					force = false;
					if (c == '\n')
					{
						break;
					}
				}
				if (sw <= w)
				{
					if (c == '.' || c == '@')
					{
						lastWordEnd = a + 1;
					}
					++a;
					continue;
				}
				// If no whitespace break lies past start, the line breaks after the last '.' or
				// '@', then at the overflowing character, and always after at least one character
				// so the loop advances.
				if (end <= start)
				{
					end = lastWordEnd;
					if (lastWordEnd <= start)
					{
						end = a;
					}
					if (end == start)
					{
						++end;
					}
				}
				break;
			}
			// Trimming drops leading and trailing spaces kept when a break falls before
			// whitespace.
			lines.addElement(s.substring(start, end).trim());

		}

		final String out[] = new String[lines.size()];
		for (int a = 0; a < out.length; ++a)
		{
			out[a] = (String) lines.elementAt(a);
		}
		return out;
	}

	/**
	 * Tries the whole string, then shorter prefixes plus "...". For example, "Hello" gives
	 * "Hello", then "Hell...", then "Hel...". Returns "" if nothing fits or s is empty.
	 */
	public static String truncate(final String s, final Font f, final int w)
	{
		int len = s.length();
		while (len > 0)
		{
			final String str = (len == s.length()) ? s : (s.substring(0, len) + "...");
			if (f.stringWidth(str) <= w)
			{
				return str;
			}
			--len;
		}
		return "";
	}

	public static byte[] loadResource(String path)
	{
		// A leading slash makes getResourceAsStream look from the classpath root.
		if (path.charAt(0) != '/')
		{
			path = '/' + path;
		}
		try
		{
			final InputStream is = App.instance.getClass().getResourceAsStream(path);
			final byte[] buf = new byte[1024];
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len = 1;
			// Reads 1 KB chunks until read returns -1. Any exception, including a missing resource
			// whose stream is null, ends in a null result.
			while (len > 0)
			{
				len = is.read(buf);
				if (len > 0)
				{
					baos.write(buf, 0, len);
				}
			}
			is.close();
			return baos.toByteArray();
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Last-use time per slot, taken from App.canvas.now and used to evict the oldest image.
	 */
	private static long		imageTimes[];

	protected static byte	spriteData[][];

	private static Image	images[];

	/**
	 * An id here counts only while its slot's image is non-null.
	 */
	private static int		imageIds[];

	// keeps up to 14 images loaded, dropping cached ones when memory runs low
	private static Image getImage(final int id)
	{
		if (GameCanvas.images == null)
		{
			GameCanvas.images = new Image[14];
			GameCanvas.imageIds = new int[14];
			GameCanvas.imageTimes = new long[14];
		}

		int freeIndex = -1;
		for (int a = 0; a < 14; ++a)
		{
			if (GameCanvas.imageIds[a] == id && GameCanvas.images[a] != null)
			{
				GameCanvas.imageTimes[a] = App.canvas.now;
				return GameCanvas.images[a];
			}
			if (freeIndex < 0 && GameCanvas.images[a] == null)
			{
				freeIndex = a;
			}
		}
		if (freeIndex >= 0)
		{
			try
			{
				GameCanvas.images[freeIndex] = Image.createImage("/" + id + ".png");
			}
			catch (final Throwable e)
			{
			}
		}

		int lastIndex = 0;
		if (freeIndex < 0 || Runtime.getRuntime().freeMemory() < 20000 || GameCanvas.images[freeIndex] == null)
		{
			System.gc();
			Thread.yield();
			if (freeIndex < 0)
			{
				for (int b = 0; b < 14; ++b)
				{
					if (freeIndex < 0 || GameCanvas.imageTimes[freeIndex] > GameCanvas.imageTimes[b])
					{
						freeIndex = b;
					}
				}
				GameCanvas.images[freeIndex] = null;
				System.gc();
				Thread.yield();
			}

			if (GameCanvas.images[freeIndex] == null)
			{
				try
				{
					GameCanvas.images[freeIndex] = Image.createImage("/" + id + ".png");
				}
				catch (final Throwable e2)
				{
				}
			}

			// Clears other images, oldest first, until 20000 bytes are free and the load has succeeded,
			// or until none is left.
			while (lastIndex >= 0 && (Runtime.getRuntime().freeMemory() < 20000 || GameCanvas.images[freeIndex] == null))
			{
				lastIndex = -1;
				for (int b = 0; b < 14; ++b)
				{
					if (b != freeIndex && GameCanvas.images[b] != null
							&& (lastIndex < 0 || GameCanvas.imageTimes[lastIndex] > GameCanvas.imageTimes[b]))
					{
						lastIndex = b;
					}
				}
				if (lastIndex >= 0)
				{
					GameCanvas.images[lastIndex] = null;
				}
				System.gc();
				Thread.yield();
				if (GameCanvas.images[freeIndex] == null)
				{
					try
					{
						GameCanvas.images[freeIndex] = Image.createImage("/" + id + ".png");
					}
					catch (final Throwable e3)
					{
					}
				}
			}
		}

		GameCanvas.imageIds[freeIndex] = id;
		GameCanvas.imageTimes[freeIndex] = App.canvas.now;
		return GameCanvas.images[freeIndex];
	}

	public static void clearImageCache()
	{
		if (GameCanvas.images != null)
		{
			for (int a = 0; a < 14; ++a)
			{
				GameCanvas.images[a] = null;
			}
		}
		System.gc();
		Thread.yield();
	}

	public static void drawSprite(final Graphics g, final int id, int x, int y, final int anchor)
	{
		// Ids 0..7 are whole images; higher ids are frames cut from sheet image 8+i, whose frame
		// table comes from loadSpriteData(4+i).
		if (id < 8)
		{
			g.drawImage(getImage(id), x, y, anchor);
			return;
		}
		final int clip[] = saveClip(g);
		final int i = GameCanvas.findSpriteGroup(id);
		if (spriteData == null)
		{
			spriteData = new byte[GameCanvas.SPRITE_TABLE.length][];
		}
		if (spriteData[i] == null)
		{
			spriteData[i] = loadSpriteData(4 + i);
		}
		final int w = getSpriteWidth(id);
		final int h = getSpriteHeight(id);
		// The anchor is applied with the group's nominal size; per-frame offsets are then added.
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= w;
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= w / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= h;
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= h / 2;
		}
		// each sprite has 6 bytes: source x, source y, width, height, x offset, y offset
		final int ti = 6 * (id - GameCanvas.SPRITE_TABLE[i][0]);
		final int cx = x + GameCanvas.spriteData[i][ti + 4];
		final int cy = y + GameCanvas.spriteData[i][ti + 5];
		final byte cw = GameCanvas.spriteData[i][ti + 2];
		final byte ch = GameCanvas.spriteData[i][ti + 3];
		// Skips frames wholly outside the current clip.
		if (cx + cw <= clip[0] || cx >= clip[0] + clip[2] || cy + ch <= clip[1] || cy >= clip[1] + clip[3])
		{
			return;
		}
		g.clipRect(cx, cy, cw, ch);
		// The sheet is shifted by the frame's source position, read as unsigned bytes, so only
		// that frame shows through the clip.
		g.drawImage(getImage(8 + i), cx - (GameCanvas.spriteData[i][ti] & 0xFF), cy
				- (GameCanvas.spriteData[i][ti + 1] & 0xFF), Graphics.LEFT | Graphics.TOP);
		restoreClip(g, clip);
	}

	/**
	 * Returns the last group whose first id is at most id, which relies on SPRITE_TABLE ascending.
	 * For example, 80 stops at 88 and gives group 2; ids below 8 give -1.
	 */
	private static int findSpriteGroup(final int id)
	{
		int a;
		for (a = 0; a < GameCanvas.SPRITE_TABLE.length && id >= GameCanvas.SPRITE_TABLE[a][0]; ++a)
		{
		}
		return a - 1;
	}

	public static int getSpriteWidth(final int id)
	{
		if (id < 8)
		{
			return getImage(id).getWidth();
		}
		// The group's nominal size, not the frame's own width.
		return GameCanvas.SPRITE_TABLE[findSpriteGroup(id)][1];
	}

	public static int getSpriteHeight(final int id)
	{
		if (id < 8)
		{
			return getImage(id).getHeight();
		}
		return GameCanvas.SPRITE_TABLE[findSpriteGroup(id)][2];
	}

	public static byte[] loadSpriteData(final int i)
	{
		if (i < 4)
		{
			return loadResource(Integer.toString(i));
		}
		// Group i+4 maps to "<i+8>.bin", so group 0's table is "8.bin".
		return loadResource(Integer.toString(i - 4 + 8) + ".bin");
	}

	// first sprite id, width and height of each sprite group
	protected static final int[][]	SPRITE_TABLE	=
													{
		{ 8, 13, 13 },
		{ 12, 22, 18 },
		{ 76, 13, 13 },
		{ 88, 16, 16 },
		{ 103, 22, 25 },
		{ 121, 22, 18 } };

}
