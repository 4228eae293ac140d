/*
 * Reads and writes IsLoggedIn.Data as a JSON object with a required boolean "result". Moshi
 * resolves this class for the nested data field of IsLoggedInJsonAdapter, so failures here
 * propagate out of that adapter's fromJson.
 */
package com.obvono.nuaandroid.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class IsLoggedIn_DataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<IsLoggedIn.Data>() {
    private val options: JsonReader.Options = JsonReader.Options.of("result")
    
    private val resultAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "result")
    
    override fun fromJson(reader: JsonReader): IsLoggedIn.Data {
        var result: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for result throws here. For example, {"result":null} fails, while
                // {"result":true} yields Data(true).
                0 -> result = resultAdapter.fromJson(reader) ?: throw Util.unexpectedNull("result",
                "result", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object without result, such as {} or {"other":1}, throws here instead of defaulting
        // to false.
        return IsLoggedIn.Data(
                result = result ?: throw Util.missingProperty("result", "result", reader)
        )
    }
    
    override fun toJson(writer: JsonWriter, value: IsLoggedIn.Data?) {
        // A null value is written as JSON null. Otherwise result is always written, for example
        // {"result":false}.
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("result")
        resultAdapter.toJson(writer, value.result)
        writer.endObject()
    }

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("IsLoggedIn.Data").append(')') 
    }
}
