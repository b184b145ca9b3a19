/*
 * Turns backend JSON into text and lists for native screens, and holds their fixed copy and FAQ
 * pairs. The GET helpers call httpGet and catch only a failed request, which gives an empty list
 * or string. Parsing sits outside that try, so a body JSONObject cannot parse throws to the
 * caller. authCall posts JSON, copies Set-Cookie headers into the WebView CookieManager on a 2xx
 * reply, and returns a message string instead of throwing. The purchase, report and profile
 * fetches send cookieHeader() with their requests.
 */
package ru.wellerex.app.nativeui

import android.webkit.CookieManager

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

import ru.wellerex.app.geo.CardOffer
import ru.wellerex.app.geo.cookieHeader
import ru.wellerex.app.geo.httpGet

// Best percent per category across all cards, skipping exhausted limits; highest percent first.
fun linesFrom(cards: List<CardOffer>): List<PayLine> {
    // LinkedHashMap keeps categories in first-seen order, and sortedByDescending is stable, so
    // categories with equal percents keep that order in the result.
    val best = LinkedHashMap<String, PayLine>()
    for (card in cards) {
        for (cond in card.conditions) {
            val limit = cond.limitLeft
            // A null limit counts as unlimited; only a known limit at or below zero drops the
            // condition. A missing (NaN) percent drops it too.
            if ((limit != null && limit <= 0) || cond.percent.isNaN()) continue
            val current = best[cond.category]
            // Only a strictly greater percent replaces the current entry, so on a tie the earlier
            // card wins: A at 5% then B at 5% keeps A, while B at 7% would replace it.
            if (current == null || cond.percent > current.percent) {
                best[cond.category] = PayLine(cond.category, card.name, cond.percent)
            }
        }
    }
    return best.values.sortedByDescending { it.percent }
}

internal fun bankLines(): List<String> {
    // A null from httpGet and a thrown exception both end in an empty list.
    val text = try {
        httpGet("https://app.example/api/banks", null)
    } catch (_: Exception) {
        null
    } ?: return emptyList()
    val banks = JSONObject(text).optJSONArray("banks") ?: return emptyList()
    val lines = mutableListOf<String>()
    for (i in 0 until banks.length()) {
        val bank = banks.getJSONObject(i)
        // A bank without a products array adds no lines.
        val products = bank.optJSONArray("products") ?: continue
        for (j in 0 until products.length()) {
            val product = products.getJSONObject(j)
            // optString gives an empty string for a missing key, so each line always has four
            // pipe-separated fields: bank id, bank name, product id, product name.
            lines += listOf(
                bank.optString("id"), bank.optString("name"),
                product.optString("id"), product.optString("name")
            ).joinToString("|")
        }
    }
    return lines
}

internal fun authCall(url: String, body: JSONObject): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    // Both timeouts are in milliseconds, so 8000 is eight seconds each.
    conn.connectTimeout = 8000
    conn.readTimeout = 8000
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json")
    return try {
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading responseCode sends the request, and only codes 200 to 299 count as success.
        val ok = conn.responseCode in 200..299
        // Session cookies are handed over to the WebView only on success
        conn.headerFields["Set-Cookie"].orEmpty().forEach {
            if (ok) CookieManager.getInstance().setCookie("https://app.example", it)
        }
        // flush writes the stored cookies out so the WebView can read them.
        if (ok) CookieManager.getInstance().flush()
        // On failure the error stream may be null, which leaves an empty text. JSONObject then
        // throws, and the catch turns that into the no-connection message.
        val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
        if (ok) "Готово" else JSONObject(text).optString("error").ifBlank { "Не получилось" }
    } catch (_: Exception) {
        "Нет соединения"
    } finally {
        // The finally block disconnects after success, failure and exceptions alike.
        conn.disconnect()
    }
}

internal fun purchaseLines(): List<String> {
    val json = try {
        httpGet("https://app.example/api/purchases", cookieHeader())
    } catch (_: Exception) {
        null
    } ?: return emptyList()
    val purchases = JSONObject(json).optJSONArray("purchases") ?: return emptyList()
    return (0 until purchases.length()).map { index ->
        val item = purchases.getJSONObject(index)
        // A blank merchant falls back to the category, and a blank card name falls back to the
        // bank name.
        val merchant = item.optString("merchant").ifBlank { item.optString("category") }
        // toInt truncates, so 149.9 becomes 149. A missing key gives NaN, which toInt turns into
        // 0.
        val amount = item.optDouble("amount").toInt()
        val cashback = item.optDouble("expected_cashback").toInt()
        val card = item.optString("card_name").ifBlank { item.optString("bank_name") }
        "$merchant\n$amount ₽ · кэшбэк $cashback ₽ · $card"
    }
}

