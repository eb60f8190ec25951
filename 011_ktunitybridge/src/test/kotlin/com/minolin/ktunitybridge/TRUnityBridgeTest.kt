/*
 * Tests a TRUnityBridge that takes the clear-attributes flag as a Boolean and reports errors as
 * JSON with "errorCode" and "errorDescription". It can switch each callback message on or off by
 * name and can list and show surveys for a placement. Each test drives the bridge, then checks
 * MinoLinService's state and the (name, text) pairs from sent(). UnityPlayer.messages is cleared
 * between phases so later checks see only the newest call's messages.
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
        assertEquals("user-1", MinoLinService.userIdentifier)
        assertTrue(TRUnityBridge.isReady())

        MinoLinService.reset()
        UnityPlayer.messages.clear()
        TRUnityBridge.initialize(" ", "user-1", activity)
        // single with a predicate fails if there is not exactly one error message.
        val error = JSONObject(sent().single { it.first == "OnMinoLinDidError" }.second)
        assertEquals(MinoLinService.ERROR_BLANK_TOKEN, error.getInt("errorCode"))
        // Only the presence of errorDescription is checked, not its text.
        assertTrue(error.has("errorDescription"))
        assertFalse(TRUnityBridge.isReady())
    }

    @Test
    fun initializeWithUserAttributesSendsThem() {
        // The test seeds "old" with no reset first, so it relies on starting from an empty
        // attribute map.
        MinoLinService.attributes["old"] = 1
        TRUnityBridge.initializeWithUserAttributes("token-1", "user-1", """{"level":5}""", true, activity)
        assertEquals(listOf("OnMinoLinSdkReady" to ""), sent())
        // The clear flag true removes "old", leaving only level 5 as an Int.
        assertEquals(mapOf<String, Any?>("level" to 5), MinoLinService.attributes)
    }

    @Test
    fun updateCurrentUserAndAttributes() {
        initialized()
        TRUnityBridge.updateCurrentUser("user-2")
        assertEquals("user-2", MinoLinService.userIdentifier)

        TRUnityBridge.sendUserAttributes("""{"a":"x"}""")
        TRUnityBridge.sendUserAttributes("""{"b":true}""", false)
        // No flag and false both merge into the existing attributes.
        assertEquals(mapOf<String, Any?>("a" to "x", "b" to true), MinoLinService.attributes)
        TRUnityBridge.sendUserAttributes("""{"c":2}""", true)
        // true clears first, so {a, b} becomes {c}.
        assertEquals(mapOf<String, Any?>("c" to 2), MinoLinService.attributes)
        TRUnityBridge.sendUserAttributes(" ", true)
        // Blank text with true is ignored entirely, and the map stays {"c" to 2}.
        assertEquals(mapOf<String, Any?>("c" to 2), MinoLinService.attributes)
    }

    @Test
    fun canShowContentNeedsInitializeAndAKnownPlacement() {
        assertFalse(TRUnityBridge.canShowContent("home-screen"))
        val error = JSONObject(sent().single().second)
        assertEquals(MinoLinService.ERROR_NOT_INITIALIZED, error.getInt("errorCode"))

        initialized()
        assertTrue(TRUnityBridge.canShowContent("home-screen"))
        assertFalse(TRUnityBridge.canShowContent("nowhere"))
        // single() passes here only if the NOT_INITIALIZED error from above no longer counts, so
        // this relies on initialized() leaving no earlier messages in sent(). An unknown placement
        // both returns false and sends ERROR_UNKNOWN_PLACEMENT.
        assertEquals(MinoLinService.ERROR_UNKNOWN_PLACEMENT, JSONObject(sent().single().second).getInt("errorCode"))
    }

    @Test
    fun showContentReportsShownDismissedAndTheReward() {
        initialized()
        TRUnityBridge.showContent("home-screen")
        assertEquals(listOf("OnMinoLinContentShown", "OnMinoLinContentDismissed", "OnMinoLinDidReceiveRewards"), sent().map { it.first })
        val reward = JSONArray(sent()[2].second).getJSONObject(0)
        // get() keeps the JSON type, so the amount must be the Int 120; a Double 120.0 would not
        // equal it.
        assertEquals(120, reward.get("rewardAmount"))
        assertEquals("survey_complete", reward.getString("payoutEvent"))
        assertEquals("plc-home", reward.getString("placementIdentifier"))
        assertEquals("home-screen", reward.getString("placementTag"))
    }

    @Test
    fun showContentWithParameters() {
        initialized()
        TRUnityBridge.showContent("quick-poll", """{"source":"menu"}""")
        assertEquals(mapOf<String, Any?>("source" to "menu"), MinoLinService.customParameters)
        assertEquals("OnMinoLinQQDataReceived", sent()[2].first)
        // The quick-question message carries the survey identifier qq-7.
        assertEquals("qq-7", JSONObject(sent()[2].second).getString("surveyIdentifier"))

        UnityPlayer.messages.clear()
        TRUnityBridge.showContent("quick-poll", null)
        assertTrue(sent().isEmpty())
    }

    @Test
    fun setCallbackEnabledTurnsEachCallbackOnAndOff() {
        initialized()
        for (name in listOf("OnMinoLinDidReceiveRewards", "OnMinoLinQQDataReceived", "OnMinoLinSurveysRefreshed")) {
            // Turns off the reward, quick-question and surveys-refreshed messages.
            TRUnityBridge.setCallbackEnabled(name, false)
        }
        TRUnityBridge.showContent("home-screen")
        TRUnityBridge.showContent("quick-poll")
        // With those off, each of the two calls sends only shown and dismissed: 2 + 2 = 4
        // messages.
        assertEquals(4, sent().size)

        UnityPlayer.messages.clear()
        for (name in listOf("OnMinoLinDidReceiveRewards", "OnMinoLinQQDataReceived", "OnMinoLinSurveysRefreshed")) {
            // Switched on again by the same names; the refreshed message then arrives as
            // OnMinoLinSurveysRefreshedForPlacement.
            TRUnityBridge.setCallbackEnabled(name, true)
        }
        TRUnityBridge.showContent("home-screen")
        TRUnityBridge.showContent("quick-poll")
        // The filter drops the shown and dismissed messages, leaving rewards and surveys-refreshed
        // from home-screen, then the quick question from quick-poll.
        assertEquals(
            listOf("OnMinoLinDidReceiveRewards", "OnMinoLinSurveysRefreshedForPlacement", "OnMinoLinQQDataReceived"),
            sent().map { it.first }.filter { !it.startsWith("OnMinoLinContent") }
        )
        // The fourth message after re-enabling, from the home-screen call, carries the bare
        // placement tag as its text.
        assertEquals("home-screen", sent()[3].second)
    }

    @Test
    fun surveysForPlacement() {
        initialized()
        assertTrue(TRUnityBridge.hasSurveysForPlacement("home-screen"))
        // quick-poll has content to show but no surveys.
        assertFalse(TRUnityBridge.hasSurveysForPlacement("quick-poll"))
        // getSurveysForPlacement returns JSON array text; the second survey is 12 minutes long.
        val surveys = JSONArray(TRUnityBridge.getSurveysForPlacement("home-screen"))
        assertEquals("srv-101", surveys.getJSONObject(0).getString("surveyIdentifier"))
        assertEquals(12, surveys.getJSONObject(1).getInt("lengthInMinutes"))
        // An unknown placement gives the text "[]" rather than null or an error message.
        assertEquals("[]", TRUnityBridge.getSurveysForPlacement("nowhere"))

        TRUnityBridge.showSurveyForPlacement("home-screen", "srv-102")
        TRUnityBridge.showSurveyForPlacement("home-screen", "srv-101", """{"k":"v"}""")
        assertEquals(mapOf<String, Any?>("k" to "v"), MinoLinService.customParameters)
        // Once srv-102 and srv-101 have been shown, home-screen has no surveys left.
        assertFalse(TRUnityBridge.hasSurveysForPlacement("home-screen"))
        UnityPlayer.messages.clear()
        TRUnityBridge.showSurveyForPlacement("home-screen", "srv-101", null)
        // Showing srv-101 again on the now-empty placement sends no message.
        assertTrue(sent().isEmpty())
    }
}
