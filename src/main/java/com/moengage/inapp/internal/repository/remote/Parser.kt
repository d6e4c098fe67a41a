package com.moengage.inapp.internal.repository.remote

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.NetworkResult
import com.moengage.core.internal.model.ResultFailure
import com.moengage.core.internal.model.ResultSuccess
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.inapp.internal.MODULE_TAG
import com.moengage.inapp.internal.model.network.CampaignError
import com.moengage.inapp.internal.model.network.InAppMetaResponse
import com.moengage.inapp.internal.model.network.MetaResponse
import com.moengage.inapp.internal.repository.PayloadMapper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

/**
 * Turns the campaign server's responses into results for the repository: the meta sync into a
 * [MetaResponse] of stored campaigns, a campaign's payload into a CampaignPayload, a batch into a
 * CampaignsPayload. A failed payload fetch gives a [CampaignError] with the HTTP code and body; a
 * payload that cannot be parsed gives one marked as a parsing error.
 */
internal class Parser(private val sdkInstance: SdkInstance) {

    private val tag = "${MODULE_TAG}Parser"

    private val responseParser = ResponseParser(sdkInstance)

    private val json = Json { ignoreUnknownKeys = true }

    fun parseCampaignMeta(response: NetworkResponse): NetworkResult = when (response) {
        is ResponseFailure -> ResultFailure()
        is ResponseSuccess -> try {
            val metaResponse = json.decodeFromString(InAppMetaResponse.serializer(), response.data)
            val mapper = PayloadMapper()
            val campaigns = metaResponse.campaigns.mapNotNull {
                try {
                    mapper.campaignEntityFromJson(JSONObject(it.jsonObject.toString()))
                } catch (t: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag parseCampaignMeta() : campaign skipped: $it" }
                    null
                }
            }
            ResultSuccess(
                MetaResponse(
                    campaigns,
                    metaResponse.syncInterval,
                    metaResponse.globalDelay,
                    metaResponse.frequencyCappingSettings
                )
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag parseCampaignMeta() : " }
            ResultFailure()
        }
    }

    fun campaignFromResponse(response: NetworkResponse): NetworkResult =
        payloadFromResponse(response, "campaignFromResponse", responseParser::campaignPayloadFromJson)

    /**
     * A test campaign comes as one campaign's payload.
     */
    fun parseTestCampaignResponse(response: NetworkResponse): NetworkResult = campaignFromResponse(response)

    fun campaignsFromResponse(response: NetworkResponse): NetworkResult =
        payloadFromResponse(response, "campaignsFromResponse", responseParser::campaignsPayloadFromJson)

    /**
     * A refused fetch keeps the server's code and body; a payload that does not parse is an error
     * with code 200 and the parsing flag set.
     */
    private fun payloadFromResponse(
        response: NetworkResponse,
        caller: String,
        parse: (JSONObject) -> Any?
    ): NetworkResult = when (response) {
        is ResponseFailure -> ResultFailure(CampaignError(response.errorCode, response.errorMessage, false))
        is ResponseSuccess -> try {
            ResultSuccess(parse(JSONObject(response.data)))
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag $caller() : " }
            ResultFailure(CampaignError(200, response.data, true))
        }
    }

    fun parseStatsUploadResponse(response: NetworkResponse): NetworkResult = when (response) {
        is ResponseSuccess -> ResultSuccess()
        is ResponseFailure -> ResultFailure()
    }

    fun parseTestInAppEventResponse(response: NetworkResponse): NetworkResult = when (response) {
        is ResponseSuccess -> ResultSuccess()
        is ResponseFailure -> ResultFailure()
    }
}
