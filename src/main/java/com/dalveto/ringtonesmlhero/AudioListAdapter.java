/*
 * Binds a Playlist to RecyclerView rows built from a layout the caller chooses, which must hold
 * row_title, row_state and row_cached views. Taps and long-presses go to the listeners with the
 * holder's adapter position at that moment, which is NO_POSITION while the row is being removed or
 * the data reset. Each bind reads the playlist's current index and playerState and the cache
 * service's registered map. So notifyDataSetChanged or an item change is needed before rows show
 * new player or cache state.
 */
package com.dalveto.ringtonesmlhero;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each. The current track's row is activated and shows the
 * player state, and a downloaded remote track shows that it is in the cache.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The cache file every screen makes current in the cache service.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * A row was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * A row was long-pressed; the listener fills the context menu for that row.
     */
    public interface OnCreateItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnCreateItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null. Every read checks it except onBindViewHolder, which runs only for counted rows,
     * and getItemCount gives 0 for null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnCreateItemContextMenuListener contextMenuListener, Playlist playlist,
                            int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Takes null too, which empties the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null for an invalid position.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = inflater.inflate(rowLayoutRes, parent, false);
        // An anonymous subclass because ViewHolder is abstract. The listeners capture the holder,
        // so they report the row's position at tap time, not at creation.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
        };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        TextView titleView = (TextView) holder.itemView.findViewById(R.id.row_title);
        // A track without a title shows its uri instead, such as an asset file name or a URL.
        boolean hasTitle = (item.title != null) && (item.title.length() > 0);
        titleView.setText(hasTitle ? item.title : item.uri);

        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        ImageView stateView = (ImageView) holder.itemView.findViewById(R.id.row_state);
        int stateIcon = 0;
        if (current) {
            // Preparing shows the play icon as well; Stopped leaves stateIcon at 0, which hides
            // the view.
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    stateIcon = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    stateIcon = android.R.drawable.ic_media_pause;
                    break;
            }
        }
        if (stateIcon != 0) {
            stateView.setImageResource(stateIcon);
            stateView.setVisibility(View.VISIBLE);
        } else {
            stateView.setVisibility(View.GONE);
        }

        // The cache service keeps its current index in a static registry, so it can be read
        // here even though no screen binds the service.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // isCacheable skips the lookup for assets and live streams. A null registry entry means no
        // index is current, so nothing shows as cached.
        boolean cached = item.isCacheable() && (cache != null) && cache.isInCache(item.uri);
        holder.itemView.findViewById(R.id.row_cached).setVisibility(cached ? View.VISIBLE : View.GONE);
    }
}
