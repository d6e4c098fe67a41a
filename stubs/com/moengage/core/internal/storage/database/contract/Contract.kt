/*
 * Stand-in for the maker's core SDK's database contract, written from this library's calls: the
 * in-app tables, in the column order that the module's Marshaller reads by index. The test in-app
 * table names are this stand-in's own (nothing in the library names them).
 */
package com.moengage.core.internal.storage.database.contract

public const val TABLE_NAME_INAPP_V3: String = "INAPP_V3"
public val PROJECTION_INAPP_V3: Array<String> = arrayOf(
    "_id", "campaign_id", "type", "status", "state", "priority", "last_updated_time", "template_type",
    "deletion_time", "last_received_time", "campaign_meta"
)

public const val TABLE_NAME_INAPP_STATS: String = "INAPP_STATS"
public val PROJECTION_INAPP_STATS: Array<String> = arrayOf("_id", "timestamp", "request_id", "payload", "version")

public const val TABLE_NAME_TEST_INAPP_DATA_POINTS: String = "TEST_INAPP_DATA_POINTS"
public val PROJECTION_TEST_INAPP_DATA_POINTS: Array<String> = arrayOf("_id", "gtime", "campaign_id", "details")

public const val TABLE_NAME_TEST_INAPP_BATCH_DATA: String = "TEST_INAPP_BATCH_DATA"
public val PROJECTION_TEST_INAPP_BATCH_DATA: Array<String> = arrayOf("_id", "batch_data", "bid")

internal val CREATE_TABLES: List<String> = listOf(
    "CREATE TABLE IF NOT EXISTS $TABLE_NAME_INAPP_V3 (_id INTEGER PRIMARY KEY AUTOINCREMENT, campaign_id TEXT, " +
        "type TEXT, status TEXT, state TEXT, priority INTEGER, last_updated_time INTEGER, template_type TEXT, " +
        "deletion_time INTEGER, last_received_time INTEGER, campaign_meta TEXT)",
    "CREATE TABLE IF NOT EXISTS $TABLE_NAME_INAPP_STATS (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, " +
        "request_id TEXT, payload TEXT, version INTEGER)",
    "CREATE TABLE IF NOT EXISTS $TABLE_NAME_TEST_INAPP_DATA_POINTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "gtime INTEGER, campaign_id TEXT, details TEXT)",
    "CREATE TABLE IF NOT EXISTS $TABLE_NAME_TEST_INAPP_BATCH_DATA (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        "batch_data TEXT, bid TEXT)"
)
