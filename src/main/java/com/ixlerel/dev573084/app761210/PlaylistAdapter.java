/*
 * Adapts a Playlist to RecyclerView rows inflated from a layout chosen by the caller, each with a
 * title and a description text view. Binding reads the track at the row's position and asks the
 * playlist whether that position is current; the answer sets both the bold title and the row's
 * selected state. Taps and context-menu creation are passed on, with the row's adapter position,
 * to the two listeners given at construction. setPlaylist swaps the source and redraws every row,
 * and a null playlist yields no rows.
 */
package com.ixlerel.dev573084.app761210;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a row per track of a playlist, with the current track's title in bold. A tap selects the
 * track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    public interface OnCreateItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener itemSelectedListener;
    private final OnCreateItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null; getItem and getItemCount then behave as for an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener itemSelectedListener,
                           OnCreateItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, so the bold current track and the row count follow the new
        // playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return (playlist != null) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params are resolved against it.
        return new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        final boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // An empty or null description is hidden with GONE, so the row takes no space for it.
        holder.description.setVisibility((item.description != null && item.description.length() > 0) ? View.VISIBLE : View.GONE);
        // Selected state lets state-dependent drawables in the row show which track is current.
        holder.itemView.setSelected(current);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, not bind time, so it stays right after
                    // rows move or are inserted without a rebind.
                    itemSelectedListener.onItemSelected(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
