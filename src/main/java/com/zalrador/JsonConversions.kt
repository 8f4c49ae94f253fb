package com.zalrador

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// JS map -> JSON object text; nested maps and arrays come through toHashMap as maps and lists.
fun stringifyReadableMap(map: ReadableMap): String = JSONObject(map.toHashMap()).toString()

// JSON array text from the native side -> JS array; anything else throws JSONException.
@Throws(JSONException::class)
fun convertStringToArray(json: String): WritableArray {
    val array = JSONArray(json)
    val result = Arguments.createArray()
    for (i in 0 until array.length()) {
        result.pushString(array.get(i).toString())
    }
    return result
}
