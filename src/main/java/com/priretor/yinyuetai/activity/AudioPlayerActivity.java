/*
 * Drives an audio player screen that plays entries of the static playlist and index held in
 * MediaActions through AudioService, which it both starts and binds, and shows title, artists,
 * progress and three lyric lines. onCreate picks the song from an "id" extra or from a playlist
 * built from the device's Music folder, then starts and binds the service; once bound, the stored
 * binder carries every playback call. A background thread polls every 100 ms and posts to a
 * main-thread Handler, which reads position and duration from the binder and refreshes the seek
 * bar, time labels and lyrics. That Handler also notices when the current playlist entry has
 * changed. Lyrics can be searched online, downloaded, shifted by an offset, and written to or
 * deleted from an .lrc file beside a local track.
 */
package com.priretor.yinyuetai.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore.Audio.Media;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.media.AsyncHttpRequest;
import app.media.LyricParser;
import app.media.MediaActions;
import app.media.MediaItem;
import app.media.MusicItem;
import app.media.VideoItem;

import com.priretor.yinyuetai.R;
import com.priretor.yinyuetai.libs.AudioService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerActivity extends AppCompatActivity {
  /**
   * Read by the polling thread and cleared on destroy or exit; the loop ends once it is false.
   */
  private boolean running = true;
  /**
   * Vid of the track the screen shows; empty means none chosen yet. The handler compares it with
   * the current playlist entry, and onServiceConnected calls replay only when it is non-empty.
   */
  private String currentId = "";
  private PlaybackConnection connection;
  private Intent serviceIntent;
  /**
   * Null until onServiceConnected runs; the seek and button listeners use it without a null check,
   * so they depend on the binding having completed.
   */
  private AudioService.AudioBinder binder;
  private SharedPreferences prefs;
  private LyricParser lyrics;
  private TextView lrcPrevious;
  private TextView lrcNow;
  private TextView lrcNext;
  private TextView totalTime;
  private TextView currentTime;
  private SeekBar seekBar;
  private ImageButton playPause;
  private ImageButton previousButton;
  private ImageButton nextButton;
  /**
   * Runs on the main looper so views can be touched; every message, whatever its what, triggers
   * one full refresh from the binder's state.
   */
  private Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      int position = binder.getPosition();
      int duration = binder.getDuration();
      boolean playing = binder.isPlaying();
      seekBar.setMax(duration);
      seekBar.setProgress(position);
      if (lyrics != null) {
        ArrayList<HashMap<String, String>> list;
        list = lyrics.getLines();
        if (list.size() > 0) {
          // Index of the lyric line for the current position in ms; a negative index blanks the
          // current line.
          int lineNo = lyrics.findLineIndex(position);
          lrcNow.setText(lineNo >= 0 ? "" + list.get(lineNo).get("content") : "");
          lrcPrevious.setText(lineNo > 0 ? "" + list.get(lineNo - 1).get("content") : "");
          lrcNext.setText(lineNo < list.size() - 1 ? "" + list.get(lineNo + 1).get("content") : "");
        } else {
          // Shown when a parser exists but holds no lines; the previous and next lines keep their
          // old text.
          lrcNow.setText("暂无歌词");
        }
      }
      currentTime.setText(MediaActions.formatDuration(position));
      totalTime.setText(MediaActions.formatDuration(duration));
      playPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
      // Previous and next change playIndex without touching currentId, so their changes, like any
      // other change to the current entry, are picked up here and trigger a reload of title and
      // lyrics.
      if (!currentId.equals(MediaActions.playlist.get(MediaActions.playIndex).getVid())) {
        currentId = MediaActions.playlist.get(MediaActions.playIndex).getVid();
        updateSongInfo();
        refreshLyrics();
      }
      super.handleMessage(msg);
    }
  };

  /**
   * Receives the service's binder once binding completes; no other method assigns the binder.
   */
  private class PlaybackConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder boundService) {
      binder = (AudioService.AudioBinder)boundService;
      if (!currentId.equals("")) {
        // Replay runs only when a song was chosen, either from the intent or from the restored
        // local playlist.
        binder.replay();
      }
      // The refresh in onCreate runs before the binder exists and does nothing, so the first real
      // lyric load happens here.
      refreshLyrics();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

  }

  /**
   * Applies the offset to the current parser, then for local music tracks writes the parser's text
   * to the .lrc file beside the audio file. File.canWrite is false for a missing file too, so only
   * an existing writable .lrc is rewritten; otherwise storage permission is requested and nothing
   * is written this time.
   */
  private void saveLyricOffset(int offset) {
    if (lyrics != null) {
      lyrics.setOffset(offset);
    }
    MediaItem song = MediaActions.playlist.get(MediaActions.playIndex);
    if (song instanceof MusicItem && song.getSource().equals("local")) {
      try {
        String txt = lyrics.getText();
        byte[] buf = txt.getBytes();
        File local = new File(song.getFilePath().replaceAll("\\.[^./]*$", "") + ".lrc");
        if (! local.canWrite()) {
          new MediaActions(this).requestStoragePermission();
        } else {
          try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(buf, 0, buf.length);
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Takes the parser from the service; before binding, the current parser is left as it is.
   */
  private void refreshLyrics() {
    if (binder != null) {
      lyrics = binder.getLyrics();
    }
  }

  /**
   * Fetches lyric text for a search-result id. A status other than 1 shows the server's message.
   * For local music tracks the text is saved as an .lrc and the parser is taken from the service
   * again; for other items it is parsed in memory only, replacing the current parser.
   */
  private void downloadLyric(String songId) {
    AsyncHttpRequest client;
    client = new AsyncHttpRequest(MediaActions.baseUrl + "/api/lrc/detail?id=" + songId) {
      @Override
      public void onSuccess() {
        JSONObject res;
        try {
          res = new JSONObject(getText());
          if (res.getInt("status") != 1) {
            Toast.makeText(getApplicationContext(), res.getString("msg"), Toast.LENGTH_LONG).show();
            return;
          }
          String lrc = res.getJSONObject("data").getString("lrc");
          // Text of length 0 or 1 is treated as no lyric and ignored.
          if (lrc.length() > 1) {
            MediaItem song = MediaActions.playlist.get(MediaActions.playIndex);
            if (song instanceof MusicItem && song.getSource().equals("local")) {
              byte[] txt = lrc.getBytes();
              // The .lrc path replaces the audio path's extension, e.g. "/Music/a.flac" becomes
              // "/Music/a.lrc".
              File local = new File(song.getFilePath().replaceAll("\\.[^./]*$", "") + ".lrc");
              try (FileOutputStream out = new FileOutputStream(local)) {
                out.write(txt, 0, txt.length);
              }
              refreshLyrics();
            } else {
              lyrics = new LyricParser(lrc);
            }
          }
        } catch (JSONException | IOException e) {
          e.printStackTrace();
        }
      }
    };
    // The search and detail requests send the same two headers and accept gzip.
    client.addHeader("User-Agent", MediaActions.userAgent);
    client.addHeader("Device-Id", MediaActions.deviceId);
    client.enableGzip();
    client.execute();
  }

  /**
   * Does nothing without a parser, since the dialog edits that parser's offset. The field is
   * prefilled with the current offset; cancel closes, delete removes the local .lrc, and save
   * parses the field as milliseconds.
   */
  private void showLyricDialog() {
    if (lyrics == null) {
      return;
    }
    Button cancel;
    Button save;
    Button delete;
    TextView offset;
    AlertDialog.Builder builder;
    View lyric;

    builder = new AlertDialog.Builder(this);
    lyric = View.inflate(this, R.layout.dialog_lyric, null);
    offset = lyric.findViewById(R.id.offset);
    cancel = lyric.findViewById(R.id.cancel);
    save = lyric.findViewById(R.id.save);
    delete = lyric.findViewById(R.id.delete);
    offset.setText("" + lyrics.getOffset());

    builder.setTitle("歌词调整").setView(lyric);
    // The dialog is shown before the listeners are attached; each handler captures it to dismiss
    // it.
    final Dialog dialog = builder.create();
    dialog.show();
    cancel.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    delete.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        deleteLocalLyric();
        dialog.dismiss();
      }
    });
    save.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        int time;
        try {
          // parseInt accepts a sign, so "-500" gives a negative offset; a value beyond int range
          // such as "9999999999" also fails here.
          time = Integer.parseInt(offset.getText().toString());
        } catch (NumberFormatException e) {
          // An empty field or a lone sign is no offset; the dialog stays open for a number.
          Toast.makeText(getApplicationContext(), "请输入偏移(毫秒)", Toast.LENGTH_SHORT).show();
          return;
        }
        saveLyricOffset(time);
        dialog.dismiss();
      }
    });
  }

  /**
   * Builds the playlist from the media store, limited to paths starting with the external Music
   * folder path, newest modified first. Each row becomes a local MusicItem whose vid is the media
   * store row id and whose file path is the DATA column.
   */
  private void loadLocalPlaylist() {
    String music = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_MUSIC;
    ContentResolver resolver = getContentResolver();
    ArrayList<MediaItem> playlist = new ArrayList<MediaItem>();
    Cursor cursor = resolver.query(Media.EXTERNAL_CONTENT_URI,
        null, "_data like ?", new String[]{ music + "%" }, "date_modified desc");
    // getColumnIndexOrThrow throws when a column is absent instead of returning -1.
    int columnId = cursor.getColumnIndexOrThrow(Media._ID);
    int columnUrl = cursor.getColumnIndexOrThrow(Media.DATA);
    int columnArtists = cursor.getColumnIndexOrThrow(Media.ARTIST);
    int columnTitle = cursor.getColumnIndexOrThrow(Media.TITLE);
    while (cursor.moveToNext()) {
      MediaItem song = new MusicItem();
      song.setVid(cursor.getString(columnId));
      song.setSource("local");
      song.setTitle(cursor.getString(columnTitle));
      song.setFilePath(cursor.getString(columnUrl));
      song.setArtists(cursor.getString(columnArtists));
      playlist.add(song);
    }
    cursor.close();
    // Publishes the list through the static field that every other method reads.
    MediaActions.playlist = playlist;
    // Restores the saved index, or 0 when nothing is stored or the folder has shrunk below it.
    MediaActions.playIndex = prefs.getInt("playing", 0);
    if (MediaActions.playIndex >= playlist.size()) {
      MediaActions.playIndex = 0;
    }
    // Setting currentId here means the first poll does not count as a track change, and
    // onServiceConnected starts playback. An empty folder leaves it empty.
    if (!playlist.isEmpty()) {
      currentId = MediaActions.playlist.get(MediaActions.playIndex).getVid();
    }
  }

  /**
   * Removes the "position" key from the "config" preferences; called before each explicit track
   * change and on exit.
   */
  private void clearSavedPosition() {
    SharedPreferences.Editor saved = prefs.edit();
    saved.remove("position");
    saved.apply();
  }

  /**
   * Searches the lyric API with "title artists" as the keyword and lists hits as
   * "artists[duration]"; picking one downloads its lyric by id.
   */
  private void searchLyric() {
    MediaItem song = MediaActions.playlist.get(MediaActions.playIndex);
    String url = MediaActions.baseUrl;

    try {
      // If encoding throws, the request goes to the bare base URL.
      url = MediaActions.baseUrl + "/api/lrc/search?keyword=" + URLEncoder.encode(song.getTitle() + " " + song.getArtists(), "UTF-8");
    } catch (Exception e) {
    }

    AsyncHttpRequest client;
    client = new AsyncHttpRequest(url) {
      @Override
      public void onSuccess() {
        try {
          final JSONObject res = new JSONObject(getText());
          if (res.getInt("status") != 1) {
            Toast.makeText(getApplicationContext(), res.getString("msg"), Toast.LENGTH_LONG).show();
            return;
          }
          final JSONArray results = res.getJSONObject("data").getJSONArray("list");
          ArrayList<String> labels = new ArrayList<String>();
          for (int i=0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            String duration = "" + result.get("duration");
            String artists = result.getString("artists");
            labels.add(artists + "[" + duration + "]");
          }

          // A tapped index matches the JSON array index, because labels were added in array order.
          new AlertDialog.Builder(AudioPlayerActivity.this)
          .setTitle(song.getTitle())
          .setItems(labels.toArray(new CharSequence[0]), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int index) {
              try {
                String id = results.getJSONObject(index).getString("id");
                downloadLyric(id);
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          })
          .create().show();

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };
    client.addHeader("User-Agent", MediaActions.userAgent);
    client.addHeader("Device-Id", MediaActions.deviceId);
    client.enableGzip();
    client.execute();
  }

  /**
   * Only local music tracks have an .lrc beside them; for others, and when no file exists, nothing
   * happens.
   */
  private void deleteLocalLyric() {
    MediaItem song = MediaActions.playlist.get(MediaActions.playIndex);
    if (! (song instanceof  MusicItem) || !song.getSource().equals("local")) {
      return;
    }
    File local = new File(song.getFilePath().replaceAll("\\.[^./]*$", "") + ".lrc");
    if (local.exists()) {
      if (! local.canWrite()) {
        new MediaActions(this).requestStoragePermission();
      } else {
        local.delete();
        // The lyric lines are blanked at once instead of waiting for the next poll.
        lrcPrevious.setText("");
        lrcNow.setText("");
        lrcNext.setText("");
        refreshLyrics();
        Toast.makeText(getApplicationContext(), "已删除本地歌词文件", Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Fills the title and artists labels and the window title from the current entry; the album
   * label stays blank except for video items, which show their source there.
   */
  private void updateSongInfo() {
    MediaItem song = MediaActions.playlist.get(MediaActions.playIndex);
    TextView title;
    TextView artists;
    TextView album;

    lrcPrevious.setText("");
    lrcNow.setText("");
    lrcNext.setText("");
    title = findViewById(R.id.audio_title);
    artists = findViewById(R.id.audio_artists);
    album = findViewById(R.id.audio_album);
    title.setText("歌曲:" + song.getTitle());
    artists.setText("演唱:" + song.getArtists());
    album.setText("");
    setTitle(song.getArtists() + " - " + song.getTitle());

    if (song instanceof VideoItem) {
      album.setText("来源:" + song.getSource());
    }
  }

  // Polls the player every 100 ms while the activity is alive and refreshes the UI.
  private void startProgressUpdates() {
    // The thread posts only while something is playing, so a paused screen stops refreshing; the
    // play button sets its own icon on each press.
    new Thread(new Runnable() {
      @Override
      public void run() {
        while (running) {
          if (binder != null && binder.isPlaying()) {
            handler.sendEmptyMessage(0);
          }

          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }).start();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // An "id" extra selects that song within the existing playlist and clears the saved position;
    // with no id and no playlist yet, the local playlist is loaded instead.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_audio_player);

    prefs = getSharedPreferences("config", MODE_PRIVATE);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      currentId = extras.getString("id", "");
      if (!currentId.equals("")) {
        clearSavedPosition();
      }
    }

    lrcPrevious = findViewById(R.id.lrc_previous);
    lrcNow = findViewById(R.id.lrc_now);
    lrcNext = findViewById(R.id.lrc_next);
    totalTime = findViewById(R.id.txt_total);
    currentTime = findViewById(R.id.txt_current);
    seekBar = findViewById(R.id.seek_bar);
    playPause = findViewById(R.id.play_pause);
    previousButton = findViewById(R.id.previous);
    nextButton = findViewById(R.id.next);

    if (MediaActions.playlist == null && currentId.equals("")) {
      loadLocalPlaylist();
    }

    if (!currentId.equals("")) {
      // The loop has no break, so a duplicate vid selects the last match; an id not found leaves
      // playIndex unchanged.
      for (int i = 0; i < MediaActions.playlist.size(); i++) {
        if (currentId.equals(MediaActions.playlist.get(i).getVid())) {
          MediaActions.playIndex = i;
        }
      }
    }

    // With no song there is nothing to play or show.
    if (MediaActions.playlist.isEmpty()) {
      Toast.makeText(getApplicationContext(), "暂无本地音乐", Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    serviceIntent = new Intent(this, AudioService.class);
    connection = new PlaybackConnection();
    startService(serviceIntent);
    bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          // Only user drags seek; the handler's setProgress calls arrive with fromUser false, so
          // polling never seeks.
          binder.seekTo(progress);
        }
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });

    playPause.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (binder.isPlaying()) {
          binder.pause();
          playPause.setImageResource(android.R.drawable.ic_media_play);
        } else {
          binder.resume();
          playPause.setImageResource(android.R.drawable.ic_media_pause);
        }
      }
    });

    previousButton.setOnClickListener(new View.OnClickListener() {
      @Override
        public void onClick(View v) {
        // Stops at the first entry instead of wrapping around.
        if (MediaActions.playIndex > 0) {
          MediaActions.playIndex = MediaActions.playIndex - 1;
          clearSavedPosition();
          binder.replay();
        } else {
          Toast.makeText(getApplicationContext(), "已是第一首", Toast.LENGTH_LONG).show();
        }
      }
    });
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
        public void onClick(View v) {
        // Stops at the last entry instead of wrapping around.
        if (MediaActions.playIndex < MediaActions.playlist.size() - 1) {
          MediaActions.playIndex = MediaActions.playIndex + 1;
          clearSavedPosition();
          binder.replay();
        } else {
          Toast.makeText(getApplicationContext(), "已是最后一首", Toast.LENGTH_LONG).show();
        }
      }
    });
    lrcNow.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
        public boolean onLongClick(View view) {
          showLyricDialog();
          // Returning false leaves the long press unconsumed.
          return false;
        }
      });

    updateSongInfo();
    refreshLyrics();
    startProgressUpdates();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.audio_player_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // Ends the polling loop within one 100 ms sleep; the started service keeps playing. The
    // connection is released here unless the exit menu already has.
    running = false;
    if (connection != null) {
      unbindService(connection);
    }
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Handles an "id" extra delivered to a running instance. A blank id, the id already shown, or
    // an id absent from the playlist leaves playback unchanged, though any non-blank id still
    // clears the saved position.
    Bundle extras = intent.getExtras();
    String songId = "";
    if (extras != null) {
      songId = extras.getString("id", "");
      if (!songId.equals("")) {
        clearSavedPosition();
      }
    }
    if (!songId.equals("") && !songId.equals(currentId)) {
      for (int i = 0; i < MediaActions.playlist.size(); i++) {
        if (songId.equals(MediaActions.playlist.get(i).getVid())) {
          MediaActions.playIndex = i;
          currentId = songId;
          binder.replay();
          updateSongInfo();
          refreshLyrics();
        }
      }
    }
    super.onNewIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.audio_exit) {
      // Stops playback, unbinds, stops the service and clears the saved position before finishing;
      // nulling connection keeps onDestroy from unbinding a second time.
      running = false;
      binder.stop();
      unbindService(connection);
      connection = null;
      stopService(serviceIntent);
      clearSavedPosition();
      finish();
    }
    if (item.getItemId() == R.id.audio_loop) {
      // The toast reflects the loop state the binder returns after toggling.
      String tips = binder.toggleLoop() ? "已开启单曲循环" : "已关闭单曲循环";
      Toast.makeText(getApplicationContext(), tips, Toast.LENGTH_LONG).show();
    }
    if (item.getItemId() == R.id.desk_lrc) {
      binder.toggleLyricsWindow();
    }
    if (item.getItemId() == R.id.local) {
      Intent intent = new Intent();
      intent.setClass(getApplicationContext(), AudioDownloadActivity.class);
      startActivity(intent);
    }
    if (item.getItemId() == R.id.search_lrc) {
      searchLyric();
    }
    // Each item check is an independent if, and every selection is still passed to the superclass.
    return super.onOptionsItemSelected(item);
  }

}
