/*
 * Counts the matches for a search term in each selected category with one SQL query, then shows
 * one pager tab for each category with at least one match. refresh adds the full category list and
 * a default selection to the filters and restarts the loader. onCreateLoader builds a COUNT(*)
 * subquery for each category, named after that category, and joins them into a single result row.
 * onLoadFinished turns the non-zero columns into tab titles for the pager adapter, which maps each
 * title to a list fragment given the same term. The options dialog edits the selection and passes
 * it to the filter method of the fragment tagged MainActivity.LIST_TAG.
 */
package com.galnotro.maa.ui.fragments.events;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.base.Joiner;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DB;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter;
import com.galnotro.maa.ui.fragments.base.CategoryFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class GlobalSearchFragment extends CategoryFragment {

	private static final String CLASS_NAME = GlobalSearchFragment.class.getName();
	private static final String ALL_CATEGORIES_KEY = CLASS_NAME + ".allCategories";
	private static final String SELECTED_CATEGORIES_KEY = CLASS_NAME + ".selectedCategories";

	/**
	 * Read once, when the class loads, through App.getContext(). These names are compared with
	 * string resources in the query builder and the pager adapter, so a name that matches none of
	 * them gets no subquery and no tab.
	 */
	private static final String[] ALL_CATEGORIES = App.getContext().getResources().getStringArray(R.array.global_search_tabs);
	
	private String mSearchTerm;
	
	public GlobalSearchFragment() {}
	
	/**
	 * The term is kept in a field, not in the arguments, so a fragment that the system recreates
	 * through the empty constructor starts without it.
	 */
	public GlobalSearchFragment(String searchTerm) {
		mSearchTerm = searchTerm;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_pager, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View btnFilter = getView().findViewById(R.id.search_filter);
		btnFilter.setVisibility(View.VISIBLE);
		btnFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchOptionsDialogFragment f = SearchOptionsDialogFragment.newInstance(getFilters());
				f.show(getFragmentManager(), null);
			}
		});
		// The term is cleared after it is copied into the search box, so it is applied only once
		// for each instance.
		if (mSearchTerm != null) { 
			EditText etSearch = (EditText)getView().findViewById(R.id.search_edit);
			etSearch.setText(mSearchTerm);
			mSearchTerm = null;
		}
	}
	
	@Override
	public void refresh(Bundle filters) {
		// The full list is always passed so the options dialog can show every category. The
		// default selection of all categories applies only while the stored filters from
		// getFilters() have no selection.
		filters.putStringArray(ALL_CATEGORIES_KEY, ALL_CATEGORIES);
		if (!getFilters().containsKey(SELECTED_CATEGORIES_KEY)) {
			filters.putStringArray(SELECTED_CATEGORIES_KEY, ALL_CATEGORIES);
		}
		getLoaderManager().restartLoader(LoaderId.CURSOR_GET_GLOBAL_SEARCH_CATEGORIES, filters, cursorCallbacks);
	}
	
	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {}

		@Override
		public Loader<Cursor> onCreateLoader(int loaderId, final Bundle args) {
			Loader<Cursor> loader = null;
			// Only the global search id gets a loader; any other id returns null.
			switch (loaderId) {
				case LoaderId.CURSOR_GET_GLOBAL_SEARCH_CATEGORIES:
					loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
						@Override
						public Cursor run() {
							String searchTerm = args.getString(Filterable.FILTER_TEXT);
							String[] selectedCategories = args.getStringArray(SELECTED_CATEGORIES_KEY);
							ArrayList<String> arSelectionArgs = new ArrayList<String>();
							ArrayList<String> arTables = new ArrayList<String>();
							
							// One COUNT(*) column per category, named after the category
							for (String category : selectedCategories) {
								// The string after COUNT(*) is the column alias. getCategories
								// later reads it back as the tab title, so the alias must equal
								// the category string exactly.
								String count = "COUNT(*)'" + category + "'";
								String[] columns = new String[]{count};
								
								// Programme matches come from a union of official sessions and
								// agenda sessions. The agenda part keeps only sessions whose role
								// type is not INVITATION, or whose status is Confirmed or Invited.
								if (category.equals(App.getContext().getString(R.string.programme))) {
									String officialQuery = SQLiteQueryBuilder.buildQueryString(false, "session", new String[] {"session_id", "session_name"} , null, null, null, null, null);
									String tables = DbHelper.Tables.from("agendaSession").leftJoin("agendaRole").on("agendaSession_id", "agendaRole_sessionId").toString();
									StringBuilder sbAgendaSelection = new StringBuilder("agendaRole_sessionType").append(" != ?")
											.append(" OR ").append("agendaRole_status").append(" IN (?, ?)");
									// arSelectionArgs is shared by every subquery. Arguments must
									// be appended in the same order as their ? placeholders appear
									// in the final SQL. Here that means the three agenda arguments
									// come first, then the text filter arguments for the outer
									// WHERE.
									arSelectionArgs.add(DB.AgendaRole.SessionType.INVITATION.toString());
									arSelectionArgs.add("Confirmed");
									arSelectionArgs.add("Invited");
									String agendaQuery = SQLiteQueryBuilder.buildQueryString(false, tables, new String[] {"agendaSession_id", "agendaSession_name"}, sbAgendaSelection.toString(), null, null, null, null);
									
									String s = DbProvider.buildUnionQuery(true, new String[] {officialQuery, agendaQuery}, null, null);
									
									StringBuilder sbSelection = new StringBuilder();
									// In a SQLite compound select, the result columns take their
									// names from the first select. Filtering on session_name
									// therefore also covers the agendaSession_name values from the
									// second part.
									DbHelper.textFilterSelection(searchTerm, sbSelection, arSelectionArgs, "session_name");
									String query = SQLiteQueryBuilder.buildQueryString(false, "(" + s + ")", columns, sbSelection.toString(), null, null, null, null);
									arTables.add(query);
								}
								else if (category.equals(App.getContext().getString(R.string.agenda))) {
									
									String agendaQuery = SQLiteQueryBuilder.buildQueryString(false, "agendaSession" , new String[] {"agendaSession_name"}, null, null, null, null, null);
									String personalEntryQuery = SQLiteQueryBuilder.buildQueryString(false, "personalEntry" , new String[] {"personalEntry_subject"}, null, null, null, null, null);
									
									String s = DbProvider.buildUnionQuery(false, new String[] {agendaQuery, personalEntryQuery}, null, null);
									
									StringBuilder sbSelection = new StringBuilder();
									// For the same reason, agendaSession_name here also matches
									// the personalEntry_subject rows of the union.
									DbHelper.textFilterSelection(searchTerm, sbSelection, arSelectionArgs, "agendaSession_name");
									String query = SQLiteQueryBuilder.buildQueryString(false, "(" + s + ")", columns, sbSelection.toString(), null, null, null, null);
									arTables.add(query);
								}
								else if (category.equals(App.getContext().getString(R.string.participants))) {
									StringBuilder sbSelection = new StringBuilder();
									DbHelper.textFilterSelection(searchTerm, sbSelection, arSelectionArgs, "participant_fullName");
									String query = SQLiteQueryBuilder.buildQueryString(false, "participant", columns, sbSelection.toString(), null, null, null, null);
									arTables.add(query);
								}
								else if (category.equals(App.getContext().getString(R.string.organizations))) {
									StringBuilder sbSelection = new StringBuilder();
									DbHelper.textFilterSelection(searchTerm, sbSelection, arSelectionArgs, "organization_commonName");
									String query = SQLiteQueryBuilder.buildQueryString(false, "organization", columns, sbSelection.toString(), null, null, null, null);
									arTables.add(query);
								}
								else if (category.equals(App.getContext().getString(R.string.partners))) {
									StringBuilder sbSelection = new StringBuilder();
									DbHelper.textFilterSelection(searchTerm, sbSelection, arSelectionArgs, "partner_commonName");
									String query = SQLiteQueryBuilder.buildQueryString(false, "partner", columns, sbSelection.toString(), null, null, null, null);
									arTables.add(query);
								}
								else if (category.equals(App.getContext().getString(R.string.rooms))) {
									StringBuilder sbSelection = new StringBuilder();
									DbHelper.textFilterSelection(searchTerm, sbSelection, arSelectionArgs, "room_name");
									String query = SQLiteQueryBuilder.buildQueryString(false, "room", columns, sbSelection.toString(), null, null, null, null);
									arTables.add(query);
								}
								else if (category.equals(App.getContext().getString(R.string.venues))) {
									StringBuilder sbSelection = new StringBuilder();
									DbHelper.textFilterSelection(searchTerm, sbSelection, arSelectionArgs, "venue_name");
									String query = SQLiteQueryBuilder.buildQueryString(false, "venue", columns, sbSelection.toString(), null, null, null, null);
									arTables.add(query);
								}
							}
							
							// Each subquery is an aggregate that returns exactly one row, so the
							// comma join in FROM (a), (b) gives one row with one column per
							// category. Example: Participants 3 and Rooms 0 gives the row (3, 0).
							String query = SQLiteQueryBuilder.buildQueryString(false, "(" + Joiner.on("), (").join(arTables) + ")", null, null, null, null, null, null);
							String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
							Cursor cursor = DbProvider.getInstance().query(query, selectionArgs);
							// The wrapper returns the loader's arguments as extras. onLoadFinished
							// can then read the term that produced this result.
							return new CursorWrapper(cursor) {
								@Override
								public Bundle getExtras() {
									return args;
								}
							};
						}
					});
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			switch (loader.getId()) {
				case LoaderId.CURSOR_GET_GLOBAL_SEARCH_CATEGORIES:
					// moveToFirst positions the cursor on the single count row before
					// getCategories reads it.
					if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
						ViewPager pager = (ViewPager)getView().findViewById(R.id.list_pager);
						String[] categories = getCategories(cursor);
						// The term is taken from the cursor extras, so the tabs search with the
						// same term as the counts.
						GlobalSearchPagerAdapter adapter = new GlobalSearchPagerAdapter(getChildFragmentManager(), categories, cursor.getExtras().getString(Filterable.FILTER_TEXT));
						pager.setAdapter(adapter);

						View pagerHeader = getView().findViewById(R.id.list_pager_header);
						// With no matching category, the pager has no pages and its header is
						// hidden.
						pagerHeader.setVisibility(categories.length > 0 ? View.VISIBLE : View.GONE);
					}
					break;
			}
		}
		
		// Column order follows the selection order. Example: Programme 2, Agenda 0 and Rooms 1
		// gives the titles [Programme, Rooms].
		private String[] getCategories(Cursor cursor) {
			ArrayList<String> categories = new ArrayList<String>();
		    for(int i = 0; i < cursor.getColumnCount(); i++) {
		        int count = cursor.getInt(i);
		        if (count > 0) {
		        	categories.add(cursor.getColumnName(i));
		        }
		    }
		    return categories.toArray(new String[categories.size()]);
		}
	};

	public static class GlobalSearchPagerAdapter extends BasePagerAdapter {

		private String mSearchTerm;
		
		public GlobalSearchPagerAdapter(FragmentManager fm, String[] titles, String searchTerm) {
			super(fm, titles);
			mSearchTerm = searchTerm;
		}
		
		@Override
		public Fragment getFragment(int position) {
			
			// Each page title is matched against the same string resources used to build the
			// query. A title that matches none of them gets an EmptyFragment.
			String title = getPageTitle(position).toString();
			return title.equals(App.getContext().getString(R.string.programme)) ? new GlobalSearchProgrammeListFragment(mSearchTerm) :
					title.equals(App.getContext().getString(R.string.agenda)) ? new GlobalSearchAgendaListFragment(mSearchTerm) :
					title.equals(App.getContext().getString(R.string.participants)) ? new GlobalSearchParticipantsListFragment(mSearchTerm) :
					title.equals(App.getContext().getString(R.string.organizations)) ? new OrganizationListFragment(mSearchTerm) :
					title.equals(App.getContext().getString(R.string.partners)) 	 ? new PartnerListFragment(mSearchTerm) :
					title.equals(App.getContext().getString(R.string.rooms)) 		 ? new RoomListFragment(mSearchTerm) :
					title.equals(App.getContext().getString(R.string.venues)) 		 ? new VenueListFragment(mSearchTerm) :new EmptyFragment();
		}
	}

	public static class SearchOptionsDialogFragment extends DialogFragment {
		private String[] mSelectedCategories;
		
		/**
		 * The bundle must hold both category arrays, which refresh puts into the filters.
		 */
		public static SearchOptionsDialogFragment newInstance(Bundle filters) {
			SearchOptionsDialogFragment f = new SearchOptionsDialogFragment();
			f.setArguments(filters);
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.filters);
			
			String[] allCategories = getArguments().getStringArray(ALL_CATEGORIES_KEY);
			// The selection is replaced on each toggle and read when OK is pressed.
			mSelectedCategories = getArguments().getStringArray(SELECTED_CATEGORIES_KEY);
			
			final ListView listView = new ListView(getActivity());
            listView.setCacheColorHint(0);
            listView.setBackgroundColor(getResources().getColor(R.color.white));
            listView.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
            
            final SearchOptionsAdapter adapter = new SearchOptionsAdapter(getActivity(), android.R.layout.simple_list_item_checked, allCategories, mSelectedCategories);
            listView.setAdapter(adapter);
            
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The click is ignored once the dialog is detached from its activity. The cast
					// assumes the list fragment under LIST_TAG is this search fragment.
					if (getActivity() != null) {
						GlobalSearchFragment f = (GlobalSearchFragment) getFragmentManager().findFragmentByTag(MainActivity.LIST_TAG);
						Bundle filters = new Bundle();
						filters.putStringArray(SELECTED_CATEGORIES_KEY, mSelectedCategories);
						f.filter(filters, false);
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					((CheckedTextView)view).toggle();
					String toggled = ((CheckedTextView)view).getText().toString();
					// The state is read after toggle(), so isChecked() is the new state of the
					// row.
					if (((CheckedTextView)view).isChecked()) {
						adapter.mSelectedItems.add(toggled);
					} else {
						adapter.mSelectedItems.remove(toggled);
					}
					ArrayList<String> arCategories = new ArrayList<String>();
					// The selection is rebuilt from the adapter's selected list in row order, so
					// it covers every category whether or not its row is on screen.
					for (String category : adapter.mAllItems) {
						if (adapter.mSelectedItems.contains(category)) {
							arCategories.add(category);
						}
					}
					mSelectedCategories = arCategories.toArray(new String[arCategories.size()]);
					// OK is disabled while nothing is selected, so an empty selection cannot be
					// submitted.
					Button btnPositive = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
					btnPositive.setEnabled(mSelectedCategories.length > 0);
				}
			});
			builder.setView(listView);
			
			// getButton returns the dialog's buttons only after the dialog has been created, which
			// show() does here. The initial OK state is then set from the incoming selection.
			AlertDialog dlg = builder.show();
			 Button btnPositive = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
			 btnPositive.setEnabled(mSelectedCategories.length > 0);
			
			return dlg;
		}
		
		/**
		 * Initial checked states come from the selection passed in; toggles update this list so
		 * recycled rows keep their state.
		 */
		public class SearchOptionsAdapter extends ArrayAdapter<String> {

			private final String[] mAllItems;
			private final ArrayList<String> mSelectedItems;
			
			public SearchOptionsAdapter(Context context, int textViewResourceId, String[] allItems, String[] selectedItems) {
				super(context, textViewResourceId, allItems);
				mAllItems = allItems;
				// The items are copied into an ArrayList because the list from Arrays.asList has a
				// fixed size, and add or remove on it would throw.
				mSelectedItems = new ArrayList<String>(Arrays.asList(selectedItems));
			}

			@Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(android.R.layout.simple_list_item_checked, null);
                }

                CheckedTextView checkedTv = (CheckedTextView)view;
                String categoryName = mAllItems[position];
                checkedTv.setText(categoryName);
                // Recycled rows carry their previous checked state, so each row is set again from
                // the selected list.
                boolean enabled = mSelectedItems.contains(categoryName);
                checkedTv.setChecked(enabled);

                return view;
            }
		}
	}
	
}
