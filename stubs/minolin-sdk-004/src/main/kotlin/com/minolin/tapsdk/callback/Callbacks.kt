// Stand-in for the MinoLin SDK's callback types, as bridges 004 and 005 call them.
package com.minolin.tapsdk.callback

interface TRContentCallback {
    fun onMinoLinContentShown(placementTag: String)

    fun onMinoLinContentDismissed(placementTag: String)
}

interface TRSurveysRefreshedListener {
    fun onSurveysRefreshedForPlacement(placementTag: String)
}
