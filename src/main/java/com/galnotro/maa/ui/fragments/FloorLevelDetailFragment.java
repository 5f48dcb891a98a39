/*
 * Displays one image, which Picasso fetches from the URL passed under ARG_URL, in the
 * floor_level_detail layout.
 */
package com.galnotro.maa.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.galnotro.maa.App;
import com.galnotro.maa.R;

public class FloorLevelDetailFragment extends Fragment {
	
	private static final String CLASS = FloorLevelDetailFragment.class.getName();

	/**
	 * Argument key for the image URL, set by the floor level list; the class-name prefix keeps it
	 * from clashing with other argument keys.
	 */
	public static final String ARG_URL = CLASS + ".url";
		
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.floor_level_detail, container, false);
					
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
		// Set the image to the requested URL
		ImageView imageView = (ImageView) getView().findViewById(R.id.img);
		// Read in onActivityCreated because getView only returns the layout after onCreateView has
		// run; Picasso is given the application context.
		String url = getArguments().getString(ARG_URL);
    	Picasso.with(App.getContext()).load(url).into(imageView);
    }

}
