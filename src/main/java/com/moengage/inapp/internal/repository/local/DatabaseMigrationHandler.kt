/*
 * Copies every in-app campaign row and every in-app stat row from the unencrypted database into
 * the encrypted one. Each row is read through a Marshaller bound to the unencrypted SdkInstance
 * and written through one bound to the encrypted SdkInstance, so values are decrypted or encrypted
 * by each instance's settings on the way across. migrate() handles the campaign table first, then
 * the stats table, and each step catches its own failures and closes its cursor.
 */
package com.moengage.inapp.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.storage.database.contract.PROJECTION_INAPP_STATS
import com.moengage.core.internal.storage.database.contract.PROJECTION_INAPP_V3
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_INAPP_STATS
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_INAPP_V3
import com.moengage.inapp.internal.MODULE_TAG

/**
 * The migration handler for migrating tables when transitioning from unencrypted to encrypted.
 */
internal class DatabaseMigrationHandler(
    context: Context,
    unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: DbAdapter,
    private val encryptedDbAdapter: DbAdapter
) {
    private val tag = "${MODULE_TAG}DatabaseMigrationHelper"

    /**
     * The reading Marshaller applies the unencrypted instance's rules and the writing one applies
     * the encrypted instance's rules; the pair must keep this direction for data to move from one
     * storage form to the other.
     */
    private val unEncryptedMarshallingHelper = Marshaller(context, unencryptedSdkInstance)
    private val encryptedMarshallingHelper = Marshaller(context, encryptedSdkInstance)

    internal fun migrate() {
        // A failure inside the campaign migration is caught there, so the stats migration still
        // runs.
        migrateInAppV3Table()
        migrateInAppStatsTable()
    }

    private fun migrateInAppV3Table() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateInAppV3Table() : will migrate data" }
            cursor = unencryptedDbAdapter.query(
                TABLE_NAME_INAPP_V3,
                QueryParams(PROJECTION_INAPP_V3, null)
            )

            // A null or empty cursor skips the loop and still logs completion, so an empty source
            // table is a no-op.
            if (cursor?.moveToFirst() == true) {
                do {
                    // The entity keeps its source _id, and campaignEntityToContentValues writes it
                    // back when it is not -1, so migrated rows keep their ids.
                    val campaignData = unEncryptedMarshallingHelper.entityFromCursor(cursor)
                    encryptedDbAdapter.insert(
                        TABLE_NAME_INAPP_V3,
                        encryptedMarshallingHelper.campaignEntityToContentValues(campaignData)
                    )
                } while (cursor.moveToNext())
            }

            encryptedSdkInstance.logger.log { "$tag migrateInAppV3Table() : migration completed" }
        } catch (e: Throwable) {
            // Any throw stops the rest of this table, for example a JSONException from a bad state
            // column. Rows already inserted stay in the encrypted database.
            encryptedSdkInstance.logger.log(Logger.ERROR, e) { "$tag migrateInAppV3Table() : " }
        } finally {
            cursor?.close()
        }
    }

    private fun migrateInAppStatsTable() {
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { "$tag migrateInAppStatsTable() : will migrate data" }
            cursor = unencryptedDbAdapter.query(
                TABLE_NAME_INAPP_STATS,
                QueryParams(PROJECTION_INAPP_STATS, null)
            )
            if (cursor?.moveToFirst() == true) {
                do {
                    // Same flow as the campaign table: the stat keeps its _id, and its payload is
                    // decrypted on read and encrypted on write.
                    val stat = unEncryptedMarshallingHelper.statFromCursor(cursor)
                    encryptedDbAdapter.insert(
                        TABLE_NAME_INAPP_STATS,
                        encryptedMarshallingHelper.statToContentValues(stat)
                    )
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { "$tag migrateInAppStatsTable() : migration completed" }
        } catch (e: Throwable) {
            encryptedSdkInstance.logger.log(Logger.ERROR, e) { "$tag migrateInAppStatsTable() : " }
        } finally {
            cursor?.close()
        }
    }
}
