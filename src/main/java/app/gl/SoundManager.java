/*
 * Plays short effects through a SoundPool and looping music through one MediaPlayer per track
 * index. init must run first. It creates the pool and maps, registers a listener that sets a bit
 * in loadedSounds as each sample finishes loading, and loads four samples on a background thread.
 * playSound plays only samples whose bit is set. playMusic, volumeMusic and fadeOutMusicExcept
 * switch or adjust the track named by currentMusicId, and autoPause and autoResume act on the pool
 * and that track together. Each volume is multiplied by the music stream's current level over its
 * maximum.
 */
package app.gl;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.modulardreams.expanse.OrbWarsGLSurfaceViewStandardActivity;

import java.util.HashMap;
import java.util.Iterator;

public final class SoundManager {

    public SoundPool soundPool;
    public HashMap soundIdMap;
    public HashMap sampleIndexMap;
    /**
     * Maps a track index to its MediaPlayer. An entry may hold null when MediaPlayer.create
     * failed.
     */
    public HashMap musicPlayers;

    public Context context;
    public AudioManager audioManager;
    /**
     * Index of the track that is playing or paused. 0 means none, so 0 cannot serve as a track
     * index.
     */
    public int currentMusicId = 0;

    /**
     * Bit n is set once sample index n has loaded. Java masks int shift counts to five bits, so
     * indexes must stay below 32 to get distinct bits.
     */
    public int loadedSounds = 0;
    public int pendingFade = 0;
    public int fadeCounter = 0;
    public float sfxVolumeLeft = 0;
    public float sfxVolumeRight = 0;

    public SoundManager() {
        super();
    }

    /**
     * soundIdMap maps the caller's index to the pool's sample id. sampleIndexMap maps the sample id
     * back to the index, so the load-complete listener can set the right bit.
     */
    public void addSound(final int index, final int resourceId) {
        Log.w("SM", "addSound " + index);
        int loadId = soundPool.load(context, resourceId, 1);
        soundIdMap.put(index, loadId);
        sampleIndexMap.put(loadId, index);
    }


