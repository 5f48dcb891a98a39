package com.galnotro.maa.ui.fragments.toplink.networkmaps.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates cluster items read from a JSON file.
 */
public class MyItemReader {
    /**
     * Used to match the beginning of a Scanner's input.
     */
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
        // The whole stream is read as a single token. Empty input throws NoSuchElementException
        // from next() rather than producing an empty list.
        String json = new Scanner(inputStream).useDelimiter(REGEX_INPUT_BOUNDARY_BEGINNING).next();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // One element lacking a numeric "lat" or "lng" throws JSONException, and no partial
            // list is returned.
            double lat = object.getDouble("lat");
            double lng = object.getDouble("lng");
            String title = object.isNull("title") ? null : object.getString("title");
            String snippet = object.isNull("snippet") ? null : object.getString("snippet");
            items.add(new MyItem(lat, lng, title, snippet));
        }

        return items;
    }

}
