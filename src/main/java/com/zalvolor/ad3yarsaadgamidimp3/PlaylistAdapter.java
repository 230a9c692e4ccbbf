/*
 * Binds a Playlist to RecyclerView rows of a caller-chosen layout. The adapter holds the Playlist,
 * which gives the rows and marks the current index, and the PlaylistHolder, which gives each
 * item's state and position by uri. Either can be swapped later, and each swap rebinds every row.
 * Each row wires its clicks once, when created. It asks the listeners with the row's position at
 * the moment of the event, so a row that has moved still reports where it is now.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * The list screens' rows, one per AudioItem of the playlist (ids row_title, row_date,
 * row_duration, row_status, row_progress of the row layout): title, date, duration, the download
 * or player state the PlaylistHolder reports, and how far it was listened to. The current track's
 * title is bold. A tap goes to the OnTrackSelectedListener, a long press builds the context menu
 * through the OnContextMenuListener.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
  /**
   * Row controls that get the screen's View.OnClickListener, when the row layout has them.
   */
  private static final int[] CONTROL_IDS = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next,
      R.id.indicator_shuffle, R.id.indicator_repeat};

  interface OnTrackSelectedListener {
    void onItemClick(int position);
  }

  interface OnContextMenuListener {
    void onContextMenuCreated(ContextMenu menu, int position);
  }

  /**
   * Looks the five views up once per inflated row. The row layout must carry all five ids, because
   * onBindViewHolder uses every field without a null check.
   */
  static final class RowHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView date;
    final TextView duration;
    final TextView status;
    final ProgressBar progress;

    RowHolder(View row) {
      super(row);
      title = row.findViewById(R.id.row_title);
      date = row.findViewById(R.id.row_date);
      duration = row.findViewById(R.id.row_duration);
      status = row.findViewById(R.id.row_status);
      progress = row.findViewById(R.id.row_progress);
    }
  }

  private final OnTrackSelectedListener trackSelectedListener;
  private final View.OnClickListener clickListener;
  private final OnContextMenuListener contextMenuListener;
  /**
   * Layout resource inflated for every row, chosen by the caller, so different screens can give
   * their own row look to the same binding code.
   */
  private final int rowLayout;
  /**
   * May be null; then getItemCount is 0 and no row is ever bound.
   */
  private Playlist playlist;
  /**
   * May be null; rows then show an empty status and a hidden progress bar.
   */
  private PlaylistHolder holder;

  PlaylistAdapter(OnTrackSelectedListener trackSelectedListener, View.OnClickListener clickListener,
      OnContextMenuListener contextMenuListener, Playlist playlist, PlaylistHolder holder, int rowLayout) {
    this.trackSelectedListener = trackSelectedListener;
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.holder = holder;
    this.rowLayout = rowLayout;
  }

  /**
   * Replaces the whole data set and rebinds every visible row, since no finer change information
   * is available here.
   */
  void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * The source of the rows' states; null shows none.
   */
  void setHolder(PlaylistHolder holder) {
    this.holder = holder;
    notifyDataSetChanged();
  }

  /**
   * Returns null when there is no playlist; the valid range of positions is whatever
   * Playlist.getItem accepts.
   */
  AudioItem getItem(int position) {
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The view is inflated with attachToRoot false because RecyclerView attaches the row itself.
    final RowHolder row = new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    row.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at tap time rather than captured at bind time, so it follows moves.
        // It is RecyclerView.NO_POSITION while the row is being removed.
        trackSelectedListener.onItemClick(row.getAdapterPosition());
      }
    });
    row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuListener.onContextMenuCreated(menu, row.getAdapterPosition());
      }
    });
    // These controls are wired per created row, not per bind, because the shared listener does not
    // depend on which item the row shows. Ids absent from the layout are skipped.
    for (int id : CONTROL_IDS) {
      final View control = row.itemView.findViewById(id);
      if (control != null) {
        control.setOnClickListener(clickListener);
      }
    }
    return row;
  }

  @Override
  public void onBindViewHolder(RowHolder row, int position) {
    // The item is never null here, because with no playlist getItemCount is 0 and nothing is
    // bound.
    final AudioItem item = getItem(position);
    final Context context = row.itemView.getContext();
    row.title.setText(item.title);
    // The typeface is set in both cases because rows are recycled: a row that was bold for the old
    // current track would otherwise stay bold.
    row.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
    // A date the parser can't read is shown as it is.
    final Date date = item.pubDate != null ? DateParser.parse(item.pubDate) : null;
    row.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.pubDate);
    // A zero or negative duration writes empty text, which also clears what a recycled row showed
    // before.
    row.duration.setText(item.duration > 0 ? FormatUtils.formatDuration(item.duration) : "");
    // The state is looked up by the item's uri, so two items with the same uri show the same
    // state.
    final CacheItem.CacheState state = holder != null ? holder.getStatus(item.uri) : null;
    row.status.setText(state != null ? state.getDisplayText(context) : "");
    // The holder's progress slot keeps the playback position in ms, -1 when there is none.
    final int listened = holder != null ? holder.getProgress(item.uri) : -1;
    // The bar shows only when both values are positive. For example, duration 180 gives a max of
    // 180000, and a position of 61000 fills about a third. A position of -1 or 0 hides the bar.
    row.progress.setVisibility(listened > 0 && item.duration > 0 ? View.VISIBLE : View.GONE);
    // The max is set before the progress, so the new position is not clamped to a smaller max left
    // over from a recycled row.
    row.progress.setMax(item.duration * 1000);
    row.progress.setProgress(listened);
  }
}
