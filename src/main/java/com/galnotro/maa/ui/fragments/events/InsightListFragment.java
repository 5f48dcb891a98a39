/*
 * Lists the insights recorded for one session, newest first, under a header chosen by the
 * arguments. When a session title is passed, the list is wrapped in a layout that shows that
 * title. Otherwise a sub-detail header is attached, and it is filled from the
 * SessionDetailFragment argument keys once the activity exists. The rows come from loader 401,
 * whose callbacks query the insight table by the ARG_SESSION_ID argument, create the adapter on
 * the first result and swap cursors on later ones.
 */
package com.galnotro.maa.ui.fragments.events;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotro.maa.R;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;

public class InsightListFragment extends ListFragment {

  /**
   * Fully qualified class name, used as a prefix so the argument keys below do not clash with keys
   * built the same way in other classes.
   */
  private static final String CLASS = InsightListFragment.class.getName();

  /**
   * A caller such as InsightSessionListFragment passes the session id and, optionally, a title
   * that selects the titled layout.
   */
  public static final String ARG_SESSION_ID = CLASS + ".sessionId";
  public static final String ARG_SESSION_TITLE = CLASS + ".sessionTitle";

  // ==============================================================================================
  // FRAGMENT LIFECYCLE
  // ==============================================================================================

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The list view built by ListFragment; it is either returned with a header or nested inside
    // the title wrapper.
    View v = super.onCreateView(inflater, container, savedInstanceState);

    // getArguments() must not be null here. A null or empty title takes the else branch, which is
    // the same case onActivityCreated checks for when filling the header.
    String sessionTitle = getArguments().getString(ARG_SESSION_TITLE);
    if (!TextUtils.isEmpty(sessionTitle)) {
      // The wrapper is inflated without attaching to container (false); the ListFragment view is
      // then appended as its last child, and the wrapper is returned in its place.
      ViewGroup outerWrapper = (ViewGroup) inflater.inflate(R.layout.insight_detail, container, false);
      TextView tvTitle = (TextView) outerWrapper.findViewById(R.id.session_title);
      tvTitle.setVisibility(View.VISIBLE);
      tvTitle.setText(sessionTitle);

      // No header view in this variant, because the title TextView in the wrapper sits above the
      // list.
      BaseListFragment.getNestedScrollableListView(v, null);
      outerWrapper.addView(v);
      v = outerWrapper;
    } else {
      // The header is inflated with no parent and handed to the same helper that the titled branch
      // calls with null.
      View headerView = LayoutInflater.from(getContext()).inflate(R.layout.session_subdetail_top, null);
      BaseListFragment.getNestedScrollableListView(v, headerView);
    }

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Bundle b = getArguments();
    // This tests for emptiness as onCreateView does. Top details are filled whenever the title is
    // null or empty, which is exactly when the sub-detail header was added.
    if (TextUtils.isEmpty(b.getString(ARG_SESSION_TITLE))) {
      String photoUrl = b.getString(SessionDetailFragment.ARG_SUB_DETAIL_PHOTO);
      int photoResId = b.getInt(SessionDetailFragment.ARG_SUB_DETAIL_IMG_RES_ID);
      String title = b.getString(SessionDetailFragment.ARG_SUB_DETAIL_TITLE);
      String date = b.getString(SessionDetailFragment.ARG_SUB_DETAIL_DATE);
      String location = b.getString(SessionDetailFragment.ARG_SUB_DETAIL_LOCATION);
      String roomId = b.getString(SessionDetailFragment.ARG_SUB_DETAIL_ROOM_ID);
      SessionDetailFragment.setupTopDetails((ViewGroup) getView(), photoUrl, photoResId, title, date, location, roomId);
    }

    // restartLoader, unlike initLoader, discards any existing loader 401 and its data, so the
    // insights are queried again each time the activity is created. The id must match the case
    // labels in the callbacks.
    getLoaderManager().restartLoader(401, null, cursorCallbacks);
  }

  // ==============================================================================================
  // CURSOR LOADER STUFF
  // ==============================================================================================

  private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
      SupportCursorLoader cursorLoader = null;

      switch (id) {
        case 401:
          cursorLoader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
            public Cursor run() {
              // distinct=true gives SELECT DISTINCT over all columns (null projection) of the
              // session's insight rows, newest creation time first, with no limit.
              String query = SQLiteQueryBuilder.buildQueryString(
                true, "insight", null,
                "insight_sessionId = ?",
                null, null, "insight_creationDatetime DESC", null);

              // The session id is bound to the single ? placeholder rather than concatenated into
              // the SQL, and it is read when the job runs, not when the loader is made.
              String[] whereArgs = {
                getArguments().getString(ARG_SESSION_ID)
              };
              Cursor cursor = DbProvider.getInstance().query(query, whereArgs);
              return cursor;
            }
          });
          break;
        default:
          break;
      }

      return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
      switch (loader.getId()) {
        case 401:
          // The adapter is created only on the first result; later results, for example after
          // restartLoader, only replace the cursor of the same adapter instance.
          SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
          if (adapter == null) {
            // Each row shows insight_description in list_item_text, and isEnabled returning false
            // makes every row non-clickable and non-selectable.
            adapter = new SimpleCursorAdapter(getActivity(),
              R.layout.multiline_list_item, newCursor,
              new String[] { "insight_description" },
              new int[] { R.id.list_item_text },
              CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

              @Override
              public boolean isEnabled(int position) {
                return false;
              }
            };

            setListAdapter(adapter);
          } else {
            adapter.swapCursor(newCursor);
          }
          break;
        default:
          break;
      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
  };

}
