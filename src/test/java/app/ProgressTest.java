/*
 * Checks ProgressStore persistence. A pause saves prg.dat and uploads the records, a fresh
 * ProgressStore reads them back, and a later save uploads only the records that changed. When
 * prg.dat is gone the earlier save's backup loads, and a damaged, unfinished or newer-version file
 * loads nothing. The helpers build files in the store's format with PacketStream and encrypt them
 * with GameServer.crypt, so the store reads them as its own. ProgressStore.corrupt is static and
 * is reset by hand between the checks that set it.
 */
package app;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

import app.gl.GameState;
import app.gl.PacketStream;
import app.gl.ProgressStore;
import app.host.Device;
import app.host.GameServer;

public class ProgressTest extends GameTest {

    @Test
    public void progressIsSavedOnPauseLoadedBackAndOnlyChangedRecordsUploaded() {
        ProgressStore.instance.setScore("x_infinity_defend", 42);
        ProgressStore.instance.setTime("x_infinity_defend", 1234L);
        // Pausing the controller saves the store and uploads it, which the test polls for on the
        // server.
        controller.pause();
        GameServer.Player player = server.players.get(GameState.instance.pubId);
        assertTrue(Device.waitFor(() -> Integer.valueOf(42).equals(player.scores.get("x_infinity_defend"))));
        ProgressStore loaded = new ProgressStore();
        assertEquals(42, loaded.getScore("x_infinity_defend"));
        assertEquals(1234L, loaded.getTime("x_infinity_defend"));

        // The server copy is reset to 0; the next save changes only x_classic_attack, and the 0
        // that stays proves the unchanged record was not sent again.
        player.scores.put("x_infinity_defend", 0);
        ProgressStore.instance.setScore("x_classic_attack", 7);
        ProgressStore.instance.save();
        assertTrue(Device.waitFor(() -> player.scores.containsKey("x_classic_attack")));
        assertEquals(0, (int) player.scores.get("x_infinity_defend"));
        assertEquals(42, new ProgressStore().getScore("x_infinity_defend"));

        // with prg.dat lost, the backup of the earlier save loads
        device.activity.getFileStreamPath("prg.dat").delete();
        ProgressStore backup = new ProgressStore();
        assertEquals(42, backup.getScore("x_infinity_defend"));
        assertEquals(0, backup.getScore("x_classic_attack"));
    }

    /** Writes prg.dat encrypted as ProgressStore does for this player: the ids make the IV. */
    public void writeProgressFile(byte[] plain) throws Exception {
        // The 16-byte IV is pubId followed by priId, each as an 8-byte long.
        byte[] iv = ByteBuffer.allocate(16).putLong(GameState.instance.pubId).putLong(GameState.instance.priId).array();
        Files.write(device.activity.getFileStreamPath("prg.dat").toPath(), GameServer.crypt(Cipher.ENCRYPT_MODE, iv, plain));
    }

    /**
     * Builds one file: a version byte, a record header, one x_infinity_defend record with score
     * 42, an empty header, then a closing header whose value the tests vary.
     */
    public byte[] progress(int fileVersion, int recordVersion, int terminator) throws IOException {
        PacketStream out = new PacketStream();
        out.writeByte((byte) fileVersion);
        out.writeHeader((byte) recordVersion);
        out.writeString("x_infinity_defend");
        out.writeInt(1);
        out.writeInt(42);
        out.writeLong(0);
        out.writeLong(0);
        out.writeLong(0);
        out.writeHeader((byte) 0);
        out.writeHeader((byte) terminator);
        return out.toByteArray();
    }

    @Test
    public void aDamagedNewerOrUnfinishedProgressFileLoadsNothing() throws Exception {
        writeProgressFile(progress(1, 1, 99));
        // With versions 1 and 1 and the closing value 99 the score loads.
        assertEquals(42, new ProgressStore().getScore("x_infinity_defend"));

        File file = device.activity.getFileStreamPath("prg.dat");
        byte[] whole = Files.readAllBytes(file.toPath());
        Files.write(file.toPath(), Arrays.copyOf(whole, whole.length - 1));
        // The same file cut short by one byte loads nothing.
        assertEquals(0, new ProgressStore().getScore("x_infinity_defend"));

        // Another closing value loads nothing without marking the store corrupt, whereas record
        // version 2 or file version 2 sets corrupt.
        writeProgressFile(progress(1, 1, 98));
        assertEquals(0, new ProgressStore().getScore("x_infinity_defend"));
        assertFalse(ProgressStore.corrupt);

        writeProgressFile(progress(1, 2, 99));
        assertEquals(0, new ProgressStore().getScore("x_infinity_defend"));
        assertTrue(ProgressStore.corrupt);

        ProgressStore.corrupt = false;
        writeProgressFile(progress(2, 1, 99));
        assertEquals(0, new ProgressStore().getScore("x_infinity_defend"));
        assertTrue(ProgressStore.corrupt);
    }
}
