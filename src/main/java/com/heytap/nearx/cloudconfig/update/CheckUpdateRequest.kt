/*
 * Builds the JSON body, posts it through HttpClient and parses the reply into a
 * CheckUpdateConfigResponse. Exceptions during the request or parsing become a response with error
 * code -1 instead of propagating.
 */
package com.heytap.nearx.cloudconfig.update

import com.heytap.net.api.Request
import com.heytap.net.api.HttpClient
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks the config server at [serverUrl] which of the listed configs have newer versions:
 * POST serverUrl + "/v2/checkUpdate" with JSON {product_id, conditions_dimen, item_list:
 * [{config_code, version}]}; the answer is JSON {error_code, product_max_version, item_list:
 * [{config_code, type, version, url, sign}]}. A failed request gives its HTTP code (or -1 when
 * nothing readable came back) as error_code.
 */
class CheckUpdateRequest(
    private val httpClient: HttpClient,
    private val serverUrl: String,
    private val productId: String
) {
    fun requestUpdateConfigs(items: List<CheckUpdateConfigItem>, conditionsDimen: Int): CheckUpdateConfigResponse {
        // org.json drops a key whose value is null, so an item with a null config_code or version
        // sends only its other field.
        val body = JSONObject()
            .put("product_id", productId)
            .put("conditions_dimen", conditionsDimen)
            .put("item_list", JSONArray(items.map { JSONObject().put("config_code", it.config_code).put("version", it.version) }))
        return try {
            // trimEnd drops every trailing slash, so a server address ending in one or more
            // slashes still gives a single slash before v2/checkUpdate.
            val response = httpClient.execute(Request(serverUrl.trimEnd('/') + "/v2/checkUpdate", "POST",
                mapOf("Content-Type" to "application/json"), body.toString().toByteArray()))
            // Returning here leaves the whole function: the HTTP code, for example 500, becomes
            // error_code with no items.
            if (!response.isSuccessful || response.body == null) return CheckUpdateConfigResponse(response.code, null, null)
            // Kotlin's String(ByteArray) decodes the body as UTF-8.
            val json = JSONObject(String(response.body))
            // A missing item_list gives a null list, not an empty one.
            val list = json.optJSONArray("item_list")?.let { array ->
                List(array.length()) {
                    val item = array.getJSONObject(it)
                    // Missing fields read as defaults: type and version 0, url and sign null.
                    UpdateConfigItem(item.optString("config_code"), item.optInt("type"), item.optInt("version"),
                        item.optString("url", null), item.optString("sign", null))
                }
            }
            // error_code defaults to -1 when absent, the same code an unreadable answer gets;
            // product_max_version defaults to 0.
            CheckUpdateConfigResponse(json.optInt("error_code", -1), list, json.optInt("product_max_version"))
        } catch (e: Exception) {
            // No answer, a bad address or an unreadable answer: a failed request, not a throw.
            CheckUpdateConfigResponse(-1, null, null)
        }
    }
}
