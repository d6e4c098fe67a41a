/*
 * Stand-in for the maker's core SDK's database adapter, written from this library's calls: one
 * Android SQLite database per SDK instance, holding the tables of the storage contract; an
 * instance's adapter moves to its encrypted database when its storage is switched.
 */
package com.moengage.core.internal.storage.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.storage.database.contract.CREATE_TABLES

/**
 * Reads and writes the tables of [databaseName]. A failing statement is logged and answered with
 * null (query) or -1 (insert, update, delete).
 */
public class DbAdapter(context: Context, databaseName: String, private val logger: Logger) {

    @Volatile
    private var helper: SQLiteOpenHelper = object : SQLiteOpenHelper(context, databaseName, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            CREATE_TABLES.forEach { db.execSQL(it) }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            CREATE_TABLES.forEach { db.execSQL(it) }
        }
    }

    /**
     * The name of the database that this adapter reads and writes.
     */
    public val databaseName: String get() = helper.databaseName

    /**
     * Closes this adapter's database and reads and writes [other]'s from now on, as an instance's
     * adapter does once its storage is switched (storage/Storage.kt).
     */
    internal fun switchTo(other: DbAdapter) {
        helper.close()
        helper = other.helper
    }

    public fun query(tableName: String, queryParams: QueryParams): Cursor? = attempt("query $tableName", null) {
        helper.readableDatabase.query(
            tableName, queryParams.projection, queryParams.whereClause?.selection,
            queryParams.whereClause?.selectionArgs, null, null, queryParams.orderBy,
            if (queryParams.limit > 0) queryParams.limit.toString() else null
        )
    }

    public fun insert(tableName: String, contentValues: ContentValues): Long = attempt("insert $tableName", -1L) {
        helper.writableDatabase.insert(tableName, null, contentValues)
    }

    public fun update(tableName: String, contentValues: ContentValues, whereClause: WhereClause?): Int =
        attempt("update $tableName", -1) {
            helper.writableDatabase.update(tableName, contentValues, whereClause?.selection, whereClause?.selectionArgs)
        }

    public fun delete(tableName: String, whereClause: WhereClause?): Int = attempt("delete $tableName", -1) {
        helper.writableDatabase.delete(tableName, whereClause?.selection, whereClause?.selectionArgs)
    }

    private fun <T> attempt(what: String, onError: T, block: () -> T): T = try {
        block()
    } catch (t: Throwable) {
        logger.log(LogLevel.ERROR, t) { "Core_DbAdapter $what failed" }
        onError
    }
}
