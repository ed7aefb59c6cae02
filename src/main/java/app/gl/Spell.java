/*
 * Holds one level's data: its names, grid place, prerequisite coordinates, colour slots and config
 * entries. applyConfig turns a level number into per-key counts and a colour ramp by interpolating
 * the ConfigEntry values that match. In advance mode, when no entry matches, it falls back to
 * fixed bands and, when advanceOrbMode is 2, random counts. getMaxColorCount reads that ramp, so
 * applyConfig should run first for the same level. isUnlockable, computeUnlocked and
 * refreshUnlocked decide whether the level is open from its stored score and from the level at
 * (levelX, levelY) in the current mode, caching the answer in unlocked.
 */
package app.gl;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Spell {


    public String name;
    public String title;
    public String subtitle;
    public String subtitleAlt;
    public Spell parent;

    /**
     * Any nonzero value counts as locked, which selects the stricter branches of the unlock checks
     * and forces four colours in getMaxColorCount.
     */
    public int locked;

    public int optionFlag;
    public int modeFlag;

    public int gridX;
    public int gridY;

    public String note;
    public String tag;
    public int stateFlag;

    public int levelX;
    public int levelY;

    /**
     * These view-state fields are transient, so serializers that honour the modifier skip them.
     */
    public transient Rect bounds;
    public transient float offsetX;
    public transient float offsetY;
    public transient boolean selected;
    public transient float dragX;
    public transient float dragY;
    public String displayName;
    public List colorSlots;
    public List entries;
    public int unlockCount;
    public Set flags;
    public List extras;

    /**
     * Each count is set by applyConfig from the entry whose key is its three-letter tag; reserved
     * is reset to 0 on every matching entry.
     */
    public int ba2Count;
    public MenuItem rewardConfig;
    public int ba3Count;
    public int ch1Count;//ch1
    public int ch2Count;//ch2
    public int twiCount;
    public int reserved;
    public int parCount;
    public int spiCount;
    public int papCount;
    public int unkCount;
    public int solCount;
    public int swaCount;
    public int telCount;
    public int uncCount;
    public int voiCount;
    public int walCount;
    public int starCount;
    public boolean enabled;
    public boolean unlocked;

    /**
     * Last level applyConfig handled; -1 means none, so the first call always runs.
     */
    public int cachedConfig = -1;


    /**
     * Colour ramp: from minLevel, one extra colour per levelStep levels, starting at minColors and
     * capped at maxColors.
     */
    public int minLevel;
    public int maxLevel;


    public int minColors;
    public int maxColors;

    public int levelStep;
    /**
     * Cache for getMaxColorCount; a level of -1 forces recomputation.
     */
    public int cachedColorLevel;
    public int cachedColorCount;


    /**
     * These defaults match what applyConfig restores before it reads entries, except
     * cachedColorCount.
     */
    public Spell() {
        starCount = 1;
        name = "NAME";
        displayName = "NAME";
        title = "TITLE";
        subtitle = "SUPTITLE";
        subtitleAlt = "SUBTITLE";
        parent = null;

        locked = 0;
        optionFlag = 0;
        modeFlag = 0;

        note = "";
        tag = "";
        stateFlag = 0;

        selected = false;

        dragX = 0;
        dragY = 0;
        colorSlots = new ArrayList();
        unlockCount = 0;
        flags = new HashSet();
        extras = new ArrayList();
        ba2Count = 0;
        ba3Count = 0;
        ch1Count = 0;
        ch2Count = 0;
        twiCount = 0;
        reserved = 0;
        parCount = 0;
        spiCount = 0;
        papCount = 0;
        unkCount = 0;
        solCount = 0;
        swaCount = 0;
        telCount = 0;
        uncCount = 0;
        voiCount = 0;
        walCount = 0;
        enabled = false;
        unlocked = false;

        cachedConfig = -1;

        minLevel = 0;
        maxLevel = 9999999;

        minColors = 4;
        maxColors = 7;

        levelStep = 2;

        cachedColorLevel = -1;
        cachedColorCount = 1;


    }

    public void applyConfig(int ccLevel) {


        // colorSlots must not be empty, or the modulo divides by zero. The level wraps into
        // 1..size: with 10 slots, ccLevel 23 gives ((22 % 10) + 1) = 3.
        int levelMod = ((ccLevel - 1) % colorSlots.size()) + 1;

        Log.w("BW", "Configs " + ccLevel + " cgfs " + extras.size());
        // A repeat call for the same level returns here and leaves every count as it is.
        if (cachedConfig == ccLevel) return;
        cachedConfig = ccLevel;

        // The per-key counts are not reset here, so a key that matches no entry keeps its earlier
        // value.
        minLevel = 0;
        maxLevel = 9999999;

        minColors = 4;
        maxColors = 7;

        levelStep = 2;

        cachedColorLevel = -1;
        // Clearing cachedColorLevel makes getMaxColorCount recompute with the new ramp.
        cachedColorCount = 0;

        boolean entryMatched = false;
        for (Iterator ig = extras.iterator(); ig.hasNext(); ) {
            ConfigEntry cf = (ConfigEntry) ig.next();
            if (cf.fromLevel > levelMod) continue;
            if (cf.toLevel < levelMod) continue;
            entryMatched = true;

            // The value is interpolated linearly. Example: an entry for levels 1 to 10 with start
            // 2 and end 20 at levelMod 4 gives a = 6/10 = 0.6 and value (int)(1.2 + 8.0) = 9. At
            // toLevel, a is 0 and endValue is returned; at fromLevel, a is only 0.9.
            float numLevels = cf.toLevel - cf.fromLevel + 1.0f;
            float a = (cf.toLevel - levelMod) / numLevels;
            float ai = 1 - a;
            int value = (int) (cf.startValue * a + cf.endValue * ai);
            String key = cf.key;
            Log.w("BW", "Config numLevels " + numLevels + " a " + a + " ai " + ai + " " + cf.startValue + " " + cf.endValue);
            Log.w("BW", "Config " + key + " to " + value);

            if (key.equals("ba2")) ba2Count = value;
            if (key.equals("ba3")) ba3Count = value;
            if (key.equals("ch1")) ch1Count = value;
            if (key.equals("ch2")) ch2Count = value;
            if (key.equals("twi")) twiCount = value;
            reserved = 0;
            if (key.equals("par")) parCount = value;
            if (key.equals("spi")) spiCount = value;
            if (key.equals("pap")) papCount = value;
            if (key.equals("unk")) unkCount = value;
            if (key.equals("sol")) solCount = value;
            if (key.equals("swa")) swaCount = value;
            if (key.equals("tel")) telCount = value;
            if (key.equals("unc")) uncCount = value;
            if (key.equals("voi")) voiCount = value;
            if (key.equals("wal")) walCount = value;

            // startValue packs three numbers into decimal digits: 50710 gives minColors 5,
            // maxColors 7 and levelStep 10. A later matching entry overrides an earlier one.
            if (key.equals("ccLHSMI")) {

                minLevel = cf.fromLevel;
                maxLevel = cf.toLevel;
                minColors = cf.startValue / 10000;
                maxColors = (cf.startValue / 100) % 100;
                levelStep = cf.startValue % 100;
            }


        }

        // This fallback uses the raw ccLevel rather than levelMod to pick one of three fixed
        // bands.
        if (!entryMatched && SpellBook.currentMode == SpellBook.advanceMode) {

            if (ccLevel < 30) {
                minLevel = 1;
                maxLevel = 30;
                minColors = 4;
                maxColors = 6;
                levelStep = 10;
            } else if (ccLevel < 60) {
                minLevel = 30;
                maxLevel = 60;
                minColors = 5;
                maxColors = 6;
                levelStep = 10;
            } else {
                minLevel = 1;
                maxLevel = 25;
                minColors = 5;
                maxColors = 7;
                levelStep = 10;
            }


            if (GameState.instance.advanceOrbMode == 2) {

                {

                    // The generator is stepped ccLevel times before mwcr is drawn, so each level
                    // reads a different position of its sequence.
                    SeededRandom rle = new SeededRandom();
                    for (int i = 0; i < ccLevel; i++) {
                        rle.next();
                    }
                    int mwcr = rle.next();
                    Log.w("BW", "MWCR " + mwcr);

                    // Bits 0 to 14 of mwcr each enable one count, in declaration order from ba2 to
                    // wal. Bounds are 1 or 2 and 3 to 8, and randomRange excludes the upper bound,
                    // so min 2 with max 3 always yields 2. Counts whose bit is clear keep their
                    // previous values.
                    if ((mwcr & 1) != 0) {
                        ba2Count = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 2) != 0) {
                        ba3Count = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 4) != 0) {
                        ch1Count = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 8) != 0) {
                        ch2Count = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 16) != 0) {
                        twiCount = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 32) != 0) {
                        parCount = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 64) != 0) {
                        spiCount = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 128) != 0) {
                        papCount = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 256) != 0) {
                        unkCount = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 512) != 0) {
                        solCount = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 1024) != 0) {
                        swaCount = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 2048) != 0) {
                        telCount = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 4096) != 0) {
                        uncCount = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 8192) != 0) {
                        voiCount = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }
                    if ((mwcr & 16384) != 0) {
                        walCount = MathUtil.randomRange(1 + rle.next() % 2, 3 + rle.next() % 6);
                    }


                }
            }

        }
    }


    /**
     * Passes when the score is nonzero and either reaches unlockCount or unlockCount is at least
     * 100000. In that second case any nonzero score unlocks.
     */
    public boolean isUnlockable() {
        int score = ProgressStore.instance.getScore(name);
        int uc = unlockCount;


        // Unlocked levels, and levels at grid row or column 0, are tested without touching the
        // unlocked field.
        if (locked == 0 || gridX == 0 || gridY == 0) {
            return score != 0 && (score >= uc || uc >= 100000);
        }

        // A first colour slot of ld_x always blocks the level and clears unlocked.
        if (((String) colorSlots.get(0)).equals("ld_x")) {
            unlocked = false;
            return false;
        }

        // Wall slots and names starting x_ are tested without caching. Otherwise a pass sets
        // unlocked, and a failure leaves it as it was.
        if (name.startsWith("x_")
                || ((String) colorSlots.get(0)).equals("ld_wall") || ((String) colorSlots.get(0)).equals("ld_solidwall"))
            return score != 0 && (score >= uc || uc >= 100000);

        else if (score != 0 && (score >= uc || uc >= 100000)) {
            unlocked = true;
            return true;
        }
        return false;
    }

    /**
     * Recomputes and caches the state. isUnlocked only returns the cached value, so this must run
     * after any score or mode change.
     */
    public boolean refreshUnlocked() {
        unlocked = computeUnlocked();
        return unlocked;
    }

    public boolean isUnlocked() {

        return unlocked;
    }

    /**
     * For a locked level, colorSlots must be non-empty. ld_x always fails, and a levelY of
     * -1000000 always passes.
     */
    public boolean computeUnlocked() {
        if (locked != 0) {
            if (((String) colorSlots.get(0)).equals("ld_x"))
                return false;
            if (levelY == -1000000)
                return true;


        }

        // Passes when the prerequisite level at (levelX, levelY) in the current mode is
        // unlockable.
        Spell sc = SpellBook.currentMode.getLevel(levelX, levelY);
        if (sc != null && sc.isUnlockable()) return true;

        // A level off the grid origin fails unless its prerequisite coordinates are (0, 0); the
        // origin itself always passes.
        if (gridX != 0 || gridY != 0) {
            if (levelY != 0 || levelX != 0)
                return false;

        }
        return true;
    }

    /**
     * Cached per ccLevel, and levelStep must be nonzero. Example: minLevel 0, levelStep 2,
     * minColors 4, maxColors 7 at levelMod 5 gives 5/2 = 2 and min(6, 7) = 6. Below minLevel the
     * step goes negative: levelMod 1, minLevel 30, levelStep 10 gives -2 and 4 - 2 = 2.
     */
    public int getMaxColorCount(int ccLevel) {

        if (cachedColorLevel == ccLevel)
            return cachedColorCount;
        int levelMod = ((ccLevel - 1) % colorSlots.size()) + 1;

        int numLevelsDiff = (levelMod - minLevel) / levelStep;
        int max = Math.min(minColors + numLevelsDiff, maxColors);
        if (locked != 0)
            max = 4;

        // Keeps the result at least 1, even when the negative step takes it lower.
        if (max <= 1)
            max = 1;

        cachedColorLevel = ccLevel;
        cachedColorCount = max;
        Log.w("BW", "maxColorCount ccLevel= " + cachedColorLevel + " " + minColors + " " + numLevelsDiff);
        Log.w("BW", "maxColorCount levelMod = " + levelMod + " " + cachedColorCount + " " + name);

        return max;
    }

}
