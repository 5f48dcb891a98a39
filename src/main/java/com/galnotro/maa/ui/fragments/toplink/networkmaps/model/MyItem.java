package com.galnotro.maa.ui.fragments.toplink.networkmaps.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO representing a marker item.
 */
public class MyItem implements ClusterItem {
    /**
     * The position is fixed at construction; only the title and snippet can change later.
     */
    private final LatLng mPosition;
    private String mTitle;
    private String mSnippet;

    /**
     * Leaves title and snippet null, so a marker built this way has neither until the setters are
     * called.
     */
    public MyItem(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
        mTitle = null;
        mSnippet = null;
    }

    public MyItem(double lat, double lng, String title, String snippet) {
        mPosition = new LatLng(lat, lng);
        mTitle = title;
        mSnippet = snippet;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Set the title of the marker
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Set the description of the marker
     */
    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    /**
     * Creates cluster items read from a JSON file.
     */
    public static class MyItemReader {
        /** Used to match the beginning of a Scanner's input. */
        private static final String REGEX_INPUT_BOUNDARY_BEGINNING = "\\A";

        /**
         * Reads in a list of cluster items from a JSON file.
         * Parses JSON file and creates a MyItem for each (lat, lng) coordinate.
         *
         * @param inputStream the InputStream to read data from.
         * @return list of cluster items from the JSON file.
         */
        public List<MyItem> read(InputStream inputStream) throws JSONException {
            List<MyItem> items = new ArrayList<>();
            // The "\A" delimiter makes the whole stream one token. An empty stream has no token,
            // so next() throws NoSuchElementException instead of returning an empty list.
            String json = new Scanner(inputStream).useDelimiter(REGEX_INPUT_BOUNDARY_BEGINNING).next();
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A missing or non-numeric "lat" or "lng" throws JSONException and aborts the
                // whole read, discarding the items parsed so far.
                double lat = object.getDouble("lat");
                double lng = object.getDouble("lng");
                // isNull is true both for an absent key and for JSON null, so either case gives a
                // null title.
                String title = object.isNull("title") ? null : object.getString("title");
                String snippet = object.isNull("snippet") ? null : object.getString("snippet");
                items.add(new MyItem(lat, lng, title, snippet));
            }

            return items;
        }
    }
}
