/*
 * Shows a media item's thumbnail in an ImageView. Repeat URLs come from a static URL-to-Bitmap
 * map, and misses are fetched with AsyncHttpRequest, whose callbacks run on the main thread. The
 * view's tag records the URL it last asked for, so a late download for a reused view is cached but
 * not drawn.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.priretor.yinyuetai.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

//ImageLoader引入了图片缓存,以免每次都异步加载同一张图片消耗网络流量,同时在一定程度上优化了UI响应速度
//ImageLoader类中实现了display方法用于从URL中加载一张图片并显示在ImageView上
public class ImageLoader {
	public static HashMap bitmapCache=new HashMap();
	
	public void display(final ImageView view,MediaItem mediaItem){
		final String url=mediaItem.getThumb();
		// With no thumbnail URL, only music and video items get an icon; other items keep whatever
		// the view showed.
		if(url.length()<1){
			if(mediaItem instanceof MusicItem){
				view.setImageResource(R.drawable.music);
			}
			if(mediaItem instanceof VideoItem){
				view.setImageResource(R.drawable.video);
			}
			return;
		}
		view.setTag(url);
		if(bitmapCache.containsKey(url)){
			if(view.getTag().equals(url)){
				view.setImageBitmap((Bitmap)bitmapCache.get(url));
			}
		}
		else{
			view.setImageResource(R.drawable.loading);
			//异步请求图片URL,下载完成后解码为Bitmap对象并放入缓存
			AsyncHttpRequest asyncHttpRequest=new AsyncHttpRequest(url){				
				@Override
				public void onSuccess(){
					byte[] data=this.getBody();
					ByteArrayInputStream bis=new ByteArrayInputStream(data);
					BitmapFactory.Options options=new BitmapFactory.Options();
					options.inSampleSize=1;
					// Responses over 102,400 bytes decode at half width and height.
					if(data.length>1024*100){
						options.inSampleSize=2;
					}
					Bitmap bitmap=BitmapFactory.decodeStream(bis,null, options);
					if(view.getTag().equals(url)){
						view.setImageBitmap(bitmap);
					}
					// Once the cache holds more than 60 bitmaps it is emptied entirely before the
					// new one is added.
					if(bitmapCache.size()>60){
						bitmapCache.clear();
					}
					bitmapCache.put(url,bitmap);
				}				
				@Override
				public void onError(){
					super.onError();
					view.setImageResource(R.drawable.nopic);
				}
			};
			asyncHttpRequest.execute();
		}
	}	
}
