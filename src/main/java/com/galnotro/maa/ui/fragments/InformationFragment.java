/*
 * Shows a pager with three fixed pages (partners, useful information, insights) and picks each
 * page's list fragment from its title. onActivityCreated builds the adapter from those titles and
 * reports visits to the first two pages through Tracker. refresh hands the fragment's current
 * filters to the adapter.
 */
package com.galnotro.maa.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Tracker;
import com.galnotro.maa.common.onPageSelectedListener;
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter;
import com.galnotro.maa.ui.fragments.base.CategoryFragment;

public class InformationFragment extends CategoryFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate (R.layout.list_pager, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The titles also act as page keys: both the tracking listener and getFragment choose what
		// to do by comparing a title with these same string resources.
		final String[] titles = {
				getString (R.string.partners),
				getString (R.string.useful_information),
				getString (R.string.insights),
		};

		ViewPager pager = (ViewPager) getView().findViewById(R.id.list_pager);
        final InformationPagerAdapter adapter = new InformationPagerAdapter(getChildFragmentManager(), titles);
		pager.setAdapter (adapter);

		View pagerHeader = getView().findViewById(R.id.list_pager_header);
		// With three fixed titles the header is always visible; the check only matters if the list
		// ever becomes empty.
		pagerHeader.setVisibility(titles.length > 0 ? View.VISIBLE : View.GONE);

	    pager.setOnPageChangeListener (new onPageSelectedListener() {
		    @Override
		    public void onPageSelected (int position) {
		       // Selecting the insights page tracks nothing, since only the partners and useful
		       // information titles are matched.
		       String title = adapter.getPageTitle (position).toString();
			    if (title.equals(App.getContext().getString(R.string.partners))) {
				    Tracker.track("browse-partners", false);
			    } else if (title.equals(App.getContext().getString(R.string.useful_information))) {
				    Tracker.track("browse-information", false);
			    }
		    }
	    });
	}

    @Override
    public void refresh (Bundle filters) {
        // Nothing happens before onActivityCreated has set an adapter. The filters parameter is
        // not used; getFilters() supplies the values instead.
        ViewPager pager = (ViewPager) getView().findViewById(R.id.list_pager);
        InformationPagerAdapter adapter = (InformationPagerAdapter) pager.getAdapter();

        if (adapter != null) {
            adapter.refresh (getFilters(), false);
        }
    }

    private static class InformationPagerAdapter extends BasePagerAdapter.FilterablePagerAdapter {

        public InformationPagerAdapter(FragmentManager fragmentManager, String[] titles) {
            super(fragmentManager, titles);
        }

        @Override
        public Fragment getFragment(int position) {
            // A title that matches none of the three resources yields a null fragment.
            String title = getPageTitle(position).toString();
            Fragment fragment = null;
            if (title.equals(App.getContext().getString(R.string.partners))) {
                fragment = new PartnerListFragment();
            } else if (title.equals(App.getContext().getString(R.string.useful_information))) {
                fragment = new UsefulInformationListFragment();
            } else if (title.equals(App.getContext().getString(R.string.insights))) {
	            fragment = new InsightSessionListFragment();
            }

            return fragment;
        }
    }
}
