/*
 * Models an action as a JSON primary action plus a tree of dependent actions, with fromJson and
 * toJson converting recursively between the two forms.
 */
package com.calsatix.sdk.push

import org.json.JSONArray
import org.json.JSONObject

/**
 * Data class representing a Plasma action configuration
 */
data class PlasmaFCMAction(
    val primaryAction: JSONObject,
    val dependentActions: List<PlasmaFCMAction> = emptyList()
) {
    companion object {
        /**
         * Array entries that are not objects are skipped and a missing primaryAction becomes an
         * empty object, so malformed input yields a partial action rather than an exception.
         */
        fun fromJson(json: JSONObject): PlasmaFCMAction {
            val dependentActions = mutableListOf<PlasmaFCMAction>()
            
            // Parse dependent actions if present
            json.optJSONArray("dependentActions")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val actionJson = arr.optJSONObject(i)
                    actionJson?.let {
                        dependentActions.add(fromJson(it))
                    }
                }
            }

            return PlasmaFCMAction(
                primaryAction = json.optJSONObject("primaryAction") ?: JSONObject(),
                dependentActions = dependentActions
            )
        }
    }

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("primaryAction", primaryAction)
            
            val dependentActionsArray = JSONArray()
            dependentActions.forEach { action ->
                dependentActionsArray.put(action.toJson())
            }
            // dependentActions is written even when empty, so output passed back through fromJson
            // rebuilds the same structure.
            put("dependentActions", dependentActionsArray)
        }
    }
}
