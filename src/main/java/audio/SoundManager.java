package audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Plays the game's sound effects and music by name, from res/raw/&lt;name&gt;. A name with no file
 * (e.g. "no_sound") plays nothing. Whether music plays at all is the callers' setting
 * (isInGameBackgroundMusicOn).
 */
public class SoundManager {
    private static final String TAG = "SoundManager";
    private static SoundManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SoundManager(Context context) {
        // The application context, so the single instance holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundManager getInstance(Context context) {
        // The context of later calls is ignored once the instance exists.
        if (instance == null) instance = new SoundManager(context);
        return instance;
    }

    /**
     * Plays the effect once after the delay in milliseconds; its player is released when done.
     */
    public void playEffect(final String name, long delay) {
        // Runs on the main looper after the delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Not looping, so the completion listener fires and frees the player.
                MediaPlayer player = playMusic(name, false);
                if (player != null) {
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                }
            }
        }, delay);
    }

    /**
     * Starts the named track at once; returns its player, or null when there is none.
     */
    public MediaPlayer playMusic(String name, boolean loop) {
        try {
            MediaPlayer player = createPlayer(name, loop);
            if (player != null) {
                // Prepares synchronously, so the caller's thread waits until the track is ready.
                player.prepare();
                player.start();
            }
            return player;
        } catch (Exception e) {
            Log.w(TAG, "playMusic " + name, e);
            return null;
        }
    }

    /**
     * Prepares the named track off the caller's thread, starts it, then hands the player on.
     */
    public void prepareMusic(String name, boolean loop, final MediaPlayer.OnPreparedListener listener) {
        try {
            MediaPlayer player = createPlayer(name, loop);
            // With no track the listener is never called.
            if (player == null) return;
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    // The listener receives a player that is already started.
                    if (listener != null) listener.onPrepared(mp);
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "prepareMusic " + name, e);
        }
    }

    /**
     * Stops and frees the player, then answers true.
     */
    public void releasePlayer(MediaPlayer player, ResultCallback callback) {
        try {
            if (player.isPlaying()) player.stop();
            player.release();
        } catch (Exception e) {
            Log.w(TAG, "releasePlayer", e);
        }
        // Answers true even when stopping or releasing threw.
        if (callback != null) callback.onResult(true);
    }

    private MediaPlayer createPlayer(String name, boolean loop) throws Exception {
        // getIdentifier returns 0 when no raw resource has that name, so such names play nothing.
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (resId == 0) return null;
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
        player.setLooping(loop);
        return player;
    }
}
