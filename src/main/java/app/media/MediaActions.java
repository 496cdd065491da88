/*
 * Gathers the actions an activity runs on media items: playing local or remote videos and queued
 * audio, downloading a video, extracting or re-encoding audio with FFmpeg into the Music folder,
 * keeping the collect and history tables, and sharing files. Each remote action first sends a
 * detail request to baseUrl and reads the stream address from the JSON data.url. An FFmpeg job
 * runs on one worker thread while a second thread polls its progress every 500 ms and posts it to
 * progressHandler on the main looper. The handler updates the one progressBar field, which is
 * taken from whichever dialog was opened last. The converting flag, ffmpegLoaded and the playlist
 * state are static, so every instance shares them.
 */
package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.priretor.ffmpeg.FFmpegUtil;
import com.priretor.player.PlayerActivity;
import com.priretor.yinyuetai.R;
import com.priretor.yinyuetai.activity.AudioPlayerActivity;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance wraps one activity, which it uses for dialogs, toasts, intents, private storage
 * and database helpers.
 */
public class MediaActions {
    /**
     * Sent as the User-Agent header on detail requests and on library downloads; it is filled in
     * elsewhere and sent as it stands.
     */
    public static String userAgent;
	/**
	 * Sent as the Device-Id header on every detail request.
	 */
	public static String deviceId;
    private Activity activity;
	/**
	 * Audio queue that removeFromPlaylist edits together with playIndex; it must be set before
	 * that method runs for the current source.
	 */
	public static ArrayList<MediaItem> playlist;
	/**
	 * Source of the queue now playing, set by playAudio; removeFromPlaylist only edits the list
	 * when its source argument equals this.
	 */
	public static String currentSource = "";
	/**
	 * Position in playlist of the entry now playing; removeFromPlaylist shifts or resets it as
	 * entries are removed.
	 */
	public static int playIndex = 0;
	/**
	 * True while an FFmpeg command runs; volatile because the worker thread clears it while the
	 * polling thread reads it in its loop. Both audio dialogs refuse to open while it is set.
	 */
	private static volatile boolean converting = false;
	/**
	 * Set once System.load has run for both libraries in this process; uninstallFFmpeg clears it,
	 * so the next ensureFFmpegLoaded checks the files again.
	 */
	private static boolean ffmpegLoaded = false;
	/**
	 * Library files that are downloaded, checked, loaded and deleted; ensureFFmpegLoaded loads
	 * them in this array order.
	 */
	private static String[] ffmpegLibNames = new String[]{
    	"libffmpeg.so",
		"libffutils.so"
    };

	public static String baseUrl = "https://media.example";
	
    public MediaActions(Activity a) {
		activity = a;
	}
	
	/**
	 * Turns milliseconds into mm:ss with each part padded to two digits. Minutes are not capped at
	 * 59: 3725000 ms is 3725 s, which gives 62 min 5 s, "62:05". Any value under 1000 gives
	 * "00:00".
	 */
	public static String formatDuration(int d) {
		d = d/1000;
		return (d/60<10?"0"+(d/60):""+(d/60))+":" + (d%60<10?"0"+(d%60):""+(d%60));
	}
	
