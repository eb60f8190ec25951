package com.minolin.ktunitybridge

import android.app.Activity
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRSdkReadyCallback
import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.utils.LogUtils
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * A bridge class for Unity to communicate with the Kotlin side of the SDK.
 */
@Suppress("unused")
class TRUnityBridge {
    companion object {
        private const val LOG_TAG = "TRLog_KtBridge"

        /**
         * Initializes the MinoLin SDK.
         * @param apiToken The API token for the SDK.
         * @param userIdentifier The user identifier.
         * @param activity The Android activity.
         */
        @JvmStatic
        fun initialize(apiToken: String, userIdentifier: String, activity: Activity) {
            // The same four handlers are wired in both initialize overloads, so a change to one
            // should be mirrored in the other.
            MinoLin.initialize(
                apiToken,
                userIdentifier,
                activity,
                ::handleRewards,
                TRErrorCallback { handleError(it) },
                TRSdkReadyCallback { handleSdkReady() },
                ::handleQuickQuestion,
            )
        }

        /**
         * Initializes the MinoLin SDK with user attributes.
         * @param apiToken The API token for the SDK.
         * @param userIdentifier The user identifier.
         * @param userAttributes The user attributes as a JSON string.
         * @param clearPreviousAttributes Whether to clear previous attributes "true" or "1" means true, otherwise false.
         * @param activity The Android activity.
         */
        @JvmStatic
        fun initializeWithUserAttributes(
            apiToken: String,
            userIdentifier: String,
            userAttributes: String,
            clearPreviousAttributes: String,
            activity: Activity
        ) {
            // A blank string or malformed JSON gives null attributes; either way initialization
            // still goes ahead.
            val userAttrsPayload = fromJson(userAttributes)
            // Only a case-insensitive "true" or exactly "1" count as true, so "TRUE" is true,
            // while "yes", "0", "" and " true" are false.
            val clearPrevAttrs = clearPreviousAttributes.equals("true", ignoreCase = true) || clearPreviousAttributes == "1"
            val initOptions =
                TapInitOptions(userAttributes = userAttrsPayload, clearPreviousAttributes = clearPrevAttrs)
            MinoLin.initialize(
                apiToken,
                userIdentifier,
                activity,
                ::handleRewards,
                TRErrorCallback { handleError(it) },
                TRSdkReadyCallback { handleSdkReady() },
                ::handleQuickQuestion,
                initOptions
            )
        }



        /**
         * Sets the current user for the SDK.
         * @param userIdentifier The user identifier.
         */
        @JvmStatic
        fun updateCurrentUser(userIdentifier: String) {
            MinoLin.setUserIdentifier(userIdentifier)
        }

        /**
         * Sends user attributes to the SDK.
         * @param userAttributes The user attributes as a JSON string.
         */
        @JvmStatic
        fun sendUserAttributes(userAttributes: String) {
            val userAttrsPayload = fromJson(userAttributes)
            // Blank input and malformed JSON are skipped. The log below runs in every case.
            if (userAttrsPayload != null) {
                MinoLin.sendUserAttributes(userAttrsPayload, false,TRErrorCallback { handleError(it) })
            }
            LogUtils.d(LOG_TAG, "userAttributes: $userAttrsPayload")
        }

        /**
         * Sends user attributes to the SDK.
         * @param userAttributes The user attributes as a JSON string.
         * @param clearPreviousAttributes Whether to clear previous attributes "true" or "1" means true, otherwise false.
         */
        @JvmStatic
        fun sendUserAttributes(userAttributes: String, clearPreviousAttributes: String) {
            val userAttrsPayload = fromJson(userAttributes)
            // Parsed even when no attributes are sent, so the flag has no effect on blank input.
            val clearPrevAttrs = clearPreviousAttributes.equals("true", ignoreCase = true) || clearPreviousAttributes == "1"
            if (userAttrsPayload != null) {
                MinoLin.sendUserAttributes(userAttrsPayload, clearPrevAttrs, TRErrorCallback { handleError(it) })
            }
            LogUtils.d(LOG_TAG, "userAttributes: $userAttrsPayload")
        }

        /**
         * Checks if content can be shown for a given placement tag.
         * @param placementTag The placement tag.
         * @return True if content can be shown, false otherwise.
         */
        @JvmStatic
        fun canShowContent(placementTag: String): Boolean {
            // Errors here go straight to Unity without the debug log that handleError adds.
            return MinoLin.canShowContentForPlacement(
                placementTag,
                TRErrorCallback { onMinoLinDidError(it) })
        }

        /**
         * Shows content for a given placement tag.
         * @param placementTag The placement tag.
         */
        @JvmStatic
        fun showContent(placementTag: String) {
            MinoLin.showContentForPlacement(placementTag, object : TRContentCallback {
                override fun onMinoLinContentShown(placementTag: String) {
                    handleContentShown(placementTag)
                }

                override fun onMinoLinContentDismissed(placementTag: String) {
                    handleContentDismissed(placementTag)
                }
            }, null, object : TRErrorCallback {
                override fun onMinoLinDidError(trError: TRError) {
                    // The label is required because inside this object the bare name resolves to
                    // this override, which would call itself forever.
                    this@Companion.onMinoLinDidError(trError)
                }
            })
        }

        /**
         * Shows content for a given placement tag with custom parameters.
         * @param placementTag The placement tag.
         * @param jsonCustomParameters The custom parameters as a JSON string.
         */
        @JvmStatic
        fun showContent(placementTag: String, jsonCustomParameters: String?) {


            // A null string shows nothing and sends no error to Unity, whereas a blank string
            // reaches fromJson, becomes null and shows content without parameters.
            if (jsonCustomParameters == null) {
                LogUtils.e(LOG_TAG, "jsonCustomParameters is null")
                return
            }


            val placementCustomParams = fromJson(jsonCustomParameters)
            LogUtils.d(LOG_TAG, "placementCustomParams: $placementCustomParams")
            LogUtils.d(LOG_TAG, "ShowContentWithParams: $placementCustomParams")

            MinoLin.showContentForPlacement(placementTag, object : TRContentCallback {
                override fun onMinoLinContentShown(placementTag: String) {
                    handleContentShown(placementTag)
                }

                override fun onMinoLinContentDismissed(placementTag: String) {
                    handleContentDismissed(placementTag)
                }
            }, placementCustomParams, object : TRErrorCallback {
                override fun onMinoLinDidError(trError: TRError) {
                    this@Companion.onMinoLinDidError(trError)
                }
            })
        }

        /**
         * Checks if the SDK is ready.
         * @return True if the SDK is ready, false otherwise.
         */
        @JvmStatic
        fun isReady(): Boolean {
            return MinoLin.isReady()
        }

        // region Internal Callback Handlers
        /**
         * Handles content shown event.
         * @param placementTag The placement tag.
         */
        private fun handleContentShown(placementTag: String) {
            minoLinContentShown(placementTag)
        }

        /**
         * Handles content dismissed event.
         * @param placementTag The placement tag.
         */
        private fun handleContentDismissed(placementTag: String) {
            minoLinDidDismiss(placementTag)
        }

        /**
         * Handles rewards received event.
         * @param rewards The list of rewards.
         */
        private fun handleRewards(rewards: List<TRReward>) {
            onMinoLinDidReceiveRewards(rewards)
        }

        /**
         * Handles error event.
         * @param error The error.
         */
        private fun handleError(error: TRError) {
            LogUtils.d(LOG_TAG, "handleError: ${error.description}")
            onMinoLinDidError(error)
        }

        /**
         * Handles SDK ready event.
         */
        private fun handleSdkReady() {
            onMinoLinSdkReady()
        }

        /**
         * Handles quick question data received event.
         * @param qqPayload The quick question data.
         */
        private fun handleQuickQuestion(qqPayload: QQPayload) {
            // The payload type needs a kotlinx serializer; without one encodeToString throws
            // SerializationException before anything reaches Unity.
            val qqPayloadString = Json.encodeToString(qqPayload)
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinQQDataReceived",
                qqPayloadString
            )
        }
        // endregion

