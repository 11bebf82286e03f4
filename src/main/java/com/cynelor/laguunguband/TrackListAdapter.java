/*
 * Binds a Playlist to RecyclerView rows. Each bind reads the item, and whether its index is
 * current, straight from the playlist, so the adapter keeps no copy of the tracks. Each holder
 * turns a tap or context-menu creation into an adapter position and passes it to one of the two
 * listeners given at construction.
 */
package com.cynelor.laguunguband;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: title, description, and a marker on the current track. A tap selects
 * the track; a long press opens the row's context menu, which the activity fills and handles.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onPopulateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public and assignable directly. A direct assignment skips notifyDataSetChanged, unlike
     * setPlaylist, so the rows keep the old data until the next change notice.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    /**
     * playlist may be null: getItemCount then reports 0 rows, so onBindViewHolder is never reached
     * without one.
     */
    public TrackListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Refreshes every row, because the new playlist's size and current index can differ at any
     * position.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // item may be null for a position; the row then shows an empty title and no description.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        // The current row gets a bold title, a visible marker and the activated state together.
        // Other rows are normal, and their marker is INVISIBLE, which keeps its layout space.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE for null or empty text, so a title-only row takes no space for the description.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setActivated(current);
    }

    /**
     * An inner class, so it can reach the adapter's listeners. Each holder registers itself once
     * in its constructor and keeps that registration as it is rebound to other positions.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View marker;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.track_row_title);
            description = row.findViewById(R.id.track_row_description);
            marker = row.findViewById(R.id.track_row_marker);
            row.setOnClickListener(this);
            // The row's own context menu reports its choice to Activity.onContextItemSelected.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than kept from binding, so a moved row
            // reports where it is now. NO_POSITION drops the tap.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                itemClickListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as onClick: with no position, the menu is left empty and the listener is
            // not called.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onPopulateContextMenu(menu, position);
            }
        }
    }
}
