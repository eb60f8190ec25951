/*
 * Checks how TRUnityBridge handles string input from Unity. The clear flag arrives as text, and
 * attribute or parameter JSON is decoded so that numbers come back as Double. Each test drives the
 * bridge, then reads the recorded messages through sent() and the state through MinoLinService.
 * Malformed JSON is checked both for the error it reports and for the state it leaves behind.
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TRUnityBridgeTest : BridgeTest() {
    @Test
    fun initializeReportsReadyOrTheError() {
        TRUnityBridge.initialize("token-1", "user-1", activity)
        assertEquals(listOf("OnMinoLinSdkReady" to ""), sent())
        assertEquals("token-1", MinoLinService.apiToken)

        // Only the messages are cleared, so the second initialize runs against a service already
        // set up with token-1, and single() sees just the new error.
        UnityPlayer.messages.clear()
        TRUnityBridge.initialize("", "user-1", activity)
        assertEquals("OnMinoLinDidError", sent().single().first)
        assertEquals(MinoLinService.ERROR_BLANK_TOKEN, JSONObject(sent().single().second).getInt("code"))
    }

    @Test
    fun initializeWithUserAttributesReadsTheClearFlag() {
        // Each case pairs a flag string with whether old is wiped: True, 1 and true clear it,
        // while TRUE and yes merge. The flag doubles as the assertion message, so a failure names
        // its case.
        for ((flag, cleared) in listOf("True" to true, "1" to true, "true" to true, "TRUE" to false, "yes" to false)) {
            // Resetting and reseeding old=1 on every pass keeps the cases independent of one
            // another.
            MinoLinService.reset()
            MinoLinService.attributes["old"] = 1
            TRUnityBridge.initializeWithUserAttributes("token-1", "user-1", """{"level":5}""", flag, activity)
            assertEquals(flag, cleared, !MinoLinService.attributes.containsKey("old"))
            // level comes back as 5.0 because numbers in the attribute JSON are read as Double.
            assertEquals(5.0, MinoLinService.attributes["level"])
        }
        // Messages accumulate across the loop, so only the last one is checked.
        assertEquals("OnMinoLinSdkReady", sent().last().first)
    }

    @Test
    fun initializeWithMalformedAttributesReportsTheError() {
        // Malformed attributes stop the whole initialize: the service does not become ready, the
        // token stays null, and exactly one OnMinoLinDidError is sent.
        TRUnityBridge.initializeWithUserAttributes("token-1", "user-1", "{oops", "true", activity)
        assertFalse(MinoLinService.isReady)
        assertNull(MinoLinService.apiToken)
        assertEquals("OnMinoLinDidError", sent().single().first)
    }

    @Test
    fun updateCurrentUserAndAttributes() {
        initialized()
        TRUnityBridge.updateCurrentUser("user-2")
        assertEquals("user-2", MinoLinService.userIdentifier)
        // Here no and 0 merge, so a and b accumulate, with b stored as 2.0.
        TRUnityBridge.sendUserAttributes("""{"a":"x"}""", "no")
        TRUnityBridge.sendUserAttributes("""{"b":2}""", "0")
        assertEquals(mapOf<String, Any?>("a" to "x", "b" to 2.0), MinoLinService.attributes)
        // TRUE with valid JSON replaces the map.
        TRUnityBridge.sendUserAttributes("""{"c":true}""", "TRUE")
        assertEquals(mapOf<String, Any?>("c" to true), MinoLinService.attributes)
        // Malformed JSON with 1 leaves the map unchanged, even though 1 clears when the JSON is
        // valid.
        TRUnityBridge.sendUserAttributes("{oops", "1")
        assertEquals(mapOf<String, Any?>("c" to true), MinoLinService.attributes)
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
        val reward = JSONArray(sent()[2].second).getJSONObject(0)
        // substringAfter returns the whole string when the plc-home- prefix is missing, so this
        // passes only when the identifier is that prefix followed by srv-101.
        assertEquals("srv-101", reward.getString("transactionIdentifier").substringAfter("plc-home-"))
        assertEquals(120.5, reward.getDouble("rewardAmount"), 0.0)
        // An unknown placement reports ERROR_UNKNOWN_PLACEMENT as the last message.
        TRUnityBridge.showContent("nowhere")
        assertEquals("OnMinoLinDidError", sent().last().first)
        assertEquals(MinoLinService.ERROR_UNKNOWN_PLACEMENT, JSONObject(sent().last().second).getInt("code"))
    }

    @Test
    fun showContentWithParametersAndTheQuickQuestion() {
        initialized()
        TRUnityBridge.showContent("quick-poll", """{"source":"menu","level":3}""")
        // The parameter 3 is stored as 3.0 after Gson decoding.
        assertEquals(mapOf<String, Any?>("source" to "menu", "level" to 3.0), MinoLinService.customParameters)
        assertEquals("OnMinoLinQQDataReceived", sent()[2].first)
        assertEquals("qq-7", JSONObject(sent()[2].second).getString("surveyIdentifier"))

        UnityPlayer.messages.clear()
        TRUnityBridge.showContent("quick-poll", null)
        // Malformed parameters throw JsonSyntaxException out of showContent instead of being
        // reported; neither this call nor the null call records a message.
        assertThrows(JsonSyntaxException::class.java) { TRUnityBridge.showContent("quick-poll", "{oops") }
        assertTrue(sent().isEmpty())
    }
}
