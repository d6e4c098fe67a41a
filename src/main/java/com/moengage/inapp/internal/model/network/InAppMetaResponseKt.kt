/*
 * Key names used by InAppMetaResponse's SerialName annotations; editing a value changes which
 * response field is decoded.
 */
@file:JvmName("InAppMetaResponseKt")

package com.moengage.inapp.internal.model.network

const val RESPONSE_ATTR_CAMPAIGNS = "campaigns"

const val RESPONSE_ATTR_SYNC_INTERVAL = "sync_interval"

const val RESPONSE_ATTR_GLOBAL_DELAY = "min_delay_btw_inapps"

const val RESPONSE_ATTR_FREQUENCY_CAPPING_SETTINGS = "fc_settings"
