/*
 * Connects Unity to the MinoLin SDK in both directions: Unity calls the static companion methods,
 * which forward to MinoLin, and the callbacks they attach report back through private on* methods.
 * Those methods send string messages to the Unity "MinoLinSDK" object through
 * UnityPlayer.UnitySendMessage. Incoming attribute and custom-parameter strings become maps
 * through fromJson. Outgoing rewards, surveys, placement details and errors are built as JSON with
 * org.json, while quick-question payloads and boost responses are first encoded with
 * kotlinx.serialization. The bridge keeps no field besides LOG_TAG, and the quick-question,
 * survey-refresh and reward streams reach Unity only after setCallbackEnabled registers them.
 */
package com.minolin.ktunitybridge

import android.app.Activity
import android.util.Log
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.models.TRPlacementDetails
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurvey
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * No Kotlin code calls these members; they are reached by name from Unity, so renaming a public
 * method or changing its parameter types breaks that call.
 */
@Suppress("unused")
class TRUnityBridge {
    companion object {
        /**
         * Tag shared by every Log call in the bridge.
         */
        private const val LOG_TAG = "TRLog_KtBridge"

        @JvmStatic
        fun initialize(apiToken: String, userIdentifier: String, activity: Activity) {
            // Only two outcomes are forwarded: SDK errors become OnMinoLinDidError messages and
            // readiness becomes OnMinoLinSdkReady. The two null arguments are passed through as
            // given.
            MinoLin.initialize(apiToken, userIdentifier, activity, null,
                { error ->
                    onMinoLinDidError(error)
                },
                {
                    onMinoLinSdkReady()
                }, null)
        }
    
        /**
         * Works like initialize, but also hands the SDK a TapInitOptions built from a JSON object
         * string of user attributes. The clearPreviousAttributes flag is passed to it as the
         * second positional argument.
         */
        @JvmStatic
        fun initializeWithUserAttributes(
            apiToken: String,
            userIdentifier: String,
            userAttributes: String,
            clearPreviousAttributes: Boolean,
            activity: Activity
        ) {
            val map = fromJson(userAttributes)
            // A blank or malformed attribute string makes the map null, and that null is passed
            // to TapInitOptions as the data.
            val initOptions = TapInitOptions(data = map, clearPreviousAttributes)
            MinoLin.initialize(apiToken, userIdentifier, activity, null,
                { error ->
                    onMinoLinDidError(error)
                },
                {
                    onMinoLinSdkReady()
                }, null, initOptions)
        }
    
        @JvmStatic
        fun updateCurrentUser(userIdentifier: String) {
            // Forwarded as is, with no validation and no callback to Unity.
            MinoLin.setUserIdentifier(userIdentifier)
        }
    
        /**
         * Same as the two-argument overload with clearPreviousAttributes fixed to false.
         */
        @JvmStatic
        fun sendUserAttributes(userAttributes: String) {
            val parsedAttributes = fromJson(userAttributes)
            // Blank or malformed input yields null and nothing is sent. The log line runs in every
            // case.
            if (parsedAttributes != null) {
                MinoLin.sendUserAttributes(parsedAttributes, false, onMinoLinDidError = { error ->
                    onMinoLinDidError(error)
                })
            }
            Log.d(LOG_TAG, "userAttributes: $parsedAttributes")
        }
    
        @JvmStatic
        fun sendUserAttributes(userAttributes: String, clearPreviousAttributes: Boolean) {
            // Expects a JSON object string; a top-level array or malformed text makes fromJson
            // return null, so nothing reaches the SDK.
            val parsedAttributes = fromJson(userAttributes)
            if (parsedAttributes != null) {
                MinoLin.sendUserAttributes(parsedAttributes, clearPreviousAttributes, onMinoLinDidError = { error ->
                    onMinoLinDidError(error)
                })
            }
    
            Log.d(LOG_TAG, "userAttributes: $parsedAttributes")
        }
        @JvmStatic
        fun canShowContent(placementTag: String): Boolean {
            // The Boolean goes straight back to Unity. Any error raised during the check is sent
            // separately as an OnMinoLinDidError message, so Unity can receive both.
            return MinoLin.canShowContentForPlacement(placementTag = placementTag, onMinoLinDidError = { error ->
                onMinoLinDidError(error)
            })
        }
    
        @JvmStatic
        fun showContent(placementTag: String) {
            // The shown and dismissed events are sent to Unity with the bare placement tag as the
            // message body, not JSON.
            MinoLin.showContentForPlacement(placementTag = placementTag, callback = object : TRContentCallback {
                override fun onMinoLinContentShown(placementTag: String) {
                    // The this@Companion qualifier is required: without it the call would resolve
                    // to this anonymous object's own method of the same name and recurse.
                    this@Companion.onMinoLinContentShown(placementTag)
                }
                
                override fun onMinoLinContentDismissed(placementTag: String) {
                    this@Companion.onMinoLinDidDismiss(placementTag)
                }
            }, onMinoLinDidError = { error ->
                onMinoLinDidError(error)
            })
        }

        /**
         * A null parameter string only logs an error, and no content is shown. A blank or
         * malformed string still shows content, with null custom parameters. For example,
         * {"level":3} passes a map holding level=3.
         */
        @JvmStatic
        fun showContent(placementTag: String, jsonCustomParameters: String?) {
            
            if (jsonCustomParameters == null) {
                Log.e(LOG_TAG, "jsonCustomParameters is null")
            } else {
                val customParameters = fromJson(jsonCustomParameters)
                Log.d(LOG_TAG, "ShowContentWithParams: $customParameters")

                MinoLin.showContentForPlacement(
                    placementTag = placementTag,
                    callback = object : TRContentCallback {
                        override fun onMinoLinContentShown(placementTag: String) {
                            this@Companion.onMinoLinContentShown(placementTag)
                        }

                        override fun onMinoLinContentDismissed(placementTag: String) {
                            this@Companion.onMinoLinDidDismiss(placementTag)
                        }
                    },
                    customParams = customParameters,
                    onMinoLinDidError = { error ->
                        this@Companion.onMinoLinDidError(error)
                    }
                )
            }
        }
        
        @JvmStatic
        fun isReady(): Boolean {
            // Passes through the SDK's answer with no caching.
            return MinoLin.isReady()
        }
    
        @JvmStatic
        fun grantBoost(tag: String) {
            // The boost result is not returned here; it reaches Unity later as a JSON message
            // through onGrantBoostResponse.
            MinoLin.grantBoost(tag) { response -> onGrantBoostResponse(response)  }
        }
        private fun onGrantBoostResponse(response: TRGrantBoostResponse) {
            val json = jsonStringFromGrantBoostResponse(response)
            // Every Unity message targets the "MinoLinSDK" GameObject. The method names must
            // match that object's script exactly, or the message is dropped.
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK", "OnMinoLinGrantBoostResponseReceived", json
            )
        }
        private fun onQuickQuestionDataReceived(data: QQPayload){
            // The reified encodeToString needs a kotlinx serializer for QQPayload. The payload is
            // sent in that library's default JSON format, not built with org.json like the other
            // payloads.
            val jsonData = Json.encodeToString<QQPayload>(data)
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinQQDataReceived", jsonData)
        }
        
        
        /**
         * Message body is the raw placement tag.
         */
        private fun onMinoLinContentShown(placementTag: String) {
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinContentShown", placementTag)
        }
    
