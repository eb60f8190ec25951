// Stand-in for the MinoLin SDK's callback types, as bridge 003 calls them.
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRError

fun interface TRErrorCallback {
    fun onMinoLinDidError(trError: TRError)
}

interface TRContentCallback {
    fun onMinoLinContentShown(placementTag: String)

    fun onMinoLinContentDismissed(placementTag: String)
}
