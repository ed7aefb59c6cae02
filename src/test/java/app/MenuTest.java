package app;

import static org.junit.Assert.*;

import org.junit.Test;

import app.gl.GameState;
import app.gl.SpellBook;
import app.host.Device;

public class MenuTest extends GameTest {

    @Test
    public void startDrawsTheMenuRegistersAndAppliesFlags() {
        assertEquals(1, world.state);
        assertTrue(drawnLabels().containsAll(java.util.Arrays.asList("PLAY", "TOP SCORES", "SETTINGS", "CONTACT", "CAST")));
        GameState state = GameState.instance;
        assertEquals(server.players.get(state.pubId).priId, state.priId);
        assertEquals(server.players.get(state.pubId).supportId, state.getString("dispC"));
        assertEquals(60, state.timeLimit);
        assertTrue(state.finEnabled);
        assertTrue(stats.lastQuery.startsWith("a=com.modulardreams.expanse&m="));
    }

    @Test
    public void playStartsTheLevelOfEachMode() {
        String[][] modes = {{"attack", "x_infinity_attack", "mmAttack"}, {"defend", "x_infinity_defend", "mmDefend"},
            {"advance", "x_infinity_super_advance", "mmAdvance"}};
        for (String[] mode : modes) {
            GameState.instance.mapTarget = mode[0];
            GameState.instance.updateModes();
            world.state = 1;
            tapAndDraw(menu.playItem);
            assertEquals(4, world.state);
            assertEquals(mode[1], world.level.name);
            assertSame(SpellBook.currentMode.findLevel(mode[1]), world.level);
            assertEquals(96, world.grid.length);
            assertTrue(drawnLabels().contains("LEVEL"));
            assertTrue(Device.waitFor(() -> server.increments.containsKey(mode[2])));
        }
    }
}
