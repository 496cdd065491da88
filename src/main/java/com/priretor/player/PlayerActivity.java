/*
 * Plays a video URI taken from a VIEW or SEND intent in a VideoView, with optional HTTP request
 * headers. Over the video it lays playback controls, gesture-driven volume and brightness bars,
 * audio/subtitle and HLS variant pickers, and DLNA casting. onCreate reads the intent, may ask for
 * storage permission, and then openVideo hands the URI to the VideoView; when the player is
 * prepared, onPrepared captures the MediaPlayer and wires up the controls in order. Main-looper
 * handlers hide the overlay and the controls after delays and refresh the seek bar, which a
 * background loop feeds while the controls are shown. Keys, taps and scrolls all lead to the same
 * seek, volume, brightness and visibility methods, and completion or D-pad up/down finish the
 * activity with result 200 or 100.
 */
package com.priretor.player;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.cybergarage.dlna.engine.MultiPointController;
import org.cybergarage.dlna.util.DLNAUtil;
import org.cybergarage.upnp.Device;

import app.media2.CutoutUtils;
import app.media2.DimenIds;
import app.media2.PlaylistParser;
import app.media2.ResourceIds;

import com.priretor.yinyuetai.R;

public class PlayerActivity extends AppCompatActivity
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {
    /**
     * Player behind videoView, captured in onPrepared and null until then, so the track and
     * variant dialogs depend on preparation having happened.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Created anew in setupCastButton, which runs on each onPrepared call.
     */
    private MultiPointController castController;
    private AudioManager audioManager;
    private GestureDetector gestureDetector;
    private VideoView videoView;
    /**
     * Set from the intent in onCreate; stays null when the intent carries no URI, and then
     * openVideo does nothing.
     */
    private Uri videoUri = null;

    /**
     * Header name to value map built from the "header" extra; null when that extra is absent or
     * empty, so openVideo picks the setVideoURI overload without headers.
     */
    private Map requestHeaders = null;
    /**
     * Flipped by toggleFullscreen on each double tap; decides which layout rules the video view
     * gets.
     */
    private boolean fullscreen = false;

    /**
     * Music-stream volume in stream steps, kept as a float so small scroll deltas add up between
     * whole steps.
     */
    private float volumeLevel = 0;
    /**
     * Window brightness fraction, kept within 0.01..1; onCreate starts it at 0.5 rather than
     * reading the current value.
     */
    private float brightnessLevel = 0;

    /**
     * Always true here, so onCreate always requests the fullscreen layout.
     */
    private boolean immersiveMode = true;
    /**
     * Time of the last back press that showed the exit toast; zero at start, so the first press
     * always shows it.
     */
    private long lastBackPressTime = 0;
    private String title;
    /**
     * Position in ms saved by onPause and applied once by onPrepared, which then resets it to
     * zero.
     */
    private int savedPosition = 0;
    /**
     * Variants from the HLS playlist parser, each a map read with resolution, bandwidth and url
     * keys; null until the background parse finishes.
     */
    private ArrayList hlsVariants;

    /**
     * Hides the brightness/volume overlay when its delayed message arrives; callers remove pending
     * messages first so only the latest delay counts.
     */
    private Handler overlayHider = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            findViewById(R.id.overlay).setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Hides the controls panel; resetControlsTimer queues its message 3 s ahead and
     * setControlsVisibility(0) cancels it.
     */
    private Handler controlsHider = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            findViewById(R.id.controls).setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Runs on the main thread each time the progress loop posts, syncing the seek bar, position
     * label and play/pause icon with the video view.
     */
    private Handler progressUpdater = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            int playbackPosition = videoView.getCurrentPosition();
            ((SeekBar) findViewById(R.id.seekBar)).setProgress(playbackPosition);
            // Label is minutes and seconds, each padded to two digits: 754321 ms gives 754 s, so
            // 12 min 34 s and "12:34"; minutes are not capped, so 3725 s shows "62:05".
            int seconds = playbackPosition / 1000;

            int minutes = seconds / 60;
            String mins = minutes < 10 ? "0" + minutes : minutes + "";
            int secs = seconds % 60;
            String sec = secs < 10 ? "0" + secs : secs + "";

            String timeLabel = mins + ":" + sec;

            ((TextView) findViewById(R.id.positionText)).setText(timeLabel);
            // The status text is hidden only while playing, so buffering or error messages stay
            // visible when paused.
            if (videoView.isPlaying()) {
                ((ImageButton) findViewById(R.id.playPauseButton)).setImageResource(DimenIds.pauseIcon);
                findViewById(R.id.statusText).setVisibility(View.GONE);
            } else {
                ((ImageButton) findViewById(R.id.playPauseButton)).setImageResource(DimenIds.playIcon);
            }
        }
    };

    private synchronized void playOnDevice(String videoUrl, final Device device) {
        // The DLNA stop and play calls run on a new thread to keep network work off the UI thread;
        // the outcome only goes to standard output.
        new Thread() {
            @Override
            public void run() {
                // Stops whatever the device is playing before sending the new URL.
                castController.stop(device);
                if (castController.play(device, videoUrl)) {
                    System.out.println("dlna play success");
                } else {
                    System.out.println("dlna play failed");
                }
            }
        }.start();
    }

    private void setupSeekBar() {
        SeekBar playbackSeekBar = findViewById(R.id.seekBar);
        playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seeker) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seeker) {
            }

            @Override
            public void onProgressChanged(SeekBar seeker, int progress, boolean fromUser) {
                // Only user drags seek; progress set by the progress handler reports fromUser
                // false and so does not feed back into seekTo.
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }
        });
    }

    private void setupCastButton() {
        // A fresh controller and a DLNA service start are made each time onPrepared runs,
        // including after a variant switch re-prepares the player.
        castController = new MultiPointController();
        DLNAUtil.startDLNAService(this);
        final ImageButton castButton = findViewById(R.id.castButton);
        castButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The device list is read at tap time, so devices found after setup still appear.
                List devices = DLNAUtil.getDLNADevices();
                AlertDialog.Builder builder;
                // With no devices the dialog only shows help text; otherwise names are listed in
                // device-list order, so the row index picks the device directly.
                if (devices.size() < 1) {
                    builder = new AlertDialog.Builder(PlayerActivity.this)
                            .setTitle("未发现投屏播放设备")
                            .setMessage("1.确保手机同投屏播放设备（如智能电视）处于同一个网络。\n2.开启投屏播放设备的DLNA功能。");
                } else {
                    String[] names = new String[devices.size()];
                    for (int i = 0; i < devices.size(); i++) {
                        names[i] = ((Device) devices.get(i)).getFriendlyName();
                    }

                    builder = new AlertDialog.Builder(PlayerActivity.this).setTitle("选择您的投屏播放设备").setItems(names, new DialogInterface.OnClickListener() {
                                String videoUrl;

                                public void onClick(DialogInterface dialog, int which) {
                                    final Device device = (Device) devices.get(which);
                                    // file URIs are turned into a device-reachable URL by DLNAUtil
                                    // from the path, content URIs from the whole URI; any other
                                    // scheme, such as http, is sent as it is.
                                    String scheme = videoUri.getScheme().toLowerCase();
                                    if (scheme.equals("file")) {
                                        videoUrl = DLNAUtil.getLocalUrl(getApplicationContext(), videoUri.getPath());
                                        playOnDevice(videoUrl, device);
                                    } else if (scheme.equals("content")) {
                                        videoUrl = DLNAUtil.getContentUrl(getApplicationContext(), videoUri);
                                        playOnDevice(videoUrl, device);
                                    } else {
                                        playOnDevice(videoUri.toString(), device);
                                    }
                                    // Local playback pauses once the cast is started.
                                    videoView.pause();
                                }
                            }
                    );
                }
                builder.create().show();
            }
        });
    }

    private void setupPlayPauseButton() {
        final ImageButton playPauseButton = findViewById(R.id.playPauseButton);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int image;
                // The icon shows the action the next tap takes: the pause icon while playing, the
                // play icon while paused.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    image = DimenIds.playIcon;
                } else {
                    videoView.start();
                    image = DimenIds.pauseIcon;
                }
                playPauseButton.setImageResource(image);
            }
        });
    }

    private void setupVariantSelector() {
        // Only URIs whose text contains ".m3u8" get a variant picker; other media leave the button
        // as the layout sets it.
        if (videoUri.toString().indexOf(".m3u8") == -1) return;
        // The playlist is parsed once per activity; later onPrepared calls, such as after
        // switching variant, skip this because hlsVariants is already set.
        if (hlsVariants == null) {
            // A main-looper handler lets the parse thread hand back to the UI thread before the
            // button and dialog are touched.
            Handler handler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    ImageButton variantButton = findViewById(R.id.variantButton);
                    // The button appears only when the playlist offers at least two variants.
                    if (hlsVariants.size() > 1) {
                        variantButton.setVisibility(View.VISIBLE);
                        variantButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String items[] = new String[hlsVariants.size()];
                                for (int i = 0; i < hlsVariants.size(); i++) {
                                    // Each row reads "resolution bandwidth" from the variant map.
                                    items[i] = ((Map) hlsVariants.get(i)).get("resolution").toString() + " " + ((Map) hlsVariants.get(i)).get("bandwidth").toString();
                                }
                                new AlertDialog.Builder(PlayerActivity.this)
                                        .setTitle("选择视频码率\n当前分辨率:" + mediaPlayer.getVideoWidth() + "x" + mediaPlayer.getVideoHeight())
                                        .setItems(items, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The position is read before the source changes and
                                                // applied again with seekTo, with the same request
                                                // headers, so the new variant continues near the
                                                // same point.
                                                int pos = videoView.getCurrentPosition();
                                                videoView.setVideoURI(Uri.parse(((Map) hlsVariants.get(which)).get("url").toString()), requestHeaders);
                                                videoView.seekTo(pos);
                                            }
                                        }).create().show();
                            }
                        });
                    }
                    super.handleMessage(msg);
                }
            };
            new Thread(new Runnable() {
                public void run() {
                    // Fetching and parsing the playlist may use the network, so it runs on its own
                    // thread and messages the handler when done.
                    PlaylistParser hlsParser = new PlaylistParser(videoUri.toString(), requestHeaders);
                    hlsVariants = hlsParser.parseVariants();
                    handler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    private void updateDurationText() {
        // Duration is in ms; the seek bar max is set in ms too, so progress from
        // getCurrentPosition and values passed to seekTo share one unit.
        int seconds = videoView.getDuration() / 1000;
        TextView durationText = findViewById(R.id.durationText);

        int minutes = seconds / 60;
        String mins = minutes < 10 ? "0" + minutes : minutes + "";
        int secs = seconds % 60;
        String sec = secs < 10 ? "0" + secs : secs + "";

        String timeLabel = mins + ":" + sec;
        durationText.setText(timeLabel);
        SeekBar playbackSeekBar = findViewById(R.id.seekBar);
        playbackSeekBar.setMax(videoView.getDuration());
    }

    private void setupTrackSelectors() {
        // Each timed-text event replaces the subtitle view's text with that cue.
        mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayer mp, TimedText text) {
                ((TextView) findViewById(R.id.subtitleText))
                        .setText(text.getText());
            }
        });

        final ImageButton audioButton = findViewById(R.id.audioButton);
        final ImageButton subtitleButton = findViewById(R.id.subtitleButton);
        // Both buttons start hidden and are shown below only when their type has more than one
        // track.
        audioButton.setVisibility(View.GONE);
        subtitleButton.setVisibility(View.GONE);
        final ArrayList audioTracks = new ArrayList();
        final ArrayList subtitleTracks = new ArrayList();
        // An index into this array is the track number selectTrack takes; the lists store these
        // indices, not positions within each type.
        final MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();

        for (int i = 0; i < tracks.length; i++) {
            MediaPlayer.TrackInfo track = tracks[i];
            // For tracks [video, audio, audio, timedtext], audioTracks becomes [1, 2] and
            // subtitleTracks [3]; tracks 1 and 3 are selected, and only the audio button appears.
            if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {  // 音轨
                audioTracks.add(i);
                if (audioTracks.size() == 1) {
                    mediaPlayer.selectTrack(i);  // select first track
                }
            }
            if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) { // 字幕
                subtitleTracks.add(i);
                if (subtitleTracks.size() == 1) {
                    mediaPlayer.selectTrack(i);  // select first track
                }
            }
        }

        if (audioTracks.size() > 1) {
            audioButton.setVisibility(View.VISIBLE);
            audioButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String items[] = new String[audioTracks.size()];
                    for (int i = 0; i < audioTracks.size(); i++) {
                        // Rows are numbered from 1 within their type, followed by the language
                        // TrackInfo reports.
                        items[i] = "音轨" + (i + 1) + ":" + tracks[(int) (audioTracks.get(i))].getLanguage();
                    }
                    new AlertDialog.Builder(PlayerActivity.this)
                            .setTitle("选择音轨/语言")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the dialog row, mapped back to the player's track
                                    // index through audioTracks.
                                    mediaPlayer.selectTrack((Integer) audioTracks.get(which));
                                }
                            }).create().show();
                }
            });
        }
        if (subtitleTracks.size() > 1) {
            subtitleButton.setVisibility(View.VISIBLE);
            subtitleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String items[] = new String[subtitleTracks.size()];
                    for (int i = 0; i < subtitleTracks.size(); i++) {
                        items[i] = "字幕" + (i + 1) + ":" + tracks[(int) (subtitleTracks.get(i))].getLanguage();
                    }
                    new AlertDialog.Builder(PlayerActivity.this)
                            .setTitle("选择字幕/语言")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Same mapping as for audio: the dialog row is turned into the
                                    // player's track index through subtitleTracks.
                                    mediaPlayer.selectTrack((Integer) subtitleTracks.get(which));
                                }
                            }).create().show();
                }
            });
        }
    }

    // HTTPS connections use the platform's default certificate and host name checks
    private void useDefaultCertificateChecks() {
        try {
            // The factory is installed as the process-wide default for HttpsURLConnection, so it
            // affects every later HTTPS connection in the app; any failure is swallowed and leaves
            // the earlier default in place.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception ignored) {
        }
    }

    private void startProgressUpdates() {
        new Thread(new Runnable() {
            public void run() {
                // The loop ends by itself once the controls stop being shown; each
                // setControlsVisibility(1) and each onPrepared starts another, so several loops
                // can run together, each posting every 500 ms.
                while (findViewById(R.id.controls).isShown()) {
                    try {
                        progressUpdater.sendEmptyMessage(0);
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    public void fastForward() {
        // Jumps 10 s ahead and skips the jump entirely if it would reach or pass the end: at 95 s
        // of a 100 s clip nothing happens.
        int newPos = videoView.getCurrentPosition() + 10000;
        if (newPos < videoView.getDuration()) {
            // Shows the controls so the new position is visible, then restarts the 3 s hide timer.
            if (!findViewById(R.id.controls).isShown()) {
                setControlsVisibility(1);
            }
            resetControlsTimer();
            videoView.seekTo(newPos);
        }
    }

    public void adjustBrightness(float delta) {
        // delta is a fraction of screen height; the clamp keeps brightness between 0.01 and 1, so
        // it never reaches zero.
        brightnessLevel += delta;
        if (brightnessLevel > 1) {
            brightnessLevel = 1;
        } else if (brightnessLevel < 0.01) {
            brightnessLevel = 0.01f;
        }
        ((ImageView) findViewById(R.id.iconView)).setImageResource(DimenIds.brightnessIcon);
        FrameLayout overlay = findViewById(R.id.overlay);
        ImageView barFill = findViewById(R.id.barFill);
        overlay.setVisibility(View.VISIBLE);
        // Changes only this window's brightness through its layout params.
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightnessLevel;
        getWindow().setAttributes(params);
        ViewGroup.LayoutParams fill = barFill.getLayoutParams();
        View track = overlay.findViewById(R.id.track);
        ViewGroup.LayoutParams bg = track.getLayoutParams();
        // The fill width is the track width scaled by the level: a 300 px track at 0.5 gives 150
        // px.
        fill.width = (int) (bg.width * brightnessLevel);
        barFill.setLayoutParams(fill);
    }

    public void adjustVolume(float delta) {
        int maxVolume = audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);

        // delta, a fraction of screen height, is scaled to stream steps: with 15 steps, a level of
        // 7 and a delta of 0.1 becomes 8.5, the stream is set to 8, and 8.5 is kept for the next
        // scroll.
        volumeLevel += delta * maxVolume;
        if (volumeLevel > maxVolume) {
            volumeLevel = maxVolume;
        } else if (volumeLevel < 0) {
            volumeLevel = 0;
        }
        // Flag 0 sets the volume without the system volume panel; the overlay bar shows the level
        // instead.
        audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, (int) volumeLevel, 0);

        ImageView iconView = findViewById(R.id.iconView);
        FrameLayout overlay = findViewById(R.id.overlay);
        ImageView barFill = findViewById(R.id.barFill);

        iconView.setImageResource(DimenIds.volumeIcon);
        overlay.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams fill = barFill.getLayoutParams();
        View track = overlay.findViewById(R.id.track);
        ViewGroup.LayoutParams bg = track.getLayoutParams();
        // As with brightness, the fill is the track width times the level fraction: 300 px × 8.5 /
        // 15 = 170 px.
        fill.width = (int) (bg.width * volumeLevel / maxVolume);
        barFill.setLayoutParams(fill);
    }

    public void openVideo() {
        if (videoUri != null) {
            if (requestHeaders != null) {
                // When present, the headers go with the request for network sources.
                videoView.setVideoURI(videoUri, requestHeaders);
            } else {
                videoView.setVideoURI(videoUri);
            }
            ((TextView) findViewById(R.id.titleText)).setText(videoUri.getLastPathSegment());

            videoView.setOnPreparedListener(this);
            // VideoView.setOnInfoListener exists from API 17, hence the check; onPrepared also
            // registers this activity on the MediaPlayer itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                videoView.setOnInfoListener(this);
            }
            videoView.setOnErrorListener(this);
        }
    }

    public void rewind() {
        // Mirrors fastForward: 10 s back, skipped when the result would be 0 or less, so within
        // the first 10 s it does nothing.
        int newPos = videoView.getCurrentPosition() - 10000;
        if (newPos > 0) {
            if (!findViewById(R.id.controls).isShown()) {
                setControlsVisibility(1);
            }
            resetControlsTimer();
            videoView.seekTo(newPos);
        }
    }

    public void toggleFullscreen() {
        fullscreen = !fullscreen;
        // Both states fill the parent; normal mode only centers the view, while fullscreen drops
        // centering and aligns the view to all four parent edges.
        int position = RelativeLayout.CENTER_IN_PARENT;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (fullscreen) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            position = RelativeLayout.ALIGN_PARENT_RIGHT;
        }
        params.addRule(position);
        videoView.setLayoutParams(params);
    }

    // 0 hides the controls, 1 shows them, 2 toggles them; returns whether they end up shown
    public boolean setControlsVisibility(int visibility) {
        // Hiding also cancels any pending auto-hide. Showing restarts the progress loop but not
        // the hide timer, so callers such as fastForward and onSingleTapConfirmed call
        // resetControlsTimer themselves.
        if (visibility == 0) {
            findViewById(R.id.controls).setVisibility(View.GONE);
            controlsHider.removeMessages(0);
            return false;
        } else if (visibility == 1) {
            findViewById(R.id.controls).setVisibility(View.VISIBLE);
            startProgressUpdates();
            return true;
        } else if (visibility == 2) {
            // The toggle decides from isShown, which is also false when an ancestor view is
            // hidden; any value other than 0, 1 or 2 changes nothing and returns false.
            if (findViewById(R.id.controls).isShown()) {
                return setControlsVisibility(0);
            } else {
                return setControlsVisibility(1);
            }
        } else {
            return false;
        }
    }

    public void resetControlsTimer() {
        // Removing first keeps a single pending hide, so each call moves the hide to 3 s from now.
        controlsHider.removeMessages(0);
        controlsHider.sendEmptyMessageDelayed(0, 3000);
    }

    public void onBufferingUpdate(MediaPlayer mp, int percentage) {
        ((TextView) findViewById(R.id.statusText)).setText("缓冲进度:" + percentage + "%");
        // The status text shows buffering progress only while not playing.
        if (mp.isPlaying()) {
            findViewById(R.id.statusText).setVisibility(View.GONE);
        } else {
            findViewById(R.id.statusText).setVisibility(View.VISIBLE);
        }
        SeekBar playbackSeekBar = findViewById(R.id.seekBar);
        // Secondary progress marks the buffered part in the seek bar's ms scale: a max of 254000
        // gives 2540 per percent, so 40% marks 101600 ms.
        playbackSeekBar.setSecondaryProgress(playbackSeekBar.getMax() / 100 * percentage);
    }

    public void onCompletion(MediaPlayer mp) {
        // Result 200 is also what D-pad down sets, so the caller sees a natural end and D-pad down
        // alike.
        setResult(200);
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.playerLayout);
        if (immersiveMode) {
            // Hides the status bar and lets the layout extend under it; on API 28+ CutoutUtils
            // also sets the short-edges cutout mode on the window attributes.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                CutoutUtils.setCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            }
        }
        videoView = findViewById(R.id.videoView);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The starting volume comes from the stream, so the first scroll adjusts from the real
        // level.
        volumeLevel = audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        brightnessLevel = 0.5f;
        Intent intent = getIntent();
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        // VIEW intents carry the URI as data, and SEND intents carry it as the EXTRA_STREAM extra.
        if (Intent.ACTION_VIEW.equals(action)) {
            videoUri = intent.getData();
        }
        title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (extras != null) {
            if (Intent.ACTION_SEND.equals(action)) {
                videoUri = (Uri) extras.get(Intent.EXTRA_STREAM);
            }
            // Each entry is split at its first colon only, so values may contain colons:
            // "User_Agent:Foo:1" becomes User-Agent → "Foo:1"; entries without a colon are dropped
            // and a repeated name keeps the last value.
            ArrayList<String> headers = extras.getStringArrayList("header");
            if (headers != null && !headers.isEmpty()) {
                requestHeaders = new HashMap<String, String>();
                for (int i = 0; i < headers.size(); i++) {
                    String[] parts = headers.get(i).split(":", 2);
                    if (parts.length == 2)
                        requestHeaders.put(parts[0].replace("_", "-"), parts[1]);
                }
            }
        }
        // With no URI the scheme stays empty and control falls through to openVideo, which then
        // does nothing.
        String scheme = "";
        if (videoUri != null)
            scheme = videoUri.getScheme().toLowerCase();
        // On API 23+, file and content URIs need storage read permission; when it is missing,
        // opening waits for onRequestPermissionsResult with request code 1.
        if (scheme.equals("file") || scheme.equals("content")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = new String[1];
                    permissions[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
                    requestPermissions(permissions, 1);
                } else {
                    openVideo();
                }
            } else {
                openVideo();
            }
        } else {
            // For https sources the default socket factory is installed again before opening.
            if (scheme.equals("https")) {
                useDefaultCertificateChecks();
            }
            openVideo();
        }

        gestureDetector = new GestureDetector(this, new GestureListener());
    }

    protected void onDestroy() {
        // Stops playback and stops the DLNA service started in setupCastButton.
        videoView.stopPlayback();
        DLNAUtil.stopDLNAService(this);
        super.onDestroy();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        ((TextView) findViewById(R.id.statusText)).setText("视频播放失败");
        // Returning true marks the error as handled, so the completion listener is not called for
        // it.
        return true;
    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            // Buffering start pauses the player and buffering end starts it again, whether or not
            // it was playing before buffering began.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                ((TextView) findViewById(R.id.statusText)).setText("视频缓冲中...");
                findViewById(R.id.statusText).setVisibility(View.VISIBLE);
                if (mp.isPlaying()) {
                    mp.pause();
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                findViewById(R.id.statusText).setVisibility(View.GONE);
                mp.start();
                break;
        }
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back needs two presses within 3 s: presses at 10.0 s and 12.5 s exit, while
                // presses at 10.0 s and 13.5 s only show the toast again and reset the timer.
                long now = System.currentTimeMillis();
                if (lastBackPressTime < (now - 3000)) {
                    lastBackPressTime = now;
                    Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
                    return false;
                }
                finish();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // D-pad up and down finish with results 100 and 200 for the caller.
                setResult(100);
                finish();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                setResult(200);
                finish();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                fastForward();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                rewind();
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The stream moves by one step with the system volume panel, then volumeLevel is
                // read back and adjustVolume(0) redraws the overlay at that level; returning true
                // consumes the key.
                audioManager.adjustStreamVolume(
                        android.media.AudioManager.STREAM_MUSIC,
                        android.media.AudioManager.ADJUST_RAISE,
                        android.media.AudioManager.FLAG_SHOW_UI);
                volumeLevel = audioManager
                        .getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
                adjustVolume(0);
                // Hides the overlay 1 s after the last volume key press.
                overlayHider.removeMessages(0);
                overlayHider.sendEmptyMessageDelayed(0, 1000);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(
                        android.media.AudioManager.STREAM_MUSIC,
                        android.media.AudioManager.ADJUST_LOWER,
                        android.media.AudioManager.FLAG_SHOW_UI);
                volumeLevel = audioManager
                        .getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
                adjustVolume(0);
                overlayHider.removeMessages(0);
                overlayHider.sendEmptyMessageDelayed(0, 1000);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                break;
        }
        // Every other key, and the cases that only break, still reach the default handler.
        return super.onKeyDown(keyCode, event);
    }

    protected void onPause() {
        super.onPause();
        // The position is saved before pausing so onPrepared can restore it if the player is
        // prepared again.
        savedPosition = videoView.getCurrentPosition();
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    public void onPrepared(MediaPlayer mp) {
        // Landscape when the video is wider than tall; square and portrait videos lock to
        // portrait.
        setRequestedOrientation(mp.getVideoHeight() < mp.getVideoWidth() ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        if (title != null)
            ((TextView) findViewById(R.id.titleText)).setText(title);

        // The saved position is applied before starting and then cleared, so later preparations
        // are not pulled back to it.
        if (savedPosition > 0) {
            videoView.seekTo(savedPosition);
            savedPosition = 0;
        }
        videoView.start();
        // mediaPlayer must be set before setupTrackSelectors and the variant dialog, which read
        // it.
        mediaPlayer = mp;
        setupTrackSelectors();
        setupVariantSelector();
        setupCastButton();
        updateDurationText();
        setupPlayPauseButton();
        setupSeekBar();
        resetControlsTimer();
        startProgressUpdates();
        // These listeners are set on the MediaPlayer directly, in addition to those openVideo sets
        // on the VideoView.
        mp.setOnInfoListener(this);
        mp.setOnBufferingUpdateListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the request made in onCreate; a denial shows a toast and closes
        // the activity.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openVideo();
            } else {
                Toast.makeText(getApplicationContext(), "播放器需要读取您的存储设备权限", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onResume() {
        super.onResume();
        // Starts playback on every resume, including the first after onCreate.
        videoView.start();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // When the detector consumes the event, the overlay hide timer is left as it is.
        if (gestureDetector.onTouchEvent(event))
            return super.onTouchEvent(event);

        // When the finger lifts and the detector did not consume the event, the overlay hides 500
        // ms later.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            overlayHider.removeMessages(0);
            overlayHider.sendEmptyMessageDelayed(0, 500);
        }
        return super.onTouchEvent(event);
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap switches between the centered and the edge-aligned layout.
            toggleFullscreen();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // x comes from the gesture's first event in view coordinates. currentX holds the current
            // event's raw screen x.
            final float x = e1.getX();
            final int currentX = (int) e2.getRawX();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            // volume control
            if (x > (screenWidth * 4.0 / 5.0) && currentX > (screenWidth * 4.0 / 5.0)) {
                adjustVolume(distanceY / screenHeight);
                // brightness control
            } else if (x < screenWidth / 5.0 && currentX < screenWidth / 5.0) {
                adjustBrightness(distanceY / screenHeight);
                // fast forward
            } else if (currentX - x > screenWidth / 3.0) {
                fastForward();
                // rewind
            } else if (x - currentX > screenWidth / 3.0) {
                rewind();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The hide timer restarts only when the tap left the controls shown.
            if (setControlsVisibility(2)) {
                resetControlsTimer();
            }
            return super.onSingleTapConfirmed(e);
        }
    }
}
