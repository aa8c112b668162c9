/*
 * A top-level delegate, so every Context shares one Preferences DataStore file named
 * studio-settings.
 */
package studio.dalsanex.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.studioSettings: DataStore<Preferences> by preferencesDataStore(name = "studio-settings")
