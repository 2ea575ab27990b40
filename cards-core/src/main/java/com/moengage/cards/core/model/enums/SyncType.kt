/*
 * Lists the four kinds of trigger that can start a cards sync.
 */
package com.moengage.cards.core.model.enums

enum class SyncType {
    APP_OPEN, INBOX_OPEN, PULL_TO_REFRESH, IMMEDIATE
}
