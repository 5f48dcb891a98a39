/*
 * Shows the conference programme as a pager with one tab per session day, filtered by a Bundle of
 * user-chosen criteria. On activity creation an async loader gathers the option lists for the
 * filter dialog and reveals the filter button. Each refresh restarts a cursor loader that turns
 * the filters into one SQL selection and runs two queries on it: the matching session ids and the
 * distinct days. The days cursor carries the selection, its arguments, the join and the id list as
 * extras, so every ProgrammeListFragment page reapplies the same filters to its own day. mItemId
 * is either a session id to open or the TODAY marker, and it is used up by the first load.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.common.Location;
import com.galnotro.maa.common.TimeInterval;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.SupportAsyncLoader;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter;
import com.galnotro.maa.ui.fragments.base.CategoryFragment;
import com.galnotro.maa.ui.fragments.base.DetailFragment;
import com.galnotro.maa.ui.fragments.dialogs.ProgrammeFilterDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ProgrammeFragment extends CategoryFragment {
	private static final String CLASS = ProgrammeFragment.class.getName();
	/**
	 * Used as an mItemId value: it makes the first load select the tab for the current day instead
	 * of the tab holding a specific item.
	 */
	public static final String TODAY = CLASS+".today";
	/**
	 * Private extras key that passes the date of the requested item from the background query to
	 * onLoadFinished.
	 */
	private static final String ITEM_DATE_KEY = CLASS+".itemDate";
	
	public static final String FILTER_DATE = CLASS + ".filterDate";
	public static final String FILTER_TIME_INTERVAL = CLASS + ".filterTimeInterval";
	public static final String FILTER_LOCATION = CLASS + ".filterLocation";
	public static final String FILTER_TYPE = CLASS + ".filterType";
	public static final String FILTER_PRESS = CLASS + ".filterPress";
	public static final String FILTER_SPOUSE = CLASS + ".filterSpouse";
	public static final String FILTER_MEAL = CLASS + ".filterMeal";
	public static final String FILTER_CONTRIBUTOR_FOLLOWED = CLASS + ".filterContributorFollowed";
	
	public static final String FILTER_ALL = "All";
	public static final String FILTER_YES = "Yes";
	public static final String FILTER_NO = "No";
	public static final String FILTER_FOLLOWED = "With followed participants";

	/**
	 * The "Any" entry has a null start, so the time-interval filter adds no clause. LunchTime
	 * overlaps both Morning and Afternoon, so a session can match more than one interval.
	 */
	public static final TimeInterval TIME_INTERVAL_ANY = new TimeInterval(null, null, null);
	public static final TimeInterval TIME_INTERVAL_MORNING = new TimeInterval("Morning", "00:00", "11:59");
	public static final TimeInterval TIME_INTERVAL_LUNCH_TIME = new TimeInterval("LunchTime", "11:30", "13:59");
	public static final TimeInterval TIME_INTERVAL_AFTERNOON = new TimeInterval("Afternoon", "12:00", "17:59");
	public static final TimeInterval TIME_INTERVAL_EVENING = new TimeInterval("Evening", "18:00", "23:59");

	/**
	 * A location with a null id adds no room clause, so it stands for "Any".
	 */
	public static final Location LOCATION_ANY = new Location(null, null);
	
	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader (int id, Bundle args) {
			Loader<Cursor> loader = null;
			switch (id) {
			case LoaderId.CURSOR_GET_PROGRAMME_DATES:
				loader = new SupportCursorLoader(getActivity(), new SupportCursorLoader.Job() {
					@Override
					public Cursor run() {
						// build base tables and arguments
						ArrayList<String> arSelectionArgs = new ArrayList<>();
						// The programme tables are built first because
						// AgendaFragment.getConfirmedAgendaTables appends arguments for its own
						// placeholders. The FROM subquery comes before WHERE in the SQL, so these
						// arguments must precede the filter arguments.
						StringBuilder sbTables = new StringBuilder(getProgrammeTables(arSelectionArgs));
						StringBuilder sbJoin = new StringBuilder();

						// build filters
						ArrayList<String> selectionList = new ArrayList<>();

						String textFilter = args.getString(Filterable.FILTER_TEXT);
						if (!TextUtils.isEmpty(textFilter)) {
							// The same wrapped term is bound twice, once for the title and once
							// for the description. For example, "ai" becomes "%ai%" and matches
							// either field.
							selectionList.add("("+"session_title"+" LIKE ? OR "+"session_description"+" LIKE ?)");
							String arg = "%"+textFilter+"%";
							arSelectionArgs.add(arg);
							arSelectionArgs.add(arg);
						}

						String date = args.getString(FILTER_DATE);
						if (date != null && !FILTER_ALL.equals(date)) {
							selectionList.add("session_displayDate"+" = ?");
							arSelectionArgs.add(date);
						}

						TimeInterval timeInterval = args.getParcelable(FILTER_TIME_INTERVAL);
						if (timeInterval != null && timeInterval.start != null) {
							// Times are compared as strings with inclusive ends. This only orders
							// correctly when the stored times use the same zero-padded format as
							// the interval bounds, such as "09:30" falling inside 00:00–11:59.
							selectionList.add("("+"session_startTime"+" >= ?" + " AND " + "session_startTime"+" <= ?)");
							arSelectionArgs.add(timeInterval.start);
							arSelectionArgs.add(timeInterval.end);
						}

						String type = args.getString(FILTER_TYPE);
						if (type != null && !FILTER_ALL.equals(type)) {
							selectionList.add("session_type"+" = ?");
							arSelectionArgs.add(type);
						}

						Location location = args.getParcelable(FILTER_LOCATION);
						if (location != null && location.id != null) {
							selectionList.add("session_roomId"+" = ?");
							arSelectionArgs.add(location.id);
						}

						String press = args.getString(FILTER_PRESS);
						if (press != null && !FILTER_ALL.equals(press)) {
							selectionList.add("session_pressAllowed"+" = ?");
							// "Yes" binds "true". Any other non-"All" value, "No" included, binds
							// "false". The same mapping applies to the spouse and meal filters.
							arSelectionArgs.add((FILTER_YES.equals(press) ? "true" : "false"));
						}

						String spouse = args.getString(FILTER_SPOUSE);
						if (spouse != null && !FILTER_ALL.equals(spouse)) {
							selectionList.add("session_spouseAllowed"+" = ?");
							arSelectionArgs.add((FILTER_YES.equals(spouse) ? "true" : "false"));
						}

						String meal = args.getString(FILTER_MEAL);
						if (meal != null && !FILTER_ALL.equals(meal)) {
							selectionList.add("session_withMeal"+" = ?");
							arSelectionArgs.add((FILTER_YES.equals(meal) ? "true" : "false"));
						}

						String followed = args.getString(FILTER_CONTRIBUTOR_FOLLOWED);
						if (followed != null && !FILTER_ALL.equals(followed)) {
							// The inner JOIN on followedParticipant drops every session with no
							// followed contributor. Sessions with several followed contributors
							// appear in several rows, which the DISTINCT queries below collapse.
							sbJoin.append(" LEFT JOIN ")
								.append("contribution")
								.append(" ON ")
								.append("session_id")
								.append(" = ")
								.append("contribution_sessionId")
								.append(" JOIN ")
								.append("followedParticipant")
								.append(" ON ")
								.append("contribution_participantId")
								.append(" = ")
								.append("followedParticipant_id");
							// The join is added to the FROM clause here and is also kept
							// separately in sbJoin, so the list pages can rebuild the same table
							// expression.
							sbTables.append(sbJoin);
						}

						// build query
						String selection = Joiner.on(" AND ").join(selectionList);
						String[] selectionArgs = arSelectionArgs.toArray(new String[arSelectionArgs.size()]);
						
						StringBuilder sbSortOrder = new StringBuilder("session_startDatetime")
							.append(", ")
							.append("session_keyword");

						// First pass: the distinct session ids in display order. They are handed
						// to the pages through the extras (DetailFragment.ARG_IDS_ARRAY), and the
						// cursor is closed at once.
						String query = SQLiteQueryBuilder.buildQueryString(true, sbTables.toString(), new String[]{"session_id"}, selection, null, null, sbSortOrder.toString(), null);
						Cursor idsCursor = DbProvider.getInstance().query(query, selectionArgs);
						final ArrayList<String> idsArray = DbHelper.getColumnArrayList(idsCursor, "session_id");
						idsCursor.close();

						String[] columns = new String[]{
								"session_startDatetime",
								"session_date",
								"session_displayDate"
						};

						// The date of the requested item is looked up on the loader thread, so
						// onLoadFinished only has to compare strings.
						final String itemDate = (mItemId == null || mItemId.equals(TODAY)) ? null : getItemDate(mItemId);

						// Second pass: the same selection grouped by session_date gives one row
						// per day, ordered by start time. This cursor drives the tabs.
						query = SQLiteQueryBuilder.buildQueryString(true, sbTables.toString(), columns, selection, "session_date", null, sbSortOrder.toString(), null);
						final Cursor days = DbProvider.getInstance().query(query, selectionArgs);

						// getExtras builds a new Bundle on each call, so each caller gets its own
						// copy of the filter state captured by this query.
						return new CursorWrapper(days) {
							@Override
							public Bundle getExtras() {
								Bundle extras = new Bundle();
								extras.putString(Filterable.FILTER_TEXT, textFilter);
								extras.putString(ProgrammeListFragment.ARG_SELECTION, selection);
								extras.putString(ProgrammeListFragment.ARG_JOIN, sbJoin.toString());
								extras.putStringArray(ProgrammeListFragment.ARG_SELECTION_ARGS, selectionArgs);
								extras.putStringArrayList(DetailFragment.ARG_IDS_ARRAY, idsArray);
								extras.putString(ITEM_DATE_KEY, itemDate);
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
			case LoaderId.CURSOR_GET_PROGRAMME_DATES:
				// A null or closed cursor leaves the pager unchanged.
				if (cursor != null && !cursor.isClosed()) {
					
					int count = cursor.getCount();
					final String[] dates = new String[count];
					String[] titles = new String[count];
					
					String itemDate = cursor.getExtras().getString(ITEM_DATE_KEY);
					int itemPosition = -1;
					
					if (cursor.moveToFirst()) {
						int dateIndex = cursor.getColumnIndex("session_date");
						int displayIndex = cursor.getColumnIndex("session_displayDate");
						int startDatetimeIndex = cursor.getColumnIndex("session_startDatetime");
						int i = 0;
						do {
							String date = cursor.getString(dateIndex);
							dates[i] = date;
							// itemDate is null unless a specific item was requested, so this match
							// only happens for a real session id.
							if (date.equals(itemDate)) {
								itemPosition = i;
							}
							
							String title = cursor.getString(displayIndex);
							try {
								// The pattern ends in 'z', which reads a time-zone designator. If
								// a start time cannot be parsed, the error is logged and the tab
								// keeps its display date as its title.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
								String startDatetime = cursor.getString(startDatetimeIndex);
								long time = sdf.parse(startDatetime).getTime();
								if (DateUtils.isToday(time)) {
									title = "Today";
									// The TODAY marker only chooses the current day when no tab
									// was already chosen. Clearing mItemId here keeps TODAY from
									// being passed to the adapter as an item id.
									if (TextUtils.equals(mItemId, TODAY) && itemPosition < 0) {
										itemPosition = i;
										mItemId = null;
									}
								}
							} catch (ParseException e) {
								Utils.printStackTrace(e);
							}
							titles[i++] = title;
						} while (cursor.moveToNext());
					}
					
					ViewPager pager = (ViewPager) getView().findViewById(R.id.list_pager);
					ProgrammePagerAdapter adapter = new ProgrammePagerAdapter(getChildFragmentManager(), titles, dates, cursor.getExtras());
					// The adapter is told about an item only when a real session id matched a tab.
					// In that case the page at that position opens the item.
					if (itemPosition >= 0 && mItemId != null) {
						adapter.setCurrentItem(mItemId, itemPosition);
					}
					pager.setAdapter(adapter);
					if (itemPosition >= 0) {
						pager.setCurrentItem(itemPosition);
					}
					
					View pagerHeader = getView().findViewById(R.id.list_pager_header);
					// The tab header is hidden when the filters match no days.
					pagerHeader.setVisibility(titles.length > 0 ? View.VISIBLE : View.GONE);
					
					// reset
					mItemId = null;
				}
				break;
			}
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}

	};

	private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {
		@Override
		public Loader<LoaderPayload> onCreateLoader(int id, Bundle args) {
			SupportAsyncLoader loader = null;
			switch (id) {
			case LoaderId.ASYNC_GET_PROGRAMME_FILTERS:
				loader = new SupportAsyncLoader(getActivity()) {
					@Override
					public LoaderPayload loadInBackground() {
						LoaderPayload payload;
						try {
							Bundle filterArrays = new Bundle();
							ArrayList<String> filterArray;

							// dates
							Cursor cursor = DbProvider.getInstance().query(true, "session",
									new String[]{"session_displayDate"}, null, null, null, null, "session_date", null);
							filterArray = DbHelper.getColumnArrayList(cursor, "session_displayDate");
							cursor.close();
							filterArray.add(0, FILTER_ALL);
							filterArrays.putStringArrayList(FILTER_DATE, filterArray);

							// session types
							cursor = DbProvider.getInstance().query(true, "session",
									new String[]{"session_type"}, null, null, null, null, "session_type", null);
							filterArray = DbHelper.getColumnArrayList(cursor, "session_type");
							cursor.close();
							filterArray.add(0, FILTER_ALL);
							filterArrays.putStringArrayList(FILTER_TYPE, filterArray);

							// locations
							ArrayList<Location> locations = new ArrayList<>();
							// The join keeps only rooms that have at least one session, so the
							// location list never offers an empty room.
							StringBuilder sbTables = new StringBuilder("session")
								.append(" JOIN ")
								.append("room")
								.append(" ON ")
								.append("session_roomId")
								.append(" = ")
								.append("room_id");

							cursor = DbProvider.getInstance().query(true, sbTables.toString(),
									new String[]{"session_roomId", "room_name"}, null, null, null, null, "room_name", null);
							// The location list and its "Any" entry are stored only when the query
							// returns rows. Otherwise the FILTER_LOCATION key is absent from the
							// bundle.
							if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
								int indexId = cursor.getColumnIndex("session_roomId");
								int indexName = cursor.getColumnIndex("room_name");
								do {
									String id = cursor.getString(indexId);
									String name = cursor.getString(indexName);
									locations.add(new Location(id, name));
								} while (cursor.moveToNext());
								locations.add(0, LOCATION_ANY);
								filterArrays.putParcelableArrayList(FILTER_LOCATION, locations);
							}
							if (cursor != null) {
								cursor.close();
							}

							// The time intervals and the yes/no option lists are fixed. They are
							// rebuilt on each load and not read from the database.
							ArrayList<TimeInterval> timeIntervals = new ArrayList<>();
							timeIntervals.add(TIME_INTERVAL_ANY);
							timeIntervals.add(TIME_INTERVAL_MORNING);
							timeIntervals.add(TIME_INTERVAL_LUNCH_TIME);
							timeIntervals.add(TIME_INTERVAL_AFTERNOON);
							timeIntervals.add(TIME_INTERVAL_EVENING);
							filterArrays.putParcelableArrayList(FILTER_TIME_INTERVAL, timeIntervals);

							filterArray = new ArrayList<>();
							filterArray.add(FILTER_ALL); filterArray.add(FILTER_YES); filterArray.add(FILTER_NO);
							filterArrays.putStringArrayList(FILTER_PRESS, filterArray);

							filterArray = new ArrayList<>();
							filterArray.add(FILTER_ALL); filterArray.add(FILTER_YES); filterArray.add(FILTER_NO);
							filterArrays.putStringArrayList(FILTER_SPOUSE, filterArray);

							filterArray = new ArrayList<>();
							filterArray.add(FILTER_ALL); filterArray.add(FILTER_YES);  filterArray.add(FILTER_NO);
							filterArrays.putStringArrayList(FILTER_MEAL, filterArray);

							filterArray = new ArrayList<>();
							filterArray.add(FILTER_ALL); filterArray.add(FILTER_FOLLOWED);
							filterArrays.putStringArrayList(FILTER_CONTRIBUTOR_FOLLOWED, filterArray);
														
							payload = new LoaderPayload(LoaderPayload.STATUS_OK, filterArrays);
						} catch (Exception e) {
							Utils.printStackTrace(e);
							payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
						}
						return payload;
					}
				};
				break;
			}			
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<LoaderPayload> loader, final LoaderPayload payload) {
			switch (loader.getId()) {
			case LoaderId.ASYNC_GET_PROGRAMME_FILTERS:
				// The filter button is made visible and wired only after a successful load, so the
				// dialog always receives complete option lists.
				if (payload.status == LoaderPayload.STATUS_OK) {
					View btnFilter = getView().findViewById(R.id.search_filter);
					btnFilter.setVisibility(View.VISIBLE);
					btnFilter.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle filterArrays = (Bundle) payload.data;
							// The current filters from getFilters() and the loaded option lists
							// are read at click time, so the dialog opens on the latest selection.
							ProgrammeFilterDialogFragment dialog = new ProgrammeFilterDialogFragment(getFilters(), filterArrays);
							dialog.show(getFragmentManager(), null);
						}
					});
				}
				break;
			}				
		}

		@Override
		public void onLoaderReset(Loader<LoaderPayload> loader) {
		}
	};

	public ProgrammeFragment () {
		
	}

	private String mItemId;
	/**
	 * id is a session id to open on the first load, or TODAY. It is consumed and reset in
	 * onLoadFinished.
	 */
	public ProgrammeFragment (String id) {
		mItemId = id;
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_pager, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the filter options load here. The day tabs appear when refresh is called with a
		// filter Bundle.
		getLoaderManager().restartLoader(LoaderId.ASYNC_GET_PROGRAMME_FILTERS, null, loaderCallbacks);
	}
	
	@Override
	public void refresh (Bundle filters) {
		// restartLoader discards any earlier result, so each new set of filters rebuilds the tabs
		// from scratch.
		getLoaderManager().restartLoader(LoaderId.CURSOR_GET_PROGRAMME_DATES, filters, cursorCallbacks);
	}

	/**
	 * Looks up an id in both session and agendaSession through a UNION, binding the same id to
	 * each half. A UNION takes its column names from the first SELECT, which is why "session_date"
	 * is read for a match from either table. Returns null when nothing matches or the query fails.
	 */
	public static String getItemDate(String id) {
		String date = null;
		Cursor cursor = null;
		try {
			String query = SQLiteQueryBuilder.buildQueryString(false, "session", new String[]{"session_id", "session_date"}, "session_id = ?", null, null, null, null);
			String queryAgenda = SQLiteQueryBuilder.buildQueryString(false, "agendaSession", new String[]{"agendaSession_id", "agendaSession_date"}, "agendaSession_id = ?", null, null, null, null);

			query = DbProvider.buildUnionQuery(true, new String[]{query, queryAgenda}, null, null);

			cursor = DbProvider.getInstance().query(query, new String[]{id, id});
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				date = cursor.getString(cursor.getColumnIndex("session_date"));
			}
		} catch (Exception e) {
			Utils.printStackTrace(e);
		} finally {
			try {
				// Errors from closing, including those from a cursor that was never opened, are
				// caught and logged so that the method still returns date.
				cursor.close();
			} catch (Exception e) {
				Utils.printStackTrace(e);
			}
		}
		return date;
	}

	/**
	 * Returns a parenthesised UNION of sessions (left-joined with their agenda roles) and the
	 * confirmed agenda tables, for use as a subquery in a FROM clause. arSelectionArgs receives
	 * any arguments the agenda part binds, in placeholder order.
	 */
	public static StringBuilder getProgrammeTables(ArrayList<String> arSelectionArgs) {
		String tablesRoles = DbHelper.Tables.from("session").leftJoin("agendaRole").on("session_id", "agendaRole_sessionId").toString();
		String queryRoles = SQLiteQueryBuilder.buildQueryString(true, tablesRoles, null, null, null, null, null, null);
		String queryAgenda = AgendaFragment.getConfirmedAgendaTables(arSelectionArgs);
		String query = DbProvider.buildUnionQuery(true, new String[]{queryRoles, queryAgenda}, null, null);
		return new StringBuilder("(").append(query).append(")");
	}
	
	/**
	 * Builds one ProgrammeListFragment per day, passing each the same filter extras and the date
	 * of its tab.
	 */
	private static class ProgrammePagerAdapter extends BasePagerAdapter {
		private String[] mDates;
		private String mItemId;
		/**
		 * Defaults to 0 but is only read when mItemId is set.
		 */
		private int mItemPosition;
		private Bundle mArgs;

		public ProgrammePagerAdapter(FragmentManager fragmentManager, String[] titles, String[] dates, Bundle args) {
			super(fragmentManager, titles);
			mDates = dates;
			mArgs = args;
		}
		
		public void setCurrentItem (String itemId, int itemPosition) {
			mItemId = itemId;
			mItemPosition = itemPosition;
		}

		@Override
		public Fragment getFragment(int position) {
			if (mItemId == null || mItemPosition != position) {
				// position + 1000 gives each page its own identifier per tab. Only the page at the
				// chosen position is given the item id to open.
				return new ProgrammeListFragment (position + 1000, mDates[position], mArgs, null);
			} else {
				return new ProgrammeListFragment (position + 1000, mDates[position], mArgs, mItemId);
			}
		}
	}
}