        // region Unity Callbacks
        /**
         * Notifies Unity that content was shown.
         * @param placementTag The placement tag.
         */
        private fun minoLinContentShown(placementTag: String) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinContentShown",
                placementTag
            )
        }

        /**
         * Notifies Unity that content was dismissed.
         * @param placementTag The placement tag.
         */
        private fun minoLinDidDismiss(placementTag: String) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinContentDismissed",
                placementTag
            )
        }

        /**
         * Notifies Unity of an error.
         * @param error The error.
         */
        private fun onMinoLinDidError(error: TRError) {
            // The error is sent as JSON text, so the Unity receiver must parse it rather than use
            // the string as a plain message.
            val errorMessage = Json.encodeToString(error)
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinDidError", errorMessage)
        }


        /**
         * Notifies Unity of rewards received.
         * @param rewards The list of rewards.
         */
        private fun onMinoLinDidReceiveRewards(rewards: List<TRReward>) {
            val message = Json.encodeToString(rewards)
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinDidReceiveRewards",
                message
            )
            LogUtils.d(LOG_TAG, "minoLinRewardReceived: $rewards")
        }

        /**
         * Notifies Unity that the SDK is ready.
         */
        private fun onMinoLinSdkReady() {
            // Unity messages always carry a string, so an empty one is sent as the ready signal.
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinSdkReady", "")
        }
        // endregion

        // region Helper Methods for Unity communication
        /**
         * Converts a JSON string to a HashMap.
         * @param jsonString The JSON string.
         * @return The HashMap, or null if the string is null, blank or malformed.
         */
        internal fun fromJson(jsonString: String?): HashMap<String, Any>? {
            // Null, empty or whitespace-only input yields null, so callers can tell "nothing
            // given" apart from a parsed object.
            if (jsonString.isNullOrBlank()) return null

            val resultMap = HashMap<String, Any>()
            try {
                // The constructor throws for non-object input such as "[1,2]" or "abc", which
                // lands in the catch below and returns null.
                val json = JSONObject(jsonString)
                for (key in json.keys()) {
                    // Values are stored as org.json gives them: nested objects stay JSONObject,
                    // arrays stay JSONArray, and JSON null becomes JSONObject.NULL rather than
                    // Kotlin null.
                    resultMap[key] = json[key]
                }
            } catch (e: Exception) {
                LogUtils.e(LOG_TAG, "fromJson failed", e)
                return null
            }
            return resultMap
        }
        // endregion
    }
}
