/*
 * Connects a Unity game to the MinoLin SDK on Android. Unity calls the static methods here, and
 * they forward to MinoLin. The SDK callbacks registered in initialize, along with any errors from
 * the calls, are sent back as UnitySendMessage calls to the "MinoLinSDK" game object. initialize
 * stores the activity that showContent later needs for its application. JSON strings coming from
 * Unity are parsed with Gson into maps, while payloads going to Unity are encoded with
 * kotlinx.serialization.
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
import java.lang.reflect.Type

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TRUnityBridge {
    companion object {
        private val LOG_TAG = "MinoLinSDK - KtBridge"
        /**
         * Held weakly so the bridge does not keep a finished activity alive; once it is collected,
         * currentActivity reads null.
         */
        private var activityRef: WeakReference<Activity>? = null

        private var currentActivity: Activity?
            get() = activityRef?.get()
            set(value) {
                // Each assignment wraps the value in a new WeakReference, so setting null leaves a
                // reference to null rather than clearing activityRef.
                activityRef = WeakReference(value)
            }

        @JvmStatic
        fun initialize(apiToken: String, userIdentifier: String, activity: Activity) {
            Log.d("Initializing Bridge", "Configuring")
            currentActivity = activity
            // MinoLin.initialize is posted to the activity's UI thread, so this method returns
            // before the SDK is initialized, and the callbacks can fire later.
            activity.runOnUiThread {
                MinoLin.initialize(apiToken, userIdentifier, activity, { rewards ->
                    handleRewards(rewards)
                }, { error ->
                    handleError(error)
                }, {
                    handleSdkReady()
                }, object : TRContentCallback {
                    override fun onContentShown(placementTag: String) {
                        handleContentShown(placementTag)
                    }

                    override fun onContentDismissed(placementTag: String) {
                        handleContentDismissed(placementTag)
                    }
                })
            }
        }

        @JvmStatic
        fun updateCurrentUser(userIdentifier: String?) {
            // A null identifier is passed to the SDK unchanged; any error it reports goes to
            // Unity.
            MinoLin.setUserIdentifier(userIdentifier, ::onMinoLinDidError)
        }

        @JvmStatic
        fun sendUserAttributes(userAttributes: String) {
            try {
                val gson = Gson()
                // The TypeToken keeps the generic map type so Gson builds HashMap<String, Any?>;
                // untyped JSON numbers come back as Double, so {"age":30} becomes age=30.0.
                val type = object : TypeToken<HashMap<String, Any?>>() {}.type
                val attrMap = gson.fromJson<HashMap<String, Any?>>(userAttributes, type)
                Log.d(LOG_TAG, "userAttributes: $attrMap")
                MinoLin.sendUserAttributes(attrMap, ::onMinoLinDidError)
            } catch (e: JsonSyntaxException) {
                Log.e(LOG_TAG, "Failed to parse JSON", e)
                onMinoLinDidError(TRError(description = "Failed to parse JSON"))
            }
        }

        @JvmStatic
        fun canShowContent(placementTag: String): Boolean {
            return MinoLin.canShowContentForPlacement(placementTag, ::onMinoLinDidError)
        }

        @JvmStatic
        fun showContent(placementTag: String) {
            // Passes the application even when no activity is stored, in which case it is null.
            MinoLin.showContentForPlacement(
                placementTag,
                currentActivity?.application,
                ::onMinoLinDidError
            )
        }

        @JvmStatic
        fun showContent(placementTag: String, jsonCustomParameters: String?) {
            // A null parameter string ends the call after logging, and Unity is not notified.
            if (jsonCustomParameters == null) {
                Log.e(LOG_TAG, "jsonCustomParameters is null")
                return
            }

            val customParameters = convertCustomParameterFromJson(jsonCustomParameters)
            val app = currentActivity?.application
            // Unlike the one-argument overload, this one does not call the SDK at all without an
            // application.
            if (app == null) {
                Log.e(LOG_TAG, "Current activity or application is null")
                return
            }
            Log.d(LOG_TAG, "placementCustomParams: $customParameters")
            Log.d(LOG_TAG, "ShowContentWithParams: $customParameters")
            MinoLin.showContentForPlacement(
                placementTag,
                app,
                customParameters,
                ::onMinoLinDidError
            )
        }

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
            Log.d(LOG_TAG, "handleError: ${error.description}")
            onMinoLinDidError(error)
        }

        private fun handleSdkReady() {
            onMinoLinSdkReady()
        }

        private fun minoLinContentShown(placementTag: String) {
            // The placement tag is the message string given to the Unity method.
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinContentShown",
                placementTag
            )
        }

        private fun minoLinDidDismiss(placementTag: String) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinContentDismissed",
                placementTag
            )
        }

        private fun onMinoLinDidError(error: TRError) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinDidError",
                Json.encodeToString(error)
            )
        }

        private fun onMinoLinDidReceiveRewards(rewards: List<TRReward?>) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinDidReceiveRewards",
                Json.encodeToString(rewards)
            )
            Log.d(LOG_TAG, "minoLinRewardReceived: $rewards")
        }

        private fun onMinoLinSdkReady() {
            // Readiness carries no data, so the message is an empty string.
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinSdkReady", "")
        }

        /**
         * Parses the same way as sendUserAttributes, but no exception is caught here, so a parse
         * failure reaches the caller of showContent.
         */
        private fun convertCustomParameterFromJson(input: String): HashMap<String, Any?> {
            val gson = Gson()
            val type: Type = object : TypeToken<HashMap<String, Any?>>() {}.type
            return gson.fromJson(input, type)
        }
    }
}
