/*
 * Groups pay lines, merchants, card offers, purchases, banks and two text fields into one object
 * whose properties are read-only.
 */
package ru.wellerex.app.nativeui

import ru.wellerex.app.geo.CardOffer
import ru.wellerex.app.geo.Merchant

class NativeSnapshot(
    val lines: List<PayLine>,
    val merchants: List<Merchant>,
    val cards: List<CardOffer>,
    val purchases: List<String>,
    val report: String,
    val profile: String,
    val banks: List<String>,
)
