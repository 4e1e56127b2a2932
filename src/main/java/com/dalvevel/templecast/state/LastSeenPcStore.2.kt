package com.dalvevel.templecast.state

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// DataStore instance must be a top-level property delegated via `by
// preferencesDataStore`, which produces a per-Context singleton.
internal val Context.lastSeenStore: DataStore<Preferences> by preferencesDataStore("templecast_last_seen_pcs")