internal fun reportText(): String {
    val text = try {
        httpGet("https://app.example/api/report", cookieHeader())
    } catch (_: Exception) {
        null
    } ?: return ""
    val root = JSONObject(text)
    val total = root.optJSONObject("total") ?: return ""
    val spent = total.optDouble("spent").toInt()
    val cashback = total.optDouble("cashback").toInt()
    val count = total.optInt("n")
    return "${root.optString("month")}: $count покупок, потрачено $spent ₽, кэшбэк $cashback ₽"
}

internal fun profileText(): String {
    val text = try {
        httpGet("https://app.example/api/account", cookieHeader())
    } catch (_: Exception) {
        null
    } ?: return ""
    val root = JSONObject(text)
    val user = root.optJSONObject("user") ?: return ""
    val stats = root.optJSONObject("stats")
    // Without a stats object both counts show as 0.
    val cards = stats?.optInt("cards") ?: 0
    val purchases = stats?.optInt("purchases") ?: 0
    // Blank contact fields are dropped, but the card and purchase counts are always appended.
    return listOf(user.optString("name"), user.optString("email"), user.optString("phone"))
        .filter { it.isNotBlank() }
        .joinToString("\n") +
        "\n\nКарт: $cards\nПокупок: $purchases"
}

internal fun adviceText(raw: String?): String {
    // A null or blank raw gives the fixed failure message before any parsing.
    if (raw.isNullOrBlank()) return "Не получилось посчитать"
    val root = JSONObject(raw)
    // An error key takes priority even when best is also present.
    if (root.has("error")) return root.optString("error")
    val best = root.optJSONObject("best") ?: return "Нет подходящей карты"
    val card = best.optJSONObject("card")
    // The product name is used when present, otherwise the bank name; with no card object the name
    // is empty.
    val name = card?.optString("product_name").orEmpty().ifBlank { card?.optString("bank_name").orEmpty() }
    val cashback = best.optDouble("cashback").toInt()
    // The percent is truncated too, so 4.5 is shown as 4%.
    val percent = best.optDouble("percent").toInt()
    return "$name — $cashback ₽ ($percent%)"
}

internal const val advisorText = "Советник собирает условия Т-Банка, Альфы, Сбера, ВТБ и других банков. У каждого условия есть источник, правки проверяют модераторы."

internal const val howText =
    "Payhint за 2 секунды говорит, какой картой платить. Вы добавляете карты без номеров, отмечаете категории месяца, перед покупкой вводите магазин и сумму. В отчёте видно, сколько кэшбэка получилось."

internal const val legalText =
    "Payhint работает по оферте. Персональные данные обрабатываются, чтобы подсказывать карту и вести отчёт. Рекламные письма можно не подключать. Оператор: info@app.example."

internal const val securityText =
    "Payhint не банк. Нет номеров карт, логинов от банка и доступа к счетам. Хранятся имя, email, телефон по желанию, выбранные карты и покупки, которые вы ввели сами."

internal const val welcomeText =
    "1. Добавьте 2–3 карты: достаточно выбрать банк.\n2. Перед покупкой введите категорию и сумму.\n3. Записывайте оплату и смотрите кэшбэк за месяц в отчёте."

/**
 * Each pair is a question and its answer, in display order.
 */
internal val faq = listOf(
    "Payhint — это банк?" to
        "Нет. Payhint не выпускает карты и не подключается к счетам.",
    "Нужно ли вводить номер карты?" to
        "Нет. Только банк и, по желанию, последние 4 цифры.",
    "Откуда условия банков?" to
        "Из базы условий со ссылкой на источник. Категории месяца вы подтверждаете сами.",
    "Почему кэшбэк ожидаемый?" to
        "Банк присваивает MCC после оплаты. Payhint считает по известным правилам и лимитам.",
    "Сколько стоит?" to
        "Бесплатно, без ограничения по числу карт."
)
