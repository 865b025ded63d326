package com.selrelor.remixoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist in the row layout it is given: the track's title (R.id.row_title), its
 * description (R.id.row_description, hidden when empty), and the playlist's current track shown as
 * the activated row. A tap goes to the OnItemClickListener, a long press opens a context menu that
 * the OnItemContextMenuListener fills; both get the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at position, or null without a playlist or for a position outside it. */
	public AudioItem getItem(int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return null;
		}
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		String description = item == null ? null : item.description;
		holder.title.setText(item == null ? null : item.title);
		holder.description.setText(description);
		holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
