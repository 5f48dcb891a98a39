/*
 * Hosts a two-page pager of participants and organizations, and prepares the option lists for the
 * participant filter dialog. On activity creation it builds the pager and hands the optional
 * preselected participant id to the participants page. It also starts a background loader that
 * reads distinct filter values from the database. When that load succeeds, the search filter
 * button opens ParticipantsFilterDialogFragment with the current filters and the loaded options.
 * The button is shown only while the participants page is selected. The filter keys declared here
 * are read back by ParticipantListFragment when it builds its query.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.NetworkFilter;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.common.onPageSelectedListener;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.LoaderPayload;
import com.galnotro.maa.data.SupportAsyncLoader;
import com.galnotro.maa.data.db.DbHelper;
import com.galnotro.maa.data.db.DbProvider;
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter;
import com.galnotro.maa.ui.fragments.base.CategoryFragment;
import com.galnotro.maa.ui.fragments.dialogs.ParticipantsFilterDialogFragment;

import java.util.ArrayList;

public class ParticipantsFragment extends CategoryFragment {

    /**
     * FILTER_ALL is put first in each option list that the loader below builds.
     * ParticipantListFragment treats it as "no restriction".
     */
    public static final String FILTER_ALL = "All";
    public static final String FILTER_YES = "Yes";
    public static final String FILTER_NO = "No";

    /**
     * The class name prefixes each filter key, keeping the keys distinct within the shared filters
     * Bundle.
     */
    private static final String CLASS = ParticipantsFragment.class.getName();

    public static final String FILTER_COUNTRY = CLASS + ".filterCountry";

    public static final String FILTER_GROUP = CLASS + ".filterGroup";

    /**
     * In the filters this key holds a nested Bundle of network to community. In the loaded option
     * data it holds a list of NetworkFilter parcelables.
     */
    public static final String FILTER_NETWORKS = CLASS + ".filterNetworks";

    public static final String FILTER_ORGANIZATION_SECTOR = CLASS + ".filterOrganizationSector";

    public static final String FILTER_ORGANIZATION_COUNTRY = CLASS + ".filterOrganizationCountry";

    public static final String FILTER_FOLLOWED = CLASS + ".filterFollowed";

    /**
     * The pager adapter keeps its own copy of this id, and this field is cleared right after
     * handing it over.
     */
    private String mItemId;
    public ParticipantsFragment() { }

    /** mItemId is the id of the item to be selected. */
    public ParticipantsFragment(String itemId) {
        this.mItemId = itemId;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_pager, container, false);
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String[] titles = new String[] { getString(R.string.participants), getString(R.string.organizations) };
        final ViewPager pager = (ViewPager) getView().findViewById(R.id.list_pager);
        final ParticipantsPagerAdapter adapter = new ParticipantsPagerAdapter(getChildFragmentManager(), titles, mItemId);
        pager.setAdapter(adapter);

        final View pagerHeader = getView().findViewById(R.id.list_pager_header);
        // With two titles the header is always visible here.
        pagerHeader.setVisibility(titles.length <= 0 ? View.GONE : View.VISIBLE);

        // Clearing the field means a later onActivityCreated builds the pager without a
        // preselection.
        mItemId = null;

        // Load resources
        getLoaderManager().restartLoader(LoaderId.ASYNC_GET_PARTICIPANT_FILTERS, null, loaderCallbacks);

        // listen page select
        pager.setOnPageChangeListener(new onPageSelectedListener() {

            @Override public void onPageSelected(int position) {

                // Pages are identified by comparing their title with the string resources, so the
                // titles must match those resources exactly.
                String title = adapter.getPageTitle(position).toString();

                View btnFilter = getView().findViewById(R.id.search_filter);

                if (title.equals(App.getContext().getString(R.string.participants))) {
                    btnFilter.setVisibility(View.VISIBLE);
                    Tracker.track("browse-participants-participants", false);
                } else if (title.equals(App.getContext().getString(R.string.organizations))) {
                    btnFilter.setVisibility(View.GONE);
                    Tracker.track("browse-participants-organisations", false);
                }
            }
        });
    }

    /**
     * The adapter is refreshed with getFilters() rather than the parameter. The null check skips
     * the refresh before onActivityCreated has set an adapter.
     */
    @Override public void refresh(Bundle filter) {
        ViewPager pager = (ViewPager) getView().findViewById(R.id.list_pager);
        ParticipantsPagerAdapter adapter = (ParticipantsPagerAdapter) pager.getAdapter();
        if (adapter != null) {
            adapter.refresh(getFilters(), false);
        }
    }

    private LoaderManager.LoaderCallbacks<LoaderPayload> loaderCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

        // Alias for the count column in the per-network query.
        private static final String COUNT = "count";

        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
            Loader<LoaderPayload> loader = null;

            switch (id) {

                case LoaderId.ASYNC_GET_PARTICIPANT_FILTERS:
                    loader = new SupportAsyncLoader(getActivity()) {

                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload = null;

                            try {
                                Cursor cursor;
                                ArrayList<String> array;
                                Bundle data = new Bundle();

                                // Country filter
                                cursor = DbProvider.getInstance().query(true, "participant", new String[] {"participant_countryOfNationality"}, null, null, null, null, "participant_countryOfNationality", null);
                                array = DbHelper.getColumnArrayList(cursor, "participant_countryOfNationality");
                                cursor.close();
                                array.add(0, FILTER_ALL);
                                data.putStringArrayList(ParticipantsFragment.FILTER_COUNTRY, array);

                                // Forum networks and comunnities

                                // First - get all unique comunities
                                String subQuery = SQLiteQueryBuilder.buildQueryString(true, "forumNetwork", new String[] {"forumNetwork_network", "forumNetwork_comunity"}, null, null, null, null, null);

                                // Second - count the comunities of each network
                                StringBuilder sbCount = new StringBuilder("COUNT(").append("forumNetwork_network").append(")").append(COUNT);
                                String[] columns = new String[] {"forumNetwork_network", sbCount.toString()};
                                cursor = DbProvider.getInstance().query(false, "(" + subQuery + ")", columns, null, null, "forumNetwork_network", null, null, null);

                                // final filters
                                ArrayList<String> groups = new ArrayList<>();
                                ArrayList<NetworkFilter> networks = new ArrayList<>();

                                int networkIndex = cursor.getColumnIndex("forumNetwork_network");
                                int countIndex = cursor.getColumnIndex(COUNT);

                                if (cursor.moveToFirst()) {
                                    do {
                                        String network = cursor.getString(networkIndex);
                                        int count = cursor.getInt(countIndex);

                                        // A network with exactly one community becomes a plain
                                        // group option. Any other count gets its own community
                                        // list with FILTER_ALL first, so in the example B becomes
                                        // a group and A becomes a NetworkFilter of [All, x, y].
                                        if (count == 1) {
                                            groups.add(network);
                                        } else {
                                            // The distinct communities of this network are read
                                            // without an ORDER BY.
                                            Cursor c = DbProvider.getInstance().query(true, "forumNetwork", new String[] {"forumNetwork_comunity"}, "forumNetwork_network = ?", new String[] {network}, null, null, null, null);
                                            ArrayList<String> arComunities = DbHelper.getColumnArrayList(c, "forumNetwork_comunity");
                                            c.close();

                                            arComunities.add(0, FILTER_ALL);

                                            // Save filter
                                            networks.add(new NetworkFilter(network, arComunities));
                                        }
                                    } while (cursor.moveToNext());
                                }

                                cursor.close();

                                // FILTER_ALL is inserted after the loop so it ends up first in the
                                // group list.
                                groups.add(0, FILTER_ALL);
                                data.putStringArrayList(ParticipantsFragment.FILTER_GROUP, groups);
                                data.putParcelableArrayList(ParticipantsFragment.FILTER_NETWORKS, networks);

                                // Organization sector
                                StringBuilder sb = new StringBuilder("participant");
                                sb.append(" JOIN ").append("organization");
                                sb.append(" ON ").append("participant_organizationId");
                                sb.append(" = ").append("organization_id");
                                cursor = DbProvider.getInstance().query(true, sb.toString(), new String[] {"organization_sector"}, null, null, null, null, "organization_sector", null);
                                groups = DbHelper.getColumnArrayList(cursor, "organization_sector");
                                cursor.close();
                                groups.add(0, FILTER_ALL);
                                data.putStringArrayList(ParticipantsFragment.FILTER_ORGANIZATION_SECTOR, groups);

                                // Organization country
                                cursor = DbProvider.getInstance().query(true, sb.toString(), new String[] {"organization_country"}, null, null, null, null, "organization_country", null);
                                groups = DbHelper.getColumnArrayList(cursor, "organization_country");
                                cursor.close();
                                groups.add(0, FILTER_ALL);
                                data.putStringArrayList(ParticipantsFragment.FILTER_ORGANIZATION_COUNTRY, groups);

                                // Followed filter
                                ArrayList<String> followed = new ArrayList<>();
                                followed.add(FILTER_ALL);
                                followed.add(FILTER_YES);
                                data.putStringArrayList(ParticipantsFragment.FILTER_FOLLOWED, followed);

                                // end
                                payload = new LoaderPayload(LoaderPayload.STATUS_OK, data);
                            } catch (Exception e) {
                                Utils.printStackTrace(e);
                                payload = new LoaderPayload(LoaderPayload.STATUS_ERROR);
                            }

                            return payload;
                        }
                    };
                    break;
            }

            // An id other than ASYNC_GET_PARTICIPANT_FILTERS returns null.
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, final LoaderPayload payload) {
            switch (loader.getId()) {
                case LoaderId.ASYNC_GET_PARTICIPANT_FILTERS:
                    if (payload.status == LoaderPayload.STATUS_OK) {
                        View btnFilter = getView().findViewById(R.id.search_filter);
                        ViewPager pager = (ViewPager) getView().findViewById(R.id.list_pager);

                        int position = pager.getCurrentItem();
                        String title = pager.getAdapter().getPageTitle(position).toString();

                        // The button is shown only if the participants page is the current one
                        // when the load finishes. Later page changes toggle it through the page
                        // listener.
                        boolean visible = TextUtils.equals(title, App.getContext().getString(R.string.participants));
                        btnFilter.setVisibility(visible ? View.VISIBLE : View.GONE);
                        btnFilter.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The option Bundle is fixed when the load finishes, but
                                // getFilters() is read at click time, so the dialog always starts
                                // from the current filters.
                                Bundle arrays = (Bundle) payload.data;
                                new ParticipantsFilterDialogFragment(getFilters(), arrays).show(getFragmentManager(), null);
                            }
                        });
                    }
                    break;
            }
        }

        @Override public void onLoaderReset(Loader<LoaderPayload> loader) { }
    };

    /**
     * Creates each page's fragment from its title, and passes the preselected id only to the
     * participant list.
     */
    private static class ParticipantsPagerAdapter extends BasePagerAdapter.FilterablePagerAdapter {

        private String mItemId;

        public ParticipantsPagerAdapter(FragmentManager fragmentManager, String[] titles, String itemId) {
            super(fragmentManager, titles);
            this.mItemId = itemId;
        }

        @Override
        public Fragment getFragment(int position) {
            Fragment fragment = null;

            String title = getPageTitle(position).toString();

            // A title matching neither resource leaves the fragment null.
            if (title.equals(App.getContext().getString(R.string.participants))) {
                fragment = new ParticipantListFragment(mItemId);
            } else if (title.equals(App.getContext().getString(R.string.organizations))) {
                fragment = new OrganizationListFragment();
            }

            return fragment;
        }
    }
}
