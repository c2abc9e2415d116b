/*
 * Asks the server to make the given account id active, running on the IO dispatcher and reporting
 * the outcome as a boolean.
 */
package com.renmera.terminal.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun ApiClient.switchAccount(id: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().put("id", id)
        val req = buildRequest("$baseUrl/api/auth/switch")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        // Success means a 2xx status; use closes the response.
        client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        false
    }
}
