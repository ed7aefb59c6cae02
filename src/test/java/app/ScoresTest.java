/*
 * Tests the top scores screen fed by the test server: ranking lines, the player's own line below
 * the top ranks, the profile editor's drag and OK, and ad count reports. addPlayer places players
 * on the server with country DE and an x_infinity_defend score. showTopScores waits for the rows
 * to fill asynchronously and draws a frame, and line reads one ranking line back out of menu.rows.
 */
package app;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import app.gl.GameState;
import app.gl.MenuItem;
import app.gl.ServerClient;
import app.host.Device;
import app.host.GameServer;

public class ScoresTest extends GameTest {

    public void addPlayer(long id, String name, int level) {
        GameServer.Player player = new GameServer.Player();
        player.pubId = id;
        player.name = name;
        player.country = "DE";
        player.scores.put("x_infinity_defend", level);
        server.players.put(id, player);
    }

    /** The labels of the ranking line that shows the rank, as name, country, rank and level. */
    public String[] line(String rank) {
        List rows = menu.rows;
        // Rows come in groups of four, as name, country, rank and level, and the rank sits at
        // offset 2; a missing country is null, and the name's red value tells whether the line is
        // lit.
        for (int i = 2; i < rows.size(); i += 4) {
            if (rows.get(i) != null && rank.equals(((MenuItem) rows.get(i)).label)) {
                MenuItem name = (MenuItem) rows.get(i - 2);
                return new String[] {name.label, rows.get(i - 1) == null ? null : ((MenuItem) rows.get(i - 1)).label,
                    rank, ((MenuItem) rows.get(i + 1)).label, String.valueOf(name.red)};
            }
        }
        return null;
    }

    public void showTopScores() {
        tapAndDraw(menu.topScoresItem);
        assertTrue(Device.waitFor(() -> !menu.rows.isEmpty()));
        device.frames(1);
    }

    @Test
    public void topScoresComeFromTheServer() {
        addPlayer(7, "ALICE", 30);
        server.players.get(GameState.instance.pubId).scores.put("x_infinity_defend", 12);
        addPlayer(8, "BOB", 5);
        showTopScores();
        assertEquals(7, world.state);
        // Other players' lines have red 1.0, while the player's own line is 1.7 and shows the
        // local profile instead of the server name.
        assertArrayEquals(new String[] {"ALICE", "DE", "#1", "30", "1.0"}, line("#1"));
        // the player's own line carries the local profile and is lit
        assertArrayEquals(new String[] {"ANONYMOUS", "", "#2", "12", "1.7"}, line("#2"));
        assertEquals("BOB", line("#3")[0]);
        assertTrue(drawnLabels().contains("EVERYONE ELSE"));
        // The summary line shows the player's level of 12.
        assertTrue(drawnLabels().contains("YOU ARE AT LEVEL 12 OUT OF 20,000 LEVELS"));
    }

    @Test
    public void aPlayerBelowTheTopSixGetsALineOfTheirOwn() {
        // Seven players score 99 down to 93 and the player scores 3, so the player ranks #8. The
        // list then shows ranks 1 to 5 and the player's own line, with no #6 and no EVERYONE ELSE
        // label.
        for (int i = 1; i <= 7; i++) {
            addPlayer(i, "P" + i, 100 - i);
        }
        server.players.get(GameState.instance.pubId).scores.put("x_infinity_defend", 3);
        showTopScores();
        assertArrayEquals(new String[] {"ANONYMOUS", "", "#8", "3", "1.7"}, line("#8"));
        assertNull(line("#6"));
        assertFalse(drawnLabels().contains("EVERYONE ELSE"));
        assertEquals("P5", line("#5")[0]);
    }

    @Test
    public void profileEditorDragThenOkSavesAndSends() {
        showTopScores();
        // A tap near the top right of the scores screen opens the profile editor, state 12.
        device.touch(ACTION_DOWN, 1000, 60);
        device.touch(ACTION_UP, 1000, 60);
        assertEquals(12, world.state);
        device.frames(1);
        assertTrue(drawnLabels().contains("OK"));

        // Letter 25 of the alphabet is Z; it is dragged onto the first name slot.
        float[] from = device.pixel(menu.alphabetChars[25]);
        float[] to = device.pixel(menu.nameChars[0]);
        device.touch(ACTION_DOWN, from[0], from[1]);
        assertEquals("Z", menu.draggedItem.label);
        device.touch(ACTION_MOVE, to[0], to[1]);
        // While moving, the dragged item snaps to the slot's centre height.
        assertEquals(menu.nameChars[0].centerY, menu.draggedItem.centerY, 0.01);
        device.touch(ACTION_UP, to[0], to[1]);
        assertNull(menu.draggedItem);
        // Releasing drops Z into the slot and ends the drag.
        assertEquals("Z", menu.nameChars[0].label);

        device.tap(menu.okItem);
        assertEquals(7, world.state);
        // OK returns to state 7 and keeps ZNONYMOUS, which is ANONYMOUS with its first letter
        // replaced, in GameState, in the stored string and on the server with country XX.
        assertEquals("ZNONYMOUS", GameState.instance.profileName);
        assertEquals("ZNONYMOUS", GameState.instance.getString("profileName"));
        GameServer.Player player = server.players.get(GameState.instance.pubId);
        assertTrue(Device.waitFor(() -> "ZNONYMOUS".equals(player.name) && "XX".equals(player.country)));
    }

    @Test
    public void adCountsAreReportedOnlyWhenThereAreAny() {
        // With no ads counted this report sends nothing, as the single report counted at the end
        // shows.
        ServerClient.instance.reportAds();
        GameState.instance.adCount16 = 3;
        // a report that cannot reach the server leaves the next one free to go
        String url = GameState.instance.getString("serverUrl");
        // Port 1 on the loopback address refuses the connection.
        GameState.instance.putString("serverUrl", "http://127.0.0.1:1/s");
        ServerClient.instance.reportAds();
        assertTrue(Device.waitFor(() -> !ServerClient.instance.busy));
        GameState.instance.putString("serverUrl", url);
        // and a reply sent in chunks, with no length, is read whole
        server.chunked = true;
        ServerClient.instance.reportAds();
        // A report that reaches the server resets the count to 0.
        assertTrue(Device.waitFor(() -> GameState.instance.adCount16 == 0));
        assertEquals(1, server.adReports);
    }
}
