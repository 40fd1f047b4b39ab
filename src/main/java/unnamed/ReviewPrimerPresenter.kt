/*
 * Runs a two-step review prompt inside one panel view. On construction it logs a view event, shows
 * the first question and wires the yes, no and close buttons. Yes or no fades the panel out, swaps
 * in the store-review or feedback question, rebinds both buttons, and fades it back in. Every
 * final choice and the close button logs an analytics event where the code tracks one, records
 * through userSessionService that the review was asked, and calls onClose. Accepting also opens
 * the store listing or a support email.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.core.App

class ReviewPrimerPresenter(
        private val view: View,
        private val onClose: () -> Unit,
        private val analytics: Analytics = App.analyticsModule.analytics,
        private val userSessionService: UserSessionService = App.serviceModule.userSessionService
) {
    init {
        analytics.trackEvent("REVIEW_REQUEST_PRIMER_VIEW")

        view.findViewById<TextView>(R.id.textview_caption).setText(R.string.review_like_app_title)
        view.findViewById<TextView>(R.id.textview_text).setText(R.string.review_like_app_text)

        view.findViewById<Button>(R.id.button_yes).setOnClickListener {
            showStoreReviewPrompt()
        }
        view.findViewById<Button>(R.id.button_no).setOnClickListener {
            showFeedbackPrompt()
        }
        view.findViewById<ImageButton>(R.id.tabs_close).setOnClickListener {
            markPrompted()
            // A ViewPropertyAnimator starts on its own, so the missing start() still runs the
            // fade; onClose runs after it reaches zero alpha.
            view.animate().alpha(0f).withEndAction {
                onClose()
            }
        }
    }

    /**
     * Chosen from the first question's yes button; it leads to the store-review question.
     */
    private fun showStoreReviewPrompt() {
        analytics.trackEvent("REVIEW_REQUEST_PRIMER_CLICK", "result" to "yes")
        view.animate().alpha(0f).withEndAction {
            analytics.trackEvent("REVIEW_REQUEST_STORE_REVIEW_VIEW")

            // The texts and listeners are swapped inside the end action, while the panel is fully
            // transparent, so the user never sees a mix of old and new content.
            view.findViewById<TextView>(R.id.textview_caption).setText(R.string.review_leave_feedback_title)
            view.findViewById<TextView>(R.id.textview_text).setText(R.string.review_leave_feedback_text)

            view.findViewById<Button>(R.id.button_yes).setText(R.string.review_button_action_yes)
            view.findViewById<Button>(R.id.button_no).setText(R.string.review_button_action_no)

            // setOnClickListener replaces the first-stage listeners, so these buttons no longer
            // lead back to the step-switching methods.
            view.findViewById<Button>(R.id.button_yes).setOnClickListener {
                onStoreReviewAccepted()
            }
            view.findViewById<Button>(R.id.button_no).setOnClickListener {
                onStoreReviewDeclined()
            }

            // Fades the panel back in only after the new content is in place.
            view.animate().alpha(1f).start()
        }.start()
    }

    /**
     * Chosen from the first question's no button; it mirrors showStoreReviewPrompt but swaps in
     * the feedback question.
     */
    private fun showFeedbackPrompt() {
        analytics.trackEvent("REVIEW_REQUEST_PRIMER_CLICK", "result" to "no")
        view.animate().alpha(0f).withEndAction {
            analytics.trackEvent("REVIEW_REQUEST_FEEDBACK_VIEW")

            view.findViewById<TextView>(R.id.textview_caption).setText(R.string.review_tell_us_more_title)
            view.findViewById<TextView>(R.id.textview_text).setText(R.string.review_tell_us_more_text)

            view.findViewById<Button>(R.id.button_yes).setText(R.string.review_button_action_yes)
            view.findViewById<Button>(R.id.button_no).setText(R.string.review_button_action_no)

            view.findViewById<Button>(R.id.button_yes).setOnClickListener {
                onFeedbackAccepted()
            }
            view.findViewById<Button>(R.id.button_no).setOnClickListener {
                onFeedbackDeclined()
            }

            view.animate().alpha(1f).start()
        }.start()
    }

    private fun onStoreReviewAccepted() {
        analytics.trackEvent("REVIEW_REQUEST_STORE_REVIEW_CLICK", "result" to "yes")
        markPrompted()
        // Closes right away without a fade, since the store app is opened next.
        onClose()
        openPlayStoreListing(view.context)
    }

    private fun onStoreReviewDeclined() {
        analytics.trackEvent("REVIEW_REQUEST_STORE_REVIEW_CLICK", "result" to "no")
        markPrompted()
        // Declining fades out first and closes when the animation ends, like the close button.
        view.animate().alpha(0f).withEndAction {
            onClose()
        }
    }

    private fun onFeedbackAccepted() {
        analytics.trackEvent("REVIEW_REQUEST_FEEDBACK_CLICK", "result" to "yes")
        markPrompted()
        onClose()

        // Called after onClose, using the panel's context to start the email.
        SupportEmailHelper.startSupportEmail(view.context, "Feedback")
    }

    private fun onFeedbackDeclined() {
        analytics.trackEvent("REVIEW_REQUEST_FEEDBACK_CLICK", "result" to "no")
        markPrompted()
        view.animate().alpha(0f).withEndAction {
            onClose()
        }
    }

    private fun openPlayStoreListing(context: Context) {
        // The market: scheme is handled by a store app if one is installed; it names this
        // browser's own listing.
        val uri = Uri.parse("market://details?id=com.getkeepsafe.browser")
        val intent = Intent(Intent.ACTION_VIEW, uri)

        try {
            // When no app handles the intent, the thrown exception is swallowed and the user
            // simply sees the panel close.
            context.startActivity(intent)
        } catch (ignorable: Throwable) {
        }
    }

    /**
     * Every path that ends the prompt goes through here before closing.
     */
    private fun markPrompted() {
        userSessionService.markReviewAsked()
    }
}
