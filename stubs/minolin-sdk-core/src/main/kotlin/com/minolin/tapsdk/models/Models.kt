// Stand-in for the MinoLin SDK's models (the maker's SDK is not served): the fields the bridges read.
package com.minolin.tapsdk.models

import kotlinx.serialization.Serializable

/**
 * Data classes that MinoLinService decodes from dashboard JSON, with TRPlacement and
 * PlacementCustomParameters built in code. Most fields default to null so that missing keys still
 * decode. When associate turns parameters into a map, a later duplicate key wins.
 */
@Serializable
data class TRError(val code: Int? = null, val description: String? = null)

@Serializable
data class TRReward(
    val transactionIdentifier: String? = null,
    val placementIdentifier: String? = null,
    val placementTag: String? = null,
    val currencyName: String? = null,
    val rewardAmount: Double? = null,
    val payoutEventType: String? = null
)

@Serializable
data class TRSurvey(
    val surveyId: String,
    val lengthInMinutes: Int? = null,
    val rewardAmount: Double? = null,
    val currencyName: String? = null,
    val isSale: Boolean? = null,
    val saleEndDate: String? = null,
    val preSaleRewardAmount: Double? = null,
    val saleMultiplier: Double? = null,
    val isHotTile: Boolean? = null,
    val category: String? = null
)

@Serializable
data class QQPayload(
    val surveyIdentifier: String? = null,
    val question: String? = null,
    val options: List<String> = emptyList()
)

@Serializable
data class TRBonusTier(
    val tierNumber: Int? = null,
    val completesNeeded: Int? = null,
    val rewardAmount: Double? = null,
    val status: String? = null
)

@Serializable
data class TRBonusBarProgress(
    val isActive: Boolean? = null,
    val currentCompletes: Int? = null,
    val bonusWindowEndAt: String? = null,
    val error: TRError? = null,
    val bonusTiers: List<TRBonusTier>? = null
)

@Serializable
data class TRPlacementDetails(
    val name: String? = null,
    val contentType: String? = null,
    val currencyName: String? = null,
    val isSale: Boolean? = null,
    val saleType: String? = null,
    val saleEndDate: String? = null,
    val saleMultiplier: Double? = null,
    val saleDisplayName: String? = null,
    val saleTag: String? = null,
    val bonusBarProgress: TRBonusBarProgress? = null
)

@Serializable
data class TRGrantBoostResponse(val boostTag: String, val success: Boolean, val error: TRError? = null)

data class TRPlacement(val tag: String)

class PlacementCustomParameters {
    val parameters = mutableListOf<PlacementParameter>()

    fun addParameter(parameter: PlacementParameter) {
        parameters.add(parameter)
    }

    override fun toString() = parameters.associate { it.key to it.value }.toString()

    class PlacementParameter(val key: String, val value: String?) {
        class Builder {
            private var key = ""
            private var value: String? = null

            fun key(key: String) = apply { this.key = key }

            fun value(value: String?) = apply { this.value = value }

            fun build() = PlacementParameter(key, value)
        }
    }
}
