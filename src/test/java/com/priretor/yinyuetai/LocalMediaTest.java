/*
 * Covers the local music and local video screens, which list files registered in the MediaLibrary
 * provider newest first, 20 to a page, and search, scan, play, share and delete them while keeping
 * MediaActions' static playlist and playIndex in step. setUp resets that static state and fills
 * storage with 23 tracks and 22 videos whose modification times step by one minute, so every
 * position in the lists is predictable. The final tests check duration formatting and how
 * removeFromPlaylist moves playIndex when tracks before, after or at it go away.
 */
package com.priretor.yinyuetai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;


import com.priretor.player.PlayerActivity;
import com.priretor.yinyuetai.activity.AudioDownloadActivity;
import com.priretor.yinyuetai.activity.AudioPlayerActivity;
import com.priretor.yinyuetai.activity.VideoDownloadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.media.MediaActions;
import app.media.MediaItem;
import app.media.MusicItem;
import app.media.VideoItem;
import stubs.MediaLibrary;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    private File music;
    private File movies;

    @Before
    public void setUp() throws Exception {
        // Routes MediaStore queries with authority "media" to MediaLibrary; phoneStorage runs
        // before the folders below are resolved, so they sit under the added sdcard directory.
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        Support.phoneStorage();
        // The playlist state is static and would otherwise carry over from an earlier test.
        MediaActions.playlist = null;
        MediaActions.currentSource = "";
        music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
        music.mkdirs();
        movies.mkdirs();
        // 23 tracks: the even numbers (11 of them, 2 to 22) are by 王菲 and the 12 odd ones by
        // Adele, which is why the 王菲 search below finds 11.
        for (int i = 1; i <= 23; i++) {
            add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(music, String.format("track%02d.mp3", i)), i % 2 == 0 ? "王菲" : "Adele", i);
        }
        // The .lrc beside track23 must be deleted along with it; neither it nor notes.txt is
        // scanned, so the scan reports exactly the 23 mp3 paths.
        new File(music, "track23.lrc").createNewFile();
        new File(music, "notes.txt").createNewFile();
        // 19 plain "Singer-SongNN" videos with no artist, then three name cases: a name with two
        // dashes and a stored artist, one with no stored artist, and one with no dash at all; 22
        // videos in total.
        for (int i = 1; i <= 19; i++) {
            add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(movies, String.format("Singer-Song%02d.mp4", i)), "", i);
        }
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(movies, "A-B-C.mp4"), "Various", 20);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(movies, "Beyond-海阔天空.mp4"), "", 21);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(movies, "NoDash.mp4"), "Unknown", 22);
    }

    /** A file modified at the given minute, so the newest is the highest number. */
    private static void add(Uri collection, File file, String artist, int minute) throws Exception {
        file.createNewFile();
        // Each minute adds 60000 ms to the same base time, and the registered duration is minute *
        // 1000 ms, so track23 is newest and shows "00:23".
        file.setLastModified(1600000000000L + minute * 60000L);
        MediaLibrary.add(RuntimeEnvironment.getApplication(), collection, file, artist, minute * 1000);
    }

    private static String subtitle(androidx.appcompat.widget.Toolbar toolbar) {
        return String.valueOf(toolbar.getSubtitle());
    }

    private static MusicItem track(AudioDownloadActivity activity, int i) {
        return (MusicItem) activity.audioList.get(i);
    }

    private static VideoItem video(VideoDownloadActivity activity, int i) {
        return (VideoItem) activity.videos.get(i);
    }


    @Test
    public void localMusicPagesSearchesAndScans() {
        AudioDownloadActivity activity = Robolectric.setupActivity(AudioDownloadActivity.class);
        assertEquals("本地音乐", String.valueOf(activity.getSupportActionBar().getTitle()));
        // 23 tracks make two pages: page 1 holds track23 down to track04, page 2 the last three; a
        // left D-pad key pages back.
        assertEquals("第1/2页", subtitle(activity.toolbar));
        assertEquals(20, activity.audioList.size());
        assertEquals("track23", track(activity, 0).getTitle());
        assertEquals("00:23", track(activity, 0).getDuration());
        VideoActivityTest.swipe(activity.listView, 300, 50);
        assertEquals("第2/2页", subtitle(activity.toolbar));
        assertEquals(Arrays.asList("track03", "track02", "track01"),
                Arrays.asList(track(activity, 0).getTitle(), track(activity, 1).getTitle(), track(activity, 2).getTitle()));
        activity.listView.requestFocus();
        activity.listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("第1/2页", subtitle(activity.toolbar));

        // Page is set to 2 before searching to show that a search restarts at page 1; with no
        // matches the subtitle reads page 1 of 0.
        activity.page = 2;
        activity.keywordEdit.setText("王菲");
        shadowOf(activity).clickMenuItem(R.id.search);
        assertEquals("第1/1页", subtitle(activity.toolbar));
        assertEquals(11, activity.audioList.size());
        activity.keywordEdit.setText("track05");
        shadowOf(activity).clickMenuItem(R.id.search);
        assertEquals(1, activity.audioList.size());
        activity.keywordEdit.setText("nothing");
        shadowOf(activity).clickMenuItem(R.id.search);
        assertEquals("第1/0页", subtitle(activity.toolbar));
        assertEquals(0, activity.audioList.size());

        shadowOf(activity).clickMenuItem(R.id.scan);
        assertEquals(23, ShadowMediaScannerConnection.getSavedPaths().size());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(music, "track07.mp3").getPath()));
    }

    @Test
    public void playsSharesAndDeletesLocalMusic() {
        AudioDownloadActivity activity = Robolectric.setupActivity(AudioDownloadActivity.class);
        // Clicking row 2 starts the audio player with that track's vid as "id" and loads all 23
        // tracks as the playlist, not just the 20 shown.
        activity.listView.performItemClick(null, 2, 2);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(track(activity, 2).getVid(), play.getStringExtra("id"));
        assertEquals(23, MediaActions.playlist.size());

        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 0, 0);
        // Share (item 2) wraps a VIEW intent in a chooser: a FileProvider content URI under the
        // "music" path, type audio/mp3 and a read grant.
        activity.onContextItemSelected(new RoboMenuItem(2));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.priretor.yinyuetai.file_provider/music/track23.mp3", view.getDataString());
        assertEquals("audio/mp3", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // playIndex 5 lies after the deleted row 0 (track23), so deletion shifts it to 4; the
        // file, its .lrc, the list row, the playlist entry and the provider row all go, leaving
        // 22.
        MediaActions.playIndex = 5;
        activity.onContextItemSelected(new RoboMenuItem(3));
        Support.confirm();
        assertFalse(new File(music, "track23.mp3").exists());
        assertFalse(new File(music, "track23.lrc").exists());
        assertEquals("track22", track(activity, 0).getTitle());
        assertEquals(22, MediaActions.playlist.size());
        assertEquals(4, MediaActions.playIndex);
        Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(22, rows.getCount());
        rows.close();

        // With track22's file already removed and all-files access denied, confirming the delete
        // leads to the "权限申请" permission dialog and the row stays in the list.
        new File(music, "track22.mp3").delete();
        Support.denyAllFilesAccess();
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 0, 0);
        activity.onContextItemSelected(new RoboMenuItem(3));
        Support.confirm();
        assertEquals("权限申请", Support.title(ShadowDialog.getLatestDialog()));
        assertEquals("track22", track(activity, 0).getTitle());
    }

    @Test
    public void localVideosListSplitScanPlayDeleteAndConvert() {
        VideoDownloadActivity activity = Robolectric.setupActivity(VideoDownloadActivity.class);
        assertEquals("本地视频", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertEquals("第1/2页", subtitle(activity.toolbar));
        // Newest first: NoDash (22), Beyond-海阔天空 (21), A-B-C (20). An empty artist is taken from
        // the text before the first dash and the rest becomes the title; a stored artist is kept
        // and the title is the whole name.
        assertEquals("NoDash", video(activity, 0).getTitle());
        assertEquals("Unknown", video(activity, 0).getArtists());
        assertEquals("海阔天空", video(activity, 1).getTitle());
        assertEquals("Beyond", video(activity, 1).getArtists());
        assertEquals("A-B-C", video(activity, 2).getTitle());
        assertEquals("Various", video(activity, 2).getArtists());
        shadowOf(activity).clickMenuItem(R.id.scan);
        assertEquals(22, ShadowMediaScannerConnection.getSavedPaths().size());

        activity.listView.performItemClick(null, 19, 19);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("file://" + new File(movies, "Singer-Song03.mp4").getPath(), play.getDataString());
        assertEquals("Song03", play.getStringExtra(Intent.EXTRA_TITLE));
        // Result code 200 moves to the next older video, crossing onto page 2 (Song02, then
        // Song01); 100 steps back to Song02.
        shadowOf(activity).receiveResult(play, 200, null);
        assertEquals("第2/2页", subtitle(activity.toolbar));
        assertEquals("file://" + new File(movies, "Singer-Song02.mp4").getPath(), shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).receiveResult(play, 200, null);
        assertEquals("file://" + new File(movies, "Singer-Song01.mp4").getPath(), shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).receiveResult(play, 100, null);
        assertEquals("file://" + new File(movies, "Singer-Song02.mp4").getPath(), shadowOf(activity).getNextStartedActivity().getDataString());

        // "Song0" matches Song01 to Song09; row 0 is the newest, Song09, and deleting it (item 4)
        // leaves 8.
        activity.keywordInput.setText("Song0");
        shadowOf(activity).clickMenuItem(R.id.search);
        assertEquals(9, activity.videos.size());
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 0, 0);
        activity.onContextItemSelected(new RoboMenuItem(4));
        Support.confirm();
        assertFalse(new File(movies, "Singer-Song09.mp4").exists());
        assertEquals(8, activity.videos.size());

        // With no FFmpeg installed, convert (item 3) first shows the "转码提示" prompt.
        activity.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("转码提示", Support.title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void formatsDurationsInMinutesAndSeconds() {
        // Durations truncate to whole seconds (999 ms gives 00:00) and minutes never roll into
        // hours: 4,500,000 ms is 75 minutes, "75:00".
        assertEquals("00:00", MediaActions.formatDuration(999));
        assertEquals("01:05", MediaActions.formatDuration(65000));
        assertEquals("75:00", MediaActions.formatDuration(4500000));
    }

    @Test
    public void removingFromThePlaylistKeepsTheIndexOnTheSameTrack() {
        AudioDownloadActivity activity = Robolectric.setupActivity(AudioDownloadActivity.class);
        MediaActions actions = new MediaActions(activity);
        // Four tracks A, B, C, D with playIndex 2 on C. Removing D (after it) keeps 2; removing A
        // (before it) gives 1, still on C; removing C itself leaves [B] at index 0 and restarts
        // the player on B. A source other than currentSource leaves the playlist alone.
        ArrayList<MediaItem> list = new ArrayList<MediaItem>(activity.audioList.subList(0, 4));
        MediaActions.playlist = new ArrayList<MediaItem>(list);
        MediaActions.currentSource = "audio_download";
        MediaActions.playIndex = 2;
        actions.removeFromPlaylist(list.get(3), "audio_download");
        assertEquals(2, MediaActions.playIndex);
        actions.removeFromPlaylist(list.get(0), "audio_download");
        assertEquals(1, MediaActions.playIndex);
        actions.removeFromPlaylist(list.get(2), "audio_download");
        assertEquals(1, MediaActions.playlist.size());
        assertEquals(0, MediaActions.playIndex);
        assertEquals(list.get(1).getVid(), shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
        actions.removeFromPlaylist(list.get(1), "video_collect");
        assertEquals(1, MediaActions.playlist.size());
    }
}
