package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.gl.GameRenderer;
import app.gl.GameState;
import app.gl.MenuItem;
import app.gl.MenuScreen;
import app.gl.ProgressStore;
import app.host.Device;
import app.host.GameServer;
import app.host.StatsServer;

/**
 * Starts the program as the start command does: both server stand-ins, the settings pointed at
 * them, the activity, a phone-sized portrait surface and a frame.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    public GameServer server = new GameServer("bmc=60", Collections.singletonMap("WELCOME", 1));
    public StatsServer stats = new StatsServer("fin=1 finbmax=1");
    public ActivityController<OrbWarsGLSurfaceViewStandardActivity> controller;
    public Device device;
    public GameRenderer world;
    public MenuScreen menu;

    @Before
    public void launch() throws IOException {
        RuntimeEnvironment.getApplication().getSharedPreferences("options1", 0).edit()
            .putString("1:serverUrl", "http://127.0.0.1:" + server.start(0) + "/s")
            .putString("1:statsUrl", "http://127.0.0.1:" + stats.start(0) + "/s?a=")
            .commit();
        // Robolectric keeps the program's statics from test to test; start them as a new process does.
        GameState.instance = null;
        controller = Robolectric.buildActivity(OrbWarsGLSurfaceViewStandardActivity.class).setup();
        ProgressStore.corrupt = false;
        ProgressStore.instance = new ProgressStore();
        device = new Device(controller.get());
        world = device.viewport.world;
        menu = device.viewport.menuScreen;
        assertTrue(Device.waitFor(() -> GameState.instance.pubId != 0 && GameState.instance.timeLimit == 60 && GameState.instance.finBmaxEnabled));
        device.surface(1080, 2400);
        device.frames(1);
    }

    @After
    public void stopServers() {
        server.stop();
        stats.stop();
    }

    public List<String> drawnLabels() {
        List<String> labels = new ArrayList<String>();
        for (MenuItem item : world.drawnItems) {
            labels.add(item.label);
        }
        return labels;
    }

    /** Taps the item, then draws a frame so the next screen places its items. */
    public void tapAndDraw(MenuItem item) {
        device.tap(item);
        device.frames(1);
    }

    /** Waits, running the UI thread's work, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        return Device.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }

    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
