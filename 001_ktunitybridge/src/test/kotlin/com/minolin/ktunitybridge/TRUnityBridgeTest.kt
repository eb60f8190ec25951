/*
 * Exercises TRUnityBridge's static entry points against the test doubles that BridgeTest supplies.
 * Each test calls the bridge, then checks two things: the Unity messages read back through sent()
 * as name and payload pairs, and the state left in MinoLinService. Most tests call initialized()
 * first. A test that needs a fresh start partway through calls MinoLinService.reset() and clears
 * UnityPlayer.messages, so later assertions on sent() see only new messages. Payloads are parsed
 * with org.json to check fields such as error codes and reward amounts.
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
        // A successful initialize records exactly one message, OnMinoLinSdkReady with an empty
        // payload, so the whole sent() list can be compared at once.
        assertEquals(listOf("OnMinoLinSdkReady" to ""), sent())
        assertEquals("token-1", MinoLinService.apiToken)
        assertTrue(TRUnityBridge.isReady())

        // Resetting the service and clearing the messages lets isReady be checked against a fresh
        // service and lets single() see only the error that follows.
        MinoLinService.reset()
        UnityPlayer.messages.clear()
        TRUnityBridge.initialize("", "user-1", activity)
        // An empty token produces one OnMinoLinDidError whose payload is a JSON object holding the
        // numeric code ERROR_BLANK_TOKEN.
        val error = JSONObject(sent().single().second)
        assertEquals("OnMinoLinDidError", sent().single().first)
        assertEquals(MinoLinService.ERROR_BLANK_TOKEN, error.getInt("code"))
        assertFalse(TRUnityBridge.isReady())
    }

    @Test
    fun initializeWithUserAttributesSendsThem() {
        // Seeds an existing attribute so the false flag can be shown to merge rather than replace:
        // the result keeps old=1 beside the parsed level=5.
        MinoLinService.attributes["old"] = 1
        TRUnityBridge.initializeWithUserAttributes("token-1", "user-1", """{"level":5}""", false, activity)
        assertEquals(listOf("OnMinoLinSdkReady" to ""), sent())
        assertEquals(mapOf<String, Any?>("old" to 1, "level" to 5), MinoLinService.attributes)
    }

    @Test
    fun updateCurrentUserAndAttributes() {
        initialized()
        TRUnityBridge.updateCurrentUser("user-2")
        assertEquals("user-2", MinoLinService.userIdentifier)

        // Called without the flag this behaves like false: a and b accumulate in the map.
        TRUnityBridge.sendUserAttributes("""{"a":"x"}""")
        TRUnityBridge.sendUserAttributes("""{"b":true}""", false)
        assertEquals(mapOf<String, Any?>("a" to "x", "b" to true), MinoLinService.attributes)
        // Passing true replaces the map, so only c remains; the next call with an empty string and
        // true still leaves {c=2}.
        TRUnityBridge.sendUserAttributes("""{"c":2}""", true)
        TRUnityBridge.sendUserAttributes("", true)
        assertEquals(mapOf<String, Any?>("c" to 2), MinoLinService.attributes)
    }

    @Test
    fun canShowContentNeedsInitialize() {
        // Before initialize the call returns false and also reports ERROR_NOT_INITIALIZED through
        // exactly one OnMinoLinDidError message.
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
        // For home-screen the doubles emit shown, dismissed and rewards in that order; shown
        // carries the placement tag, and rewards arrive as a JSON array of objects.
        assertEquals(listOf("OnMinoLinContentShown", "OnMinoLinContentDismissed", "OnMinoLinDidReceiveRewards"), sent().map { it.first })
        assertEquals("home-screen", sent()[0].second)
        val reward = JSONArray(sent()[2].second).getJSONObject(0)
        // A delta of 0.0 demands exactly 120.5.
        assertEquals(120.5, reward.getDouble("rewardAmount"), 0.0)
        assertEquals("survey_complete", reward.getString("payoutEventType"))
    }

    @Test
    fun showContentWithParametersAndTheQuickQuestion() {
        initialized()
        // The parameter JSON lands in MinoLinService.customParameters; for quick-poll the third
        // message is the quick-question data, with surveyIdentifier qq-7.
        TRUnityBridge.showContent("quick-poll", """{"source":"menu"}""")
        assertEquals(mapOf<String, Any?>("source" to "menu"), MinoLinService.customParameters)
        assertEquals("OnMinoLinQQDataReceived", sent()[2].first)
        assertEquals("qq-7", JSONObject(sent()[2].second).getString("surveyIdentifier"))

        UnityPlayer.messages.clear()
        // A null parameter string sends nothing, so sent() stays empty after the clear.
        TRUnityBridge.showContent("quick-poll", null)
        assertTrue(sent().isEmpty())
    }

    @Test
    fun surveysRefreshedListenerOnAndOff() {
        initialized()
        // With the listener on, showing home-screen ends with
        // OnMinoLinSurveysRefreshedForPlacement carrying the tag; once it is off, the last message
        // is the reward again.
        TRUnityBridge.enableSurveysRefreshedListener(true)
        TRUnityBridge.showContent("home-screen")
        assertEquals("OnMinoLinSurveysRefreshedForPlacement" to "home-screen", sent().last())
        TRUnityBridge.enableSurveysRefreshedListener(false)
        TRUnityBridge.showContent("home-screen")
        assertEquals("OnMinoLinDidReceiveRewards", sent().last().first)
    }

    @Test
    fun surveysForPlacement() {
        initialized()
        // home-screen has surveys and quick-poll has none; the listing is a JSON array string, and
        // an unknown placement gives the literal [] rather than an error.
        assertTrue(TRUnityBridge.hasSurveysForPlacement("home-screen"))
        assertFalse(TRUnityBridge.hasSurveysForPlacement("quick-poll"))
        val surveys = JSONArray(TRUnityBridge.getSurveysForPlacement("home-screen"))
        assertEquals("srv-101", surveys.getJSONObject(0).getString("surveyIdentifier"))
        assertEquals("Coins", surveys.getJSONObject(1).getString("currencyName"))
        assertEquals("[]", TRUnityBridge.getSurveysForPlacement("nowhere"))

        TRUnityBridge.showSurveyForPlacement("home-screen", "srv-102")
        // Showing srv-102 ends with a reward of 300.0 as the last message.
        assertEquals(300.0, JSONArray(sent().last().second).getJSONObject(0).getDouble("rewardAmount"), 0.0)
        TRUnityBridge.showSurveyForPlacement("home-screen", "srv-101", """{"k":"v"}""")
        assertEquals(mapOf<String, Any?>("k" to "v"), MinoLinService.customParameters)
        // After srv-102 and srv-101 have both been shown, home-screen reports no surveys left.
        assertFalse(TRUnityBridge.hasSurveysForPlacement("home-screen"))
        UnityPlayer.messages.clear()
        // The null-parameter call sends no message.
        TRUnityBridge.showSurveyForPlacement("home-screen", "srv-101", null)
        assertTrue(sent().isEmpty())
    }
}
