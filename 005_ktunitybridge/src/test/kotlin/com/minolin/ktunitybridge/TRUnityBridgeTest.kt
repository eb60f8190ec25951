/*
 * Tests the TRUnityBridge surface used from Unity: initialization, user data, content display,
 * boosts, per-callback switches, survey listings and placement details. Each test calls the
 * bridge, then checks the messages from sent() or the state in MinoLinService. Error payloads
 * carry errorCode and errorDescription. The rewards, surveys-refreshed and quick-question
 * callbacks are enabled one by one through setCallbackEnabled; with none enabled, showContent on
 * home-screen records only shown and dismissed.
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
    /**
     * Callback names toggled in bulk below; OnMinoLinSurveysRefreshed governs messages named
     * OnMinoLinSurveysRefreshedForPlacement.
     */
    private val callbacks = listOf("OnMinoLinDidReceiveRewards", "OnMinoLinQQDataReceived", "OnMinoLinSurveysRefreshed")

    @Test
    fun initializeReportsReadyOrTheError() {
        // isReady is false until initialize succeeds, which records only OnMinoLinSdkReady with an
        // empty payload.
        assertFalse(TRUnityBridge.isReady())
        TRUnityBridge.initialize("token-1", "user-1", activity)
        assertEquals(listOf("OnMinoLinSdkReady" to ""), sent())
        assertEquals("user-1", MinoLinService.userIdentifier)
        assertTrue(TRUnityBridge.isReady())
    }

    @Test
    fun initializeWithUserAttributes() {
        // Each pass resets the service and seeds old=1, then initializes with clear set to true.
        // Valid JSON swaps old for level; blank or malformed JSON keeps old. The JSON string is
        // the failure message.
        for ((json, expected) in listOf("""{"level":5}""" to mapOf("level" to 5), " " to mapOf("old" to 1), "{oops" to mapOf("old" to 1))) {
            MinoLinService.reset()
            MinoLinService.attributes["old"] = 1
            TRUnityBridge.initializeWithUserAttributes("token-1", "user-1", json, true, activity)
            assertEquals(json, expected, MinoLinService.attributes)
        }
        assertEquals("OnMinoLinSdkReady", sent().last().first)
    }

    @Test
    fun updateCurrentUserAndAttributes() {
        initialized()
        TRUnityBridge.updateCurrentUser("user-2")
        assertEquals("user-2", MinoLinService.userIdentifier)
        TRUnityBridge.sendUserAttributes("""{"a":"x"}""")
        TRUnityBridge.sendUserAttributes("""{"b":true}""", false)
        assertEquals(mapOf<String, Any?>("a" to "x", "b" to true), MinoLinService.attributes)
        // true replaces the map with {c=2}, and the empty string that follows leaves it unchanged.
        TRUnityBridge.sendUserAttributes("""{"c":2}""", true)
        TRUnityBridge.sendUserAttributes("", true)
        assertEquals(mapOf<String, Any?>("c" to 2), MinoLinService.attributes)
    }

    @Test
    fun canShowContentNeedsInitialize() {
        assertFalse(TRUnityBridge.canShowContent("home-screen"))
        val error = JSONObject(sent().single().second)
        assertEquals("OnMinoLinDidError", sent().single().first)
        // The error payload carries errorCode and has no message key.
        assertEquals(MinoLinService.ERROR_NOT_INITIALIZED, error.getInt("errorCode"))
        assertFalse(error.has("message"))
        initialized()
        assertTrue(TRUnityBridge.canShowContent("home-screen"))
    }

    @Test
    fun showContentWithAndWithoutParameters() {
        initialized()
        TRUnityBridge.showContent("home-screen")
        // Each of the two messages carries the placement tag as its payload.
        assertEquals(listOf("OnMinoLinContentShown" to "home-screen", "OnMinoLinContentDismissed" to "home-screen"), sent())
        TRUnityBridge.showContent("quick-poll", """{"source":"menu"}""")
        assertEquals(mapOf<String, Any?>("source" to "menu"), MinoLinService.customParameters)
        UnityPlayer.messages.clear()
        TRUnityBridge.showContent("quick-poll", null)
        assertTrue(sent().isEmpty())
    }

    @Test
    fun grantBoost() {
        initialized()
        TRUnityBridge.grantBoost("double-coins")
        // single requires exactly one boost response; success means the tag comes back with no
        // error key and is added to grantedBoosts.
        val granted = JSONObject(sent().single { it.first == "OnMinoLinGrantBoostResponseReceived" }.second)
        assertEquals("double-coins", granted.getString("boostTag"))
        assertFalse(granted.has("error"))
        assertEquals(listOf("double-coins"), MinoLinService.grantedBoosts)

        // A refused tag still gets a response naming it, plus an error object with
        // ERROR_BOOST_REFUSED and a description.
        TRUnityBridge.grantBoost("triple-coins")
        val refused = JSONObject(sent().last().second)
        assertEquals("triple-coins", refused.getString("boostTag"))
        assertEquals(MinoLinService.ERROR_BOOST_REFUSED, refused.getJSONObject("error").getInt("errorCode"))
        assertTrue(refused.getJSONObject("error").has("errorDescription"))
    }

    @Test
    fun setCallbackEnabledTurnsEachCallbackOnAndOff() {
        initialized()
        callbacks.forEach { TRUnityBridge.setCallbackEnabled(it, true) }
        TRUnityBridge.showContent("home-screen")
        TRUnityBridge.showContent("quick-poll")
        // Message order with everything on: 0 shown, 1 dismissed, 2 rewards, 3 surveys refreshed
        // for home-screen, 4 shown, 5 dismissed, 6 quick-question data; filtering out the
        // OnMinoLinContent names leaves three.
        assertEquals(
            listOf("OnMinoLinDidReceiveRewards", "OnMinoLinSurveysRefreshedForPlacement", "OnMinoLinQQDataReceived"),
            sent().map { it.first }.filter { !it.startsWith("OnMinoLinContent") }
        )
        val reward = JSONArray(sent()[2].second).getJSONObject(0)
        // Comparing get with Int 120 requires an integer amount; the event key is payoutEvent.
        assertEquals(120, reward.get("rewardAmount"))
        assertEquals("survey_complete", reward.getString("payoutEvent"))
        assertEquals("home-screen", sent()[3].second)
        assertEquals("qq-7", JSONObject(sent()[6].second).getString("surveyIdentifier"))

        UnityPlayer.messages.clear()
        callbacks.forEach { TRUnityBridge.setCallbackEnabled(it, false) }
        TRUnityBridge.showContent("home-screen")
        TRUnityBridge.showContent("quick-poll")
        // With callbacks off, only the four shown and dismissed messages remain.
        assertEquals(4, sent().size)
    }

    @Test
    fun surveysForPlacement() {
        initialized()
        assertTrue(TRUnityBridge.hasSurveysForPlacement("home-screen"))
        val surveys = JSONArray(TRUnityBridge.getSurveysForPlacement("home-screen"))
        assertEquals("srv-101", surveys.getJSONObject(0).getString("surveyIdentifier"))
        // Survey objects carry no category key but do carry the isHotTile and isSale booleans.
        assertFalse(surveys.getJSONObject(0).has("category"))
        assertFalse(surveys.getJSONObject(0).getBoolean("isHotTile"))
        assertFalse(surveys.getJSONObject(1).getBoolean("isSale"))
        assertTrue(surveys.getJSONObject(1).getBoolean("isHotTile"))
        assertEquals("[]", TRUnityBridge.getSurveysForPlacement("nowhere"))

        TRUnityBridge.showSurveyForPlacement("home-screen", "srv-102")
        TRUnityBridge.showSurveyForPlacement("home-screen", "srv-101", """{"k":"v"}""")
        assertEquals(mapOf<String, Any?>("k" to "v"), MinoLinService.customParameters)
        // Once srv-102 and srv-101 have been shown, home-screen has no surveys; a null-parameter
        // show then records nothing.
        assertFalse(TRUnityBridge.hasSurveysForPlacement("home-screen"))
        UnityPlayer.messages.clear()
        TRUnityBridge.showSurveyForPlacement("home-screen", "srv-101", null)
        assertTrue(sent().isEmpty())
    }

    @Test
    fun placementDetails() {
        initialized()
        // The !! fails on null; an unknown placement returns an empty string instead.
        val details = JSONObject(TRUnityBridge.getPlacementDetails("home-screen")!!)
        assertEquals("Home Screen", details.getString("name"))
        assertEquals(2.0, details.getDouble("saleMultiplier"), 0.0)
        // The details include a saleTag alongside saleMultiplier but no bonusBarProgress key.
        assertEquals("double-week", details.getString("saleTag"))
        assertFalse(details.has("bonusBarProgress"))
        assertEquals("", TRUnityBridge.getPlacementDetails("nowhere"))
    }
}
