/*
 * Abstract holder of the string fields describing one media entry; each setter stores its value as
 * given and each getter returns it, with no checks or conversion. VideoItem adds a definition
 * field on top.
 */
package app.media;

/**
 * 音视频信息类
 *
 */
public abstract class MediaItem {
    //编号
    private String vid;
    //来源
    private String source;
    //标题
    private String title;
    //缩略图地址
    private String thumb;
    //音视频源文件地址
    private String filePath;
    //显示时长
    private String duration;
    //发表时间
    private String date;
    //歌手、演员或编导
    private String artists;
    
    public String getArtists() {
        return artists;
    }
    
    public void setArtists(String artists) {
        this.artists = artists;
    }
    
    public String getDate() {
        return date;
    }
    
    public void setDate(String date) {
        this.date = date;
    }
    
    public String getDuration() {
        return duration;
    }
    
    public void setDuration(String duration) {
        this.duration = duration;
    }
    
    /**
     * For local audio the activity stores the media library _ID here and deletes the library
     * record by it.
     */
    public String getVid() {
        return vid;
    }
    
    public void setVid(String vid) {
        this.vid = vid;
    }
    
    /**
     * For local audio this is the file on disk; deletion also derives the lyrics path from it.
     */
    public String getFilePath() {
        return filePath;
    }
    
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    
    public String getSource() {
        return source;
    }
    
    public void setSource(String source) {
        this.source = source;
    }
    
    public String getThumb() {
        return thumb;
    }
    
    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
}
