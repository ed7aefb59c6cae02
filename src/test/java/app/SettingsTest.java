/*
 * Covers the settings dialogs under Robolectric. It checks ENTER CODE, the pause popup ads item
 * that bw1flags gates, reset consent and the contact mail. enterCode answers the code dialog and
 * returns the next dialog's message, so each check reads the answer text.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.gl.GameState;

public class SettingsTest extends GameTest {

    /** Sends the code through the settings' ENTER CODE dialog and returns the answer shown. */
    public String enterCode(String code) {
        device.tap(menu.enterCodeItem);
        assertTrue(idleUntil(() -> "Enter your progress code.".equals(dialogMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait needs a new dialog with a message, not the code dialog just answered.
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && dialogMessage() != null));
        return dialogMessage();
    }

    @Test
    public void enterCodeLoadsAKnownCodeOnlyOnce() {
        tapAndDraw(menu.settingsItem);
        // The first use of a known code sets bw1flags to 1 and stores the code as used.
        assertTrue(enterCode("WELCOME").endsWith(" progress loaded and will be banked for future use."));
        assertEquals(1, GameState.instance.getInt("bw1flags"));
        assertEquals("WELCOME", GameState.instance.getString("bw1codeOK"));
        // A second use of the same code and an unknown code both fail, and the flags stay 1.
        assertTrue(enterCode("WELCOME").endsWith(" progress code was already used and could not be loaded."));
        assertTrue(enterCode("UNKNOWN").endsWith(" progress could not be loaded. Please try again later."));
        assertEquals(1, GameState.instance.getInt("bw1flags"));
    }

    @Test
    public void pausePopupAdsShowsOnlyWithAnEarlierGamesFlagsAndToggles() {
        tapAndDraw(menu.settingsItem);
        assertFalse(drawnLabels().contains("PAUSE POPUP ADS"));
        // While hidden, the item sits at centerY 1000.
        assertEquals(1000, menu.pauseAdsItem.centerY, 0);
        tapAndDraw(menu.cancelItem);

        GameState.instance.putInt("bw1flags", 1);
        tapAndDraw(menu.settingsItem);
        assertTrue(drawnLabels().contains("PAUSE POPUP ADS"));
        tapAndDraw(menu.pauseAdsItem);
        assertEquals("UNPAUSE POPUP ADS", menu.pauseAdsItem.label);
        // Each tap flips the label and stores noInter as 1 or 0.
        assertEquals(1L, GameState.instance.getLong("noInter"));
        tapAndDraw(menu.pauseAdsItem);
        assertEquals("PAUSE POPUP ADS", menu.pauseAdsItem.label);
        assertEquals(0L, GameState.instance.getLong("noInter"));
    }

    @Test
    public void resetConsentShowsThePrivacyOptions() {
        tapAndDraw(menu.settingsItem);
        assertTrue(drawnLabels().contains("RESET CONSENT(S)"));
        device.tap(menu.resetConsentItem);
        // With nothing stored, the privacy options dialog says no consent is stored.
        assertTrue(idleUntil(() -> dialogMessage() != null && dialogMessage().contains("no consent is stored")));
    }

    @Test
    public void contactOpensTheMailWithTheSupportId() {
        device.tap(menu.contactItem);
        assertTrue(idleUntil(() -> dialogMessage() != null && dialogMessage().startsWith("Thank you for playing")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts a view intent whose mailto data carries the player's support
        // ID from the server.
        assertTrue(idleUntil(() -> shadowOf(device.activity).peekNextStartedActivity() != null));
        Intent mail = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:support@mail.example"));
        assertTrue(mail.getDataString().contains("Support ID: " + server.players.get(GameState.instance.pubId).supportId));
    }
}
