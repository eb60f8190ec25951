// Stand-in for the MinoLin SDK face that bridges 004 and 005 call; every member hands on to the core
// stand-in service.
package com.minolin.tapsdk

import android.app.Activity
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.models.TRPlacementDetails
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurvey
import com.minolin.tapsdk.service.MinoLinService

class TapInitOptions(val data: HashMap<String, Any>?, val clearPreviousAttributes: Boolean)

object MinoLin {
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        rewards: ((List<TRReward>) -> Unit)?,
        onMinoLinDidError: (TRError) -> Unit,
        ready: () -> Unit,
        quickQuestion: ((QQPayload) -> Unit)?,
        initOptions: TapInitOptions? = null
    ) {
        MinoLinService.rewardListener = rewards
        MinoLinService.quickQuestionListener = quickQuestion
        val isReady = MinoLinService.initialize(
            apiToken, userIdentifier, initOptions?.data, initOptions?.clearPreviousAttributes ?: false, onMinoLinDidError
        )
        if (isReady) ready()
    }

    fun setUserIdentifier(userIdentifier: String) {
        MinoLinService.setUserIdentifier(userIdentifier) {}
    }

    fun sendUserAttributes(
        attributes: HashMap<String, Any>,
        clearPreviousAttributes: Boolean,
        onMinoLinDidError: (TRError) -> Unit
    ) {
        MinoLinService.sendUserAttributes(attributes, clearPreviousAttributes)
    }

    fun isReady(): Boolean = MinoLinService.isReady

    fun canShowContentForPlacement(placementTag: String, onMinoLinDidError: (TRError) -> Unit): Boolean =
        MinoLinService.canShowContentForPlacement(placementTag, onMinoLinDidError)

    fun showContentForPlacement(
        placementTag: String,
        callback: TRContentCallback,
        customParams: HashMap<String, Any>? = null,
        onMinoLinDidError: (TRError) -> Unit
    ) {
        showSurveyForPlacement(placementTag, null, customParams, callback, onMinoLinDidError)
    }

    fun showSurveyForPlacement(
        placementTag: String,
        surveyId: String?,
        customParams: HashMap<String, Any>?,
        callback: TRContentCallback,
        onMinoLinDidError: (TRError) -> Unit
    ) {
        MinoLinService.showContentForPlacement(
            placementTag, surveyId, customParams, callback::onMinoLinContentShown,
            callback::onMinoLinContentDismissed, onMinoLinDidError
        )
    }

    fun grantBoost(boostTag: String, callback: (TRGrantBoostResponse) -> Unit) {
        callback(MinoLinService.grantBoost(boostTag))
    }

    fun getPlacementDetails(placementTag: String): TRPlacementDetails? = MinoLinService.getPlacementDetails(placementTag)

    fun setSurveysRefreshedListener(listener: TRSurveysRefreshedListener?) {
        MinoLinService.surveysRefreshedListener = listener?.let { it::onSurveysRefreshedForPlacement }
    }

    fun setRewardCallback(callback: ((List<TRReward>) -> Unit)?) {
        MinoLinService.rewardListener = callback
    }

    fun setQuickQuestionCallback(callback: ((QQPayload) -> Unit)?) {
        MinoLinService.quickQuestionListener = callback
    }

    fun hasSurveysForPlacement(placementTag: String, onMinoLinDidError: (TRError) -> Unit): Boolean =
        MinoLinService.hasSurveysForPlacement(placementTag, onMinoLinDidError)

    fun getSurveysForPlacement(placementTag: String, onMinoLinDidError: (TRError) -> Unit): List<TRSurvey>? =
        MinoLinService.getSurveysForPlacement(placementTag, onMinoLinDidError)
}
