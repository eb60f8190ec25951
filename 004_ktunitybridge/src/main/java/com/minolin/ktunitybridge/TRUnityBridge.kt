/*
 * Connects a Unity game to the MinoLin SDK in two directions. Static entry points take plain
 * strings from Unity, parse any JSON map arguments with fromJson into HashMaps, and pass them to
 * MinoLin. SDK callbacks come back through private on* handlers, which send a string to the Unity
 * GameObject "MinoLinSDK" with UnitySendMessage, mostly as JSON built with org.json. Errors from
 * every SDK call go through onMinoLinDidError, so Unity gets one error message shape.
 * Quick-question, surveys-refreshed and reward callbacks are registered only through
 * setCallbackEnabled, while the others are wired on each call.
 */
package com.minolin.ktunitybridge

import android.app.Activity
import android.util.Log
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRBonusBarProgress
import com.minolin.tapsdk.models.TRBonusTier
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.models.TRPlacementDetails
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurvey
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no instance state: all members live in the companion, so callers never construct it.
 */
class TRUnityBridge {

    companion object {
        /**
         * Tag shared by every log call in the bridge, so one logcat filter shows all bridge
         * output.
         */
        private const val LOG_TAG = "TRLog_KtBridge"

        @JvmStatic
        fun initialize(apiToken: String, userIdentifier: String, activity: Activity) {
            // Unity learns the result only by message: an error arrives as OnMinoLinDidError and
            // readiness as OnMinoLinSdkReady, with nothing returned here.
            MinoLin.initialize(apiToken, userIdentifier, activity, null, { tapError: TRError ->
                this@Companion.onMinoLinDidError(tapError)
            }, {
                this@Companion.onMinoLinSdkReady()
            }, null)
        }

        @JvmStatic
        fun initializeWithUserAttributes(
            apiToken: String,
            userIdentifier: String,
            userAttributes: String,
            clearPreviousAttributes: Boolean,
            activity: Activity
        ) {
            // If userAttributes is null, blank or malformed, fromJson returns null and the options
            // carry no attributes.
            val initOptions = TapInitOptions(
                fromJson(userAttributes),
                clearPreviousAttributes
            )

            // Same wiring as initialize, but the built options are passed as one extra trailing
            // argument.
            MinoLin.initialize(apiToken, userIdentifier, activity, null, { error: TRError ->
                this@Companion.onMinoLinDidError(error)
            }, {
                this@Companion.onMinoLinSdkReady()
            }, null, initOptions)
        }

        @JvmStatic
        fun updateCurrentUser(userIdentifier: String) {
            MinoLin.setUserIdentifier(userIdentifier)
        }

        @JvmStatic
        fun sendUserAttributes(userAttributes: String) {
            // A null map comes from null, blank or malformed input, and nothing is sent.
            val userAttributeMap: HashMap<String, Any>? = fromJson(userAttributes)
            if (userAttributeMap != null) {
                // Passes false, so this overload acts like the two-argument overload called with
                // clearPreviousAttributes = false.
                MinoLin.sendUserAttributes(
                    userAttributeMap,
                    false
                ) { error: TRError -> this@Companion.onMinoLinDidError(error) }
            }

            // Logs even when nothing was sent, and then prints null for the map.
            Log.d(LOG_TAG, "userAttributes: $userAttributeMap")
        }

        @JvmStatic
        fun sendUserAttributes(userAttributes: String, clearPreviousAttributes: Boolean) {
            val userAttributeMap: HashMap<String, Any>? = fromJson(userAttributes)
            if (userAttributeMap != null) {
                MinoLin.sendUserAttributes(
                    userAttributeMap,
                    clearPreviousAttributes
                ) { error: TRError -> this@Companion.onMinoLinDidError(error) }
            }

            Log.d(LOG_TAG, "userAttributes: $userAttributeMap")
        }

        @JvmStatic
        fun canShowContent(placementTag: String): Boolean {
            // The Boolean comes straight from the SDK. Any error the SDK reports through the
            // lambda goes to Unity as OnMinoLinDidError, apart from the return value.
            return MinoLin.canShowContentForPlacement(placementTag, { error: TRError ->
                this@Companion.onMinoLinDidError(error)
            })
        }

        @JvmStatic
        fun showContent(placementTag: String) {
            // The SDK's dismissal callback maps to onMinoLinDidDismiss, which Unity receives under
            // the name OnMinoLinContentDismissed.
            MinoLin.showContentForPlacement(
                placementTag,
                object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) {
                        this@Companion.onMinoLinContentShown(placementTag)
                    }

                    override fun onMinoLinContentDismissed(placementTag: String) {
                        this@Companion.onMinoLinDidDismiss(placementTag)
                    }
                }
            ) { error: TRError -> this@Companion.onMinoLinDidError(error) }
        }

        @JvmStatic
        fun showContent(placementTag: String, jsonCustomParameters: String?) {
            // A null string stops the show entirely, unlike a blank or malformed string, which
            // still shows the content with a null parameter map.
            if (jsonCustomParameters == null) {
                Log.e(LOG_TAG, "jsonCustomParameters is null")
                return
            }

            val customParameters: HashMap<String, Any>? = fromJson(jsonCustomParameters)
            Log.d(LOG_TAG, "ShowContentWithParams: $customParameters")

            MinoLin.showContentForPlacement(
                placementTag,
                object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) {
                        this@Companion.onMinoLinContentShown(placementTag)
                    }

                    override fun onMinoLinContentDismissed(placementTag: String) {
                        this@Companion.onMinoLinDidDismiss(placementTag)
                    }
                },
                customParameters
            ) { error: TRError -> this@Companion.onMinoLinDidError(error) }
        }

        /**
         * Because the property name starts with "is", the static getter Java callers see is
         * isReady(), and it asks the SDK each time.
         */
        @JvmStatic
        val isReady: Boolean
            get() = MinoLin.isReady()

        @JvmStatic
        fun grantBoost(tag: String) {
            // Each response is forwarded, whether or not it carries an error, so Unity must
            // inspect the payload's error field.
            MinoLin.grantBoost(tag) { grantBoostResponse ->
                this@Companion.onGrantBoostResponse(grantBoostResponse)
            }
        }

        private fun onGrantBoostResponse(grantBoostResponse: TRGrantBoostResponse) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinGrantBoostResponseReceived",
                jsonStringFromGrantBoostResponse(grantBoostResponse)
            )
        }

        private fun onQuickQuestionDataReceived(qq: QQPayload) {
            // Uses kotlinx serialization rather than org.json, so the field names Unity sees come
            // from QQPayload's own serialized form.
            val qqPayloadString: String = Json.encodeToString(qq)
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinQQDataReceived",
                qqPayloadString
            )
        }

        private fun onMinoLinContentShown(placementTag: String) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinContentShown",
                placementTag
            )
        }

        private fun onMinoLinDidDismiss(placementTag: String) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinContentDismissed",
                placementTag
            )
        }

        private fun onMinoLinDidError(tapError: TRError) {
            // Sends the errorFrom shape, the same object that appears nested under "error" in
            // bonus-bar and grant-boost payloads.
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinDidError",
                errorFrom(tapError).toString()
            )
        }

        private fun onMinoLinDidReceiveRewards(rewards: List<TRReward>) {
            // Built before sending so the same string is sent and logged.
            val rewardsJson = jsonArrayFromRewards(rewards)
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinDidReceiveRewards",
                rewardsJson
            )

            Log.d(LOG_TAG, "onMinoLinDidReceiveRewards: $rewardsJson")
        }

        private fun onMinoLinSdkReady() {
            // Carries no payload: the call of OnMinoLinSdkReady is itself the signal.
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinSdkReady", "")
        }

        private fun onMinoLinSurveysRefreshedForPlacement(placementTag: String) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinSurveysRefreshedForPlacement",
                placementTag
            )
        }

        @JvmStatic
        fun setCallbackEnabled(callbackName: String, enable: Boolean) {
            // The key is the toggle name, not always the message name.
            // "OnMinoLinSurveysRefreshed" enables messages sent as
            // "OnMinoLinSurveysRefreshedForPlacement". Unknown names are ignored silently.
            // Enabling replaces any earlier callback, and disabling passes null to unregister.
            when (callbackName) {
                "OnMinoLinQQDataReceived" -> {
                    if (enable) {
                        // Only one quick-question callback is set at a time, so calling enable
                        // twice still gives one delivery path.
                        MinoLin.setQuickQuestionCallback { qqPayload: QQPayload ->
                            onQuickQuestionDataReceived(qqPayload)
                        }
                    } else {
                        MinoLin.setQuickQuestionCallback(null)
                    }
                }

                "OnMinoLinSurveysRefreshed" -> {
                    if (enable) {
                        // The interface method's placement tag is passed through unchanged as the
                        // Unity message string.
                        MinoLin.setSurveysRefreshedListener(object : TRSurveysRefreshedListener {
                            override fun onSurveysRefreshedForPlacement(placementTag: String) {
                                onMinoLinSurveysRefreshedForPlacement(placementTag)
                            }
                        })
                    } else {
                        MinoLin.setSurveysRefreshedListener(null)
                    }
                }

                "OnMinoLinDidReceiveRewards" -> {
                    if (enable) {
                        // Rewards are sent as a JSON array string built by jsonArrayFromRewards,
                        // one element per reward.
                        MinoLin.setRewardCallback { rewards: List<TRReward> ->
                            onMinoLinDidReceiveRewards(rewards)
                        }
                    } else {
                        MinoLin.setRewardCallback(null)
                    }
                }
            }
        }

        @JvmStatic
        fun hasSurveysForPlacement(placementTag: String): Boolean {
            return MinoLin.hasSurveysForPlacement(placementTag, { error: TRError ->
                this@Companion.onMinoLinDidError(error)
            })
        }

        @JvmStatic
        fun getSurveysForPlacement(placementTag: String): String {
            // The SDK may return null, and any error goes to Unity as a message instead of being
            // thrown here.
            val surveys: List<TRSurvey>? = MinoLin.getSurveysForPlacement(
                placementTag,
                { tapError: TRError -> this@Companion.onMinoLinDidError(tapError) })

            // A null list turns into "[]", so Unity always gets a parseable array.
            return jsonArrayFromSurveys(surveys)
        }

        @JvmStatic
        fun showSurveyForPlacement(
            placementTag: String,
            surveyId: String,
            jsonCustomParameters: String?
        ) {
            // Same null rule as showContent: a null string aborts, while blank or malformed JSON
            // shows the survey without parameters.
            if (jsonCustomParameters == null) {
                Log.e(LOG_TAG, "jsonCustomParameters is null")
                return
            }

            val customParameters: HashMap<String, Any>? = fromJson(jsonCustomParameters)
            Log.d(LOG_TAG, "showSurveyForPlacement: $customParameters")

            MinoLin.showSurveyForPlacement(
                placementTag,
                surveyId,
                customParameters,
                object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) {
                        this@Companion.onMinoLinContentShown(placementTag)
                    }

                    override fun onMinoLinContentDismissed(placementTag: String) {
                        this@Companion.onMinoLinDidDismiss(placementTag)
                    }
                }
            ) { tapError: TRError -> this@Companion.onMinoLinDidError(tapError) }
        }

        @JvmStatic
        fun showSurveyForPlacement(placementTag: String, surveyId: String) {
            // Passes null for the parameter map, matching what the three-argument overload sends
            // when its JSON is blank or malformed.
            MinoLin.showSurveyForPlacement(
                placementTag,
                surveyId,
                null,
                object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) {
                        this@Companion.onMinoLinContentShown(placementTag)
                    }

                    override fun onMinoLinContentDismissed(placementTag: String) {
                        this@Companion.onMinoLinDidDismiss(placementTag)
                    }
                }
            ) { tapError: TRError -> this@Companion.onMinoLinDidError(tapError) }
        }

        @JvmStatic
        fun getPlacementDetails(placementTag: String): String? {
            // A null result from the SDK becomes an empty string in placementDetailsFrom, not
            // null.
            val placementDetails = MinoLin.getPlacementDetails(placementTag)
            return placementDetailsFrom(placementDetails)
        }

        /**
         * Returns null for null or blank input. A parse failure is logged and returns null too.
         * Values keep their org.json types: nested objects stay JSONObject or
         * JSONArray, and JSON null becomes JSONObject.NULL.
         */
        internal fun fromJson(jsonString: String?): HashMap<String, Any>? {
            // Checked before parsing so an empty string is neither logged nor treated as an error.
            if (jsonString.isNullOrBlank()) return null

            val resultHashMap = HashMap<String, Any>()
            // JSONObject throws on input that is not a JSON object, for example "[1,2]", which
            // lands in the catch below.
            try {
                val jsonObject = JSONObject(jsonString)

                val keys = jsonObject.keys()

                while (keys.hasNext()) {
                    val key = keys.next()
                    // Only top-level keys are copied, so for {"a":{"b":1}} the map holds one
                    // entry, "a", mapped to a JSONObject.
                    resultHashMap[key] = jsonObject[key]
                }
            } catch (e: Exception) {
                // A partial map is dropped on failure: callers see either the whole object or
                // null.
                Log.e(LOG_TAG, "fromJson failed", e)
                return null
            }
            return resultHashMap
        }

        internal fun jsonArrayFromRewards(rewards: List<TRReward>): String {
            val jsonArray = JSONArray()
            rewards.forEach { reward ->
                try {
                    val rewardObject = JSONObject().apply {
                        put("transactionIdentifier", reward.transactionIdentifier)
                        put("placementIdentifier", reward.placementIdentifier)
                        put("currencyName", reward.currencyName)
                        // toInt drops any fractional part, so 2.9 is sent as 2. A null amount
                        // makes put remove the key, so it is absent and not set to null.
                        put("rewardAmount", reward.rewardAmount?.toInt())
                        put("payoutEvent", reward.payoutEventType)
                        put("placementTag", reward.placementTag)
                    }

                    jsonArray.put(rewardObject)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "jsonArrayFromRewards", e)
                }
            }
            return jsonArray.toString()
        }

        internal fun jsonArrayFromSurveys(surveys: List<TRSurvey>?): String {
            val jsonArray = JSONArray()
            // A null list skips the loop and yields "[]".
            surveys?.forEach { survey ->
                try {
                    val surveyObject = JSONObject().apply {
                        put("surveyIdentifier", survey.surveyId)
                        put("lengthInMinutes", survey.lengthInMinutes)
                        put("rewardAmount", survey.rewardAmount)
                        put("currencyName", survey.currencyName)
                        // A null flag defaults to false, so isSale and isHotTile are always
                        // present, while other null fields are left out by put.
                        put("isSale", survey.isSale ?: false)
                        put("saleEndDate", survey.saleEndDate)
                        put("preSaleRewardAmount", survey.preSaleRewardAmount)
                        put("saleMultiplier", survey.saleMultiplier)
                        put("isHotTile", survey.isHotTile ?: false)
                        put("category", survey.category)
                    }

                    jsonArray.put(surveyObject)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "jsonArrayFromSurveys", e)
                }
            }
            return jsonArray.toString()
        }

        internal fun placementDetailsFrom(placementDetails: TRPlacementDetails?): String? {
            try {
                // The return inside run leaves placementDetailsFrom itself with the JSON string.
                // Only a null argument, or an exception, reaches the code after the try.
                placementDetails?.run {
                    val obj = JSONObject()

                    obj.put("name", placementDetails.name)
                    obj.put("contentType", placementDetails.contentType)
                    obj.put("currencyName", placementDetails.currencyName)
                    obj.put("isSale", placementDetails.isSale)
                    obj.put("saleType", placementDetails.saleType)
                    obj.put("saleEndDate", placementDetails.saleEndDate)
                    obj.put("saleMultiplier", placementDetails.saleMultiplier)
                    obj.put("saleDisplayName", placementDetails.saleDisplayName)
                    obj.put("saleTag", placementDetails.saleTag)

                    // The key is added only when progress exists, so Unity must treat
                    // bonusBarProgress as optional.
                    bonusBarProgress?.let { obj.put("bonusBarProgress", bonusBarProgressFrom(it)) }

                    return obj.toString()
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "jsonStringFromPlacementDetails", e)
            }

            // An empty string stands for both no details and a failed conversion, so the two
            // cannot be told apart.
            return ""
        }

        internal fun bonusBarProgressFrom(bonusBarProgress: TRBonusBarProgress): JSONObject {
            val obj = JSONObject()
            obj.put("isActive", bonusBarProgress.isActive)
            obj.put("currentCompletes", bonusBarProgress.currentCompletes)
            obj.put("bonusWindowEndAt", bonusBarProgress.bonusWindowEndAt)
            // The error and tiers keys are added only when present, which keeps a successful
            // progress object free of an error key.
            bonusBarProgress.error?.let { obj.put("error", errorFrom(it)) }
            bonusBarProgress.bonusTiers?.let { obj.put("bonusTiers", bonusTiersFrom(it)) }
            return obj
        }

        internal fun bonusTiersFrom(list: List<TRBonusTier>): JSONArray {
            val arr = JSONArray()
            // Not wrapped in a try: an exception here goes up to placementDetailsFrom's catch, and
            // the whole result becomes "".
            list.forEach {
                val obj = JSONObject()
                obj.put("tierNumber", it.tierNumber)
                obj.put("completesNeeded", it.completesNeeded)
                obj.put("rewardAmount", it.rewardAmount)
                obj.put("status", it.status)
                arr.put(obj)
            }
            return arr
        }

        internal fun errorFrom(error: TRError): JSONObject {
            val errorObject = JSONObject()
            // The code is stored unchanged with put, so its JSON type follows the type of
            // error.code.
            errorObject.put("errorCode", error.code)
            errorObject.put("errorDescription", error.description)
            // The description is written under both errorDescription and message, so Unity code
            // reading either key gets the same text.
            errorObject.put("message", error.description)
            return errorObject
        }

        internal fun jsonStringFromGrantBoostResponse(grantBoostResponse: TRGrantBoostResponse): String {
            // Serializes with kotlinx and re-parses into a JSONObject so that fields can be added
            // or replaced with org.json before sending.
            val grantBoostJSONObject: JSONObject = JSONObject(Json.encodeToString(grantBoostResponse))
            // Writes boostTag explicitly, replacing any value the serializer produced under that
            // key.
            grantBoostJSONObject.put("boostTag", grantBoostResponse.boostTag)
            // Replaces the serialized error with the errorFrom shape, matching
            // OnMinoLinDidError payloads.
            grantBoostResponse.error?.let{error -> grantBoostJSONObject.put("error", errorFrom(error)) }
            return grantBoostJSONObject.toString()
        }
    }
}
