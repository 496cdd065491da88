/*
 * Robolectric tests that drive the audio player screen against the real audio service, checking
 * playback, playlist moves, notifications, saved settings, media buttons and lyrics. setUp clears
 * the static playlist state in MediaActions, fills the Music folder and the stub media library
 * with three tracks and two lyric files, and builds the service so that bindService hands every
 * binder request this one binder. The test and the activity therefore share one service instance,
 * and tests read its state through the binder or by reflection. Each test opens the player from a
 * local-music row or an intent, then waits until the binder reports playing. playFor advances the
 * main looper's clock, and tearDown destroys the activity before the service.
 */
package com.priretor.yinyuetai;

import static com.priretor.yinyuetai.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.priretor.yinyuetai.activity.AudioDownloadActivity;
import com.priretor.yinyuetai.activity.AudioPlayerActivity;
import com.priretor.yinyuetai.activity.VideoActivity;
import com.priretor.yinyuetai.libs.AudioService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import app.media.MediaActions;
import stubs.MediaLibrary;

/**
 * AudioPlayerActivity bound to the real AudioService and its binder; MediaPlayer is Robolectric's,
 * told about each data source.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Lyric text with title and artist tags and timed lines at 1.00 s, 3.50 s, 6.00 s with 12.00 s
     * on one line, and 9.20 s; the lyric tests count on these marks, for example at 3.7 s the
     * first line is previous, the second current and the third next.
     */
    static final String LYRIC = "[ti:晴天]\n[ar:周杰伦]\n[00:01.00]故事的小黄花\n[00:03.50]从出生那年就飘着\n[00:06.00][00:12.00]童年的荡秋千\n[00:09.20]随记忆一直晃到现在\n";
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Support.Served served = new Support.Served();
    private File music;
    private ServiceController<AudioService> serviceController;
    /**
     * The same binder the activity receives, so assertions on isPlaying and getPosition see the
     * activity's playback.
     */
    private AudioService.AudioBinder binder;
    /**
     * Kept so tearDown can destroy whichever player a test opened; it stays null when none was.
     */
    private ActivityController<AudioPlayerActivity> player;

    @Before
    public void setUp() throws Exception {
        // MediaActions holds the playlist and index in static fields, so they must be reset or one
        // test's list and index carry into the next.
        MediaActions.playlist = null;
        MediaActions.playIndex = 0;
        // Registers the stub provider under the "media" authority so MediaStore audio queries land
        // in MediaLibrary.
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        Support.phoneStorage();
        music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        // The tests treat local-music rows 0, 1 and 2 as these three tracks in descending
        // modification time, for example minute 3 gives the newest time and row 0.
        track("晴天.mp3", "周杰伦", 3);
        track("Hello.mp3", "Adele", 2);
        track("NoLyric.mp3", "Nobody", 1);
        // Only this track gets timed lines; Hello's file has tags alone and NoLyric has none,
        // which gives the no-lyric cases.
        Files.writeString(new File(music, "晴天.lrc").toPath(), LYRIC);
        Files.writeString(new File(music, "Hello.lrc").toPath(), "[ti:Hello]\n[ar:Adele]\n");
        serviceController = Robolectric.buildService(AudioService.class).create();
        // onBind is called directly so the test holds the binder without going through an
        // activity.
        binder = (AudioService.AudioBinder) serviceController.get().onBind(new Intent());
        // Makes any bindService for AudioService return this binder instead of creating a second
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    @After
    public void tearDown() throws Exception {
        if (player != null) {
            // The activity goes first so it unbinds and stops polling before the service is torn
            // down.
            player.destroy();
        }
        // The sleep and the always-true waitFor give pending background work time to settle before
        // the service is destroyed.
        Thread.sleep(200);
        waitFor(() -> true);
        serviceController.destroy();
    }

    /**
     * Creates an empty audio file, registers it in the stub library with a 60000 ms duration, and
     * tells the shadow MediaPlayer about its path.
     */
    private File track(String name, String artist, int minute) throws Exception {
        File file = new File(music, name);
        file.createNewFile();
        // Last-modified is a fixed base plus whole minutes, for example minute 3 gives
        // 1600000180000, which fixes the rows' order without depending on the real clock.
        file.setLastModified(1600000000000L + minute * 60000L);
        MediaLibrary.add(app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, artist, 60000);
        // Without media info for this exact path-as-Uri source the shadow player would reject it;
        // MediaInfo(60000, 0) gives a one-minute track that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file.getPath())), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return file;
    }

    /** Opens the player from local music's row, as the app does. */
    private AudioPlayerActivity openFromLocalMusic(int row) {
        AudioDownloadActivity local = Robolectric.setupActivity(AudioDownloadActivity.class);
        // Clicks the row with a null view, passing the row as both position and id, as the list's
        // own click would.
        local.listView.performItemClick(null, row, row);
        return open(shadowOf(local).getNextStartedActivity());
    }

    private AudioPlayerActivity open(Intent intent) {
        // setup runs create, start and resume, so binding and playback start before the wait.
        player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        // Tests begin only once the service reports playing, so position and title checks are not
        // racing the start.
        waitFor(binder::isPlaying);
        return player.get();
    }

    private static String text(AudioPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Moves the clock on, then waits for the player screen's and the service's polls. */
    private static void playFor(long ms) {
        // Advancing the main looper's fake clock runs every delayed post due within ms, which is
        // what moves the shadow player's position and fires the UI and service timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // A further 700 ms of wall time lets work off the main looper catch up before the test
        // checks the result.
        long end = System.currentTimeMillis() + 700;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private MediaPlayer mediaPlayer() throws Exception {
        // Reads the service's private player field to reach its shadow and check the data source
        // that was set.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(serviceController.get());
    }

    private SharedPreferences config() {
        // The app's preferences file; the tests check its "position", "playing" and "loop" keys.
        return app.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    @Test
    public void playsALocalPlaylistWithItsControls() throws Exception {
        // Row 1 is Hello, so the player must start at playlist index 1 rather than the first song.
        AudioPlayerActivity activity = openFromLocalMusic(1);
        assertEquals(1, MediaActions.playIndex);
        assertEquals("歌曲:Hello", text(activity, R.id.audio_title));
        assertEquals("演唱:Adele", text(activity, R.id.audio_artists));
        assertEquals(Uri.parse(new File(music, "Hello.mp3").getPath()), shadowOf(mediaPlayer()).getSourceUri());
        // 5000 ms on the clock shows as 00:05, and the 60000 ms duration as 01:00 and as the seek
        // bar's maximum.
        playFor(5000);
        waitFor(() -> text(activity, R.id.txt_current).equals("00:05"));
        assertEquals("01:00", text(activity, R.id.txt_total));
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        assertEquals(60000, seekBar.getMax());
        // Calls the listener directly with fromUser true and progress 30000, so the service should
        // seek to 30 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        waitFor(() -> true);
        assertEquals(30, binder.getPosition() / 1000);

        ImageButton playPause = activity.findViewById(R.id.play_pause);
        // One click pauses and swaps the icon to the play drawable; a second resumes.
        playPause.performClick();
        assertFalse(binder.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(binder.isPlaying());

        // Next moves from index 1 to 2; at the last index a further next only shows the last-song
        // toast.
        activity.findViewById(R.id.next).performClick();
        waitFor(binder::isPlaying);
        assertEquals(2, MediaActions.playIndex);
        activity.findViewById(R.id.next).performClick();
        assertEquals("已是最后一首", ShadowToast.getTextOfLatestToast());
        // Three previous clicks go 2 to 1 to 0, and the third, at index 0, only shows the
        // first-song toast, leaving the first track loaded.
        activity.findViewById(R.id.previous).performClick();
        activity.findViewById(R.id.previous).performClick();
        activity.findViewById(R.id.previous).performClick();
        assertEquals("已是第一首", ShadowToast.getTextOfLatestToast());
        waitFor(() -> text(activity, R.id.audio_title).equals("歌曲:晴天"));
        assertEquals(Uri.parse(new File(music, "晴天.mp3").getPath()), shadowOf(mediaPlayer()).getSourceUri());
    }

    @Test
    public void playsAVideoItemFromItsStreamUrl() throws Exception {
        // Registered before the video list opens so the shadow player accepts the stream address
        // when the service sets it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(served.backend.url + "/media/qq002.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoActivity videos = VideoActivityTest.open();
        // A long press on row 1 followed by context item 2 starts the player for that video's
        // stream.
        videos.listView.getOnItemLongClickListener().onItemLongClick(videos.listView, null, 1, 1);
        videos.onContextItemSelected(new RoboMenuItem(2));
        AudioPlayerActivity activity = open(shadowOf(videos).getNextStartedActivity());
        assertEquals(DataSource.toDataSource(served.backend.url + "/media/qq002.mp4"), shadowOf(mediaPlayer()).getDataSource());
        assertEquals("歌曲:稻香", text(activity, R.id.audio_title));
        assertEquals("来源:qq", text(activity, R.id.audio_album));

        // Picking the first search result should show its first line once playback passes 1.00 s.
        shadowOf(activity).clickMenuItem(R.id.search_lrc);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        playFor(1500);
        waitFor(() -> text(activity, R.id.lrc_now).equals("故事的小黄花"));
        // For a video item the chosen lyric is kept in memory only, so no lyric file appears in
        // the Music folder.
        assertFalse(new File(music, "稻香.lrc").exists());
    }

    @Test
    public void theServiceNotifiesAdvancesLoopsSavesAndResumes() throws Exception {
        openFromLocalMusic(2);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification with id 0, titled as artist, dash, title.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("audio_notify_channel", notification.getChannelId());
        assertEquals("Nobody - NoLyric", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification reopens the player with SINGLE_TOP, so an existing player
        // screen is reused.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AudioPlayerActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        playFor(10000);
        // After 10 s the notification text reads position over duration, and the service has saved
        // about 10000 ms and index 2.
        waitFor(() -> "00:10 / 01:00".equals(shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEXT)));
        waitFor(() -> config().getInt("position", 0) / 1000 == 10);
        assertEquals(2, config().getInt("playing", -1));

        // replay resumes from the saved 10 s instead of restarting the track.
        binder.replay();
        waitFor(binder::isPlaying);
        assertEquals(10, binder.getPosition() / 1000);

        // 50 s more reaches the 60 s end; at the last index playback wraps to index 0 and starts
        // near zero, unlike the next button, which stops with a toast.
        playFor(50000);
        waitFor(() -> MediaActions.playIndex == 0 && binder.isPlaying());
        assertTrue(binder.getPosition() < 1000);
        assertEquals("周杰伦 - 晴天", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));

        // With single-track loop on, a full 60 s track restarts at index 0 instead of advancing,
        // and turning it off writes false.
        shadowOf(player.get()).clickMenuItem(R.id.audio_loop);
        assertEquals("已开启单曲循环", ShadowToast.getTextOfLatestToast());
        assertTrue(config().getBoolean("loop", false));
        playFor(60000);
        waitFor(binder::isPlaying);
        assertEquals(0, MediaActions.playIndex);
        shadowOf(player.get()).clickMenuItem(R.id.audio_loop);
        assertEquals("已关闭单曲循环", ShadowToast.getTextOfLatestToast());
        assertFalse(config().getBoolean("loop", true));
    }

    @Test
    public void focusAndMediaButtonsControlPlayback() throws Exception {
        openFromLocalMusic(0);
        // Takes the listener from the last focus request, so loss should pause and gain resume
        // playback.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(binder.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(binder.isPlaying());

        // Reflection reaches the session's private callback stub so buttons arrive through the
        // framework path, as a system media-button event would.
        Field sessionField = AudioService.class.getDeclaredField("mediaSession");
        sessionField.setAccessible(true);
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(sessionField.get(serviceController.get()));
        // Parameters are caller package, pid, uid, the button intent, a sequence number and a
        // result receiver.
        Method press = stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class);
        // Each key is sent as down then up: from index 0, next, next and previous end at 1, and
        // the headset hook then pauses.
        for (int code : new int[]{KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_HEADSETHOOK}) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                press.invoke(stub, "android", 0, 1000, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)), 0, null);
                waitFor(() -> true);
            }
            waitFor(() -> true);
        }
        assertEquals(1, MediaActions.playIndex);
        assertFalse(binder.isPlaying());
    }

    @Test
    public void theServiceStopsAtTheEndsOfTheListAndOnAnEmptyOne() {
        openFromLocalMusic(2);
        // Starting at the last index, playNext only shows the last-song toast.
        binder.playNext();
        assertEquals("已是最后一首", ShadowToast.getTextOfLatestToast());
        // The index is forced to 0 so playPrevious hits the first-song boundary.
        MediaActions.playIndex = 0;
        binder.playPrevious();
        assertEquals("已是第一首", ShadowToast.getTextOfLatestToast());
        binder.pause();
        // With an empty list and a stale index of 2, play resets the index to 0 and leaves no
        // notification.
        MediaActions.playlist.clear();
        MediaActions.playIndex = 2;
        serviceController.get().play();
        assertEquals(0, MediaActions.playIndex);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void withoutAnIdOrPlaylistTheMusicFolderPlaysAtTheSavedIndex() {
        config().edit().putInt("playing", 1).apply();
        // An intent with no extras makes the player load the whole Music folder, three tracks, and
        // start at the saved index 1.
        AudioPlayerActivity activity = open(new Intent(app, AudioPlayerActivity.class));
        assertEquals(3, MediaActions.playlist.size());
        assertEquals(1, MediaActions.playIndex);
        assertEquals("歌曲:Hello", text(activity, R.id.audio_title));
    }

    @Test
    public void aShrunkMusicFolderStartsAtItsFirstSongAndAnEmptyOneClosesThePlayer() {
        // A saved index of 5 is past the three-song list, so playback falls back to index 0.
        config().edit().putInt("playing", 5).apply();
        AudioPlayerActivity activity = open(new Intent(app, AudioPlayerActivity.class));
        assertEquals(0, MediaActions.playIndex);
        assertEquals("歌曲:晴天", text(activity, R.id.audio_title));
        player.destroy();
        // Clearing the static playlist and every library row leaves nothing to play; create alone
        // should finish the activity with the no-local-music toast.
        MediaActions.playlist = null;
        app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        player = Robolectric.buildActivity(AudioPlayerActivity.class, new Intent(app, AudioPlayerActivity.class)).create();
        assertTrue(player.get().isFinishing());
        assertEquals("暂无本地音乐", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localLyricsFollowPlaybackAndAreAdjustedAndDeleted() throws Exception {
        AudioPlayerActivity activity = openFromLocalMusic(0);
        playFor(3700);
        waitFor(() -> text(activity, R.id.lrc_previous).equals("故事的小黄花"));
        assertEquals("从出生那年就飘着", text(activity, R.id.lrc_now));
        assertEquals("童年的荡秋千", text(activity, R.id.lrc_next));

        activity.findViewById(R.id.lrc_now).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long press opens an offset dialog that starts at 0; saving an empty value shows a
        // prompt toast and keeps the dialog open.
        assertEquals("0", ((EditText) dialog.findViewById(R.id.offset)).getText().toString());
        ((EditText) dialog.findViewById(R.id.offset)).setText("");
        dialog.findViewById(R.id.save).performClick();
        assertEquals("请输入偏移(毫秒)", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.offset)).setText("1000");
        dialog.findViewById(R.id.save).performClick();
        // The offset is written as a new first line ahead of the existing tags in the song's lyric
        // file.
        assertTrue(Files.readString(new File(music, "晴天.lrc").toPath()).startsWith("[offset:1000]\n[ti:晴天]"));
        playFor(100);
        // With the 1000 ms offset, at about 3.8 s the current line is back to the first one.
        waitFor(() -> text(activity, R.id.lrc_now).equals("故事的小黄花"));

        activity.findViewById(R.id.lrc_now).performLongClick();
        // Delete removes the lyric file beside the song and confirms with a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertFalse(new File(music, "晴天.lrc").exists());
        assertEquals("已删除本地歌词文件", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.next).performClick();
        waitFor(() -> text(activity, R.id.audio_title).equals("歌曲:Hello"));
        playFor(1000);
        // Hello's lyric has no timed lines, so the current-line view shows the no-lyric text.
        waitFor(() -> text(activity, R.id.lrc_now).equals("暂无歌词"));
        new File(music, "Hello.lrc").delete();
        // With the file gone and all-files access denied, saving shows a permission dialog instead
        // of writing.
        Support.denyAllFilesAccess();
        activity.findViewById(R.id.lrc_now).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        assertEquals("权限申请", Support.title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void searchedLyricsAreSavedForLocalTracksAndKeptInMemoryForVideos() throws Exception {
        AudioPlayerActivity activity = openFromLocalMusic(2);
        shadowOf(activity).clickMenuItem(R.id.search_lrc);
        // Searching for the NoLyric track finds no match and only shows a not-found toast.
        waitFor(() -> "未找到相关歌词".equals(ShadowToast.getTextOfLatestToast()));

        new File(music, "晴天.lrc").delete();
        activity.findViewById(R.id.previous).performClick();
        activity.findViewById(R.id.previous).performClick();
        waitFor(() -> text(activity, R.id.audio_title).equals("歌曲:晴天"));
        shadowOf(activity).clickMenuItem(R.id.search_lrc);
        // The chooser appears only after results load; each item lists the artists and a bracketed
        // duration.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("周杰伦[00:12]", chooser.getListView().getItemAtPosition(0));
        assertEquals("周杰伦;五月天[00:08]", chooser.getListView().getItemAtPosition(1));
        shadowOf(chooser.getListView()).performItemClick(1);
        // Choosing item 1 writes a lyric file beside the local song, and its lines then follow
        // playback.
        waitFor(() -> new File(music, "晴天.lrc").exists());
        playFor(5500);
        waitFor(() -> text(activity, R.id.lrc_now).equals("我试过握着你手"));
    }

    @Test
    public void lyricsOfASongThatIsNoMp3StandBesideItAndLeaveItWhole() throws Exception {
        // Minute 4 makes this the newest track, so row 0 opens it; the file gets real content so
        // any change to the audio would show.
        File song = track("Rolling.m4a", "Adele", 4);
        Files.writeString(song.toPath(), "m4a audio");
        File lyric = new File(music, "Rolling.lrc");
        AudioPlayerActivity activity = openFromLocalMusic(0);
        shadowOf(activity).clickMenuItem(R.id.search_lrc);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // A searched lyric for an m4a song is saved as a same-named .lrc file beside it.
        waitFor(lyric::exists);
        activity.findViewById(R.id.lrc_now).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.offset)).setText("300");
        dialog.findViewById(R.id.save).performClick();
        assertTrue(Files.readString(lyric.toPath()).contains("[offset:300]"));
        activity.findViewById(R.id.lrc_now).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertFalse(lyric.exists());
        // Saving an offset and deleting the lyric touch only the .lrc file, and the audio bytes
        // stay unchanged.
        assertEquals("m4a audio", Files.readString(song.toPath()));
    }

    @Test
    public void desktopLyricsShowTheCurrentLineUntilRemoved() throws Exception {
        AudioPlayerActivity activity = openFromLocalMusic(0);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        shadowOf(activity).clickMenuItem(R.id.desk_lrc);
        assertEquals("已开启歌词悬浮显示", ShadowToast.getTextOfLatestToast());
        // The overlay is the last view added to the window manager.
        TextView overlay = (TextView) windows.getViews().get(windows.getViews().size() - 1);
        playFor(1500);
        waitFor(() -> overlay.getText().toString().equals("故事的小黄花"));
        // The real sleep lets overlay updates still in flight finish before the overlay is
        // removed.
        Thread.sleep(600);
        shadowOf(activity).clickMenuItem(R.id.desk_lrc);
        waitFor(() -> true);
        assertEquals("已关闭歌词悬浮显示", ShadowToast.getTextOfLatestToast());
        // The second menu toggle removes the overlay view and shows the closed toast.
        assertFalse(windows.getViews().contains(overlay));

        shadowOf(activity).clickMenuItem(R.id.desk_lrc);
        View again = windows.getViews().get(windows.getViews().size() - 1);
        // A long press on the overlay also removes it, with the same closed toast.
        again.performLongClick();
        assertFalse(windows.getViews().contains(again));
        assertEquals("已关闭歌词悬浮显示", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitStopsEverythingAndLocalMusicOpens() {
        AudioPlayerActivity activity = openFromLocalMusic(0);
        // The local menu item opens the local music list.
        shadowOf(activity).clickMenuItem(R.id.local);
        assertEquals(AudioDownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Exit stops playback, clears every notification, stops the service and finishes the
        // player.
        shadowOf(activity).clickMenuItem(R.id.audio_exit);
        assertFalse(binder.isPlaying());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(AudioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
