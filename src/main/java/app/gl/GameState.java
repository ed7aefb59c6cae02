/*
 * Lazily built singleton that loads settings from an Android SharedPreferences file into public
 * fields and writes them back through put helpers. getInstance opens the file, migrates old
 * settings, reads each option with a default, then derives the mode flags through updateModes.
 * Every get and put method goes through the static instance's prefs and prefixes the key with
 * "1:", so getInstance must have run before any of them. The get...Default readers also store the
 * default when a key is absent, so the first default used for a key is the one that sticks.
 */
package app.gl;

import android.content.SharedPreferences;
import android.util.Log;

public class GameState 
{	
    public boolean reservedY = false;
	public boolean reservedZ = false;
	public int reservedZ_placeholder;
		
	public static boolean reservedFlag;
	public static boolean debugEnabled = false;
	
	public int adCount1;
	public int adCount2;
	public int adCount3;
	public int adCount4;
	public int adCount5;
    public int adCount6;
    public int adCount7;
	public int adCount8;
	
	public int gameCenter;
	public int gameCircle;
	public int googlePlay;
    public int adCount9, adCount10, adCount11, adCount12, adCount14, adCount15, adCount16, attackGameMode, 
            	attackOrbMode, defendGameMode, defendOrbMode, advanceGameMode, advanceOrbMode;
	public int shooter, rotation, glitter, sfx, music, background, admob;
	/**
	 * getInstance fills each of these with the same stored value as the matching field without the
	 * suffix.
	 */
	public int shooterSaved, rotationSaved, glitterSaved, sfxSaved, musicSaved, backgroundSaved;
    public int musicVolume, sfxVolume;
	public int adCount13;	
	public int reservedW;
	public int colorMark;
	/**
	 * Only slots 11 to 27 are loaded in getInstance, each defaulting to its own index; the other
	 * slots stay 0.
	 */
	public int[] comboMarks = new int[32];
    

	/**
	 * Derived from mapTarget by updateModes, which clears all five and then sets at most one.
	 */
	public boolean attackMode = false, defendMode = false, advanceMode = false, expanseMode = false, castMode = false;

	public int timeLimit = 120;
	public int timeUsed;
	public boolean finEnabled, finBmaxEnabled;
	public static Boolean disabled = false;
	
	
	/**
	 * Opened once in getInstance; every get and put method uses the singleton's prefs rather than
	 * this object's.
	 */
	public SharedPreferences prefs;
	public static GameState instance = null;
	public long priId;
	public long pubId;
	public String profileName = "ANONYMOUS";
	public String profileCountry = "XX";
	public String mapTarget;
	
