// Stand-in for the older MinoLin SDK face (package com.minolin.tapresearchkotlinsdk) that bridge 007
// calls; every member hands on to the core stand-in service.
package com.minolin.tapresearchkotlinsdk

import android.content.Context
import com.minolin.tapresearchkotlinsdk.models.PlacementCustomParameters
import com.minolin.tapresearchkotlinsdk.models.TRError
import com.minolin.tapresearchkotlinsdk.models.TRReward
import com.minolin.tapresearchkotlinsdk.state.TRContentState
import com.minolin.tapsdk.service.MinoLinService

object MinoLin {
    fun initialize(
        api_token: String,
        userIdentifier: String,
        context: Context,
        rewardCallback: (List<TRReward>) -> Unit,
        errorCallback: (TRError) -> Unit
    ) {
        MinoLinService.rewardListener = rewardCallback
        MinoLinService.initialize(api_token, userIdentifier, null, false, errorCallback)
    }

    fun setUserIdentifier(userIdentifier: String?, errorCallback: (TRError) -> Unit) {
        MinoLinService.setUserIdentifier(userIdentifier, errorCallback)
    }

    fun canShowContentForPlacement(placement: String, errorCallback: (TRError) -> Unit): Boolean =
        MinoLinService.canShowContentForPlacement(placement, errorCallback)

    fun showContentForPlacement(
        placementTag: String,
        context: Context,
        contentCallback: (String, TRContentState) -> Unit,
        customParameters: PlacementCustomParameters? = null,
        errorCallback: (TRError) -> Unit
    ) {
        MinoLinService.showContentForPlacement(
            placementTag, null, customParameters?.parameters?.associate { it.key to it.value },
            { contentCallback(it, TRContentState.ContentShown) },
            { contentCallback(it, TRContentState.ContentDismissed) }, errorCallback
        )
    }
}
