/*
 * Sends one API call as a JSON POST and returns the parsed reply. run fills a fresh JsonObject
 * through the caller's lambda, posts it to API_BASE with the action as a query parameter, and uses
 * the client, gson, media type and error parser of the given repository. A non-2xx status, a
 * non-JSON body or an "ok" that is not true throws IllegalStateException through error().
 * execute() blocks the calling thread.
 */
package ru.garreria.vizmi.data.repo

import com.google.gson.JsonObject
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.garreria.vizmi.AppConfig
import ru.garreria.vizmi.VizmiLog

internal class PostRequest(
        private val body: JsonObject.() -> Unit,
        private val token: String?,
        private val action: String,
        private val repository: HttpRepository
) {
    fun run(): JsonObject {
        val json = JsonObject().apply(body)
        // A non-blank token is sent twice, in the body and as a Bearer header. A blank token is
        // sent in neither.
        if (!token.isNullOrBlank()) json.addProperty("token", token)
        val url = AppConfig.API_BASE + "?action=$action"
        val builder = Request.Builder().url(url).addHeader("X-Vizmi-Key", AppConfig.API_KEY)
        if (!token.isNullOrBlank()) builder.addHeader("Authorization", "Bearer $token")
        val request = builder.post(json.toString().toRequestBody(repository.jsonType)).build()
        // use closes the response even when error() throws inside the block.
        return repository.client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // If the parsed error text is blank, the status code is used instead, as in "HTTP
                // 500".
                error(repository.parseError(text).ifBlank { "HTTP ${resp.code}" })
            }
            // A Gson parse failure becomes null here. Gson also returns null for empty text, so an
            // empty 200 body gets the same message.
            val data = runCatching {
                repository.gson.fromJson(text, JsonObject::class.java)
            }.getOrNull() ?: error("Сервер вернул не JSON")
            // Only these three actions log the reply, cut to 500 characters.
            if (action == "update_order" || action == "create_order" || action == "pending_orders") {
                VizmiLog.i("http", "$action resp=${text.take(500)}")
            }
            // A missing "ok" fails as well, with the server's "error" text or a fixed fallback.
            if (data.get("ok")?.asBoolean != true) error(data.get("error")?.asString ?: "Ошибка API")
            data
        }
    }
}
