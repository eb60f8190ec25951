/*
 * Connects a Unity game to the MinoLin SDK. Unity calls the static entry points to initialize, set
 * the user, check placements and show content. SDK callbacks come back as UnitySendMessage calls
 * to a Unity object named "MinoLinSDK". Rewards and errors are sent as JSON made by
 * kotlinx.serialization, while placement events send only the tag string. initialize must run
 * first, because it stores the Activity that both showContent overloads read with a non-null
 * assertion.
 */
package com.minolin.ktunitybridge

import android.app.Activity
import android.util.Log

import com.minolin.tapresearchkotlinsdk.MinoLin
import com.minolin.tapresearchkotlinsdk.models.PlacementCustomParameters
import com.minolin.tapresearchkotlinsdk.models.PlacementCustomParameters.PlacementParameter
import com.minolin.tapresearchkotlinsdk.models.TRError
import com.minolin.tapresearchkotlinsdk.models.TRReward
import com.minolin.tapresearchkotlinsdk.state.TRContentState
import com.unity3d.player.UnityPlayer

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONException
import org.json.JSONObject

class TRUnityBridge {
    companion object {
        /**
         * Shared across the process through the companion object. Each initialize call replaces
         * it, and it stays null until the first call, so showContent throws NullPointerException
         * before then.
         */
        private var currentActivity: Activity? = null

        @JvmStatic
        fun initialize(apiToken: String, userIdentifier: String, activity: Activity) {
            this.currentActivity = activity
            Log.d("Initializing Bridge", "Configuring")
            // When initialize is called from a non-UI thread, such as Unity's, SDK setup runs
            // later on the Activity's UI thread. The method can therefore return before the SDK is
            // initialized.
            activity.runOnUiThread {
                MinoLin.initialize(
                    api_token = apiToken,
                    userIdentifier = userIdentifier,
                    context = activity,
                    rewardCallback = { trRewardList : List<TRReward> ->
                        handleReward(trRewardList)
                    },
                    errorCallback = { trError ->
                        handleError(trError)
                    }
                )
            }
        }

        /**
         * The GameObject name and method name must match a receiver on the Unity side for the
         * message to be handled there. The other Unity notifications use the same GameObject name.
         */
        fun minoLinContentShown(placementTag: String) {
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinContentShown",
                placementTag
            );
        }

        fun minoLinDidDismiss(placementTag: String){
            UnityPlayer.UnitySendMessage(
                "MinoLinSDK",
                "OnMinoLinContentDismissed",
                placementTag
            );
        }

        /**
         * The error is sent as a JSON string rather than plain text, so the Unity side can read
         * its fields.
         */
        fun minoLinDidError(error: TRError) {
            try {
                val json = Json.encodeToString(error);
                UnityPlayer.UnitySendMessage(
                    "MinoLinSDK",
                    "MinoLinDidError",
                    json
                );
            } catch (e: JSONException) {
                e.printStackTrace();
            }
        }

        @JvmStatic
        fun updateCurrentUser(userIdentifier: String?) {
            // A null identifier is passed through to the SDK unchanged, and any failure is
            // reported to Unity as an error message.
            MinoLin.setUserIdentifier(
                userIdentifier = userIdentifier,
                errorCallback = { trError ->
                    minoLinDidError(trError)
                }
            )
        }

        fun minoLinRewardReceived(rewards: List<TRReward>) {
            try {
                val jsonString = Json.encodeToString(rewards)
                UnityPlayer.UnitySendMessage(
                    "MinoLinSDK",
                    "OnMinoLinDidReceiveRewards",
                    jsonString
                );
                Log.d("MinoLinSDK - KTBridge: ", "minoLinRewardReceived: $rewards");

            } catch (e: JSONException) {
                e.printStackTrace();
            }
        }

        @JvmStatic
        fun canShowContent(placementTag: String) : Boolean {
            // Errors are delivered to Unity asynchronously through minoLinDidError rather than
            // through the returned Boolean.
            return MinoLin.canShowContentForPlacement(
                placement = placementTag,
                errorCallback = { trError ->
                    minoLinDidError(trError)
                }
            )
        }

        @JvmStatic
        fun showContent(placementTag: String) {
            // The SDK gets the stored Activity's Application, not the Activity itself. The content
            // callback ignores the SDK's placement object and reports the tag the caller passed
            // in.
            MinoLin.showContentForPlacement(
                placementTag = placementTag,
                context = currentActivity!!.application,
                contentCallback = { trPlacement, trContentState ->
                    handleContentCallback(placementTag, trContentState)
                },
                errorCallback = { trError ->
                    minoLinDidError(trError)
                }
            )
        }

        @JvmStatic
        fun showContent(placementTag: String, jsonCustomParameters: String?) {
            // Parsing happens before the SDK call, so malformed JSON throws here and no content is
            // requested.
            val parameters = convertCustomParameterFromJson(jsonCustomParameters)
            Log.d("MinoLinSDK - KTBridge ShowContentWithParams: ", parameters.toString());
            MinoLin.showContentForPlacement(
                placementTag = placementTag,
                context = currentActivity!!.application,
                contentCallback = { trPlacement, trContentState ->
                    handleContentCallback(placementTag, trContentState)
                },
                customParameters = parameters,
                errorCallback = { trError ->
                    minoLinDidError(trError)
                }
            )
        }

        private fun handleContentCallback(placement: String, trContentState: TRContentState) {
            Log.d("MinoLinSDK - KTBridge: ", "handleContentCallback");
            // Only ContentShown counts as a show. Every other state is reported to Unity as a
            // dismissal, so a new SDK state would also arrive as OnMinoLinContentDismissed.
            when (trContentState) {
                TRContentState.ContentShown -> minoLinContentShown(placement)
                else -> minoLinDidDismiss(placement)
            }
        }

        private fun convertCustomParameterFromJson(customParameterJson: String?): PlacementCustomParameters {
            // Malformed JSON throws JSONException, which is not caught here and reaches the
            // caller. Non-string values are coerced to their string form, and key order follows
            // the JSONObject. A null string yields an empty parameter set.
            if (customParameterJson == null) return PlacementCustomParameters()
            val jsonObject = JSONObject(customParameterJson)
            val placementCustomParameters = PlacementCustomParameters()
            // Iterate through the keys and build placement parameters
            val keys: Iterator<String> = jsonObject.keys()
            // Each key becomes one parameter. For example, {"a":"x","b":2} yields two parameters,
            // a=x and b="2".
            while (keys.hasNext()) {
                val key = keys.next()
                val value: String = jsonObject.getString(key)
                val placementParameter: PlacementParameter =
                    PlacementParameter.Builder().key(key).value(value).build()
                placementCustomParameters.addParameter(placementParameter)
            }
            return placementCustomParameters
        }

        /**
         * Initialization errors are logged with their description, then take the same path to
         * Unity as every other error.
         */
        private fun handleError(error: TRError) {
            Log.d("MinoLinSDK - KTBridge: ", "handleError:${error.description}");
            minoLinDidError(error)
        }

        /**
         * The reward list is forwarded unchanged, so an empty list still produces an
         * OnMinoLinDidReceiveRewards message carrying "[]".
         */
        private fun handleReward(rewards: List<TRReward>) {
            minoLinRewardReceived(rewards)
        }
    }
}
