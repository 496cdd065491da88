/*
 * Lists the locally stored favorites from the collect table, filtered by a keyword matched against
 * title or artists, newest id first, 20 rows per page. loadVideos runs synchronously: it counts
 * the matches, derives totalPages, pulls the page back if it lies past the end, queries one page
 * with LIMIT, and rebuilds the adapter and toolbar. Gestures, D-pad keys and search change page or
 * keyword and reload. The context menu can remove an item or queue all matches as audio, and
 * clearing the favorites reloads the list. Playback results step through the page, loading the
 * next page directly when the end is passed.
 */
package com.priretor.yinyuetai.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.media.MediaActions;
import app.media.VideoAdapter;
import app.media.DatabaseHelper;
import app.media.VideoItem;

import com.priretor.yinyuetai.R;

import java.util.ArrayList;
import java.util.Map;

public class VideoCollectActivity extends AppCompatActivity {
    public Toolbar toolbar;
    /**
     * Starts empty, so both LIKE patterns become '%%' and every favorite matches.
     */
    public String keyword = "";
    public EditText keywordInput;
    public int page = 1;
    public int totalPages = 1;
    public int pageSize = 20;
    public ListView listView;
    public ArrayList videos;
    public VideoItem currentVideo;
    private MediaActions videoActions;
    /**
     * Same filter and order as loadVideos but without paging, so the audio playlist covers every
     * match, not just the page on screen.
     */
    protected ArrayList queryCollect(){
        ArrayList playlist = new ArrayList();
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        // Escape single quotes so the keyword stays inside the SQL string literal
        String escaped = keyword.replace("'", "''");
        ArrayList items = db.queryList("select * from collect where title like '%" + escaped + "%' or artists like '%" + escaped + "%' order by id desc");
        for (int i=0; i<items.size(); i++) {
            Map item = (Map) items.get(i);
            VideoItem v = new VideoItem();
            v.setVid((String) item.get("vid"));
            v.setSource((String) item.get("source"));
            v.setTitle((String) item.get("title"));
            v.setThumb((String) item.get("thumb"));
            v.setDuration((String) item.get("duration"));
            // The date comes from the cdate column.
            v.setDate((String) item.get("cdate"));
            v.setArtists((String) item.get("artists"));
            v.setDefinition((String) item.get("definition"));
            playlist.add(v);
        }
        return playlist;
    }
    protected void loadVideos() {
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        // Escape single quotes so the keyword stays inside the SQL string literal
        String escaped = keyword.replace("'", "''");
        // The count is parsed as a double so the division below is not integer division. For
        // example, 45 rows gives 45/20 = 2.25, which rounds up to 3 pages.
        double count = Double.parseDouble(db.queryString("select count(*) from collect where title like '%" + escaped + "%' or artists like '%" + escaped + "%'"));
        // No matches gives 0 pages. The clamp below then leaves page alone, and the subtitle can
        // read "第1/0页".
        totalPages = (int) Math.ceil(count / pageSize);
        // A page left empty by a removal gives way to the new last page.
        if (page > totalPages && totalPages > 0) {
            page = totalPages;
        }
        // The row offset for the page: page 3 starts at 40. SQLite's "limit ?, ?" means offset
        // then count, so with 45 rows page 3 returns the last 5.
        int i = (page - 1) * pageSize;
        ArrayList items = db.queryListWithArgs(
            "select * from collect where title like '%" + escaped + "%' or artists like '%" + escaped + "%' order by id desc limit ?, ?",
            new String[]{"" + i, "" + pageSize});
        videos = new ArrayList();
        for (i=0; i<items.size(); i++) {
            Map item = (Map) items.get(i);
            VideoItem v = new VideoItem();
            v.setVid((String) item.get("vid"));
            v.setSource((String) item.get("source"));
            v.setTitle((String) item.get("title"));
            v.setThumb((String) item.get("thumb"));
            v.setDuration((String) item.get("duration"));
            v.setDate((String) item.get("cdate"));
            v.setArtists((String) item.get("artists"));
            v.setDefinition((String) item.get("definition"));
            videos.add(v);
        }
        toolbar.setSubtitle("第" + page + "/" + totalPages + "页");
        keywordInput.setText(keyword);
        // A new adapter is set each time, so the rows show the list just built.
        listView.setAdapter(new VideoAdapter(VideoCollectActivity.this, videos));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 100 && resultCode == 200) {
            boolean jumpOut = false;
            // The loop stops one short of the end so i+1 stays in range. When the current item is
            // last, control falls through to the next-page branch.
            for(int i=0; i<videos.size()-1; i++){
                VideoItem video = (VideoItem) videos.get(i);
                if(video.getVid().equals(currentVideo.getVid())){
                    listView.smoothScrollToPosition(i+1);
                    currentVideo = (VideoItem) videos.get(i+1);
                    videoActions.playVideo(currentVideo);
                    jumpOut = true;
                    break;
                }
            }
            if(jumpOut == true) return;
            if(page < totalPages) {
                page = page + 1;
                loadVideos();
                listView.smoothScrollToPosition(0);
                currentVideo = (VideoItem) videos.get(0);
                videoActions.playVideo(currentVideo);
            }
        }
        if (requestCode == 100 && resultCode == 100) {
            // Starts at 1 so i-1 is valid. The first row does nothing.
            for(int i=1; i<videos.size(); i++){
                VideoItem video = (VideoItem) videos.get(i);
                if(video.getVid().equals(currentVideo.getVid())){
                    listView.smoothScrollToPosition(i-1);
                    currentVideo = (VideoItem) videos.get(i-1);
                    videoActions.playVideo(currentVideo);
                    break;
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            videoActions.playVideo(currentVideo);
        } else if (item.getItemId() == 2) {
            // Replaces the shared playlist with all matching favorites and tags playback
            // "video_collect".
            MediaActions.playlist = queryCollect();
            videoActions.playAudio(currentVideo, "video_collect");
        } else if (item.getItemId() == 3) {
            // The row is removed, then the page reloads with the clamp applied, then the item is
            // removed from the "video_collect" playlist. currentVideo still refers to the removed
            // item.
            videoActions.removeFromCollect(currentVideo);
            Toast.makeText(getApplicationContext(), "删除收藏成功", Toast.LENGTH_LONG).show();
            loadVideos();
            videoActions.removeFromPlaylist(currentVideo, "video_collect");
        } else if (item.getItemId() == 4) {
            videoActions.showDownloadVideoDialog(currentVideo);
        } else if (item.getItemId() == 5) {
            videoActions.showDownloadAudioDialog(currentVideo);
        } else if (item.getItemId() == 6) {
            videoActions.openInExternalApp(currentVideo);
        }
        return super.onContextItemSelected(item);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoActions = new MediaActions(this);
        
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("收藏列表");
        keywordInput = findViewById(R.id.keyword);
        
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels;
        
        listView = findViewById(R.id.list);
        // Uses the same thresholds and check order as the online list. Each check reloads at most
        // one page and every path returns false.
        listView.setOnTouchListener(new View.OnTouchListener(){
                float downX = 0;
                float downY = 0;
                int firstVisible = 0;
                int lastVisible = 1;
                public boolean onTouch(View v, MotionEvent event){
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        downX = event.getX();
                        downY = event.getY();
                        firstVisible = listView.getFirstVisiblePosition();
                        lastVisible = listView.getLastVisiblePosition();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP){
                        if(firstVisible == 0 && event.getY() - downY > screenHeight / 3) {
                            if(page > 1){
                                page = page - 1;
                                loadVideos();
                                return false;
                            }
                        }
                        if(lastVisible == listView.getCount() - 1 && downY - event.getY() > screenHeight / 3) {
                            if(page < totalPages){
                                page = page + 1;
                                loadVideos();
                                return false;
                            }
                        }
                        
                        if(downX - event.getX() > screenWidth / 2) {
                            if(page < totalPages){
                                page = page + 1;
                                loadVideos();
                                return false;
                            }
                        }
                        
                        if(event.getX() - downX > screenWidth / 2) {
                            if(page > 1){
                                page = page - 1;
                                loadVideos();
                                return false;
                            }
                        }
                    }
                    return false;
                }
            });
        
        loadVideos();
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    currentVideo = (VideoItem) videos.get(position);
                    videoActions.playVideo(currentVideo);
                }
            });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
                // Returns false so the context menu still opens, with currentVideo set for its
                // header.
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    currentVideo = (VideoItem) videos.get(position);
                    return false;
                }
            });
        listView.setOnKeyListener(new View.OnKeyListener(){
                // Only key-down events page the list. The ListView still receives every key
                // because false is always returned.
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        return false;
                    }
                    switch (keyCode){
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if(page > 1){
                            page = page - 1;
                            loadVideos();
                            return false;
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if(page < totalPages){
                            page = page + 1;
                            loadVideos();
                            return false;
                        }
                        break;
                    default:
                        break;
                    }
                    return false;
                }
            });
        
        registerForContextMenu(listView);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header uses the item the long press just selected.
        menu.setHeaderTitle(currentVideo.getTitle());
        menu.setHeaderIcon(R.drawable.ic_launcher);
        menu.add(1, 1, 0, "播放视频");
        menu.add(1, 2, 0, "播放音频");
        // In this list, item 3 removes the favorite instead of adding it.
        menu.add(1, 3, 0, "删除收藏");
        menu.add(1, 4, 0, "下载为MP4");
        menu.add(1, 5, 0, "下载为MP3");
        menu.add(1, 6, 0, "其他打开方式");
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.collect_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            // A new search always restarts at page 1.
            keyword = keywordInput.getText().toString();
            page = 1;
            loadVideos();
        }
        if (item.getItemId() == R.id.clear_collect) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("清空收藏");
            alertDialog.setMessage("将删除全部收藏记录，删除后无法恢复，确定删除吗?");
            alertDialog.setNegativeButton("取消", null);
            // The rows are cleared only after the confirm button. The reload then finds zero
            // matches, so totalPages becomes 0 while page keeps its value.
            alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        videoActions.clearCollect();
                        loadVideos();
                    }
                });
            alertDialog.create().show();
        }
        return super.onOptionsItemSelected(item);
    }
}
