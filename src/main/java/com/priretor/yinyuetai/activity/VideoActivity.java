/*
 * Shows one page at a time of online videos for the chosen source, taken from a list API, or from
 * a search API when a keyword is set, and lets the user page through them, play one, queue the
 * page as audio, collect, download or open it elsewhere. loadPreferences restores the keyword,
 * page and source, and loadVideos then fetches asynchronously. Its callback saves the keyword and
 * page, rebuilds videos and the adapter, and updates the toolbar. Gestures, D-pad keys, search and
 * the source picker change page, keyword or source and call loadVideos again. Clicks and long
 * presses set currentVideo, which the context menu and the playback-result handler act on.
 */
package com.priretor.yinyuetai.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import app.media.AsyncHttpRequest;
import app.media.MediaActions;
import app.media.VideoAdapter;
import app.media.MediaItem;
import app.media.VideoItem;

import com.priretor.yinyuetai.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoActivity extends AppCompatActivity {
    public Toolbar toolbar;
    public String keyword;
    public EditText keywordInput;
    /**
     * 1-based page number, restored from preferences. The paging handlers only lower it while
     * above 1 and only raise it while below totalPages.
     */
    public int page = 1;
    /**
     * Taken from "pages" in the last successful response. Until that arrives it stays 1, so
     * forward paging is blocked.
     */
    public int totalPages = 1;
    public int pageSize = 20;
    public ListView listView;
    /**
     * VideoItem objects for the page on screen, in row order, so adapter positions index straight
     * into it. Each successful load replaces it.
     */
    public ArrayList videos;
    /**
     * Set by a click, a long press and playback stepping. The context menu and onActivityResult
     * act on it.
     */
    public VideoItem currentVideo;
    private MediaActions videoActions;
    private String source;
    /**
     * Maps a source key to its display name. It also feeds the source picker, whose order follows
     * HashMap iteration.
     */
    private HashMap sourceNames;
    /**
     * This is set when playback runs past the last item and the next page is requested. The load
     * callback then plays item 0, if the page has one, and clears the flag, because the page
     * arrives asynchronously.
     */
    private boolean selectFirstOnLoad = false;
    /**
     * Must run before the first loadVideos because it sets keyword, page and source. An empty
     * stored keyword selects the list API.
     */
    private void loadPreferences() {
        sourceNames = new HashMap();
        sourceNames.put("qq", "QQ音乐");
        sourceNames.put("kg", "酷狗音乐");
        sourceNames.put("kw", "酷我音乐");
        sourceNames.put("hk", "好看视频");
        SharedPreferences preference = getSharedPreferences("config", Context.MODE_PRIVATE);
        keyword = preference.getString("key", "");
        page = preference.getInt("page", 1);
        source = preference.getString("source", "");
    }
    /**
     * Returns at once. videos, totalPages and the toolbar change only when onSuccess runs later,
     * so callers still see the old values right after the call.
     */
    protected void loadVideos() {
        
        String api = "";
        try {
            // For example, keyword "a b" with source "qq" on page 2 gives
            // .../api/search?source=qq&keyword=a+b&page=2&size=20, because URLEncoder turns the
            // space into '+'.
            if(keyword.length() < 1)
                api = MediaActions.baseUrl +
                    "/api/list?source=" + source + "&page=" + page + "&size=" + pageSize;
            else
                api = MediaActions.baseUrl +
                    "/api/search?source=" +
                    source + "&keyword=" + URLEncoder.encode(keyword, "UTF-8") + "&page=" + page + "&size=" + pageSize;
        } catch (Exception e) {
            
        }
        
        // Keeps the search box showing the keyword actually loaded, including one restored from
        // preferences.
        keywordInput.setText(keyword);

        AsyncHttpRequest req = new AsyncHttpRequest(api) {
                @Override
                public void onSuccess() {
                    try {
                        
                        // The keyword and page are stored before the response is checked, so they
                        // persist even when status is not 1 or parsing throws.
                        SharedPreferences preference = getSharedPreferences("config", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preference.edit();
                        editor.putString("key", keyword);
                        editor.putInt("page", page);
                        editor.apply();
                        
                        JSONObject json = new JSONObject(getText());
                        // A non-1 status shows the server's msg and returns before the adapter is
                        // replaced. The old rows stay on screen and selectFirstOnLoad stays set.
                        if (json.getInt("status") != 1) {
                            Toast.makeText(getApplicationContext(), json.getString("msg"), Toast.LENGTH_LONG).show();
                            return;
                        }
                        json = json.getJSONObject("data");
                        
                        totalPages = json.getInt("pages");
                        JSONArray array = json.getJSONArray("list"); 
                        videos = new ArrayList();
                        for (int i=0; i<array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            VideoItem v = new VideoItem();
                            v.setVid(item.getString("id"));
                            v.setSource(item.getString("source"));
                            v.setTitle(item.getString("title"));
                            v.setThumb(item.getString("thumb"));
                            v.setDuration(item.getString("duration"));
                            v.setDate(item.getString("date"));
                            v.setArtists(item.getString("artists"));
                            v.setDefinition(item.getString("definition"));
                            videos.add(v);
                        }
                        // Page 2 of 5 shows as "第2/5页".
                        toolbar.setSubtitle("第" + page + "/" + totalPages + "页");
                        // Only known keys change the title, so an empty or unknown source keeps
                        // "在线视频".
                        if(sourceNames.containsKey(source))
                            toolbar.setTitle((String)sourceNames.get(source));
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                    listView.setAdapter(new VideoAdapter(VideoActivity.this, videos));
                    // Set by onActivityResult when playback ran off the end of the previous page.
                    // The first row of the page just loaded is scrolled to and played.
                    if(selectFirstOnLoad) {
                        selectFirstOnLoad = false;
                        listView.smoothScrollToPosition(0);
                        if(videos.size() > 0) {
                            currentVideo = (VideoItem) videos.get(0);
                            videoActions.playVideo(currentVideo);
                        }
                    }
                    
                }
            };
        // These headers, and gzip, are set before execute so they go out with the request.
        req.addHeader("User-Agent", MediaActions.userAgent);
        req.addHeader("Device-Id", MediaActions.deviceId);
        req.enableGzip();
        req.execute();
        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 100 && resultCode == 200) {
            boolean jumpOut = false;
            // The loop stops one short of the end so i+1 stays in range. For example, with 20 rows
            // and the current item at index 19, nothing matches and control falls through to the
            // next-page case.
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
            // On the last page nothing further plays. Otherwise the next page is requested and its
            // first item is played from the load callback.
            if(page < totalPages) {
                page = page + 1;
                selectFirstOnLoad = true;
                loadVideos();
            }
        }
        if (requestCode == 100 && resultCode == 100) {
            // Starts at 1 so i-1 is valid. At the first row nothing happens, and there is no
            // stepping back to the previous page.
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
            // Replaces the shared static playlist with every item of the current page before audio
            // starts, tagged "video".
            MediaActions.playlist = new ArrayList();
            for(int i=0; i<videos.size(); i++)
                MediaActions.playlist.add((MediaItem) videos.get(i));
            videoActions.playAudio(currentVideo, "video");
        } else if (item.getItemId() == 3) {
            videoActions.addToCollect(currentVideo);
            Toast.makeText(getApplicationContext(), "添加收藏成功", Toast.LENGTH_LONG).show();
        }  else if (item.getItemId() == 4) {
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
        toolbar.setTitle("在线视频");
        keywordInput = findViewById(R.id.keyword);
        
        // Gesture thresholds use integer pixels. On a 1080x1920 screen a vertical pull must exceed
        // 640 px and a horizontal swipe 540 px.
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels;
        
        listView = findViewById(R.id.list);
        // Every path returns false so the ListView still receives the events for scrolling, clicks
        // and long presses. When a gesture turns the page, its ACTION_UP reaches the ListView as
        // ACTION_CANCEL, so the swipe is not taken as a click or long press on the row under it.
        listView.setOnTouchListener(new View.OnTouchListener(){
                float downX = 0;
                float downY = 0;
                // The visible range is sampled at ACTION_DOWN, so the edge checks reflect where
                // the list was when the finger went down, not after it scrolled.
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
                        // A downward pull that started with the top row visible goes back a page.
                        // The four checks run in order and the first that changes the page
                        // returns, so one gesture moves at most one page.
                        if(firstVisible == 0 && event.getY() - downY > screenHeight / 3) {
                            if(page > 1){
                                page = page - 1;
                                loadVideos();
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                return false;
                            }
                        }
                        // An upward pull that started with the last row visible goes forward a
                        // page.
                        if(lastVisible == listView.getCount() - 1 && downY - event.getY() > screenHeight / 3) {
                            if(page < totalPages){
                                page = page + 1;
                                loadVideos();
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                return false;
                            }
                        }
                        
                        // A leftward swipe wider than half the screen goes forward and a rightward
                        // one goes back, whatever the scroll position.
                        if(downX - event.getX() > screenWidth / 2) {
                            if(page < totalPages){
                                page = page + 1;
                                loadVideos();
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                return false;
                            }
                        }
                        
                        if(event.getX() - downX > screenWidth / 2) {
                            if(page > 1){
                                page = page - 1;
                                loadVideos();
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                return false;
                            }
                        }
                    }
                    return false;
                }
            });
        
        loadPreferences();
        loadVideos();
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                // A tap both selects and plays the row.
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    currentVideo = (VideoItem) videos.get(position);
                    videoActions.playVideo(currentVideo);
                }
            });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returns false so the long press goes on to open the context menu registered
                    // below, with currentVideo already set for its header and actions.
                    currentVideo = (VideoItem) videos.get(position);
                    return false;
                }
            });
        listView.setOnKeyListener(new View.OnKeyListener(){
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // Only key-down events page the list. Every path returns false, so the
                    // ListView still handles the key itself.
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
        
        // Long presses on list rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Reads currentVideo, which the long-press listener has just set.
        menu.setHeaderTitle(currentVideo.getTitle());
        menu.setHeaderIcon(R.drawable.ic_launcher);
        menu.add(1, 1, 0, "播放视频");
        menu.add(1, 2, 0, "播放音频");
        menu.add(1, 3, 0, "添加到收藏");
        menu.add(1, 4, 0, "下载为MP4");
        menu.add(1, 5, 0, "下载为MP3");
        menu.add(1, 6, 0, "其他打开方式");
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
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
        if (item.getItemId() == R.id.history) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), VideoHistoryActivity.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.collect) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), VideoCollectActivity.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.local) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), VideoDownloadActivity.class);
            startActivity(intent);
        }
        if (item.getItemId() == R.id.source) {
            // Both arrays are filled in one pass, so names[j] and keys[j] line up and the dialog's
            // index maps straight to its source key.
            final String[] names = new String[sourceNames.size()];
            final String[] keys = new String[sourceNames.size()];
            int j=0;
            for (String key : (Set<String>) sourceNames.keySet()) {
                names[j] = (String) sourceNames.get(key);
                keys[j] = key;
                j++;
            }
            AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("选择片源网站")
                .setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                            // The choice is saved at once, and the page resets to 1 because page
                            // counts differ between sources.
                            source = keys[index];
                            
                            SharedPreferences preference = getSharedPreferences("config", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preference.edit();
                            editor.putString("source", source);
                            editor.apply();
                            page = 1;
                            
                            loadVideos();
                            
                        }
                    }).create();
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }
    
}
