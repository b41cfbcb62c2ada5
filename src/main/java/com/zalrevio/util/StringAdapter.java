/*
 * Gson TypeAdapter for String: read picks its path from the peeked token, and write never emits a
 * JSON null.
 */
package com.zalrevio.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a JSON null as "" and numbers or booleans as their text; writes null as "".
 */
public class StringAdapter extends TypeAdapter<String> {

    @Override
    public void write(JsonWriter out, String value) throws IOException {
        out.value(value == null ? "" : value);
    }

    @Override
    public String read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            // The null token must be consumed before returning, or the reader stays on it and the
            // next read fails.
            in.nextNull();
            return "";
        }
        if (token == JsonToken.BOOLEAN) {
            return String.valueOf(in.nextBoolean());
        }
        // Also takes a number token as its literal text, e.g. 12.50 gives "12.50".
        return in.nextString();
    }
}
