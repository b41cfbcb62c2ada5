/*
 * Holds one default Gson, built once and shared by both fromJson overloads; the JSONObject
 * overload serialises the object to text first and returns null for a null object instead of
 * parsing.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

/**
 * Shared Gson for the plugins' JSON arguments.
 */
public class GsonInit {

    private static final Gson GSON = new GsonBuilder().create();

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(JSONObject json, Class<T> clazz) {
        return json == null ? null : GSON.fromJson(json.toString(), clazz);
    }
}