        private fun onMinoLinDidDismiss(placementTag: String) {
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinContentDismissed", placementTag)
        }
    
        private fun onMinoLinDidError(error: TRError) {
            // The body is always the errorCode/errorDescription object built by errorFrom.
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinDidError", errorFrom(error))
        }
    
        private fun onMinoLinDidReceiveRewards(rewards: List<TRReward>) {
            // A reward that fails to convert is left out of the array, so Unity may receive fewer
            // entries than the SDK delivered.
            val rewardsArray = jsonArrayFromRewards(rewards)
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinDidReceiveRewards",
                rewardsArray
            )
            Log.d(LOG_TAG, "onMinoLinDidReceiveRewards: $rewardsArray")
        }
    
        
        private fun onMinoLinSdkReady() {
            // UnitySendMessage needs a string argument, so readiness carries an empty body.
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinSdkReady", "")
        }
        private fun onMinoLinSurveysRefreshedForPlacement(placementTag: String) {
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinSurveysRefreshedForPlacement", placementTag)
        }

        /**
         * Disabling passes null to the matching SDK setter. Enabling again registers a new
         * listener each time, and the listener only forwards to the private on* senders in this
         * companion.
         */
        @JvmStatic
        fun setCallbackEnabled(callbackName: String, enable: Boolean) {
            // Unrecognized names are ignored silently. The switch key for the refresh listener is
            // "OnMinoLinSurveysRefreshed", while its messages go to
            // "OnMinoLinSurveysRefreshedForPlacement".
            when (callbackName) {
                "OnMinoLinQQDataReceived" -> {
                    // Each payload is serialized and sent as OnMinoLinQQDataReceived.
                    if(enable) { MinoLin.setQuickQuestionCallback{ data -> onQuickQuestionDataReceived(data) } } else { MinoLin.setQuickQuestionCallback(null) }
                }
                "OnMinoLinSurveysRefreshed" -> {
                    if(enable) { MinoLin.setSurveysRefreshedListener(object : TRSurveysRefreshedListener {
                        override fun onSurveysRefreshedForPlacement(placementTag: String) {
                            this@Companion.onMinoLinSurveysRefreshedForPlacement(placementTag)
                        }
                    }) } else { MinoLin.setSurveysRefreshedListener(null) }
                }
                "OnMinoLinDidReceiveRewards" -> {
                    if(enable) {
                        MinoLin.setRewardCallback { rewards -> onMinoLinDidReceiveRewards(rewards) }
                    } else { 
                        MinoLin.setRewardCallback(null) 
                    }
                }
            }
        }

        @JvmStatic
        fun hasSurveysForPlacement(placementTag: String): Boolean {
            // As with canShowContent, errors are reported to Unity as a message, separate from the
            // returned Boolean.
            return MinoLin.hasSurveysForPlacement(placementTag) { error: TRError -> onMinoLinDidError(error) }
        }
        
        @JvmStatic
        fun getSurveysForPlacement(placementTag: String): String {
            // A null survey list from the SDK is turned into "[]" by jsonArrayFromSurveys.
            val surveys = MinoLin.getSurveysForPlacement(placementTag) { error: TRError -> onMinoLinDidError(error) }
            // Errors from the SDK query go to OnMinoLinDidError, while the return value is
            // still a JSON array string.
            return jsonArrayFromSurveys(surveys = surveys)
        }

        /**
         * Mirrors the custom-parameter showContent: a null parameter string only logs an error and
         * no survey is shown. A blank or malformed string shows the survey with null parameters.
         */
        @JvmStatic
        fun showSurveyForPlacement(placementTag: String, surveyId: String, jsonCustomParameters: String?) {
            if (jsonCustomParameters == null) {
                Log.e(LOG_TAG, "jsonCustomParameters is null")
            } else {
                val customParameters = fromJson(jsonCustomParameters)
                Log.d(LOG_TAG, "showSurveyForPlacement: $customParameters")
            MinoLin.showSurveyForPlacement(
                placementTag = placementTag,
                surveyId = surveyId,
                customParams = customParameters,
                callback = object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) {
                        this@Companion.onMinoLinContentShown(placementTag)
                    }
        
                    override fun onMinoLinContentDismissed(placementTag: String) {
                        this@Companion.onMinoLinDidDismiss(placementTag)
                    }
                },
                onMinoLinDidError = { error ->
                    this@Companion.onMinoLinDidError(error)
                }
            )
            }
        }

        @JvmStatic
        fun showSurveyForPlacement(placementTag: String, surveyId: String) {
            // The callbacks match the other show methods, so Unity sees the same shown, dismissed
            // and error messages for surveys and for placement content.
            MinoLin.showSurveyForPlacement(
                placementTag = placementTag,
                surveyId = surveyId,
                customParams = null,
                callback = object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) {
                        this@Companion.onMinoLinContentShown(placementTag)
                    }
        
                    override fun onMinoLinContentDismissed(placementTag: String) {
                        this@Companion.onMinoLinDidDismiss(placementTag)
                    }
                },
                onMinoLinDidError = { error ->
                    this@Companion.onMinoLinDidError(error)
                }
            )
        }

        @JvmStatic
        fun getPlacementDetails(placementTag: String) : String? {
            // When the SDK has no details, or building the JSON throws, Unity receives "" rather
            // than null.
            val placementDetails = MinoLin.getPlacementDetails(placementTag)
            return jsonStringFromPlacementDetails(placementDetails = placementDetails)
        }
        
        /**
         * Returns null for null or blank input and for malformed JSON. Nested objects and arrays
         * stay as org.json values rather than maps or lists.
         */
        internal fun fromJson(jsonString: String?): HashMap<String, Any>? {
            if (jsonString.isNullOrBlank())
                return null
            // Keys are copied one by one in the object's own order. Calling get on a JSON null
            // yields JSONObject.NULL, so the map never stores a Kotlin null. For example,
            // {"age":30,"vip":true} gives age=30 as Integer and vip=true as Boolean.
            val map = HashMap<String, Any>();
            try {
                val jsonObject = JSONObject(jsonString)
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    map[key] = jsonObject.get(key)
                }
            } catch (e: Exception) {
                Log.e(LOG_TAG, "fromJson failed", e)
                // Any parse failure, including a top-level array such as [1,2], discards the
                // partial map and returns null.
                return null
            }
            return map
        }

        /**
         * Builds a JSON array string with one object per reward. Each reward has its own try
         * block, so one failure drops only that entry. A null field passed to JSONObject.put
         * removes the key, so null values are left out, not written as null.
         */
        internal fun jsonArrayFromRewards(rewards: List<TRReward>): String {
            val jsonArray = JSONArray()
            for (reward in rewards) {
                try {
                    val rewardJson = JSONObject()
                    rewardJson.put("transactionIdentifier",reward.transactionIdentifier)
                    rewardJson.put("placementIdentifier", reward.placementIdentifier)
                    rewardJson.put("currencyName", reward.currencyName)
                    // toInt drops any fraction, so 12.7 is sent as 12. The payout type goes under
                    // the key "payoutEvent".
                    rewardJson.put("rewardAmount", reward.rewardAmount?.toInt())
                    rewardJson.put("payoutEvent", reward.payoutEventType)
                    rewardJson.put("placementTag", reward.placementTag)
                    jsonArray.put(rewardJson)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "jsonArrayFromRewards", e)
                }
            }
            return jsonArray.toString();
        }

        /**
         * A null or empty list gives "[]". isSale and isHotTile fall back to false, so Unity
         * always gets a Boolean for them. Other null fields are left out of the object.
         */
        internal fun jsonArrayFromSurveys(surveys: List<TRSurvey>?): String {
            val jsonArray = JSONArray()
            
            if (surveys != null) {
                for (survey in surveys) {
                    try {
                        val surveyJson = JSONObject()
                        surveyJson.put("surveyIdentifier",survey.surveyId)
                        surveyJson.put("lengthInMinutes", survey.lengthInMinutes)
                        surveyJson.put("rewardAmount", survey.rewardAmount)
                        surveyJson.put("currencyName", survey.currencyName)
                        surveyJson.put("isSale", survey.isSale ?: false)
                        surveyJson.put("saleEndDate", survey.saleEndDate)
                        surveyJson.put("preSaleRewardAmount", survey.preSaleRewardAmount)
                        surveyJson.put("saleMultiplier", survey.saleMultiplier)
                        surveyJson.put("isHotTile", survey.isHotTile ?: false)
                        jsonArray.put(surveyJson)
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "jsonArrayFromSurveys", e)
                    }
                }
            }
            return jsonArray.toString();
        }

        /**
         * Unlike the survey export, isSale has no false fallback here, so a null value leaves the
         * key out. Both the null input and the failure path return "".
         */
        internal fun jsonStringFromPlacementDetails(placementDetails: TRPlacementDetails?): String? {
            try {
                if(placementDetails!= null) {
                    val body = JSONObject()
                    body.put("name", placementDetails.name)
                    body.put("contentType", placementDetails.contentType)
                    body.put("currencyName", placementDetails.currencyName)
                    body.put("isSale", placementDetails.isSale)
                    body.put("saleType", placementDetails.saleType)
                    body.put("saleEndDate", placementDetails.saleEndDate)
                    body.put("saleMultiplier", placementDetails.saleMultiplier)
                    body.put("saleDisplayName", placementDetails.saleDisplayName)
                    body.put("saleTag", placementDetails.saleTag)
                    return body.toString()
                }
            } catch (e: Exception){
                Log.e(LOG_TAG, "jsonStringFromPlacementDetails", e)
            }
            return ""
        }
    
        /**
         * A code of 3 with description "timeout" becomes
         * {"errorCode":3,"errorDescription":"timeout"}. A null description leaves that key out.
         */
        internal fun errorFrom(error: TRError): String {
            val jsonErrorObject = JSONObject()
            jsonErrorObject.put("errorCode", error.code)
            jsonErrorObject.put("errorDescription", error.description)
            return jsonErrorObject.toString()
        }
        
        internal fun jsonStringFromGrantBoostResponse(response: TRGrantBoostResponse): String{
            // The response is encoded with kotlinx.serialization and then parsed again into a
            // JSONObject, so fields can be added or replaced. boostTag is written explicitly and
            // overrides any serialized value. This method has no try block, so a failure in either
            // step propagates into the boost callback.
            val jsonGrantBoostResponse = JSONObject(Json.encodeToString(response))
            jsonGrantBoostResponse.put("boostTag", response.boostTag)
            // The error is replaced with the errorCode/errorDescription shape from errorFrom, so
            // Unity parses boost errors the same way as OnMinoLinDidError payloads.
            response.error?.let {
                jsonGrantBoostResponse.put("error", JSONObject(errorFrom(it)))
            }
            return jsonGrantBoostResponse.toString()
        }
    }
}
