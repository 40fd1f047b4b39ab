/*
 * Shows a custom-layout dialog offering a survey. The dismiss button only closes it, while accept
 * closes it and then passes a fixed survey URL to the callback.
 */
package unnamed

import android.app.Activity
import android.view.View
import android.support.v7.app.AlertDialog
import android.widget.Button

import com.getkeepsafe.browser.R

object SurveyPrompt {

    fun showSurveyPrompt(activity: Activity, accept: (String) -> Unit) {
        val dialogView = View.inflate(activity, R.layout.dialog_survey_prompt, null)
        val dialog = AlertDialog.Builder(activity).setView(dialogView).create()

        dialogView.findViewById<Button>(R.id.survey_prompt_dismiss).setOnClickListener {
            dialog.dismissDialog()
        }

        dialogView.findViewById<Button>(R.id.survey_prompt_accept).setOnClickListener {
            dialog.dismissDialog()
            accept("https://survey.example/to/SURVEY_ID")
        }

        dialog.showDialog()
    }

}
