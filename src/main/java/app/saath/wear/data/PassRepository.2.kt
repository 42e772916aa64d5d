package app.saath.wear.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

// Preferences store for the linked pass on the watch.
private val Context.store: DataStore<Preferences> by preferencesDataStore(name = "saath_pass")
