/*
 * Builds the three onboarding pages on demand for a view pager from one shared page layout,
 * choosing the colour, image and text by position. Only the last page shows its button container,
 * whose two buttons run the create-PIN and skip-PIN callbacks passed to the constructor.
 * instantiateItem adds each page to the container and returns the page view as its key object,
 * destroyItem removes that same view, and isViewFromObject matches a view to its key by equality.
 * The page count is fixed by NUM_PAGES, which has to agree with the positions the when block
 * handles.
 */
package unnamed

import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.getkeepsafe.browser.R

class OnboardingAdapter(
    private val onCreatePin: () -> Unit,
    private val onSkipPin: () -> Unit
) : PagerAdapter() {

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    val context = container.context
    // attachToRoot is false so the container's layout params apply while the view stays detached;
    // it is added explicitly below.
    val onboardingView = LayoutInflater.from(context).inflate(R.layout.layout_onboarding_page, container, false)
    when (position) {
      0 -> {
        onboardingView.setBackgroundColor(ContextCompat.getColor(context, R.color.onboardingBackground1))
        onboardingView.findViewById<ImageView>(R.id.onboarding_image).setImageResource(R.drawable.ic_onboarding_image_1)
        onboardingView.findViewById<TextView>(R.id.onboarding_title).setText(R.string.onboarding_1_title)
        onboardingView.findViewById<TextView>(R.id.onboarding_description).setText(R.string.onboarding_1_description)
        val buttonsContainer: LinearLayout = onboardingView.findViewById(R.id.onboarding_button_container)
        // INVISIBLE rather than GONE keeps the button container's space reserved on the first two
        // pages.
        buttonsContainer.visibility = View.INVISIBLE
      }
      1 -> {
        onboardingView.setBackgroundColor(ContextCompat.getColor(context, R.color.onboardingBackground2))
        onboardingView.findViewById<ImageView>(R.id.onboarding_image).setImageResource(R.drawable.ic_onboarding_image_2)
        onboardingView.findViewById<TextView>(R.id.onboarding_title).setText(R.string.onboarding_2_title)
        onboardingView.findViewById<TextView>(R.id.onboarding_description).setText(R.string.onboarding_2_description)
        val buttonsContainer = onboardingView.findViewById<LinearLayout>(R.id.onboarding_button_container)
        buttonsContainer.visibility = View.INVISIBLE
      }
      2 -> {
        onboardingView.setBackgroundColor(ContextCompat.getColor(context, R.color.onboardingBackground3))
        onboardingView.findViewById<ImageView>(R.id.onboarding_image).setImageResource(R.drawable.ic_onboarding_image_3)
        onboardingView.findViewById<TextView>(R.id.onboarding_title).setText(R.string.onboarding_3_title)
        onboardingView.findViewById<TextView>(R.id.onboarding_description).setText(R.string.onboarding_3_description)
        val buttonsContainer: LinearLayout = onboardingView.findViewById(R.id.onboarding_button_container)
        buttonsContainer.visibility = View.VISIBLE
        // Both buttons only forward to the constructor callbacks; the adapter does not change
        // pages itself.
        onboardingView.findViewById<Button>(R.id.onboarding_create_pin).setOnClickListener { onCreatePin() }
        onboardingView.findViewById<Button>(R.id.pin_skip).setOnClickListener { onSkipPin() }
      }
    }
    // The pager expects instantiateItem to attach the page, and the returned view becomes the key
    // passed back to destroyItem and isViewFromObject.
    container.addView(onboardingView)
    return onboardingView
  }

  override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
    // The cast holds because every key this adapter returns is the page view itself.
    container.removeView(item as View)
  }

  override fun isViewFromObject(view: View, item: Any): Boolean {
    return view == item
  }

  override fun getCount(): Int {
    return NUM_PAGES
  }

  companion object {
    private const val NUM_PAGES = 3
  }
}
