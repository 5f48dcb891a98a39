/*
 * Pulls one string field, named at construction, out of a top-level JSON object stream. It returns
 * null when the key is absent, and the last value when the key repeats.
 */
package com.galnotro.maa.layer;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SimpleLayerParser extends LayerParser<String> {

  private String mName;

  public SimpleLayerParser(String name) {
    mName = name;
  }

  @Override
  protected String parse(InputStream is, long size) throws IOException {
    String result = null;
    JsonReader reader = new JsonReader(new InputStreamReader(is));
    reader.beginObject();
    while (reader.hasNext()) {
      if (reader.nextName().equals(mName)) {
        result = reader.nextString();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    reader.close();
    return result;
  }
}
