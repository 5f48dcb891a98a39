/*
 * Shows an agenda as a ViewPager with one page per distinct date, drawing rows from both agenda
 * sessions and personal entries. refresh restarts a loader whose job runs three queries: one
 * collecting session ids with their role session types, an optional one finding the date of a
 * preselected item, and one grouping rows by date. onLoadFinished turns those date rows into page
 * titles, picks the starting page and swaps in a new adapter whose pages get the loader's extras.
 * While resumed, the fragment observes database changes and calls the inherited filter method when
 * session or role tables change. A static helper builds a separate distinct query over sessions
 * joined with roles and appends its bind values.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;
import com.galnotro.maa.R;
import com.galnotro.maa.common.AgendaInfo;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.connection.ServiceManager;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DB;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.PersonalEntryComposerFragment;
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter;
import com.galnotro.maa.ui.fragments.base.CategoryFragment;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AgendaFragment extends CategoryFragment implements DbProvider.DBObserver {
	private static final String CLASS = AgendaFragment.class.getName();
	/**
	 * Marker value for mItemId: instead of naming a session, it asks the pager to open on the page
	 * whose start time falls today.
	 */
	public static final String TODAY = CLASS + ".today";
	/**
	 * Extras key under which the loader passes the preselected item's date to onLoadFinished.
	 */
	private static final String ITEM_DATE_KEY = CLASS + ".itemDate";
	private static final int LOADER_AGENDA = 242;
	/**
	 * Session id (or TODAY) whose page should be shown first; cleared once a load has used it.
	 */
	private String mItemId;
	/**
	 * Bound to the looper of the thread that constructs the fragment, so reload callbacks posted
	 * through it run there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Builds one AgendaListFragment per date; only the page at mItemPosition is handed the
	 * preselected item id, all others get null.
	 */
	private static class AgendaPagerAdapter extends BasePagerAdapter {
		private String[] mDates;
		private Bundle mArgs;
		private String mItemId;
		private int mItemPosition;

		public AgendaPagerAdapter(FragmentManager fragmentManager, String[] titles, String[] dates, Bundle args) {
			super(fragmentManager, titles);
			mDates = dates;
			mArgs = args;
		}

		public void setCurrentItem(String itemId, int position) {
			mItemId = itemId;
			mItemPosition = position;
		}

		@Override
		public Fragment getFragment(int position) {
			if (mItemId != null && mItemPosition == position) {
				// 1000 + position gives each page its own number, for example page 3 gets 1003.
				return new AgendaListFragment(1000 + position, mDates[position], mArgs, mItemId);
			}
			return new AgendaListFragment(1000 + position, mDates[position], mArgs, null);
		}
	}

	public AgendaFragment() {
		super();
	}

	public AgendaFragment(String itemId) {
		super();
		mItemId = itemId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_pager, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_agenda, menu);
		MenuItem compose = menu.findItem(R.id.menu_compose);
		compose.setEnabled(Utils.isOnline());
		boolean visible = ServiceManager.getInstance().currentUser().getPermission("my_agenda:personal_entries");
		compose.setVisible(visible);
		compose.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				((MainActivity) getActivity()).showDetail(PersonalEntryComposerFragment.class, null, false);

				return true;
			}
		});
	}

	@Override
	public void refresh(Bundle filters) {
		getLoaderManager().restartLoader(LOADER_AGENDA, filters, cursorCallback);

	}

	private LoaderManager.LoaderCallbacks<Cursor> cursorCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
			Loader<Cursor> ret = null;
			switch (id) {
			case LOADER_AGENDA:
				ret = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
					public Cursor run() {
						final ArrayList<String> selectionList = new ArrayList<String>();
						final ArrayList<String> arSelectionArgs = new ArrayList<String>();

						// fields2 below lists its columns in this same order, so rows from the two
						// tables line up column by column in the union.
						String[] fields = { "agendaSession_id",
								"agendaSession_startDatetime",
								"agendaSession_date",
								"agendaSession_displayDate",
								"agendaSession_title",
								"agendaSession_description" };
						String query = SQLiteQueryBuilder.buildQueryString(false, "agendaSession", fields, null, null, null, null, null);

						String[] fields2 = { "personalEntry_id",
								"personalEntry_startDatetime",
								"personalEntry_date",
								"personalEntry_displayDate",
								"personalEntry_subject",
								"null"
						};
						String query2 = SQLiteQueryBuilder.buildQueryString(false, "personalEntry", fields2, null, null, null, null, null);

						String union = DbProvider.buildUnionQuery(true, new String[] { query, query2 }, null, null);

						String filter = args.getString(Filterable.FILTER_TEXT);
						// A filter of "abc" gives selection "(agendaSession_title LIKE ? OR
						// agendaSession_description LIKE ?)" with args "%abc%" twice, one per
						// placeholder; with no filter, joining the empty list yields an empty
						// selection and zero args.
						if (!TextUtils.isEmpty(filter)) {
							StringBuilder sb = new StringBuilder("(");
							sb.append("agendaSession_title").append(" LIKE ?").append(" OR ");
							sb.append("agendaSession_description").append(" LIKE ?").append(")");
							selectionList.add(sb.toString());
							String selectionArg = new StringBuilder("%").append(filter).append("%").toString();
							arSelectionArgs.add(selectionArg);
							arSelectionArgs.add(selectionArg);
						}
						final String selection = Joiner.on(" AND ").join(selectionList);
						final String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
						StringBuilder sbOrderBy = new StringBuilder();
						sbOrderBy.append("agendaSession_startDatetime").append(", ").append("agendaSession_title");

						// The union is left-joined with agendaRole so each row can carry a session
						// type, which is null where no role matches.
						String tables = DbHelper.Tables.from(union).leftJoin("agendaRole").on("agendaSession_id", "agendaRole_sessionId").toString();
						String fds[] = { "agendaSession_id", "agendaRole_sessionType" };
						query = SQLiteQueryBuilder.buildQueryString(false, tables, fds, selection, null, null, sbOrderBy.toString(), null);

						// Ordered id and session type pairs, later passed to pages through the
						// extras under DetailFragment.ARG_IDS_ARRAY.
						ArrayList<AgendaInfo> idsArray = new ArrayList<AgendaInfo>();
						Cursor cur = DbProvider.getInstance().query(query, selectionArgs);
						if (cur != null && ! cur.isClosed()){
							if(cur.moveToFirst()){
								int idIndex = cur.getColumnIndex("agendaSession_id");
								int sessionTypeIndex = cur.getColumnIndex("agendaRole_sessionType");
								do {
									String index = cur.getString(idIndex);
									String sessionType = cur.getString(sessionTypeIndex);
									idsArray.add(new AgendaInfo(index, sessionType));
								}
								while (cur.moveToNext());
							}
						}
						cur.close();

						String[] fields1 = { "agendaSession_startDatetime", "agendaSession_date", "agendaSession_displayDate" };

						String tab = DbHelper.Tables.from(union).toString();

						String itemDate = null;
						// TODAY is not a real id, so the date lookup only runs for an actual
						// session id; the TODAY case is resolved later from parsed start times.
						if(mItemId != null && ! mItemId.equals(TODAY)) {
							String sel = "agendaSession_id" + " = ?";
							String[] selAr = new String[1];
							selAr[0] = mItemId;
							cur = DbProvider.getInstance().query(false, tab, fields1, sel, selAr, null, null, null, null);
							if (cur != null && ! cur.isClosed()){
								if(cur.moveToFirst()) {
									itemDate = cur.getString(cur.getColumnIndex("agendaSession_date"));
								}
								cur.close();
							}
						}

						final String finalItemDate = itemDate;

						// Grouping and ordering by agendaSession_date returns one row per distinct
						// date in ascending order; SQLite fills the other columns from one row of
						// each group.
						query = SQLiteQueryBuilder.buildQueryString(false, tab, fields1, selection, "agendaSession_date", null, "agendaSession_date", null);

						// The wrapper keeps the cursor's rows but exposes the filter, selection,
						// args, id list and item date as extras, so they travel with the result to
						// onLoadFinished and on to each page.
						return new CursorWrapper(DbProvider.getInstance().query(query, selectionArgs)) {
							@Override
							public Bundle getExtras() {
								Bundle extras = new Bundle();
								extras.putString(Filterable.FILTER_TEXT, filter);
								extras.putString(AgendaListFragment.ARG_SELECTION, selection);
								extras.putStringArray(AgendaListFragment.ARG_SELECTION_ARGS, selectionArgs);
								extras.putSerializable(DetailFragment.ARG_IDS_ARRAY, idsArray);
								extras.putString(ITEM_DATE_KEY, finalItemDate);
								return extras;
							}
						};
					}
				});
				break;
			}
			return ret;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			switch (loader.getId()) {
			case LOADER_AGENDA:
				if (data == null || data.isClosed()){
					break;
				}

				// Sized from the grouped cursor, so there is one page, date and title per distinct
				// date.
				String[] dates = new String[data.getCount()];
				String[] titles = new String[dates.length];
				final String itemDate =  data.getExtras().getString(ITEM_DATE_KEY);
				int currentItem = -1;

				if (data.moveToFirst()) {
					int columnDateIndex = data.getColumnIndex("agendaSession_date");
					int columnDisplayDateIndex = data.getColumnIndex("agendaSession_displayDate");
					int columnDateTimeIndex = data.getColumnIndex("agendaSession_startDatetime");
					int pos = 0;
					do {
						String date = data.getString(columnDateIndex);
						dates[pos] = date;
						// A page matching the preselected item's date becomes the starting page.
						if(date.equals(itemDate)){
							currentItem = pos;
						}
						// The display date is the default title; it is replaced by "Today" only
						// when the start time parses and falls on the current day.
						String title = data.getString(columnDisplayDateIndex);
						try {
							// The pattern expects text such as a date, a literal T, the time and a
							// zone suffix; text that fails to parse is logged and the display date
							// stays as the title.
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
							String datetime = data.getString(columnDateTimeIndex);
							Date dt = formatter.parse(datetime);
							if (DateUtils.isToday(dt.getTime())) {
								title = "Today";
								// For the TODAY marker the first today page wins; clearing mItemId
								// stops the marker from being passed to that page as an item id.
								if(TextUtils.equals(mItemId, TODAY) && currentItem < 0){
									currentItem = pos;
									mItemId = null;
								}
							}
						} catch (ParseException e) {
							Utils.printStackTrace(e);
						}
						titles[pos] = title;
						pos++;
					}
					while (data.moveToNext());
				}

				ViewPager listPager = (ViewPager) getView().findViewById(R.id.list_pager);
				// Clear the pager with an empty adapter before attaching the new pages
				listPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
					@Override
					public Fragment getItem(int position) {
						return null;
					}

					@Override
					public int getCount() {
						return 0;
					}
				});

				// The cursor extras become the args given to every page, so each page sees the
				// same filter, selection and id list.
				AgendaPagerAdapter adapter = new AgendaPagerAdapter(getChildFragmentManager(), titles, dates, data.getExtras());
				// Only a real session id whose date matched a page reaches the adapter; with TODAY
				// already cleared, just the page position is used.
				if (currentItem >= 0 && mItemId != null) {
					adapter.setCurrentItem(mItemId, currentItem);
				}
				listPager.setAdapter(adapter);

				if (currentItem >= 0) {
					listPager.setCurrentItem(currentItem);
				}
				View pagerHeader = getView().findViewById(R.id.list_pager_header);
				// With no dates there are no pages, so the header is hidden.
				pagerHeader.setVisibility(titles.length > 0 ? View.VISIBLE : View.GONE);
				// Cleared so later reloads, such as filter changes or database updates, do not
				// jump back to the preselected page.
				mItemId = null;
				break;
			}

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Registration is paired with onPause so reload callbacks only arrive while the fragment
		// is resumed.
		DbProvider.getInstance().registerObserver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		DbProvider.getInstance().unregisterObserver(this);
	}

	@Override
	public void reload(String table) {
		// Only changes to agendaSession or agendaRole trigger a refresh; other tables are ignored.
		if (table.equals("agendaSession") || table.equals("agendaRole")) {
			// Posting defers the inherited filter call to the handler's thread instead of running
			// it inside the observer callback.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					filter(null, false);
				}
			});
		}
	}

	/**
	 * Returns a complete SELECT DISTINCT * query over sessions left-joined with roles, keeping
	 * rows whose role matches one of four session type and status combinations. When the list is
	 * non-null, the seven bind values are appended in placeholder order; with null, the caller
	 * must supply them.
	 */
	public static String getConfirmedAgendaTables(ArrayList<String> arSelectionArgs) {
		StringBuilder sb = new StringBuilder();
		String tables = DbHelper.Tables.from("agendaSession").leftJoin("agendaRole").on("agendaSession_id", "agendaRole_sessionId").toString();
		StringBuilder sbAgendaSelection = new StringBuilder();
		sbAgendaSelection.append("agendaRole_sessionType").append(" = ?");
		sbAgendaSelection.append(" OR ");
		sbAgendaSelection.append("agendaRole_sessionType").append(" = ?");
		sbAgendaSelection.append(" OR ");
		sbAgendaSelection.append("(").append("agendaRole_sessionType").append(" = ?");
		sbAgendaSelection.append(" AND ");
		sbAgendaSelection.append("agendaRole_status").append(" = ?").append(")");
		sbAgendaSelection.append(" OR ");
		sbAgendaSelection.append("(").append("agendaRole_sessionType").append(" = ?");
		sbAgendaSelection.append(" AND ");
		sbAgendaSelection.append("agendaRole_status").append(" = ?");
		sbAgendaSelection.append(" AND ");
		// This fourth branch keeps rows of that session type with Confirmed status only when the
		// role type differs from the excluded value added last.
		sbAgendaSelection.append("agendaRole_type").append(" != ?");
		sbAgendaSelection.append(")");

		if (arSelectionArgs != null) {
			// These seven values must stay in the same order as the seven placeholders built
			// above, or they bind to the wrong conditions.
			arSelectionArgs.add(DB.AgendaRole.SessionType.RESPONSABILITY.toString());
			arSelectionArgs.add(DB.AgendaRole.SessionType.SIGNUP.toString());
			arSelectionArgs.add(DB.AgendaRole.SessionType.INVITATION.toString());
			arSelectionArgs.add("Confirmed");
			arSelectionArgs.add(DB.AgendaRole.SessionType.SELECTION.toString());
			arSelectionArgs.add("Confirmed");
			arSelectionArgs.add("Suggestion");
		}

		sb.append(SQLiteQueryBuilder.buildQueryString(true, tables, null, sbAgendaSelection.toString(), null, null, null, null));

		return sb.toString();
	}
}
