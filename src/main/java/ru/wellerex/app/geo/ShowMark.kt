/*
 * Pairs a merchant id with a timestamp in milliseconds.
 */
package ru.wellerex.app.geo

data class ShowMark(val merchantId: String, val atMillis: Long)
