/*
 * Tests the level catalogue and the per-level settings of a Spell. It checks that each mode's
 * SpellBook holds its four named levels with their lock values and labels, and that selectLevel
 * switches the current book only when it finds the level. It checks that ConfigEntry ranges set
 * Spell counts by level and that advance-mode spells without entries fall back to fixed bands and
 * a SeededRandom mask. It also checks the unlock rules. SpellBook.currentMode, GameState.instance
 * and ProgressStore.instance are static and shared across tests, so each test that depends on the
 * book sets currentMode first.
 */
package app;

import static org.junit.Assert.*;

import org.junit.Test;

import app.gl.ConfigEntry;
import app.gl.GameState;
import app.gl.ProgressStore;
import app.gl.SeededRandom;
import app.gl.Spell;
import app.gl.SpellBook;

public class LevelTest extends GameTest {

    @Test
    public void levelBooksHoldEveryModesLevels() {
        String[] modes = {"attack", "defend", "advance"};
        SpellBook[] books = {SpellBook.attackMode, SpellBook.defendMode, SpellBook.advanceMode};
        for (int i = 0; i < modes.length; i++) {
            assertEquals(modes[i], books[i].getModeName());
            assertEquals(4, books[i].levels.size());
            // Each mode's four levels are named by a prefix plus the mode name, for example
            // x_classic_super_attack.
            for (String kind : new String[] {"x_classic_", "x_classic_super_", "x_infinity_", "x_infinity_super_"}) {
                assertNotNull(books[i].findLevel(kind + modes[i]));
            }
        }
        Spell classic = SpellBook.attackMode.findLevel("x_classic_attack");
        // The levels map is keyed by an "x:y" string, and "1:-1" holds the very object findLevel
        // returns; unlockRules uses the same pair as levelX and levelY to point at this level.
        assertSame(classic, SpellBook.attackMode.levels.get("1:-1"));
        assertEquals(121, classic.locked);
        assertEquals("CLASSIC", classic.note);
        assertEquals(" ", classic.subtitle);
        assertEquals("CLASSIC ATTACK", classic.title);
        assertEquals(4, classic.colorSlots.size());
        assertEquals(2, classic.extras.size());
        assertEquals(122, SpellBook.defendMode.findLevel("x_infinity_defend").locked);
        Spell expanse = SpellBook.expanseMode.findLevel("expanse");
        assertEquals("Jump between centers", expanse.subtitleAlt);
        assertEquals(123, expanse.locked);
        assertEquals("cast", SpellBook.castMode.getModeName());
        assertEquals(11, SpellBook.castMode.findLevel("cast_orb").locked);

        // selectLevel searches the books and makes the book it finds current; a miss returns null
        // and leaves currentMode at the last hit.
        assertSame(SpellBook.defendMode.findLevel("x_classic_defend"), SpellBook.selectLevel("x_classic_defend"));
        assertSame(SpellBook.defendMode, SpellBook.currentMode);
        assertNull(SpellBook.selectLevel("nowhere"));
        assertSame(SpellBook.defendMode, SpellBook.currentMode);
    }

    /**
     * Builds an entry that moves the named key from start to end over levels from to to, inclusive
     * by the asserts below.
     */
    public static ConfigEntry entry(String key, int from, int to, int start, int end) {
        ConfigEntry entry = new ConfigEntry();
        entry.key = key;
        entry.fromLevel = from;
        entry.toLevel = to;
        entry.startValue = start;
        entry.endValue = end;
        return entry;
    }

    /**
     * The slot count matters: levels wrap over the colour slots, and the unlock checks inspect
     * each slot's name.
     */
    public static Spell spell(int slots) {
        Spell spell = new Spell();
        for (int i = 0; i < slots; i++) {
            spell.colorSlots.add("ld_orb");
        }
        return spell;
    }

    @Test
    public void configEntriesApplyInsideTheirRangeAndInterpolate() {
        SpellBook.currentMode = SpellBook.attackMode;
        Spell spell = spell(10);
        spell.extras.add(entry("ba2", 1, 10, 2, 20));
        spell.extras.add(entry("ccLHSMI", 5, 10, 30803, 0));
        // With 10 slots, level 23 reads as 3, which falls outside 11..20, so wal stays 0 there.
        spell.extras.add(entry("wal", 11, 20, 5, 5));
        // At level 1 only ba2's range applies, and it gives 3; at level 10, the end of its range,
        // it gives the end value 20.
        spell.applyConfig(1);
        assertEquals(3, spell.ba2Count);
        assertEquals(4, spell.minColors);
        assertEquals(4, spell.getMaxColorCount(1));
        spell.applyConfig(10);
        assertEquals(20, spell.ba2Count);
        assertEquals(3, spell.minColors);
        assertEquals(8, spell.maxColors);
        assertEquals(3, spell.levelStep);
        assertEquals(4, spell.getMaxColorCount(10));
        // levels wrap over the colour slots: 23 reads as 3
        spell.applyConfig(23);
        assertEquals(7, spell.ba2Count);
        assertEquals(0, spell.walCount);
        // Changing locked does not move the maximum colour count, which stays 4 at level 24.
        spell.locked = 1;
        assertEquals(4, spell.getMaxColorCount(24));
    }

