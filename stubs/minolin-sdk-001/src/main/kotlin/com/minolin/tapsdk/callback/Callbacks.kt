// Stand-in for the MinoLin SDK's callback types, as bridges 001, 010 and 011 call them.
package com.minolin.tapsdk.callback

import com.minolin.tapsdk.models.TRError

fun interface TRErrorCallback {
    fun onMinoLinDidError(trError: TRError)
}

fun interface TRSdkReadyCallback {
    fun onMinoLinSdkReady()
}

interface TRContentCallback {
    fun onMinoLinContentShown(placementTag: String)

    fun onMinoLinContentDismissed(placementTag: String)
}

interface TRSurveysRefreshedListener {
    fun onSurveysRefreshedForPlacement(placementTag: String)
}
