/*
 * Builds a dialog of dropdowns that edits a private copy of the participant list's filters and
 * pushes that copy back to the list only when OK or Clear filters closes it. The constructor packs
 * the current filters and the available choices into the arguments. onActivityCreated reads them
 * back, preferring saved state for the selections, and adds one labelled spinner per filter with
 * more than one choice plus one per network. Each spinner's listener writes its choice into
 * mFilters, and onDismiss hands mFilters to the list fragment found by its tag, merging without a
 * reset.
 */
package com.galnotro.maa.ui.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotro.maa.R;
import com.galnotro.maa.common.NetworkFilter;
import com.galnotro.maa.data.User;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.events.ParticipantsFragment;
import com.galnotro.maa.ui.widgets.CustomSpinner;

import java.util.ArrayList;

public class ParticipantsFilterDialogFragment extends DialogFragment {

    private static final String CLASS_NAME = ParticipantsFilterDialogFragment.class.getName();
    private static final String FILTERS_KEY = CLASS_NAME + ".filters";
    public static final String FILTER_ARRAYS_KEY = CLASS_NAME + ".filterArrays";

    private Bundle mFilters = new Bundle();
    private Bundle mFilterArrays = new Bundle();
    /**
     * Set only by OK or Clear filters; Cancel leaves it false, so onDismiss discards every edit.
     */
    private boolean mApplyChanges = false;


    public ParticipantsFilterDialogFragment() {
    }

