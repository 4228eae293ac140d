/*
 * Splits a JSON menu description into two flat lists of MenuItem: one for main menu entries and
 * one for footer entries. The secondary constructor parses the "menu" value as a JSON array of
 * sections. A section goes to the footer when its fixToBottom flag is true, and to the main list
 * otherwise. Its own title row comes before its children unless hideTitle is set.
 */
package app.location

import org.json.JSONArray
import org.json.JSONObject

data class MenuData(
        val menuItems: MutableList<MenuItem>,
        val footerItems: MutableList<MenuItem>
) {

    constructor(menuData: JSONObject) : this(mutableListOf(), mutableListOf()) {
        val menu = JSONArray(menuData.getString("menu"))
        for (i in 0 until menu.length()) {
            val item = menu.getJSONObject(i)
            // A missing fixToBottom key counts as false, so that section goes to the main list.
            if (item.has("fixToBottom") && item.getBoolean("fixToBottom")) {
                // The section is added as a title row only when hideTitle is absent or false; its
                // children are added either way.
                if (!item.has("hideTitle") || !item.getBoolean("hideTitle")) {
                    footerItems += MenuItem(item)
                }

                // Each section must have an "items" value that parses as a JSON array; a missing
                // key makes getString throw JSONException and ends the whole parse.
                val items = JSONArray(item.getString("items"))
                for (j in 0 until items.length()) {
                    val footerItem = items.getJSONObject(j)
                    footerItems += MenuItem(footerItem)
                }
            } else {
                if (!item.has("hideTitle") || !item.getBoolean("hideTitle")) {
                    menuItems += MenuItem(item)
                }

                val items = JSONArray(item.getString("items"))
                for (j in 0 until items.length()) {
                    val menuItem = items.getJSONObject(j)
                    menuItems += MenuItem(menuItem)
                }
            }
        }
    }

    /**
     * Example: a visible header with two children in the main menu plus one footer entry gives 3 +
     * 1 = 4.
     */
    fun getItemCount() = menuItems.size + footerItems.size
}
