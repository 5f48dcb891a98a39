/*
 * Shows documents in an expandable list, one group per document category with that category's
 * documents as children, both narrowed by the current text filter. Filters are kept in mFilters;
 * filter() merges or resets them, and refresh() restarts the loader with a copy. The loader's
 * group query returns one row per category and wraps the cursor so its extras carry the filter's
 * SQL and arguments, which getChildrenCursor reuses for each group. onLoadFinished installs or
 * swaps the cursor and expands every group. Tapping a document opens a download dialog for its URL
 * and logs a tracking event.
 */
package com.galnotro.maa.ui.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galnotro.maa.R;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.fragments.dialogs.FileDownloaderDialogFragment;

import java.util.ArrayList;

/**
 * The documents visible on the device
 */
public class UsefulInformationListFragment extends Fragment implements Filterable {
    private static final String CLASS = UsefulInformationListFragment.class.getName();
    /**
     * Keys under which the group cursor's extras pass the title filter's WHERE clause and bound
     * arguments to getChildrenCursor.
     */
    public static final String SELECTION = CLASS + ".selection";
    public static final String SELECTION_ARGS = CLASS + ".selectionArgs";
    /**
     * Current filters, starting empty; copied into loader args on every refresh and merged by
     * filter().
     */
    private Bundle mFilters = new Bundle();

    /**
     * A non-static inner class: it inflates views with the fragment's getActivity() rather than
     * the context passed in.
     */
    private final class DocumentsTreeAdapter extends CursorTreeAdapter {

