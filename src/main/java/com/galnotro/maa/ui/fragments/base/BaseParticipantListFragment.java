/*
 * Reloads the list with a null filter bundle as soon as the hosting activity is created, and
 * applies no other filtering.
 */
package com.galnotro.maa.ui.fragments.base;

import android.os.Bundle;

public abstract class BaseParticipantListFragment extends BaseListFragment {

    public BaseParticipantListFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reload(null);
    }

}
