/*
 * Shows one day's sessions as a list, with rows styled by cancellation state and by the user's
 * agenda role. The fragment arguments carry the date, an extra JOIN clause, an optional selection
 * with its args, and the filter text. The loader, the adapter, the binder and showDetail all read
 * these values from getArguments. getCursorLoader builds one SQL query and runs it through
 * DbProvider. getCursorAdapter maps the result columns to row views through ProgrammeViewBinder.
 * An item id given to the constructor opens its detail once, after the first adapter is built, and
 * row clicks open the detail and send a tracking event.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.squareup.picasso.Picasso;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DB;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

import java.util.ArrayList;

public class ProgrammeListFragment extends BaseListFragment {
  private static final String CLASS = ProgrammeListFragment.class.getName();
  /**
   * Keys are prefixed with the class name so they stay apart from other keys in the same arguments
   * Bundle, such as the filter text and the ids array.
   */
  private static final String ARG_DATE = CLASS + ".date";
  public static final String ARG_JOIN = CLASS + ".join";
  public static final String ARG_SELECTION = CLASS + ".selection";
  public static final String ARG_SELECTION_ARGS = CLASS + ".selectionArgs";

  /**
   * Created with no looper argument, so posted runnables run on the thread that constructs the
   * fragment.
   */
  private Handler mHandler = new Handler();

  /** If not null, the detail for this id is shown once the list adapter is created */
  private String mItemId;

  /**
   * The framework re-creates fragments through this no-argument constructor; in that case mItemId
   * stays null and no detail is opened automatically.
   */
  public ProgrammeListFragment() {
    // Empty constructor...
  }

  /**
   * Copies the caller's Bundle before adding the date, so the caller's own Bundle does not receive
   * the date key.
   */
  public ProgrammeListFragment(int loaderId, String date, Bundle arguments, String itemId) {
    super(loaderId);
    mItemId = itemId;
    Bundle data = new Bundle(arguments);
    data.putString(ARG_DATE, date);
    setArguments(data);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle args = getArguments();
    // The whole arguments Bundle is passed on, but getCursorLoader reads its values through
    // getArguments and not through its args parameter.
    refresh(args);
  }

  @Override
  public Loader<Cursor> getCursorLoader(Bundle args) {
    return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
      @Override
      public Cursor run() {
        // Collects the filter args first and the date arg last, matching the order of the
        // placeholders in the selection built below.
        ArrayList<String> arSelectionArgs = new ArrayList<>();

        // Build tables.
        StringBuilder sbTables = new StringBuilder(ProgrammeFragment.getProgrammeTables(null));
        // The prefix from ProgrammeFragment.getProgrammeTables is completed with the session
        // table, then room and venue are left-joined so sessions without a room or venue still
        // appear.
        String tables = DbHelper.Tables.from(sbTables.append("session").toString())
          .leftJoin("room").on("session_roomId", "room_id")
          .leftJoin("venue").on("room_venueId", "venue_id").toString();
        String join = getArguments().getString(ARG_JOIN);
        // Appended verbatim, so ARG_JOIN must hold a complete JOIN clause with its own leading
        // whitespace.
        tables += join;

        // LEFT_JOIN the notes table
        tables = new StringBuilder(tables).append(" LEFT JOIN ")
          .append("sessionNote").append(" ON ")
          .append("session_id").append(" = ")
          .append("sessionNote_sessionId").toString();

        // SimpleCursorAdapter needs a column named _id, and qualifying it picks the session
        // table's one out of the joined tables.
        String[] columns = {
          "session._id",
          "session_id",
          "session_title",
          "session_startTime",
          "session_endTime",
          "session_roomId",
          "session_startDatetime",
          "session_keyword",
          "session_cancelled",
          "room_name",
          "venue_name",
          "sessionNote_note",
          "agendaRole_sessionType",
          "agendaRole_status",
          "agendaRole_type",
          "agendaRole_watching"
        };

        StringBuilder sbSelection = new StringBuilder();
        // Filtering
        String filterSelection = getArguments().getString(ARG_SELECTION);
        if (!TextUtils.isEmpty(filterSelection)) {
          // The caller's selection is parenthesised so that any OR inside it cannot escape the AND
          // with the date filter.
          sbSelection.append("(").append(filterSelection).append(") AND ");
        }
        // This must be present, even if empty, because the loop below dereferences it without a
        // check.
        String[] filterSelectionArgs = getArguments().getStringArray(ARG_SELECTION_ARGS);
        // Put everything in one array
        // First, base selection args
        for (String filterSelectionArg : filterSelectionArgs) {
          arSelectionArgs.add(filterSelectionArg);
        }
        // Then date filtering
        sbSelection.append("session_startDatetime").append(" LIKE ?");
        // A prefix match: a date argument "D" becomes "D%", which matches every
        // session_startDatetime beginning with that text.
        arSelectionArgs.add(getArguments().getString(ARG_DATE) + "%");

        // And finally our ordering
        StringBuilder sbOrderBy = new StringBuilder("session_startDatetime").append(", ")
          .append("session_keyword").append(", ")
          .append("session_title");

        // DISTINCT together with GROUP BY session_id keeps one row per session even when a join
        // yields several matching rows; rows are ordered by start, then keyword, then title.
        String query = SQLiteQueryBuilder
          .buildQueryString(true, tables, columns, sbSelection.toString(), "session_id",
            null,
            sbOrderBy.toString(), null);
        String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
        return DbProvider.getInstance().query(query, selectionArgs);
      }
    });
  }

  @Override
  public ListAdapter getCursorAdapter(Cursor cursor) {
    int layout = R.layout.session_list_item;
    // The from and to arrays are parallel. _id is mapped to the state marker only so the binder is
    // called for that view, since _id is never empty; the binder ignores its value and reads the
    // agendaRole columns instead.
    String[] from = { "session_title", "session_startTime",
      "room_name", "sessionNote_note", "_id" };
    // last view is for the marker that shows the session's agenda state
    int[] to = { R.id.session_list_title, R.id.session_list_date, R.id.session_list_location,
      R.id.session_list_note, R.id.session_list_state_indicator };
    SimpleCursorAdapter cursorAdapter =
      new SimpleCursorAdapter(getActivity(), layout, cursor, from, to,
        SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    ProgrammeViewBinder viewBinder = new ProgrammeViewBinder();
    // The binder keeps its own copy of the filter text, which onCursorChanged refreshes later.
    viewBinder.setTextFilter(getArguments().getString(Filterable.FILTER_TEXT));
    cursorAdapter.setViewBinder(viewBinder);
    // Show the requested detail after the list view is filled
    if (mItemId != null) {
      // Deferred through the Handler so showDetail runs after the adapter has been returned and
      // the list filled. Clearing mItemId stops later adapter builds from reopening the same
      // detail.
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          showDetail(mItemId);
          mItemId = null;
        }
      });
    }
    return cursorAdapter;
  }

  @Override
  public void onCursorChanged(Cursor cursor) {
    super.onCursorChanged(cursor);
    // The casts rely on getCursorAdapter having installed a SimpleCursorAdapter with a
    // ProgrammeViewBinder. The binder object is reused across cursor swaps, so the filter text is
    // read again here.
    SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
    ProgrammeViewBinder viewBinder = (ProgrammeViewBinder) adapter.getViewBinder();
    viewBinder.setTextFilter(getArguments().getString(Filterable.FILTER_TEXT));
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The clicked row's cursor is positioned at that row, so the id and title are read by column
    // name from it.
    Cursor cursor = (Cursor) parent.getItemAtPosition(position);
    String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
    showDetail(sessionId);
    String sessionName = cursor.getString(cursor.getColumnIndex("session_title"));
    Tracker.track("browse-session", false,
      "sessionId", sessionId,
      "sessionName", sessionName);
  }

  /**
   * Forwards this fragment's ids array and filter text so the detail screen gets the same context;
   * the ids array is null when that key was never set.
   */
  public void showDetail(String itemId) {
    Bundle args = new Bundle();
    args.putString(SessionDetailFragment.ARG_ID, itemId);
    ArrayList<String> idsArray =
      getArguments().getStringArrayList(DetailFragment.ARG_IDS_ARRAY);
    args.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);
    String textFilter = getArguments().getString(Filterable.FILTER_TEXT);
    args.putString(Filterable.FILTER_TEXT, textFilter);
    ((MainActivity) getActivity()).showDetail(SessionDetailFragment.class, args, false);
  }

  /**
   * Binds one row view per call. The title, date and location views are struck through when the
   * session is cancelled.
   */
  public static class ProgrammeViewBinder implements SimpleCursorAdapter.ViewBinder {
    private String mTextFilter;

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
      String isCancelled = cursor.getString(cursor.getColumnIndex("session_cancelled"));
      // Only the exact string "true" marks a session as cancelled; null or any other value leaves
      // it active.
      boolean cancelled = isCancelled != null && isCancelled.equals("true");
      String text1 = cursor.getString(columnIndex);
      boolean handled = true;
      // Empty values hide the view and return false, so SimpleCursorAdapter also applies its
      // default binding to that view.
      if (TextUtils.isEmpty(text1)) {
        view.setVisibility(View.GONE);
        handled = false;
      } else {
        switch (view.getId()) {
          case R.id.session_list_title:
            text1 = Utils.highlightWord(text1, mTextFilter);
            ((TextView) view).setText(Html.fromHtml(text1));
            strikeThru((TextView) view, cancelled);
            break;
          case R.id.session_list_date:
            String text2 = cursor.getString(cursor.getColumnIndex("session_endTime"));
            ((TextView) view).setText(text1 + " - " + text2);
            strikeThru((TextView) view, cancelled);
            break;
          case R.id.session_list_location:
            // Null venue names are skipped by the Joiner
            String text3 = cursor.getString(cursor.getColumnIndex("venue_name"));
            // For example, room "A" with venue "V" gives "A, V", and room "A" with a null venue
            // gives just "A".
            String location = Joiner.on(", ").skipNulls().join(text1, text3);
            ((TextView) view).setText(location);
            // Made visible again because a recycled row may have had this view hidden by an
            // earlier empty value.
            view.setVisibility(View.VISIBLE);
            strikeThru((TextView) view, cancelled);
            break;
          case R.id.session_list_note:
            // This branch is reached only with non-empty text, so it always makes the note
            // visible, undoing a GONE left on a recycled row.
            view.setVisibility(TextUtils.isEmpty(text1) ? View.GONE : View.VISIBLE);
            break;
          case R.id.session_list_state_indicator:
            String sessionType = cursor.getString(cursor.getColumnIndex("agendaRole_sessionType"));
            String status = cursor.getString(cursor.getColumnIndex("agendaRole_status"));
            String type = cursor.getString(cursor.getColumnIndex("agendaRole_type"));
            setIndicator(view, sessionType, type, status);
            break;
          default:
            handled = false;
        }
      }
      return handled;
    }


    /**
     * The branches are tested in order and the first match wins. For example, SELECTION with
     * status Confirmed and type Suggestion matches the first branch: green with no icon, not
     * yellow. INVITATION, Confirmed, "Reserve a Seat" gives green with ic_done. INVITATION with
     * status Declined, Cancelled or Delegated gives red. Any case not matched keeps the
     * transparent color and image.
     */
    public static void setIndicator(View view, String sessionType, String type, String status) {
      int indicatorColor = android.R.color.transparent;
      int indicatorImage = android.R.color.transparent;
      if (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.SELECTION.toString())
        && TextUtils.equals(status, "Confirmed")) {
        indicatorColor = R.color.session_state_green;
      } else if (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.RESPONSABILITY.toString())
        || (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.INVITATION.toString())
        && TextUtils.equals(status, "Confirmed") && !TextUtils.equals(type, "Reserve a Seat"))) {
        // Both RESPONSABILITY and confirmed INVITATION with types other than "Reserve a Seat"
        // have the same color and icon.
        indicatorColor = R.color.session_state_green;
        indicatorImage = R.drawable.ic_alien;
      } else if (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.SIGNUP.toString())
        || (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.INVITATION.toString())
        && TextUtils.equals(status, "Confirmed") && TextUtils.equals(type, "Reserve a Seat"))) {
        // Both SIGNUP and confirmed INVITATION with "Reserve a Seat" type have the same color
        // and icon.
        indicatorColor = R.color.session_state_green;
        indicatorImage = R.drawable.ic_done;
      } else if (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.WATCHLIST.toString())
        || (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.SELECTION.toString())
        && TextUtils.equals(type, "Suggestion"))
        || (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.INVITATION.toString())
        && TextUtils.equals(status, "Invited"))) {
        // SELECTION type = "Suggestion" has same color and no icon as WATCHLIST sessionType.
        // INVITATION status = "Invited" has the same color and no icon as WATCHLIST sessionType.
        indicatorColor = R.color.session_state_yellow;
      } else if (TextUtils.equals(sessionType, DB.AgendaRole.SessionType.INVITATION.toString())
        && (TextUtils.equals(status, "Declined") || TextUtils.equals(status, "Cancelled")
        || TextUtils.equals(status, "Delegated"))) {
        indicatorColor = R.color.session_state_red;
      }
      // Resolves the color resource id to an actual color before it is applied as the background.
      view.setBackgroundColor(App.getContext().getResources().getColor(indicatorColor));
      Picasso.with(App.getContext()).load(indicatorImage).into((ImageView) view);
    }

    /**
     * Sets or clears only the strike-through bit and keeps the other paint flags. Clearing is
     * needed because views are recycled between rows.
     */
    private void strikeThru(TextView textView, boolean cancelled) {
      if (cancelled) {
        // Add strikethru
        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      } else {
        // Remove strikethru
        textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
      }
    }

    public void setTextFilter(String textFilter) {
      mTextFilter = textFilter;
    }
  }
}
