/*
 * Stand-in for the maker's core SDK's database query models and per-instance data accessor, written
 * from this library's calls.
 */
package com.moengage.core.internal.model.database

import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.preference.KeyValueStore

/**
 * A selection with its arguments, e.g. WhereClause("campaign_id = ?", arrayOf(id)).
 */
public class WhereClause(public val selection: String, public val selectionArgs: Array<String>?)

/**
 * What to read: [projection] gives the cursor's columns in this order; [limit] <= 0 means all rows.
 */
public class QueryParams(
    public val projection: Array<String>,
    public val whereClause: WhereClause?,
    public val orderBy: String? = null,
    public val limit: Int = -1
)

/**
 * A module's storage for one SDK instance: key-value preferences and the instance's database.
 */
public class DataAccessor(public val preference: KeyValueStore, public val dbAdapter: DbAdapter)
