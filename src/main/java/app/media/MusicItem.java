/*
 * Media item that adds an album string with a plain getter and setter.
 */
package app.media;

//MusicItem表示一个音乐文件,继承MediaItem获得基本属性,新增了album属性设置和获取方法
public class MusicItem extends MediaItem{
    private String album;

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}
	
}
