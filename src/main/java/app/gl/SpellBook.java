/*
 * Loads level definitions (spells) from a raw text resource into a map keyed by grid position,
 * with one book per game mode. Five static books are built when the class loads, each choosing its
 * resource by the first true constructor flag, so ActivityHolder.activity must be set before the
 * class is first used. selectLevel finds a level by name across the books and makes its book
 * currentMode; getLevel looks one up by position and records it in selected, which resetActive
 * later copies into activeLevels.
 */
package app.gl;

import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SpellBook
{
	public static final SpellBook attackMode = new SpellBook(true, false, false, false);
	public static final SpellBook defendMode = new SpellBook(false, true, false, false);
	public static final SpellBook advanceMode = new SpellBook(false, false, true, false);
	public static final SpellBook expanseMode = new SpellBook(false, false, false, false);
	public static final SpellBook castMode = new SpellBook(false, false, false, true);
	/**
	 * Declared after the five constants, so it is initialized once they exist; it stays
	 * expanseMode until selectLevel changes it.
	 */
	public static SpellBook currentMode = expanseMode;
	    
	public boolean attack, defend, advance, cast;
    /**
     * Keys are "gridX:gridY" strings with gridY already negated; values are Spell objects.
     */
    public Map levels = new HashMap();

	/**
	 * Spells returned by getLevel since the last clearSelected.
	 */
	public Set selected = new HashSet();
	/**
	 * Snapshot of selected taken by resetActive.
	 */
	public Set activeLevels = new HashSet();
	public float progress = 0; 
	public boolean done = false;
		
	public int cursor = 0;
	public int total = 0;
	        
    /**
     * Set by clearSelected and cleared by resetActive.
     */
    public boolean dirty = false;

	public SpellBook(boolean attack, boolean defend, boolean advance, boolean cast) 
	{
		this.attack = attack;
		this.defend = defend;
		this.advance = advance;
		this.cast = cast;
		
		try 
		{
			String line;
			            		    
		    // The resource follows the first true flag in the order attack, defend, advance, cast;
		    // with none set, the expanse file is used.
		    BufferedReader in = new BufferedReader(new InputStreamReader(ActivityHolder.activity.getApplicationContext().getResources().openRawResource(attack ? R.raw.attack_txt : defend ? R.raw.defend_txt : advance ? R.raw.advance_txt : cast ? R.raw.cast_txt : R.raw.expanse_txt)));	            			    
			// Entries start with a "* " header line; a lone "*" ends the list.
			while (true)
			{    
		    	// Only a lone "*" or a header without a leading "*" ends the loop, so the resource
		    	// must end with a "*" line.
		    	line = in.readLine();
		    	// One comment line starting with "/" may come before a header; only that single
		    	// line is skipped.
		    	if (line.startsWith("/"))
		    	{
		    		line = in.readLine();
		    	}
		    	if (line.equals("*"))
		    	{
		    		break;
		    	}
		    	if (!line.startsWith("*"))
		    	{
		    		Log.e("BW", "Bad line " + line);
		    		break;		    		
		    	}
		    	Spell spell = new Spell();
		    	
		    	// Header example: "* lv1 ld_orb Orbs First_Steps Big Title" gives name "lv1",
		    	// displayName "ld_orb", subtitle "Orbs", subtitleAlt "First Steps" and title "Big
		    	// Title"; the title takes everything after the fourth word.
		    	line = line.substring(2);
		    	int i = line.indexOf(' ');		     
		    	spell.name = line.substring(0, i);
		    	
                line = line.substring(i + 1);
                i = line.indexOf(' ');
                String displayName = line.substring(0, i);
                spell.displayName = displayName;
                
                line = line.substring(i + 1);
                
                // A header with nothing after the display name is padded with placeholder words,
                // so the indexOf(' ') calls below find spaces.
                if (line.indexOf(' ') == -1)
                {
                	line += "?? ?? ?? ?? ??";
                }
                
                spell.subtitle = line.substring(0, line.indexOf(' '));
                
                line = line.substring(line.indexOf(' ') + 1);
                
                spell.subtitleAlt = line.substring(0, line.indexOf(' '));

                line = line.substring(line.indexOf(' ') + 1);                            
                
		    	// "-" stands for an empty text
		    	spell.title = line;
		    	if (spell.title.equals("-"))
		    	{
		    		spell.title = " ";
		    	}
		    	if (spell.subtitle.equals("-"))
		    	{
		    		spell.subtitle = " ";
		    	}
		    	if (spell.subtitleAlt.equals("-"))
		    	{
		    		spell.subtitleAlt = " ";
		    	}
		    	else
		    	{
		    		// Underscores become spaces here, since spaces separate the header's words.
		    		spell.subtitleAlt = spell.subtitleAlt.replace("_", " ");
		    	}
		    	line = in.readLine();	    		    	

		    	// This line needs at least five integers: gridX, gridY, levelX, levelY,
		    	// unlockCount.
		    	String nums[] = line.split(" ");
		    	spell.gridX = Integer.parseInt(nums[0]);
				// File values are negated, except that -1000000 stays -1000000: "3 4" gives gridY
				// -4, while "3 -1000000" gives gridY -1000000.
				spell.gridY = -Integer.parseInt(nums[1]);
				if (spell.gridY == 1000000)
				{
					spell.gridY = -1000000;
				}
				spell.levelX = Integer.parseInt(nums[2]);
				// levelY follows the same negation and the same -1000000 rule as gridY.
				spell.levelY = -Integer.parseInt(nums[3]);
				if (spell.levelY == 1000000)
				{
					spell.levelY = -1000000;
				}
				spell.unlockCount = Integer.parseInt(nums[4]);
		    	
		    	// Next come a line of flags and a line of color slot names, each stored as its
		    	// split words.
		    	line = in.readLine();
		    	nums = line.split(" ");
		    	spell.flags.addAll(Arrays.asList(nums));

		    	line = in.readLine();
		    	nums = line.split(" ");
		    	spell.colorSlots.addAll(Arrays.asList(nums));

		    	// With a debugger attached, each color slot name is looked up among the app's raw
		    	// resources and a missing one is logged.
		    	if (Debug.isDebuggerConnected())
			    {
			    	for (String slot : nums)
			    	{
	                    int r = ActivityHolder.activity.getApplicationContext().getResources().getIdentifier(slot, "raw", ActivityHolder.activity.getApplicationContext().getPackageName());
	                    if (r == 0)
	                    {
	                        Log.e("BW", "file missing " + r + " " + slot);
	                    }
			    	}
			    }
		    	
		    	line = in.readLine();
		    	nums = line.split(" ");
		    	// Uses the second word of this line; for example 450 becomes 90, while -30 stays
		    	// -30 because Java's % keeps the sign.
		    	spell.stateFlag = Integer.parseInt(nums[1]) % 360;
                spell.offsetX = 1.5F;
                spell.offsetY = 0 - 2.285F;

                line = in.readLine();		    	
		    	nums = line.split(" ");
		    	// The key uses the negated gridY. A file line "3 4 ..." is stored as "3:-4", and
		    	// a later spell with the same pair replaces the earlier one.
		    	levels.put(spell.gridX + ":" + spell.gridY, spell);
		    	
		    	// groups of five values per config entry
		    	for (i = 0; i < (nums.length / 5); i++)
		    	{
		    		// Trailing words that do not fill a group of five are ignored: 12 words give
		    		// two entries.
		    		ConfigEntry entry = new ConfigEntry();
		    		int j = i * 5;
		    		entry.key = nums[j];
		    		entry.fromLevel = Integer.parseInt(nums[j + 1]);
		    		entry.toLevel = Integer.parseInt(nums[j + 2]);
		    		entry.startValue = Integer.parseInt(nums[j + 3]);
		    		entry.endValue = Integer.parseInt(nums[j + 4]); 
		    		spell.extras.add(entry);
		    	}
		    	
                // Known display names override locked, note and tag, and for some names optionFlag
                // or modeFlag; the names are distinct, so at most one block applies. For the ld_
                // names, note repeats the parsed title.
                if (displayName.equals("def0classic"))
                {
                    spell.locked = 121;
                    spell.note = "CLASSIC";
                    spell.tag = "Clear orbs by matching 3 or more of the same color. See how many levels you can survive.".toUpperCase();
                }
                if (displayName.equals("def0infinity"))
                {
                    spell.locked = 122;
                    spell.note = "INFINITY";
                    spell.tag = "Clear orbs by matching 3 or more of the same color. New games continue from your highest levels.".toUpperCase();
                }
                if (displayName.equals("def0challenges"))
                {
                    spell.locked = 123;
                    spell.note = "EXPANSE";
                    spell.tag = "Clear orbs by matching 3 or more of the same color. Jump between game centers to play larger fields. Different parts of the Expanse can contain different game styles.".toUpperCase();

                }
                
		    	if (displayName.equals("ld_orb"))
		    	{
		    			spell.locked = 11;
		    			spell.note = spell.title;
		    			spell.tag = "Orbs come in a variety of colors. Match three or more to remove them.".toUpperCase();
		    	}
                if (displayName.equals("ld_orbs2"))
                {
                        spell.locked = 12;
                        spell.note = spell.title;
                        spell.tag = "Multilayered Orbs get replaced by the orbs they contain when they are removed.".toUpperCase();
                }
                
		    	if (displayName.equals("ld_prisoner"))
		    	{
		    			spell.locked = 81;
		    			spell.optionFlag = 83;
		    			spell.modeFlag = 12;
		    			spell.note = spell.title;
		    			spell.tag = "Imprisoned Orbs are trapped within ring(s) that you must destroy before reaching them.".toUpperCase();
		    	}
		    	if (displayName.equals("ld_twilight"))
		    	{
		    			spell.locked = 60;
		    			spell.optionFlag = 12;
		    			spell.note = spell.title;
		    			spell.tag = "Twilight orbs only partially exist. Shoot an orb of the same color at them to complete them.".toUpperCase();
		    	}
		    	if (displayName.equals("ld_exploder"))
		    	{
		    			spell.locked = 55;
		    			spell.note = spell.title;
		    			spell.tag = "The ungrateful exploders wait and explode to put a number of orbs on the board when you release them.".toUpperCase();
		    	}
		    	if (displayName.equals("ld_spiller"))
		    	{
		    			spell.locked = 51;
		    			spell.note = spell.title;
		    			spell.tag = "The spiller sits waiting for you to open spaces around it, so it can fill them up again.".toUpperCase();
		    	}
		    	if (displayName.equals("ld_parentplus"))
		    	{
		    			spell.locked = 54;
		    			spell.note = spell.title;
		    			spell.tag = "Orbs with baby orbs will catch any orbs that land next to them before exploding.".toUpperCase();
		    	}
		    	if (displayName.equals("ld_unknown"))
		    	{
		    			spell.locked = 11;
		    			spell.modeFlag = 50;
		    			spell.note = spell.title;
		    			spell.tag = "Unknowns colors are revealed once you clear next to them.".toUpperCase();
		    	}
		    	if (displayName.equals("ld_solidwall"))
		    	{
		    			spell.locked = 63;
		    			spell.note = spell.title;
		    			spell.tag = "Strong Blockers form walls and like to get in your way. There is nothing you can do about them.".toUpperCase();
		    	}

                if (displayName.equals("ld_swapper"))
                {
                        spell.locked = 11;
                        spell.modeFlag = 65;
                        spell.note = spell.title;
                        spell.tag = "Swappers switch places with your orb, getting closer to you on every turn.".toUpperCase();
                }
                if (displayName.equals("ld_bouncer"))
                {
                        spell.locked = 56;
                        spell.note = spell.title;
                        spell.tag = "Bounces reflect orbs in random directions.".toUpperCase();
                }
                if (displayName.equals("ld_uncolored"))
                {
                        spell.locked = 57;
                        spell.note = spell.title;
                        spell.tag = "Uncolored have no colors until you shoot at them and give them their color.".toUpperCase();
                }
                if (displayName.equals("ld_void"))
                {
                        spell.locked = 53;
                        spell.note = spell.title;
                        spell.tag = "Voids suck orbs into nothingness. Clear the orbs around them to take to make them disappear.".toUpperCase();
                }
                
		    	if (displayName.equals("ld_wall"))
		    	{
		    			spell.locked = 62;
		    			spell.note = spell.title;
		    			spell.tag = "Blockers form walls and like to get in your way. Clear the orbs around them to take them out.".toUpperCase();
		    	}

		    	if (displayName.equals("ld_center"))
		    	{
		    			spell.locked = 100;
		    			spell.note = spell.title;
		    			spell.tag = "Anchor points without attached orbs become centers you can jump to and shoot from.".toUpperCase();
		    	}

		    	if (displayName.equals("ld_x"))
		    	{
		    			spell.locked = 57;
		    			spell.note = spell.title;
		    			spell.tag = "";
		    	}                
            } 		
            // Reached only after the "*" terminator or a bad header; on IOException the catch logs
            // and keeps whatever levels were already parsed.
            in.close();
		} 
		catch (IOException e) 
		{
			Log.e("READ", "FAIL " + e.getMessage());
		}		
	}

    public boolean isUnlocked()
	{
		return true;
	}
	
	/**
	 * y must be the stored, negated grid value, since keys use spell.gridY as built in the
	 * constructor.
	 */
	public Spell getLevel(int x, int y)
	{
	    Spell spell = (Spell) levels.get(x + ":" + y);
	    
	    if (spell != null)
	    {
	        selected.add(spell);
	    }
	    return spell;
    }
    
    /**
     * Books are searched in the order attack, defend, advance, expanse, cast, so a name present in
     * two books resolves to the earlier one; findLevel runs twice on a hit. When nothing matches,
     * currentMode is left as it was.
     */
    public static Spell selectLevel(String p)
    {
        Log.w("BW", "switchh " + p);
        SpellBook spellBook = attackMode;
        if (spellBook.findLevel(p) != null)
        {
            currentMode = spellBook;
            return spellBook.findLevel(p);
        }
        spellBook = defendMode;
        if (spellBook.findLevel(p) != null)
        {
            currentMode = spellBook;
            return spellBook.findLevel(p);
        }
        spellBook = advanceMode;
        if (spellBook.findLevel(p) != null)
        {
            currentMode = spellBook;
            return spellBook.findLevel(p);
        }
        spellBook = expanseMode;
        if (spellBook.findLevel(p) != null)
        {
            currentMode = spellBook;
            return spellBook.findLevel(p);
        }
        spellBook = castMode;
        if (spellBook.findLevel(p) != null)
        {
            currentMode = spellBook;
            return spellBook.findLevel(p);
        }
        Log.w("BW", "NN Map " + p + " not found");
	    return null;
    }
	
	/**
	 * Linear scan of all levels by name; if two spells share a name, which one is returned depends
	 * on HashMap iteration order.
	 */
	public Spell findLevel(String p)
	{
	    Set keys = levels.keySet();
	    for (Object i : keys)
	    {
	        String key = (String) i;
            Spell spell = (Spell) levels.get(key);	        
	        if (spell.name.equals(p))
	        {
	            return spell;
	        }
	    }
	    return null;
	}

    /**
     * Same precedence as the constructor's resource choice, so a book with no flag set reports
     * "expanse".
     */
    public String getModeName()
	{
		if (attack)
		{ 
			return "attack";
		}
		if (defend)
		{
			return "defend";
		}
        if (advance)
        {
            return "advance";
        }
        if (cast)
        {
            return "cast";
        }
		return "expanse";
	}
	
	public void clearSelected()
	{
        dirty = true;
        selected = new HashSet();
	}

    /**
     * activeLevels becomes a new set, so a collection returned earlier by getActiveLevels keeps
     * its old contents.
     */
    public void resetActive()
    {
        activeLevels = new HashSet();
        activeLevels.addAll(selected);
        dirty = false;
    }
    
    /**
     * Returns the live set, not a copy.
     */
    public Collection getActiveLevels()
    {
        return activeLevels;
    }

    public int[] getColors()
    {
        return null;
    }  
    
}
