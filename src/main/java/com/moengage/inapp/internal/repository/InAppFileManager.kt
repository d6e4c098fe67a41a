package com.moengage.inapp.internal.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.MODULE_TAG
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.security.MessageDigest

/**
 * Forward slash that separates segments in built file paths.
 */
private const val FILE_PATH_SEPARATOR = "/"

private const val HTML_SUBFOLDER = "html"

/**
 * Keeps the media of in-app campaigns in the app's files directory, one folder per instance and
 * campaign: HTML assets under `html/<campaignId>/` at the paths the payload names, and images, GIFs
 * and videos under `<campaignId>/` named by a digest of their URL, so a second request is served
 * from disk.
 */
internal class InAppFileManager(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}InAppFileManager"

    private val baseDirectory =
        File(context.filesDir, "moengage" + FILE_PATH_SEPARATOR + "inapp" + FILE_PATH_SEPARATOR + sdkInstance.instanceMeta.instanceId)

    /**
     * Absolute path of the folder that holds the HTML assets of the campaign.
     */
    fun getHtmlAssetsPath(campaignId: String): String =
        File(baseDirectory, HTML_SUBFOLDER + FILE_PATH_SEPARATOR + campaignId).absolutePath

    /**
     * Downloads each asset (relative path to URL) into the campaign's HTML folder and returns how
     * many were saved.
     */
    fun downloadAndSaveHtmlAssets(campaignId: String, assets: Map<String, String>): Int {
        sdkInstance.logger.log { "$tag downloadAndSaveHtmlAssets() : campaign: $campaignId, assets: ${assets.size}" }
        val folder = File(getHtmlAssetsPath(campaignId))
        return assets.count { (path, url) -> download(url, File(folder, path.trimStart('/'))) }
    }

    fun deleteHtmlAssetsForCampaignIds(campaignIds: Set<String>) {
        campaignIds.forEach { campaignId ->
            sdkInstance.logger.log { "$tag deleteHtmlAssetsForCampaignIds() : deleting assets of $campaignId" }
            File(getHtmlAssetsPath(campaignId)).deleteRecursively()
        }
    }

    /**
     * The image at the url, from disk when fetched before, else downloaded and kept; null when it
     * cannot be fetched or decoded.
     */
    fun getImageFromUrl(context: Context, url: String, campaignId: String): Bitmap? {
        val file = getMediaFile(url, campaignId) ?: return null
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    fun getGifFromUrl(url: String, campaignId: String): File? = getMediaFile(url, campaignId)

    fun getVideoFromUrl(url: String, campaignId: String): Uri? = getMediaFile(url, campaignId)?.let { Uri.fromFile(it) }

    private fun getMediaFile(url: String, campaignId: String): File? {
        if (url.isBlank()) return null
        val file = File(baseDirectory, campaignId + FILE_PATH_SEPARATOR + digest(url))
        if (file.exists() && file.length() > 0) return file
        return if (download(url, file)) file else null
    }

    /**
     * Writes the body of a successful GET to a temporary file first, so a broken download never
     * leaves a partial file in place.
     */
    private fun download(url: String, file: File): Boolean {
        var connection: URLConnection? = null
        val partFile = File(file.parentFile, file.name + ".part")
        return try {
            file.parentFile?.mkdirs()
            connection = URL(url).openConnection()
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (connection is HttpURLConnection && connection.responseCode !in 200..299) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag download() : $url answered ${connection.responseCode}" }
                return false
            }
            connection.inputStream.use { input -> partFile.outputStream().use { input.copyTo(it) } }
            file.delete()
            partFile.renameTo(file)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag download() : $url" }
            partFile.delete()
            false
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }

    private fun digest(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
}
