/*
 * Shows one organization's profile, country, sector, email, phone, website and a single address
 * line, all read from one row of the "organization" table. The organization id travels in the
 * fragment's argument bundle, set by the one-argument constructor and read back when the loader is
 * created. onActivityCreated restarts the loader. Its callbacks build a SupportCursorLoader
 * filtered on that id, then copy the first row of the result into the page's views through
 * Utils.setText. The address line joins whichever of address, city, zip code and PO box are
 * non-empty, separated by commas.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;

import java.util.ArrayList;

public class OrganizationDetailDetailsFragment extends Fragment {

    /**
     * Prefixing argument keys with the class name keeps them distinct from keys other classes may
     * put in the same bundle.
     */
    private static final String CLASS = OrganizationDetailDetailsFragment.class.getName();

    private static final String
            ARG_ORGANIZATION_ID = CLASS + ".organizationId";

    /**
     * The framework calls this no-argument form when it recreates the fragment, and it restores
     * the argument bundle set by the other constructor, so the id survives recreation.
     */
    public OrganizationDetailDetailsFragment() {
        super();
    }

    /**
     * Despite the parameter name, the value is stored under ARG_ORGANIZATION_ID and later bound as
     * the organization_id selection argument.
     */
    public OrganizationDetailDetailsFragment(final String participantId) {
        super();

        final Bundle args = new Bundle();
        args.putString(ARG_ORGANIZATION_ID, participantId);
        setArguments(args);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.organization_detail_details_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restartLoader drops any earlier loader with this id, so every activity creation runs the
        // query again; no bundle is passed because the id comes from the fragment arguments.
        getLoaderManager().restartLoader(LoaderId.CURSOR_GET_ORGANIZATION_DETAILS_PAGE, null,
                cursorCallbacks);
    }

    /**
     * An anonymous inner instance, so the callbacks can reach getArguments, getActivity and
     * getView of this fragment.
     */
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks
            = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

            // Stays null for any loader id other than the one handled below.
            Loader<Cursor> loader = null;

            switch (id) {
                case LoaderId.CURSOR_GET_ORGANIZATION_DETAILS_PAGE:

                    // Every column read in onLoadFinished must be listed here, because
                    // getColumnIndex returns -1 for a column missing from the cursor.
                    final String[] projection = new String[] {
                            "organization_profile",
                            "organization_website",
                            "organization_country",
                            "organization_sector",
                            "organization_email",
                            "organization_phone",
                            "organization_address",
                            "organization_city",
                            "organization_zipCode",
                            "organization_poBox",
                    };

                    final String selection = "organization_id = ?";
                    final String[] selectionArgs = new String[] {
                            getArguments().getString(ARG_ORGANIZATION_ID)};

                    loader = new SupportCursorLoader(getActivity(), false,
                            "organization", projection, selection, selectionArgs, null,
                            null, null, null);
                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(final Loader<Cursor> cursorLoader, final Cursor cursor) {

            switch (cursorLoader.getId()) {

                case LoaderId.CURSOR_GET_ORGANIZATION_DETAILS_PAGE:

                    // A null, closed or empty result leaves the views as they are; otherwise
                    // moveToFirst positions the cursor on the first row, which is the only row
                    // read.
                    if (   cursor == null
                        || cursor.isClosed()
                        || !cursor.moveToFirst()) {
                        break;
                    }

                    final View rootView = getView();

                    String value = cursor.getString(cursor.getColumnIndex(
                            "organization_profile"));
                    Utils.setText(rootView, R.id.profile, value);

                    value = cursor.getString(cursor.getColumnIndex(
                            "organization_country"));
                    Utils.setText(rootView, R.id.country, value);

                    value = cursor.getString(cursor.getColumnIndex(
                            "organization_sector"));
                    Utils.setText(rootView, R.id.sector, value);

                    value = cursor.getString(cursor.getColumnIndex(
                            "organization_email"));
                    Utils.setText(rootView, R.id.email, value);

                    value = cursor.getString(cursor.getColumnIndex(
                            "organization_phone"));
                    Utils.setText(rootView, R.id.phone, value);

                    value = cursor.getString(cursor.getColumnIndex(
                            "organization_website"));
                    Utils.setText(rootView, R.id.website, value);

                    // Example: address "12 Main St", empty city, zip "1000", null PO box gives the
                    // list ["12 Main St", "1000"] and the text "12 Main St, 1000"; if all four are
                    // empty, an empty string is set.
                    final ArrayList<String> arAddress = new ArrayList<>();

                    value = cursor.getString(cursor.getColumnIndex(
                            "organization_address"));
                    if (!TextUtils.isEmpty(value)) {
                        arAddress.add(value);
                    }

                    value = cursor.getString(cursor.getColumnIndex(
                            "organization_city"));
                    if (!TextUtils.isEmpty(value)) {
                        arAddress.add(value);
                    }

                    value = cursor.getString(cursor.getColumnIndex(
                            "organization_zipCode"));
                    if (!TextUtils.isEmpty(value)) {
                        arAddress.add(value);
                    }

                    value = cursor.getString(cursor.getColumnIndex(
                            "organization_poBox"));
                    if (!TextUtils.isEmpty(value)) {
                        arAddress.add(value);
                    }

                    final String strAddress = Joiner.on(", ").skipNulls().join(arAddress);

                    Utils.setText(rootView, R.id.address, strAddress);

                    break;
            }
        }

        // The cursor's values are copied into views rather than kept, so there is nothing to
        // release on reset and the views keep their last text.
        @Override
        public void onLoaderReset(final Loader<Cursor> loader) {
            // Nothing to do.
        }
    };
}