	/**
	 * Re-encodes the item's local file into a tagged mp3 with a volume filter. It shows nothing
	 * except the install prompt when FFmpeg is not loaded, and it shows only a toast when a
	 * conversion is already running.
	 */
	public void showConvertDialog(final VideoItem item) {
        if (!ensureFFmpegLoaded()) {
            return;
        }
		if (converting) {
			Toast.makeText(activity, "正在进行转码操作，请稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View dialog_view = View.inflate(activity, R.layout.dialog_download, null);
        final TextView singger = dialog_view.findViewById(R.id.singger);
		final TextView song = dialog_view.findViewById(R.id.song);
		LinearLayout layout = dialog_view.findViewById(R.id.volume_layout);
		// The volume row is shown because the typed level goes into FFmpeg's volume filter; the
		// video dialog hides it.
		layout.setVisibility(LinearLayout.VISIBLE);
		final TextView volume = dialog_view.findViewById(R.id.volume);
		final Button download = dialog_view.findViewById(R.id.download);
		download.setText("转码");
		
		singger.setText(item.getArtists());
		song.setText(item.getTitle());
		
		download.setClickable(true);
		singger.setEnabled(true);
		song.setEnabled(true);
		volume.setEnabled(true);
		
		// Stored in the shared field so that progressHandler drives this dialog's bar; opening
		// another dialog replaces it.
		progressBar = dialog_view.findViewById(R.id.progress);
        builder.setTitle("转码音乐")
		.setView(dialog_view);
		
		final Dialog dialog = builder.create();
		dialog.show();
		
		download.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Each field must hold at least one non-space character; the first empty field
					// shows a toast and leaves the form editable.
					if (singger.getText().toString().trim().length() < 1) {
						Toast.makeText(activity, "请输入歌手名", Toast.LENGTH_SHORT).show();
						return;
					}
					if (song.getText().toString().trim().length() < 1) {
						Toast.makeText(activity, "请输入歌曲名", Toast.LENGTH_SHORT).show();
						return;
					}
					if (volume.getText().toString().trim().length() < 1) {
						Toast.makeText(activity, "请输入音量", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Semicolons and commas become spaces. Spaces then become underscores in the
					// file name and commas in the artist tag, so "A, B" becomes "A  B", which
					// gives "A__B" in the name and "A,,B" as the tag.
					final String artist = singger.getText().toString().trim().replace(";", " ").replace(",", " ");
					final String title = song.getText().toString().trim();
					final String level = volume.getText().toString().trim();
					// Target is Music/<artist>-<title>.mp3 under external storage, with all spaces
					// removed from the title. For example, artist "A B" and title "My Song" give
					// Music/A_B-MySong.mp3. The -y flag lets FFmpeg overwrite an existing file.
					final String file = Environment.getExternalStorageDirectory()+ "/"+Environment.DIRECTORY_MUSIC+"/"+artist.replace(" ", "_")+"-"+title.replace(" ", "")+".mp3";
					// The Music folder is created when it is absent, and the result of mkdirs is
					// not checked.
					File folder = new File(Environment.getExternalStorageDirectory()+ "/"+Environment.DIRECTORY_MUSIC);
					if (!folder.exists()) {
						folder.mkdirs();
					}
					// Controls are locked so that a second click can't start another job; nothing
					// here unlocks them, and the dialog is dismissed when the job ends.
					download.setClickable(false);
					singger.setEnabled(false);
					song.setEnabled(false);
					volume.setEnabled(false);
					
					final String inputPath = item.getFilePath();
					// An empty file path starts no threads.
					if (inputPath.length()>0) {
						Toast.makeText(activity, "文件保存到:"+file, Toast.LENGTH_LONG).show();
						// Set on this thread before either worker starts, so the poll loop below
						// sees true on its first check.
						converting = true;
						new Thread(new Runnable(){
									@Override
									public void run() {
										// Blocks until FFmpeg returns. The command takes the
										// input, title and artist metadata, a volume filter with
										// the typed level, and then the output path. Clearing
										// converting afterwards ends the poll loop.
										FFmpegUtil.runCommand(new String[]{"ffmpeg","-y","-i",inputPath,"-metadata","title="+title,"-metadata","artist="+artist.replace(" ", ","),"-filter:a","volume="+level,file});
										converting = false;
									}
								}).start();
						new Thread(new Runnable(){
									@Override
									public void run() {
										// While the job runs, this loop sends what 0 every 500 ms
										// carrying FFmpegUtil's duration and progress; the handler
										// applies them on the main thread.
										while (converting) {
											try {
												Message msg = new Message();
												Bundle bdl = new Bundle();
												bdl.putInt("total", FFmpegUtil.getDuration());
												bdl.putInt("progress", FFmpegUtil.getProgress());
												msg.setData(bdl);
												msg.what = 0;
												progressHandler.sendMessage(msg);
												Thread.sleep(500); 
											} catch (InterruptedException e) {
												e.printStackTrace();									
											}
										}
										// After the loop ends, the new file is handed to the media
										// scanner, what 1 fills the bar and shows a toast, and the
										// dialog closes.
										MediaScannerConnection.scanFile(activity, new String[]{file}, null, null);
										progressHandler.sendEmptyMessage(1);
										dialog.dismiss();
									}
								}).start();
					}
				}
			});
	}
	
	/**
	 * Deletes both library files from the private libs directory and clears ffmpegLoaded, so the
	 * next audio action finds them missing and offers the download again. The results of delete
	 * are not checked.
	 */
	public void uninstallFFmpeg() {
		File folder = activity.getDir("libs", Activity.MODE_PRIVATE);
        for (String name : ffmpegLibNames) {
            File file = new File(folder, name);
            if (file.exists()) {
                file.delete();
            }
        }
        ffmpegLoaded = false;
		Toast.makeText(activity, "FFmpeg组件已卸载", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Deleting by vid before inserting means that adding the same item twice leaves one row for
	 * its vid, holding the latest fields.
	 */
	public void addToCollect(VideoItem item) {
		DatabaseHelper helper = new DatabaseHelper(activity);
		helper.executeWithArgs("delete from collect where vid = ?", new Object[]{item.getVid()});
		helper.executeWithArgs("insert into collect (vid, source, title, thumb, duration, cdate, artists, definition) values (?,?,?,?,?,?,?,?)",
				 new Object[]{item.getVid(), item.getSource(), item.getTitle(), item.getThumb(), item.getDuration(), item.getDate(), item.getArtists(), item.getDefinition()});
	}
	
	/**
	 * Uses the same delete-then-insert as addToCollect, but on history; playVideo calls it
	 * whenever a remote play gets a url.
	 */
	public void addToHistory(VideoItem item) {
		DatabaseHelper helper = new DatabaseHelper(activity);
		helper.executeWithArgs("delete from history where vid = ?", new Object[]{item.getVid()});
		helper.executeWithArgs("insert into history (vid, source, title, thumb, duration, cdate, artists, definition) values (?,?,?,?,?,?,?,?)",
				 new Object[]{item.getVid(), item.getSource(), item.getTitle(), item.getThumb(), item.getDuration(), item.getDate(), item.getArtists(), item.getDefinition()});
	}
	
	/**
	 * True only when every library name exists in the private libs directory; only presence is
	 * checked, not size or content.
	 */
	public boolean isFFmpegInstalled() {
        File folder = activity.getDir("libs", Activity.MODE_PRIVATE);
        for (String name : ffmpegLibNames) {
            File file = new File(folder, name);
            if (!file.exists()) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Acts only on Android 11 (API 30) and later, and only when all-files access is not yet
	 * granted. It asks first and then opens the system page for this package, and the result
	 * returns to the activity with request code 0.
	 */
	public void requestStoragePermission() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) return;
		if (Environment.isExternalStorageManager()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("权限申请");
		builder.setMessage("本应用需要读写您的外部存储设备，请进行授权。");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
					intent.setData(Uri.parse("package:"+activity.getPackageName()));
					activity.startActivityForResult(intent, 0);
				}
			});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	public void openInExternalApp(final VideoItem item) {
		String id = item.getVid();
		String source = item.getSource();
		// Every remote action uses this detail query; the response must be JSON with status, msg
		// and data.url.
		AsyncHttpRequest request = new AsyncHttpRequest(baseUrl+"/api/detail?source="+source+"&id="+id){
				@Override
				public void onSuccess() {
					try {
						JSONObject o = new JSONObject(this.getText());
						int status = o.getInt("status");
						// A status other than 1 only shows msg and parsing goes on; a missing data
						// object or url then throws JSONException, which is printed.
						if (status != 1) {
							Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_LONG).show();
						}
						o = o.getJSONObject("data");
						String url = o.getString("url");
						// An empty url opens nothing.
						if (url.length()>0) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), "video/*");
							intent.putExtra(Intent.EXTRA_TITLE, item.getTitle());	
							activity.startActivity(Intent.createChooser(intent, "请选择应用"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		// Both headers are added before execute; enableGzip is also set for the detail response.
		request.addHeader("User-Agent", userAgent);
		request.addHeader("Device-Id", deviceId);
		request.enableGzip();
		request.execute();
	}
	
	/**
	 * Removes every row from collect.
	 */
	public void clearCollect() {
		DatabaseHelper helper = new DatabaseHelper(activity);
		helper.execute("delete from collect");
	}
	
	/**
	 * Removes every row from history.
	 */
	public void clearHistory() {
		DatabaseHelper helper = new DatabaseHelper(activity);
		helper.execute("delete from history");
	}
	
	/**
	 * Deletes the collect row whose vid matches the item.
	 */
	public void removeFromCollect(VideoItem item) {
		DatabaseHelper helper = new DatabaseHelper(activity);
		helper.executeWithArgs("delete from collect where vid = ?", new Object[]{item.getVid()});
	}
	
	/**
	 * Deletes the history row whose vid matches the item.
	 */
	public void removeFromHistory(VideoItem item) {
		DatabaseHelper helper = new DatabaseHelper(activity);
		helper.executeWithArgs("delete from history where vid = ?", new Object[]{item.getVid()});
	}

	/**
	 * Uses the same form and FFmpeg flow as showConvertDialog, but the input is the remote url
	 * from the detail API, so FFmpeg reads the stream directly.
	 */
	public void showDownloadAudioDialog(final VideoItem item) {
        if (!ensureFFmpegLoaded()) {
            return;
        }
		if (converting) {
			Toast.makeText(activity, "正在进行转码操作，请稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View dialog_view = View.inflate(activity, R.layout.dialog_download, null);
        final TextView singger = dialog_view.findViewById(R.id.singger);
		final TextView song = dialog_view.findViewById(R.id.song);
		LinearLayout layout = dialog_view.findViewById(R.id.volume_layout);
		layout.setVisibility(LinearLayout.VISIBLE);
		final TextView volume = dialog_view.findViewById(R.id.volume);
		final Button download = dialog_view.findViewById(R.id.download);
		download.setText("下载");
		
		singger.setText(item.getArtists());
		song.setText(item.getTitle());
		
		download.setClickable(true);
		singger.setEnabled(true);
		song.setEnabled(true);
		volume.setEnabled(true);
		
		progressBar = dialog_view.findViewById(R.id.progress);
        builder.setTitle("下载音乐")
		.setView(dialog_view);
		
		final Dialog dialog = builder.create();
		dialog.show();
		
		download.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (singger.getText().toString().trim().length() < 1) {
						Toast.makeText(activity, "请输入歌手名", Toast.LENGTH_SHORT).show();
						return;
					}
					if (song.getText().toString().trim().length() < 1) {
						Toast.makeText(activity, "请输入歌曲名", Toast.LENGTH_SHORT).show();
						return;
					}
					if (volume.getText().toString().trim().length() < 1) {
						Toast.makeText(activity, "请输入音量", Toast.LENGTH_SHORT).show();
						return;
					}
					
					final String artist = singger.getText().toString().trim().replace(";", " ").replace(",", " ");
					final String title = song.getText().toString().trim();
					final String level = volume.getText().toString().trim();
					final String file = Environment.getExternalStorageDirectory()+ "/"+Environment.DIRECTORY_MUSIC+"/"+artist.replace(" ", "_")+"-"+title.replace(" ", "")+".mp3";
					File folder = new File(Environment.getExternalStorageDirectory()+ "/"+Environment.DIRECTORY_MUSIC);
					if (!folder.exists()) {
						folder.mkdirs();
					}
					download.setClickable(false);
					singger.setEnabled(false);
					song.setEnabled(false);
					volume.setEnabled(false);
					
					String id = item.getVid();
					String source = item.getSource();
					// The detail request is sent only after the fields are checked and locked; the
					// conversion starts from its onSuccess.
					AsyncHttpRequest request = new AsyncHttpRequest(baseUrl+"/api/detail?source="+source+"&id="+id){
							@Override
							public void onSuccess() {
								try {
									JSONObject o = new JSONObject(this.getText());
									int status = o.getInt("status");
									if (status != 1) {
										Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_LONG).show();
									}
									o = o.getJSONObject("data");
									final String inputPath = o.getString("url");
									if (inputPath.length()>0) {
										Toast.makeText(activity, "文件保存到:"+file, Toast.LENGTH_LONG).show();
										// Set before the two threads start, for the same reason as
										// in showConvertDialog.
										converting = true;
										new Thread(new Runnable(){
													@Override
													public void run() {
														FFmpegUtil.runCommand(new String[]{"ffmpeg","-y","-i",inputPath,"-metadata","title="+title,"-metadata","artist="+artist.replace(" ", ","),"-filter:a","volume="+level,file});
														converting = false;
													}
												}).start();
										new Thread(new Runnable(){
													@Override
													public void run() {
														while (converting) {
															try {
																Message msg = new Message();
																Bundle bdl = new Bundle();
																bdl.putInt("total", FFmpegUtil.getDuration());
																bdl.putInt("progress", FFmpegUtil.getProgress());
																msg.setData(bdl);
																msg.what = 0;
																progressHandler.sendMessage(msg);
																Thread.sleep(500); 
															} catch (InterruptedException e) {
																e.printStackTrace();									
															}
														}
														MediaScannerConnection.scanFile(activity, new String[]{file}, null, null);
														progressHandler.sendEmptyMessage(1);
														dialog.dismiss();
													}
												}).start();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};
					request.addHeader("User-Agent", userAgent);
					request.addHeader("Device-Id", deviceId);
					request.enableGzip();
					request.execute();
				}
			});
	}
	
	/**
	 * Downloads the stream straight to a file with no FFmpeg step, so there is no FFmpeg or
	 * converting check, and the volume row is hidden and not read.
	 */
	public void showDownloadVideoDialog(final VideoItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View dialog_view = View.inflate(activity, R.layout.dialog_download, null);
        final TextView singger = dialog_view.findViewById(R.id.singger);
		final TextView song = dialog_view.findViewById(R.id.song);
		LinearLayout layout = dialog_view.findViewById(R.id.volume_layout);
		layout.setVisibility(LinearLayout.GONE);
		final Button download = dialog_view.findViewById(R.id.download);
		download.setText("下载");
		
		singger.setText(item.getArtists());
		song.setText(item.getTitle());
		
		download.setClickable(true);
		singger.setEnabled(true);
		song.setEnabled(true);
		
		progressBar = dialog_view.findViewById(R.id.progress);
        builder.setTitle("下载视频")
		.setView(dialog_view);
		
		final Dialog dialog = builder.create();
		dialog.show();
		
		download.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if (singger.getText().toString().trim().length() < 1) {
						Toast.makeText(activity, "请输入歌手名", Toast.LENGTH_SHORT).show();
						return;
					}
					if (song.getText().toString().trim().length() < 1) {
						Toast.makeText(activity, "请输入歌曲名", Toast.LENGTH_SHORT).show();
						return;
					}
					final String artist = singger.getText().toString().trim().replace(";", " ").replace(",", " ");
					final String title = song.getText().toString().trim();
					// Target is Movies/<artist>-<title>.mp4, named the same way as the mp3: artist
					// "A B" and title "My Song" give Movies/A_B-MySong.mp4.
					final String file = Environment.getExternalStorageDirectory()+ "/"+Environment.DIRECTORY_MOVIES+"/"+artist.replace(" ", "_")+"-"+title.replace(" ", "")+".mp4";
					File folder = new File(Environment.getExternalStorageDirectory()+ "/"+Environment.DIRECTORY_MOVIES);
					if (!folder.exists()) {
						folder.mkdirs();
					}
					download.setClickable(false);
					singger.setEnabled(false);
					song.setEnabled(false);
					
					String id = item.getVid();
					String source = item.getSource();
					AsyncHttpRequest request = new AsyncHttpRequest(baseUrl+"/api/detail?source="+source+"&id="+id){
							@Override
							public void onSuccess() {
								try {
									JSONObject o = new JSONObject(this.getText());
									int status = o.getInt("status");
									if (status != 1) {
										Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_LONG).show();
									}
									o = o.getJSONObject("data");
									String url = o.getString("url");
									if (url.length()>0) {
										Toast.makeText(activity, "文件保存到:"+file, Toast.LENGTH_LONG).show();
										// A second request writes the body at url into the file;
										// its callbacks drive the bar directly, without
										// progressHandler.
										AsyncHttpRequest r = new AsyncHttpRequest(url){
												@Override
												public void onProgressUpdate(long progress, long total) {
													// Updates are skipped until both the size and the
													// byte count are positive, so an unknown total
													// leaves the bar as it is.
													if (total > 0 && progress > 0) {
														progressBar.setMax((int)total);
														progressBar.setProgress((int)progress);
													}
												}
												@Override
												public void onSuccess() {
													//下载完成提示
													MediaScannerConnection.scanFile(activity, new String[]{file}, null, null);
													// Fills the bar before the toast and dismiss, since
													// the last progress update may stop short of the
													// maximum.
													progressBar.setProgress(progressBar.getMax());
													Toast.makeText(activity, "下载完成", Toast.LENGTH_SHORT).show();
													dialog.dismiss();
												}
											};
										// A timeout of 0 and the output path are set before
										// execute starts the download.
										r.setTimeout(0);
										r.setOutputFile(file);
										r.execute();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};
					request.addHeader("User-Agent", userAgent);
					request.addHeader("Device-Id", deviceId);
					request.enableGzip();
					request.execute();
				}
			});
	}
	
	/**
	 * On a background thread, fetches each library for the device's primary ABI from
	 * baseUrl/libs/<abi>/<name> into the private libs directory. It then sends what 2, and the
	 * handler reports the result.
	 */
	public void downloadFFmpegLibs() {
        final File folder = activity.getDir("libs", Activity.MODE_PRIVATE);
        new Thread(new Runnable(){
                @Override
                public void run() {
                    for (String name : ffmpegLibNames) {
                        File file = new File(folder, name);
                        String arch;
                        // SUPPORTED_ABIS exists from Lollipop onward, and index 0 is the preferred
                        // ABI; older devices read CPU_ABI instead.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) { // API >= 5.0
                            arch = android.os.Build.SUPPORTED_ABIS[0];
                        } else {
                            arch = android.os.Build.CPU_ABI;
                        }
                        HttpRequest request = new HttpRequest(baseUrl+"/libs/"+arch+"/"+name);
                        request.addHeader("User-Agent", userAgent);
                        request.setOutputFile(file.getAbsolutePath());
                        request.perform();
                        // A failed or cut-short download is removed, so that it is never loaded.
                        if (request.getResponseCode() != 200) {
                            file.delete();
                        }
                    }
                    // Sent after both names are tried, whatever their outcome; the handler decides
                    // between success and failure by checking the files again.
                    progressHandler.sendEmptyMessage(2);
                }
            }).start();
    }
    
    /**
     * Returns true at once when the libraries are already loaded. Otherwise it loads installed
     * files and returns true, or it offers the download and returns false. After that download the
     * caller's action must be started again, because nothing here retries it.
     */
    public boolean ensureFFmpegLoaded() {
        if (ffmpegLoaded) {
            return true;
        }

        if (isFFmpegInstalled()) {
            File folder = activity.getDir("libs", Activity.MODE_PRIVATE);
            for (String name : ffmpegLibNames) {
                // System.load needs an absolute path, and it throws UnsatisfiedLinkError when a
                // file is not a loadable library for this device.
                System.load(new File(folder, name).getAbsolutePath());
            }
            ffmpegLoaded = true;
            return true;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle("转码提示");
		b.setMessage("视频转码音频需要下载安装FFmpeg组件，是否继续？");
		b.setNegativeButton("取消", null);
		b.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadFFmpegLibs();
				}
			});
		Dialog dialog = b.create();
		dialog.show();
		return false;
    }
	
	/**
	 * Records the source as currentSource and then starts AudioPlayerActivity with only the item's
	 * vid in the "id" extra.
	 */
	public void playAudio(MediaItem item, String source) {
        currentSource = source;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(activity, AudioPlayerActivity.class);
		Bundle b = new Bundle();
		b.putString("id", item.getVid());
		intent.putExtras(b);	
		activity.startActivity(intent);
	}
	
	/**
	 * Local items open their file path directly in PlayerActivity. Other items are resolved
	 * through the detail API and are added to history only when a url comes back. Both paths start
	 * the player with request code 100.
	 */
	public void playVideo(final VideoItem item) {
		String id = item.getVid();
		String source = item.getSource();
		if (source.equals("local")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+item.getFilePath()), "video/*");
			intent.setClass(activity, PlayerActivity.class);
			intent.putExtra(Intent.EXTRA_TITLE, item.getTitle());	
			activity.startActivityForResult(intent, 100);
			return;
		}
		AsyncHttpRequest request = new AsyncHttpRequest(baseUrl+"/api/detail?source="+source+"&id="+id){
				@Override
				public void onSuccess() {
					try {
						JSONObject o = new JSONObject(this.getText());
						int status = o.getInt("status");
						if (status != 1) {
							Toast.makeText(activity, o.getString("msg"), Toast.LENGTH_LONG).show();
						}
						o = o.getJSONObject("data");
						String url = o.getString("url");
						if (url.length()>0) {
							addToHistory(item);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(url), "video/*");
							intent.setClass(activity, PlayerActivity.class);
							intent.putExtra(Intent.EXTRA_TITLE, item.getTitle());	
							activity.startActivityForResult(intent, 100);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		request.addHeader("User-Agent", userAgent);
		request.addHeader("Device-Id", deviceId);
		request.enableGzip();
		request.execute();
	}
	
	/**
	 * When source matches currentSource, this walks the list and removes entries whose vid matches
	 * the item. Removing an entry before the playing one moves playIndex down. For example, with
	 * [a,b,c] and playIndex 2, removing b at index 1 sets playIndex to 1, which still points at c.
	 */
	public void removeFromPlaylist(MediaItem item, String source) {
        if (currentSource.equals(source)) {
            for (int i=0; i < playlist.size(); i++) {
                MediaItem mi = playlist.get(i);
                if (mi.getVid().equals(item.getVid())) {
                    playlist.remove(i);
                    if (playIndex == i) {
                        MediaItem nextItem = null;
                        // When the removed entry was playing, playIndex stays at i if an entry now
                        // fills that slot, or wraps to 0 if i was the last slot; with an empty
                        // list nothing is played.
                        if (playlist.size() > i) {
                            nextItem = playlist.get(i);
                        } else if (playlist.size()>0) {
                            playIndex = 0;
                            nextItem = playlist.get(0);
                        } else {
                            continue;
                        }
                        playAudio(nextItem, source);
                    } else if (playIndex > i) {
						playIndex = playIndex-1;
					}
                }
            }
        }
    }
	
	/**
	 * Hands each file directly in Music (not in subfolders) whose path ends with the lowercase
	 * ".mp3" to the media scanner, one call per file.
	 */
	public void scanMusicDir() {
        File folder = new File(Environment.getExternalStorageDirectory()+ "/"+Environment.DIRECTORY_MUSIC);
        // listFiles gives null when the folder can't be read, as without storage access.
        File[] files = folder.listFiles();
        if (folder.exists() && folder.isDirectory() && files != null) {
            for (File file : files) {
                String path = file.getPath();
                if (path.endsWith(".mp3")) {
                    MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
                }
            }
        }
    }
	
	/**
	 * Works like scanMusicDir, but on Movies and on paths ending with ".mp4".
	 */
	public void scanMoviesDir() {
        File folder = new File(Environment.getExternalStorageDirectory()+ "/"+Environment.DIRECTORY_MOVIES);
        // listFiles gives null when the folder can't be read, as without storage access.
        File[] files = folder.listFiles();
        if (folder.exists() && folder.isDirectory() && files != null) {
            for (File file : files) {
                String path = file.getPath();
                if (path.endsWith(".mp4")) {
                    MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
                }
            }
        }
    }
	
	/**
	 * Picks the type from the item's class: audio/mp3 for MusicItem and video/mp4 for VideoItem.
	 * Any other kind keeps an empty path, and nothing is sent. The intent is ACTION_VIEW, offered
	 * through a chooser.
	 */
	public void shareItem(MediaItem item) {
        String path = "";
        String type = "";
        //判断是否为music
        if (item instanceof MusicItem) {
            path = item.getFilePath();
            type = "audio/mp3";
        }

        //判断是否为video
        if (item instanceof VideoItem) {
            path = item.getFilePath();
            type = "video/mp4";
        }
        if (path.length() > 0) {
            Uri uri;
            File file = new File(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, activity.getPackageName()+".file_provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri,type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_TITLE, item.getTitle());
            activity.startActivity(Intent.createChooser(intent, "请选择应用"));
        }
    }
	
	/**
	 * Bar of the dialog shown last; it stays null until a download or convert dialog opens.
	 */
	private ProgressBar progressBar = null;
	/**
	 * Runs on the main looper so that worker threads can update views. What 0 sets the maximum and
	 * progress, what 1 fills the bar and shows a toast, and what 2 reports whether the FFmpeg
	 * files are now present.
	 */
	private Handler progressHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				progressBar.setProgress(progressBar.getMax());
				Toast.makeText(activity, "下载完成", Toast.LENGTH_SHORT).show();
			} else if (msg.what == 0) {
				Bundle data = msg.getData();
				int total = data.getInt("total");
				int progress = data.getInt("progress");
				// Zero or negative values, for example while the duration is still 0, leave the
				// bar as it was.
				if (total > 0 && progress > 0) {
					progressBar.setMax(total);
					progressBar.setProgress(progress);
				}
			} else if (msg.what == 2) {
				String message = "FFmpeg组件下载失败，请尝试重新安装";
                // Success is judged by the files on disk rather than by the download responses,
                // since failed downloads were already deleted.
                if (isFFmpegInstalled()) {
                    message = "FFmpeg组件下载并安装成功";
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
			super.handleMessage(msg);
		}
	};
}
