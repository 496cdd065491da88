/*
 * Robolectric tests that drive VideoActivity against the server whose address is
 * `served.backend.url`. `open` creates the activity and waits until its first list has arrived.
 * `reloadAfter` recognises a reload by the list getting a new adapter instance, so every paging,
 * search or source change is awaited that way. Touch input is built from raw MotionEvents while
 * the paused main looper's clock is advanced by hand. The tests cover paging by swipe and D-pad,
 * search and source choice kept across instances, a failed search, playing rows and following the
 * player's result codes, and the context menu's actions.
 */
package com.priretor.yinyuetai;

import static com.priretor.yinyuetai.Support.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.priretor.player.PlayerActivity;
import com.priretor.yinyuetai.activity.AudioPlayerActivity;
import com.priretor.yinyuetai.activity.VideoActivity;
import com.priretor.yinyuetai.activity.VideoDownloadActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.media.DatabaseHelper;
import app.media.MediaActions;
import app.media.VideoItem;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * Supplies `served.backend`, whose `url` is the prefix of every media address asserted below.
     */
    @Rule
    public final Support.Served served = new Support.Served();

    static VideoActivity open() {
        // `setupActivity` takes the activity through create, start and resume. The list loads
        // asynchronously, so `videos` is still null until the first answer has been handled.
        VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
        waitFor(() -> activity.videos != null);
        return activity;
    }

    static void reloadAfter(VideoActivity activity, Runnable action) {
        // The adapter is compared by reference, so this only works where the activity installs a
        // new adapter on each reload. An action that causes no reload leaves the wait unsatisfied,
        // which is why the failed-search test checks identity itself.
        Object before = activity.listView.getAdapter();
        action.run();
        waitFor(() -> activity.listView.getAdapter() != before);
    }

    static String subtitle(VideoActivity activity) {
        // `String.valueOf` turns a null subtitle into the text "null` rather than throwing, so a
        // missing subtitle fails the assertion instead of crashing it.
        return String.valueOf(activity.toolbar.getSubtitle());
    }

    /** A finger on the phone's clock: down at the first point, moves through the others, up at the last. */
    static void gesture(ListView list, float... xy) {
        // Every event of one gesture carries this same down time; only the event time moves
        // forward.
        long down = SystemClock.uptimeMillis();
        // `xy` holds x,y pairs, so its length must be even, or `xy[i + 1]` runs past the end.
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last pair is UP and any pairs between are MOVE. A tap's
            // four values give DOWN at i=0, then UP at i=2, because 2+2 is not below 4. A single
            // pair gives only a DOWN with no UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i + 2 < xy.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0));
            // In Robolectric's paused looper, `idleFor` advances `SystemClock` by 20 ms and runs
            // whatever became due, so successive events get later event times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The final 500 ms lets callbacks the list posted with a delay run before the caller goes
        // on to check results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void swipe(ListView list, float fromX, float toX) {
        // Splits the move into four equal steps at y=100. For example, `swipe(list, 300, 50)`
        // gives step -62.5 and x positions 300, 237.5, 175, 112.5 and 50.
        float step = (toX - fromX) / 4;
        gesture(list, fromX, 100, fromX + step, 100, fromX + 2 * step, 100, fromX + 3 * step, 100, toX, 100);
    }

    static void tap(ListView list, int row) {
        // `row` is an adapter position, but `getChildAt` counts only visible children, hence the
        // subtraction. A row that is off screen gives null here, and `getTop` then throws.
        View view = list.getChildAt(row - list.getFirstVisiblePosition());
        float y = view.getTop() + view.getHeight() / 2f;
        // DOWN and UP fall at the same point (x 50, the row's vertical centre), with no movement
        // between them.
        gesture(list, 50, y, 50, y);
    }

    static VideoItem item(VideoActivity activity, int i) {
        // `i` must be below `videos.size()`.
        return (VideoItem) activity.videos.get(i);
    }

    @Test
    public void listsPagesThumbnailsAndPagesBySwipeAndKeys() {
        VideoActivity activity = open();
        assertEquals("在线视频", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertEquals("第1/2页", subtitle(activity));
        assertEquals(20, activity.videos.size());
        assertEquals("晴天", item(activity, 0).getTitle());
        ListView list = activity.listView;
        // `getView` with a null `convertView` builds fresh rows for positions 0, 3 and 5, covering
        // the three thumbnail cases.
        ImageView withThumb = list.getAdapter().getView(0, null, list).findViewById(R.id.thumb);
        ImageView noThumb = list.getAdapter().getView(3, null, list).findViewById(R.id.thumb);
        ImageView brokenThumb = list.getAdapter().getView(5, null, list).findViewById(R.id.thumb);
        // Checked at once, without waiting, so a row without a thumbnail must get the `video`
        // resource when its view is built.
        assertEquals(R.drawable.video, shadowOf(noThumb.getDrawable()).getCreatedFromResId());
        // Row 0's image arrives asynchronously and replaces the placeholder with a decoded bitmap.
        // Row 5's load produces no image, so the row ends up with the `nopic` resource.
        waitFor(() -> withThumb.getDrawable() instanceof BitmapDrawable);
        waitFor(() -> shadowOf(brokenThumb.getDrawable()).getCreatedFromResId() == R.drawable.nopic);

        // A right-to-left swipe moves to the next page, here from 1/2 to 2/2, and the first row
        // changes with it.
        reloadAfter(activity, () -> swipe(list, 300, 50));
        assertEquals("第2/2页", subtitle(activity));
        assertEquals("Blank Space", item(activity, 0).getTitle());
        // Starting at x=20 and moving right returns to page 1.
        reloadAfter(activity, () -> swipe(list, 20, 300));
        assertEquals("第1/2页", subtitle(activity));
        // The touch-down of a swipe lands on a row. These checks show that it neither selected a
        // video nor started the player.
        assertNull(activity.currentVideo);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Key events dispatched to the list reach its key handling only while it has focus. D-pad
        // right and left then page forward and back.
        list.requestFocus();
        reloadAfter(activity, () -> list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals("第2/2页", subtitle(activity));
        reloadAfter(activity, () -> list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals("第1/2页", subtitle(activity));
    }

    @Test
    public void searchesChoosesSourceAndRestoresItsSettings() {
        VideoActivity activity = open();
        activity.keywordInput.setText("Adele");
        // The search uses the keyword typed above. Two results fit one page, so the subtitle reads
        // 1/1.
        reloadAfter(activity, () -> shadowOf(activity).clickMenuItem(R.id.search));
        assertEquals(2, activity.videos.size());
        assertEquals("第1/1页", subtitle(activity));

        shadowOf(activity).clickMenuItem(R.id.source);
        // The source menu opens a list dialog. Its entries are scanned for the label rather than
        // relying on a fixed position.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int kugou = -1;
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (dialog.getListView().getItemAtPosition(i).equals("酷狗音乐")) {
                kugou = i;
            }
        }
        // `kugou` is reassigned in the loop, so it is not effectively final and cannot be captured
        // by the lambda; this copy can be.
        int choice = kugou;
        reloadAfter(activity, () -> shadowOf(dialog.getListView()).performItemClick(choice));
        // The toolbar title becomes the chosen source's name, and the existing keyword is searched
        // again within that source, leaving one result.
        assertEquals("酷狗音乐", String.valueOf(activity.toolbar.getTitle()));
        assertEquals(1, activity.videos.size());
        assertEquals("Someone Like You", item(activity, 0).getTitle());

        // A second, separate instance comes up with the keyword and its single result already
        // restored, rather than the default list.
        VideoActivity again = open();
        assertEquals("Adele", again.keywordInput.getText().toString());
        assertEquals("Someone Like You", item(again, 0).getTitle());
        // The source is stored under "source" in the private "config" preferences, as the short
        // code "kg" rather than the display label.
        assertEquals("kg", RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getString("source", ""));
        shadowOf(again).clickMenuItem(R.id.local);
        assertEquals(VideoDownloadActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedAnswerShowsItsMessageAndKeepsTheList() {
        VideoActivity activity = open();
        Object adapter = activity.listView.getAdapter();
        activity.keywordInput.setText("无此歌曲");
        shadowOf(activity).clickMenuItem(R.id.search);
        waitFor(() -> "未找到相关视频".equals(ShadowToast.getTextOfLatestToast()));
        // Reference equality proves the failed answer did not install a new adapter. The
        // still-full list shows the previous 20 rows were kept.
        assertTrue(adapter == activity.listView.getAdapter());
        assertEquals(20, activity.videos.size());
    }

    @Test
    public void playsARowAddsItToHistoryAndMovesOnWithThePlayersResults() {
        VideoActivity activity = open();
        ListView list = activity.listView;
        // Position 1 is "稻香". Tapping it starts the player with that row's media URL as the data
        // and its title as `EXTRA_TITLE`.
        tap(list, 1);
        Intent play = waitForStarted(activity);
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(served.backend.url + "/media/qq002.mp4", play.getData().toString());
        assertEquals("稻香", play.getStringExtra(Intent.EXTRA_TITLE));
        // Playing also records the row's `vid` in the history table.
        assertEquals("qq002", new DatabaseHelper(activity).queryString("select vid from history"));

        // Result code 200 makes the activity play the following row (qq003). Code 100 then steps
        // back to the previous one (qq002).
        shadowOf(activity).receiveResult(play, 200, null);
        assertEquals(served.backend.url + "/media/qq003.mp4", waitForStarted(activity).getData().toString());
        shadowOf(activity).receiveResult(play, 100, null);
        assertEquals(served.backend.url + "/media/qq002.mp4", waitForStarted(activity).getData().toString());

        // Position 19 is the last row of the 20 on page 1. A 200 result from there loads page 2
        // and plays its first row, `hk002`, as the subtitle confirms.
        list.performItemClick(null, 19, 19);
        Intent last = waitForStarted(activity);
        shadowOf(activity).receiveResult(last, 200, null);
        assertEquals(served.backend.url + "/media/hk002.mp4", waitForStarted(activity).getData().toString());
        assertEquals("第2/2页", subtitle(activity));

        // This is the last row of the last page, so "next" needs a page beyond it.
        int lastRow = activity.videos.size() - 1;
        list.performItemClick(null, lastRow, lastRow);
        Intent end = waitForStarted(activity);
        // The server counted a third page, which has since come back empty.
        activity.totalPages = 3;
        // Page 3 loads with no rows. The list becomes empty and no player is started.
        reloadAfter(activity, () -> shadowOf(activity).receiveResult(end, 200, null));
        assertEquals(0, activity.videos.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contextMenuCollectsOpensElsewherePlaysAsAudioAndOpensDownloads() {
        VideoActivity activity = open();
        // The long click on position 2 ("Shape of You", `qq003`) selects the row that the
        // following context items act on. Those items are picked by their ids: 3, 6, 2, 4 and 5.
        activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, 2, 2);
        // Item 3 stores the row in the collect table and shows a success toast.
        activity.onContextItemSelected(new RoboMenuItem(3));
        assertEquals("添加收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals("Shape of You", new DatabaseHelper(activity).queryString("select title from collect"));

        activity.onContextItemSelected(new RoboMenuItem(6));
        Intent chooser = waitForStarted(activity);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(served.backend.url + "/media/qq003.mp4", view.getDataString());

        activity.onContextItemSelected(new RoboMenuItem(2));
        // The audio player start is read without waiting, so it happens synchronously. The whole
        // loaded page, 20 rows, becomes `MediaActions.playlist`.
        Intent audio = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("qq003", audio.getStringExtra("id"));
        assertEquals(20, MediaActions.playlist.size());

        // Items 4 and 5 only open dialogs, identified here by their titles.
        activity.onContextItemSelected(new RoboMenuItem(4));
        assertEquals("下载视频", Support.title(ShadowDialog.getLatestDialog()));
        activity.onContextItemSelected(new RoboMenuItem(5));
        assertEquals("转码提示", Support.title(ShadowDialog.getLatestDialog()));
    }

    static Intent waitForStarted(android.app.Activity activity) {
        // A one-element array lets the lambda assign its result, since lambdas cannot assign
        // captured locals.
        Intent[] started = new Intent[1];
        // Each `getNextStartedActivity` call removes the intent it returns from Robolectric's
        // queue. The polled intent is therefore gone afterwards.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Requires that exactly one activity was started, so an extra start fails the test.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return started[0];
    }
}
