/*
 * Binds each playlist item to a row showing its title, its description only when non-empty, and a
 * status read from the cache map of one fixed cache file. Rows read the playlist at bind time, so
 * setPlaylist swaps it and redraws every row. A tap hands the row's current adapter position to
 * the click listener. A long press lets the screen's listener fill the context menu first, then
 * appends the adapter's own entries, whose group names the action and whose item id is the
 * position.
 */
package com.torvalin.Sholawatmuhammadhadiassegaf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks with their download state; a tap plays a track and a long press opens
 * its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache file the screen makes current in AudioCacheService.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            status = (TextView) view.findViewById(R.id.item_status);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * May be null; the adapter then reports no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null for a missing playlist or any position out of range, such as -1 from
        // getAdapterPosition for a row no longer in the adapter, so callers need only a null
        // check.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        CacheItem cacheItem = getCacheItem(item);
        // Zero stands for no status, which hides the status view. Downloaded is checked first, so
        // a downloaded item shows downloaded whatever its status value.
        int statusText = 0;
        if (cacheItem.downloaded) {
            statusText = R.string.status_downloaded;
        }
        else if (cacheItem.status == CacheItem.Status.DOWNLOADING) {
            statusText = R.string.status_downloading;
        }
        else if (cacheItem.status == CacheItem.Status.QUEUED) {
            statusText = R.string.status_queued;
        }
        holder.status.setText(statusText != 0 ? context.getString(statusText) : "");
        holder.status.setVisibility(statusText != 0 ? View.VISIBLE : View.GONE);
        // Listeners are set again on each bind and ask for the position when they fire, not the
        // bound one, so a row that moved since binding reports where it is now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                contextMenuListener.populateContextMenu(menu, position);
                // The screen's entries come first, the adapter's after them.
                addItems(menu, position);
            }
        });
    }

    private CacheItem getCacheItem(AudioItem item) {
        // The map is looked up on every call; with no map for the file, an empty cache item is
        // used instead.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        return map != null ? map.getItem(item.uri) : CacheItem.createEmpty();
    }

    /***
     * Add the adapter's own items, groups 11 to 19, each with the position as its id, where they
     * apply to the track.
     */
    private void addItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // Player state is known only for the current track; every other track gets null, so it is
        // offered Play and never Stop.
        boolean current = playlist.isCurrentIndex(position);
        AudioService.State state = current ? playlist.playerState : null;
        if (state == AudioService.State.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        else if (state == AudioService.State.Paused) {
            menu.add(14, position, 0, R.string.audio_context_menu_continue);
        }
        else {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        }
        // Stop and Reset are offered only while the current track is playing or paused; Reset is
        // offered for any track with cached progress, e.g. progress 0 on a stopped track gives no
        // Reset.
        if (state == AudioService.State.Playing || state == AudioService.State.Paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (state == AudioService.State.Playing || state == AudioService.State.Paused || cacheItem.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
        }
        // Cache actions apply only to cacheable items that are not live streams. A downloaded
        // track offers deletion, a queued or downloading one offers cancelling, and any other
        // offers both download and download-and-play.
        if (item.canCache() && !item.type.isLiveStream()) {
            if (cacheItem.downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            }
            else if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
