package com.moengage.cards.internal.model

/**
 * Triggers that can start a sync.
 */
internal enum class SyncType {
    APP_OPEN, INBOX_OPEN, PULL_TO_REFRESH
}
