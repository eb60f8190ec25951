// Stand-in for the MinoLin SDK's content states.
package com.minolin.tapsdk.state

enum class TRContentState { ContentShown, ContentDismissed }
