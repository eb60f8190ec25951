/*
 * Forwards calls from Unity to the MinoLin SDK and relays the SDK's events back to a Unity
 * GameObject named "MinoLinSDK" through UnitySendMessage. The @JvmStatic entry points on the
 * companion object initialize the SDK, update the user identity and attributes, and check for or
 * show placement content. SDK callbacks pass through private handle* methods, which serialize
 * payloads to JSON with kotlinx.serialization before sending them. Only the two initialize methods
 * set the shared weak activity reference, so showContent does nothing until one of them has run or
 * after the activity is collected. User attributes and custom parameters arrive as JSON strings
 * that Gson parses into HashMap<String, Any>.
 */
package com.minolin.ktunitybridge

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.minolin.tapsdk.TapInitOptions
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.utils.LogUtils
import com.unity3d.player.UnityPlayer
import java.lang.ref.WeakReference
import java.util.HashMap
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Suppress("unused")
class TRUnityBridge {
    companion object {
        /**
         * Held weakly so the bridge does not keep a finished activity alive; once that activity is
         * collected, currentActivity returns null.
         */
        private var activityRef: WeakReference<Activity>? = null
        private val currentActivity: Activity?
            get() = activityRef?.get()

        private const val LOG_TAG = "MinoLinSDK - KtBridge"

        @JvmStatic
        fun initialize(apiToken: String, userIdentifier: String,activity: Activity){
            setCurrentActivity(activity)
            // The !! cannot fail here, because the activity just stored is still strongly held by
            // the parameter. Each lambda routes one kind of SDK event to its handler, which
            // forwards it to Unity.
            MinoLin.initialize(
                apiToken,
                userIdentifier,
                currentActivity!!,
                callback = { handleRewards(it) },
                onErrorCallback = { handleError(it) },
                onTRSdkReady = { handleSdkReady() },
                onQQDataReceived = { handleQuickQuestion(it) },
            )
        }

        @JvmStatic
        fun initializeWithUserAttributes(apiToken: String, userIdentifier: String, userAttributes: String, clearPreviousAttributes: String, activity: Activity) {

            setCurrentActivity(activity)

            // Only the exact strings "True", "1" and "true" yield true, so "TRUE" gives false
            // here, while sendUserAttributes accepts it.
            val clearPrevAttrs = when (clearPreviousAttributes) {
                "True", "1", "true" -> true
                else -> false
            }

            val data: HashMap<String, Any>;
            try {
                // Gson reads JSON numbers in an untyped map as Double, so {"level": 3} arrives as
                // 3.0.
                data = Gson().fromJson(
                    userAttributes,
                    object : TypeToken<HashMap<String, Any>>() {}.type
                )
            } catch (e: JsonSyntaxException) {
                LogUtils.e(LOG_TAG, "Failed to parse JSON", e)
                // On malformed JSON the SDK is never initialized, and Unity receives the error.
                handleError(TRError(description = "Failed to parse JSON"))
                return
            }

            // Carries the parsed attributes and the clear flag, so the SDK applies them as part of
            // initialization.
            val initOptions = TapInitOptions(data, clearPrevAttrs)

            MinoLin.initialize(
                apiToken,
                userIdentifier,
                currentActivity!!,
                callback = { handleRewards(it) },
                onErrorCallback = { handleError(it) },
                onTRSdkReady = { handleSdkReady() },
                onQQDataReceived = { handleQuickQuestion(it) },
                initOptions = initOptions
            )
        }

        @JvmStatic
        fun updateCurrentUser(userIdentifier: String){
            MinoLin.setUserIdentifier(userIdentifier)
        }

        @JvmStatic
        fun sendUserAttributes(userAttributes: String, clearPreviousAttributes: String){
            // Case-insensitive, so "TRUE", "True", "true" and "1" give true, and anything else,
            // including "0" or "", gives false.
            val clearPrevAttrs = clearPreviousAttributes.equals("true", ignoreCase = true) || clearPreviousAttributes == "1"

            try {
                val data: HashMap<String, Any> = Gson().fromJson(
                    userAttributes,
                    object : TypeToken<HashMap<String, Any>>() {}.type
                )
                LogUtils.d(LOG_TAG, "userAttributes: $data")
                // Errors raised while sending are reported to Unity through handleError, which
                // also logs them.
                MinoLin.sendUserAttributes(
                    data, clearPrevAttrs
                ) { handleError(it) }
            } catch (e: JsonSyntaxException) {
                LogUtils.e(LOG_TAG, "Failed to parse JSON", e)
                handleError(TRError(description = "Failed to parse JSON"))
            }
        }

        @JvmStatic
        fun canShowContent(placementTag: String): Boolean {
            // The error lambda calls onMinoLinDidError directly, so it skips the debug log that
            // handleError writes.
            return MinoLin.canShowContentForPlacement(placementTag) { onMinoLinDidError(it) }
        }

        @JvmStatic
        fun showContent(placementTag: String){
            // The application value is not passed on and serves only as a presence check. With no
            // live activity, nothing is shown and Unity receives no error.
            currentActivity?.application?.let {
                MinoLin.showContentForPlacement(placementTag, object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) = handleContentShown(placementTag)
                    override fun onMinoLinContentDismissed(placementTag: String) = handleContentDismissed(placementTag)
                }, onErrorCallback = object : TRErrorCallback {
                    override fun onMinoLinDidError(trError: TRError) {
                        // The Companion qualifier is required, because the bare name inside this
                        // anonymous object would resolve to this override and recurse.
                        Companion.onMinoLinDidError(trError)
                    }
                })
            }
        }

        @JvmStatic
        fun showContent(placementTag: String, jsonCustomParameters: String?) {
            // A null from the Unity side is only logged, and Unity is not notified.
            if (jsonCustomParameters == null) {
                LogUtils.e(LOG_TAG, "jsonCustomParameters is null")
                return
            }

            // Parsing runs before the activity check, so the JSON is parsed even when the activity
            // turns out to be missing.
            val customParameters = convertCustomParameterFromJson(jsonCustomParameters)
            val application = currentActivity?.application

            if (application == null) {
                LogUtils.e(LOG_TAG, "Current activity or application is null")
                return
            }

            LogUtils.d(LOG_TAG, "placementCustomParams: $customParameters")
            LogUtils.d(LOG_TAG, "ShowContentWithParams: $customParameters")

            MinoLin.showContentForPlacement(
                placementTag,
                object : TRContentCallback {
                    override fun onMinoLinContentShown(placementTag: String) = handleContentShown(placementTag)
                    override fun onMinoLinContentDismissed(placementTag: String) = handleContentDismissed(placementTag)
                },
                customParameters,
                onErrorCallback = object : TRErrorCallback {
                    override fun onMinoLinDidError(trError: TRError) {
                        Companion.onMinoLinDidError(trError)
                    }
                }
            )
        }

        private fun setCurrentActivity(value: Activity) {
            activityRef = WeakReference(value)
        }

        private fun handleContentShown(placementTag: String) {
            minoLinContentShown(placementTag)
        }

        private fun handleContentDismissed(placementTag: String) {
            minoLinDidDismiss(placementTag)
        }

        private fun handleRewards(rewards: List<TRReward>) {
            onMinoLinDidReceiveRewards(rewards)
        }

        /**
         * Used for initialization and attribute failures. Content errors go straight to
         * onMinoLinDidError.
         */
        private fun handleError(error: TRError) {
            LogUtils.d(LOG_TAG, "handleError: ${error.description}")
            onMinoLinDidError(error)
        }

        private fun handleQuickQuestion(qqPayload: QQPayload) {
            // encodeToString needs QQPayload to be @Serializable. Unity receives the payload as a
            // JSON string.
            val qqPayloadString = Json.encodeToString<QQPayload>(qqPayload)
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinQQDataReceived", qqPayloadString)
        }

        private fun handleSdkReady() {
            onMinoLinSdkReady()
        }

        //region private methods
        private fun minoLinContentShown(placementTag: String) {
            // UnitySendMessage calls the method named in the second argument on the GameObject
            // named in the first, passing the string as its only argument.
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinContentShown", placementTag)
        }

        private fun minoLinDidDismiss(placementTag: String) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinContentDismissed",
                placementTag
            )
        }

        private fun onMinoLinDidError(error: TRError) {
            // The whole TRError object is sent to Unity as one JSON string rather than just its
            // description.
            val errorMessage = Json.encodeToString<TRError>(error)
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinDidError", errorMessage)
        }

        /**
         * Sends the received rewards to the Unity SDK.
         */
        private fun onMinoLinDidReceiveRewards(rewards: List<TRReward>) {
            // Encoded as a JSON array with one element per reward, so an empty list sends "[]".
            val message = Json.encodeToString<List<TRReward?>>(rewards)
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinDidReceiveRewards", message)
            LogUtils.d(LOG_TAG, "minoLinRewardReceived: $rewards")
        }

        /**
         * Notifies the Unity SDK that the SDK is ready.
         */
        private fun onMinoLinSdkReady(){
            // The message is empty because UnitySendMessage always takes a string argument and the
            // ready event carries no data.
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinSdkReady", "")
        }

        private fun convertCustomParameterFromJson(input: String): HashMap<String, Any>{
            val gson = Gson()
            // The anonymous TypeToken subclass captures the full generic type HashMap<String,
            // Any>, which type erasure would otherwise lose at runtime.
            val type = object : TypeToken<HashMap<String, Any>>() {}.type
            return gson.fromJson(input, type)
        }
    }
}
