/*
 * Tests TRUnityBridge where a successful initialize sends no message, and errors go out as
 * MinoLinDidError with code and description fields. The error() helper parses the most recent such
 * message. Each test drives the bridge, then checks MinoLinService state or sent(). Parameter JSON
 * is decoded with org.json into string values.
 */
package com.minolin.ktunitybridge

import com.minolin.bridgetest.BridgeTest
import com.minolin.tapsdk.service.MinoLinService
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TRUnityBridgeTest : BridgeTest() {
    /**
     * last throws NoSuchElementException when no error was sent, so every check through error()
     * also proves that an error was reported.
     */
    private fun error() = JSONObject(sent().last { it.first == "MinoLinDidError" }.second)

    @Test
    fun initializeStartsTheSdkOrReportsTheError() {
        TRUnityBridge.initialize("token-1", "user-1", activity)
        assertTrue(MinoLinService.isReady)
        // A successful initialize makes the service ready and records nothing.
        assertTrue(sent().isEmpty())

        MinoLinService.reset()
        // After the reset, a whitespace-only token leaves the service not ready and reports
        // ERROR_BLANK_TOKEN with the fixed description text.
        TRUnityBridge.initialize(" ", "user-1", activity)
        assertFalse(MinoLinService.isReady)
        assertEquals(MinoLinService.ERROR_BLANK_TOKEN, error().getInt("code"))
        assertEquals("initialize needs an API token", error().getString("description"))
    }

    @Test
    fun updateCurrentUser() {
        initialized()
        TRUnityBridge.updateCurrentUser("user-2")
        assertEquals("user-2", MinoLinService.userIdentifier)
        // An empty user id reports ERROR_BLANK_USER.
        TRUnityBridge.updateCurrentUser("")
        assertEquals(MinoLinService.ERROR_BLANK_USER, error().getInt("code"))
    }

    @Test
    fun canShowContentNeedsInitialize() {
        assertFalse(TRUnityBridge.canShowContent("home-screen"))
        assertEquals(MinoLinService.ERROR_NOT_INITIALIZED, error().getInt("code"))
        initialized()
        assertTrue(TRUnityBridge.canShowContent("home-screen"))
    }

    @Test
    fun showContentReportsShownDismissedAndTheReward() {
        initialized()
        TRUnityBridge.showContent("home-screen")
        assertEquals(listOf("OnMinoLinContentShown", "OnMinoLinContentDismissed", "OnMinoLinDidReceiveRewards"), sent().map { it.first })
        assertEquals("home-screen", sent()[1].second)
        val reward = JSONArray(sent()[2].second).getJSONObject(0)
        // Each reward object names its placementTag; the dismissed message before it carries the
        // tag as well.
        assertEquals("home-screen", reward.getString("placementTag"))
        assertEquals(120.5, reward.getDouble("rewardAmount"), 0.0)
        TRUnityBridge.showContent("nowhere")
        assertEquals(MinoLinService.ERROR_UNKNOWN_PLACEMENT, error().getInt("code"))
    }

    @Test
    fun showContentWithParametersAsText() {
        initialized()
        TRUnityBridge.showContent("quick-poll", """{"source":"menu","level":3}""")
        // Parameter values are kept as text, so the number 3 becomes "3".
        assertEquals(mapOf<String, Any?>("source" to "menu", "level" to "3"), MinoLinService.customParameters)
        assertEquals(listOf("OnMinoLinContentShown", "OnMinoLinContentDismissed"), sent().map { it.first })
        // Malformed parameters throw org.json's JSONException.
        assertThrows(JSONException::class.java) { TRUnityBridge.showContent("quick-poll", "{oops") }
        UnityPlayer.messages.clear()
        TRUnityBridge.showContent("quick-poll", null)
        // Null parameters still show content, and customParameters ends up an empty map.
        assertEquals(emptyMap<String, Any?>(), MinoLinService.customParameters)
        assertEquals(listOf("OnMinoLinContentShown", "OnMinoLinContentDismissed"), sent().map { it.first })
    }
}
