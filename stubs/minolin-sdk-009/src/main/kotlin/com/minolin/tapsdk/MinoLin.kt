// Stand-in for the MinoLin SDK face that bridge 009 calls; every member hands on to the core stand-in
// service.
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.models.PlacementCustomParameters
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.service.MinoLinService

/**
 * Forwards each call to MinoLinService and wraps the callback interfaces as lambdas. initialize
 * sets the service's reward listener before starting it. The activity and application arguments
 * are never passed on, and the four-argument show call sends null custom parameters.
 */
object MinoLin {
    fun initialize(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        rewardCallback: TRRewardCallback,
        errorCallback: TRErrorCallback
    ) {
        MinoLinService.rewardListener = rewardCallback::onReward
        MinoLinService.initialize(apiToken, userIdentifier, null, false, errorCallback::onError)
    }

    fun setUserIdentifier(userIdentifier: String?, errorCallback: TRErrorCallback) {
        MinoLinService.setUserIdentifier(userIdentifier, errorCallback::onError)
    }

    fun canShowContentForPlacement(placementTag: String, errorCallback: TRErrorCallback): Boolean =
        MinoLinService.canShowContentForPlacement(placementTag, errorCallback::onError)

    fun showContentForPlacement(
        placementTag: String,
        application: Application?,
        contentCallback: TRContentCallback,
        errorCallback: TRErrorCallback
    ) {
        showContentForPlacement(placementTag, application, null, contentCallback, errorCallback)
    }

    fun showContentForPlacement(
        placementTag: String,
        application: Application?,
        customParameters: PlacementCustomParameters?,
        contentCallback: TRContentCallback,
        errorCallback: TRErrorCallback
    ) {
        MinoLinService.showContentForPlacement(
            placementTag, null, customParameters?.parameters?.associate { it.key to it.value },
            { contentCallback.onContentShown(TRPlacement(it)) },
            { contentCallback.onContentDismissed(TRPlacement(it)) }, errorCallback::onError
        )
    }
}
