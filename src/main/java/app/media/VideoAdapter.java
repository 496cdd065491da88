/*
 * Shows VideoItem entries in rows of the list_video layout: ArrayAdapter creates or recycles each
 * row, then getView fills thumbnail, title, artists, date, definition and duration from the item
 * at that position.
 */
package app.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priretor.yinyuetai.R;

import java.util.ArrayList;

public class VideoAdapter extends ArrayAdapter {
    
    public VideoAdapter(Context context, ArrayList videos) {
        // The base adapter fills the title view with each element's toString, which getView then
        // replaces with the title.
        super(context, R.layout.list_video, R.id.title, videos);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);
        // Every element must be a VideoItem, since definition exists only there.
        VideoItem item = (VideoItem) this.getItem(position);
        ImageView thumbView = rowView.findViewById(R.id.thumb);
        TextView titleView = rowView.findViewById(R.id.title);
        TextView artistsView = rowView.findViewById(R.id.artists);
        TextView dateView = rowView.findViewById(R.id.date);
        TextView definitionView = rowView.findViewById(R.id.definition);
        TextView durationView = rowView.findViewById(R.id.duration);
        new ImageLoader().display(thumbView, item);
        titleView.setText(item.getTitle());
        artistsView.setText(item.getArtists());
        dateView.setText(item.getDate());
        definitionView.setText(item.getDefinition());
        durationView.setText(item.getDuration());
        return rowView;
    }
}
