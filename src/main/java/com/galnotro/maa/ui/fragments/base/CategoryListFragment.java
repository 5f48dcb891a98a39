/*
 * Wires a search field and its clear button into the inherited filtering. Each text change merges
 * the typed text under the text-filter key into the existing filters without resetting them, so
 * other filter keys persist, and the list reloads with the merged bundle. The clear button is
 * shown only while the field holds text.
 */
package com.galnotro.maa.ui.fragments.base;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.galnotro.maa.R;
import com.galnotro.maa.common.Filterable;
import com.galnotro.maa.common.OnTextChangedListener;

public abstract class CategoryListFragment extends FilterableListFragment {


    public CategoryListFragment() {
        super();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final EditText etSearch = (EditText)getView().findViewById(R.id.search_edit);
        final View btnClear = getView().findViewById(R.id.search_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires the text watcher below, so clearing also hides the button and
                // refilters with an empty string rather than removing the key.
                etSearch.setText("");
            }
        });

        etSearch.addTextChangedListener(new OnTextChangedListener() {
            @Override
            public void onTextChanged(Editable s) {
                btnClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                Bundle filter = new Bundle();
                filter.putString(Filterable.Companion.getFILTER_TEXT(), s.toString());
                filter(filter, false);
            }
        });
    }
}
