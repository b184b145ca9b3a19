/*
 * Declares geoStore, one preferences DataStore named "wellerex_geo", shared through its delegate
 * by every Context.
 */
package ru.wellerex.app.geo

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.geoStore: DataStore<Preferences> by preferencesDataStore("wellerex_geo")
