/*
 * Shows a dialog with a single-choice list of delegate full names from the delegate table and
 * reports the confirmed choice to a listener. onCreate restarts the delegates loader, and its
 * callbacks fill the dialog's list when rows arrive. The OK button stays hidden until an item is
 * checked, and pressing it stores the checked item in mDelegate. onDismiss passes that item's
 * text, or null if none was confirmed, to the listener set through registerDelegateListener.
 * onDetach drops that listener.
 */
package com.galnotro.maa.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galnotro.maa.R;
import com.galnotro.maa.data.LoaderId;
import com.galnotro.maa.data.SupportCursorLoader;

import java.util.ArrayList;

public class DelegatesDialogFragment extends DialogFragment {

	/**
	 * Item taken from the list when OK is pressed; it stays null until then, so closing through
	 * Cancel reports null to the listener.
	 */
	private Object					mDelegate;
	/**
	 * Set by registerDelegateListener and cleared in onDetach, so a dismissal after detach reports
	 * to nobody.
	 */
	private OnDelegateSelectedListener mListener;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	final int id = LoaderId.CURSOR_GET_DELEGATES;
		// restartLoader rather than initLoader, so each creation of the fragment runs a fresh
		// query instead of reusing an earlier cursor.
		getLoaderManager().restartLoader(id, null, cursorCallbacks);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    	View view = getActivity().getLayoutInflater().inflate(R.layout.single_choice_list, null);

    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	   
    	builder.setTitle("Select a delegate");
    	builder.setView(view);
    	builder.setCancelable(false);

    	final ListView list = (ListView) view.findViewById(R.id.list);
    	// Checking any row reveals the OK button that onStart hides while nothing is checked.
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
			}
    		
    	});
    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
            	  int position = list.getCheckedItemPosition();
            	  // The item at the checked position is one of the name strings from the
            	  // ArrayAdapter built in onLoadFinished.
            	  mDelegate = list.getItemAtPosition(position);
              }
          })
          .setNegativeButton(R.string.cancel, null);

    	AlertDialog dlg = builder.create();
    	// Touches outside the dialog do not dismiss it, so it only closes through OK or Cancel,
    	// each of which triggers onDismiss.
    	dlg.setCanceledOnTouchOutside(false);
    	dlg.show();
     	return dlg;
    }
    
	@Override
	public void onStart() {
		super.onStart();
		
		// Show the positive button only when a delegate is checked
		ListView list = (ListView) getDialog().findViewById(R.id.list);
    	// A negative position means no row is checked, as on first display, so OK is hidden.
    	int position = list.getCheckedItemPosition();
    	((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(position < 0 ? View.GONE : View.VISIBLE);

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mListener != null) {
			// The adapter's items are Strings, so toString yields the full name itself.
			mListener.onDelegateSelected(mDelegate == null ? null : mDelegate.toString());
		}
	}

	
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}


	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle data) {
    		Loader<Cursor> loader = null;
        	switch (id) {
        	case LoaderId.CURSOR_GET_DELEGATES:
                // Only delegate_fullName is read back, and rows are ordered by last name ignoring
                // case, e.g. "adams" before "Baker".
                String[] columns = {"delegate_id",
                					"delegate_fullName"};
        		// Any other loader id leaves loader null.
        		loader = new SupportCursorLoader(getActivity(), false, "delegate",
                        columns, null, null, null, null, "delegate_lastName COLLATE NOCASE", null
                );
            	break;
        	}
        	
        	return loader;
        }

		@Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			final int id = loader.getId();
			switch (id) {
    		case LoaderId.CURSOR_GET_DELEGATES:
	    		ListView list = (ListView) getDialog().findViewById(R.id.list);
    			// Nothing is shown if the query found no rows, the cursor is closed or the list is
    			// missing; moveToFirst also positions the cursor for the do-while loop.
    			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst() && list != null) {
					ArrayList<String> delegatesArray = new ArrayList<String>(cursor.getCount());
    				do {
    					String name = cursor.getString(cursor.getColumnIndex("delegate_fullName"));
						delegatesArray.add(name);
    				} while(cursor.moveToNext());
    				ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(), 
    					android.R.layout.simple_list_item_single_choice, 
    					delegatesArray
					);
					list.setAdapter(listAdapter);
    			}
    			break;
			}

		}

		@Override
        public void onLoaderReset(Loader<Cursor> loader) { }
	};
	

	public void registerDelegateListener(OnDelegateSelectedListener listener) {
		mListener = listener;
		
	}

	/**
	 * Interface for callback when a delegate is selected.
	 */
	public static interface OnDelegateSelectedListener {
        void onDelegateSelected(String delegateName);
    }


}
