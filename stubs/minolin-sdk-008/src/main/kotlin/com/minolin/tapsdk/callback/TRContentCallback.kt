// Stand-in for the MinoLin SDK's content callback, as bridge 008 calls it.
package com.minolin.tapsdk.callback

interface TRContentCallback {
    fun onContentShown(placementTag: String)

    fun onContentDismissed(placementTag: String)
}
