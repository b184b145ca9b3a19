/*
 * Sends JSON requests and plain GETs over HttpURLConnection, attaching the WebView cookie string
 * when one is given. It also turns response bodies into Merchant and CardOffer lists, and
 * serializes a Merchant back to JSON. The HTTP helpers swallow every failure and return null,
 * while the parsers let JSONException reach the caller.
 */
package ru.wellerex.app.geo

import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Куки WebView для домена сервиса. */
fun cookieHeader(): String? = CookieManager.getInstance().getCookie("https://app.example")

// --- HTTP ----------------------------------------------------------------

fun httpPost(url: String, json: String, cookie: String?): String? {
    // Connect and read timeouts are 8 seconds each, and the Cookie header is sent only when the
    // value is not blank.
    val c = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 8000
        readTimeout = 8000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
    }
    // Any exception while connecting, writing or reading yields null, and the connection is
    // released in finally on every path.
    return try {
        c.outputStream.use { it.write(json.toByteArray()) }
        val code = c.responseCode
        // For a non-2xx code the error body is returned as text, so callers get a body for
        // failures too; a missing error stream gives null.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        stream?.bufferedReader()?.readText()
    } catch (_: Exception) {
        null
    } finally {
        c.disconnect()
    }
}

fun httpGet(url: String, cookie: String?): String? {
    val c = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000
        readTimeout = 8000
        instanceFollowRedirects = true
        if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
    }
    return try {
        // Only an exact 200 returns the body; other codes, including other 2xx ones, give null.
        if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else null
    } catch (_: Exception) {
        null
    } finally {
        c.disconnect()
    }
}

// --- Парсинг ------------------------------------------------------------

fun parseMerchants(json: String): List<Merchant> {
    // A missing "merchants" array gives an empty list, and radiusM defaults to 100 metres when
    // absent; a missing id, lat or lon throws.
    val arr = JSONObject(json).optJSONArray("merchants") ?: JSONArray()
    return (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        Merchant(
            id = o.getString("id"),
            chainId = o.optString("chainId"),
            chainName = o.optString("chainName"),
            categoryId = o.optString("categoryId"),
            categoryName = o.optString("categoryName"),
            lat = o.getDouble("lat"),
            lon = o.getDouble("lon"),
            radiusM = o.optDouble("radiusM", 100.0).toFloat(),
        )
    }
}

fun parseCards(json: String, primary: Map<String, String>): List<CardOffer> {
    val arr = JSONObject(json).optJSONArray("cards") ?: JSONArray()
    return (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        val conds = o.optJSONArray("conditions") ?: JSONArray()
        val conditions = (0 until conds.length()).map { j ->
            val c = conds.getJSONObject(j)
            CardCondition(
                category = c.optString("category"),
                percent = c.optDouble("percent"),
                limitLeft = if (c.has("limitLeft") && !c.isNull("limitLeft"))
                    c.getDouble("limitLeft") else null,
            )
        }
        val id = o.optString("id")
        // Имя: product_name, затем bank_name, затем name.
        val name = o.optString("product_name").ifBlank { o.optString("bank_name") }
            .ifBlank { o.optString("name") }

        // The last argument is every key of primary whose value equals this card's id, so primary
        // {"food":"c1","fuel":"c1","taxi":"c2"} with id "c1" gives {"food","fuel"}.
        CardOffer(id, name, conditions, primary.filterValues { v -> v == id }.keys)
    }
}

/**
 * Writes the same keys that parseMerchants reads, so one object can be parsed back once it is
 * placed inside a "merchants" array.
 */
@Throws(JSONException::class)
internal fun Merchant.toJson(): JSONObject =
    JSONObject()
        .put("id", id).put("chainId", chainId).put("chainName", chainName)
        .put("categoryId", categoryId).put("categoryName", categoryName)
        .put("lat", lat).put("lon", lon).put("radiusM", radiusM)
