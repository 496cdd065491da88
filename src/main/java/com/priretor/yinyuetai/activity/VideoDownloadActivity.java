/*
 * Lists video files under the device's Movies directory, read from the MediaStore and filtered by
 * a title keyword, newest modified first, one page of pageSize rows at a time. loadVideos rebuilds
 * the videos list and the list adapter from page, pageSize and keyword. Every way of moving around
 * first changes page or keyword and then calls it: drags, swipes, D-pad keys, search, rescan,
 * deletion and the next-item result. A tap or long press stores the chosen row in selectedItem,
 * which the context menu and the result handler then read.
 */
package com.priretor.yinyuetai.activity;

import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.media.MediaActions;
import app.media.VideoAdapter;
import app.media.MediaItem;
import app.media.VideoItem;

import com.priretor.yinyuetai.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class VideoDownloadActivity extends AppCompatActivity {

	/**
	 * Created in onCreate; runs playback, sharing, conversion and permission requests for this
	 * screen.
	 */
	private MediaActions actions;
	public EditText keywordInput;
	public ListView listView;
	public VideoItem selectedItem;
	public Toolbar toolbar;

	public String keyword = "";
	/**
	 * One-based page number; the navigation handlers only change it while it stays between 1 and
	 * pageCount.
	 */
	public int page = 1;
	public int pageCount = 1;
	public int pageSize = 20;
	/**
	 * Holds the VideoItem objects of the current page only, in row order, so list positions index
	 * straight into it.
	 */
	public ArrayList videos;

	/**
	 * Queries every matching video, recomputes pageCount, then copies at most pageSize rows
	 * starting at the current page's first row into a fresh videos list and a new adapter.
	 */
	protected void loadVideos()
	{
		// The first argument matches any path that starts with the Movies directory, and the
		// second matches any title that contains the keyword; an empty keyword gives "%%", which
		// matches every title.
		Cursor cursor = this.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, 
														MediaStore.Video.Media.DATA + " like ? and " + MediaStore.Video.Media.TITLE + " like ?", 
														new String[] {Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_MOVIES + "%", "%" + this.keyword + "%"},
														MediaStore.Video.VideoColumns.DATE_MODIFIED + " desc");
		// The float division rounds a partial last page up: 45 rows with pageSize 20 give
		// ceil(2.25) = 3 pages, and no rows give 0.
		this.pageCount = (int)Math.ceil((float)cursor.getCount() / this.pageSize);
		this.toolbar.setSubtitle("第" + this.page + "/" + this.pageCount + "页");
		this.keywordInput.setText(this.keyword);
		
		this.videos = new ArrayList();
		int moved_index = 0;
		// Parks the cursor one row before the page's first row, so the first moveToNext lands on
		// it. Page 1 moves to -1, which is before the first row; page 2 moves to 19, so reading
		// starts at row 20. A position past the end leaves the page empty.
		cursor.moveToPosition((this.page - 1) * this.pageSize - 1);
		
		int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
		int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		int artistIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST);
		int titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);
		int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
		int durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

		while(cursor.moveToNext()){
			moved_index++;
			// moved_index counts rows read; reading row pageSize + 1 ends the loop, so a page
			// holds at most pageSize items.
			if(moved_index > this.pageSize) break;
			
			MediaItem videoItem = new VideoItem();
			videoItem.setVid(cursor.getString(idIndex));
			videoItem.setSource("local");
			videoItem.setTitle(cursor.getString(titleIndex));
			videoItem.setThumb("");
			videoItem.setFilePath(cursor.getString(pathIndex));
			// DATE_MODIFIED is in seconds while SimpleDateFormat expects milliseconds, hence the
			// factor of 1000.
			videoItem.setDate((new SimpleDateFormat("yyyy-MM-dd")).format(cursor.getLong(dateIndex) * 1000));
			videoItem.setDuration(MediaActions.formatDuration(cursor.getInt(durationIndex)));
			videoItem.setArtists(cursor.getString(artistIndex));
			// A title such as "A-B" becomes artist "A" and title "B"; a title with no dash or with
			// two or more dashes keeps the MediaStore title and artist.
			if(cursor.getString(titleIndex).split("-").length == 2){ // 歌手-歌曲名
				videoItem.setArtists(cursor.getString(titleIndex).split("-")[0]);
				videoItem.setTitle(cursor.getString(titleIndex).split("-")[1]);
			}
			
			this.videos.add(videoItem);
		}
		cursor.close();
		
		ListAdapter adapter = new VideoAdapter(VideoDownloadActivity.this, this.videos);	
		this.listView.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The loop skips the last entry, so the last entry on a page falls through to loading the
		// next page and playing its first item. When there is no next page, nothing plays.
		if(requestCode == 100 && resultCode == 200){ // 播放下一首
			for(int i = 0; i < this.videos.size() - 1; i++){
				if(((VideoItem)this.videos.get(i)).getVid() == this.selectedItem.getVid()){
					this.listView.smoothScrollToPosition(i + 1);
					this.selectedItem = (VideoItem)this.videos.get(i + 1);
					this.actions.playVideo(this.selectedItem);
					return;
				}
			}
			if(this.page < this.pageCount){
				this.page++;
				this.loadVideos();
				this.listView.smoothScrollToPosition(0);
				this.selectedItem = (VideoItem)this.videos.get(0);
				this.actions.playVideo(this.selectedItem);
			}
		}
		// Stepping back stays within the current page, so the first entry of a page has no
		// previous item here and nothing is played.
		if(requestCode == 100 && resultCode == 100){ // 播放上一首
			for(int i = 1; i < this.videos.size(); i++){
				if(((VideoItem)this.videos.get(i)).getVid() == this.selectedItem.getVid()){
					this.listView.smoothScrollToPosition(i - 1);
					this.selectedItem = (VideoItem)this.videos.get(i - 1);
					this.actions.playVideo(this.selectedItem);
					return;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ids match onCreateContextMenu: 1 play, 2 share, 3 convert, 4 delete.
		if(item.getItemId() == 1){
			this.actions.playVideo(this.selectedItem);
		} else if(item.getItemId() == 2){
			this.actions.shareItem(this.selectedItem);
		} else if(item.getItemId() == 3){
			this.actions.showConvertDialog(selectedItem);
		} else if(item.getItemId() == 4){
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle("删除本地视频").setMessage("将删除本地文件：" + this.selectedItem.getFilePath() + "，删除后无法恢复，确定删除吗？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Runs only after confirmation. A writable file is deleted, its MediaStore row
					// is removed by id and the page is reloaded. A file that is not writable stays
					// in place, and storage permission is requested instead.
					File video = new File(VideoDownloadActivity.this.selectedItem.getFilePath());
					if(video.canWrite()){
						video.delete();
						VideoDownloadActivity.this.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID + " = ?", 
																			   new String[] {VideoDownloadActivity.this.selectedItem.getVid()});
						VideoDownloadActivity.this.loadVideos();
					} else {
						VideoDownloadActivity.this.actions.requestStoragePermission();
					}
				}
			});
			builder.setNegativeButton("取消", null).create().show();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_video);
		this.actions = new MediaActions(this);

		this.toolbar = this.findViewById(R.id.toolbar);
		this.setSupportActionBar(this.toolbar);
		this.toolbar.setTitle("本地视频");
		this.keywordInput = findViewById(R.id.keyword);
		
		// Screen size sets the gesture thresholds below. A vertical drag must exceed a third of
		// the height and a horizontal swipe half the width, for example 640 px and 540 px on a
		// 1080 x 1920 screen.
		DisplayMetrics display = this.getResources().getDisplayMetrics();
		final int width = display.widthPixels;
		final int height = display.heightPixels;

		this.listView = this.findViewById(R.id.list);
		
		this.listView.setOnTouchListener(new View.OnTouchListener() {
			float downX = 0, downY = 0;
			int firstItem = 0, lastItem = 1;
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					downX = event.getX();
					downY = event.getY();
					// Visible positions are read at touch-down, before the drag scrolls the list,
					// so the edge tests describe where the gesture started.
					firstItem = VideoDownloadActivity.this.listView.getFirstVisiblePosition();
					lastItem = VideoDownloadActivity.this.listView.getLastVisiblePosition();
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					// The checks run in order, so a long diagonal drag that passes a vertical test
					// never reaches the horizontal ones. A drag that qualifies for nothing returns
					// without reloading.
					if(firstItem == 0 && (event.getY() - downY) > (height / 3) && VideoDownloadActivity.this.page > 1){ // 下拉：上一页
						VideoDownloadActivity.this.page--;
					} else if(lastItem == VideoDownloadActivity.this.listView.getCount() - 1 && (downY - event.getY()) > (height / 3) && VideoDownloadActivity.this.page < VideoDownloadActivity.this.pageCount){ // 上拉：下一页
						VideoDownloadActivity.this.page++;
					} else if((downX - event.getX()) > (width / 2) && VideoDownloadActivity.this.page < VideoDownloadActivity.this.pageCount){ // 向左滑动
						VideoDownloadActivity.this.page++;
					} else if((event.getX() - downX) > (width / 2) && VideoDownloadActivity.this.page > 1){ // 向右滑动
						VideoDownloadActivity.this.page--;
					} else {
						return false;
					}
					VideoDownloadActivity.this.loadVideos();
				}
				// Returning false leaves the event to the ListView, so scrolling, taps and long
				// presses still work.
				return false;
			}
		});
		
		this.loadVideos();
		
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				VideoDownloadActivity.this.selectedItem = (VideoItem)VideoDownloadActivity.this.videos.get(position);
				VideoDownloadActivity.this.actions.playVideo(VideoDownloadActivity.this.selectedItem);
			}

		});
		
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View v, int index, long id) {
				// Stores the row before the context menu is built; returning false lets the
				// ListView go on to open the menu registered below, whose header reads
				// selectedItem.
				VideoDownloadActivity.this.selectedItem = (VideoItem)VideoDownloadActivity.this.videos.get(index);
				return false;
			}
		});
		
		this.listView.setOnKeyListener(new View.OnKeyListener() { 
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Key-up events are ignored so the page changes on the down event of a press;
				// false is always returned so the ListView also handles the key.
				if (event.getAction() == KeyEvent.ACTION_UP){
					return false;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
					if(VideoDownloadActivity.this.page < VideoDownloadActivity.this.pageCount){
						VideoDownloadActivity.this.page++;
					} else {
						return false;
					}
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
					if(VideoDownloadActivity.this.page > 1){
						VideoDownloadActivity.this.page--;
					} else {
						return false;
					}
				} else {
					return false;
				}
				VideoDownloadActivity.this.loadVideos();
		        return false;
			}
		});
		
		this.registerForContextMenu(this.listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.setHeaderTitle(this.selectedItem.getTitle());
		menu.setHeaderIcon(R.drawable.ic_launcher);
		menu.add(1, 1, 0, "播放视频");
		menu.add(1, 2, 0, "分享视频");
		menu.add(1, 3, 0, "转码为MP3");
		menu.add(1, 4, 0, "删除视频");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.local_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// A new search starts again from page 1, because the new keyword may match fewer pages
		// than the current page number.
		if (item.getItemId() == R.id.search){
			this.keyword = this.keywordInput.getText().toString(); this.page = 1;
			this.loadVideos();
		}
		if (item.getItemId() == R.id.scan){
			this.actions.scanMoviesDir();
			this.loadVideos();
		}
		return super.onOptionsItemSelected(item);
	}

}
