/*
 * Holds one menu entry parsed from the site's JSON. The secondary constructor turns the type
 * string into one of three view types and passes icon addresses through NuaLocation.
 */
package app.location

import org.json.JSONObject

data class MenuItem(
        val type: String,
        val title: String,
        val url: String?,
        val viewType: Int,
        val handleId: String?,
        val turbolinksEnabled: Boolean,
        val openInBrowser: Boolean,
        val authenticateBeforeLoad: Boolean,
        val authenticationCodeProvider: String?,
        val iconUrl: String?,
        val platform: String?
) {

    constructor(itemData: JSONObject) : this(
            itemData.getString("type"),
            itemData.getString("title"),
            itemData.optString("url", null),
            when {
                // The type match ignores case, so "Header" or "JSACTION" still pick their view
                // types. Any other type, including an unknown one, falls back to VIEW_TYPE_NORMAL.
                itemData.getString("type").equals("header", ignoreCase = true) -> VIEW_TYPE_HEADER
                itemData.getString("type").equals("jsAction", ignoreCase = true) -> VIEW_TYPE_JS_ACTION
                else -> VIEW_TYPE_NORMAL
            },
            itemData.optString("handle_id", null),
            itemData.optBoolean("turbolinks_enabled"),
            itemData.optBoolean("open_in_browser"),
            itemData.optBoolean("authenticate_before_load"),
            itemData.optString("authentication_code_provider"),
            when {
                // imageUrl wins when both keys are present. icon is used only when its value is
                // not JSON null, and with neither key the icon URL is null.
                itemData.has("imageUrl") -> NuaLocation(itemData.getString("imageUrl")).url
                itemData.has("icon") && JSONObject.NULL != itemData.get("icon") -> NuaLocation(itemData.getString("icon")).url
                else -> null
            },
            itemData.optString("platform", null)
    )

    companion object {
        const val VIEW_TYPE_NORMAL = 0
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_JS_ACTION = 2
    }
}
