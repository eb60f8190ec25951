/*
 * Checks TRUnityBridge's initialize, user updates, readiness and content display against
 * BridgeTest's doubles. Each test calls the bridge, then checks the recorded messages from sent()
 * and the state in MinoLinService. Errors come back as OnMinoLinDidError with a numeric code.
 * Malformed parameter JSON throws a Gson exception instead of being reported.
 */
package com.minolin.ktunitybridge

import com.google.gson.JsonSyntaxException
import com.minolin.bridgetest.BridgeTest
import com.minolin.tapsdk.service.MinoLinService
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TRUnityBridgeTest : BridgeTest() {
    @Test
    fun initializeReportsReadyOrTheError() {
        TRUnityBridge.initialize("token-1", "user-1", activity)
        assertEquals(listOf("OnMinoLinSdkReady" to ""), sent())
        assertEquals("user-1", MinoLinService.userIdentifier)

        UnityPlayer.messages.clear()
        // A whitespace-only token is treated as blank: one error with ERROR_BLANK_TOKEN.
        TRUnityBridge.initialize(" ", "user-1", activity)
        assertEquals("OnMinoLinDidError", sent().single().first)
        assertEquals(MinoLinService.ERROR_BLANK_TOKEN, JSONObject(sent().single().second).getInt("code"))
    }

    @Test
    fun updateCurrentUserAndAttributes() {
        initialized()
        TRUnityBridge.updateCurrentUser("user-2")
        assertEquals("user-2", MinoLinService.userIdentifier)
        // A null user id reports ERROR_BLANK_USER; single() requires it to be the only message
        // recorded since the test began.
        TRUnityBridge.updateCurrentUser(null)
        assertEquals("OnMinoLinDidError", sent().single().first)
        assertEquals(MinoLinService.ERROR_BLANK_USER, JSONObject(sent().single().second).getInt("code"))
        TRUnityBridge.sendUserAttributes("""{"a":"x","b":2}""")
        // Malformed attributes are ignored and the earlier values remain; b decodes as 2.0.
        TRUnityBridge.sendUserAttributes("{oops")
        assertEquals(mapOf<String, Any?>("a" to "x", "b" to 2.0), MinoLinService.attributes)
    }

    @Test
    fun canShowContentNeedsInitialize() {
        assertFalse(TRUnityBridge.canShowContent("home-screen"))
        assertEquals("OnMinoLinDidError", sent().single().first)
        assertEquals(MinoLinService.ERROR_NOT_INITIALIZED, JSONObject(sent().single().second).getInt("code"))
        initialized()
        assertTrue(TRUnityBridge.canShowContent("home-screen"))
    }

    @Test
    fun showContentReportsShownDismissedAndTheReward() {
        initialized()
        TRUnityBridge.showContent("home-screen")
        assertEquals(listOf("OnMinoLinContentShown", "OnMinoLinContentDismissed", "OnMinoLinDidReceiveRewards"), sent().map { it.first })
        // The dismissed message carries the placement tag, and the reward that follows carries
        // currencyName and the exact amount of 120.5.
        assertEquals("home-screen", sent()[1].second)
        val reward = JSONArray(sent()[2].second).getJSONObject(0)
        assertEquals("Coins", reward.getString("currencyName"))
        assertEquals(120.5, reward.getDouble("rewardAmount"), 0.0)

        // An unknown placement ends with ERROR_UNKNOWN_PLACEMENT.
        TRUnityBridge.showContent("nowhere")
        assertEquals("OnMinoLinDidError", sent().last().first)
        assertEquals(MinoLinService.ERROR_UNKNOWN_PLACEMENT, JSONObject(sent().last().second).getInt("code"))
    }

    @Test
    fun showContentWithParameters() {
        initialized()
        TRUnityBridge.showContent("quick-poll", """{"source":"menu","level":3}""")
        // level is stored as 3.0, and quick-poll records only shown and dismissed.
        assertEquals(mapOf<String, Any?>("source" to "menu", "level" to 3.0), MinoLinService.customParameters)
        assertEquals(listOf("OnMinoLinContentShown", "OnMinoLinContentDismissed"), sent().map { it.first })

        UnityPlayer.messages.clear()
        TRUnityBridge.showContent("quick-poll", null)
        // Malformed parameters throw JsonSyntaxException; after the clear, neither call records a
        // message.
        assertThrows(JsonSyntaxException::class.java) { TRUnityBridge.showContent("quick-poll", "{oops") }
        assertTrue(sent().isEmpty())
    }
}
