// Stand-in for the MinoLin SDK face that bridges 001, 010 and 011 call; every member hands on to the
// core stand-in service.
package com.minolin.tapsdk

import android.app.Activity
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurvey
import com.minolin.tapsdk.service.MinoLinService

class TapInitOptions(val userAttributes: HashMap<String, Any>?, val clearPreviousAttributes: Boolean)

object MinoLin {
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        onRewards: (List<TRReward>) -> Unit,
        onError: TRErrorCallback,
        onSdkReady: TRSdkReadyCallback,
        onQuickQuestionData: (QQPayload) -> Unit,
        options: TapInitOptions? = null
    ) {
        MinoLinService.rewardListener = onRewards
        MinoLinService.quickQuestionListener = onQuickQuestionData
        val ready = MinoLinService.initialize(
            apiToken, userIdentifier, options?.userAttributes, options?.clearPreviousAttributes ?: false,
            onError::onMinoLinDidError
        )
        if (ready) onSdkReady.onMinoLinSdkReady()
    }

    fun setUserIdentifier(userIdentifier: String) {
        MinoLinService.setUserIdentifier(userIdentifier) {}
    }

    fun sendUserAttributes(attributes: HashMap<String, Any>, clearPreviousAttributes: Boolean, onTRError: TRErrorCallback) {
        MinoLinService.sendUserAttributes(attributes, clearPreviousAttributes)
    }

    fun isReady(): Boolean = MinoLinService.isReady

    fun canShowContentForPlacement(placementTag: String, onError: TRErrorCallback): Boolean =
        MinoLinService.canShowContentForPlacement(placementTag, onError::onMinoLinDidError)

    fun showContentForPlacement(
        placementTag: String,
        contentCallback: TRContentCallback,
        customParams: HashMap<String, Any>? = null,
        onError: TRErrorCallback
    ) {
        showSurveyForPlacement(placementTag, null, customParams, contentCallback, onError)
    }

    fun showSurveyForPlacement(
        placementTag: String,
        surveyId: String?,
        customParams: HashMap<String, Any>?,
        contentCallback: TRContentCallback,
        onError: TRErrorCallback
    ) {
        MinoLinService.showContentForPlacement(
            placementTag, surveyId, customParams, contentCallback::onMinoLinContentShown,
            contentCallback::onMinoLinContentDismissed, onError::onMinoLinDidError
        )
    }

    fun setSurveysRefreshedListener(listener: TRSurveysRefreshedListener?) {
        MinoLinService.surveysRefreshedListener = listener?.let { it::onSurveysRefreshedForPlacement }
    }

    fun setRewardCallback(callback: ((List<TRReward>) -> Unit)?) {
        MinoLinService.rewardListener = callback
    }

    fun setQuickQuestionCallback(callback: ((QQPayload) -> Unit)?) {
        MinoLinService.quickQuestionListener = callback
    }

    fun hasSurveysForPlacement(placementTag: String, onError: TRErrorCallback): Boolean =
        MinoLinService.hasSurveysForPlacement(placementTag, onError::onMinoLinDidError)

    fun getSurveysForPlacement(placementTag: String, onError: TRErrorCallback): MutableList<TRSurvey>? =
        MinoLinService.getSurveysForPlacement(placementTag, onError::onMinoLinDidError)
}
