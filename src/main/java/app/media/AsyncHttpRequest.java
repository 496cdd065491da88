/*
 * Moves HttpRequest callbacks onto the main thread. The worker thread posts message 0 when done
 * and 1 after each download buffer. The main-looper handler turns these into onSuccess (status
 * 200), onError or onProgressUpdate.
 */
package app.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class AsyncHttpRequest extends HttpRequest{

	private Handler handler=new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				if(getResponseCode()==200){
					onSuccess();
				}
				else{
					onError();
				}				
			}
			if(msg.what==1){
				// Both values are read when the message is handled, so they may be newer than when
				// it was posted.
				onProgressUpdate(getBytesDone(), getContentLength());
			}
		}
	};
	
	public AsyncHttpRequest(String url){
		super(url);
	}

	@Override
	public void onProgress(){
		handler.sendEmptyMessage(1);
	}
	
	public void onProgressUpdate(long downloadedSize,long totalSize){
		
	}
	
	@Override
	public void onComplete(){
		
		handler.sendEmptyMessage(0);
		
	}
	
	public abstract void onSuccess();
	
	public void onError(){
		
	}
	
	public void execute(){
		executeAsync();
	}
	
}
