/*
 * Lists the participants recommended for one participant, in two stages. First, an async loader
 * asks ServiceManager for the recommended ids. Then onLoadFinished switches the loader id to the
 * cursor query and calls refresh with those ids. getCursorLoader then selects the matching
 * participants from the local database, with their follow state and note, sorted by last name and
 * then first name, ignoring case. Clicking a row opens the participant's detail along with the ids
 * of every listed participant. Rows are bound by ParticipantListFragment.ParticipantViewBinder.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.google.common.base.Joiner;
import com.galnotro.maa.R;
import com.galnotro.maa.common.ConnectionException;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.SupportAsyncLoader;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class RecommendedParticipantListFragment extends BaseListFragment {
  private static final String CLASS = RecommendedParticipantListFragment.class.getName();
  private static final String ARG_PARTICIPANT_ID = CLASS + ".participantId";
  private static final String ARG_IDS_ARRAY = CLASS + ".idsArray";

  public RecommendedParticipantListFragment() {
    // Empty constructor
  }

  /**
   * Only the participant id is stored; the ids array is passed later in a separate Bundle to
   * refresh and never enters the fragment arguments.
   */
  public RecommendedParticipantListFragment(String participantId) {
    Bundle args = new Bundle();
    args.putString(ARG_PARTICIPANT_ID, participantId);
    setArguments(args);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // restartLoader drops any earlier result, so the recommendations are fetched again every time
    // the activity is created.
    getLoaderManager().restartLoader(LoaderId.ASYNC_GET_PARTICIPANT_RECOMMENDATIONS_PAGE, null, loaderCallbacks);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Cursor cursor = (Cursor) parent.getItemAtPosition(position);
    Bundle args = new Bundle();
    String participantId = cursor.getString(cursor.getColumnIndex("participant_id"));
    args.putString(ParticipantDetailFragment.ARG_ID, participantId);
    // The ids list for paging in the detail screen comes from DbHelper.getColumnArrayList over
    // this same cursor.
    ArrayList<String> idsArray =
      DbHelper.getColumnArrayList(cursor, "participant_id");
    args.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);
    ((MainActivity) getActivity()).showDetail(ParticipantDetailFragment.class, args, false);
  }

  private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks =
    new LoaderManager.LoaderCallbacks<LoaderPayload>() {
      @Override
      public Loader<LoaderPayload> onCreateLoader(int id, Bundle args) {
        return new SupportAsyncLoader(getActivity()) {
          @Override
          public LoaderPayload loadInBackground() {
            LoaderPayload payload;
            // A ConnectionException is logged and turned into an error payload built without data,
            // instead of ending the load.
            try {
              String participantId = getArguments().getString(ARG_PARTICIPANT_ID);
              String[] ids =
                ServiceManager.getInstance().getRecommendedParticipants(participantId);
              payload = new LoaderPayload(LoaderPayload.STATUS_OK, ids);
            } catch (ConnectionException e) {
              Utils.printStackTrace(e);
              payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
            }
            return payload;
          }
        };
      }

      @Override
      public void onLoadFinished(Loader<LoaderPayload> loader,
                                 LoaderPayload payload) {
        // The fetched ids reach getCursorLoader as its args under ARG_IDS_ARRAY.
        String[] ids = (String[]) payload.data;
        Bundle args = new Bundle();
        args.putStringArray(ARG_IDS_ARRAY, ids);
        // The loader id is switched to the cursor query before refresh is called with the ids.
        setLoaderId(LoaderId.CURSOR_GET_RECOMMENDED_PARTICIPANTS);
        refresh(args);
      }

      @Override
      public void onLoaderReset(Loader<LoaderPayload> loader) {
        // Nothing to do.
      }
    };

  @Override
  public Loader<Cursor> getCursorLoader(Bundle args) {
    return new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
      @Override
      public Cursor run() {
        String table = DbHelper.Tables.from("participant")
          .leftJoin("followedParticipant").on("participant_id",
            "followedParticipant_id")
          .leftJoin("participantNote").on("participant_id",
            "participantNote_participantId").toString();
        String[] columns = {
          "participant._id",
          "participant_id",
          "participant_photoUrl",
          "participant_fullName",
          "participant_organizationName",
          "participant_positionTitle",
          "followedParticipant_id",
          "participantNote_note"
        };
        // Builds one placeholder per id. For example, three ids give "participant_id IN (?, ?,
        // ?)". With no ids the clause is "IN ()", which SQLite accepts and which matches no rows.
        StringBuilder sb = new StringBuilder("participant_id").append(" IN (");
        String[] selectionArgs = args.getStringArray(ARG_IDS_ARRAY);
        if (selectionArgs != null) {
          String[] questionMarks = new String[selectionArgs.length];
          Arrays.fill(questionMarks, "?");
          sb.append(Joiner.on(", ").join(questionMarks));
        }
        sb.append(")");
        String selection = sb.toString();
        StringBuilder sbOrderBy =
          new StringBuilder("participant_lastName").append(" COLLATE NOCASE, ")
            .append("participant_firstName").append(" COLLATE NOCASE");
        String query =
          SQLiteQueryBuilder.buildQueryString(false, table, columns, selection,
            null, null, sbOrderBy.toString(), null);
        // The ids themselves are the selection args, bound in the same order as the placeholders.
        return DbProvider.getInstance().query(query, selectionArgs);
      }
    });
  }

  @Override
  public ListAdapter getCursorAdapter(Cursor cursor) {
    int layout = R.layout.participant_list_item;
    // The from and to arrays are parallel, so each column is bound to the view at the same index.
    String[] from = { "participant_photoUrl", "participant_fullName",
      "participant_organizationName", "participant_positionTitle",
      "followedParticipant_id", "participantNote_note" };
    int[] to =
      { R.id.participant_list_avatar, R.id.participant_list_name, R.id.participant_list_organization,
        R.id.participant_list_position, R.id.participant_list_followed, R.id.participant_list_note };
    SimpleCursorAdapter cursorAdapter =
      new SimpleCursorAdapter(getActivity(), layout, cursor, from, to,
        SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    cursorAdapter.setViewBinder(new ParticipantListFragment.ParticipantViewBinder());
    return cursorAdapter;
  }
}
