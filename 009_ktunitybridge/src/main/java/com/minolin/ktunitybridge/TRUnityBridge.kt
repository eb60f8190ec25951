/*
 * Connects Unity's C# side to the MinoLin SDK in both directions. Unity calls the static entry
 * points to initialize, set the user, check placements and show content, and the SDK's callbacks
 * come back through the handle methods, which send string messages to the Unity object
 * "MinoLinSDK". The only shared state is a weak reference to the activity, saved by initialize and
 * read by both showContent overloads, so initialize must run first. Rewards and errors are encoded
 * as JSON text because each Unity message carries a single string.
 */
package com.minolin.ktunitybridge

import android.app.Activity
import android.util.Log
import com.minolin.tapsdk.MinoLin
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.callback.TRRewardCallback
import com.minolin.tapsdk.models.PlacementCustomParameters
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRPlacement
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.state.TRContentState
import com.unity3d.player.UnityPlayer
import java.lang.ref.WeakReference
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONException
import org.json.JSONObject

class TRUnityBridge {

    companion object {
        /**
         * Held weakly so the bridge does not keep the activity alive. It is null until initialize
         * runs, and get returns null once the activity has been collected.
         */
        private var activityRef: WeakReference<Activity>? = null

        private fun getCurrentActivity(): Activity? {
            return activityRef?.get()
        }

        private fun setCurrentActivity(value: Activity) {
            activityRef = WeakReference(value)
        }

        @JvmStatic
        fun initialize(apiToken : String, userIdentifier: String, activity: Activity){
            Log.d("Initializing Bridge", "Configuring")

            setCurrentActivity(activity)

            activity.runOnUiThread{
                MinoLin.initialize(apiToken, userIdentifier, activity,
                    object : TRRewardCallback {
                        override fun onReward(rewards: List<TRReward>) {
                            handleRewards(rewards)
                        }
                    },
                    object: TRErrorCallback{
                        override fun onError(trError: TRError) {
                            handleError(trError)
                        }
                    }
                )
            }
        }

        /**
         * Sends the placement tag as the message text, so Unity can tell which placement appeared.
         */
        fun minoLinContentShown(placementTag: String) {
            // "MinoLinSDK" must match the receiving Unity object's name, and each method name
            // must match a handler on it, or nothing receives the message.
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinContentShown", placementTag)
        }

        fun minoLinDidDismiss(placementTag: String) {
            UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinContentDismissed", placementTag)
        }

        /**
         * The whole TRError object is encoded, not just its description, so Unity receives every
         * field the serializer emits.
         */
        fun minoLinDidError(error: TRError) {
            try {
                // convert the error to a json then serialize it to string
                // we have to json convert it as we only have one string param to send back to unity
                val errorMessage = Json.Default.encodeToString(error);
                UnityPlayer.UnitySendMessage("MinoLinSDK", "MinoLinDidError", errorMessage)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun updateCurrentUser(userIdentifier: String?){
            MinoLin.setUserIdentifier (userIdentifier,
                object: TRErrorCallback{
                    override fun onError(trError: TRError) {
                        minoLinDidError(trError)
                    }
                }
            )
        }

        /**
         * The rewards list is encoded as one JSON array, so every reward from a single SDK
         * callback arrives in one Unity message.
         */
        fun minoLinRewardReceived(rewards: List<TRReward>) {
            try {
                // convert the array of rewards into a json array then serialize it to string
                val message = Json.Default.encodeToString(rewards)
                UnityPlayer.UnitySendMessage("MinoLinSDK", "OnMinoLinDidReceiveRewards", message)
                Log.d("MinoLinSDK - KTBridge: ", "minoLinRewardReceived: " + rewards)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun canShowContent(placementTag: String): Boolean {
            return MinoLin.canShowContentForPlacement(placementTag,
                object: TRErrorCallback{
                    override fun onError(trError: TRError){
                        minoLinDidError(trError)
                    }
                }
            )
        }

        @JvmStatic
        fun showContent(placementTag: String) {
            // Application is null if initialize was never called or the activity has been
            // collected, and it is passed to the SDK as is.
            MinoLin.showContentForPlacement(placementTag, getCurrentActivity()?.application,
                object: TRContentCallback {
                    override fun onContentShown(placement: TRPlacement) {
                        // The placement tag captured from the call is reported, not the
                        // TRPlacement the SDK passes in.
                        handleContentCallback(placementTag, TRContentState.ContentShown)
                    }

                    override fun onContentDismissed(placement: TRPlacement) {
                        handleContentCallback(placementTag, TRContentState.ContentDismissed)
                    }
                },
                object: TRErrorCallback{
                    override fun onError(trError: TRError){
                        minoLinDidError(trError)
                    }
                }
            )
        }

        @JvmStatic
        fun showContent(placementTag: String, jsonCustomParameters : String?){
            // A null string yields an empty parameter set. Malformed JSON makes JSONObject throw,
            // and nothing in this method catches that.
            val customParameters = convertCustomParameterFromJson(jsonCustomParameters)
            Log.d("MinoLinSDK - KTBridge ShowContentWithParams: ", customParameters.toString())
            MinoLin.showContentForPlacement(placementTag, getCurrentActivity()?.application, customParameters,
                object: TRContentCallback {
                    override fun onContentShown(placement: TRPlacement) {
                        handleContentCallback(placementTag, TRContentState.ContentShown)
                    }

                    override fun onContentDismissed(placement: TRPlacement) {
                        handleContentCallback(placementTag, TRContentState.ContentDismissed)
                    }
                },
                object: TRErrorCallback{
                    override fun onError(trError: TRError){
                        minoLinDidError(trError)
                    }
                }
            )
        }

        /**
         * Turns a flat JSON object into one key/value parameter per entry. For example,
         * {"level":3,"mode":"hard"} becomes level="3" and mode="hard", because getString returns
         * non-string values as text.
         */
        private fun convertCustomParameterFromJson(customParameterJson: String?) : PlacementCustomParameters {
            val customParameters = PlacementCustomParameters()

            if(customParameterJson == null){
                return customParameters
            }

            val customParameterObject = JSONObject(customParameterJson)
            val keys = customParameterObject.keys()
            while(keys.hasNext()){
                val key = keys.next()
                val value = customParameterObject.getString(key)
                customParameters.addParameter(PlacementCustomParameters.PlacementParameter.Builder().key(key).value(value).build())
            }

            return customParameters
        }

        /**
         * Any state other than ContentShown is reported to Unity as a dismissal.
         */
        internal fun handleContentCallback(placementTag: String, trContentState: TRContentState) {
            Log.d("MinoLinSDK - KTBridge: ", "handleContentCallback")
            if (trContentState == TRContentState.ContentShown) {
                minoLinContentShown(placementTag)
            } else {
                minoLinDidDismiss(placementTag)
            }
        }

        /**
         * Logs the description before forwarding, so SDK-level errors leave a trace in logcat.
         */
        internal fun handleError(error: TRError) {
            Log.d("MinoLinSDK - KTBridge: ", "handleError:" + error.description)
            minoLinDidError(error)
        }

        internal fun handleRewards(rewards: List<TRReward>) {
            minoLinRewardReceived(rewards)
        }
    }
}
