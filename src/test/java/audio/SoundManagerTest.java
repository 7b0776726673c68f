/*
 * Exercises three SoundManager playback paths against ShadowMediaPlayer. Music plays at once with
 * looping and is released on request, prepared music is handed over through a callback, and
 * delayed one-shot effects release themselves when done. The create listener collects every
 * MediaPlayer in creation order, so a test can reach a player the manager never returns.
 */
package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {
    private final List<MediaPlayer> created = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private SoundManager sounds;

    @Before
    public void setUp() {
        // every raw file reads as a 200 ms clip
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        sounds = SoundManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void music_playsLoopedUntilReleased() {
        MediaPlayer music = sounds.playMusic("music_game_background_1", true);
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());

        // Releasing reports its outcome to the callback, true here, and leaves the player in END.
        sounds.releasePlayer(music, results::add);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        assertEquals(List.of(true), results);

        assertNull(sounds.playMusic("no_sound", false));
    }

    @Test
    public void asyncMusic_isHandedOnPlaying() {
        List<MediaPlayer> prepared = new ArrayList<>();
        sounds.prepareMusic("music_game_background_1", true, prepared::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(created.get(0), prepared.get(0));
        assertTrue(prepared.get(0).isPlaying());
    }

    @Test
    public void effect_playsOnceAfterItsDelay() {
        sounds.playEffect("button_click", 50);
        // With a 50 ms delay, 49 ms of looper time creates no player and one more millisecond
        // creates it, so the delay is timed on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(49));
        assertTrue(created.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        MediaPlayer effect = created.get(0);
        assertTrue(effect.isPlaying());
        assertEquals(false, effect.isLooping());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(effect).getState());
    }
}
