/*
 * Shows a playlist in a RecyclerView, reading row count and items through whichever Playlist is
 * current, which setPlaylist may swap or set to null. onBindViewHolder fills each row's title and
 * marks the playlist's current index. Each TrackHolder registers itself as its row's click and
 * context-menu listener. Taps and long presses therefore reach the two listener interfaces with
 * the holder's adapter position.
 */
package com.ralrevo.dma;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, the current track marked. A tap on a row goes to the
 * TrackClickListener; a long press opens the row's context menu, which the TrackMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	/**
	 * Called while a row's context menu is being built; whatever it adds to the menu is all the
	 * menu holds.
	 */
	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	/**
	 * May be null; the adapter then reports no rows and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is rebound because the new playlist may differ in length and current
		// track at any position.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.getCount() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// No null check, unlike getItem: rows are only bound for positions below getItemCount,
		// which is 0 for a null playlist.
		boolean current = playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		// INVISIBLE rather than GONE keeps the indicator's space in every row.
		holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final View nowPlaying;

		TrackHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			nowPlaying = itemView.findViewById(R.id.now_playing);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is not in the
			// adapter; the listener receives that value as it is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
