/*
 * Holds the single current tracking snapshot as a StateFlow that any reader can collect; only code
 * in this module can replace it.
 */
package com.weltaro

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TrackerStore {
    private val mutableSnapshot = MutableStateFlow(TrackingSnapshot())
    val snapshot: StateFlow<TrackingSnapshot> = mutableSnapshot.asStateFlow()

    internal fun update(value: TrackingSnapshot) {
        mutableSnapshot.value = value
    }
}
