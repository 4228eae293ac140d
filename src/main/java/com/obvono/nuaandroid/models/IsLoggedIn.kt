/*
 * Models a JSON response that wraps one required boolean under data.result.
 */
package com.obvono.nuaandroid.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IsLoggedIn(val data: Data) {
    @JsonClass(generateAdapter = true)
    data class Data(val result: Boolean)
}