    @Test
    public void advanceLevelsWithoutEntriesFallBackToBandsAndARepeatableMask() {
        SpellBook.currentMode = SpellBook.advanceMode;
        GameState.instance.advanceOrbMode = 2;
        Spell first = spell(1);
        Spell second = spell(1);
        first.applyConfig(45);
        second.applyConfig(45);
        assertEquals(30, first.minLevel);
        assertEquals(5, first.minColors);
        assertEquals(6, first.maxColors);
        // A fresh generator advanced 45 times yields the mask, so the level number picks the draw
        // and two spells at the same level get the same counts.
        SeededRandom random = new SeededRandom();
        for (int i = 0; i < 45; i++) {
            random.next();
        }
        int mask = random.next();
        int[][] counts = {{first.ba2Count, first.ba3Count, first.ch1Count, first.walCount}, {second.ba2Count, second.ba3Count, second.ch1Count, second.walCount}};
        // Bits 1, 2, 4 and 16384 map in order to ba2, ba3, ch1 and wal; a set bit must match a
        // nonzero count.
        int[] bits = {1, 2, 4, 16384};
        for (int[] count : counts) {
            for (int i = 0; i < bits.length; i++) {
                assertEquals((mask & bits[i]) != 0, count[i] > 0);
            }
        }

        // With advanceOrbMode 1 no ba2, ba3 or wal counts are added, and maxLevel comes from a
        // band: 30 at level 10, then 25 with 7 colours at level 60.
        GameState.instance.advanceOrbMode = 1;
        Spell plain = spell(1);
        plain.applyConfig(10);
        assertEquals(30, plain.maxLevel);
        assertEquals(0, plain.ba2Count + plain.ba3Count + plain.walCount);
        plain.applyConfig(60);
        assertEquals(25, plain.maxLevel);
        assertEquals(7, plain.maxColors);

        // In the defend book the same spell at level 11 gets 9999999 rather than a band value.
        SpellBook.currentMode = SpellBook.defendMode;
        plain.applyConfig(11);
        assertEquals(9999999, plain.maxLevel);
    }

    @Test
    public void unlockRules() {
        Spell spell = spell(1);
        spell.name = "ld_test";
        spell.unlockCount = 50;
        // With no stored score the spell is not unlockable; it becomes unlockable when the score
        // reaches unlockCount, so 49 fails and 50 passes.
        assertFalse(spell.isUnlockable());
        ProgressStore.instance.setScore("ld_test", 49);
        assertFalse(spell.isUnlockable());
        ProgressStore.instance.setScore("ld_test", 50);
        assertTrue(spell.isUnlockable());
        // With unlockCount 100000 a score of 1 is already enough, and isUnlockable alone leaves
        // the unlocked field false.
        spell.unlockCount = 100000;
        ProgressStore.instance.setScore("ld_test", 1);
        assertTrue(spell.isUnlockable());
        assertFalse(spell.unlocked);

        // With locked 11 at grid (1,-1), isUnlockable also sets unlocked to true.
        spell.locked = 11;
        spell.gridX = 1;
        spell.gridY = -1;
        assertTrue(spell.isUnlockable());
        assertTrue(spell.unlocked);
        // One slot not named ld_orb makes the spell not unlockable and clears unlocked.
        spell.colorSlots.set(0, "ld_x");
        assertFalse(spell.isUnlockable());
        assertFalse(spell.unlocked);
        assertFalse(spell.computeUnlocked());
        spell.colorSlots.set(0, "ld_orb");

        // the spell at (levelX, levelY) in the current book unlocks it once that one is unlockable
        SpellBook.currentMode = SpellBook.attackMode;
        spell.levelX = 1;
        spell.levelY = -1;
        assertFalse(spell.refreshUnlocked());
        ProgressStore.instance.setScore("x_classic_attack", 5);
        assertTrue(spell.refreshUnlocked());
        assertTrue(spell.isUnlocked());
        // A levelY of -1000000 makes computeUnlocked true even with the referenced level's score
        // back at 0.
        spell.levelY = -1000000;
        ProgressStore.instance.setScore("x_classic_attack", 0);
        assertTrue(spell.computeUnlocked());
    }
}
