/*
 * Each test starts with the game running and, except the last, a level loaded by tapping Play. The
 * tests check the screenshot written for that level and GridSnapshot round trips in big- and
 * little-endian streams, including rejection of a negative width. They also check GridDelta's
 * change bits, recorded cells and rollback to the cached state. The last test checks mergeBytes on
 * records made of a two-byte index, an old value and a new value, each value the given width.
 */
package app;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Test;

import app.gl.AngleDistance;
import app.gl.GameState;
import app.gl.LittleEndianStream;
import app.gl.PacketStream;
import app.grid.GridCache;
import app.grid.GridDelta;
import app.grid.GridSnapshot;
import app.host.Device;
import app.ui.ScreenInsets;

public class GridTest extends GameTest {

    @Test
    public void screenshotIsWrittenForTheLevelWithoutTheBanner() {
        tapAndDraw(menu.playItem);
        // Setting admob to 1 checks that saving the screenshot turns ads off and leaves no banner
        // height.
        GameState.instance.admob = 1;
        device.onGlThread(() -> device.viewport.saveScreenshot(Device.GL));
        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "mic" + world.level.name + ".png");
        assertTrue(shot.length() > 0);
        assertEquals(0, GameState.instance.admob);
        assertEquals(0, ScreenInsets.bannerHeight);
    }

    /**
     * The same PacketStream writes little-endian once its delegate is swapped and initialised.
     */
    public static PacketStream littleEndian() {
        PacketStream out = new PacketStream();
        out.delegate = new LittleEndianStream();
        out.delegate.init();
        return out;
    }

    @Test
    public void gridSnapshotRoundTripsInBothByteOrders() throws IOException {
        tapAndDraw(menu.playItem);
        world.timestamp = 1234567890123L;
        world.depth = 3;
        world.offsetX = -2;
        world.grid1[0] = 12;
        // Index 95 is the last cell of the 8 by 12 board.
        world.grid7[95] = -7;
        GridSnapshot snapshot = new GridSnapshot(world);
        for (PacketStream out : new PacketStream[] {new PacketStream(), littleEndian()}) {
            snapshot.writeTo(out);
            GridSnapshot back = new GridSnapshot(new PacketStream(new ByteArrayInputStream(out.toByteArray())));
            assertEquals(1234567890123L, back.timestamp);
            assertEquals(3, back.depth);
            assertEquals(8, back.width);
            assertEquals(12, back.height);
            assertEquals(-2, back.offsetX);
            assertArrayEquals(world.grid, back.layer1);
            assertArrayEquals(world.grid1, back.layer2);
            assertArrayEquals(world.grid7, back.layer8);
        }

        // The negative width is written unchecked, so the reader's validation is what gets tested.
        snapshot.width = -1;
        PacketStream bad = new PacketStream();
        snapshot.writeTo(bad);
        try {
            new GridSnapshot(new PacketStream(new ByteArrayInputStream(bad.toByteArray())));
            fail("negative width read");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Invalid grid dimensions"));
        }
    }

    @Test
    public void gridDeltaRecordsChangesAndAppliesTheCachedCells() {
        tapAndDraw(menu.playItem);
        GridCache cache = new GridCache();
        // the first delta finds every layer new, the depth changed and the shot states unseen
        assertEquals(4095 + 262144 + 65536, new GridDelta().computeChanges(world, cache));
        // The first call stored the state in the cache, so comparing again finds no change.
        assertEquals(0, new GridDelta().computeChanges(world, cache));

        byte before = world.grid[5];
        world.grid[5] = 33;
        world.addCellType((byte) 33);
        // 300 % 96 is 12, so the index stays within the 96 cells.
        world.gridFromAlpha[300 % 96] = 0.5f;
        world.queuedShots.add(new AngleDistance(0, 1, (byte) 4, 0, 0));
        world.timestamp = 77;
        world.depth = 5;
        GridDelta delta = new GridDelta();
        assertEquals(1 + 2048 + 2 + 8 + 131072 + 262144, delta.computeChanges(world, cache));
        // There is one record for cell 5: the index as two bytes, 0 and 5, then the old value and
        // the new value 33.
        assertArrayEquals(new byte[] {0, 5, before, 33}, delta.cellsDeltaA);
        assertArrayEquals(new byte[] {4}, delta.shotTypes);

        // Applying with 0 restores the cached values and the counters shown on the menu.
        delta.applyTo(world, 0);
        assertEquals(before, world.grid[5]);
        assertEquals(0, world.cellTypeCounts[33]);
        assertEquals(0, world.gridFromAlpha[300 % 96], 0);
        assertEquals(0, world.timestamp);
        assertEquals("0", menu.scoreValue.label);
        assertEquals(1, world.depth);
        assertEquals("1", menu.levelValue.label);

        world.queuedShots.clear();
        // With the shot list empty again, 8192 replaces the bits 2 and 8 in the sum.
        assertEquals(1 + 2048 + 8192 + 131072 + 262144, new GridDelta().computeChanges(world, cache));
    }

    @Test
    public void mergeKeepsTheOlderValueOfTheFirstAndTheNewerOfTheSecondOnEqualIndices() {
        byte[] a = {0, 1, 10, 11, 0, 3, 30, 31};
        byte[] b = {0, 1, 12, 13, 0, 2, 20, 21};
        // Index 1 is in both arrays and takes its old value 10 from a and its new value 13 from b.
        // Index 2 comes only from b and index 3 only from a, and the output is sorted by index.
        assertArrayEquals(new byte[] {0, 1, 10, 13, 0, 2, 20, 21, 0, 3, 30, 31}, GridDelta.mergeBytes(a, b, 1));
        // A null side returns the other array itself, not a copy.
        assertSame(b, GridDelta.mergeBytes(null, b, 1));
        assertSame(a, GridDelta.mergeBytes(a, null, 1));
        byte[] floatsA = {0, 7, 1, 1, 1, 1, 2, 2, 2, 2};
        byte[] floatsB = {0, 7, 3, 3, 3, 3, 4, 4, 4, 4};
        // With width 4, each value is four bytes, so a record is 10 bytes long.
        assertArrayEquals(new byte[] {0, 7, 1, 1, 1, 1, 4, 4, 4, 4}, GridDelta.mergeBytes(floatsA, floatsB, 4));
    }
}
