/*
 * Keeps one filter bundle that survives recreation through the saved instance state and drives
 * every list reload. filter merges new keys into it, after first clearing it when reset is set,
 * then reloads with the whole bundle.
 */
package com.galnotro.maa.ui.fragments.base;

import android.os.Bundle;

import com.galnotro.maa.common.Filterable;

public abstract class FilterableListFragment extends BaseListFragment implements Filterable {

    private Bundle mFilters = new Bundle();

    public FilterableListFragment(){
        super();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            mFilters = savedInstanceState.getBundle(Filterable.Companion.getARG_FILTERS());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null, non-reset call reloads with whatever filters onCreate restored, or with an empty
        // bundle on first creation.
        filter(null, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(Filterable.Companion.getARG_FILTERS(), mFilters);
    }

    @Override
    public Bundle getFilters() {
        return mFilters;
    }

    @Override
    public void filter(Bundle filters, boolean reset) {

        if(reset){
            // Clearing first makes the passed bundle replace the stored filters rather than extend
            // them.
            mFilters.clear();
        }
        if(filters != null){
            mFilters.putAll(filters);
        }
        reload(mFilters);
    }

}
