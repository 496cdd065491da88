/*
 * Background music service that keeps one MediaPlayer on the entry at MediaActions.playIndex in
 * the shared static playlist. It plays a music file directly, or first fetches a video's stream
 * URL from the server. Clients drive it through AudioBinder: moving the index, pausing, seeking,
 * looping, and a floating lyrics overlay. A thread started in onCreate refreshes an ongoing
 * notification every 500 ms, saves the play offset to the "config" preferences and posts the
 * current lyric line to a main-thread handler. The saved "position" is applied whenever a track
 * finishes preparing, so track changes clear it first.
 */
package com.priretor.yinyuetai.libs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.media.AsyncHttpRequest;
import app.media.MusicItem;
import app.media.MediaActions;
import app.media.LyricParser;
import app.media.MediaItem;
import app.media.VideoItem;

import com.priretor.yinyuetai.R;
import com.priretor.yinyuetai.activity.AudioPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AudioService extends Service {
    /**
     * Created in onCreate and set to null in onDestroy under the service lock; the progress thread
     * treats null as its signal to stop.
     */
    private MediaPlayer player;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Loaded from the "loop" preference in onCreate. When true, onCompletion restarts the same
     * track instead of advancing.
     */
    private boolean loop = false;
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private IBinder binder;
    private MediaSession mediaSession;
    private boolean lyricsVisible = false;
    /**
     * Set only while an overlay built by toggleLyricsWindow exists. The progress thread writes to
     * it only through lyricsHandler.
     */
    private TextView lyricsView = null;
    private SharedPreferences preferences;
    /**
     * Reset to null by each play(). It is filled only for local items with a matching .lrc file
     * beside the media file.
     */
    private LyricParser lyrics;

    /**
     * Bound to the main looper because the progress thread cannot touch the TextView itself. Each
     * line arrives in a Bundle under "lrc".
     */
    private Handler lyricsHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String line = bundle.getString("lrc", "");
            // The overlay may have been turned off while this message waited.
            if (lyricsView != null) {
                lyricsView.setText(line);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Handed out by onBind and also used by the media session callback, which casts the stored
     * binder field, so button handling relies on a client having bound first.
     */
    public class AudioBinder extends Binder {

        /**
         * Returns 0 whenever the player is not playing, including while paused. getDuration below
         * follows the same rule.
         */
        public int getPosition() {
            if (player.isPlaying()) {
                return player.getCurrentPosition();
            } else return 0;
        }

        public int getDuration() {
            if (player.isPlaying()) {
                return player.getDuration();
            } else return 0;
        }

        public LyricParser getLyrics() {
            // Reloads lyrics for local items, so a .lrc file added after play() is picked up. For
            // other sources it returns the field as play() left it, which is null.
            MediaItem music = MediaActions.playlist.get(MediaActions.playIndex);
            if (music.getSource().equals("local")) {
                // The regex strips the last extension after the final slash, e.g. "/music/a.mp3"
                // becomes "/music/a.lrc"; a name without a dot just gets ".lrc" appended.
                File lyric = new File(music.getFilePath().replaceAll("\\.[^./]*$", "") + ".lrc");
                if (lyric.exists()) {
                    lyrics = new LyricParser(lyric);
                } else lyrics = null;
            }
            return lyrics;
        }

        public boolean isPlaying() {
            return player.isPlaying();
        }

        /**
         * Saved at once so the next onCreate restores the same mode.
         */
        public boolean toggleLoop() {
            loop = !loop;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("loop", loop);
            editor.apply();
            return loop;
        }

        public void playNext() {
            // Unlike onCompletion this does not wrap: at the last index only a toast appears.
            // Removing "position" keeps onPrepared from seeking the new track to the old track's
            // offset.
            if (MediaActions.playIndex < MediaActions.playlist.size() - 1) {
                MediaActions.playIndex++;
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("position");
                editor.apply();
                replay();
            } else {
                Toast.makeText(AudioService.this.getApplicationContext(), "已是最后一首", Toast.LENGTH_LONG).show();
            }
        }

        public void pause() {
            // Gives up audio focus before pausing; resume requests it again.
            audioManager.abandonAudioFocus(focusListener);
            player.pause();
        }

        public void resume() {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            // Only the title changes here; the progress thread rewrites title, text and bar on its
            // next tick.
            notificationBuilder.setContentTitle(MediaActions.playlist.get(MediaActions.playIndex).getTitle());
        }

        public void playPrevious() {
            if (MediaActions.playIndex > 0) {
                MediaActions.playIndex--;
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("position");
                editor.apply();
                replay();
            } else {
                Toast.makeText(AudioService.this.getApplicationContext(), "已是第一首", Toast.LENGTH_LONG).show();
            }
        }

        public void seekTo(int pos) {
            player.seekTo(pos);
        }

        public void toggleLyricsWindow() {
            // The flag is flipped first, so the branch below either builds and attaches a new
            // overlay view or detaches the current one.
            lyricsVisible = !lyricsVisible;
            if (lyricsVisible) {
                lyricsView = new TextView(AudioService.this.getApplicationContext());
                final WindowManager windowManager = (WindowManager) (AudioService.this.getSystemService(Service.WINDOW_SERVICE));
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // From API 26 apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
                // versions use TYPE_SYSTEM_ALERT.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                } else
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                params.format = PixelFormat.TRANSLUCENT;
                // Not focusable and not touch modal, so touches outside the strip and key input
                // reach whatever is underneath.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.gravity = Gravity.CENTER;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    lyricsView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                lyricsView.setTextColor(Color.RED);
                lyricsView.setTextSize(20f);
                lyricsView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long press closes the overlay on its own path. Clearing lyricsVisible
                        // here makes the next toggle build a new view instead of trying to remove
                        // this one.
                        windowManager.removeView(lyricsView);
                        lyricsVisible = false;
                        Toast.makeText(AudioService.this.getApplicationContext(), "已关闭歌词悬浮显示", Toast.LENGTH_LONG).show();
                        return true;
                    }
                });

                //上下拖动歌词悬浮窗
                lyricsView.setOnTouchListener(new View.OnTouchListener() {
                    int downRawY = 0;
                    int startLayoutY = 0;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                downRawY = (int) event.getRawY();
                                startLayoutY = params.y;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Moves the window by the finger's travel since the press, e.g.
                                // pressed at raw y 800 with params.y 0, a move to 850 sets y to
                                // 50. Returning false leaves the event to the view, so the
                                // long-press listener still fires.
                                params.y = startLayoutY + ((int) event.getRawY() - downRawY);
                                windowManager.updateViewLayout(lyricsView, params);
                                break;
                            default:
                        }
                        return false;
                    }
                });
                windowManager.addView(lyricsView, params);
                Toast.makeText(AudioService.this.getApplicationContext(), "已开启歌词悬浮显示", Toast.LENGTH_LONG).show();
            } else {
                lyricsVisible = false;
                WindowManager windowManager = (WindowManager) (AudioService.this.getSystemService(Service.WINDOW_SERVICE));
                // Detaches the view added earlier, then drops the reference so the progress
                // thread's check stops sending lines.
                windowManager.removeView(lyricsView);
                Toast.makeText(AudioService.this.getApplicationContext(), "已关闭歌词悬浮显示", Toast.LENGTH_LONG).show();
                lyricsView = null;
            }
        }

        public void replay() {
            // Every track change goes through play(), which reads playIndex afresh.
            AudioService.this.play();
        }

        public void stop() {
            audioManager.abandonAudioFocus(focusListener);
            player.stop();
            // The progress thread re-posts notification 0 only while the player is playing, so
            // after this cancel it stays gone.
            notificationManager.cancel(0);
            if (lyricsVisible) {
                WindowManager windowManager = (WindowManager) (AudioService.this.getSystemService(Service.WINDOW_SERVICE));
                windowManager.removeView(lyricsView);
                lyricsVisible = false;
            }
        }
    }

    /**
     * An empty playlist resets the index to 0 and clears the notification. Otherwise the player is
     * stopped and reset first, because MediaPlayer accepts setDataSource only in its idle state.
     * Music items are prepared at once and their index is saved under "playing". Videos need a
     * network lookup first, so their prepareAsync happens later in the request callback. In both
     * cases playback begins in the OnPreparedListener set in onCreate.
     */
    public void play() {
        if (MediaActions.playlist.size() < 1) {
            MediaActions.playIndex = 0;
            notificationManager.cancel(0);
            return;
        }
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        MediaItem m = MediaActions.playlist.get(MediaActions.playIndex);
        player.stop();
        player.reset();
        lyrics = null;
        try {
            if (m instanceof MusicItem) {
                player.setDataSource(this, Uri.parse(m.getFilePath()));
                player.prepareAsync();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("playing", MediaActions.playIndex);
                editor.apply();
                if (m.getSource().equals("local")) {
                    File lyric = new File(m.getFilePath().replaceAll("\\.[^./]*$", "") + ".lrc");
                    if (lyric.exists()) {
                        lyrics = new LyricParser(lyric);
                    }
                }
            }
            if (m instanceof VideoItem) {
                String id = m.getVid();
                String source = m.getSource();
                // The query carries the item's source and vid. The header values come from
                // WelcomeActivity.initSystemInfo.
                AsyncHttpRequest request = new AsyncHttpRequest(MediaActions.baseUrl + "/api/detail?source=" + source + "&id=" + id) {
                    @Override
                    public void onSuccess() {
                        try {
                            JSONObject ret = new JSONObject(this.getText());
                            int status = ret.getInt("status");
                            // A status other than 1 shows the server's msg, and parsing then
                            // continues. Any JSON error goes to the catch below and is only
                            // printed.
                            if (status != 1) {
                                Toast.makeText(AudioService.this.getApplicationContext(), ret.getString("msg"), Toast.LENGTH_LONG).show();
                            }
                            JSONObject video = ret.getJSONObject("data");
                            String url = video.getString("url");
                            // An empty URL leaves the player reset with nothing prepared.
                            if (url.length() > 0) {
                                player.setDataSource(url);
                                player.prepareAsync();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                request.addHeader("User-Agent", MediaActions.userAgent);
                request.addHeader("Device-Id", MediaActions.deviceId);
                request.enableGzip();
                request.execute();
            }
        } catch (IOException e) {
            // Reached when setDataSource in the music branch fails. Returning here skips posting
            // the loading notification.
            e.printStackTrace();
            // Nothing will play, so no loading notification is left behind.
            notificationManager.cancel(0);
            Toast.makeText(getApplicationContext(), "音乐播放失败", Toast.LENGTH_LONG).show();
            return;
        }
        notificationBuilder.setContentTitle(m.getArtists() + " - " + m.getTitle());
        notificationBuilder.setContentText("音乐加载中");
        // The indeterminate bar marks loading until the progress thread replaces it with real
        // times once playback starts.
        notificationBuilder.setProgress(100, 0, true);
        notificationManager.cancel(0);
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Polls every 500 ms until onDestroy sets player to null. The offset is saved when the whole
     * second count is divisible by 5: 15200 ms gives 15 % 5 = 0 and is saved, while 12300 ms gives
     * 2 and is not. With 500 ms ticks, a matching second can be written twice. Each poll holds the
     * service's lock, which onDestroy takes to release the player, so a poll never meets a released
     * player.
     */
    public void startProgressUpdates() {
        new Thread(new Runnable() {
            public void run() {
                // The outer check takes no lock. The re-check under the lock covers onDestroy
                // nulling the player between the two checks.
                while (player != null) {
                    synchronized (AudioService.this) {
                        if (player == null) {
                            break;
                        }
                        if (player.isPlaying()) {
                            MediaItem m = MediaActions.playlist.get(MediaActions.playIndex);
                            notificationBuilder.setContentTitle(m.getArtists() + " - " + m.getTitle());
                            notificationBuilder.setContentText(MediaActions.formatDuration(player.getCurrentPosition()) + " / " + MediaActions.formatDuration(player.getDuration()));
                            notificationBuilder.setProgress(player.getDuration(), player.getCurrentPosition(), false);
                            notificationManager.notify(0, notificationBuilder.build());
                            // Only music items save their offset here.
                            if (m instanceof MusicItem && player.getCurrentPosition() / 1000 % 5 == 0) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("position", player.getCurrentPosition());
                                editor.apply();
                            }
                        }
                        //歌词悬浮窗播放
                        if (lyricsVisible && lyricsView != null) {
                            Message lrcmessage = new Message();
                            Bundle bundle = new Bundle();
                            String line = "";
                            if (lyrics != null) {
                                // findLineIndex maps the current millisecond offset to a line
                                // index. A negative index, or no lyrics at all, sends an empty
                                // string, which blanks the overlay.
                                ArrayList<HashMap<String, Object>> lines = lyrics.getLines();
                                if (lines.size() > 0) {
                                    int position = player.getCurrentPosition();
                                    int number = lyrics.findLineIndex(position);
                                    if (number >= 0)
                                        line += "" + lines.get(number).get("content");
                                }
                            }
                            bundle.putString("lrc", line);
                            lrcmessage.setData(bundle);
                            // Handed to lyricsHandler so the TextView is updated on the main
                            // thread.
                            lyricsHandler.sendMessage(lrcmessage);
                        }
                    }
                    try {
                        // The sleep runs outside the lock, so onDestroy can take the lock between
                        // polls.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made on each bind and stored; the media session callback uses the latest
        // one.
        this.binder = new AudioBinder();
        return this.binder;
    }

    @Override
    public void onCreate() {
        preferences = getSharedPreferences("config", MODE_PRIVATE);
        // Restores the looping mode chosen through toggleLoop.
        loop = preferences.getBoolean("loop", false);

        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Both transient and permanent loss pause, and regaining focus restarts playback.
                // Ducking is ignored, so the volume stays unchanged.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        player.pause();
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        player.start();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        player.pause();
                        break;
                }
            }
        };
        audioManager = (AudioManager) (AudioService.this.getSystemService(Context.AUDIO_SERVICE));
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession = new MediaSession(this, "MediaButtonService");
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {

                    if (mediaButtonIntent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                        KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        // Acts only on key release, so each press triggers one action. The headset
                        // hook toggles between pause and resume.
                        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                                ((AudioBinder) binder).playPrevious();
                            }
                            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
                                ((AudioBinder) binder).playNext();
                            }
                            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                                if (((AudioBinder) binder).isPlaying()) {
                                    ((AudioBinder) binder).pause();
                                } else ((AudioBinder) binder).resume();

                            }
                        }
                        System.out.println(keyEvent);
                    }
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }
            });
            // The flags declare media button and transport handling; activating the session lets
            // it receive those events.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
            mediaSession.setActive(true);
        }

        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Uses the channel id that WelcomeActivity creates. The notification is marked ongoing and
        // is not auto-cancelled on tap.
        notificationBuilder = new NotificationCompat.Builder(this, "audio_notify_channel");
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        Intent intent = new Intent();
        intent.setClass(this, AudioPlayerActivity.class);
        // SINGLE_TOP reuses an AudioPlayerActivity already on top instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass FLAG_UPDATE_CURRENT
        // alone.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT));

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer player) {
                player.start();
                // Resumes from the last saved offset. playNext, playPrevious and onCompletion
                // remove the key, so a new track starts at 0.
                int position = preferences.getInt("position", 0);
                if (position > 0) {
                    player.seekTo(position);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (!loop) {
                    // Wraps to the first item after the last, e.g. with 3 items index 2 becomes 0.
                    // In loop mode the same track restarts through start() without being reloaded.
                    MediaActions.playIndex = MediaActions.playIndex < MediaActions.playlist.size() - 1 ?
                            (MediaActions.playIndex + 1) : 0;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("position");
                    editor.apply();
                    play();
                } else player.start();
            }
        });

        // The thread starts while player is already set and keeps polling until onDestroy nulls
        // it.
        startProgressUpdates();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Taking the poll thread's lock means release never happens mid-poll; the null then ends
        // its loop.
        synchronized (this) {
            player.release();
            player = null;
        }
        notificationManager.cancel(0);
        // The overlay is removed only if lyricsVisible still says it is attached.
        if (lyricsVisible) {
            WindowManager windowManager = (WindowManager) (AudioService.this.getSystemService(Service.WINDOW_SERVICE));
            windowManager.removeView(lyricsView);
            lyricsVisible = false;
        }
        audioManager.abandonAudioFocus(focusListener);
        // Same version check as in onCreate, where the session is built only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }
}