    public void init(Activity activity, Context context) {
        this.context = context;

        // At most four effects sound at once, all on the music stream.
        this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        this.soundIdMap = new HashMap();
        this.sampleIndexMap = new HashMap();
        this.musicPlayers = new HashMap();

        this.audioManager = (AudioManager) this.context
                .getSystemService(Context.AUDIO_SERVICE);

        // The hardware volume keys then change the music stream, whose level scales every volume
        // set here.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {

                // The bit is set whatever status the pool reports.
                int index = (int) sampleIndexMap.get(sampleId);
                loadedSounds |= 1 << index;
            }
        });

        // Loading runs off the calling thread. Until a sample's load completes its bit stays
        // clear, and playSound ignores that index.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.w("SM", "0");
                addSound(1, FlagResourceIds.primarySound);
                addSound(2, FlagResourceIds.secondarySound);
                addSound(3, FlagResourceIds.tertiarySound);
                addSound(9, FlagResourceIds.extraSound);
            }
        };
        thread.start();

    }

    public void playMusic(final int index, final int resourceId, final float volumeLeft, final float volumeRight) {
        Log.w("SM", "playMusic " + index);

        // fadeCounter is reset even when the same track is requested; that track then keeps
        // playing untouched.
        fadeCounter = 0;
        if (currentMusicId == index) return;


        // The old track is only stopped here; fadeOutMusicExcept is where players are released.
        if (currentMusicId != 0) {
            Log.w("SM", "addSound1 " + index);
            MediaPlayer mediaPlayer = (MediaPlayer) this.musicPlayers.get(currentMusicId);
            if (mediaPlayer != null)
                mediaPlayer.stop();
        }

        try {
            {
                Log.w("SM", "addSound2 " + index);
                // Any earlier player for this index is released and replaced by a fresh one, so a
                // replay starts from the beginning.
                MediaPlayer mp = (MediaPlayer) musicPlayers.get(index);
                Log.w("SM", "addSound3 " + index);
                if (mp != null)
                    mp.release();

                // create can return null. The null is still stored, and currentMusicId keeps its
                // old value.
                mp = MediaPlayer.create(OrbWarsGLSurfaceViewStandardActivity.instance, resourceId);
                musicPlayers.put(index, mp);
                if (mp != null) {
                    Log.w("SM", "addSound4 " + index);
                    currentMusicId = index;

                    // Example: stream level 9 of 15 gives 0.6, so volumeLeft 0.5 plays at 0.3.
                    float volume = (float) this.audioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC)
                            / (float) this.audioManager
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                    mp.setVolume(volumeLeft * volume, volumeRight * volume);

                    mp.setLooping(true);
                    mp.start();
                }
            }

        } catch (Exception e) {
            Log.e("BW", "playSound", e);
        } catch (Error e) {
            Log.e("BW", "playSound", e);
        }

    }

    public void volumeMusic(final int index, final int resourceId, final float volumeLeft, final float volumeRight) {
        Log.w("SM", "volumeMusic " + index);


        // Does nothing unless index is the current track, and scales by the stream level in the
        // same way as playMusic.
        if (currentMusicId != index) return;
        {
            MediaPlayer mp = (MediaPlayer) musicPlayers.get(index);

            float volume = (float) this.audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC)
                    / (float) this.audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            if (mp != null)
                mp.setVolume(volumeLeft * volume, volumeRight * volume);

        }

    }

    /**
     * Releases every player except the one for newMusicId and rebuilds the map with only that one.
     * It then starts newMusicId, unless newResourceId is 0.
     */
    public void fadeOutMusicExcept(final int newMusicId, final int newResourceId) {
        Log.w("SM", "fadeMusicPlayersBut ");


        MediaPlayer mp = null;
        Iterator i = musicPlayers.keySet().iterator();
        while (i.hasNext()) {
            int key = (Integer) i.next();
            MediaPlayer player = (MediaPlayer) musicPlayers.get(key);
            if (key != newMusicId) {
                if (player != null)
                    player.release();
            } else
                mp = player;
        }
        musicPlayers.clear();
        // the current track's player is released unless it is newMusicId's
        if (currentMusicId != newMusicId)
            currentMusicId = 0;
        if (mp != null)
            musicPlayers.put(newMusicId, mp);

        // A resource id of 0 only releases the other players.
        if (newResourceId == 0) return;

        // musicVolume is divided by 100, so 80 becomes 0.8 on both channels. If newMusicId is
        // already current, playMusic returns early and the track continues.
        int volume = GameState.instance.musicVolume;
        playMusic(newMusicId, newResourceId, volume / 100.0f, volume / 100.0f);

    }


    public void playSound(final int index, final float volumeLeft, final float volumeRight) {
        // Does nothing when the sample's load bit is clear. Each play starts its own thread, which
        // reads the stream level and calls SoundPool.play with priority 1, no loop and rate 1.0.
        if ((loadedSounds & (1 << index)) != 0) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        float volume = (float) audioManager
                                .getStreamVolume(AudioManager.STREAM_MUSIC)
                                / (float) audioManager
                                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        soundPool.play(((Integer) soundIdMap.get(index))
                                        .intValue(), volume * volumeLeft, volume * volumeRight, 1, 0,
                                1.0f);
                    } catch (Exception e) {
                        Log.e("BW", "playSound", e);
                    } catch (Error e) {
                        Log.e("BW", "playSound", e);
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Pauses all pool streams and the current track; autoResume restarts both the same way.
     */
    public void autoPause() {

        Log.w("SM", "autoPause " + currentMusicId);
        soundPool.autoPause();
        if (currentMusicId != 0) {
            MediaPlayer mp = (MediaPlayer) musicPlayers.get(currentMusicId);
            Log.w("SM", "autoPause " + mp);
            if (mp != null)
                mp.pause();

        }
    }

    public void autoResume() {
        Log.w("SM", "autoResume " + currentMusicId);
        soundPool.autoResume();
        if (currentMusicId != 0) {
            MediaPlayer mp = (MediaPlayer) musicPlayers.get(currentMusicId);
            Log.w("SM", "autoResume " + mp);
            if (mp != null)
                mp.start();

        }
    }


}
