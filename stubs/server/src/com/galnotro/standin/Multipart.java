/*
 * Part of the stand-in for the app's backend servers: reads multipart/form-data uploads (profile
 * photo, post attachments).
 */
package com.galnotro.standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class Multipart {
    private Multipart() {
    }

    /** The bytes of the part with the given form name, or null. */
    static byte[] file(StandInServer.Req req, String name) {
        return parts(req).get(name);
    }

    /** The parts as text. */
    static Map<String, String> fields(StandInServer.Req req) {
        Map<String, String> out = new LinkedHashMap<>();
        parts(req).forEach((k, v) -> out.put(k, new String(v, StandardCharsets.UTF_8)));
        return out;
    }

    private static Map<String, byte[]> parts(StandInServer.Req req) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = req.contentType;
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return parts;
        byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = req.body;
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int headStart = pos + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, boundary, headStart);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                // Only the form name is read from the part's headers, and its filename and
                // Content-Type are dropped. A later part with the same name replaces an earlier
                // one, although multipart/form-data allows repeated names.
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
