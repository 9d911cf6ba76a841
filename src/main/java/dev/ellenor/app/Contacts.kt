/*
 * Stores friends and named groups of friend codes as JSON arrays in private shared preferences.
 * Each property read parses the stored string again, and each write serialises the whole list and
 * applies it. Every mutating method is therefore a read-modify-write of the full list. Removing a
 * friend also strips its code from every group.
 */
package dev.ellenor.app

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class Contacts(context: Context) {
    private val prefs = context.getSharedPreferences("ellenor_contacts", Context.MODE_PRIVATE)

    var friends: List<Contact>
        get() {
            val arr = JSONArray(prefs.getString("friends", "[]"))
            return List(arr.length()) { val o = arr.getJSONObject(it); Contact(o.getString("code"), o.getString("name")) }
        }
        set(v) = prefs.edit().putString("friends", JSONArray(v.map { JSONObject().put("code", it.code).put("name", it.name) }).toString()).apply()

    var groups: List<FriendGroup>
        get() {
            val arr = JSONArray(prefs.getString("groups", "[]"))
            return List(arr.length()) { i ->
                val o = arr.getJSONObject(i); val codes = o.getJSONArray("codes")
                FriendGroup(o.getString("name"), List(codes.length()) { codes.getString(it) })
            }
        }
        set(v) = prefs.edit().putString("groups", JSONArray(v.map { JSONObject().put("name", it.name).put("codes", JSONArray(it.codes)) }).toString()).apply()

    /**
     * Drops any friend with the same code, so the new entry replaces it and moves to the end of
     * the list.
     */
    fun add(c: Contact) { friends = friends.filterNot { it.code == c.code } + c }

    fun remove(code: String) {
        friends = friends.filterNot { it.code == code }
        groups = groups.map { it.copy(codes = it.codes - code) }
    }

    fun nameOf(code: String) = friends.firstOrNull { it.code == code }?.name

    fun saveGroup(g: FriendGroup, replacing: String? = null) {
        // Removes groups named like g or like replacing before appending g. Renaming "A" to "B"
        // therefore drops both "A" and any existing "B".
        groups = groups.filterNot { it.name == g.name || it.name == replacing } + g
    }

    fun deleteGroup(name: String) { groups = groups.filterNot { it.name == name } }
}
