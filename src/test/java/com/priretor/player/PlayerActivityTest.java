/*
 * Robolectric tests of PlayerActivity: how it reads the intent and headers, asks for storage,
 * drives VideoView, and answers buttons, keys, touch gestures, HLS variants and track choices. The
 * platform's media pipeline never runs here, so prepare builds a Platform player and calls the
 * activity's own prepared listener with it. idle advances the main looper's clock so delayed hides
 * fire, and waitFor polls for work done off the main thread.
 */
package com.priretor.player;

import static com.priretor.yinyuetai.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.priretor.yinyuetai.R;
import com.priretor.yinyuetai.Support;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The player on Robolectric's VideoView; the test plays the platform's part, preparing a
 * MediaPlayer for the URI and handing it to the prepared callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public final Support.Served served = new Support.Served();

    /** The platform's player for a prepared stream: its size, tracks and timed text. */
    static class Platform extends MediaPlayer {
        /**
         * The fields are mutable so a test can change the reported size or tracks before firing
         * the prepared listener again.
         */
        int width = 1280, height = 720;
        TrackInfo[] tracks = new TrackInfo[0];
        ArrayList<Integer> selected = new ArrayList<Integer>();
        OnTimedTextListener timedText;

        Platform(String uri) throws Exception {
            // Registers a 7200000 ms duration with no preparation delay for this URI in
            // ShadowMediaPlayer, so setDataSource and prepare succeed without real media.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(7200000, 0));
            setDataSource(uri);
            prepare();
        }

        @Override public int getVideoWidth() { return width; }
        @Override public int getVideoHeight() { return height; }
        @Override public TrackInfo[] getTrackInfo() { return tracks; }
        /**
         * Records each selection instead of switching tracks, so a test can check the exact order
         * of choices.
         */
        @Override public void selectTrack(int index) { selected.add(index); }
        @Override public void setOnTimedTextListener(OnTimedTextListener listener) { timedText = listener; }
    }

    /**
     * Builds a TrackInfo through its private Parcel constructor, writing type, MIME type, language
     * and a boolean in that order. Type 2 is audio and gets an audio MIME type; every other type
     * gets a timed-text one.
     */
    static MediaPlayer.TrackInfo track(int type, String language) throws Exception {
        Parcel p = Parcel.obtain();
        p.writeInt(type);
        p.writeString(type == 2 ? "audio/mp4a-latm" : "text/3gpp-tt");
        p.writeString(language);
        p.writeBoolean(false);
        // Rewinds so the constructor reads from the start.
        p.setDataPosition(0);
        java.lang.reflect.Constructor<MediaPlayer.TrackInfo> c = MediaPlayer.TrackInfo.class.getDeclaredConstructor(Parcel.class);
        c.setAccessible(true);
        return c.newInstance(p);
    }

    static PlayerActivity open(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).putExtra(Intent.EXTRA_TITLE, "测试视频");
    }

    static ShadowVideoView video(PlayerActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.videoView));
    }

    /**
     * Reads a private field declared on VideoView, such as mUri or mHeaders, to see what the
     * activity handed it.
     */
    static Object field(Object target, String name) throws Exception {
        Field f = VideoView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due, such as delayed hides.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Platform prepare(PlayerActivity activity, String uri) throws Exception {
        Platform mp = new Platform(uri);
        video(activity).setDuration(7200000);
        // Fires the listener the activity set on the VideoView, as the platform would once the
        // stream is ready.
        video(activity).getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    static void touch(PlayerActivity activity, int action, float x, float y, long time) {
        // Each event goes straight to the activity's onTouchEvent, without view dispatch.
        activity.onTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    @Test
    public void opensWithHeadersPlaysAndSetsUpTheScreen() throws Exception {
        String uri = served.backend.url + "/media/qq001.mp4";
        Intent fromOtherApp = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), "video/mp4");
        // Checks that the manifest filter sends another app's VIEW of video/mp4 to PlayerActivity.
        assertEquals(PlayerActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(fromOtherApp, 0).activityInfo.name);
        PlayerActivity activity = open(view(uri).putStringArrayListExtra("header",
                new ArrayList<String>(Arrays.asList("X_Token:a:b", "broken", "Referer:http://example.test/"))));
        VideoView videoView = activity.findViewById(R.id.videoView);
        assertEquals(Uri.parse(uri), field(videoView, "mUri"));
        assertEquals(Map.of("X-Token", "a:b", "Referer", "http://example.test/"), field(videoView, "mHeaders"));

        Platform mp = prepare(activity, uri);
        assertEquals("测试视频", text(activity, R.id.titleText));
        assertTrue(videoView.isPlaying());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // 7200000 ms is 120 minutes, shown as 120:00, and also becomes the seek bar's maximum.
        assertEquals("120:00", text(activity, R.id.durationText));
        assertEquals(7200000, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());
        // Controls show on prepare and are hidden once 3000 ms pass.
        idle(3000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.controls).getVisibility());

        videoView.seekTo(90000);
        // onPause is expected to remember 90000; the seek to 0 makes the restore on the next
        // prepare visible.
        activity.onPause();
        videoView.seekTo(0);
        // A 1280x1920 video is taller than wide, so the orientation turns to portrait.
        mp.height = 1920;
        video(activity).getOnPreparedListener().onPrepared(mp);
        assertEquals(90000, videoView.getCurrentPosition());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void localFilesAskForStorageAndCloseWhenRefused() {
        PlayerActivity activity = open(view("file:///sdcard/Movies/a.mp4"));
        // A file URI is not handed to the VideoView until storage permission is granted.
        assertNull(video(activity).getVideoURIString());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with a denial must show a toast and finish the activity.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("播放器需要读取您的存储设备权限", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Uri content = Uri.parse("content://media/external/video/media/7");
        PlayerActivity shared = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, content));
        // With the permission granted, a content URI sent through EXTRA_STREAM goes to the
        // VideoView unchanged.
        assertEquals(content.toString(), video(shared).getVideoURIString());
    }

    @Test
    public void controlsPlayPauseSeekTapAndShowStatus() throws Exception {
        PlayerActivity activity = open(view(served.backend.url + "/media/qq001.mp4"));
        Platform mp = prepare(activity, served.backend.url + "/media/qq001.mp4");
        VideoView videoView = activity.findViewById(R.id.videoView);
        ImageView button = activity.findViewById(R.id.playPauseButton);
        button.performClick();
        assertFalse(videoView.isPlaying());
        // The play/pause icon switches between two drawable resources with each click.
        assertEquals(0x7f07005c, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertTrue(videoView.isPlaying());
        assertEquals(0x7f07005b, shadowOf(button.getDrawable()).getCreatedFromResId());

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // 754000 ms from the user is 754 s, that is 12 min 34 s, shown as 12:34.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 754000, true);
        waitFor(() -> text(activity, R.id.positionText).equals("12:34"));

        long t = SystemClock.uptimeMillis();
        // A single tap hides the controls after 400 ms; the next tap comes 950 ms later and still
        // acts as a single tap, showing them again.
        touch(activity, MotionEvent.ACTION_DOWN, 160, 200, t);
        touch(activity, MotionEvent.ACTION_UP, 160, 200, t + 50);
        idle(400);
        assertEquals(View.GONE, activity.findViewById(R.id.controls).getVisibility());
        touch(activity, MotionEvent.ACTION_DOWN, 160, 200, t + 1000);
        touch(activity, MotionEvent.ACTION_UP, 160, 200, t + 1050);
        idle(400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());

        // Buffering start shows a status and pauses the player; buffering end hides the status.
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertEquals("视频缓冲中...", text(activity, R.id.statusText));
        assertFalse(mp.isPlaying());
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.statusText).getVisibility());
        activity.onBufferingUpdate(mp, 40);
        assertEquals("缓冲进度:40%", text(activity, R.id.statusText));
        // Secondary progress is the percent of the duration: 7200000 / 100 * 40 is 2880000.
        assertEquals(7200000 / 100 * 40, seekBar.getSecondaryProgress());
        shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("视频播放失败", text(activity, R.id.statusText));
    }

    @Test
    public void keysCloseSkipToggleAndChangeVolume() throws Exception {
        PlayerActivity activity = open(view(served.backend.url + "/media/qq001.mp4"));
        prepare(activity, served.backend.url + "/media/qq001.mp4");
        VideoView videoView = activity.findViewById(R.id.videoView);
        // The first back press only warns with a toast; the second finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        // Each pair is a key and the result code it must finish with: up gives 100 and down gives
        // 200.
        for (int[] key : new int[][]{{KeyEvent.KEYCODE_DPAD_UP, 100}, {KeyEvent.KEYCODE_DPAD_DOWN, 200}}) {
            PlayerActivity next = open(view(served.backend.url + "/media/qq001.mp4"));
            next.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key[0]));
            assertEquals(key[1], shadowOf(next).getResultCode());
            assertTrue(next.isFinishing());
        }

        videoView.seekTo(5000);
        // A 10000 ms skip back from 5000 would go below 0, so the position stays put; forward then
        // back moves it from 5000 to 15000 to 5000.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(5000, videoView.getCurrentPosition());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(15000, videoView.getCurrentPosition());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(5000, videoView.getCurrentPosition());
        videoView.seekTo(7195000);
        // From 7195000 a skip forward would pass the 7200000 ms end, so it is ignored too.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(7195000, videoView.getCurrentPosition());
        // Center toggles between pause and play.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(videoView.isPlaying());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(videoView.isPlaying());

        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Volume keys step STREAM_MUSIC by one, from 5 to 6 and back, and show the overlay with a
        // volume icon, which is hidden again 1000 ms later.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay).getVisibility());
        assertEquals(0x7f07007e, shadowOf(((ImageView) activity.findViewById(R.id.iconView)).getDrawable()).getCreatedFromResId());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        idle(1000);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void gesturesSetVolumeBrightnessPositionAndLayout() throws Exception {
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starts from volume 8 so both the relative change and the clamp to max can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        PlayerActivity activity = open(view(served.backend.url + "/media/qq001.mp4"));
        Platform mp = prepare(activity, served.backend.url + "/media/qq001.mp4");
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        View track = activity.findViewById(R.id.track);
        View bar = activity.findViewById(R.id.barFill);
        long t = SystemClock.uptimeMillis();
        // A vertical drag at the right edge sets volume: moving up a quarter of the screen, from
        // height/2 to height/4, adds max/4; with max 15 that is 8 + 3.75, cut to 11.
        touch(activity, MotionEvent.ACTION_DOWN, width - 5, height / 2f, t - 500);
        touch(activity, MotionEvent.ACTION_MOVE, width - 5, height / 4f, t - 450);
        assertEquals((int) (8 + max / 4f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(activity, MotionEvent.ACTION_UP, width - 5, height / 4f, t - 400);
        touch(activity, MotionEvent.ACTION_DOWN, width - 5, height - 10, t);
        touch(activity, MotionEvent.ACTION_MOVE, width - 5, height / 2f, t + 50);
        // Dragging far above the screen clamps the volume at max and fills the bar to the track's
        // full width.
        touch(activity, MotionEvent.ACTION_MOVE, width - 5, -height, t + 100);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(track.getLayoutParams().width, bar.getLayoutParams().width);
        touch(activity, MotionEvent.ACTION_UP, width - 5, -height, t + 150);

        // The left edge sets brightness from 0.5: dragging down from y 10 to height/4 lowers it by
        // that distance as a fraction of height.
        touch(activity, MotionEvent.ACTION_DOWN, 5, 10, t + 1000);
        touch(activity, MotionEvent.ACTION_MOVE, 5, height / 4f, t + 1050);
        assertEquals(0.5f - (height / 4f - 10) / height, activity.getWindow().getAttributes().screenBrightness, 0.02f);
        touch(activity, MotionEvent.ACTION_MOVE, 5, 3 * height, t + 1100);
        // A drag three heights down stops at the 0.01 floor, with the bar at 1% of the track.
        assertEquals(0.01f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals(0x7f07007b, shadowOf(((ImageView) activity.findViewById(R.id.iconView)).getDrawable()).getCreatedFromResId());
        assertEquals((int) (track.getLayoutParams().width * 0.01f), bar.getLayoutParams().width);
        touch(activity, MotionEvent.ACTION_UP, 5, 3 * height, t + 1150);

        VideoView videoView = activity.findViewById(R.id.videoView);
        videoView.seekTo(60000);
        // A horizontal drag of 120 px across the middle seeks 10000 ms forward, from 60000 to
        // 70000.
        touch(activity, MotionEvent.ACTION_DOWN, width / 2f - 60, 200, t + 2000);
        touch(activity, MotionEvent.ACTION_MOVE, width / 2f + 60, 200, t + 2050);
        assertEquals(70000, videoView.getCurrentPosition());
        touch(activity, MotionEvent.ACTION_UP, width / 2f + 60, 200, t + 2100);

        assertTrue(videoView.getLayoutParams() instanceof android.widget.RelativeLayout.LayoutParams);
        // Two taps 100 ms apart count as a double tap and change the VideoView's layout to align
        // with the parent's top.
        for (long at : new long[]{t + 3000, t + 3100}) {
            touch(activity, MotionEvent.ACTION_DOWN, 160, 200, at);
            touch(activity, MotionEvent.ACTION_UP, 160, 200, at + 30);
        }
        assertTrue(((android.widget.RelativeLayout.LayoutParams) videoView.getLayoutParams()).getRule(android.widget.RelativeLayout.ALIGN_PARENT_TOP) != 0);

        // Direct calls beyond the range are clamped: brightness to 1, volume to 0 with an empty
        // bar.
        activity.adjustBrightness(5f);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        activity.adjustVolume(-5f);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, bar.getLayoutParams().width);

        // When playback completes the activity finishes with result 200.
        shadowOf(mp).invokeCompletionListener();
        assertEquals(200, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hlsVariantsAreListedAndSwitchedAtTheSamePosition() throws Exception {
        String uri = served.backend.url + "/hls/hk006/index.m3u8";
        // The header must reach the backend on the playlist request too, checked through
        // lastHeaders.
        PlayerActivity activity = open(view(uri).putStringArrayListExtra("header", new ArrayList<String>(Arrays.asList("X_Token:t1"))));
        prepare(activity, uri);
        View button = activity.findViewById(R.id.variantButton);
        // The variant button appears only after the master playlist has been fetched and parsed
        // off the main thread.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("t1", served.backend.lastHeaders.get("X-Token"));
        VideoView videoView = activity.findViewById(R.id.videoView);
        videoView.seekTo(42000);
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Items read resolution then bandwidth; choosing the second switches to its resolved URL
        // and keeps the 42000 ms position.
        assertEquals("640x360 640kbps", dialog.getListView().getItemAtPosition(0));
        assertEquals("1280x720 2560kbps", dialog.getListView().getItemAtPosition(1));
        shadowOf(dialog.getListView()).performItemClick(1);
        assertEquals(Uri.parse(served.backend.url + "/hls/hk006/high/index.m3u8"), field(videoView, "mUri"));
        assertEquals(42000, videoView.getCurrentPosition());
    }

    @Test
    public void audioAndSubtitleTracksAreChosenAndTimedTextShown() throws Exception {
        String uri = served.backend.url + "/media/qq001.mp4";
        PlayerActivity activity = open(view(uri));
        Platform mp = new Platform(uri);
        // Indices 0 to 4: a video track, two audio tracks and two timed-text tracks, Chinese
        // before English.
        mp.tracks = new MediaPlayer.TrackInfo[]{track(1, "und"), track(2, "chi"), track(2, "eng"), track(3, "chi"), track(3, "eng")};
        video(activity).getOnPreparedListener().onPrepared(mp);
        // On prepare the first audio track (1) and the first subtitle track (3) are selected.
        assertEquals(Arrays.asList(1, 3), mp.selected);
        activity.findViewById(R.id.audioButton).performClick();
        AlertDialog audio = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dialog items count from 1 within their kind and show the language, so item 1 is the
        // second audio track, index 2.
        assertEquals("音轨2:eng", audio.getListView().getItemAtPosition(1));
        shadowOf(audio.getListView()).performItemClick(1);
        activity.findViewById(R.id.subtitleButton).performClick();
        AlertDialog subtitles = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("字幕2:eng", subtitles.getListView().getItemAtPosition(1));
        shadowOf(subtitles.getListView()).performItemClick(1);
        // Choosing the second item in each dialog selects index 2 then index 4, after the two
        // selections made on prepare.
        assertEquals(Arrays.asList(1, 3, 2, 4), mp.selected);
        mp.timedText.onTimedText(mp, TimedText.class.getConstructor(String.class, Rect.class).newInstance("你好", null));
        // Timed text from the player's listener is shown in the subtitle view.
        assertEquals("你好", text(activity, R.id.subtitleText));

        PlayerActivity single = open(view(uri));
        video(single).getOnPreparedListener().onPrepared(new Platform(uri));
        // With no tracks there is nothing to choose, so the audio button is hidden.
        assertEquals(View.GONE, single.findViewById(R.id.audioButton).getVisibility());
    }
}
