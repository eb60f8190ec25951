// Stand-in for the older MinoLin SDK's models, as bridge 007 imports them: the core stand-in's models
// under this package's names, and its own custom parameters.
package com.minolin.tapresearchkotlinsdk.models

typealias TRError = com.minolin.tapsdk.models.TRError

typealias TRReward = com.minolin.tapsdk.models.TRReward

class PlacementCustomParameters {
    val parameters = mutableListOf<PlacementParameter>()

    fun addParameter(parameter: PlacementParameter) {
        parameters.add(parameter)
    }

    override fun toString() = parameters.associate { it.key to it.value }.toString()

    class PlacementParameter(val key: String, val value: String?) {
        class Builder {
            private var key = ""
            private var value: String? = null

            fun key(key: String) = apply { this.key = key }

            fun value(value: String?) = apply { this.value = value }

            fun build() = PlacementParameter(key, value)
        }
    }
}
