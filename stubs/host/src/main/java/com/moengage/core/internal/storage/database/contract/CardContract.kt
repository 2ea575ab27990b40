/* Stand-in for the host SDK (not the real one): the CARDS table's columns in stored order. */
package com.moengage.core.internal.storage.database.contract

val PROJECTION_CARD = arrayOf(
    "_id", "card_id", "category", "campaign_state", "visibility_status", "last_updated_time",
    "campaign_payload", "is_pinned", "deletion_time", "is_new_card", "is_deleted", "priority"
)
