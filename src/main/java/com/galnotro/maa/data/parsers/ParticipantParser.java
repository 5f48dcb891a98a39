/*
 * Parses one participant object into a participant row. Its socialAccounts object becomes
 * socialAccount rows and its forumNetworks array becomes forumNetwork rows. The adapter overrides
 * collect these child rows in local lists while gson.fromJson runs. Afterwards each child row is
 * stamped with participant_id, and the three tables are written. The whole stream is read into a
 * string before parsing starts.
 */
package com.galnotro.maa.data.parsers;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.galnotro.maa.common.IOUtils;
import com.galnotro.maa.data.ContentValuesTypeAdapter;
import com.galnotro.maa.data.db.DB;
import com.galnotro.maa.data.db.DbProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

public class ParticipantParser extends Parser<Void> {

    @Override
    public Void parse(InputStream is, long contentLength) throws IOException {

        final Class<?> modelClass = DB.Participant.class;
        final ArrayList<ContentValues> socialAccounts = new ArrayList<>();
        final ArrayList<ContentValues> forumNetworks = new ArrayList<>();

        final ContentValuesTypeAdapter typeAdapter = new ContentValuesTypeAdapter(modelClass) {
            @Override
            public void parseObject(JsonReader in, String key) throws IOException {
                if (key.equals("socialAccounts")) {
                    in.beginObject();
                    while (in.hasNext()) {
                        ContentValues cv = new ContentValues();
                        String network = in.nextName();
                        cv.put("socialAccount_networkName", network);
                        String account = in.nextString();
                        cv.put("socialAccount_account", account);
                        socialAccounts.add(cv);
                    }
                    in.endObject();
                } else {
                    super.parseObject(in, key);
                }
            }

            @Override
            protected void parseArray(JsonReader in, String key) throws IOException {
                if (key.equals("forumNetworks")) {
                    in.beginArray();
                    while (in.hasNext()) {
                        in.beginObject();
                        ContentValues cv = new ContentValues();
                        while (in.hasNext()) {
                            String name = in.nextName();
                            if (name.equals("network")) {
                                String value = in.nextString();
                                cv.put("forumNetwork_network", value);
                            } else if (name.equals("forumCommunity")) {
                                String value = in.nextString();
                                cv.put("forumNetwork_comunity", value);
                            } else {
                                in.skipValue();
                            }
                        }
                        forumNetworks.add(cv);
                        in.endObject();
                    }
                    in.endArray();
                } else {
                    super.parseArray(in, key);
                }
            }
        };
        // Reads the complete body into memory and parses it from a StringReader rather than
        // streaming from the input.
        String json = IOUtils.readStringFromStream(is);
        JsonReader reader = new JsonReader(new StringReader(json));
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(ContentValues.class, typeAdapter);
        Gson gson = builder.create();
        final ContentValues participant = gson.fromJson(reader, ContentValues.class);

        for (ContentValues cv : socialAccounts) {
            // The child rows can be linked only here, after fromJson has produced participant_id.
            // Every row gets the same id string.
            cv.put("socialAccount_participantId", participant.getAsString("participant_id"));
        }

        for (ContentValues cv : forumNetworks) {
            cv.put("forumNetwork_participantId", participant.getAsString("participant_id"));
        }

        // The participant row is inserted before the socialAccount and forumNetwork rows that
        // refer to it.
        DbProvider.getInstance().insert("participant", participant);
        DbProvider.getInstance().bulkInsert("socialAccount", socialAccounts);
        DbProvider.getInstance().bulkInsert("forumNetwork", forumNetworks);
        return null;
    }
}
