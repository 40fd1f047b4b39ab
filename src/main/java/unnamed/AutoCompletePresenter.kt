/*
 * Shows search suggestions for typed text in a RecyclerView inside the given view.
 * updateSuggestions fetches them from SuggestionClient and shows the view only when at least one
 * came back. A tapped row is tracked in analytics and then handed to suggestionListener.
 * clearSuggestions cancels any pending fetch and hides the view.
 */
package unnamed

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.core.App
import io.reactivex.disposables.Disposable

class AutoCompletePresenter constructor(
        context: Context,
        private val autoCompleteView: View,
        private val analytics: Analytics = App.analyticsModule.analytics) {

    private var subscription: Disposable? = null
    private val adapter = ItemAdapter<String>()
    /**
     * Set by the owner. While it is null, taps are still tracked but no listener receives the
     * result.
     */
    var suggestionListener: ((String) -> Unit)? = null

    init {
        autoCompleteView.findViewById<RecyclerView>(R.id.auto_complete_list).layoutManager = LinearLayoutManager(context)
        autoCompleteView.findViewById<RecyclerView>(R.id.auto_complete_list).adapter = adapter

        // String items use the suggestion row layout. Each bind sets the row text and a fresh
        // click listener that captures that row's result and order.
        adapter.register(String::class.java, R.layout.item_auto_complete_suggestion, 1) { result, view, order ->
            view.findViewById<TextView>(R.id.text_view_suggestion).text = result
            view.setOnClickListener {
                // Reported as order + 1, so an order of 0 is sent as 1.
                analytics.trackEvent("AUTOCOMPLETE_CLICK", "order" to order + 1)
                suggestionListener?.invoke(result)
            }
        }
    }

    fun updateSuggestions(text: String) {
		// Disposing the previous fetch first stops a slower, older response from replacing
		// suggestions for newer text.
		subscription?.dispose()
		subscription = SuggestionClient.fetchSuggestions(text).subscribe({ suggestions ->
			autoCompleteView.visibility = if (suggestions.isNotEmpty()) View.VISIBLE else View.GONE
			adapter.setItems(suggestions)
		})
	}

    fun clearSuggestions() {
        // Clearing the handle means a later clear or update finds nothing left to dispose.
        subscription?.dispose()
        subscription = null
        autoCompleteView.visibility = View.GONE
        adapter.setItems(listOf())
    }
}
