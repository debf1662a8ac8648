/*
 * Hands the sync result string straight to the onMessage callback on the caller's coroutine.
 */
package com.weltaro

suspend fun deliverSyncMessage(onMessage: (String) -> Unit, result: String) {
    onMessage(result)
}
