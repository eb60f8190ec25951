// Stand-in for the MinoLin SDK face that bridge 003 calls; every member hands on to the core stand-in
// service.
package com.minolin.tapsdk

import android.app.Activity
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.service.MinoLinService

class TapInitOptions(val userAttributes: HashMap<String, Any>?, val clearPreviousAttributes: Boolean)

object MinoLin {
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        callback: (List<TRReward>) -> Unit,
        onErrorCallback: TRErrorCallback,
        onTRSdkReady: () -> Unit,
        onQQDataReceived: (QQPayload) -> Unit,
        initOptions: TapInitOptions? = null
    ) {
        MinoLinService.rewardListener = callback
        MinoLinService.quickQuestionListener = onQQDataReceived
        val ready = MinoLinService.initialize(
            apiToken, userIdentifier, initOptions?.userAttributes, initOptions?.clearPreviousAttributes ?: false,
            onErrorCallback::onMinoLinDidError
        )
        if (ready) onTRSdkReady()
    }

    fun setUserIdentifier(userIdentifier: String) {
        MinoLinService.setUserIdentifier(userIdentifier) {}
    }

    fun sendUserAttributes(
        attributes: HashMap<String, Any>,
        clearPreviousAttributes: Boolean,
        onErrorCallback: TRErrorCallback
    ) {
        MinoLinService.sendUserAttributes(attributes, clearPreviousAttributes)
    }

    fun canShowContentForPlacement(placementTag: String, onErrorCallback: TRErrorCallback): Boolean =
        MinoLinService.canShowContentForPlacement(placementTag, onErrorCallback::onMinoLinDidError)

    fun showContentForPlacement(
        placementTag: String,
        contentCallback: TRContentCallback,
        customParameters: HashMap<String, Any>? = null,
        onErrorCallback: TRErrorCallback
    ) {
        MinoLinService.showContentForPlacement(
            placementTag, null, customParameters, contentCallback::onMinoLinContentShown,
            contentCallback::onMinoLinContentDismissed, onErrorCallback::onMinoLinDidError
        )
    }
}
