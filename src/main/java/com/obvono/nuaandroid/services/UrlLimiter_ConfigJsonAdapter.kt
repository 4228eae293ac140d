/*
 * Reads and writes the whole allow-list configuration. It maps the JSON key "_version" to
 * schemaVersion and the other two keys to properties of the same name. Reading stores each value
 * in a nullable local, skips unknown keys, and builds Config only once the object ends, so all
 * three keys are required and none may be null. Failures surface as JsonDataException, which
 * loadUserConfig catches and turns into no user config.
 */
package com.obvono.nuaandroid.services

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * JsonAdapter for [UrlLimiter.Config].
 */
public class UrlLimiter_ConfigJsonAdapter(
  moshi: Moshi
) : JsonAdapter<UrlLimiter.Config>() {
  public override fun fromJson(reader: JsonReader): UrlLimiter.Config {
    var schemaVersion: Long? = null
    var allowHostRelativeUrls: Boolean? = null
    var allowList: List<UrlLimiter.ConfigItem>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // For {"_version":1,"allowHostRelativeUrls":false,"allowList":[],"note":"x"}, the first
      // three names hit 0, 1 and 2 and "note" hits -1, which gives Config(1, false, []).
      when (reader.selectName(options)) {
        0 -> schemaVersion = schemaVersionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("schemaVersion",
                "_version", reader)
        1 -> allowHostRelativeUrls = allowHostRelativeUrlsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("allowHostRelativeUrls", "allowHostRelativeUrls", reader)
        2 -> allowList = allowListAdapter.fromJson(reader) ?: throw Util.unexpectedNull("allowList",
                "allowList", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return UrlLimiter.Config(
      schemaVersion = schemaVersion ?: throw Util.missingProperty("schemaVersion", "_version",
          reader),
      allowHostRelativeUrls = allowHostRelativeUrls ?: throw Util.missingProperty("allowHostRelativeUrls",
          "allowHostRelativeUrls", reader),
      allowList = allowList ?: throw Util.missingProperty("allowList", "allowList", reader)
    )
  }

  /**
   * A null Config is written as JSON null.
   */
  public override fun toJson(writer: JsonWriter, value: UrlLimiter.Config?) {
    if (value == null) {
      writer.nullValue()
      return
    }
    writer.beginObject()
    writer.name("_version")
    schemaVersionAdapter.toJson(writer, value.schemaVersion)
    writer.name("allowHostRelativeUrls")
    allowHostRelativeUrlsAdapter.toJson(writer, value.allowHostRelativeUrls)
    writer.name("allowList")
    allowListAdapter.toJson(writer, value.allowList)
    writer.endObject()
  }

  public override fun toString(): String = "GeneratedJsonAdapter(UrlLimiter.Config)"

  /**
   * These positions must match the branches of fromJson, and writing uses the same names.
   */
  private val options: JsonReader.Options =  JsonReader.Options.of(
    "_version", "allowHostRelativeUrls", "allowList")

  private val schemaVersionAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java,
      emptySet(), "schemaVersion")

  private val allowHostRelativeUrlsAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "allowHostRelativeUrls")

  /**
   * A parameterized List type lets Moshi hand each element to the adapter it resolves for
   * ConfigItem.
   */
  private val allowListAdapter: JsonAdapter<List<UrlLimiter.ConfigItem>> =
      moshi.adapter<List<UrlLimiter.ConfigItem>>(Types.newParameterizedType(List::class.java,
      UrlLimiter.ConfigItem::class.java), emptySet(), "allowList")
}
