/*
 * Lets the player resize the board with the arrow keys while a live preview is drawn behind the
 * arrows. resetSelection saves columns, rows and the hints flag. handleKey then keeps
 * settings.cols and settings.rows between 3 and the board's visible limits, and refresh restarts
 * the board after each change. paintScrollBar draws the board at the chosen size, puts the arrows
 * at its right and bottom edges, and overlays the dialog while it is up.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends GameCanvas
{
	int savedCols, savedRows;
	boolean savedHints;

	boolean animating;
	int stepsLeft = 2;
	
	GameBoard board;
	GameCanvas dialog;

	public HelpScreen()
	{
		setFooterByIds (0, 1);
		dialog = createDialog(37);
		arrow = new Arrow (10);
	}

	/**
	 * Returns true only when a size changed or a non-cancel key dismissed the dialog; cancel and
	 * fire reaching the switch restore settings and return false.
	 */
	final boolean handleKey (int keyCode)
	{
		boolean handled = false;
		
		if (animating)
		{
			animating = false;
			// The first key pressed while the dialog shows only dismisses it, unless it is cancel
			// (1000), which is still handled below.
			if (keyCode != 1000) //cancel
			{
				handled = true;
				keyCode = 0;
			}
		}

		switch (keyCode)
		{
		case Canvas.UP:
			if (settings.rows > 3)
			{
				settings.rows--;
				refresh();
				handled = true;
			}
			break;
		case Canvas.DOWN:
			if (settings.rows < board.visibleRows)
			{
				settings.rows++;
				refresh();
				handled = true;
			}
			break;
		case Canvas.LEFT:
			if (settings.cols > 3)
			{
				settings.cols--;
				refresh();
				handled = true;
			}
			break;
		case Canvas.RIGHT:
			if (settings.cols < board.visibleColumns)
			{
				settings.cols++;
				refresh();
				handled = true;
			}
			break;
		// Falls through into the fire case, so cancel restores the size as well as the hints flag,
		// while fire keeps the new size.
		case 1000:
			settings.cols = savedCols;
			settings.rows = savedRows;
		case Canvas.FIRE:
			settings.hintsOn = savedHints;
		}

		if (handled)
		{
			requestRepaint (2);
		}

		return handled;
	}

	final void paintBody (Graphics g)
	{
		board.paintBody (g);
	}

	Arrow arrow;

	private void drawArrow (Graphics g, int i, int j, int look)
	{
		arrow.x = i;
		arrow.y = j;
		arrow.imageIndex = look;

		arrow.paint (g); 
	}

	final void paintScrollBar (Graphics g, int w, int h)
	{
		// The preview board takes its size from the settings before painting, so it shows the
		// candidate size.
		board.columns = settings.cols;
		board.rows = settings.rows;
		board.paintScrollBar (g, w, h);

		int tx = board.boardX + board.columns * board.cellWidth - g.getTranslateX();
		int ty = board.boardY + board.rows * board.cellHeight - g.getTranslateY();
		tx += 2;
		ty += 2;

		int w2 = (arrow.w - Theme.colors.length)/2;
		int h2 = (arrow.h - Theme.colors.length)/2;

		int y;
		int x;

		y = h/2 - arrow.h;
		x = w/2 - arrow.w;

		// When a limit leaves only one column arrow, the pair shifts half an arrow so that arrow
		// is centred on h/2. At 3 columns the lower arrow lands at h/2 - arrow.h/2.
		if (settings.cols == 3)
			y -= arrow.h/2;

		if (settings.cols == board.visibleColumns)
			y += arrow.h/2;

		if (settings.cols > 3)
			drawArrow (g, tx - w2, y, 1);

		if (settings.cols < board.visibleColumns)
			drawArrow (g, tx - w2, y + arrow.h, 0);

		// The same half-arrow shift centres a lone row arrow on w/2.
		if (settings.rows == 3)
			x -= arrow.w/2;

		if (settings.rows == board.visibleRows)
			x += arrow.w/2;

		if (settings.rows > 3)
			drawArrow (g, x, ty - h2, 2);

		if (settings.rows < board.visibleRows)
			drawArrow (g, x + arrow.w, ty - h2, 3);

		if (animating)
		{
			x = (board.getContentWidth() - dialog.getContentWidth())/2;
			y = (board.getBodyHeight() - dialog.getBodyHeight())/2;

			g.translate (x, y);
			dialog.paintLayers(g, -1);
			g.translate (-x, -y);
		}
	}

	/**
	 * Restarts the board at the new size and feeds its lastKey back through handleKey.
	 */
	private void refresh()
	{
		board.start();
		handleKey (board.lastKey);
	}

	AppState settings = App.canvas;

	public final void resetSelection()
	{
		board = settings.board;
		savedHints = settings.hintsOn;
		// Preview mode stays on while this screen is open, and cancel or fire restores the saved
		// value.
		settings.hintsOn = true;
		savedCols = settings.cols;
		savedRows = settings.rows;

		refresh();

		// The dialog shows on only the first two entries to this screen.
		if (stepsLeft-- > 0)
			animating = true;

		dialog.resetSelection();

		setColor(8, board.colors[8]);
		requestRepaint (2);
	}
}
