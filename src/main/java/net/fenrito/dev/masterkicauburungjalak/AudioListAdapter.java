/*
 * Binds the tracks of a Playlist to RecyclerView rows inflated from the layout the screen passes
 * in. Each holder forwards a tap or a context-menu request to the screen's listeners, using the
 * row's current adapter position. Rows are drawn from the playlist's items, its current index and
 * the playerState field that AudioService writes. setPlaylist swaps the list and redraws every
 * row.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each row shows a track's title and description, and the
 * current track carries an icon of the player's state. A tap on a row and the context menu of a row
 * go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int _position);
    }

    public interface OnItemLongClickListener
    {
        /**
         * Fills the context menu opened by a long press on the row at the position.
         */
        void populateContextMenu(ContextMenu _menu, int _position);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final ImageView stateView;

        final TextView titleView;

        final TextView descriptionView;

        TrackViewHolder(View _row)
        {
            super(_row);
            stateView = (ImageView) _row.findViewById(R.id.row_state);
            titleView = (TextView) _row.findViewById(R.id.row_title);
            descriptionView = (TextView) _row.findViewById(R.id.row_description);
            _row.setOnClickListener(this);
            _row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View _view)
        {
            // The position is NO_POSITION while the row is being removed or a layout is pending,
            // and such taps are dropped. Without this check the screen would get -1.
            int position = getAdapterPosition();
            if(position != RecyclerView.NO_POSITION)
            {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu _menu, View _view, ContextMenu.ContextMenuInfo _menuInfo)
        {
            int position = getAdapterPosition();
            // The menu is filled only for a row that still has a position, so a row that is
            // leaving opens an empty menu.
            if(position != RecyclerView.NO_POSITION)
            {
                longClickListener.populateContextMenu(_menu, position);
            }
        }
    }

    private final LayoutInflater inflater;

    private final OnItemClickListener clickListener;

    private final OnItemLongClickListener longClickListener;

    private final int rowLayout;

    private Playlist playlist;

    public AudioListAdapter(Context _context, OnItemClickListener _clickListener,
            OnItemLongClickListener _longClickListener, Playlist _playlist, int _rowLayout)
    {
        inflater = LayoutInflater.from(_context);
        clickListener = _clickListener;
        longClickListener = _longClickListener;
        playlist = _playlist;
        rowLayout = _rowLayout;
    }

    public void setPlaylist(Playlist _playlist)
    {
        playlist = _playlist;
        // Every row is rebound, not only the changed ones, because the state icon of the current
        // row depends on the new list's index and state.
        notifyDataSetChanged();
    }

    /**
     * The track at the position; null when there is none there.
     */
    public AudioItem getItem(int _position)
    {
        return playlist != null ? playlist.getItem(_position) : null;
    }

    @Override
    public int getItemCount()
    {
        // A null list shows as an empty one, so the binding method below is never called without a
        // list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup _parent, int _viewType)
    {
        return new TrackViewHolder(inflater.inflate(rowLayout, _parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder _holder, int _position)
    {
        // The position comes from the adapter and is below the list size, so the item is expected
        // to be present here.
        AudioItem item = playlist.getItem(_position);
        _holder.titleView.setText(item.title);
        // An empty or null description is hidden with GONE, so the title row takes no space for
        // it.
        if(item.description != null && item.description.length() > 0)
        {
            _holder.descriptionView.setText(item.description);
            _holder.descriptionView.setVisibility(View.VISIBLE);
        }
        else
        {
            _holder.descriptionView.setVisibility(View.GONE);
        }
        // Only the current row shows the icon: button_play while Playing, and button_pause for
        // Preparing, Paused or Stopped. Other rows use INVISIBLE, which keeps the icon's space so
        // titles stay aligned.
        if(playlist.getCurrentIndex() == _position)
        {
            _holder.stateView.setImageResource(playlist.playerState == AudioService.PlayerState.Playing
                    ? R.drawable.button_play : R.drawable.button_pause);
            _holder.stateView.setVisibility(View.VISIBLE);
        }
        else
        {
            _holder.stateView.setVisibility(View.INVISIBLE);
        }
    }
}
