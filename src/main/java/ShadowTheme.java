/**
 * Adds a three-entry table of soft-key codes to the shared theme constants.
 */
public interface ShadowTheme extends Theme
{
	static final int[] softKeys = {-6, -7, -11};
}
