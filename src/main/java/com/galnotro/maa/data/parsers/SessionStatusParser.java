/*
 * Reads the whole response into a string and maps it directly onto a SessionStatus with a default
 * Gson. It returns that object to the caller instead of writing to the database.
 */
package com.galnotro.maa.data.parsers;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.galnotro.maa.common.IOUtils;
import com.galnotro.maa.common.SessionStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

public class SessionStatusParser extends Parser<SessionStatus> {

    @Override
    public SessionStatus parse(InputStream is, long contentLength) throws IOException {
        String json = IOUtils.readStringFromStream(is);
        JsonReader reader = new JsonReader(new StringReader(json));
        return new Gson().fromJson(reader, SessionStatus.class);
    }
}
