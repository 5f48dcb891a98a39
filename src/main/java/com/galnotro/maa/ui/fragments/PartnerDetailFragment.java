/*
 * Shows one partner's logo, name and profile. After activity creation it restarts a cursor loader
 * that reads those three columns from the partner table for the id from getDetailId(). When a row
 * is found, it fills the views, highlighting the text filter from the fragment arguments in the
 * name.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.galnotro.maa.App;
import com.galnotro.maa.R;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.common.Utils;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.ui.fragments.base.DetailFragment;

public class PartnerDetailFragment extends DetailFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partner_detail, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader replaces any existing loader with this id, so each activity creation
        // queries again.
        getLoaderManager().restartLoader(LoaderId.CURSOR_GET_PARTNER, null, cursorCallbacks);
    }

    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, final Bundle data) {
            SupportCursorLoader loader = null;
            switch (id) {
                case LoaderId.CURSOR_GET_PARTNER:
                    loader = new SupportCursorLoader(getActivity(), false, "partner", new String[] {"partner_thumbnailUrl", "partner_commonName", "partner_profile"},
                            "partner_id = ?", new String[] {getDetailId()}, null, null, null, null);
                    break;
            }
            return loader;
        }

        @Override public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
            switch (loader.getId()) {
                case LoaderId.CURSOR_GET_PARTNER:
                    // A null, closed or empty cursor leaves the views as the layout defines them.
                    if ((cursor != null) && (!cursor.isClosed()) && (cursor.moveToFirst())) {
                        // The fragment must have arguments here, or getArguments() returns null
                        // and the call throws. The text filter itself may be absent.
                        String textFilter = getArguments().getString(Filterable.FILTER_TEXT);

                        // avatar
                        ImageView tvLogo = (ImageView) getView().findViewById(R.id.partner_detail_logo);
                        String thumbnailUrl = cursor.getString(cursor.getColumnIndex("partner_thumbnailUrl"));
                        Picasso.with(App.getContext()).load(thumbnailUrl).placeholder(R.drawable.john_doe).into(tvLogo);

                        // name
                        TextView tvName = (TextView) getView().findViewById(R.id.partner_detail_name);
                        String name = cursor.getString(cursor.getColumnIndex("partner_commonName"));
                        tvName.setText(Html.fromHtml(Utils.highlightWord(name, textFilter)));


                        //Profile
                        TextView tvProfile = (TextView) getView().findViewById(R.id.profile);
                        String position = cursor.getString(cursor.getColumnIndex("partner_profile"));
                        // The profile is set as plain text, without HTML parsing or highlighting.
                        tvProfile.setText(position);
                    }
                    break;
            }
        }

        @Override public void onLoaderReset(Loader<Cursor> loader) { }
    };
}
