/*
 * Lets Unity drive the MinoLin SDK through static entry points on this companion object, and sends
 * the SDK's callbacks back to Unity as UnitySendMessage calls. Call initialize first. It stores
 * the activity that showContent later uses to reach the Application, so until then showContent
 * does nothing. Incoming attribute and parameter strings are parsed with Gson into HashMap<String,
 * Any>. Outgoing errors and rewards are encoded as JSON strings with kotlinx.serialization. SDK
 * callbacks pass through private handle* methods, which hand off to the message senders.
 */
package com.minolin.ktunitybridge

import android.app.Activity
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRReward
import com.unity3d.player.UnityPlayer

import java.lang.ref.WeakReference

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TRUnityBridge {

    companion object {

        private const val LOG_TAG = "MinoLinSDK - KtBridge"

        /**
         * A weak reference keeps the bridge from holding the activity alive after it is destroyed.
         */
        private var activityRef: WeakReference<Activity>? = null

        /**
         * Reads null if initialize was never called or the activity has been garbage-collected.
         * Each assignment wraps the value in a new WeakReference.
         */
        private var currentActivity: Activity?
            get() = activityRef?.get()
            set(value) {
                activityRef = WeakReference(value)
            }

        /**
         * JvmStatic exposes these companion members as static methods of TRUnityBridge to Java
         * callers.
         */
        @JvmStatic
        fun initialize(
            apiToken: String,
            userIdentifier: String,
            activity: Activity
        ) {
            Log.d("Initializing Bridge", "Configuring")

            // Stored before the UI-thread post, so showContent can reach the activity as soon as
            // initialize returns.
            currentActivity = activity
            // SDK initialization runs on the UI thread, so this returns before the SDK is ready;
            // readiness arrives later as OnMinoLinSdkReady.
            activity.runOnUiThread {
                // The callbacks, in order, handle rewards, errors, readiness and content shown or
                // dismissed. Each forwards to a private handler that messages Unity.
                MinoLin.initialize(
                    apiToken, userIdentifier, activity,
                    { rewards -> handleRewards(rewards) },
                    { error -> handleError(error) },
                    { handleSdkReady() },
                    object : TRContentCallback {
                        override fun onMinoLinContentShown(placementTag: String) {
                            handleContentShown(placementTag)
                        }

                        override fun onMinoLinContentDismissed(placementTag: String) {
                            handleContentDismissed(placementTag)
                        }
                    })
            }
        }

        @JvmStatic
        fun updateCurrentUser(userIdentifier: String) {
            MinoLin.setUserIdentifier(userIdentifier)
        }

        @JvmStatic
        fun sendUserAttributes(userAttributes: String) {
            try {
                // Gson turns JSON numbers into Doubles in an untyped map, so {"level":3} arrives
                // as level=3.0.
                val data = Gson().fromJson<HashMap<String, Any>>(
                    userAttributes, object :
                        TypeToken<HashMap<String, Any>>() {}.type
                )
                Log.d(LOG_TAG, "userAttributes: " + data)
                // Errors reported by the SDK for this call are relayed to Unity's
                // OnMinoLinDidError.
                MinoLin.sendUserAttributes(data) { error ->
                    onMinoLinDidError(
                        error
                    )
                }
            } catch (e: JsonSyntaxException) {
                // Malformed JSON does not throw back to the caller. It is reported to Unity as a
                // TRError built here.
                Log.e(LOG_TAG, "Failed to parse JSON", e)
                onMinoLinDidError(TRError(description = "Failed to parse JSON"))
            }
        }

        @JvmStatic
        fun canShowContent(placementTag: String): Boolean {
            // The SDK's answer is returned directly, and any error it reports also goes to Unity
            // through the error message.
            return MinoLin.canShowContentForPlacement(placementTag)
            { error ->
                onMinoLinDidError(
                    error
                )
            }
        }

        @JvmStatic
        fun showContent(placementTag: String) {
            // With no live activity, the request is skipped without a log.
            currentActivity?.application?.let { application ->
                MinoLin.showContentForPlacement(placementTag, application)
            }
        }

        @JvmStatic
        fun showContent(placementTag: String, jsonCustomParameters: String?) {
            // A null parameter string stops here, so nothing is shown.
            if (jsonCustomParameters == null) {
                Log.e(LOG_TAG, "jsonCustomParameters is null")
                return
            }

            val customParameters = convertCustomParameterFromJson(jsonCustomParameters)

            // Unlike the single-argument overload, a missing activity is logged before returning.
            val application = currentActivity?.application ?: run {
                Log.e(LOG_TAG, "Current activity or application is null")
                return
            }

            Log.d(LOG_TAG, "placementCustomParams: $customParameters")
            Log.d(LOG_TAG, "ShowContentWithParams: $customParameters")

            MinoLin.showContentForPlacement(placementTag, application, customParameters)
        }


        /**
         * These handlers are the SDK-facing callbacks, and the senders below do the Unity
         * messaging.
         */
        private fun handleContentShown(placementTag: String) {
            minoLinContentShown(placementTag)
        }

        private fun handleContentDismissed(placementTag: String) {
            minoLinDidDismiss(placementTag)
        }

        private fun handleRewards(rewards: List<TRReward?>) {
            onMinoLinDidReceiveRewards(rewards)
        }

        private fun handleError(error: TRError) {
            Log.d(LOG_TAG, "handleError: " + error.description)
            onMinoLinDidError(error)
        }

        private fun handleSdkReady() {
            onMinoLinSdkReady()
        }

        private fun minoLinContentShown(placementTag: String) {
            // UnitySendMessage targets the GameObject named "MinoLinSDK" by method name, so
            // these names must match the receiving Unity script exactly.
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinContentShown", placementTag)
        }

        private fun minoLinDidDismiss(placementTag: String) {
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinContentDismissed", placementTag)
        }

        private fun onMinoLinDidError(error: TRError) {
            // Encoding needs TRError to be serializable with kotlinx.serialization. Unity receives
            // the error as a JSON string.
            val errorMessage = Json.encodeToString(error)
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinDidError", errorMessage)
        }

        private fun onMinoLinDidReceiveRewards(rewards: List<TRReward?>) {
            // The list is encoded as a JSON array, and null entries appear as JSON null.
            val message = Json.encodeToString(rewards)
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinDidReceiveRewards", message)
            Log.d(LOG_TAG, "minoLinRewardReceived: $rewards")
        }

        private fun onMinoLinSdkReady() {
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinSdkReady", "")
        }

        /**
         * Uses the same Gson map parsing as sendUserAttributes, so numbers arrive as Doubles.
         */
        private fun convertCustomParameterFromJson(input: String): HashMap<String, Any> {
            val gson = Gson()
            val type = object : TypeToken<HashMap<String, Any>>() {}.type
            return gson.fromJson(input, type)
        }
    }
}
