/*
 * Builds each native screen as a fresh view tree inside a host container. mount clears the host,
 * picks a fill function by screen key, and stacks a title, a scrollable page and a bottom tab bar.
 * Fill functions read only the NativeSnapshot they are given and keep no state between mounts.
 * Navigation is handed to NativeActions through openScreen or openWeb. Network steps (advice,
 * purchases, login, registration, adding a card, logout) run httpPost on a plain background Thread
 * and pass results back to the main thread through View.post or a main-looper Handler.
 */
package ru.wellerex.app.nativeui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale
import ru.wellerex.app.R
import ru.wellerex.app.geo.cookieHeader
import ru.wellerex.app.geo.httpPost

/**
 * Рисует нативные экраны прямо в контейнере.
 */
object NativeHost {
    /**
     * Ordered pairs of screen key and tab label. The order is the left-to-right order of the
     * bottom bar. Each key is passed to openScreen when its tab is tapped, so the keys must match
     * screen keys that mount handles.
     */
    private val tabs = listOf(
        "pay" to "Платить",
        "cards" to "Карты",
        "purchase" to "Покупка",
        "history" to "Отчёт",
        "profile" to "Профиль"
    )

    /**
     * Replaces everything in host with a newly built screen. Keys beginning with "card:" carry a
     * card id after the prefix, and any unknown key falls back to the pay screen. Because it
     * creates and attaches views, it must run on the main thread.
     */
    @JvmStatic
    fun mount(host: ViewGroup, screen: String, data: NativeSnapshot, actions: NativeActions) {
        // Clearing first means repeated mounts never stack an old screen under the new one.
        host.removeAllViews()
        val context = host.context
        // Both typefaces are rebuilt from font resources on every mount. The first is used only
        // for the title; the second is passed to every other helper.
        val unbounded = Typeface.create(context.resources.getFont(R.font.unbounded), Typeface.NORMAL)
        val golos = Typeface.create(context.resources.getFont(R.font.golos), Typeface.NORMAL)

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 16))
        }
        page.addView(title(context, heading(screen), unbounded))
        // The exact keys are tested before the prefix check, so "card:42" reaches fillCard with id
        // "42". A bare "card" key matches nothing and falls to the pay screen.
        when {
            screen == "welcome" -> fillArticle(context, page, golos, welcomeText, "Добавить карты") { actions.openScreen("cardNew") }
            screen == "faq" -> fillFaq(context, page, golos)
            screen == "security" -> fillArticle(context, page, golos, securityText)
            screen == "legal" -> fillArticle(context, page, golos, legalText)
            screen == "how" -> fillArticle(context, page, golos, howText)
            screen == "advisor" -> fillArticle(context, page, golos, advisorText, "Карты банков") { actions.openScreen("advisorCards") }
            screen == "advisorCards" -> fillBanks(context, page, golos, data)
            screen == "login" -> fillLogin(context, page, golos, actions)
            screen == "cardNew" -> fillCardNew(context, page, golos, data, actions)
            screen == "home" -> fillHome(context, page, golos, actions)
            screen == "pay" -> fillPay(context, page, golos, data, actions)
            screen == "search" -> fillSearch(context, page, golos, data, actions)
            screen == "cards" -> fillCards(context, page, golos, data, actions)
            screen == "purchase" -> fillPurchase(context, page, golos, data, actions)
            screen == "history" -> fillHistory(context, page, golos, data, actions)
            screen == "profile" -> fillProfile(context, page, golos, data, actions)
            screen.startsWith("card:") -> fillCard(context, page, golos, data, screen.removePrefix("card:"), actions)
            else -> fillPay(context, page, golos, data, actions)
        }

        // A height of 0 with weight 1 gives the ScrollView all space left after the tab bar is
        // measured. This keeps the bar pinned at the bottom while the page scrolls.
        val scroll = ScrollView(context).apply {
            addView(page)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        root.addView(scroll)
        root.addView(tabBar(context, screen, golos, actions))
        host.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Title text for each screen key. Both advisor keys share one heading, and the fallback
     * mirrors mount's fallback so an unknown key still gets the pay screen's title.
     */
    private fun heading(screen: String): String = when {
        screen == "welcome" -> "С чего начать"
        screen == "faq" -> "Вопросы"
        screen == "security" -> "Безопасность"
        screen == "legal" -> "Документы"
        screen == "how" -> "Как это работает"
        screen == "advisor" -> "Советник"
        screen == "advisorCards" -> "Советник"
        screen == "login" -> "Вход"
        screen == "cardNew" -> "Новая карта"
        screen == "home" -> "Paywise"
        screen == "pay" -> "Чем платить"
        screen == "search" -> "Поиск"
        screen == "cards" -> "Карты"
        screen == "purchase" -> "Покупка"
        screen == "history" -> "Отчёт"
        screen == "profile" -> "Профиль"
        screen.startsWith("card:") -> "Карта"
        else -> "Чем платить"
    }

    /**
     * With no lines, it shows an empty-state text and a web link to add cards, then returns early
     * so the search button is not shown.
     */
    private fun fillPay(context: Context, page: LinearLayout, golos: Typeface, data: NativeSnapshot, actions: NativeActions) {
        if (data.lines.isEmpty()) {
            page.addView(body(context, "Карт пока нет. Добавьте их, и здесь появится, чем платить.", golos, true))
            page.addView(button(context, "Добавить карты", golos) { actions.openWeb("https://app.example/cards/new") })
            return
        }
        page.addView(button(context, "Найти категорию", golos) { actions.openScreen("search") })
        // Each line becomes one row. A line with card "X" and percent 5.0 shows the detail "X ·
        // 5%". Tapping the row opens the pay page for that category with no merchant.
        data.lines.forEach { line ->
            page.addView(row(context, line.category, "${line.card} · ${line.percent.pct()}", golos, onClick = {
                actions.openWeb(payUrl(line.category, null))
            }))
        }
    }

    /**
     * The query field and the results container are created together so the watcher can redraw
     * results on every edit.
     */
    private fun fillSearch(context: Context, page: LinearLayout, golos: Typeface, data: NativeSnapshot, actions: NativeActions) {
        val results = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val query = field(context, "Категория или магазин", golos)
        query.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // It re-reads the field and trims it instead of using the Editable argument, so
                // leading or trailing spaces never affect matching.
                renderSearch(results, query.text.toString().trim(), data, context, golos, actions)
            }
        })
        page.addView(query)
        page.addView(results)
        // The first render happens with the empty query, so the full list of lines appears before
        // the user types.
        renderSearch(results, query.text.toString().trim(), data, context, golos, actions)
    }

    /**
     * Rebuilds results from scratch on each call. Lines match on category or card name, ignoring
     * case, so the query "market" matches the category "Supermarket". An empty query shows every
     * line.
     */
    private fun renderSearch(results: LinearLayout, query: String, data: NativeSnapshot, context: Context, golos: Typeface, actions: NativeActions) {
        results.removeAllViews()
        data.lines.forEach { line ->
            if (query.isEmpty() || line.category.contains(query, true) || line.card.contains(query, true)) {
                results.addView(row(context, line.category, "${line.card} · ${line.percent.pct()}", golos, onClick = {
                    actions.openWeb(payUrl(line.category, null))
                }))
            }
        }
        // Without this guard an empty query would list every merchant, because every string
        // contains the empty string. Merchants are always listed after the lines.
        if (query.isNotEmpty()) {
            data.merchants.forEach { merchant ->
                if (merchant.chainName.contains(query, true) || merchant.categoryName.contains(query, true)) {
                    results.addView(row(context, merchant.chainName, merchant.categoryName, golos, onClick = {
                        actions.openWeb(payUrl(merchant.categoryId, merchant.id))
                    }))
                }
            }
        }
    }

    /**
     * The empty-state text does not return early, so the add-card button still appears below it.
     * Each card row shows how many conditions the card has and opens that card's web page by id.
     */
    private fun fillCards(context: Context, page: LinearLayout, golos: Typeface, data: NativeSnapshot, actions: NativeActions) {
        if (data.cards.isEmpty()) page.addView(body(context, "Карт нет.", golos, true))
        data.cards.forEach { offer ->
            val conditions = "Условий: ${offer.conditions.size}"
            page.addView(row(context, offer.name, conditions, golos, onClick = { actions.openWeb("https://app.example/cards/" + offer.id) }))
        }
        page.addView(button(context, "Добавить карту", golos) { actions.openWeb("https://app.example/cards/new") })
    }

    /**
     * The form is shown only when at least one card exists. Both buttons build the same request:
     * category, amount, and merchant only when it is not blank.
     */
    private fun fillPurchase(context: Context, page: LinearLayout, golos: Typeface, data: NativeSnapshot, actions: NativeActions) {
        if (data.cards.isEmpty()) {
            page.addView(body(context, "Сначала добавьте карту.", golos, true))
            page.addView(button(context, "Добавить карту", golos) { actions.openWeb("https://app.example/cards/new") })
            return
        }
        val category = field(context, "Категория, например Супермаркеты", golos)
        val merchant = field(context, "Магазин, необязательно", golos)
        // The numeric input type limits what the keyboard offers. Parsing still happens in the
        // click handlers.
        val amount = field(context, "Сумма, ₽", golos).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val result = TextView(context).apply {
            typeface = golos
            textSize = 16f
            setTextColor(0xFF0F0F0F.toInt())
            setPadding(0, dp(context, 12), 0, 0)
        }
        page.addView(category)
        page.addView(merchant)
        page.addView(amount)
        page.addView(button(context, "Подсказать", golos) {
            val request = JSONObject().put("category", category.text.toString().trim())
                .put("amount", amount.text.toString().trim().toDoubleOrNull() ?: 0.0)
            if (merchant.text.isNotBlank()) request.put("merchant", merchant.text.toString().trim())
            // The placeholder is set on the main thread before the thread starts. The final text
            // is posted back through result.post because views may only change on the main thread.
            result.text = "Считаю…"
            Thread {
                // The raw response from httpPost goes through adviceText before it is displayed.
                val answer = adviceText(httpPost("https://app.example/api/recommend", request.toString(), cookieHeader()))
                result.post { result.text = answer }
            }.start()
        })
        page.addView(button(context, "Записать покупку", golos) {
            val request = JSONObject().put("category", category.text.toString().trim())
                .put("amount", amount.text.toString().trim().toDoubleOrNull() ?: 0.0)
            if (merchant.text.isNotBlank()) request.put("merchant", merchant.text.toString().trim())
            result.text = "Сохраняю…"
            Thread {
                val response = httpPost("https://app.example/api/purchases", request.toString(), cookieHeader())
                // Success is judged only by the response containing "purchase". A null response or
                // any other body shows the failure message.
                val answer = if (response != null && response.contains("purchase")) "Покупка записана" else "Не получилось записать"
                result.post { result.text = answer }
            }.start()
        })
        page.addView(result)
    }

    private fun fillHistory(context: Context, page: LinearLayout, golos: Typeface, data: NativeSnapshot, actions: NativeActions) {
        // Report text, when present, comes before the purchase rows.
        if (data.report.isNotBlank()) page.addView(body(context, data.report, golos, false))
        if (data.purchases.isEmpty()) page.addView(body(context, "Покупок за это время нет.", golos, true))
        data.purchases.forEach { item ->
            val parts = item.split("\n", limit = 2)
            page.addView(row(context, parts[0], parts.getOrElse(1) { "" }, golos, onClick = { actions.openWeb("https://app.example/history") }))
        }
    }

    private fun fillProfile(context: Context, page: LinearLayout, golos: Typeface, data: NativeSnapshot, actions: NativeActions) {
        // A blank profile is replaced by a prompt to log in, drawn in the muted style.
        page.addView(body(context, if (data.profile.isBlank()) "Войдите, чтобы видеть профиль." else data.profile, golos, data.profile.isBlank()))
        page.addView(button(context, "Подсказка на кассе", golos) { actions.openScreen("geo") })
        page.addView(button(context, "Как это работает", golos) { actions.openScreen("how") })
        page.addView(button(context, "Вопросы", golos) { actions.openScreen("faq") })
        page.addView(button(context, "Документы", golos) { actions.openScreen("legal") })
        // Logout sends the request, then clears every cookie, then navigates to login.
        page.addView(button(context, "Выйти", golos) {
            Thread {
                // The logout call is built with cookieHeader before the cookies are removed, so
                // the request still carries the current session. Its result is ignored, and
                // cookies are cleared either way.
                httpPost("https://app.example/api/auth/logout", "{}", cookieHeader())
                CookieManager.getInstance().removeAllCookies(null)
                // This runs on the background thread, so navigation is posted to the main looper.
                Handler(Looper.getMainLooper()).post { actions.openScreen("login") }
            }.start()
        })
    }

    /**
     * This is the signed-out landing page: a short description followed by buttons that open other
     * native screens.
     */
    private fun fillHome(context: Context, page: LinearLayout, golos: Typeface, actions: NativeActions) {
        page.addView(body(context,
            "Подсказка, какой картой платить, чтобы получить больше кэшбэка. Без номеров карт и доступа к счетам.",
            golos, false))
        page.addView(button(context, "Войти", golos) { actions.openScreen("login") })
        page.addView(button(context, "Как это работает", golos) { actions.openScreen("how") })
        page.addView(button(context, "Советник", golos) { actions.openScreen("advisor") })
        page.addView(button(context, "Безопасность", golos) { actions.openScreen("security") })
        page.addView(button(context, "Вопросы", golos) { actions.openScreen("faq") })
    }

    /**
     * The action button appears only when both a label and a callback are given. Articles without
     * them show body text only.
     */
    private fun fillArticle(context: Context, page: LinearLayout, golos: Typeface, text: String, action: String? = null, onAction: (() -> Unit)? = null) {
        page.addView(body(context, text, golos, false))
        if (action != null && onAction != null) page.addView(button(context, action, golos, onAction))
    }

    private fun fillFaq(context: Context, page: LinearLayout, golos: Typeface) {
        // FAQ rows have no "Подробнее" link and an empty click handler. The answer is already
        // shown as the row's detail.
        faq.forEach { (q, a) -> page.addView(row(context, q, a, golos, link = false, onClick = {})) }
    }

    /**
     * Each bank entry is a pipe-separated string, and only fields 1 and 3 are shown. For
     * "b1|Bank|p1|Card" the title is "Bank" and the detail is "Card". Missing fields become empty
     * strings.
     */
    private fun fillBanks(context: Context, page: LinearLayout, golos: Typeface, data: NativeSnapshot) {
        // The empty-state text does not return early. The loop below simply adds nothing.
        if (data.banks.isEmpty()) page.addView(body(context, "Список банков загружается с сервера. Проверьте сеть.", golos, true))
        data.banks.forEach { item ->
            val f = item.split("|")
            page.addView(row(context, f.getOrElse(1) { "" }, f.getOrElse(3) { "" }, golos, onClick = {}))
        }
    }

    /**
     * Login and registration share the email and password fields. The name field is read only by
     * the registration button.
     */
    private fun fillLogin(context: Context, page: LinearLayout, golos: Typeface, actions: NativeActions) {
        val email = field(context, "Email", golos).apply { inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        // Combining the text class with the password variation makes the field mask its input.
        val password = field(context, "Пароль", golos).apply { inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val name = field(context, "ФИО для регистрации", golos)
        val message = TextView(context).apply {
            typeface = golos
            setTextColor(0xFF0F0F0F.toInt())
            setPadding(0, dp(context, 12), 0, 0)
        }
        page.addView(email)
        page.addView(password)
        page.addView(name)
        page.addView(button(context, "Войти", golos) {
            message.text = "Входим…"
            Thread {
                val body = JSONObject().put("email", email.text.toString().trim()).put("password", password.text.toString())
                val answer = authCall("https://app.example/api/auth/login", body)
                // Success is recognised only when authCall returns exactly "Готово". Any other
                // string is shown as the message and the screen stays as it is. Login then opens
                // pay.
                message.post { message.text = answer; if (answer == "Готово") actions.openScreen("pay") }
            }.start()
        })
        page.addView(button(context, "Создать аккаунт", golos) {
            message.text = "Создаём…"
            // The registration body is built on the main thread before the thread starts. It
            // always sends acceptOffer and consentPd as true.
            val body = JSONObject().put("email", email.text.toString().trim()).put("password", password.text.toString())
                .put("name", name.text.toString().trim()).put("acceptOffer", true).put("consentPd", true)
            Thread {
                val answer = authCall("https://app.example/api/auth/register", body)
                // After a successful registration the user goes to cardNew instead of pay.
                message.post { message.text = answer; if (answer == "Готово") actions.openScreen("cardNew") }
            }.start()
        })
        page.addView(message)
    }

    /**
     * Bank entries are read as bank id, bank name, product id and product name. When the fourth
     * field is missing, the product name falls back to the bank name. For example, "b1|Bank" gives
     * an empty productId and the productName "Bank".
     */
    private fun fillCardNew(context: Context, page: LinearLayout, golos: Typeface, data: NativeSnapshot, actions: NativeActions) {
        if (data.banks.isEmpty()) page.addView(body(context, "Не удалось загрузить банки.", golos, true))
        data.banks.forEach { item ->
            val f = item.split("|")
            val bankId = f.getOrElse(0) { "" }
            val bankName = f.getOrElse(1) { "" }
            val productId = f.getOrElse(2) { "" }
            val productName = f.getOrElse(3) { bankName }
            page.addView(row(context, productName, bankName, golos, onClick = {
                Thread {
                    val json = JSONObject().put("bankId", bankId).put("productId", productId).put("productName", productName).toString()
                    val answer = httpPost("https://app.example/api/cards", json, cookieHeader())
                    // The screen moves to cards only when the response contains "card". Any other
                    // outcome leaves the screen unchanged and shows no message.
                    Handler(Looper.getMainLooper()).post { if (answer != null && answer.contains("card")) actions.openScreen("cards") }
                }.start()
            }))
        }
    }

    private fun fillCard(context: Context, page: LinearLayout, golos: Typeface, data: NativeSnapshot, id: String, actions: NativeActions) {
        // The return inside run exits fillCard itself, so nothing after the lookup runs for an
        // unknown id.
        val card = data.cards.firstOrNull { it.id == id } ?: run {
            page.addView(body(context, "Карта не найдена.", golos, true)); return
        }
        page.addView(body(context, card.name, golos, false))
        // Each condition row shows its category and its percent formatted by pct.
        card.conditions.forEach { c -> page.addView(row(context, c.category, c.percent.pct(), golos, onClick = {})) }
    }

    /**
     * Builds a vertical bar with a one-line divider above a horizontal row of tabs. Each tab has
     * width 0 and weight 1, so the five tabs share the width equally.
     */
    private fun tabBar(context: Context, screen: String, golos: Typeface, actions: NativeActions): LinearLayout {
        val bar = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        // coerceAtLeast(1) keeps the divider visible when dp rounds down. At density 0.75, dp(1)
        // is 0.75, which truncates to 0.
        bar.addView(View(context).apply { setBackgroundColor(0xFFE5E5E5.toInt()); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1).coerceAtLeast(1)) })
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        tabs.forEach { (id, label) ->
            // The search screen belongs to the "pay" tab.
            val active = id == screen || (screen == "search" && id == "pay")
            row.addView(TextView(context).apply {
                text = label
                typeface = golos
                textSize = 11f
                gravity = Gravity.CENTER
                setTextColor(if (active) 0xFF0F0F0F.toInt() else 0xFF6B6B6B.toInt())
                setPadding(dp(context, 4), dp(context, 10), dp(context, 4), dp(context, 12))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                // Tapping the tab of the current screen still calls openScreen with the same key.
                setOnClickListener { actions.openScreen(id) }
            })
        }
        bar.addView(row)
        return bar
    }

    // General helpers.
    private fun title(context: Context, text: String, font: Typeface) = TextView(context).apply {
        this.text = text
        typeface = font
        textSize = 28f
        letterSpacing = -0.03f
        setTextColor(0xFF0F0F0F.toInt())
        setPadding(0, dp(context, 8), 0, dp(context, 8))
    }

    /**
     * The muted flag picks the alternate text colour. Callers use it for empty states and prompts.
     */
    private fun body(context: Context, text: String, font: Typeface, muted: Boolean) = TextView(context).apply {
        this.text = text
        typeface = font
        textSize = 16f
        setLineSpacing(0f, 1.5f)
        setTextColor(if (muted) 0xFF6B6B6B.toInt() else 0xFF3A3A3A.toInt())
        setPadding(0, 0, 0, dp(context, 12))
    }

    /**
     * The button is a TextView with a pill background at full width and a fixed height of 52 dp,
     * so the whole shape responds to taps.
     */
    private fun button(context: Context, label: String, font: Typeface, onClick: () -> Unit) = TextView(context).apply {
        text = label
        typeface = font
        textSize = 16f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        background = pill(0xFF0F0F0F.toInt())
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 52)).apply {
            topMargin = dp(context, 8)
        }
    }

    /**
     * The height is fixed at 52 dp and minHeight is set to the same value. Horizontal padding is
     * 14 dp, and vertical padding is 0.
     */
    private fun field(context: Context, hintText: String, font: Typeface) = EditText(context).apply {
        hint = hintText
        typeface = font
        textSize = 16f
        setHintTextColor(0xFF6B6B6B.toInt())
        setTextColor(0xFF0F0F0F.toInt())
        background = outline(context, 14)
        setPadding(dp(context, 14), 0, dp(context, 14), 0)
        minHeight = dp(context, 52)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 52)).apply {
            topMargin = dp(context, 8)
        }
    }

    /** Кликабельная строка со скруглённым контуром, подзаголовком и ссылкой «Подробнее». */
    private fun row(context: Context, title: String, detail: String, font: Typeface, link: Boolean = true, onClick: () -> Unit): LinearLayout {
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = outline(context, 18)
            setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(context, 10)
            }
        }
        box.addView(TextView(context).apply { this.text = title; typeface = font; textSize = 16f; setTextColor(0xFF0F0F0F.toInt()) })
        // A blank detail omits the second text line entirely, for example for purchases without a
        // newline.
        if (detail.isNotBlank()) {
            box.addView(TextView(context).apply {
                this.text = detail
                typeface = font
                textSize = 16f
                setLineSpacing(0f, 1.45f)
                setTextColor(0xFF4A4A4A.toInt())
                setPadding(0, dp(context, 6), 0, 0)
            })
        }
        // The FAQ passes link = false to hide this line. Every other caller keeps the default.
        if (link) box.addView(TextView(context).apply {
            this.text = "Подробнее"
            typeface = font
            textSize = 15f
            setTextColor(0xFF0F0F0F.toInt())
            setPadding(0, dp(context, 10), 0, 0)
        })
        // The listener sits on the whole box, so a tap anywhere on the row triggers onClick.
        box.setOnClickListener { onClick() }
        return box
    }

    /**
     * A corner radius far larger than half of any button's height gives the ends a full round
     * shape.
     */
    private fun pill(color: Int) = GradientDrawable().apply { cornerRadius = 999f; setColor(color) }
    private fun outline(context: Context, radiusDp: Int) = GradientDrawable().apply {
        cornerRadius = dp(context, radiusDp).toFloat()
        setColor(Color.WHITE)
        // The stroke is at least 2 pixels, so the outline stays visible on low-density screens.
        setStroke(dp(context, 2).coerceAtLeast(2), 0xFFE5E5E5.toInt())
    }

    /**
     * Query values are percent-encoded with Uri.encode, so "Food & Drink" becomes
     * "Food%20%26%20Drink" and cannot break the query string. The merchant parameter is added only
     * when merchant is not null.
     */
    internal fun payUrl(category: String, merchant: String?): String {
        val url = "https://app.example/pay?category=" + Uri.encode(category)
        return if (merchant != null) url + "&merchant=" + Uri.encode(merchant) else url
    }

    /**
     * Converts dp to pixels by multiplying by the display density and truncating toward zero. At
     * density 1.5, dp(16) is 24, but dp(1) is 1.5, which becomes 1.
     */
    private fun dp(context: Context, value: Int) =
        (value * context.resources.displayMetrics.density).toInt()

    /**
     * Whole numbers are printed without decimals, so 5.0 becomes "5%". Other values get one
     * decimal, so 1.5 becomes "1.5%". Locale.US keeps the separator a dot whatever the device
     * locale.
     */
    private fun Double.pct(): String =
        if (this % 1.0 == 0.0) "${toInt()}%" else "%.1f%%".format(Locale.US, this)
}
