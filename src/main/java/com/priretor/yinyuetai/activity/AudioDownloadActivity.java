/*
 * Browses the music files that the media library lists under the external storage Music directory,
 * filtered by a keyword on title or artist and ordered newest first, one page of pageSize rows at
 * a time. refreshAudioList re-queries the library and rebuilds the page and its adapter after
 * every page change, search, scan or deletion. Whenever a track is played, queryAudio loads the
 * whole filtered list as the playlist. A tap plays an item; a long press stores it in selectedItem
 * for the context menu to play, share or delete. Swipes and left or right keys change the page.
 */
package com.priretor.yinyuetai.activity;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.media.AudioAdapter;
import app.media.MediaActions;
import app.media.MusicItem;

import com.priretor.yinyuetai.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AudioDownloadActivity extends AppCompatActivity {
    public ListView listView;
    public EditText keywordEdit;
    public Toolbar toolbar;
    /**
     * An empty keyword makes both patterns "%%", so every file under the Music directory matches.
     */
    public String keyword = "";
    /**
     * page is 1-based and pageCount is recomputed on every refresh; pageSize is the number of rows
     * per page.
     */
    public int page = 1, pageCount = 1, pageSize = 20;
    // 音频操作
    private MediaActions mediaActions;
    // 选中的音频实体
    public MusicItem selectedItem;
    /**
     * Holds only the current page, so list positions index into it directly.
     */
    public ArrayList audioList;

    protected ArrayList queryAudio() {
        ArrayList audioArray = new ArrayList();
        // 直接读取媒体库中的音乐
        ContentResolver resolver = getContentResolver();
        // The keyword is a bound argument, but any % or _ it contains still acts as a LIKE
        // wildcard.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " like ? and (" + MediaStore.Audio.Media.TITLE + " like ? or " + MediaStore.Audio.Media.ARTIST + " like ?)", new String[]{Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_MUSIC + "%", "%" + keyword + "%", "%" + keyword + "%"}, MediaStore.Audio.Media.DATE_MODIFIED + " desc");
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
        int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
        int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);

        while (cursor.moveToNext()) {
            MusicItem item = new MusicItem();
            item.setVid(cursor.getString(idColumn));
            item.setSource("local");
            item.setTitle(cursor.getString(titleColumn));
            item.setThumb("");
            item.setFilePath(cursor.getString(pathColumn));
            // DATE_MODIFIED is in seconds while SimpleDateFormat takes milliseconds, so
            // 1,500,000,000 becomes 1,500,000,000,000 before formatting in the device's default
            // time zone.
            item.setDate(new SimpleDateFormat("yyyy-MM-dd").format(cursor.getLong(dateColumn) * 1000));
            item.setArtists(cursor.getString(artistColumn));
            item.setAlbum("");
            item.setDuration(MediaActions.formatDuration(cursor.getInt(durationColumn)));
            audioArray.add(item);
        }

        cursor.close();

        return audioArray;
    }

    protected void refreshAudioList() {
        // 直接读取媒体库中的音乐
        ContentResolver resolver = getContentResolver();
        // Queried afresh on each refresh so deletions and scans change the result; the float
        // division makes pageCount round up, e.g. 45 rows at 20 per page give 2.25, so 3 pages,
        // and no rows give 0 pages, which leaves page unchanged.
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " like ? and (" + MediaStore.Audio.Media.TITLE + " like ? or " + MediaStore.Audio.Media.ARTIST + " like ?)", new String[]{Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_MUSIC + "%", "%" + keyword + "%", "%" + keyword + "%"}, MediaStore.Audio.Media.DATE_MODIFIED + " desc");
        // 计算总页数
        pageCount = (int) Math.ceil((float) cursor.getCount() / pageSize);
        // A page left empty by a deletion gives way to the new last page.
        if (page > pageCount && pageCount > 0) {
            // For example, deleting the only row on page 3 of 41 rows leaves 40 rows, so pageCount
            // drops to 2 and page moves back to 2.
            page = pageCount;
        }
        // 更新工具栏标题
        toolbar.setSubtitle("第" + page + "/" + pageCount + "页");
        // 更新搜索关键字
        keywordEdit.setText(keyword);
        // 用于绑定数据到listview
        audioList = new ArrayList();
        // 定位到当前页第一条记录之前
        cursor.moveToPosition((page - 1) * pageSize - 1);
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        int artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
        int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
        int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
        int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
        // The cursor sits one row before the page start, e.g. position 19 for page 2, so the first
        // moveToNext reads row 20, the first of that page; i caps the page at pageSize items, and
        // the last page may hold fewer.
        int i = 0;
        while (cursor.moveToNext() && i < pageSize) {
            i += 1;
            MusicItem item = new MusicItem();
            item.setVid(cursor.getString(idColumn));
            item.setSource("local");
            item.setTitle(cursor.getString(titleColumn));
            item.setThumb("");
            item.setFilePath(cursor.getString(pathColumn));
            item.setDate(new SimpleDateFormat("yyyy-MM-dd").format(cursor.getLong(dateColumn) * 1000));
            item.setArtists(cursor.getString(artistColumn));
            item.setAlbum("");
            item.setDuration(MediaActions.formatDuration(cursor.getInt(durationColumn)));
            audioList.add(item);
        }

        cursor.close();

        // A new adapter is built on every refresh, replacing the rows the list showed.
        AudioAdapter audioAdapter = new AudioAdapter(this, audioList);
        listView.setAdapter(audioAdapter);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids 1 to 3 are those added in onCreateContextMenu.
        if (menuItem.getItemId() == 1) {//点击“播放音乐”
            // 更新整个列表到播放列表
            MediaActions.playlist = queryAudio();
            mediaActions.playAudio(selectedItem, "audio_download");
        } else if (menuItem.getItemId() == 2) {// “分享音乐”
            mediaActions.shareItem(selectedItem);
        } else if (menuItem.getItemId() == 3) {// “删除音乐”
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("删除本地音乐");
            builder.setMessage("将删除本地文件：" + selectedItem.getFilePath() + "，删除后无法恢复，确定删除吗？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File fileObj = new File(selectedItem.getFilePath());
                    // File.canWrite is false both without write access and when the file does not
                    // exist, and in either case the else branch asks for storage permission and
                    // deletes nothing.
                    if (fileObj.canWrite()) {
                        if (fileObj.exists()) {
                            // The audio file goes first, then the lyrics file and the media
                            // library row; the refresh comes after the row is gone, so pageCount
                            // and the page no longer include it.
                            fileObj.delete();
                        }
                        // The lyrics file is the audio path with its extension replaced by ".lrc".
                        File lrcObj = new File(selectedItem.getFilePath().replaceAll("\\.[^./]*$", "") + ".lrc");
                        // For example /sdcard/Music/a.b.mp3 gives /sdcard/Music/a.b.lrc; the
                        // pattern never crosses a slash, so a name without an extension just gets
                        // .lrc appended.
                        if (lrcObj.exists()) {
                            lrcObj.delete();
                        }
                        // 从媒体库中删除记录
                        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID + " = ?", new String[]{selectedItem.getVid()});
                        // 更新列表
                        refreshAudioList();
                        // 更新播放列表
                        mediaActions.removeFromPlaylist(selectedItem, "audio_download");
                    } else {
                        mediaActions.requestStoragePermission();
                    }
                }
            });
            builder.setNegativeButton("取消", null);
            AlertDialog delConfirm = builder.create();
            delConfirm.show();
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);

        mediaActions = new MediaActions(this);

        toolbar = findViewById(R.id.audio_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("本地音乐");
        keywordEdit = findViewById(R.id.audio_keyword);
        // Screen size is read once here and fixes the swipe thresholds for the touch listener.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels;

        listView = findViewById(R.id.audio_list);
        // On ACTION_DOWN the listener records where the finger landed and which rows were visible;
        // on ACTION_UP it compares the end point with those values. With a 1080 by 1920 screen, a
        // vertical pull needs more than 640 pixels and a horizontal swipe more than 540, both by
        // integer division.
        listView.setOnTouchListener(new View.OnTouchListener() {
            float downX = 0.0f;
            float downY = 0.0f;
            int firstVisible = 0;
            int lastVisible = 1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                    firstVisible = listView.getFirstVisiblePosition();
                    lastVisible = listView.getLastVisiblePosition();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Checks run in order and at most one page change happens: a pull down when
                    // the list started at its top goes back, a push up when its last row was
                    // visible goes forward, then a right-to-left swipe goes forward and a
                    // left-to-right swipe goes back, each only within 1 to pageCount.
                    if (firstVisible == 0 && event.getY() - downY > screenHeight / 3 && page > 1) {
                        // 下滑上一页
                        page -= 1;
                        refreshAudioList();
                    } else if (lastVisible == listView.getCount() - 1 && downY - event.getY() > screenHeight / 3 && page < pageCount) {
                        // 上滑下一页
                        page += 1;
                        refreshAudioList();
                    } else if (downX - event.getX() > screenWidth / 2 && page < pageCount) {
                        // 后一页
                        page += 1;
                        refreshAudioList();
                    } else if (event.getX() - downX > screenWidth / 2 && page > 1) {
                        // 前一页
                        page -= 1;
                        refreshAudioList();
                    }
                }
                // Returning false lets the ListView still scroll and handle taps and long presses.
                return false;
            }
        });

        // The first refresh comes after toolbar, keywordEdit and listView are assigned, since
        // refreshAudioList writes to all three.
        refreshAudioList();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                selectedItem = (MusicItem) audioList.get(position);
                // 更新整个列表到播放列表
                MediaActions.playlist = queryAudio();
                // 播放当前选中的音乐
                mediaActions.playAudio(selectedItem, "audio_download");
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
                // Returning false lets the long press go on to open the context menu, which reads
                // the selectedItem set here.
                selectedItem = (MusicItem) audioList.get(position);
                return false;
            }
        });

        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only key-down events change the page; releases return at once, so the release of
                // a press does not move a second page.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && page < pageCount) {
                    page += 1;
                    refreshAudioList();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && page > 1) {
                    page -= 1;
                    refreshAudioList();
                }
                return false;
            }
        });

        // Makes a long press on a row open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // selectedItem must already be set, which the long-click listener does before this menu is
        // built.
        menu.setHeaderTitle(selectedItem.getTitle());
        menu.setHeaderIcon(R.drawable.ic_launcher);
        // All three entries share group 1; their ids 1 to 3 select the branch in
        // onContextItemSelected.
        menu.add(1, 1, 0, "播放音乐");
        menu.add(1, 2, 0, "分享音乐");
        menu.add(1, 3, 0, "删除音乐");
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.local_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.search) {
            // The typed text becomes the filter and the list restarts at page 1 of the new result.
            keyword = keywordEdit.getText().toString();
            page = 1;
            refreshAudioList();
        }
        if (menuItem.getItemId() == R.id.scan) {
            //刷新本地音乐库
            mediaActions.scanMusicDir();
            //刷新本地音乐列表
            refreshAudioList();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
