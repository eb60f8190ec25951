// Stand-in for the MinoLin SDK's callback types, as bridge 009 calls them.
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward

interface TRRewardCallback {
    fun onReward(rewards: List<TRReward>)
}

interface TRErrorCallback {
    fun onError(trError: TRError)
}

interface TRContentCallback {
    fun onContentShown(placement: TRPlacement)

    fun onContentDismissed(placement: TRPlacement)
}
