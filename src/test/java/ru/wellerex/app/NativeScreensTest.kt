/*
 * Robolectric tests walk the native screens that MainActivity shows in its nativeHost, running
 * against the stub server. They cover the home articles and tab bar, sign-up and login, pay lines
 * and search, adding cards, purchase advice, history, profile, logout, and how openWeb routes
 * links. Screens are read through their visible text and driven by tapping labels and typing into
 * fields found by hint. Checks such as screen(a)[1] rely on the title being the first visible text
 * and the main message the second.
 */
package ru.wellerex.app

import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.wellerex.app.geo.GeoOnboardingActivity
import ru.wellerex.app.nativeui.NativeActions
import java.time.YearMonth

class NativeScreensTest : AppTest() {

    /**
     * Opening a web page hides the native host, so its visibility shows which layer is in front.
     */
    private fun nativeShown(a: MainActivity) = a.findViewById<View>(R.id.nativeHost).visibility == View.VISIBLE

    /** The links a native screen hands to MainActivity, as its rows and buttons do. */
    private fun actions(a: MainActivity): NativeActions = (1..9)
        .mapNotNull { runCatching { Class.forName("ru.wellerex.app.MainActivity$$it") }.getOrNull() }
        .first { NativeActions::class.java.isAssignableFrom(it) }
        .declaredConstructors.single().apply { isAccessible = true }.newInstance(a) as NativeActions

