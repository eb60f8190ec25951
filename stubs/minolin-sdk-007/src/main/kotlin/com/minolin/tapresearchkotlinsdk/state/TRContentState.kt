// Stand-in for the older MinoLin SDK's content states: the core stand-in's, under this package's name.
package com.minolin.tapresearchkotlinsdk.state

typealias TRContentState = com.minolin.tapsdk.state.TRContentState
