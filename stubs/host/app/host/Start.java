/*
 * Writes both servers' URLs into the options1 preferences before the activity is built, then polls
 * until GameState holds a player id, a time limit of 60 and finbmax on, before drawing frames and
 * reading the menus.
 */
package app.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.gl.GameRenderer;
import app.gl.GameState;
import app.gl.MenuItem;

/**
 * The start: launches the activity under Robolectric with the game server and stats stand-ins,
 * plays the device's part on a phone-sized portrait surface and prints what the main menu shows,
 * what the server gave and the flags applied, then taps TOP SCORES and prints the ranking.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer("bmc=60", Collections.singletonMap("WELCOME", 1));
        StatsServer stats = new StatsServer("fin=1 finbmax=1");
        RuntimeEnvironment.getApplication().getSharedPreferences("options1", 0).edit()
            .putString("1:serverUrl", "http://127.0.0.1:" + server.start(0) + "/s")
            .putString("1:statsUrl", "http://127.0.0.1:" + stats.start(0) + "/s?a=")
            .commit();

        Device device = new Device(Robolectric.buildActivity(OrbWarsGLSurfaceViewStandardActivity.class).setup().get());
        device.surface(1080, 2400);
        Device.waitFor(() -> GameState.instance.pubId != 0 && GameState.instance.timeLimit == 60 && GameState.instance.finBmaxEnabled);
        device.frames(5);
        shadowOf(Looper.getMainLooper()).idle();

        GameRenderer world = device.viewport.world;
        System.out.println("Main menu (state " + world.state + "):");
        for (MenuItem item : world.drawnItems) {
            System.out.println("  " + item.label);
        }
        GameState state = GameState.instance;
        System.out.println("Player id " + state.pubId + ", support id " + state.getString("dispC"));
        System.out.println("Flags applied: time limit " + state.timeLimit + ", fin " + state.finEnabled + ", finbmax " + state.finBmaxEnabled);

        device.tap(device.viewport.menuScreen.topScoresItem);
        Device.waitFor(() -> !device.viewport.menuScreen.rows.isEmpty());
        device.frames(5);
        System.out.println("Top scores (state " + world.state + "):");
        for (Object row : device.viewport.menuScreen.rows) {
            if (row != null) {
                System.out.println("  " + ((MenuItem) row).label);
            }
        }
        server.stop();
        stats.stop();
    }
}