    @Test fun `N1 N9 home, its articles and the tab bar`() {
        val a = launch().get()
        // The first two texts on home come before the entries, so the five entries are taken from
        // index 2.
        assertEquals(listOf("Войти", "Как это работает", "Советник", "Безопасность", "Вопросы"), screen(a).subList(2, 7))
        // The tab bar is traversed last, so its five labels are the last five texts.
        assertEquals(listOf("Платить", "Карты", "Покупка", "Отчёт", "Профиль"), screen(a).takeLast(5))
        tap(a, "Как это работает")
        assertTrue(screen(a)[1].contains("за 2 секунды"))
        tap(a, "Карты")
        assertEquals("Карты", title(a))
        tap(a, "Профиль")
        assertEquals("Войдите, чтобы видеть профиль.", screen(a)[1])
        tap(a, "Документы")
        assertTrue(screen(a)[1].startsWith("Payhint работает по оферте"))
        tap(a, "Профиль"); tap(a, "Вопросы")
        assertEquals("Payhint — это банк?", screen(a)[1])
        tap(a, "Профиль"); tap(a, "Подсказка на кассе")
        // This profile row starts GeoOnboardingActivity instead of opening a native screen.
        assertEquals(GeoOnboardingActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The tab bar has no home tab, so the test reaches home through openScreen.
        actions(a).openScreen("home"); tap(a, "Безопасность")
        assertTrue(screen(a)[1].startsWith("Payhint не банк"))
        actions(a).openScreen("home"); tap(a, "Советник"); tap(a, "Карты банков")
        assertTrue(screen(a).containsAll(listOf("Т-Банк", "Black", "Сбер", "СберКарта")))
    }

    @Test fun `N2 N3 N5 registration, empty pay, adding a card from the banks, card detail`() {
        val a = launch().get()
        tap(a, "Войти")
        // nanoTime keeps the address unique between runs against the shared server.
        type(a, "Email", "new-" + System.nanoTime() + "@test.example")
        type(a, "Пароль", "pw")
        type(a, "ФИО для регистрации", "Анна")
        tap(a, "Создать аккаунт")
        // Registration answers on a background thread and then opens the new-card screen, so the
        // test waits for it.
        waitFor("cardNew") { title(a) == "Новая карта" }
        // The session cookie goes into the WebView's CookieManager, where the web pages can use it
        // as well.
        assertTrue(CookieManager.getInstance().getCookie("https://app.example").contains("session="))
        tap(a, "Платить")
        assertEquals("Карт пока нет. Добавьте их, и здесь появится, чем платить.", screen(a)[1])
        tap(a, "Добавить карты")
        assertEquals("Новая карта", title(a))
        tap(a, "Black")
        waitFor("cards") { title(a) == "Карты" }
        // Adding a card returns to the cards list, which shows the card with its number of
        // conditions.
        assertEquals(listOf("Black", "Условий: 3"), screen(a).subList(1, 3))
        tap(a, "Black")
        assertEquals(listOf("Карта", "Black", "Супермаркеты", "5%"), screen(a).subList(0, 4))
    }

    @Test fun `N2 N3 N4 login error then login, best card lines, search, a row opens the pay page`() {
        val email = signUp("tbank" to "black", "alfa" to "cashback")
        // Removing the cookies makes the next launch start logged out while the account still
        // exists.
        CookieManager.getInstance().removeAllCookies(null)
        val a = launch().get()
        tap(a, "Войти")
        type(a, "Email", email)
        type(a, "Пароль", "wrong")
        tap(a, "Войти")
        // A wrong password keeps the login screen open and adds the error text.
        waitFor("error") { screen(a).contains("Неверный email или пароль") }
        assertEquals("Вход", title(a))
        type(a, "Пароль", "pw")
        tap(a, "Войти")
        waitFor("pay") { title(a) == "Чем платить" }
        val lines = screen(a)
        // Pay lines list the best card per category, highest percent first, so Black's lower line
        // never appears.
        assertEquals(listOf("Рестораны и кафе", "Кэшбэк · 10%", "Подробнее", "Супермаркеты", "Black · 5%"), lines.subList(2, 7))
        assertFalse(lines.contains("Black · 1%"))
        tap(a, "Найти категорию")
        // Padded input still finds the category and the merchant.
        type(a, "Категория или магазин", " такси ")
        assertEquals(listOf("Такси", "Кэшбэк · 5%", "Подробнее", "Такси у вокзала", "Такси", "Подробнее"), screen(a).subList(1, 7))
        // A merchant row opens the pay page in the WebView with the category id and the merchant
        // id, hiding the native screens.
        tap(a, "Такси у вокзала")
        assertEquals("https://app.example/pay?category=taxi&merchant=m-taxi-1", web(a).url)
        assertFalse(nativeShown(a))
        // The session survives, so a new launch goes straight to the pay screen.
        val b = launch().get()
        assertEquals("Чем платить", title(b))
        tap(b, "Супермаркеты")
        // A category row puts the Uri-encoded readable name in the link and adds no merchant.
        assertEquals("https://app.example/pay?category=" + Uri.encode("Супермаркеты"), web(b).url)
    }

    @Test fun `N6 N7 N8 advice, recording a purchase, history, profile and logout`() {
        val email = signUp("tbank" to "black")
        val a = launch().get()
        tap(a, "Покупка")
        type(a, "Категория, например Супермаркеты", "Супермаркеты")
        type(a, "Магазин, необязательно", "Пятёрочка")
        type(a, "Сумма, ₽", "1000")
        tap(a, "Подсказать")
        // 5% of 1000 ₽ gives the 50 ₽ shown in the advice.
        waitFor("advice") { screen(a).contains("Black — 50 ₽ (5%)") }
        tap(a, "Записать покупку")
        waitFor("purchase") { screen(a).contains("Покупка записана") }
        tap(a, "Отчёт")
        // The history header depends on the current month through YearMonth.now().
        assertEquals(listOf("${YearMonth.now()}: 1 покупок, потрачено 1000 ₽, кэшбэк 50 ₽", "Пятёрочка", "1000 ₽ · кэшбэк 50 ₽ · Black"), screen(a).subList(1, 4))
        tap(a, "Профиль")
        assertEquals("Тест\n$email\n\nКарт: 1\nПокупок: 1", screen(a)[1])
        tap(a, "Выйти")
        waitFor("login") { title(a) == "Вход" }
        // Logging out leaves no cookie for the site.
        assertNull(CookieManager.getInstance().getCookie("https://app.example"))
    }

    @Test fun `N10 openWeb maps app paths to screens, keeps admin in the WebView, sends other hosts out`() {
        val a = launch().get()
        // App paths that have a native screen open that screen instead of a web page.
        actions(a).openWeb("https://app.example/welcome")
        assertEquals("С чего начать", title(a))
        tap(a, "Добавить карты")
        assertEquals("Новая карта", title(a))
        actions(a).openWeb("https://app.example/cards/new")
        assertEquals("Новая карта", title(a))
        actions(a).openWeb("https://app.example/advisor/cards")
        assertTrue(screen(a).contains("Т-Банк"))
        // Another host is handed to an outside app, and the native host stays visible.
        actions(a).openWeb("https://other.example/x")
        assertEquals("https://other.example/x", shadowOf(a).nextStartedActivity.dataString)
        assertTrue(nativeShown(a))
        // Admin paths load in the WebView and hide the native host.
        actions(a).openWeb("https://app.example/admin/users")
        assertEquals("https://app.example/admin/users", web(a).url)
        assertFalse(nativeShown(a))
    }
}
