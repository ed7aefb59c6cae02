/*
 * Drives the activity's menus through the device, world, menu, server and stats fixtures from
 * GameTest. Each test checks what a tap draws, which world.state it moves to, what lands in the
 * "options1" shared preferences and what reaches the test server. The tests cover start-up
 * registration, play and cast for each mode, saving and cancelling settings, pointer routing and
 * the pause corner, popup timing, the deferred reload and review prompt, surface layout with and
 * without the banner, and the flag on the profile panel. Server effects arrive asynchronously, so
 * they are polled with Device.waitFor instead of being asserted at once.
 */
package app;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.gl.CountryFlagIndex;
import app.gl.GameRenderer;
import app.gl.GameState;
import app.gl.SpellBook;
import app.host.Device;
import app.ui.ScreenInsets;

public class MenuTest extends GameTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE; the game's keys in this file carry a "1:" prefix.
     */
    public SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("options1", 0);
    }

    @Test
    public void startDrawsTheMenuRegistersAndAppliesFlags() {
        // After setup the world is in state 1 with the main menu labels drawn.
        assertEquals(1, world.state);
        assertTrue(drawnLabels().containsAll(Arrays.asList("PLAY", "TOP SCORES", "SETTINGS", "CONTACT", "CAST")));
        GameState state = GameState.instance;
        // Registration copies the server record's priId into GameState and stores its supportId
        // under "dispC".
        assertEquals(server.players.get(state.pubId).priId, state.priId);
        assertEquals(server.players.get(state.pubId).supportId, state.getString("dispC"));
        // Flags from start-up set a 60 time limit and turn finEnabled on.
        assertEquals(60, state.timeLimit);
        assertTrue(state.finEnabled);
        assertTrue(stats.lastQuery.startsWith("a=com.modulardreams.expanse&m="));

        // a second start sends the bank country the login stored
        state.putString("bkCP", "FR");
        Robolectric.buildActivity(OrbWarsGLSurfaceViewStandardActivity.class).setup();
        // The second activity's login sends the stored country to the server off the test thread,
        // so the test polls until it arrives.
        assertTrue(Device.waitFor(() -> "FR".equals(server.players.get(state.pubId).bankCountryP)));
    }

    @Test
    public void playStartsTheLevelOfEachMode() {
        // Each row holds the mapTarget, the level PLAY must start, and the server counter that
        // start must increment.
        String[][] modes = {{"attack", "x_infinity_attack", "mmAttack"}, {"defend", "x_infinity_defend", "mmDefend"},
            {"advance", "x_infinity_super_advance", "mmAdvance"}};
        for (String[] mode : modes) {
            GameState.instance.mapTarget = mode[0];
            // updateModes is called so the current book follows the new mapTarget.
            GameState.instance.updateModes();
            // The state is reset to 1 on each pass because PLAY has moved it to 4.
            world.state = 1;
            tapAndDraw(menu.playItem);
            assertEquals(4, world.state);
            assertEquals(mode[1], world.level.name);
            assertSame(SpellBook.currentMode.findLevel(mode[1]), world.level);
            assertEquals("1", menu.levelValue.label);
            assertTrue(drawnLabels().contains("LEVEL"));
            assertTrue(Device.waitFor(() -> server.increments.containsKey(mode[2])));
        }
        // Every grid cell of the last level started must be a colour index from 0 up to, but not
        // including, its colour count at level 1.
        int colors = world.level.getMaxColorCount(1);
        for (byte cell : world.grid) {
            assertTrue(cell >= 0 && cell < colors);
        }

        // The expanse mode counts under mmChallenge, not under a name built from its mode.
        GameState.instance.mapTarget = "expanse";
        GameState.instance.updateModes();
        world.state = 1;
        tapAndDraw(menu.playItem);
        assertEquals(4, world.state);
        assertSame(SpellBook.expanseMode, SpellBook.currentMode);
        assertTrue(Device.waitFor(() -> server.increments.containsKey("mmChallenge")));
    }

    @Test
    public void castStartsTheCastBookButIsNotKeptForTheNextStart() {
        tapAndDraw(menu.castItem);
        assertEquals(4, world.state);
        assertTrue(GameState.instance.castMode);
        assertSame(SpellBook.castMode, SpellBook.currentMode);
        // Both keys are written: mapTarget holds "cast", while mapTargetNonSecondary keeps
        // "defend".
        assertEquals("cast", prefs().getString("1:mapTarget", null));
        assertEquals("defend", prefs().getString("1:mapTargetNonSecondary", null));
        assertTrue(Device.waitFor(() -> server.increments.containsKey("mmCast")));
    }

    @Test
    public void settingsToggleThenSaveKeepsAndCancelReverts() {
        tapAndDraw(menu.settingsItem);
        // State 11 is the settings screen, drawn with the shooter set to FRONT.
        assertEquals(11, world.state);
        assertTrue(drawnLabels().containsAll(Arrays.asList("SHOOTER:", "FRONT", "SAVE", "CANCEL", "ENTER CODE")));
        tapAndDraw(menu.shooterValue);
        assertEquals("BACK", menu.shooterValue.label);
        tapAndDraw(menu.saveItem);
        assertEquals(1, world.state);
        // SAVE returns to state 1 and stores the shooter value 1 that BACK stands for.
        assertEquals(1, prefs().getInt("1:shooter", -1));

        tapAndDraw(menu.settingsItem);
        tapAndDraw(menu.glitterValue);
        assertEquals(0, GameState.instance.glitter);
        // CANCEL undoes the unsaved glitter change, so GameState and the preference both keep 1,
        // while the shooter keeps its earlier saved value.
        tapAndDraw(menu.cancelItem);
        assertEquals(1, world.state);
        assertEquals(1, GameState.instance.glitter);
        assertEquals("ON", menu.glitterValue.label);
        assertEquals(1, GameState.instance.shooter);
        assertEquals(1, prefs().getInt("1:glitter", -1));
    }

    @Test
    public void pointerRoutingAndThePauseCorner() {
        // a press the menu does not take reaches the world
        device.touch(ACTION_DOWN, 540, 660);
        // This press reaches the world and aims at aimX 0, aimY 1.
        assertEquals(0, world.aimX, 0);
        assertEquals(1, world.aimY, 1e-3);
        // a press the menu takes does not
        float[] play = device.pixel(menu.playItem);
        device.touch(ACTION_DOWN, play[0], play[1]);
        assertEquals(4, world.state);
        assertEquals(1, world.aimY, 1e-3);
        // The release still reaches the world, aiming at aimY -1 even though the press went to the
        // menu.
        device.touch(ACTION_UP, 540, 1740);
        assertEquals(-1, world.aimY, 1e-3);

        // A mouse hover also aims without a press: x 810 gives aimX 0.5.
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 810, 1200, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        device.activity.glView.dispatchGenericMotionEvent(hover);
        device.frames(1);
        assertEquals(0.5f, world.aimX, 1e-3);

        // During play a press at the corner pauses without moving the aim; the next frame clears
        // the pause and returns to state 1.
        device.touch(ACTION_DOWN, 50, 50);
        assertTrue(menu.isPaused);
        assertEquals(0.5f, world.aimX, 1e-3);
        device.frames(1);
        assertFalse(menu.isPaused);
        assertEquals(1, world.state);

        // the corner pauses nothing on the main menu
        device.touch(ACTION_DOWN, 50, 50);
        assertFalse(menu.isPaused);
    }

    @Test
    public void popupHoldsALoneThirdLineAndExpires() {
        tapAndDraw(menu.playItem);
        device.onGlThread(() -> {
            // A call with only a third line holds that line, and the next call with an empty third
            // line keeps it, leaving pendingText empty.
            menu.setPopupText("", "", "HELD");
            menu.setPopupText("LEVEL 2", "CLEARED", "");
        });
        assertEquals("HELD", menu.popupLine3.label);
        assertEquals("", menu.pendingText);
        device.frames(10);
        assertTrue(drawnLabels().containsAll(Arrays.asList("LEVEL 2", "CLEARED", "HELD")));
        // The popup is polled for up to 2000 frames in steps of 50 until it expires, and then both
        // lines are null.
        for (int i = 0; i < 40 && menu.popupLine1 != null; i++) {
            device.frames(50);
        }
        assertNull(menu.popupLine1);
        assertNull(menu.popupLine3);

        // With quietMode 1 setPopupText shows nothing.
        world.quietMode = 1;
        device.onGlThread(() -> menu.setPopupText("QUIET", "", ""));
        assertNull(menu.popupLine1);
    }

    @Test
    public void reviewPromptAndReloadWaitForThePopup() {
        // Both pending actions wait while a popup is on screen, so one frame leaves the state at
        // 1.
        world.pendingReload = true;
        world.pendingReviewPrompt = true;
        device.onGlThread(() -> menu.setPopupText("A", "B", "C"));
        device.frames(1);
        assertEquals(1, world.state);
        // Pushing the popup to offsetX 200 ends it on the next frame, after which the reload runs
        // and the state becomes 10.
        menu.popupLine1.offsetX = 200;
        device.frames(1);
        assertNull(menu.popupLine1);
        assertEquals(10, world.state);
        assertTrue(world.reloadDone);
        assertTrue(world.resourcesLoaded);

        // After the reload the review dialog appears; its positive button returns to state 1 and
        // starts a view of the store details URI.
        assertTrue(idleUntil(() -> dialogMessage() != null && dialogMessage().contains("rate it")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> world.state == 1);
        assertEquals(1, world.state);
        assertEquals("market://details?id=com.modulardreams.expanse", shadowOf(device.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void surfaceLayoutPortraitAndLandscapeWithTheBanner() {
        // With ads on, a 1080 by 2400 portrait surface gets a 50 pixel banner offset. The world
        // offset is 2 times 50 over 1080, which is 100/1080, and halfHeight is 2400/1080, or about
        // 2.22, against a halfWidth of 1.
        GameState.instance.admob = 1;
        device.surface(1080, 2400);
        assertEquals(50, ScreenInsets.bannerHeight);
        assertEquals(50, ScreenInsets.bannerOffset);
        assertEquals(100f / 1080, world.bannerOffset, 1e-6);
        assertEquals(1, menu.halfWidth, 1e-6);
        assertEquals(2400f / 1080, menu.halfHeight, 1e-5);
        device.frames(20);
        assertTrue(world.bannerAlpha > 0);

        // Once timeUsed reaches timeLimit the banner offset drops to 0.
        GameState.instance.timeUsed = GameState.instance.timeLimit;
        device.surface(1080, 2400);
        assertEquals(0, ScreenInsets.bannerOffset);

        RuntimeEnvironment.setQualifiers("+land");
        GameState.instance.timeUsed = 0;
        // A 2400 by 1080 landscape surface has no banner, a halfHeight of 1.3 and a halfWidth of
        // 1.3 times 2400/1080, about 2.89.
        device.surface(2400, 1080);
        assertEquals(0, ScreenInsets.bannerHeight);
        assertEquals(0, world.bannerOffset, 0);
        assertEquals(1.3f * 2400 / 1080, menu.halfWidth, 1e-5);
        assertEquals(1.3f, menu.halfHeight, 1e-6);
        assertEquals(1080, device.viewport.minSide);
        // the menu button keeps its place in the corner the pause tap looks at
        assertEquals(menu.halfWidth - menu.menuButton.halfWidth * 2, menu.menuButton.centerX, 1e-6);
    }

    @Test
    public void profilePanelShowsTheFlagOfItsCountry() {
        // The index maps "UK" to 2 and the empty code to 0, and has no entry for "GB-U" or "null".
        assertEquals(2, CountryFlagIndex.instance.codeIndex.get("UK"));
        assertNull(CountryFlagIndex.instance.codeIndex.get("GB-U"));
        assertNull(CountryFlagIndex.instance.codeIndex.get("null"));
        assertEquals(0, CountryFlagIndex.instance.codeIndex.get(""));

        tapAndDraw(menu.topScoresItem);
        // The panel draws no flag until its two country letters are set; then it draws one, with
        // the asserted value 3/16 at flagVertices[6].
        assertEquals(0, world.flagQuadCount);
        menu.initialsCountry[0].label = "D";
        menu.initialsCountry[1].label = "E";
        device.frames(1);
        assertEquals(1, world.flagQuadCount);
        assertEquals(3 / 16f, GameRenderer.flagVertices[6], 1e-6);
        assertTrue(world.panelQuadCount > 0);
    }
}
