/*
 * Shows a playlist as a list of tappable rows and passes taps and long presses back to the screen
 * by row position. Each bind stores its position in the row's holder, and that stored position is
 * what the play listener and the menu listener receive. On a long press the screen's menu listener
 * fills the menu first, and then a downloadable track gets its cache actions added after it. A
 * call to setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev295341.app463461;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a radio screen's track list: one per playlist item, with its title and description.
 * A tap plays the track; a long press opens the row's context menu, which the screen fills and to
 * which a downloadable track adds its download and playback actions.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {
    /**
     * Called with the tapped row's position, which is the playlist index of its track.
     */
    public interface OnTrackPlayListener {
        void onTrackPlay(int position);
    }

    /**
     * Fills the context menu of the long-pressed row before the cache actions are appended.
     */
    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackPlayListener playListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null: then the list shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackPlayListener playListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.playListener = playListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns Object, so callers cast it to AudioItem, as onBindViewHolder and addCacheActions do.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // Rows are recycled, so the position has to be set again on every bind, or a tap would
        // report the row's earlier track.
        holder.position = position;
        // A null item clears both texts, so a recycled row never shows the previous track's title.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
    }

    /**
     * Adds the actions the screens' onContextItemSelected handles for a downloadable track: the
     * group is the action, the item id the row.
     */
    private void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null || !item.isDownloadable()) {
            return;
        }
        // All nine items share order 0, so they appear in the order they are added here.
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(15, position, 0, R.string.audio_context_menu_resume);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        /**
         * The playlist index from the latest bind, read by onClick and onCreateContextMenu.
         */
        int position;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            playListener.onTrackPlay(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, position);
            addCacheActions(menu, position);
        }
    }
}
