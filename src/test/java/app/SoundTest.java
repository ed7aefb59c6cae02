/*
 * Checks that the settings menu's music choice cycles and starts or drops its player, that cancel
 * brings back the saved track, that the sound choice flips sample volume, and that releasing a
 * touch during play fires a sample once the sound pool has loaded it.
 */
package app;

import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.gl.R;
import app.gl.SoundManager;
import app.host.Device;

public class SoundTest extends GameTest {

    @Test
    public void soundAndMusicFollowTheSettings() {
        // Robolectric's MediaPlayer shadow needs media info registered for a data source before it
        // can prepare it, so each track's resource URI gets 500 ms of length and no preparation
        // delay.
        for (int track : new int[] {R.raw.music_blue, R.raw.music_red}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.modulardreams.expanse/" + track),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        SoundManager sound = world.soundManager;
        tapAndDraw(menu.settingsItem);
        tapAndDraw(menu.musicValue);
        assertEquals("BLUE", menu.musicValue.label);
        assertEquals(1, sound.currentMusicId);
        assertTrue(((MediaPlayer) sound.musicPlayers.get(1)).isPlaying());
        // The music value steps 1, 2, then 0 after a save; moving from 1 to 2 must also remove the
        // player kept under 1.
        tapAndDraw(menu.musicValue);
        assertEquals(2, sound.currentMusicId);
        assertNull(sound.musicPlayers.get(1));
        tapAndDraw(menu.saveItem);
        tapAndDraw(menu.settingsItem);
        tapAndDraw(menu.musicValue);
        assertEquals(0, sound.currentMusicId);
        assertTrue(sound.musicPlayers.isEmpty());
        // cancel brings back the saved track, which plays again
        tapAndDraw(menu.cancelItem);
        assertEquals(2, sound.currentMusicId);
        assertTrue(((MediaPlayer) sound.musicPlayers.get(2)).isPlaying());
        tapAndDraw(menu.settingsItem);

        // The sound value toggles sample volume between full and silent, checked here on the right
        // channel.
        assertEquals(1.0f, sound.sfxVolumeLeft, 0);
        tapAndDraw(menu.soundValue);
        assertEquals(0.0f, sound.sfxVolumeRight, 0);
        tapAndDraw(menu.soundValue);
        assertEquals(1.0f, sound.sfxVolumeRight, 0);
        tapAndDraw(menu.saveItem);

        // a shot released while playing sounds once its sample has loaded
        assertTrue(Device.waitFor(() -> sound.sampleIndexMap.size() == 4));
        shadowOf(sound.soundPool).notifyResourceLoaded(R.raw.primary_sound, true);
        tapAndDraw(menu.playItem);
        device.touch(ACTION_UP, 540, 1500);
        assertTrue(Device.waitFor(() -> shadowOf(sound.soundPool).wasResourcePlayed(R.raw.primary_sound)));
    }
}
