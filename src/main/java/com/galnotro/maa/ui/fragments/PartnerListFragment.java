/*
 * Shows partners in an expandable list, with one group per engagement type and the partners of
 * that type as children, narrowed by a text filter. The loader runs a grouped query on the partner
 * table and wraps the result so that its extras carry the filter's selection and arguments. The
 * tree adapter reads those extras in getChildrenCursor, so each group's children are queried with
 * the same filter the groups were built with. Filters live in mFilters: the constructor can seed
 * them, saved instance state restores them, and filter() changes them; every change ends in
 * refresh, which restarts the loader with a copy.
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
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

import java.util.ArrayList;

public class PartnerListFragment extends Fragment implements Filterable {
	/**
	 * The class name is used as a prefix so these keys cannot clash with other entries in the
	 * saved-state bundle or in cursor extras.
	 */
	private static final String CLASS = PartnerListFragment.class.getName();
	/**
	 * Extras keys through which the group cursor hands its filter clause and arguments to
	 * getChildrenCursor.
	 */
	public static final String SELECTION = CLASS + ".selection";
	public static final String SELECTION_ARGS = CLASS + ".selectionArgs";
	
	/**
	 * Current filters, keyed by FILTER_TEXT; saved in onSaveInstanceState and read by getFilters.
	 */
	private Bundle mFilters = new Bundle();

	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
			SupportCursorLoader loader = null;
			switch (id) {
			case LoaderId.CURSOR_GET_PARTNERS:
				loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
					@Override
					public Cursor run() {
						String[] projection = {
							"_id",
							"partner_engagementType"
						};
							
						// args is the copy of mFilters that refresh passes to restartLoader, so
						// a later filter change does not touch it.
						String textFilter = args.getString(FILTER_TEXT);
						
						// DbHelper.textFilterSelection fills this builder and list with the filter
						// clause and its arguments for the partner_commonName column.
						StringBuilder sbSelection = new StringBuilder();
						ArrayList<String> arSelectionArgs = new ArrayList<String>();
						DbHelper.textFilterSelection(textFilter, sbSelection, arSelectionArgs, "partner_commonName");
						
						final String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
						// Orders groups by a CASE expression: 'Strategic Partner' maps to 0,
						// 'Strategic Foundation Partners' to 1 and 'Strategic Technology Partners'
						// to 2, and any other type keeps its own text. SQLite sorts numbers before
						// text, so these three come first in that order and the rest follow
						// alphabetically.
						StringBuilder sbOrderBy = new StringBuilder("CASE ");
						sbOrderBy.append("partner_engagementType").append(" WHEN 'Strategic Partner' THEN 0");
						sbOrderBy.append(" WHEN 'Strategic Foundation Partners' THEN 1");
						sbOrderBy.append(" WHEN 'Strategic Technology Partners' THEN 2");
						sbOrderBy.append(" ELSE ").append("partner_engagementType").append(" END");
						final String selection = sbSelection.toString();
						// Grouping by engagement type gives one row per type, and _id supplies the
						// group ids the adapter reads.
						String query = SQLiteQueryBuilder.buildQueryString(false, "partner", projection, selection, "partner_engagementType", null, sbOrderBy.toString(), null);
						// The selection and arguments are captured as finals, so every getExtras
						// call returns a new bundle holding exactly the filter this cursor was
						// queried with.
						Cursor c = new CursorWrapper(DbProvider.getInstance().query(query, selectionArgs)) {
							@Override
							public Bundle getExtras() {
								Bundle extras = new Bundle();
								extras.putString(SELECTION, selection);
								extras.putStringArray(SELECTION_ARGS, selectionArgs);
								return extras;
							}
						};
						return c;
					}
				});
				break;
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			switch (loader.getId()) {
			case LoaderId.CURSOR_GET_PARTNERS:
				getView().findViewById(R.id.progress).setVisibility(View.GONE);
				ExpandableListView listView = (ExpandableListView) getView().findViewById(R.id.expandable_list);
				// The first load creates the adapter; later loads reuse it and only swap in the
				// new group cursor.
				PartnersTreeAdapter adapter = (PartnersTreeAdapter) listView.getExpandableListAdapter();
				if (adapter == null) {
					adapter = new PartnersTreeAdapter(cursor, getActivity());
					listView.setAdapter(adapter);
				} else {
					adapter.changeCursor(cursor);
				}
				// Every group is expanded after each load, so matching partners show without the
				// user opening groups.
				int count = adapter.getGroupCount();
				for (int i = 0; i < count; i++) {
					listView.expandGroup(i);
				}
				break;
			}
		}
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};
	
	/**
	 * Group rows come from the loader's cursor; the children of each group come from a separate
	 * query run in getChildrenCursor.
	 */
	private final class PartnersTreeAdapter extends CursorTreeAdapter {
		public PartnersTreeAdapter(Cursor cursor, Context context) {
			super(cursor, context);
		}
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			StringBuilder sbSelection = new StringBuilder();
			ArrayList<String> selectionArgsList = new ArrayList<String>();
			
			sbSelection.append("partner_engagementType").append(" = ?");
			String category = groupCursor.getString(groupCursor.getColumnIndex("partner_engagementType"));
			selectionArgsList.add(category);

			String filterSelection = groupCursor.getExtras().getString(SELECTION);
			if (!TextUtils.isEmpty(filterSelection)) {
				String[] filterSelectionArgs = groupCursor.getExtras().getStringArray(SELECTION_ARGS);
				sbSelection.append(" AND (").append(filterSelection).append(" )");
				for (String arg : filterSelectionArgs) {
					selectionArgsList.add(arg);
				}
			}
			// A null projection returns all columns, which gives the partner_id and
			// partner_commonName that the click handler and bindChildView read; children are
			// sorted by name.
			String query = SQLiteQueryBuilder.buildQueryString(false, "partner", null, sbSelection.toString(), null, null, "partner_commonName", null);
			String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
			return DbProvider.getInstance().query(query, selectionArgs);
		}
		@Override
		protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
			return View.inflate(getActivity(), R.layout.expandable_list_parent, null);
		}
		@Override
		protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
			return View.inflate(getActivity(), R.layout.simple_list_item, null);
		}
		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
			String title = cursor.getString(cursor.getColumnIndex("partner_engagementType"));
			TextView tvTitle = (TextView) view.findViewById(R.id.title);
			// A null or empty engagement type is shown as "*".
			tvTitle.setText(TextUtils.isEmpty(title) ? "*" : title);
		}
		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
			String title = cursor.getString(cursor.getColumnIndex("partner_commonName"));
			TextView tvTitle = (TextView) view.findViewById(R.id.list_item_text);
			tvTitle.setText(title);
		}
	}

	public PartnerListFragment() {
	}
	
	/**
	 * Seeds the text filter; it is applied by the first refresh in onActivityCreated.
	 */
	public PartnerListFragment(String searchTerm) {
		mFilters.putString(FILTER_TEXT, searchTerm);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.expandable_list, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ExpandableListView listView = (ExpandableListView) getView().findViewById(R.id.expandable_list);
		listView.setEmptyView(getView().findViewById(R.id.empty));
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				ExpandableListAdapter expandableListAdapter = parent.getExpandableListAdapter();
				// For a CursorTreeAdapter the child is the group's children cursor, already moved
				// to the clicked row.
				Cursor cursor = (Cursor) expandableListAdapter.getChild(groupPosition, childPosition);
				Bundle args = new Bundle();
				String partnerId = cursor.getString(cursor.getColumnIndex("partner_id"));
				args.putString(DetailFragment.ARG_ID, partnerId);

				// Gathers the partner_id column of that children cursor so the detail screen gets
				// the ids of the clicked group.
				ArrayList<String> idsArray = DbHelper.getColumnArrayList(cursor, "partner_id");
				args.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);
				
				((MainActivity) PartnerListFragment.this.getActivity()).showDetail(PartnerDetailFragment.class, args, false);
				
				String partnerName = cursor.getString(cursor.getColumnIndex("partner_commonName"));
				Tracker.track("browse-partners", false, "partnerId", partnerId, "partnerName", partnerName);
				// Returning false reports the click as not consumed.
				return false;
			}
		});
		// Restored filters are merged over any term set by the constructor.
		if (savedInstanceState != null && savedInstanceState.getBundle(CLASS + ".filters") != null) {
			mFilters.putAll(savedInstanceState.getBundle(CLASS + ".filters"));
		}
		refresh(mFilters);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(CLASS + ".filters", mFilters);
	}

	/**
	 * A copy is passed so that later changes to mFilters cannot alter the arguments of a loader
	 * that is already running.
	 */
	public void refresh(Bundle filter) {
		getLoaderManager().restartLoader(LoaderId.CURSOR_GET_PARTNERS, new Bundle(filter), cursorCallbacks);
	}

	/** Filter stuff **/
	@Override
	public Bundle getFilters() {
		return mFilters;
	}
	@Override
	public void filter(Bundle filters, boolean doReset) {
		if (doReset) {
			mFilters.clear();
		}
		if (filters != null) {
			mFilters.putAll(filters);
		}
		refresh(mFilters);
	}
}
