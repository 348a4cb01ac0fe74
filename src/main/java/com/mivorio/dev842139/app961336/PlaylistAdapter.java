/*
 * Binds a Playlist to RecyclerView rows. The row count and titles come from the playlist, and the
 * row whose position equals the playlist's current index shows its marker. Each row reports taps
 * and context-menu creation to the listeners given at construction, passing getAdapterPosition.
 * setPlaylist swaps the data and redraws every row; the adapter does not watch the playlist, so
 * moving the current track needs a notify call from outside.
 */
package com.mivorio.dev842139.app961336;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with a marker on the current track. A tap selects the
 * row's track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int trackIndex);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu contextMenu, int index);
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackContextMenuListener contextMenuListener;
	/**
	 * Layout resource for each row; it must contain row_title and row_current_marker.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
	                       OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh, because the new list may differ in length and order.
		notifyDataSetChanged();
	}

	/** The track at the index, or null when there is none. */
	public AudioItem getItem(int index) {
		return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// Reads playlist directly. That is only reached with a non-null playlist, since a null
		// playlist gives 0 rows.
		holder.marker.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final View marker;

		TrackViewHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			marker = row.findViewById(R.id.row_current_marker);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is changing;
			// it is passed on unchanged.
			if (selectedListener != null) selectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			if (contextMenuListener != null) contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
