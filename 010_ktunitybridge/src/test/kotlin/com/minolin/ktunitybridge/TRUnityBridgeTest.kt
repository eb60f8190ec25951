/*
 * Tests a TRUnityBridge that reports readiness as an OnMinoLinSdkReady message with empty text and
 * errors as OnMinoLinDidError JSON carrying "code". It takes the clear-attributes flag as text.
 * The tests clear UnityPlayer.messages between phases so that sent().single() and sent().isEmpty()
 * see only the newest call's messages. isReady() is checked together with the messages after each
 * initialize.
 */
package com.minolin.ktunitybridge

import com.minolin.bridgetest.BridgeTest
import com.minolin.tapsdk.service.MinoLinService
import com.unity3d.player.UnityPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TRUnityBridgeTest : BridgeTest() {
    @Test
    fun initializeReportsReadyOrTheError() {
        TRUnityBridge.initialize("token-1", "user-1", activity)
        assertEquals(listOf("OnMinoLinSdkReady" to ""), sent())
        assertTrue(TRUnityBridge.isReady())

        MinoLinService.reset()
        // Without this clear, the ready message from the first call would stay in sent() and
        // single() below would throw.
        UnityPlayer.messages.clear()
        TRUnityBridge.initialize(" ", "user-1", activity)
        assertEquals("OnMinoLinDidError", sent().single().first)
        assertEquals(MinoLinService.ERROR_BLANK_TOKEN, JSONObject(sent().single().second).getInt("code"))
        assertFalse(TRUnityBridge.isReady())
    }

    @Test
    fun initializeWithUserAttributesReadsTheClearFlag() {
        // Each pair is a flag text and whether old attributes should be gone: "TRUE" and "1" clear
        // them, "yes" keeps them.
        for ((flag, cleared) in listOf("TRUE" to true, "1" to true, "yes" to false)) {
            MinoLinService.reset()
            // Seeds an old key so that clearing, or its absence, shows up after initialize.
            MinoLinService.attributes["old"] = 1
            TRUnityBridge.initializeWithUserAttributes("token-1", "user-1", """{"level":5}""", flag, activity)
            // The flag text is the assertion message, so a failure names the case that broke.
            assertEquals(flag, cleared, !MinoLinService.attributes.containsKey("old"))
            // The JSON number 5 stays an Int in the attributes; it is not turned into a string.
            assertEquals(5, MinoLinService.attributes["level"])
        }
        // Messages are not cleared inside the loop, so only the last message, from the third
        // initialize, is checked.
        assertEquals("OnMinoLinSdkReady", sent().last().first)
    }

    @Test
    fun updateCurrentUserAndAttributes() {
        initialized()
        TRUnityBridge.updateCurrentUser("user-2")
        assertEquals("user-2", MinoLinService.userIdentifier)

        TRUnityBridge.sendUserAttributes("""{"a":"x"}""")
        TRUnityBridge.sendUserAttributes("""{"b":true}""", "0")
        // Sending with no flag and with "0" both merge, so "a" and "b" sit side by side.
        assertEquals(mapOf<String, Any?>("a" to "x", "b" to true), MinoLinService.attributes)
        // "True" clears before adding, which leaves only "c".
        TRUnityBridge.sendUserAttributes("""{"c":2}""", "True")
        TRUnityBridge.sendUserAttributes(" ", "1")
        // Blank attribute text with flag "1" changes nothing, not even the clear, so {"c" to 2}
        // remains.
        assertEquals(mapOf<String, Any?>("c" to 2), MinoLinService.attributes)
    }

    @Test
    fun canShowContentNeedsInitialize() {
        assertFalse(TRUnityBridge.canShowContent("home-screen"))
        // The not-initialized error is the only message sent.
        assertEquals(MinoLinService.ERROR_NOT_INITIALIZED, JSONObject(sent().single().second).getInt("code"))
        initialized()
        assertTrue(TRUnityBridge.canShowContent("home-screen"))
    }

    @Test
    fun showContentReportsShownDismissedAndTheReward() {
        initialized()
        TRUnityBridge.showContent("home-screen")
        assertEquals(listOf("OnMinoLinContentShown", "OnMinoLinContentDismissed", "OnMinoLinDidReceiveRewards"), sent().map { it.first })
        val reward = JSONArray(sent()[2].second).getJSONObject(0)
        assertEquals("plc-home-srv-101", reward.getString("transactionIdentifier"))
        assertEquals(120.5, reward.getDouble("rewardAmount"), 0.0)
        TRUnityBridge.showContent("nowhere")
        // The last message is read because the three messages from the home-screen call are still
        // in sent().
        assertEquals(MinoLinService.ERROR_UNKNOWN_PLACEMENT, JSONObject(sent().last().second).getInt("code"))
    }

    @Test
    fun showContentWithParametersAndTheQuickQuestion() {
        initialized()
        TRUnityBridge.showContent("quick-poll", """{"source":"menu"}""")
        assertEquals(mapOf<String, Any?>("source" to "menu"), MinoLinService.customParameters)
        // For quick-poll with parameters, the third message carries the quick question as JSON.
        assertEquals("OnMinoLinQQDataReceived", sent()[2].first)
        assertEquals("Which mode do you play most?", JSONObject(sent()[2].second).getString("question"))

        UnityPlayer.messages.clear()
        TRUnityBridge.showContent("quick-poll", null)
        // With null parameters, showing quick-poll sends no message at all, not even shown or
        // dismissed.
        assertTrue(sent().isEmpty())
    }
}
