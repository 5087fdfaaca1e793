/*
 * Binds each row to the track at its position and reads the playlist's current index and playback
 * state to choose the row's icon and activated state. The adapter keeps a reference to the
 * playlist, not a copy, and does not observe it, so after the index or state changes a caller must
 * call setPlaylist or a notify method for rows to redraw. Attaching to a RecyclerView adds a
 * divider decoration that asks each holder whether it is selectable; detaching removes it.
 */
package com.mivorio.dev663676.app661982;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows of the given layout: title, description, and a state icon
 * on the playlist's current track telling its playback state. A tap on a row and the row's
 * context menu are handed to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    private Playlist playlist;
    /**
     * Kept so the same decoration instance can be removed on detach.
     */
    private SelectiveDividerItemDecoration divider;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * The track at the position, null if there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since any track or the current index may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // Null or empty descriptions are GONE, so they take no space.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // Read without a null check: bind runs only when getItemCount is above zero, which needs a
        // non-null playlist.
        boolean current = playlist.isCurrentIndex(position);
        // Set on every bind, so a recycled row does not keep the mark from its previous position.
        holder.itemView.setActivated(current);
        int icon = 0;
        if (current) {
            // Preparing and Playing show play, Paused shows pause, and any other state, including
            // Stopped, shows stop.
            switch (playlist.playbackState) {
                case Preparing:
                case Playing:
                    icon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    icon = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    icon = R.drawable.ic_stop_black_24dp;
            }
        }
        // Icon 0 clears the image on rows that are not current, so a recycled view drops an old
        // icon; INVISIBLE rather than GONE keeps its layout space.
        holder.state.setImageResource(icon);
        holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // A new decoration per attach, paired with the removal in onDetachedFromRecyclerView.
        divider = new SelectiveDividerItemDecoration(recyclerView.getContext(), null, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(divider);
        divider = null;
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.Selectable {
        final TextView title;
        final TextView description;
        final TintableImageView state;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (TintableImageView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // so the listener may get -1; getItem(-1) returns null.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position has the same -1 case as in onClick.
            menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
        }

        /**
         * Every track row is separated from the one above it by a divider.
         */
        @Override
        public boolean isSelectable() {
            // A holder with no position gets null from getItem, and so false.
            return getItem(getAdapterPosition()) != null;
        }
    }
}