	public static GameState getInstance()
	{
		// The first call creates the instance and must assign prefs before any other method runs,
		// since they all read instance.prefs.
		if (instance == null)
		{
			instance = new GameState();
			// Mode 0 is Context.MODE_PRIVATE.
			instance.prefs = ActivityHolder.activity.getApplicationContext().getSharedPreferences("options1", 0);
			
			// The nested getInstance() calls return the instance assigned above, so there is no
			// recursion. getInt returns 0 for an absent key, while getIntDefault writes 2 for one;
			// on a fresh install ver is 0 and optionsVersion is forced to 1 below, so the
			// migration steps still run once.
			int ver = getInstance().getInt("optionsVer");
			int optionsVersion = getInstance().getIntDefault("optionsVer", 2);
            Log.w("BW", "TRANS VER-ND " + ver);
	        // no stored version yet: treat as old settings that need migrating
	        if (ver == 0)
	        {
	            optionsVersion = 1;
	        }
            Log.w("BW", "TRANS VER " + optionsVersion);
            // Raises the stored version so that a later launch reads ver 2 and skips the
            // migration.
            if (optionsVersion < 2)
            {
	            getInstance().putInt("optionsVer", 2);
	            Log.w("BW", "TRANS VER UP TO 2");
            }

	        // Each get...Default call below also writes its default when the key is missing, so
	        // after the first launch every one of these keys exists.
	        instance.pubId = instance.getLongDefault("pubId", 0);
            instance.priId = instance.getLongDefault("priId", 0);
            instance.profileName = instance.getStringDefault("profileName", "ANONYMOUS");
            instance.profileCountry = instance.getStringDefault("profileCountry", "");
            instance.admob = instance.getIntDefault("admob", 0);
            Log.w("BW", "admob " + instance.admob);
            
            instance.attackGameMode = instance.getIntDefault("attackGameMode", 2);
            instance.attackOrbMode = instance.getIntDefault("attackOrbMode", 1);

            instance.defendGameMode = instance.getIntDefault("defendGameMode", 2);
            instance.defendOrbMode = instance.getIntDefault("defendOrbMode", 1);

            instance.advanceGameMode = instance.getIntDefault("advanceGameMode", 2);
            instance.advanceOrbMode = instance.getIntDefault("advanceOrbMode", 2);

			instance.gameCenter = instance.getIntDefault("gameCenter", 0);
            instance.gameCircle = instance.getIntDefault("gameCircle", 0);
            instance.googlePlay = instance.getIntDefault("googlePlay", 0);
			instance.colorMark = instance.getIntDefault("colorMark", 0);
            instance.musicVolume = instance.getIntDefault("musicVolume", 100);
            instance.musicVolume = 100;
            instance.sfxVolume = instance.getIntDefault("sfxVolume", 100);
            // The chained assignment gives the live field and its Saved copy the same stored
            // value.
            instance.shooter = instance.shooterSaved = instance.getIntDefault("shooter", 0);
            instance.rotation = instance.rotationSaved = instance.getIntDefault("rotation", 1);
            instance.glitter = instance.glitterSaved = instance.getIntDefault("glitter", 1);
            instance.sfx = instance.sfxSaved = instance.getIntDefault("sfx", 1);
            instance.music = instance.musicSaved = instance.getIntDefault("music", 0);
            instance.background = instance.backgroundSaved = instance.getIntDefault("background", 2);
            
            instance.comboMarks[11] = instance.getIntDefault("cmb11", 11);
            instance.comboMarks[12] = instance.getIntDefault("cmb12", 12);
            instance.comboMarks[13] = instance.getIntDefault("cmb13", 13);
            instance.comboMarks[14] = instance.getIntDefault("cmb14", 14);
            instance.comboMarks[15] = instance.getIntDefault("cmb15", 15);
            instance.comboMarks[16] = instance.getIntDefault("cmb16", 16);
            instance.comboMarks[17] = instance.getIntDefault("cmb17", 17);
            instance.comboMarks[18] = instance.getIntDefault("cmb18", 18);
            instance.comboMarks[19] = instance.getIntDefault("cmb19", 19);
            instance.comboMarks[20] = instance.getIntDefault("cmb20", 20);
            instance.comboMarks[21] = instance.getIntDefault("cmb21", 21);
            instance.comboMarks[22] = instance.getIntDefault("cmb22", 22);
            instance.comboMarks[23] = instance.getIntDefault("cmb23", 23);
            instance.comboMarks[24] = instance.getIntDefault("cmb24", 24);
            // cmb25 is written with 25 before it is read, so comboMarks[25] is 25 whatever was
            // stored before.
            instance.putInt("cmb25", 25);
            instance.comboMarks[25] = instance.getIntDefault("cmb25", 25);
            instance.comboMarks[26] = instance.getIntDefault("cmb26", 26);
            instance.comboMarks[27] = instance.getIntDefault("cmb27", 27);
            instance.mapTarget = instance.getStringDefault("mapTarget", "defend");
			
            // Migration only: copies the old mapTarget into mapTargetNonSecondary so that the next
            // read picks it up.
            if (optionsVersion < 2)
            {
                instance.putString("mapTargetNonSecondary", instance.mapTarget);
            }

            // The startup target comes from mapTargetNonSecondary, which updateModes never sets to
            // "cast"; a session saved as "cast" therefore starts in the last non-cast target.
            instance.mapTarget = instance.getStringDefault("mapTargetNonSecondary", "defend");
            Log.w("BW", "TRANS C mapTarget " + instance.mapTarget);

            // Must follow the mapTarget load, because updateModes reads that field and writes it
            // back to both keys.
            instance.updateModes();

            // The first call stores 1 when the key is absent, so the second call should read back
            // 1 instead of its own default 2; a mismatch means the write was not visible to the
            // next read.
            int t1 = instance.getIntDefault("testBehavior", 1);
            int t2 = instance.getIntDefault("testBehavior", 2);
            if (t1 != t2)
            {
                Log.e("BW", "testBehavior failed, api use not as expected " + t1 + " " + t2);
            }
		}

		return instance;
	}	    
	
