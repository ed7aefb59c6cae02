/*
 * Holds raw resource identifiers as public static, non-final ints, so any code can reassign them
 * at runtime. Most are fixed numeric values. The four sound entries at the end are read from the
 * generated R.raw class instead, so they track the build's resources.
 */
package app.gl;

// Raw resource ids; flagsResourceId is the flag list read by CountryFlagIndex.
public abstract class FlagResourceIds {
	
	public static int rawResource0 = 2131623936;
	public static int rawResource1 = 2131623937;
	public static int rawResource3 = 2131623939;
	public static int rawResource4 = 2131623940;
	public static int rawResource5 = 2131623941;
	public static int flagsResourceId = 2131623944;
	public static int rawResource9 = 2131623945;	
	public static int rawResource10 = 2131623946;
	public static int rawResource40 = 2131623976;
	public static int rawResource41 = 2131623977;
	public static int rawResource42 = 2131623978;
	public static int rawResource43 = 2131623979;
	public static int rawResource44 = 2131623980;
	public static int rawResource219 = 2131624155;
	public static int rawResource337 = 2131624273;
	public static int rawResource338 = 2131624274;
	public static int rawResource339 = 2131624275;
	public static int rawResource340 = 2131624276;
	public static int primarySound = R.raw.primary_sound;
	public static int secondarySound = R.raw.secondary_sound;
	public static int tertiarySound = R.raw.tertiary_sound;
	public static int extraSound = R.raw.extra_sound;

}
