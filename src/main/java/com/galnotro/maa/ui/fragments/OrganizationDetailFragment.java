/*
 * Shows an organization's name above a two-tab pager of details and participants on site. The
 * loader reads the name and top-level organization id for the row whose id is getDetailId(). When
 * the row arrives, the name is set and an OrganizationPagerAdapter is built on the child fragment
 * manager. The adapter gives the organization id to the details tab and the top-level id to the
 * participants tab. The pager header is revealed only then, so the tabs do not exist until the row
 * has loaded.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.ui.fragments.base.BasePagerAdapter;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

public class OrganizationDetailFragment extends DetailFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.organization_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restarting the loader discards any earlier result for this id, so the row is queried
        // afresh on each activity creation.
        getLoaderManager().restartLoader(LoaderId.CURSOR_GET_ORGANIZATION, null, cursorCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

            // Stays null for any loader id other than the one handled below.
            Loader<Cursor> loader = null;

            switch (id) {

                case LoaderId.CURSOR_GET_ORGANIZATION:

                    final String[] projection = new String[] {"organization_name",
                        "organization_topLevelOrganizationId"};

                    final String selection = "organization_id = ?";
                    // The id to show comes from the DetailFragment base class.
                    final String[] selectionArgs = new String[] {getDetailId()};

                    loader = new SupportCursorLoader(getActivity(), false, "organization",
                            projection, selection, selectionArgs, null, null, null, null);

                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor) {

            switch (cursorLoader.getId()) {

                case LoaderId.CURSOR_GET_ORGANIZATION:

                    // Without a row, the name, pager and header are left untouched.
                    if (   cursor == null
                        || cursor.isClosed()
                        || !cursor.moveToFirst()) {
                        break;
                    }

                    final TextView tvName
                            = (TextView) getView().findViewById(R.id.organization_detail_name);
                    String value = cursor.getString(cursor.getColumnIndex("organization_name"));
                    tvName.setText(value);

                    // value is reused and now holds the top-level organization id, which may be
                    // null; it goes to the participants tab.
                    value = cursor.getString(cursor.getColumnIndex(
                            "organization_topLevelOrganizationId"));

                    // Page positions follow the order of this array, and getFragment matches these
                    // same strings to pick each page's fragment.
                    final String[] pagerTabs = new String[] {
                        getString(R.string.details),
                        getString(R.string.participants_on_site)
                    };

                    final ViewPager viewPager = (ViewPager) getView().findViewById(
                            R.id.detail_pager);
                    // The pages are nested fragments, so they are managed by this fragment's child
                    // fragment manager.
                    viewPager.setAdapter(new OrganizationPagerAdapter(getChildFragmentManager(),
                            pagerTabs, getDetailId(), value));

                    final View pagerHeader = getView().findViewById(R.id.detail_pager_header);
                    // The header is made visible only once the pager has an adapter.
                    pagerHeader.setVisibility(View.VISIBLE);

                    break;
            }
        }

        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            // Nothing to do.
        }
    };

    /**
     * Declared static, so it holds no reference to the outer fragment; the two ids it needs come
     * in through the constructor.
     */
    private static class OrganizationPagerAdapter extends BasePagerAdapter {

        private String mOrganizationId,
                       mTopLevelId;

        public OrganizationPagerAdapter(final FragmentManager fragmentManager,
                final String[] pagerTabs, final String organizationId, final String topLevelId) {
            super(fragmentManager, pagerTabs);

            mOrganizationId = organizationId;
            mTopLevelId = topLevelId;
        }

        @Override
        public Fragment getFragment(final int position) {

            // The page is chosen by its title, not its index; e.g. position 0 has the details
            // title and yields the details fragment. A title matching neither string yields null.
            final String title = getPageTitle(position).toString();

            final Fragment fragment;

            // App.getContext supplies the string resources, since this static class has no
            // fragment of its own to ask.
            if (title.equals(App.getContext().getString(R.string.details))) {
                fragment = new OrganizationDetailDetailsFragment(mOrganizationId);
            } else if (title.equals(App.getContext().getString(R.string.participants_on_site))) {
                fragment = new OrganizationDetailParticipantsFragment(mTopLevelId);
            } else {
                fragment = null;
            }

            return fragment;
        }
    }
}
