package com.minolin.bridgetest

import android.app.Activity
import com.minolin.tapsdk.service.MinoLinService
import com.unity3d.player.UnityPlayer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Base of the bridge tests: an Activity for Unity's calls, and stand-ins reset before each test. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    protected val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun resetStandIns() {
        MinoLinService.reset()
        UnityPlayer.messages.clear()
    }

    /** Initializes the bridge by name, as Unity does, and forgets the messages that came of it. */
    protected fun initialized() {
        Class.forName("com.minolin.ktunitybridge.TRUnityBridge")
            .getMethod("initialize", String::class.java, String::class.java, Activity::class.java)
            .invoke(null, "token-1", "user-1", activity)
        UnityPlayer.messages.clear()
    }

    /** The Unity messages sent since the last reset, as method to payload. */
    protected fun sent() = UnityPlayer.messages.map { it[1] to it[2] }
}
