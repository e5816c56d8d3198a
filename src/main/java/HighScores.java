/*
 * Keeps a top-ten table of name and score pairs, sorted from the highest score down, and shows it
 * as scrollable lines with a blinking colour. insertScore places a finished game's score, and
 * setName then fills in that row's name. save and load write and read the table in a fixed binary
 * order. toQueryString sends the top entry with its name hex-encoded. parse replaces the table
 * from a newline-separated reply and keeps the old rows in backup for restoreBackup. The tokenizer
 * fields source, readPos and separator are shared state that setSource resets before each pass.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HighScores extends GameCanvas
{
	/**
	 * Each element is a Hashtable with a String under "name" and an Integer under "score".
	 */
	Vector entries;
	
	Vector backup;

	// set by AppState while the highlighted row is a score just inserted from a game
	boolean pending;

	final void insertScore (String name, int score)
	{
		// Stops at the first row with a lower score, so ties go below existing rows: with 50, 40,
		// 40, a new 40 lands at index 3.
		for (selectedIndex = 0; selectedIndex < entries.size() && score <= scoreAt (selectedIndex); selectedIndex++)
			;

		// Only positions 0 to 9 enter the table. The row pushed past ten is dropped, and the view
		// scrolls to keep the new row visible.
		if (selectedIndex < 10)
		{
			insertEntry (selectedIndex, name, score);

			while (entries.size() > 10)
				entries.removeElementAt (entries.size()-1);
			
			lineCount = entries.size();
			
			if (selectedIndex >= scrollTop + visibleLines)
				scrollTop = selectedIndex - visibleLines + 1;

			setFooterByIds (19, 22);
			MusicPlayer.playTrack(5);
		}
		else
		{
			// setName relies on selectedIndex naming an existing row.
			selectedIndex = -1;
			setFooterByIds (19, -1);
		}
	}

	private void insertEntry (int n, String name, int score)
	{
		Hashtable entry = new Hashtable(2);
		entry.put("name", name);
		entry.put("score", new Integer(score));
		entries.insertElementAt (entry, n);
	}

	public final void setName (String name)
	{
		((Hashtable) entries.elementAt(selectedIndex)).put ("name", name);
		requestRepaint (2);
	}

	public HighScores()
	{
		super (GameCanvas.TYPE_MENU, 18, -1);
		
		bodyFont = Theme.titleFont;

		entries = new Vector(11);

		emptyPanel = createDialog (39);
	}

	public final void resetSelection()
	{
		emptyPanel.resetSelection();
		super.resetSelection();
	}

	boolean blink;
	long lastToggle;
	
	GameCanvas emptyPanel;
	
	final void update()
	{
		// Flips blink at most once per 1000 units of App.canvas.now and repaints each time.
		if (App.canvas.now > lastToggle + 1000)
		{
			lastToggle = App.canvas.now;
			blink = !blink;
			requestRepaint(2);
		}
		
		super.update();
	}

	final void paintBody (Graphics g)
	{
		super.paintBody (g);

		if (lineCount == 0)
		{
			// The empty-table panel is centred and drawn only when there are no rows to show.
			int x = (getContentWidth() - emptyPanel.getContentWidth())/2;
			int y = (getBodyHeight() - emptyPanel.getBodyHeight())/2;
			
			g.translate (x, y);
			emptyPanel.paintLayers(g, -1);
			g.translate (-x, -y);
		}
	}

	final void paintLine (Graphics g, int r, int y)
	{
		if (blink)
			g.setColor (colors[0]);
		
		Font font = g.getFont();

		// Reserves the width of "20." for the rank column so names line up.
		int rankWidth = font.stringWidth ("20.");

		g.drawString (r+1+".", 4, y, Graphics.TOP | Graphics.LEFT);

		String score = Integer.toString (scoreAt (r));
		int sx = getContentWidth() - 4;

		g.drawString (score, sx, y, Graphics.TOP | Graphics.RIGHT);
		
		// sx becomes the name's width budget, so a name drawn from 4+rankWidth ends exactly at the
		// score's left edge.
		sx -= 4 + rankWidth + font.stringWidth (score);

		g.drawString (GameCanvas.truncate (nameAt (r), font, sx), 4+rankWidth, y, Graphics.TOP | Graphics.LEFT);
	}

	private int scoreAt (int n)
	{
		return ((Integer) ((Hashtable) entries.elementAt(n)).get ("score")).intValue();
	}

	private String nameAt (int n)
	{
		return ((Hashtable) entries.elementAt(n)).get ("name").toString();
	}

	
	int uid = -1;

	/**
	 * Writes uid, then the row count, then a score int and a UTF name for each row; load reads
	 * them in the same order.
	 */
	final void save (DataOutputStream out)
	throws IOException
	{
		out.writeInt (uid);

		int count = 0;
		
		if (entries != null)
			count = entries.size();
		
		out.writeInt (count);

		String name;
		int score;
		
		for (int r = 0; r < count; r++)
		{
			score = scoreAt (r);
			name = nameAt (r);

			out.writeInt (score);
			out.writeUTF (name);
		}
	}

	final void load (DataInputStream in)
	throws IOException
	{
		entries.removeAllElements();

		uid = in.readInt();

		// Sets lineCount from the stream count before the entries are read back in.
		lineCount = in.readInt();

		int score;
		String name;
		
		for (int r = 0; r < lineCount; r++)
		{
			score = in.readInt();
			name = in.readUTF();

			insertEntry (r, name, score);
		}

		setFooterByIds (19, -1);
	}

	final String toQueryString()
	{
		String name = null;
		int score = -1;

		if (entries.size() > 0)
		{
			name = nameAt (0);
			score = scoreAt (0);
		}

		name = encodeName (name);
		
		// With an empty table the name concatenates as "null" and the score as -1.
		return "&Name=" + name + "&Score=" + score;
	}

	/**
	 * Expects reply lines of uid, selected row and row count, then one "score name" line per row,
	 * split first on a space and then on a newline.
	 */
	final void parse (String response)
	{
		setSource (response, '\n', 0);

		uid = nextInt();
		selectedIndex = nextInt();

		backup = new Vector(entries.size());

		int r;

		// Copies the first lineCount rows so restoreBackup can return to them.
		for (r = 0; r < lineCount; r++)
			backup.addElement (entries.elementAt (r));

		entries.removeAllElements();
		
		lineCount = nextInt();

		for (r = 0; r < lineCount; r++)
		{
			separator = ' ';
			int score = nextInt();
			separator = '\n';
			
			insertEntry (r, nextToken(), score);
		}

		// names arrive as hex character codes, each followed by '$'
		for (r = 0; r < entries.size(); r++)
		{
			Hashtable entry = (Hashtable) entries.elementAt(r);

			setSource (entry.get("name").toString(), '$', 0);

			String token = nextToken();

			String s = "";

			while (token != null)
			{
				int ch = -1;

				try
				{
					ch = Integer.parseInt (token, 16);
				}
				catch (NumberFormatException ex)
				{
					// Decoding stops at the first token that is not hex and keeps the characters
					// built so far.
					break;
				}
        
				s += (char) ch;

				token = nextToken();
			}

			// A name that decodes to nothing stays as it was sent.
			if (s.length() > 0)
				entry.put ("name", s);
		}
		
		// Scrolls the reply's selected row into view, as insertScore does.
		if (selectedIndex >= scrollTop + visibleLines)
			scrollTop = selectedIndex - visibleLines + 1;

		setFooterByIds (19, -1);
	}

	final void restoreBackup()
	{
		if (backup != null)
		{
			entries = backup;
			backup = null;
			lineCount = entries.size();
		}
	}

	String source;
	int readPos;
	char separator = '\n';

	private void setSource (String source, char separator, int readPos)
	{
		this.source = source;
		this.separator = separator;
		this.readPos = readPos;
	}

	/**
	 * Returns the text from readPos up to the next separator, or null when none is left, so
	 * trailing text with no separator is never returned.
	 */
	private String nextToken()
	{
		String token = null;

		int end;
		
		if ((end = source.indexOf (separator, readPos)) >= 0)
		{
			token = source.substring (readPos, end);
			readPos = end + 1;
		}

		return token;
	}

	/**
	 * Falls back to 0 for any token that fails to parse.
	 */
	private int nextInt()
	{
		String token = nextToken();

		int i = 0;

		try
		{ i = Integer.parseInt (token); }
		catch (NumberFormatException ex) {}

		return i;
	}

	/**
	 * Each character becomes its lowercase hex code followed by '$', so "Al" gives "41$6c$"; parse
	 * reverses this.
	 */
	private static String encodeName (String name)
	{
		if (name == null)
			return null;

		String encodedName = "";

		for (int i = 0; i < name.length(); i++)
		{
			int ch = name.charAt(i);
			encodedName += Integer.toHexString (ch) + '$';
		}

		return encodedName;
	}
}
