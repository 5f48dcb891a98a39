/*
 * Lists the floor levels of one venue by name and opens a level's image when its row is tapped.
 * The constructor stores the venue id in the arguments, and getCursorLoader uses it as the
 * selection argument of the floorLevel query. getCursorAdapter binds each row's name to the list
 * item. onItemClick reads the image URL from the tapped row and opens FloorLevelDetailFragment
 * with it.
 */
package com.galnotro.maa.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.galnotro.maa.R;
import com.galnotro.maa.data.SupportCursorLoader;
import com.galnotro.maa.ui.MainActivity;
import com.galnotro.maa.ui.fragments.base.BaseListFragment;

public class FloorLevelListFragment extends BaseListFragment {
	
	private static final String CLASS = FloorLevelListFragment.class.getName();

	/**
	 * Argument key for the venue whose levels are listed; read back in getCursorLoader.
	 */
	private static final String ARG_VENUE_ID	= CLASS + ".venueId";
	

    /**
     * Required for reconstruction
     */
    public FloorLevelListFragment() {
    }
    
    public FloorLevelListFragment(String mVenueId) {
		super(287);
		getArguments().putString(ARG_VENUE_ID, mVenueId);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Initialize the loader
        refresh(null);
    }
    
	@Override
	public Loader<Cursor> getCursorLoader(Bundle args) {
		
        // _id is included because SimpleCursorAdapter needs a column with that name;
        // floorLevel_imageUrl is only read on click.
        String[] columns = {"_id", "floorLevel_name", "floorLevel_imageUrl"};
        String selection = "floorLevel_venueId = ?";
        String[] selectionArgs = { getArguments().getString(ARG_VENUE_ID) };
        
        // Levels sort numerically: casting to INTEGER puts "2" before "10", which a text sort
        // would reverse.
        StringBuilder sbOrderBy = new StringBuilder().append("CAST(").append("floorLevel_level").append(" AS INTEGER)");
		
        return new SupportCursorLoader(getActivity(), false, "floorLevel",
                columns, selection, selectionArgs, null, null, sbOrderBy.toString(), null
        );
	}
    
	@Override
	public ListAdapter getCursorAdapter(Cursor cursor) {
		int layout = R.layout.simple_list_item;
		String[] from = { "floorLevel_name" };
		int[] to = { R.id.list_item_text };
		// The content observer flag lets the adapter react to changes in the underlying cursor.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), layout, cursor, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		return adapter;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Extract the data directly from the cursor
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		Bundle args = new Bundle();
		// The URL comes from the adapter's cursor at the tapped position, so no second query is
		// needed.
		String url = cursor.getString(cursor.getColumnIndex("floorLevel_imageUrl"));
		args.putString(FloorLevelDetailFragment.ARG_URL, url);
        ((MainActivity) getActivity()).showDetail(FloorLevelDetailFragment.class, args, false);
	}
}
