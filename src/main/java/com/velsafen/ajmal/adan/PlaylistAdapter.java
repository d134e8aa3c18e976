/*
 * Binds a Playlist to RecyclerView rows. getItemCount and onBindViewHolder read the shared
 * playlist field, and setPlaylist swaps that field and then has every row rebound. Each
 * TrackHolder is its row's click and context-menu listener and passes both events to the screen's
 * listeners with the row's adapter position, so the screen decides what a tap or long press does.
 */
package com.velsafen.ajmal.adan;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows a track's title and description, and the current track is
 * marked. A tap and a long press are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface ItemClickListener {
		void onItemClicked(int position);
	}

	public interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu contextMenu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	/**
	 * Package-visible and may be null; while it is null the list shows no rows.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
						   ItemContextMenuListener contextMenuListener, Playlist playlist)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, so the caller needs no per-item notification after swapping.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		// A null playlist counts as 0 rows, so onBindViewHolder is never called to read it.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		// A missing item still clears the text, because a recycled holder keeps the previous row's
		// text.
		holder.titleView.setText(item != null ? item.title : "");
		holder.descriptionView.setText(item != null ? item.description : "");
		// Colour 0 is transparent; it is set on every bind so that a recycled row that was current
		// loses the mark.
		holder.itemView.setBackgroundColor(position == playlist.getCurrentIndex() ?
			ContextCompat.getColor(context, R.color.current_row) : 0);
	}

	/**
	 * Inner rather than static so it can reach the adapter's listeners.
	 */
	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;

		TrackHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView)itemView.findViewById(R.id.title);
			descriptionView = (TextView)itemView.findViewById(R.id.description);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed; the listener gets that value unchanged.
			clickListener.onItemClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
