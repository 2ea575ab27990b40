/* Stand-in for the host SDK (not the real one): the parts of a database query. */
package com.moengage.core.internal.model.database

class QueryParams(
    val projection: Array<String>,
    val selection: String?,
    val selectionArgs: Array<String>? = null,
    val orderBy: String? = null
)
