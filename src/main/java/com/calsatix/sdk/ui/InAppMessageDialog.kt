/*
 * Shows an in-app message as a dialog with one OK button. newInstance copies the title and body
 * from the message content into a JSON string under the "config" argument. onCreate reads that
 * string back, and onCreateDialog parses it to set the dialog's title and text.
 */
package com.calsatix.sdk.ui

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle

import com.calsatix.sdk.models.InAppMessage

import org.json.JSONObject

class InAppMessageDialog : DialogFragment() {
    private var messageConfig: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        messageConfig = arguments?.getString("config")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no config an empty object is parsed, so optString gives an empty title and body
        // instead of throwing.
        val config = JSONObject(messageConfig ?: "{}")
        return AlertDialog.Builder(activity)
            .setTitle(config.optString("title"))
            .setMessage(config.optString("body"))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        fun newInstance(message: InAppMessage): InAppMessageDialog {
            val fragment = InAppMessageDialog()
            val args = Bundle()
            // Serialize content to pass it
            val config = JSONObject().apply {
                put("title", message.content.optString("title"))
                put("body", message.content.optString("body"))
            }
            args.putString("config", config.toString())
            fragment.arguments = args
            return fragment
        }
    }
}
