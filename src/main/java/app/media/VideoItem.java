/*
 * Adds a definition string to the shared media fields, which VideoAdapter shows in each row.
 */
package app.media;

/**
 * 视频信息类
 *
 */
public class VideoItem extends MediaItem {
    //清晰度
    private String definition;
    
    public String getDefinition() {
        return definition;
    }
    
    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
