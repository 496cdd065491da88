/*
 * Shows records of the history table in the app's database, filtered by a keyword on title or
 * artists, newest id first, one page of pageSize rows at a time. loadPage counts the matches,
 * derives pageCount and pulls page back into range, then fetches the page with limit and rebuilds
 * the videos list and adapter. queryHistory fetches every match without paging for audio playback.
 * Drags, swipes, D-pad keys, search, removal, clearing and the next-item result change page or
 * keyword and then call loadPage. A tap or long press stores the chosen row in selectedItem for
 * the context menu and result handler.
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
import android.widget.ListAdapter;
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

public class VideoHistoryActivity extends AppCompatActivity {

	/**
	 * Created in onCreate; carries out playback, history, collection, download and external-app
	 * actions for this screen.
	 */
	private MediaActions actions;
	public EditText keywordInput;
	public ListView listView;
	public VideoItem selectedItem;
	public Toolbar toolbar;

	public String keyword = "";
	/**
	 * One-based page number; loadPage pulls it back to pageCount when it lies past the last page.
	 */
	public int page = 1;
	public int pageCount = 1;
	public int pageSize = 20;
	/**
	 * VideoItem objects of the current page only, in list order, so list positions index straight
	 * into it.
	 */
	public ArrayList videos;

	/**
	 * Builds a VideoItem for every history row that matches the keyword, with no limit, in the
	 * same newest-first order that loadPage pages through.
	 */
	protected ArrayList queryHistory()
	{
		ArrayList playlist = new ArrayList();
		DatabaseHelper dbhelper = new DatabaseHelper(this.getApplicationContext());
		// 转义单引号，避免关键字破坏SQL语句
		String escapedKeyword = this.keyword.replace("'", "''");
		ArrayList data = dbhelper.queryList("select * from history where title like '%" + escapedKeyword + "%' or artists like '%" + escapedKeyword + "%' order by id desc");
		for(int i = 0; i < data.size(); i++){
			// Each row is a map from column name to string value; the same columns are copied as
			// in loadPage.
			Map<String, String> item = (Map<String, String>)data.get(i);
			VideoItem video = new VideoItem();
			video.setVid(item.get("vid"));
			video.setSource(item.get("source"));
			video.setTitle(item.get("title"));
			video.setThumb(item.get("thumb"));
			video.setDuration(item.get("duration"));
			video.setDate(item.get("cdate"));
			video.setArtists(item.get("artists"));
			video.setDefinition(item.get("definition"));
			
			playlist.add(video);
		}
		return playlist;
	}
	
	protected void loadPage()
	{
		DatabaseHelper dbhelper = new DatabaseHelper(this.getApplicationContext());
		// 转义单引号，避免关键字破坏SQL语句
		String escapedKeyword = this.keyword.replace("'", "''");
		// The count arrives as a string and is parsed as a double so the division below is not
		// truncated. For example, 41 records with pageSize 20 give ceil(2.05) = 3 pages, and no
		// records give 0.
		double recordCount = Double.parseDouble(dbhelper.queryString("select count(*) from history where title like '%" + escapedKeyword + "%' or artists like '%" + escapedKeyword + "%'"));
		this.pageCount = (int)Math.ceil(recordCount / this.pageSize);
		// A page left empty by a removal gives way to the new last page.
		if(this.page > this.pageCount && this.pageCount > 0){
			this.page = this.pageCount;
		}
		
		// Page 3 gives offset 40, and SQLite's "limit offset, count" form then returns records 41
		// to 60. With no records pageCount is 0, the page number is left as it was and the query
		// returns nothing.
		int offset = (this.page - 1) * this.pageSize;
		ArrayList data = dbhelper.queryListWithArgs("select * from history where title like '%" + escapedKeyword + "%' or artists like '%" + escapedKeyword + "%' order by id desc limit ?, ?", 
													new String[] {offset + "", this.pageSize + ""});
		this.videos = new ArrayList();
		for(int i = 0; i < data.size(); i++){
			Map<String, String> item = (Map<String, String>)data.get(i);
			VideoItem video = new VideoItem();
			video.setVid(item.get("vid"));
			video.setSource(item.get("source"));
			video.setTitle(item.get("title"));
			video.setThumb(item.get("thumb"));
			video.setDuration(item.get("duration"));
			video.setDate(item.get("cdate"));
			video.setArtists(item.get("artists"));
			video.setDefinition(item.get("definition"));
			
			this.videos.add(video);
		}
		
		this.toolbar.setSubtitle("第" + this.page + "/" + this.pageCount + "页");
		this.keywordInput.setText(this.keyword);
		ListAdapter adapter = new VideoAdapter(VideoHistoryActivity.this, this.videos);	
		this.listView.setAdapter(adapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Matches the selected entry by vid among all but the last entry. The last entry on a page
		// therefore falls through to loading the next page and playing its first item; nothing
		// plays when there is no next page.
		if(requestCode == 100 && resultCode == 200){ // 播放下一首
			for(int i = 0; i < this.videos.size() - 1; i++){
				if(((VideoItem)this.videos.get(i)).getVid().equals(this.selectedItem.getVid())){
					this.listView.smoothScrollToPosition(i + 1);
					this.selectedItem = (VideoItem)this.videos.get(i + 1);
					this.actions.playVideo(this.selectedItem);
					return;
				}
			}
			if(this.page < this.pageCount){
				this.page++;
				this.loadPage();
				this.listView.smoothScrollToPosition(0);
				this.selectedItem = (VideoItem)this.videos.get(0);
				this.actions.playVideo(this.selectedItem);
			}
		}
		// Stepping back stays within the page, so the first entry of a page has no previous item
		// here.
		if(requestCode == 100 && resultCode == 100){ // 播放上一首
			for(int i = 1; i < this.videos.size(); i++){
				if(((VideoItem)this.videos.get(i)).getVid().equals(this.selectedItem.getVid())){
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
		// Ids follow onCreateContextMenu: 1 play video, 2 play audio, 3 remove, 4 collect, 5 and 6
		// download as MP4 or MP3, 7 open elsewhere.
		if(item.getItemId() == 1){
			this.actions.playVideo(this.selectedItem);
		} else if(item.getItemId() == 2){
			// The whole filtered history, not only the visible page, is stored as the shared
			// playlist before playAudio starts.
			MediaActions.playlist = this.queryHistory();
			this.actions.playAudio(this.selectedItem, "video_history");
		} else if(item.getItemId() == 3){
			// The record is removed before loadPage, so the reloaded page no longer shows it, and
			// loadPage moves back a page if this emptied the last one. The item is then also
			// dropped from the video_history playlist.
			this.actions.removeFromHistory(this.selectedItem);
			Toast.makeText(this.getApplicationContext(), "删除历史成功", Toast.LENGTH_LONG).show();
			this.loadPage();
			this.actions.removeFromPlaylist(this.selectedItem, "video_history");
		} else if(item.getItemId() == 4){
            this.actions.addToCollect(this.selectedItem);
			Toast.makeText(this.getApplicationContext(), "添加收藏成功", Toast.LENGTH_LONG).show();
		} else if(item.getItemId() == 5){
			this.actions.showDownloadVideoDialog(this.selectedItem);
		} else if(item.getItemId() == 6){
			this.actions.showDownloadAudioDialog(this.selectedItem);
		} else if(item.getItemId() == 7){
			this.actions.openInExternalApp(this.selectedItem);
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
		this.toolbar.setTitle("播放历史");
		this.keywordInput = findViewById(R.id.keyword);
		
		DisplayMetrics display = this.getResources().getDisplayMetrics();
		// Screen size sets the gesture thresholds: vertical drags must exceed a third of the
		// height and horizontal swipes half the width, for example 640 px and 540 px on a 1080 x
		// 1920 screen.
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
					// Visible positions are taken at touch-down, before the drag scrolls the list,
					// so the edge tests refer to where the gesture began.
					firstItem = VideoHistoryActivity.this.listView.getFirstVisiblePosition();
					lastItem = VideoHistoryActivity.this.listView.getLastVisiblePosition();
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					// Vertical checks come first, so a long diagonal drag that qualifies both ways
					// turns the page by the vertical rule. A drag that qualifies for nothing
					// returns without reloading.
					if(firstItem == 0 && (event.getY() - downY) > (height / 3) && VideoHistoryActivity.this.page > 1){ // 下拉：上一页
						VideoHistoryActivity.this.page--;
					} else if(lastItem == VideoHistoryActivity.this.listView.getCount() - 1 && (downY - event.getY()) > (height / 3) && VideoHistoryActivity.this.page < VideoHistoryActivity.this.pageCount){ // 上拉：下一页
						VideoHistoryActivity.this.page++;
					} else if((downX - event.getX()) > (width / 2) && VideoHistoryActivity.this.page < VideoHistoryActivity.this.pageCount){ // 向左滑动
						VideoHistoryActivity.this.page++;
					} else if((event.getX() - downX) > (width / 2) && VideoHistoryActivity.this.page > 1){ // 向右滑动
						VideoHistoryActivity.this.page--;
					} else {
						return false;
					}
					VideoHistoryActivity.this.loadPage();
				}
				// Returning false leaves scrolling, taps and long presses to the ListView.
				return false;
			}
		});
		
		// loadPage writes to the toolbar, keywordInput and listView, so all three must be assigned
		// first, as the lines above do.
		this.loadPage();
		
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				VideoHistoryActivity.this.selectedItem = (VideoItem)VideoHistoryActivity.this.videos.get(position);
				VideoHistoryActivity.this.actions.playVideo(VideoHistoryActivity.this.selectedItem);
			}

		});
		
		this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parent, View v, int index, long id) {
				// Set before the context menu opens; returning false lets the ListView go on to
				// show the menu registered below, whose header reads selectedItem.
				VideoHistoryActivity.this.selectedItem = (VideoItem)VideoHistoryActivity.this.videos.get(index);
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
					if(VideoHistoryActivity.this.page < VideoHistoryActivity.this.pageCount){
						VideoHistoryActivity.this.page++;
					} else {
						return false;
					}
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
					if(VideoHistoryActivity.this.page > 1){
						VideoHistoryActivity.this.page--;
					} else {
						return false;
					}
				} else {
					return false;
				}
				VideoHistoryActivity.this.loadPage();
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
		menu.add(1, 2, 0, "播放音频");
		menu.add(1, 3, 0, "删除播放历史");
		menu.add(1, 4, 0, "添加到收藏");
		menu.add(1, 5, 0, "下载为MP4");
		menu.add(1, 6, 0, "下载为MP3");
		menu.add(1, 7, 0, "其他打开方式");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.history_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.search){
			// A new search restarts at page 1, since the new keyword may match fewer pages than
			// the current page number.
			this.keyword = this.keywordInput.getText().toString(); this.page = 1;
			this.loadPage();
		}
		if (item.getItemId() == R.id.clear_history){
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setTitle("清空播放历史").setMessage("将删除全部播放记录，删除后无法恢复，确定删除吗?");
			builder.setNegativeButton("取消", null);
			// Clearing runs only after the confirm button is pressed; loadPage then re-reads the
			// table and recomputes the page count.
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					VideoHistoryActivity.this.actions.clearHistory();
					VideoHistoryActivity.this.loadPage();
				}
			});
			builder.create().show();
		}
		return super.onOptionsItemSelected(item);
	}

}
