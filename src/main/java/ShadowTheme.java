public interface ShadowTheme extends Theme
{
	static final int[] shifts = {-6, -7, -11};
}