	/**
	 * Reads the raw stored value, 0 if absent, without writing anything.
	 */
	public int getInt(String key) 
	{	
	    return instance.prefs.getInt("1:" + key, 0);
	}
    
    /**
     * Writes def when the key is absent and then reads it back, so a key's first default persists:
     * once 1 is stored, a later getIntDefault(key, 5) still returns 1.
     */
    public int getIntDefault(String key, int def) 
    {   
        if (!instance.prefs.contains("1:" + key))
        {
            putInt(key, def);
        }
        return instance.prefs.getInt("1:" + key, def);
    }

    public long getLong(String key)
    {
        return instance.prefs.getLong("1:" + key, 0);
    }

    /**
     * Same store-if-absent rule as getIntDefault, for long values.
     */
    public long getLongDefault(String key, long def) 
    {   
        if (!instance.prefs.contains("1:" + key))
        {
            putLong(key, def);
        }
        return instance.prefs.getLong("1:" + key, def);
    }

	public String getString(String key) 
	{	
	    return instance.prefs.getString("1:" + key, null);
	}
	
	/**
	 * Same store-if-absent rule as getIntDefault, for strings.
	 */
	public String getStringDefault(String key, String def) 
	{	
        if (!instance.prefs.contains("1:" + key))
        {
            putString(key, def);
        }
	    return instance.prefs.getString("1:" + key, def);
	}

	public void release()
	{
		
	}

	/**
	 * apply() writes to disk in the background, but the in-memory prefs hold the new value at
	 * once, which the read-after-write in the get...Default methods relies on.
	 */
	public void putInt(String key, int value) 
	{
	    SharedPreferences.Editor prefsPrivateEditor = instance.prefs.edit();
	    prefsPrivateEditor.putInt("1:" + key, value);
	    prefsPrivateEditor.apply();	
	}	
	
	/**
	 * Also logs the key and value at warning level.
	 */
	public void putLong(String key, long value) 
	{
	    Log.w("BW", "setInt64 " + key + " " + value);
        SharedPreferences.Editor prefsPrivateEditor = instance.prefs.edit();
        prefsPrivateEditor.putLong("1:" + key, value);
        prefsPrivateEditor.apply();   
	}

	public void putString(String key, String value) 
	{
	    SharedPreferences.Editor prefsPrivateEditor = instance.prefs.edit();
	    prefsPrivateEditor.putString("1:" + key, value);
	    prefsPrivateEditor.apply();		
	}

	/**
	 * Persists mapTarget, then sets the mode flags from it. For example "classic" sets attackMode,
	 * "infinity" sets defendMode, and "cast" sets castMode and is kept out of
	 * mapTargetNonSecondary; an unlisted target leaves all five flags false.
	 */
	public void updateModes()
	{
        if (!mapTarget.equals("cast"))
        {
            GameState.getInstance().putString("mapTargetNonSecondary", mapTarget);
        }
        GameState.getInstance().putString("mapTarget", mapTarget);

        // All flags are cleared first so that a change of target never leaves the previous mode
        // set.
        attackMode = false;
        advanceMode = false;
        expanseMode = false;
        defendMode = false;
        castMode = false;

        if ("attack".equals(mapTarget) || "classic".equals(mapTarget))
        {
            attackMode = true;
        }
        if ("advance".equals(mapTarget))
        {
            advanceMode = true;
        }
        if ("expanse".equals(mapTarget))
        {
            expanseMode = true;
        }
        if ("defend".equals(mapTarget) || "infinity".equals(mapTarget))
        {
            defendMode = true;
        }
        if ("cast".equals(mapTarget))
        {
            castMode = true;
        }

        Log.w("BW", "TRANS " + attackMode + " " + defendMode + " " + advanceMode + " " + expanseMode);
	}
}
