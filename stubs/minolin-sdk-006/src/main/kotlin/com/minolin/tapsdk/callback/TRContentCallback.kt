// Stand-in for the MinoLin SDK's content callback, as bridge 006 calls it.
package com.minolin.tapsdk.callback

interface TRContentCallback {
    fun onMinoLinContentShown(placementTag: String)

    fun onMinoLinContentDismissed(placementTag: String)
}
