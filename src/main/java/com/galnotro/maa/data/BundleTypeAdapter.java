/*
 * Gson adapter that reads a flat JSON object into a Bundle and stores each member as a
 * Serializable under its key; write emits nothing.
 */
package com.galnotro.maa.data;

import android.os.Bundle;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;

public class BundleTypeAdapter extends TypeAdapter<Bundle> {


    @Override
    public Bundle read(JsonReader in) throws IOException {
        Bundle bundle = new Bundle();
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            // Numbers are read with nextString, so {"n": 5} stores the String "5"; booleans are
            // stored as Boolean.
            Serializable value = nextValue(in);
            bundle.putSerializable(name, value);
        }
        in.endObject();
        return bundle;
    }

    private Serializable nextValue(JsonReader in) throws IOException {
        Serializable value = null;
        switch(in.peek()) {
            case STRING:
            case NUMBER:
                value = in.nextString();
                break;

            case BOOLEAN:
                value = in.nextBoolean();
                break;

            // read still puts this null under the member's key, so a null, array or object member
            // leaves a null entry in the Bundle.
            default: // nulls, arrays and objects are skipped
                in.skipValue();
                break;
        }
        return value;
    }

    @Override
    public void write(JsonWriter out, Bundle value) throws IOException {
    }
}