        public DocumentsTreeAdapter(Cursor cursor, Context context) {
            super(cursor, context);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Children are the documents of the group's category, narrowed by the same title
            // filter used for the groups. With category "Maps" and a filter clause F taking one
            // argument a, the WHERE clause is "document_category = ? AND (F )" with arguments
            // {"Maps", a}. With no filter it is just "document_category = ?" with {"Maps"}. The
            // category argument goes first because its placeholder comes first.
            StringBuilder sbSelection = new StringBuilder();
            ArrayList<String> selectionArgsList = new ArrayList<>();
            String column = "document_category";
            sbSelection.append(column);
            sbSelection.append(" = ?");
            String category = groupCursor.getString(groupCursor.getColumnIndex(column));
            selectionArgsList.add(category);
            // Relies on the group cursor being the CursorWrapper built by the loader, whose
            // getExtras returns a fresh Bundle holding SELECTION and SELECTION_ARGS on every call.
            String filterSelection = groupCursor.getExtras().getString(SELECTION);
            // When the filter clause is empty its arguments are never read, so the clause and its
            // arguments must be set together.
            if (!TextUtils.isEmpty(filterSelection)) {
                String[] filterSelectionArgs = groupCursor.getExtras().getStringArray(SELECTION_ARGS);
                sbSelection.append(" AND (");
                sbSelection.append(filterSelection);
                sbSelection.append(" )");
                for (String filterSelectionArg : filterSelectionArgs) {
                    selectionArgsList.add(filterSelectionArg);
                }
            }
            // Children are sorted by title. The null projection returns every document column,
            // which onChildClick needs for the url, extension and title.
            String query = SQLiteQueryBuilder.buildQueryString(
                    false, "document", null, sbSelection.toString(), null, null,
                    "document_title", null
            );
            String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
            return DbProvider.getInstance().query(query, selectionArgs);
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            // Inflated without a parent, so no layout params from a parent view are applied.
            return View.inflate(getActivity(), R.layout.expandable_list_parent, null);
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            return View.inflate(getActivity(), R.layout.simple_list_item, null);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            String title = cursor.getString(cursor.getColumnIndex("document_category"));
            TextView tvTitle = (TextView) view.findViewById(R.id.title);
            // A null or empty category still forms a group and is shown as "*".
            if (TextUtils.isEmpty(title)) {
                title = "*";
            }
            tvTitle.setText(title);
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            String title = cursor.getString(cursor.getColumnIndex("document_title"));
            TextView tvTitle = (TextView) view.findViewById(R.id.list_item_text);
            tvTitle.setText(title);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expandable_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list shows R.id.empty whenever the adapter has no groups.
        ExpandableListView expandableList = (ExpandableListView)
                getView().findViewById(R.id.expandable_list);
        expandableList.setEmptyView(getView().findViewById(R.id.empty));
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, int childPosition, long id) {
                ExpandableListAdapter expandableListAdapter = expandableListView.getExpandableListAdapter();
                // getChild returns the children cursor positioned at the tapped document.
                final Cursor cursor = (Cursor) expandableListAdapter.getChild(groupPosition, childPosition);
                Bundle args = new Bundle();
                final String url = cursor.getString(cursor.getColumnIndex("document_url"));
                String extension = cursor.getString(cursor.getColumnIndex("document_extension"));
                // Opens the download dialog for the document's URL and extension, then logs a
                // browse-information event carrying the title.
                new FileDownloaderDialogFragment(url, extension).show(getFragmentManager());
                String documentName = cursor.getString(cursor.getColumnIndex("document_title"));
                Tracker.track("browse-information", false, "documentName", documentName);
                // Returning false reports the click to the list view as unhandled.
                return false;
            }
        });
        // The first load uses whatever is already in mFilters, which is empty for a new instance.
        refresh(mFilters);
    }

    public void refresh(Bundle args) {
        // Passes a copy of the filters, so later changes to mFilters cannot alter the args of a
        // load already started. restartLoader drops any earlier load under this id.
        getLoaderManager().restartLoader(LoaderId.CURSOR_GET_DOCUMENTS, new Bundle(args), cursorCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
            Loader<Cursor> loader = null;
            switch (id) {
                case LoaderId.CURSOR_GET_DOCUMENTS:
                    loader = new SupportCursorLoader(getActivity(),
                            new SupportCursorLoader.Job() {
                                @Override
                                public Cursor run() {
                                    // CursorTreeAdapter reads group ids from _id. With GROUP BY
                                    // document_category, SQLite takes _id from one document of
                                    // each category, giving one group row per category ordered by
                                    // category name.
                                    String[] projection = new String[]{
                                            "_id",
                                            "document_category"
                                    };
                                    String textFilter = args.getString(FILTER_TEXT);
                                    StringBuilder sbSelection = new StringBuilder();
                                    ArrayList<String> arSelectionArgs = new ArrayList<>();
                                    // DbHelper.textFilterSelection fills the clause and argument
                                    // list for the title filter. selection and selectionArgs are
                                    // final so the wrapper below can return them in its extras.
                                    DbHelper.textFilterSelection(
                                            textFilter, sbSelection, arSelectionArgs, "document_title"
                                    );
                                    final String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
                                    final String selection = sbSelection.toString();
                                    String query = SQLiteQueryBuilder.buildQueryString(
                                            false, "document", projection, selection,
                                            "document_category", null, "document_category", null
                                    );
                                    // The wrapper attaches the filter to the group cursor itself,
                                    // so each children query repeats exactly the filter that
                                    // produced its group.
                                    return new CursorWrapper(
                                            DbProvider.getInstance().query(query, selectionArgs)) {
                                        @Override
                                        public Bundle getExtras() {
                                            Bundle extras = new Bundle();
                                            extras.putString(SELECTION, selection);
                                            extras.putStringArray(SELECTION_ARGS, selectionArgs);
                                            return extras;
                                        }
                                    };
                                }
                            });
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case LoaderId.CURSOR_GET_DOCUMENTS:
                    // Hides the progress view once a result arrives, whether or not any groups
                    // were found.
                    getView().findViewById(R.id.progress).setVisibility(View.GONE);
                    ExpandableListView expandableList = (ExpandableListView)
                            getView().findViewById(R.id.expandable_list);
                    DocumentsTreeAdapter adapter = (DocumentsTreeAdapter)
                            expandableList.getExpandableListAdapter();
                    // The first result creates the adapter. Later results swap the cursor in
                    // through CursorTreeAdapter.changeCursor, which closes the previous cursor.
                    if (adapter == null) {
                        adapter = new DocumentsTreeAdapter(cursor, getActivity());
                        expandableList.setAdapter(adapter);
                    } else {
                        adapter.changeCursor(cursor);
                    }
                    // Expands every group after each load so all documents are visible without
                    // tapping a category.
                    int childrenCount = adapter.getGroupCount();
                    for (int i=0; i<childrenCount; i++) {
                        expandableList.expandGroup(i);
                    }
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    };

    @Override
    public Bundle getFilters() {
        return mFilters;
    }

    @Override
    public void filter(Bundle bundle, boolean reset) {
        // reset clears all filters before merging, and a null bundle merges nothing. So
        // filter(null, true) clears everything and filter(null, false) only reloads. Keys in
        // bundle replace equal keys already stored.
        if (reset) {
            mFilters.clear();
        }
        if (bundle != null) {
            mFilters.putAll(bundle);
        }
        refresh(mFilters);
    }
}
