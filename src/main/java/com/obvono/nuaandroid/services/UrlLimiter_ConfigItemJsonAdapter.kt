/*
 * Reads and writes one allow-list entry as a JSON object whose only key, "pattern", is handed to
 * the Regex adapter of the Moshi passed in.
 */
package com.obvono.nuaandroid.services

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JsonAdapter for [UrlLimiter.ConfigItem].
 */
public class UrlLimiter_ConfigItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<UrlLimiter.ConfigItem>() {
  public override fun fromJson(reader: JsonReader): UrlLimiter.ConfigItem {
    var pattern: Regex? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName gives the index of the key in options, or -1 for any other key. A repeated key
      // overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> pattern = patternAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pattern",
                "pattern", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reading {} or an object without a pattern key throws JsonDataException here. An explicit
    // null throws the same exception above.
    return UrlLimiter.ConfigItem(
      pattern = pattern ?: throw Util.missingProperty("pattern", "pattern", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: UrlLimiter.ConfigItem?) {
    if (value == null) {
      writer.nullValue()
      return
    }
    writer.beginObject()
    writer.name("pattern")
    patternAdapter.toJson(writer, value.pattern)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(UrlLimiter.ConfigItem)"

  /**
   * This order fixes the indices that fromJson matches.
   */
  private val options: JsonReader.Options =  JsonReader.Options.of(
          "pattern")

  private val patternAdapter: JsonAdapter<Regex> = moshi.adapter<Regex>(Regex::class.java, emptySet(),
      "pattern")
}
