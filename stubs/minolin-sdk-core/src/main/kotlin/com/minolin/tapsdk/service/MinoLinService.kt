// Stand-in for the MinoLin service (the maker's server is not served): it keeps what the SDK faces send
// it and answers from a JSON dashboard, read from the file that the system property
// "minolin.dashboard" names or from a string handed to reset(). No value it answers is fixed here.
package com.minolin.tapsdk.service

import com.minolin.tapsdk.models.QQPayload
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.models.TRGrantBoostResponse
import com.minolin.tapsdk.models.TRPlacementDetails
import com.minolin.tapsdk.models.TRReward
import com.minolin.tapsdk.models.TRSurvey
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.File

/** One placement of the dashboard; its TRPlacementDetails are read from the same JSON object. */
@Serializable
class DashboardPlacement(
    val tag: String,
    val identifier: String? = null,
    val payoutEvent: String? = null,
    val surveys: List<TRSurvey> = emptyList(),
    val quickQuestion: QQPayload? = null
)

@Serializable
class Dashboard(val placements: List<JsonObject> = emptyList(), val boostTags: List<String> = emptyList())

object MinoLinService {
    const val ERROR_NOT_INITIALIZED = 1
    const val ERROR_UNKNOWN_PLACEMENT = 2
    const val ERROR_BLANK_TOKEN = 3
    const val ERROR_BLANK_USER = 4
    const val ERROR_BOOST_REFUSED = 5

    private val json = Json { ignoreUnknownKeys = true }

    private lateinit var placements: Map<String, DashboardPlacement>
    private lateinit var details: Map<String, TRPlacementDetails>
    private lateinit var boostTags: List<String>
    private val surveys = HashMap<String, MutableList<TRSurvey>>()

    var apiToken: String? = null
    var userIdentifier: String? = null
    var isReady = false
    val attributes = HashMap<String, Any?>()
    /** The custom parameters of the last placement shown, null where it had none. */
    var customParameters: Map<String, Any?>? = null
    val grantedBoosts = mutableListOf<String>()

    var rewardListener: ((List<TRReward>) -> Unit)? = null
    var quickQuestionListener: ((QQPayload) -> Unit)? = null
    var surveysRefreshedListener: ((String) -> Unit)? = null

    init {
        reset()
    }

    /** Forgets every call and listener and reads the dashboard again (the file, unless one is given). */
    fun reset(dashboardJson: String? = null) {
        val text = dashboardJson ?: System.getProperty("minolin.dashboard")?.let { File(it).readText() } ?: "{}"
        val dashboard = json.decodeFromString<Dashboard>(text)
        val decoded = dashboard.placements.map {
            json.decodeFromJsonElement<DashboardPlacement>(it) to json.decodeFromJsonElement<TRPlacementDetails>(it)
        }
        placements = decoded.associate { it.first.tag to it.first }
        details = decoded.associate { it.first.tag to it.second }
        boostTags = dashboard.boostTags
        surveys.clear()
        placements.values.forEach { surveys[it.tag] = it.surveys.toMutableList() }
        apiToken = null
        userIdentifier = null
        isReady = false
        attributes.clear()
        customParameters = null
        grantedBoosts.clear()
        rewardListener = null
        quickQuestionListener = null
        surveysRefreshedListener = null
    }

    /** Starts the SDK; true when it is ready, else the error has gone to onError. */
    fun initialize(
        apiToken: String,
        userIdentifier: String?,
        attributes: Map<String, Any?>?,
        clearPreviousAttributes: Boolean,
        onError: (TRError) -> Unit
    ): Boolean {
        if (apiToken.isBlank()) {
            onError(TRError(ERROR_BLANK_TOKEN, "initialize needs an API token"))
            return false
        }
        this.apiToken = apiToken
        this.userIdentifier = userIdentifier
        attributes?.let { sendUserAttributes(it, clearPreviousAttributes) }
        isReady = true
        return true
    }

    fun setUserIdentifier(userIdentifier: String?, onError: (TRError) -> Unit) {
        if (userIdentifier.isNullOrBlank()) {
            onError(TRError(ERROR_BLANK_USER, "the user identifier is blank"))
            return
        }
        this.userIdentifier = userIdentifier
    }

    fun sendUserAttributes(attributes: Map<String, Any?>, clearPreviousAttributes: Boolean) {
        if (clearPreviousAttributes) this.attributes.clear()
        this.attributes.putAll(attributes)
    }

    private fun placement(placementTag: String, onError: (TRError) -> Unit): DashboardPlacement? {
        if (!isReady) {
            onError(TRError(ERROR_NOT_INITIALIZED, "the SDK is not initialized"))
            return null
        }
        val placement = placements[placementTag]
        if (placement == null) onError(TRError(ERROR_UNKNOWN_PLACEMENT, "no placement '$placementTag' on the dashboard"))
        return placement
    }

    fun canShowContentForPlacement(placementTag: String, onError: (TRError) -> Unit): Boolean =
        placement(placementTag, onError) != null

    /**
     * Shows the placement: shown, then dismissed; then its quick question goes to the quick-question
     * listener, and its first survey (or the one asked for) is completed and rewarded.
     */
    fun showContentForPlacement(
        placementTag: String,
        surveyId: String?,
        customParameters: Map<String, Any?>?,
        onShown: (String) -> Unit,
        onDismissed: (String) -> Unit,
        onError: (TRError) -> Unit
    ) {
        val placement = placement(placementTag, onError) ?: return
        this.customParameters = customParameters
        onShown(placementTag)
        onDismissed(placementTag)
        placement.quickQuestion?.let { quickQuestionListener?.invoke(it) }
        val list = surveys.getValue(placementTag)
        val survey = list.firstOrNull { surveyId == null || it.surveyId == surveyId } ?: return
        list.remove(survey)
        val reward = TRReward(
            transactionIdentifier = "${placement.identifier}-${survey.surveyId}",
            placementIdentifier = placement.identifier,
            placementTag = placementTag,
            currencyName = survey.currencyName,
            rewardAmount = survey.rewardAmount,
            payoutEventType = placement.payoutEvent
        )
        rewardListener?.invoke(listOf(reward))
        surveysRefreshedListener?.invoke(placementTag)
    }

    fun hasSurveysForPlacement(placementTag: String, onError: (TRError) -> Unit): Boolean =
        !getSurveysForPlacement(placementTag, onError).isNullOrEmpty()

    fun getSurveysForPlacement(placementTag: String, onError: (TRError) -> Unit): MutableList<TRSurvey>? =
        placement(placementTag, onError)?.let { surveys.getValue(placementTag).toMutableList() }

    fun getPlacementDetails(placementTag: String): TRPlacementDetails? =
        placement(placementTag) {}?.let { details[placementTag] }

    fun grantBoost(boostTag: String): TRGrantBoostResponse {
        if (boostTag !in boostTags) {
            return TRGrantBoostResponse(boostTag, false, TRError(ERROR_BOOST_REFUSED, "boost '$boostTag' is not available"))
        }
        grantedBoosts.add(boostTag)
        return TRGrantBoostResponse(boostTag, true)
    }
}
