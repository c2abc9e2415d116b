/*
 * Fetches a directory listing from the server on the IO dispatcher and turns the JSON reply into a
 * DirListing. Any error falls back to an empty listing.
 */
package com.renmera.terminal.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.getDirs(path: String): DirListing = withContext(Dispatchers.IO) {
    try {
        // A blank path omits the query, so the server chooses the directory; otherwise the path is
        // URL-encoded, e.g. "/a b" becomes %2Fa+b.
        val url = if (path.isBlank()) "$baseUrl/api/dirs" else
            baseUrl + "/api/dirs?path=" + URLEncoder.encode(path, "UTF-8")
        val resp = client.newCall(buildRequest(url).build()).execute()
        val json = JSONObject(resp.body?.string() ?: "{}")
        val arr = json.getJSONArray("entries")
        val entries = (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            DirEntry(e.getString("name"), e.getString("path"), e.getBoolean("isDir"))
        }
        DirListing(json.getString("path"), json.getString("parent"), entries)
    } catch (e: Exception) {
        DirListing(path, "", emptyList())
    }
}
