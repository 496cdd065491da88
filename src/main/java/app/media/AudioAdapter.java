/*
 * Shows MusicItem entries in rows of the list_audio layout. ArrayAdapter creates or recycles each
 * row, then getView fills its thumbnail, title, artists, date, album and duration from the item at
 * that position.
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

public class AudioAdapter extends ArrayAdapter {
    
    public AudioAdapter(Context context, ArrayList audios) {
        // The base adapter inflates list_audio and fills audio_title with each element's toString;
        // getView then overwrites that text with the title.
        super(context, R.layout.list_audio, R.id.audio_title, audios);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = super.getView(position, convertView, parent);
        // Every element must be a MusicItem, or this cast throws.
        MusicItem item = (MusicItem) this.getItem(position);
        ImageView thumbView = rowView.findViewById(R.id.audio_thumb);
        TextView titleView = rowView.findViewById(R.id.audio_title);
        TextView artistsView = rowView.findViewById(R.id.audio_artists);
        TextView dateView = rowView.findViewById(R.id.audio_date);
        TextView albumView = rowView.findViewById(R.id.audio_album);
        TextView durationView = rowView.findViewById(R.id.audio_duration);
        new ImageLoader().display(thumbView, item);
        titleView.setText(item.getTitle());
        artistsView.setText(item.getArtists());
        dateView.setText(item.getDate());
        albumView.setText(item.getAlbum());
        durationView.setText(item.getDuration());
        return rowView;
    }
}