    public ParticipantsFilterDialogFragment(Bundle filters, Bundle filterArrays) {
        Bundle args = new Bundle();
        // new Bundle(filters) is a shallow copy, so the nested networks bundle is copied
        // separately; otherwise the network spinners would write straight into the list fragment's
        // live filters before the user confirms.
        Bundle filtersCopy = new Bundle(filters);
        Bundle networks = filters.getBundle(ParticipantsFragment.FILTER_NETWORKS);
        if (networks != null) {
            filtersCopy.putBundle(ParticipantsFragment.FILTER_NETWORKS, new Bundle(networks));
        }
        args.putBundle(FILTERS_KEY, filtersCopy);
        // The choice lists are stored as given, and this class only reads them.
        args.putBundle(FILTER_ARRAYS_KEY, filterArrays);
        setArguments(args);
    }




    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.participants_filter_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.filters);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        mApplyChanges = true;
                        break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        ViewGroup root = (ViewGroup) getDialog().findViewById(R.id.container);
                        // Relies on the layout newSpinner builds: every child of the container is
                        // a row whose child at index 1 is the spinner, after the label at index 0.
                        for(int i = 0; i < root.getChildCount(); i++){
                            ViewGroup row = (ViewGroup) root.getChildAt(i);
                            CustomSpinner spinner = (CustomSpinner) row.getChildAt(1);
                            spinner.reset();
                        }
                        // the cleared filters are applied as well
                        mApplyChanges = true;
                        break;
                    default:
                        break;
                }

            }
        };

        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNeutralButton(R.string.clear_filters, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.setView(view);

        return builder.show();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The choices always come from the arguments, while the selections come from saved state
        // when it is present, so edits made before recreation survive.
        mFilterArrays = getArguments().getBundle(FILTER_ARRAYS_KEY);

        Bundle data = savedInstanceState == null ? getArguments() : savedInstanceState;
        mFilters = data.getBundle(FILTERS_KEY);

        // newSpinner finds the container through getDialog, so rows can only be added once the
        // dialog exists, as it does by this callback.
        addFilter(getString(R.string.country), ParticipantsFragment.FILTER_COUNTRY);
        addFilter(getString(R.string.group), ParticipantsFragment.FILTER_GROUP);
        addFilter(getString(R.string.organization_sector), ParticipantsFragment.FILTER_ORGANIZATION_SECTOR);
        addFilter(getString(R.string.organization_country), ParticipantsFragment.FILTER_ORGANIZATION_COUNTRY);
        // The followed filter is offered only to users holding the relationships:read permission.
        if(User.getCurrent().getPermission("relationships:read")){
            addFilter(getString(R.string.followed), ParticipantsFragment.FILTER_FOLLOWED);
        }
        ArrayList<NetworkFilter> networkFilters = mFilterArrays.getParcelableArrayList(ParticipantsFragment.FILTER_NETWORKS);

        for (NetworkFilter networkFilter : networkFilters) {
            addNetworkFilter(networkFilter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(FILTERS_KEY, mFilters);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mApplyChanges) {
            // The list fragment is looked up by tag and cast, so the fragment under that tag must
            // be a ParticipantsFragment. Merging without a reset writes back every key of the
            // copy, including unchanged ones.
            ParticipantsFragment fragment = (ParticipantsFragment)getFragmentManager().findFragmentByTag(MainActivity.LIST_TAG);
            fragment.filter(mFilters, false);
        }
        super.onDismiss(dialog);
    }





    private void addFilter(String label, final String filterKey) {

        final ArrayList<String> items = mFilterArrays.getStringArrayList(filterKey);

        // A filter with only one choice gets no spinner, so its stored value in mFilters stays
        // untouched.
        if (items.size() > 1) {
            // The stored value preselects the spinner; the listener stores the chosen string, not
            // its index.
            String item = mFilters.getString(filterKey);

            CustomSpinner.OnItemSelectedListener onItemSelectedListener = new CustomSpinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String filter = items.get(position);
                    mFilters.putString(filterKey, filter);
                }
            };

            newSpinner(label, items, item, onItemSelectedListener);
        }

    }


    private void addNetworkFilter(final NetworkFilter item) {

        final ArrayList<String> items = item.communities;
        String position = null;


        // The nested bundle is created and registered in mFilters on first use, so every network
        // listener below finds it; only a bundle that already existed can hold a previous choice,
        // keyed by network name.
        Bundle bundle = mFilters.getBundle(ParticipantsFragment.FILTER_NETWORKS);
        if (bundle == null) {
            bundle = new Bundle();
            mFilters.putBundle(ParticipantsFragment.FILTER_NETWORKS, bundle);
        } else {
            position = bundle.getString(item.network);
        }

        CustomSpinner.OnItemSelectedListener onItemSelectedListener = new CustomSpinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String filter = items.get(position);
                        Bundle bundle = mFilters.getBundle(ParticipantsFragment.FILTER_NETWORKS);
                        bundle.putString(item.network, filter);
                    }
                };

        // The network name doubles as the row label.
        newSpinner(item.network, items, position, onItemSelectedListener);
    }


    private void newSpinner(String label, ArrayList<String> items, String position, CustomSpinner.OnItemSelectedListener onItemSelectedListener) {

        // generate a new spinner container view

        final int padding = (int)(4 * getResources().getDisplayMetrics().density);
        // Padding is 4 density-independent pixels, for example 8 pixels at density 2.0. The row
        // holds the label first and the spinner second, the order the Clear filters handler
        // depends on.
        LinearLayout row = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(params0);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);

        TextView tvLabel = new TextView(getActivity());
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvLabel.setLayoutParams(params1);
        tvLabel.setTypeface(tvLabel.getTypeface(), Typeface.BOLD);
        tvLabel.setText(label);
        row.addView(tvLabel);

        CustomSpinner spinner = new CustomSpinner(getActivity());
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spinner.setLayoutParams(params2);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.filter_spinner_item, items);
        spinner.setAdapter(adapter);
        // ArrayAdapter.getPosition returns -1 when the value is null or not in the list, which is
        // what a filter with no stored choice passes here.
        spinner.setSelection(adapter.getPosition(position));
        spinner.setOnItemSelectedListener(onItemSelectedListener);
        row.addView(spinner);

        // Rows are appended, so the spinners appear in call order: the fixed filters first, then
        // the networks.
        ViewGroup root = (ViewGroup)getDialog().findViewById(R.id.container);
        root.addView(row);
    }
}
