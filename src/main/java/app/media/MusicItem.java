package app.media;

//MusicItem表示一个音乐文件,继承MediaItem获得基本属性,新增了title属性设置和获取方法
public class MusicItem extends MediaItem{
    private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
