/*
 * A RecyclerView adapter over a Playlist that a caller can swap at any time through setPlaylist.
 * The item count and getItem accept a null playlist, but binding reads the playlist directly, and
 * with no playlist the count of 0 means no row is bound. Each holder gets its click and
 * context-menu handlers once, when it is created. Each handler reads the holder's adapter position
 * at event time and passes it to the matching listener. Text goes only into whichever of the three
 * text views the row layout has.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: title (the uri when it has none), description, and on the current track its
 * playback state. A tap plays the track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Gets the position from getAdapterPosition when the tap happens, so it can be
     * RecyclerView.NO_POSITION while a row is being removed.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row; it may leave out any of the three text views, because show
     * skips ids it cannot find.
     */
    private final int rowLayout;
    /**
     * Not final, and may be null: the count is then 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The adapter has no finer change information, so notifyDataSetChanged rebinds every visible
     * row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to hold
        // the row view.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayout, parent, false)) {
        };
        // Set here rather than in onBindViewHolder, so a recycled holder keeps one handler that
        // looks up its current position on each tap.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                // The listener adds the menu items; the adapter only supplies the position of the
                // long-pressed row.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        View row = holder.itemView;
        show(row, R.id.row_title, item.title != null && item.title.length() > 0 ? item.title : item.uri);
        show(row, R.id.row_description, item.description);
        // Rows other than the current one get "" and setActivated(false), which clears text and
        // highlight left over from a recycled holder.
        show(row, R.id.row_state, current ? playlist.playbackState.name() : "");
        row.setActivated(current);
    }

    /**
     * A missing view is skipped instead of throwing, so one method serves layouts with any subset
     * of the ids.
     */
    private static void show(View row, int id, String text) {
        TextView view = row.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
    }
}
