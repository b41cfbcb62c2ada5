/*
 * Wraps one shared Gson, with a custom string adapter factory registered, for turning objects into
 * JSON, parsing single objects, and parsing JSON arrays into typed lists.
 */
package com.zalrevio.util

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

object JsonUtil {
    val gson: Gson = GsonBuilder()
            .registerTypeAdapterFactory(StringAdapterFactory())
            .create()


    fun toJson(any: Any) : String{
        return gson.toJson(any)
    }

    fun <T> fromJson(json: String?, clz: Class<T>?): T{
        return gson.fromJson(json, clz)
    }

    fun <T> jsonToList(json: String?, cls: Class<T>?): MutableList<T> {
        val mList = mutableListOf<T>()
        // Null, empty or "[]" input gives an empty list; on a parse failure it keeps the elements
        // parsed so far instead of throwing.
        try {
            if (!TextUtils.isEmpty(json) && json != "[]") {
                val array = JsonParser().parse(json).asJsonArray
                for (elem in array) {
                    mList.add(gson.fromJson(elem, cls))
                }
            }
        } catch (e: Exception) {
        }
        return mList
    }
}
