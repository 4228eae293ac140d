/*
 * Moshi adapter that maps a Regex to its pattern string and back; a null Regex is written as JSON
 * null.
 */
package app.session

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

class RegexJsonAdapter : JsonAdapter<Regex>() {

  override fun fromJson(reader: JsonReader): Regex {
    val pattern = reader.nextString()
    return Regex(pattern)
  }

  override fun toJson(writer: JsonWriter, value: Regex?) {
    writer.value(value?.pattern)
  }
}
