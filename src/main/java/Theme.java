/*
 * Shared colour, command and font constants for the interface classes.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public interface Theme
{
	/**
	 * commandTypes and commandPriorities are parallel: OK pairs with priority 0, and BACK with
	 * priority 1.
	 */
	public static final int[]
		colors = {16515045, 14914089, 12897411, 5453312},
		commandTypes = {Command.OK, Command.BACK},
		commandPriorities = {0, 1};
	
	/**
	 * Initialisers run in order, so labelFont takes boldFont's value, and fallbackFont and
	 * tinyFont both take plainFont's.
	 */
	static Font
		boldFont = createBoldFont(),
		plainFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		titleFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
		smallFont = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		labelFont = boldFont,
		fallbackFont = plainFont,
		tinyFont = fallbackFont;

	static Font createBoldFont()
	{
		return Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}
}
