/*
 * Checks settings migration in the options1 preferences. An old store holding only mapTarget is
 * upgraded to version 2 and copies the target to mapTargetNonSecondary, with default attack mode,
 * background and combo marks. A cast target chosen in the game is not restored after a restart.
 * updateModes sets the flag for a known target and clears all five flags for an unknown one.
 */
package app;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.gl.GameState;

public class GameStateTest extends GameTest {

    @Test
    public void oldSettingsMigrateAndACastTargetIsNotRestored() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("options1", 0);
        prefs.edit().clear().putString("1:mapTarget", "classic").commit();
        // Clearing the singleton makes getInstance read the preferences again, as a new process
        // would.
        GameState.instance = null;
        GameState state = GameState.getInstance();
        assertEquals(2, prefs.getInt("1:optionsVer", 0));
        assertEquals("classic", prefs.getString("1:mapTargetNonSecondary", null));
        assertTrue(state.attackMode);
        assertEquals(2, state.background);
        assertEquals(25, state.comboMarks[25]);

        state.mapTarget = "cast";
        state.updateModes();
        assertTrue(state.castMode);
        // Reloading restores the non-secondary target, so the cast mode is dropped.
        GameState.instance = null;
        state = GameState.getInstance();
        assertEquals("classic", state.mapTarget);
        assertFalse(state.castMode);

        // a stored version keeps the newer target
        prefs.edit().putString("1:mapTarget", "infinity").commit();
        GameState.instance = null;
        state = GameState.getInstance();
        assertEquals("classic", state.mapTarget);
        state.mapTarget = "infinity";
        state.updateModes();
        assertTrue(state.defendMode);
        state.mapTarget = "elsewhere";
        state.updateModes();
        // An unknown target clears every mode flag at once.
        assertFalse(state.attackMode || state.defendMode || state.advanceMode || state.expanseMode || state.castMode);
    }
}
