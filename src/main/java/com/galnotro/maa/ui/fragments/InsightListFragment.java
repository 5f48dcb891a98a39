/*
 * Shows the insights recorded for one session, newest first, under an optional session title. The
 * session id and title travel in the fragment arguments. onCreateView wraps the stock list view in
 * the insight_detail layout. onActivityCreated restarts the loader, so the insight table is
 * queried again each time the activity is created. The loader callbacks build the adapter on the
 * first result and only swap cursors after that.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotro.maa.R;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbProvider;

public class InsightListFragment extends ListFragment {

    /**
     * Argument keys are prefixed with the class name so they stay distinct from keys defined by
     * other classes.
     */
    private static final String CLASS = InsightListFragment.class.getName();
    public static final String ARG_SESSION_ID = CLASS + ".sessionId";
    public static final String ARG_SESSION_TITLE = CLASS + ".sessionTitle";

    public InsightListFragment() {
    }

    /**
     * A null title is left out of the bundle, which keeps the title view hidden in onCreateView.
     */
    public InsightListFragment(String sessionId, String sessionTitle) {
        Bundle args = new Bundle();
        args.putString(ARG_SESSION_ID, sessionId);
        if (sessionTitle != null) {
            args.putString(ARG_SESSION_TITLE, sessionTitle);
        }

        setArguments(args);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LoaderManager lm = getLoaderManager();

		lm.restartLoader(LoaderId.CURSOR_GET_SESSION_INSIGHTS, null, cursorCallbacks);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View detailView = inflater.inflate(R.layout.insight_detail, container, false);

        String sessionTitle = getArguments().getString(ARG_SESSION_TITLE);
        if (sessionTitle != null) {
            TextView tvTitle = (TextView) detailView.findViewById(R.id.session_title);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(sessionTitle);
        }

        // The ListFragment's own view, which holds the list, is added inside the inflated layout.
        // The cast requires the root of insight_detail to be a ViewGroup.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((ViewGroup) detailView).addView(view);

        return detailView;
    }


    /**
     * Only CURSOR_GET_SESSION_INSIGHTS is handled: any other id gets a null loader from
     * onCreateLoader and is ignored in onLoadFinished.
     */
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader (int id, Bundle args) {
            SupportCursorLoader cursorLoader = null;
            switch (id) {
                case LoaderId.CURSOR_GET_SESSION_INSIGHTS:
                    cursorLoader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
                        @Override
                        public Cursor run() {
                            // Selects distinct rows of every insight column for one session,
                            // newest creation time first; the session id from the arguments is the
                            // single ? value.
                            String query = SQLiteQueryBuilder.buildQueryString(true, "insight", null, "insight_sessionId = ?", null, null, "insight_creationDatetime DESC", null);

                            String[] selectionArgs = { getArguments().getString (ARG_SESSION_ID) };

                            return DbProvider.getInstance().query(query, selectionArgs);
                        }
                    });
                    break;
            }
            return cursorLoader;
        }

        @Override
        public void onLoadFinished (Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case LoaderId.CURSOR_GET_SESSION_INSIGHTS:
                    SimpleCursorAdapter sca = (SimpleCursorAdapter) getListAdapter ();

                    if (sca == null) {
                        String[] from = {"insight_description"};
                        int[] to = {R.id.list_item_text};

                        // isEnabled returning false makes every row unclickable, so the list only
                        // displays the descriptions.
                        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.multiline_list_item, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
                            @Override
                            public boolean isEnabled(int position) {
                                return false;
                            }
                        };

                        setListAdapter(adapter);
                    } else {
                        // Later loads reuse the existing adapter and only swap in the new cursor.
                        sca.swapCursor (cursor);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset (Loader<Cursor> loader) {
            // Nothing to do here
        }
    };
}
