/*
 * Checks the collection and history screens, which page their database rows 20 at a time, search,
 * remove, clear and play them, and the DatabaseHelper query helpers beneath them. Each test opens
 * the online list through VideoActivityTest.open; save copies its first page through addToCollect
 * or addToHistory and adds a title with an apostrophe, so inserts and searches must survive a
 * quote inside SQL text. The last test covers a vid the backend does not know.
 */
package com.priretor.yinyuetai;

import static com.priretor.yinyuetai.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import com.priretor.yinyuetai.activity.AudioPlayerActivity;
import com.priretor.yinyuetai.activity.VideoActivity;
import com.priretor.yinyuetai.activity.VideoCollectActivity;
import com.priretor.yinyuetai.activity.VideoHistoryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import app.media.DatabaseHelper;
import app.media.MediaActions;
import app.media.VideoItem;

/**
 * The collection and history screens over their tables, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedVideosTest {
    @Rule
    public final Support.Served served = new Support.Served();
    private VideoActivity online;

    @Before
    public void setUp() throws Exception {
        // The online screen is reopened for every test; its loaded first page is what save stores.
        online = VideoActivityTest.open();
    }

    /** Saves the first page of online videos, oldest first, plus one title with a quote. */
    private void save(boolean collect) {
        MediaActions actions = new MediaActions(online);
        ArrayList<Object> items = new ArrayList<Object>(online.videos);
        VideoItem quoted = new VideoItem();
        quoted.setVid("q1");
        quoted.setSource("qq");
        quoted.setTitle("Don't Stop Me Now");
        quoted.setArtists("Queen");
        quoted.setThumb("");
        // Added last, so the quoted title is the newest row and shows first.
        items.add(quoted);
        for (Object item : items) {
            if (collect) {
                actions.addToCollect((VideoItem) item);
            } else {
                actions.addToHistory((VideoItem) item);
            }
        }
    }

    private static VideoItem row(ArrayList list, int i) {
        return (VideoItem) list.get(i);
    }


    @Test
    public void collectionPagesSearchesRemovesAndClears() {
        save(true);
        shadowOf(online).clickMenuItem(R.id.collect);
        assertEquals(VideoCollectActivity.class.getName(), shadowOf(online).getNextStartedActivity().getComponent().getClassName());
        VideoCollectActivity activity = Robolectric.setupActivity(VideoCollectActivity.class);
        assertEquals("收藏列表", String.valueOf(activity.getSupportActionBar().getTitle()));
        // 20 online rows plus the quoted one make 21, hence two pages.
        assertEquals("第1/2页", String.valueOf(activity.toolbar.getSubtitle()));
        assertEquals("Don't Stop Me Now", row(activity.videos, 0).getTitle());
        assertEquals(20, activity.videos.size());
        // Page is forced to 2 before searching to show the search returns to page 1; three saved
        // rows match 周杰伦.
        activity.page = 2;
        activity.keywordInput.setText("周杰伦");
        shadowOf(activity).clickMenuItem(R.id.search);
        assertEquals(1, activity.page);
        assertEquals(3, activity.videos.size());
        // The apostrophe in "Don't" must be matched literally, finding exactly one row.
        activity.keywordInput.setText("Don't");
        shadowOf(activity).clickMenuItem(R.id.search);
        assertEquals(1, activity.videos.size());

        activity.keywordInput.setText("");
        shadowOf(activity).clickMenuItem(R.id.search);
        // Playing row 1 (item 2) loads all 21 rows into the playlist, not only the 20 on screen.
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 1, 1);
        activity.onContextItemSelected(new RoboMenuItem(2));
        assertEquals(21, MediaActions.playlist.size());
        // playIndex 5 lies after row 1, so removing that row (item 3) shifts it to 4; 21 rows
        // become 20, which fits on one page.
        MediaActions.playIndex = 5;
        activity.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("删除收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals(20, activity.videos.size());
        assertEquals("第1/1页", String.valueOf(activity.toolbar.getSubtitle()));
        assertEquals(20, MediaActions.playlist.size());
        assertEquals(4, MediaActions.playIndex);

        shadowOf(activity).clickMenuItem(R.id.clear_collect);
        Support.confirm();
        assertEquals(0, activity.videos.size());
        assertEquals("第1/0页", String.valueOf(activity.toolbar.getSubtitle()));
    }

    @Test
    public void historyPagesCollectsOpensElsewhereAndClears() {
        save(false);
        shadowOf(online).clickMenuItem(R.id.history);
        assertEquals(VideoHistoryActivity.class.getName(), shadowOf(online).getNextStartedActivity().getComponent().getClassName());
        VideoHistoryActivity activity = Robolectric.setupActivity(VideoHistoryActivity.class);
        assertEquals("播放历史", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertEquals("第1/2页", String.valueOf(activity.toolbar.getSubtitle()));
        activity.page = 2;
        // A lone quote as the keyword must not break the query and matches only the quoted title.
        activity.keywordInput.setText("'");
        shadowOf(activity).clickMenuItem(R.id.search);
        assertEquals("Don't Stop Me Now", row(activity.videos, 0).getTitle());
        assertEquals(1, activity.videos.size());

        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 0, 0);
        // Item 4 collects the row; the collect table started empty in this test, so its only vid
        // is q1.
        activity.onContextItemSelected(new RoboMenuItem(4));
        assertEquals("添加收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals("q1", new DatabaseHelper(activity).queryString("select vid from collect"));
        // Playing from a filtered list uses just the one visible row as the playlist.
        activity.onContextItemSelected(new RoboMenuItem(2));
        assertEquals(AudioPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, MediaActions.playlist.size());

        activity.keywordInput.setText("");
        shadowOf(activity).clickMenuItem(R.id.search);
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 3, 3);
        // Item 7 on row 3 opens a chooser for that video's /media/<vid>.mp4 address on the
        // backend; waitForStarted is needed because it starts only after work off the main thread.
        activity.onContextItemSelected(new RoboMenuItem(7));
        Intent chooser = VideoActivityTest.waitForStarted(activity);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(served.backend.url + "/media/" + row(activity.videos, 3).getVid() + ".mp4", view.getDataString());

        // Deleting one history row drops 21 to 20, back to a single page.
        activity.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("删除历史成功", ShadowToast.getTextOfLatestToast());
        assertEquals("第1/1页", String.valueOf(activity.toolbar.getSubtitle()));
        shadowOf(activity).clickMenuItem(R.id.clear_history);
        Support.confirm();
        assertEquals(0, activity.videos.size());
        assertEquals("第1/0页", String.valueOf(activity.toolbar.getSubtitle()));
    }

    @Test
    public void anUnknownVideoShowsTheBackendsMessageAndPlaysNothing() {
        VideoItem gone = new VideoItem();
        // The backend knows no qq999, so its message shows as a toast, no player starts and no
        // history row is written; queryString gives "" when no row exists.
        gone.setVid("qq999");
        gone.setSource("qq");
        new MediaActions(online).playVideo(gone);
        waitFor(() -> "视频不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(online).getNextStartedActivity());
        assertEquals("", new DatabaseHelper(online).queryString("select vid from history"));
    }

    @Test
    public void queriesOnNoRowsGiveEmptyResults() {
        // On empty tables queryList gives an empty list and the string queries give "", while
        // count(*) still returns one row, "0".
        DatabaseHelper helper = new DatabaseHelper(online);
        assertTrue(helper.queryList("select * from collect").isEmpty());
        assertEquals("", helper.queryStringWithArgs("select title from history where vid = ?", new String[]{"x"}));
        assertEquals("0", helper.queryString("select count(*) from collect"));
    }
}
