package com.minolin.ktunitybridge

import android.app.Activity
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRSurveysRefreshedListener
import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.utils.LogUtils
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.JvmStatic

/**
 * Bridge between Unity and the MinoLin SDK.
 *
 * This class provides JVM static methods that can be called from Unity/C# code, routing calls to the
 * Kotlin MinoLin SDK and marshalling callbacks between Kotlin and C# (Unity) via UnitySendMessage.
 */
class TRUnityBridge {
    companion object {
        private const val LOG_TAG = "TRLog_KtBridge"

        /**
         * Public-facing method for initializing the SDK without user attributes.
         *
         * @param apiToken your api token provided to you by MinoLin
         * @param userIdentifier the unique user identifier used to associate this user
         * @param activity the parent activity context
         */
        @JvmStatic
        fun initialize(
            apiToken: String,
            userIdentifier: String,
            activity: Activity
        ) {
            // Every SDK callback is routed through the handle* helpers, so Unity gets the same
            // messages whichever initialize overload was used.
            MinoLin.initialize(
                apiToken = apiToken,
                userIdentifier = userIdentifier,
                activity = activity,
                onRewards = { handleRewards(it) },
                onError = { handleError(it) },
                onSdkReady = { handleSdkReady() },
                onQuickQuestionData = { handleQuickQuestion(it) }
            )
        }

        /**
         * Public-facing method for initializing the SDK with user attributes.
         *
         * Pass user attributes as a JSON string; it is parsed into a map and wrapped in TapInitOptions.
         *
         * @param apiToken your api token provided to you by MinoLin
         * @param userIdentifier the unique user identifier used to associate this user
         * @param userAttributes the user attributes as a JSON object string
         * @param clearPreviousAttributes flag to clear previous attributes
         * @param activity the parent activity context
         */
        @JvmStatic
        fun initializeWithUserAttributes(
            apiToken: String,
            userIdentifier: String,
            userAttributes: String,
            clearPreviousAttributes: Boolean,
            activity: Activity
        ) {
            // A null, blank or malformed string gives null attributes, because fromJson catches the
            // parse failure.
            val attributes = fromJson(userAttributes)
            val options = TapInitOptions(attributes, clearPreviousAttributes)

            MinoLin.initialize(
                apiToken = apiToken,
                userIdentifier = userIdentifier,
                activity = activity,
                onRewards = { handleRewards(it) },
                onError = { handleError(it) },
                onSdkReady = { handleSdkReady() },
                onQuickQuestionData = { handleQuickQuestion(it) },
                options = options
            )
        }

        // region Setters

        /**
         * Updates the current user identifier.
         * @param userIdentifier the unique user identifier used to associate this user
         */
        @JvmStatic
        fun updateCurrentUser(userIdentifier: String) {
            // The identifier is passed through unchanged; the C# side must send the same value it
            // would have used for initialize.
            MinoLin.setUserIdentifier(userIdentifier)
        }

        /**
         * Sends the user attributes with the current user identifier.
         *
         * @param userAttributes a JSON string containing specific key values that define this user.
         *                       i.e., {'isLoggedIn': true, 'level': 5}
         */
        @JvmStatic
        fun sendUserAttributes(userAttributes: String) {
            // Null here means the input was null or blank. In that case the SDK is not called at
            // all, but the log line below still runs and prints "null".
            val attrs = fromJson(userAttributes)
            // Previous attributes are kept; provide error callback
            attrs?.let {
                MinoLin.sendUserAttributes(
                    attributes = it,
                    clearPreviousAttributes = false,
                    onTRError = { error -> handleError(error) }
                )
            }
            // This logs the parsed map, not the raw string. A malformed input therefore shows up
            // as null rather than as the text Unity sent.
            LogUtils.d(LOG_TAG, "userAttributes: $attrs")
        }

        /**
         * Sends the user attributes with the current user identifier.
         *
         * @param userAttributes a JSON string containing specific key values that define this user.
         *                       i.e., {'isLoggedIn': true, 'level': 5}
         * @param clearPreviousAttributes flag to clear previous attributes
         */
        @JvmStatic
        fun sendUserAttributes(userAttributes: String, clearPreviousAttributes: Boolean) {
            // Same parsing rules as the overload above. A blank string skips the SDK call even
            // when clearPreviousAttributes is true, so attributes cannot be cleared by sending "".
            val attrs = fromJson(userAttributes)
            // Provide an error callback to receive errors from the SDK
            attrs?.let {
                MinoLin.sendUserAttributes(
                    attributes = it,
                    clearPreviousAttributes = clearPreviousAttributes,
                    onTRError = { error -> handleError(error) }
                )
            }
            LogUtils.d(LOG_TAG, "userAttributes: $attrs")
        }
        // endregion Setters

        // region Publisher-facing methods (API calls)

        /**
         * Check if there is content available for the specific placement.
         *
         * @param placementTag the name of the placement to check on the MinoLin dashboard
         * @return true/false depending on whether or not there's content to serve
         */
        @JvmStatic
        fun canShowContent(placementTag: String): Boolean {
            // Errors here go straight to Unity without the debug log that handleError adds.
            return MinoLin.canShowContentForPlacement(
                placementTag = placementTag,
                onError = { error -> onMinoLinDidError(error) }
            )
        }

        /**
         * Shows content for the specific placement i.e., an offerwall.
         *
         * @param placementTag the name of the placement to check on the MinoLin dashboard
         */
        @JvmStatic
        fun showContent(placementTag: String) {
            MinoLin.showContentForPlacement(
                placementTag = placementTag,
                contentCallback = object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) {
                        handleContentShown(placementTag)
                    }

                    override fun onMinoLinContentDismissed(placementTag: String) {
                        handleContentDismissed(placementTag)
                    }
                },
                onError = object : TRErrorCallback {
                    override fun onMinoLinDidError(trError: TRError) {
                        // The qualifier is required. Inside this object, an unqualified
                        // onMinoLinDidError resolves to this override itself and would recurse
                        // endlessly instead of reaching the companion's Unity forwarder.
                        this@Companion.onMinoLinDidError(trError)
                    }
                }
            )
        }

        /**
         * Shows content for the specific placement i.e., an offerwall with custom parameters.
         *
         * @param placementTag the name of the placement to check on the MinoLin dashboard
         * @param jsonCustomParameters a JSON string of custom parameters to provide extra
         *                             segmentation.
         */
        @JvmStatic
        fun showContent(placementTag: String, jsonCustomParameters: String?) {
            // A null parameter string ends the call here. No content is shown and Unity receives
            // no error or dismiss message; only the log records it. A blank string is different:
            // it parses to null and content is shown without custom parameters.
            if (jsonCustomParameters == null) {
                LogUtils.e(LOG_TAG, "jsonCustomParameters is null")
                return
            }
            // A malformed JSON string yields null too, so content is shown without custom
            // parameters.
            val params = fromJson(jsonCustomParameters)
            LogUtils.d(LOG_TAG, "ShowContentWithParams: $params")

            MinoLin.showContentForPlacement(
                placementTag = placementTag,
                contentCallback = object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) {
                        handleContentShown(placementTag)
                    }

                    override fun onMinoLinContentDismissed(placementTag: String) {
                        handleContentDismissed(placementTag)
                    }
                },
                customParams = params,
                onError = object : TRErrorCallback {
                    override fun onMinoLinDidError(trError: TRError) {
                        this@Companion.onMinoLinDidError(trError)
                    }
                }
            )
        }

        /**
         * Returns whether the SDK is ready.
         * @return true if ready; false otherwise
         */
        @JvmStatic
        fun isReady(): Boolean = MinoLin.isReady()

        // endregion Publisher-facing methods (API calls)


        // region Private callbacks/messages to Unity

        /**
         * Handle rewards callback from SDK and forward to Unity.
         */
        private fun handleRewards(rewards: List<TRReward>) {
            onMinoLinDidReceiveRewards(rewards)
        }

        /**
         * Handle error callback from SDK and forward to Unity and log it.
         */
        private fun handleError(error: TRError) {
            LogUtils.d(LOG_TAG, "handleError: ${error.description}")
            onMinoLinDidError(error)
        }

        /**
         * Forwards SDK Ready to Unity.
         */
        private fun handleSdkReady() {
            onMinoLinSdkReady()
        }

        /**
         * Handles quick question data callback and forwards to Unity.
         */
        private fun handleQuickQuestion(qqPayload: QQPayload) {
            val qqJson: String = Json.encodeToString<QQPayload>(qqPayload)
            // The game object name and method name must match a GameObject and a public method on
            // the C# side. UnitySendMessage silently drops messages whose target is not found.
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinQQDataReceived",
                qqJson
            )
        }

        /**
         * Sends a message back to unity when content is shown.
         * @param placementTag the name of the placement
         */
        private fun minoLinContentShown(placementTag: String) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinContentShown",
                placementTag
            )
        }

        /**
         * Sends a message to Unity when content has closed.
         */
        private fun minoLinDidDismiss(placementTag: String) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinContentDismissed",
                placementTag
            )
        }

        /**
         * Handle the error message from the MinoLin SDK.
         * @param error the error from the SDK
         */
        private fun onMinoLinDidError(error: TRError) {
            // The error is serialized with kotlinx.serialization, so the C# side parses JSON
            // rather than a plain message string.
            val errorMessage: String = Json.encodeToString<TRError>(error)
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinDidError",
                errorMessage
            )
        }

        /**
         * Handle the reward message from the MinoLin SDK.
         * @param rewards the new rewards for the user
         */
        private fun onMinoLinDidReceiveRewards(rewards: List<TRReward>) {
            // Rewards are sent as one JSON array per callback; several rewards arrive together,
            // not as separate messages.
            val jRewards: String = Json.encodeToString<List<TRReward?>>(rewards)
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinDidReceiveRewards",
                jRewards
            )
            LogUtils.d(LOG_TAG, "onMinoLinDidReceiveRewards: $rewards")
        }

        /**
         * Forwards the sdk ready message to Unity.
         */
        private fun onMinoLinSdkReady() {
            // UnitySendMessage always takes a string argument, so an empty string is sent where
            // there is no payload.
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinSdkReady",
                ""
            )
        }

        // endregion private Callbacks/messages to Unity



        // region Internal callbacks/messages to MinoLin SDK

        /**
         * Internal handler methods for the TRContentCallback.
         * These are called internally when content is shown/dismissed for MinoLin SDK callbacks.
         *
         * @param placementTag The placement tag to associate these
         *                     callback methods with
         */
        internal fun handleContentShown(placementTag: String) {
            minoLinContentShown(placementTag)
        }

        internal fun handleContentDismissed(placementTag: String) {
            minoLinDidDismiss(placementTag)
        }

        /**
         * Internal handler for OnMinoLinSurveysRefreshedForPlacement.
         * @param placementTag The placement tag to associate this callback with
         */
        internal fun onMinoLinSurveysRefreshedForPlacement(placementTag: String) {
            // This goes through the same "MinoLinSDK" target as every other message and
            // carries only the placement tag.
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinSurveysRefreshedForPlacement",
                placementTag
            )
        }

        /**
         * Enables or disables the surveys refreshed listener.
         */
        @JvmStatic
        fun enableSurveysRefreshedListener(enable: Boolean) {
            if (enable) {
                // Each call with true installs a new listener object. Calling with false passes
                // null to detach it.
                MinoLin.setSurveysRefreshedListener(object : TRSurveysRefreshedListener {
                    override fun onSurveysRefreshedForPlacement(placementTag: String) {
                        onMinoLinSurveysRefreshedForPlacement(placementTag)
                    }
                })
            } else {
                MinoLin.setSurveysRefreshedListener(null)
            }
        }

        /**
         * Checks if there are surveys for the given placement.
         *
         * @param placementTag the name of the placement to check on the MinoLin dashboard
         * @return true if there are surveys available, false otherwise
         */
        @JvmStatic
        fun hasSurveysForPlacement(placementTag: String): Boolean {
            return MinoLin.hasSurveysForPlacement(
                placementTag = placementTag,
                onError = { error -> onMinoLinDidError(error) }
            )
        }

        /**
         * Gets surveys for a given placement, reduced to a few fields.
         * Returns a JSON array string.
         *
         * @param placementTag the name of the placement to check on the MinoLin dashboard
         * @return JSON string containing an array of survey objects
         */
        @JvmStatic
        fun getSurveysForPlacement(placementTag: String): String {
            // Errors reported by the SDK are forwarded to Unity. The return value still falls back
            // to an empty array below, so callers always get valid JSON.
            val surveys = MinoLin.getSurveysForPlacement(
                placementTag = placementTag,
                onError = { error -> onMinoLinDidError(error) }
            )
            // A null result becomes "[]" rather than an empty string, so the C# side can always
            // parse an array.
            if (surveys == null) {
                return JSONArray().toString()
            }

            val jsonArr = JSONArray()
            // If building any item throws, the items already added are kept and returned. A
            // failure on the third survey, for example, yields a two-element array.
            try {
                for (s in surveys) {
                    val item = JSONObject()
                    // The key is renamed from surveyId to "surveyIdentifier". One item looks like
                    // {"surveyIdentifier":"abc","lengthInMinutes":5,"rewardAmount":100,"currencyName":"Coins"}.
                    // With org.json, putting a null value removes the key, so a null field is
                    // simply absent from that item.
                    item.put("surveyIdentifier", s.surveyId)
                    item.put("lengthInMinutes", s.lengthInMinutes)
                    item.put("rewardAmount", s.rewardAmount)
                    item.put("currencyName", s.currencyName)
                    jsonArr.put(item)
                }
            } catch (e: Exception) {
                LogUtils.e(LOG_TAG, "getSurveysForPlacement failed", e)
            }

            return jsonArr.toString()
        }

        /**
         * Shows a specific survey with the given id. Usage is identical to showContent except that an
         * ID must be given to specify which survey to show.
         *
         * @param placementTag the name of the placement to check on the MinoLin dashboard
         * @param surveyId the ID of the survey to show. Can be found using getSurveysForPlacement.
         * @param jsonCustomParameters a JSON string of custom parameters to provide extra segmentation information.
         */
        @JvmStatic
        fun showSurveyForPlacement(placementTag: String, surveyId: String, jsonCustomParameters: String?) {
            // As in showContent, a null parameter string means no survey is shown and Unity is not
            // notified.
            if (jsonCustomParameters == null) {
                LogUtils.e(LOG_TAG, "jsonCustomParameters is null")
                return
            }

            val customParams = fromJson(jsonCustomParameters)
            LogUtils.d(LOG_TAG, "showSurveyForPlacement: $customParams")

            // customParams may be null here when the string was blank or malformed.
            MinoLin.showSurveyForPlacement(
                placementTag = placementTag,
                surveyId = surveyId,
                customParams = customParams,
                contentCallback = object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) {
                        handleContentShown(placementTag)
                    }

                    override fun onMinoLinContentDismissed(placementTag: String) {
                        handleContentDismissed(placementTag)
                    }
                },
                onError = object : TRErrorCallback {
                    override fun onMinoLinDidError(trError: TRError) {
                        this@Companion.onMinoLinDidError(trError)
                    }
                }
            )
        }

        /**
         * Shows a specific survey with the given id. Usage is identical to showContent except that an
         * ID must be given to specify which survey to show.
         *
         * @param placementTag the name of the placement to check on the MinoLin dashboard
         * @param surveyId the ID of the survey to show. Can be found using getSurveysForPlacement.
         */
        @JvmStatic
        fun showSurveyForPlacement(placementTag: String, surveyId: String) {
            MinoLin.showSurveyForPlacement(
                placementTag = placementTag,
                surveyId = surveyId,
                customParams = null,
                contentCallback = object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) {
                        handleContentShown(placementTag)
                    }

                    override fun onMinoLinContentDismissed(placementTag: String) {
                        handleContentDismissed(placementTag)
                    }
                },
                onError = object : TRErrorCallback {
                    override fun onMinoLinDidError(trError: TRError) {
                        this@Companion.onMinoLinDidError(trError)
                    }
                }
            )
        }

        // endregion Internal callbacks/messages to MinoLin SDK

        // region Utility

        /**
         * Parses a JSON object string into a HashMap<String, Any> using org.json.
         * Returns null for a null, blank or malformed string.
         */
        internal fun fromJson(jsonString: String?): HashMap<String, Any>? {
            // Null is returned for null or blank input and for malformed JSON. Every other input
            // returns a map, possibly empty.
            if (jsonString.isNullOrBlank()) return null
            val map = HashMap<String, Any>()
            try {
                // If the string is not a JSON object (for example "[1,2]" or "abc"), the
                // constructor throws before any key is added, and null comes back.
                val obj = JSONObject(jsonString)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Values are stored as org.json returns them, not converted. Nested objects
                    // stay JSONObject, arrays stay JSONArray, and a JSON null becomes
                    // JSONObject.NULL rather than Kotlin null. Numbers may be Integer, Long or
                    // Double depending on their text; "level": 5 gives an Integer.
                    map[key] = obj.get(key)
                }
            } catch (e: Exception) {
                LogUtils.e(LOG_TAG, "fromJson failed", e)
                return null
            }
            // Key order is not preserved, because HashMap has no defined iteration order.
            return map
        }

        // endregion Utility
    }
}
