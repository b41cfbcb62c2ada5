/*
 * Gson factory that supplies a StringAdapter for the String type only. Returning null for every
 * other type lets Gson fall through to its other factories.
 */
package com.zalrevio.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public class StringAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<T> rawType = (Class<T>) type.getRawType();
        if (rawType != String.class) {
            return null;
        }

        return (TypeAdapter<T>) new StringAdapter();
    }
}
