// Stand-in for the MinoLin SDK face that bridge 008 calls; every member hands on to the core stand-in
// service. Content shown for any placement goes to the content callback given to initialize.
package com.minolin.tapsdk

import android.app.Activity
import android.app.Application
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.service.MinoLinService

object MinoLin {
    private var contentCallback: TRContentCallback? = null

    fun initialize(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        rewardCallback: (List<TRReward>) -> Unit,
        errorCallback: (TRError) -> Unit,
        sdkReadyCallback: () -> Unit,
        contentCallback: TRContentCallback
    ) {
        this.contentCallback = contentCallback
        MinoLinService.rewardListener = rewardCallback
        if (MinoLinService.initialize(apiToken, userIdentifier, null, false, errorCallback)) sdkReadyCallback()
    }

    fun setUserIdentifier(userIdentifier: String?, errorCallback: (TRError) -> Unit) {
        MinoLinService.setUserIdentifier(userIdentifier, errorCallback)
    }

    fun sendUserAttributes(attributes: HashMap<String, Any?>, errorCallback: (TRError) -> Unit) {
        MinoLinService.sendUserAttributes(attributes, false)
    }

    fun canShowContentForPlacement(placementTag: String, errorCallback: (TRError) -> Unit): Boolean =
        MinoLinService.canShowContentForPlacement(placementTag, errorCallback)

    fun showContentForPlacement(placementTag: String, application: Application?, errorCallback: (TRError) -> Unit) {
        show(placementTag, null, errorCallback)
    }

    fun showContentForPlacement(
        placementTag: String,
        application: Application?,
        customParameters: HashMap<String, Any?>,
        errorCallback: (TRError) -> Unit
    ) {
        show(placementTag, customParameters, errorCallback)
    }

    private fun show(placementTag: String, customParameters: Map<String, Any?>?, errorCallback: (TRError) -> Unit) {
        MinoLinService.showContentForPlacement(
            placementTag, null, customParameters, { contentCallback?.onContentShown(it) },
            { contentCallback?.onContentDismissed(it) }, errorCallback
        )
    }
}
