/*
 * Gives Unity static entry points for driving the MinoLin SDK and sends each SDK event it handles
 * back to the Unity object "MinoLinSDK" through UnitySendMessage. Calls come in as plain strings
 * and flags; JSON strings from Unity pass through fromJson to become maps before they reach the
 * SDK. Events go out through private forwarders, either as JSON text built with org.json or
 * kotlinx serialization, or as the bare placement tag. initialize registers the reward, error,
 * ready and quick-question forwarders, and setCallbackEnabled can later replace or clear three of
 * them. The bridge keeps no state of its own beyond the log tag.
 */
package com.minolin.ktunitybridge

import android.app.Activity

import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurvey
import com.minolin.tapsdk.utils.LogUtils
import com.unity3d.player.UnityPlayer

import kotlinx.serialization.json.Json
import kotlinx.serialization.encodeToString

import org.json.JSONArray
import org.json.JSONObject

class TRUnityBridge {
    companion object {
        private const val LOG_TAG: String = "TRLog_KtBridge"

        @JvmStatic
        fun initialize(apiToken: String, userIdentifier: String, activity: Activity) {
            // Each lambda routes one SDK event into a private forwarder, so Unity receives
            // rewards, errors, readiness and quick-question data without the caller supplying any
            // listener.
            MinoLin.initialize(apiToken, userIdentifier, activity,
                    { rewards -> onMinoLinDidReceiveRewards(rewards) },
                    { error -> onMinoLinDidError(error) },
                    { onMinoLinSdkReady() },
                    { qqPayload -> onQuickQuestionDataReceived(qqPayload) })
        }

        @JvmStatic
        fun initializeWithUserAttributes(
            apiToken: String,
            userIdentifier: String,
            userAttributes: String,
            clearPreviousAttributes: Boolean,
            activity: Activity
        ) {
            // A blank attributes string or malformed JSON passes null attributes.
            val initOptions =
                TapInitOptions(fromJson(userAttributes), clearPreviousAttributes)
            // The same four forwarders as initialize are registered here. A null attribute map
            // from fromJson does not stop initialization.
            MinoLin.initialize(apiToken, userIdentifier, activity,
                    { rewards -> onMinoLinDidReceiveRewards(rewards) },
                    { error -> onMinoLinDidError(error) },
                    { onMinoLinSdkReady() },
                    { qqData -> onQuickQuestionDataReceived(qqData) },
                    initOptions)
        }

        @JvmStatic
        fun updateCurrentUser(userIdentifier: String) {
            // Only the identifier changes; the callbacks registered at initialization stay in
            // place.
            MinoLin.setUserIdentifier(userIdentifier)
        }

        @JvmStatic
        fun sendUserAttributes(userAttributes: String) {
            // A blank string or malformed JSON sends nothing. The log below runs in every case.
            val data : HashMap<String, Any>? = fromJson(userAttributes)
            data?.let {
                MinoLin.sendUserAttributes(it, false) { error ->
                    onMinoLinDidError(error)
                }
            }
            LogUtils.d(LOG_TAG, "userAttributes: $data")
        }

        @JvmStatic
        fun sendUserAttributes(userAttributes: String, clearPreviousAttributes: Boolean) {
            val data : HashMap<String, Any>? = fromJson(userAttributes)
            data?.let {
                MinoLin.sendUserAttributes(it, clearPreviousAttributes) { error ->
                    onMinoLinDidError(error)
                }
            }
            // When parsing failed, this logs "null" and nothing was sent.
            LogUtils.d(LOG_TAG, "userAttributes: $data")
        }

        @JvmStatic
        fun canShowContent(placementTag: String): Boolean {
            // Any SDK error during the check reaches Unity as OnMinoLinDidError, separately from
            // the Boolean result.
            return MinoLin.canShowContentForPlacement(placementTag) { error ->
                onMinoLinDidError(error)
            }
        }

        @JvmStatic
        fun showContent(placementTag: String) {
            MinoLin.showContentForPlacement(placementTag, object : TRContentCallback {
                override fun onMinoLinContentShown(placementTag: String) {
                    // The qualified name is needed here: inside the object, an unqualified
                    // onMinoLinContentShown would resolve to this override and call itself
                    // forever.
                    TRUnityBridge.onMinoLinContentShown(placementTag)
                }

                override fun onMinoLinContentDismissed(placementTag: String) {
                    onMinoLinDidDismiss(placementTag)
                }
            }) { error -> onMinoLinDidError(error) }
        }

        @JvmStatic
        fun showContent(placementTag: String, jsonCustomParameters: String?) {
            // A null string stops before anything is shown, and Unity gets no error message, only
            // a log line.
            if (jsonCustomParameters == null) {
                LogUtils.e(LOG_TAG, "jsonCustomParameters is null")
                return
            }
            // A blank or malformed string gives null parameters, but the content is still
            // requested.
            val customParameters = fromJson(jsonCustomParameters)
            LogUtils.d(LOG_TAG, "ShowContentWithParams: $customParameters")
            MinoLin.showContentForPlacement(placementTag, object : TRContentCallback {
                override fun onMinoLinContentShown(placementTag: String) {
                    TRUnityBridge.onMinoLinContentShown(placementTag)
                }

                override fun onMinoLinContentDismissed(placementTag: String) {
                    onMinoLinDidDismiss(placementTag)
                }
            }, customParameters) { error -> onMinoLinDidError(error) }
        }

        @JvmStatic
        fun isReady(): Boolean {
            return MinoLin.isReady()
        }

        private fun onQuickQuestionDataReceived(qqPayload: QQPayload) {
            // Unlike the other events, which are built with org.json, this payload is serialized
            // with kotlinx.serialization.
            val qqPayloadString: String = Json.encodeToString(qqPayload)
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinQQDataReceived", qqPayloadString)
        }

        private fun onMinoLinContentShown(placementTag: String) {
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinContentShown", placementTag)
        }

        private fun onMinoLinDidDismiss(placementTag: String) {
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinContentDismissed", placementTag)
        }

        private fun onMinoLinDidError(error: TRError) {
            // If a field is null, org.json's put removes the key, so Unity then receives an object
            // without that key.
            val errorPayload = JSONObject()
            errorPayload.put("errorCode", error.code)
            errorPayload.put("errorDescription", error.description)
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinDidError", errorPayload.toString())
        }

        private fun onMinoLinDidReceiveRewards(rewards: List<TRReward?>) {
            val rewardsArray = JSONArray()
            for (reward in rewards) {
                val rewardJson = JSONObject()
                // For a null reward, every put receives null, so org.json leaves each key out and
                // that entry reaches Unity as {}.
                rewardJson.put("transactionIdentifier", reward?.transactionIdentifier)
                rewardJson.put("placementIdentifier", reward?.placementIdentifier)
                rewardJson.put("currencyName", reward?.currencyName)
                // The amount is narrowed with toInt, so a Double of 2.9 would be sent as 2.
                rewardJson.put("rewardAmount", reward?.rewardAmount?.toInt())
                rewardJson.put("payoutEvent", reward?.payoutEventType)
                rewardJson.put("placementTag", reward?.placementTag)
                rewardsArray.put(rewardJson)
            }
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinDidReceiveRewards", rewardsArray.toString())
            LogUtils.d(LOG_TAG, "onMinoLinDidReceiveRewards: $rewards")
        }

        private fun onMinoLinSdkReady() {
            // UnitySendMessage needs a string argument, so an empty one is passed; the method name
            // alone carries the event.
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinSdkReady", "")
        }

        /**
         * Reachable only through the listener that setCallbackEnabled installs.
         */
        private fun onMinoLinSurveysRefreshedForPlacement(placementTag: String) {
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinSurveysRefreshedForPlacement", placementTag)
        }

        @JvmStatic
        fun setCallbackEnabled(callbackName: String, enable: Boolean) {
            // An unmatched name falls through silently. The survey case matches
            // "OnMinoLinSurveysRefreshed", although the message it enables is named
            // OnMinoLinSurveysRefreshedForPlacement.
            when (callbackName) {
                "OnMinoLinQQDataReceived" -> {
                    if (enable) {
                        MinoLin.setQuickQuestionCallback { qqPayload -> onQuickQuestionDataReceived(qqPayload) }
                    } else {
                        // Passing null removes the forwarder; enabling again installs a new one.
                        MinoLin.setQuickQuestionCallback(null)
                    }
                }
                "OnMinoLinSurveysRefreshed" -> {
                    if (enable) {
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
                        MinoLin.setRewardCallback { rewards -> onMinoLinDidReceiveRewards(rewards) }
                    } else {
                        MinoLin.setRewardCallback(null)
                    }
                }
            }
        }

        @JvmStatic
        fun hasSurveysForPlacement(placementTag: String): Boolean {
            // Errors from the lookup reach Unity as OnMinoLinDidError, while the Boolean is
            // returned directly.
            return MinoLin.hasSurveysForPlacement(placementTag) { onMinoLinDidError(it) }
        }

        @JvmStatic
        fun getSurveysForPlacement(placementTag: String): String {
            val surveys: MutableList<TRSurvey>? = MinoLin.getSurveysForPlacement(placementTag) { onMinoLinDidError(it) }
            // A null list returns "[]", the same text an empty list gives, so Unity cannot tell
            // the two apart.
            if (surveys == null) {
                return JSONArray().toString()
            }

            // Collects each survey as a JSON object
            val jsonArray = JSONArray()

            try {
                for (s in surveys) {
                    val surveyObj = JSONObject()
                    // Each entry gets four keys, so a placement with two surveys yields an array
                    // of two such objects.
                    surveyObj.put("surveyIdentifier", s.surveyId)
                    surveyObj.put("lengthInMinutes", s.lengthInMinutes)
                    surveyObj.put("rewardAmount", s.rewardAmount)
                    surveyObj.put("currencyName", s.currencyName)
                    jsonArray.put(surveyObj)
                }
            } catch (e: Exception) {
                // Surveys converted before the failure are still returned
                LogUtils.e(LOG_TAG, "getSurveysForPlacement failed", e)
            }

            return jsonArray.toString()
        }

        @JvmStatic
        fun showSurveyForPlacement(placementTag: String, surveyId: String, jsonCustomParameters: String?) {
            // As in showContent, a null string ends the call with only a log line.
            if (jsonCustomParameters == null) {
                LogUtils.e(LOG_TAG, "jsonCustomParameters is null")
                return
            }
            // A blank or malformed string yields null parameters, the same value the two-argument
            // overload passes.
            val customParameters = fromJson(jsonCustomParameters)
            LogUtils.d(LOG_TAG, "showSurveyForPlacement: $customParameters")
            MinoLin.showSurveyForPlacement(placementTag, surveyId, customParameters, object : TRContentCallback {
                override fun onMinoLinContentShown(placementTag: String) {
                    TRUnityBridge.onMinoLinContentShown(placementTag)
                }

                override fun onMinoLinContentDismissed(placementTag: String) {
                    onMinoLinDidDismiss(placementTag)
                }
            }) { error -> onMinoLinDidError(error) }
        }

        @JvmStatic
        fun showSurveyForPlacement(placementTag: String, surveyId: String) {
            // Null custom parameters are passed directly, so no JSON is parsed on this path.
            MinoLin.showSurveyForPlacement(placementTag, surveyId, null, object : TRContentCallback {
                override fun onMinoLinContentShown(placementTag: String) {
                    TRUnityBridge.onMinoLinContentShown(placementTag)
                }

                override fun onMinoLinContentDismissed(placementTag: String) {
                    onMinoLinDidDismiss(placementTag)
                }
            }) { error -> onMinoLinDidError(error) }
        }

        /**
         * Returns null for a null or blank string. Malformed JSON is logged and yields null
         * too. Values are kept as org.json gives them, so nested objects stay
         * JSONObject or JSONArray and JSON nulls stay JSONObject.NULL.
         */
        internal fun fromJson(jsonString: String?): HashMap<String, Any>? {
            if (jsonString.isNullOrBlank()) {
                return null
            }
            // The map is returned only when the try block completes, so callers see either a full
            // map or null.
            val map = HashMap<String, Any>()
            try {
                // The whole string is parsed before any key is copied, so a parse failure returns
                // null rather than a partly filled map.
                val json = JSONObject(jsonString)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // json.get never yields null here, so the map's non-null value type holds.
                    map[key] = json.get(key)
                }
            } catch (e: Exception) {
                LogUtils.e(LOG_TAG, "fromJson failed", e)
                return null
            }
            return map
        }
    }
}
