/*
 * Reads and writes IsLoggedIn as a JSON object with one required "data" field. The nested object
 * goes to an adapter obtained from Moshi. Reading fails when data is absent or null rather than
 * building a partial object.
 */
package com.obvono.nuaandroid.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class IsLoggedInJsonAdapter(
    moshi: Moshi
) : JsonAdapter<IsLoggedIn>() {
    /**
     * selectName returns 0 for "data" and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data")
    
    private val dataAdapter: JsonAdapter<IsLoggedIn.Data> =
            moshi.adapter(IsLoggedIn.Data::class.java, emptySet(), "data")
    
    override fun fromJson(reader: JsonReader): IsLoggedIn {
        var data: IsLoggedIn.Data? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> data = dataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data",
                "data", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both skips are needed so the reader moves past the unknown key's whole
                    // value, not just its name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing data field throws here, only after the whole object has been consumed.
        return IsLoggedIn(
                data = data ?: throw Util.missingProperty("data", "data", reader)
        )
    }
    
    override fun toJson(writer: JsonWriter, value: IsLoggedIn?) {
        if (value == null) {
            writer.nullValue()
            return
        }
        writer.beginObject()
        writer.name("data")
        dataAdapter.toJson(writer, value.data)
        writer.endObject()
    }

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("IsLoggedIn").append(')') 
    }
}
