/*
 * Shows a grid of images supplied by the presenter, lets the user pick some or all of them, and
 * asks the presenter to download the picks once storage permission is granted. Each Image carries
 * its own selection state in a BehaviorSubject. Grid cells subscribe to that subject to animate
 * their overlay, and updateState recomputes the title, the select-all checkbox and the save button
 * after every change. A full-width header row at adapter position 0 holds the select-all checkbox.
 * Saving goes through queueDownloads, then the permission check, then onPermissionsGranted and
 * presenter.downloadImages; the presenter's startDownload callback ends the activity with
 * RESULT_OK.
 */
package com.getkeepsafe.browser.image

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.getkeepsafe.browser.R
import com.getkeepsafe.browser.common.core.App
import com.getkeepsafe.browser.common.mvp.PinMvpActivity
import com.squareup.picasso.Picasso
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import pub.devrel.easypermissions.EasyPermissions

import unnamed.ImageDownloadContract
import unnamed.ImageDownloadPresenter
import unnamed.PhotoVaultPrompt
import com.getkeepsafe.browser.R.id as Id
import unnamed.ItemAdapter
import unnamed.isKiiSafeInstalled

class ImagesActivity: PinMvpActivity<ImageDownloadContract.Presenter>(),
        ImageDownloadContract.View,
        EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks {
    companion object {
        private const val SAVED_IMAGES_SELECTED = "images_selected"
        private const val SAVED_ALL_SELECTED = "all_selected"
        private const val OVERLAY_ALPHA = 0.5f
        private const val REQUEST_STORAGE_PERMISSION = 1000

        /**
         * The caller should start this for a result, since startDownload sets RESULT_OK before
         * finishing.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, ImagesActivity::class.java)
        }
    }

    /**
     * isSelected defaults to a fresh subject seeded with false, so each image starts unselected
     * and holds its own state.
     */
    data class Image(val type: ImageType,
                     val data: String,
                     val isSelected: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false))
    enum class ImageType {
        SCREENSHOT,
        URL,
        BASE64
    }

    /**
     * Carries only the initial checked state of the select-all checkbox when the header is bound.
     */
    private class HeaderModel(val isSelected: Boolean)

    override var presenter: ImageDownloadContract.Presenter = ImageDownloadPresenter(this)
    private val analytics = App.analyticsModule.analytics
    /**
     * Holds the HeaderModel first and the images after it, so image i of imageList sits at adapter
     * position i + 1.
     */
    private val adapter = ItemAdapter<Any>()
    private var imageList: List<Image> = ArrayList()
    /**
     * Kept from the last header bind so updateState can sync the checkbox; it is null until the
     * header is bound.
     */
    private var headerView: View? = null
    /**
     * Indices into imageList, used only to carry the selection across a saved Bundle.
     */
    private var selectedList: ArrayList<Int> = ArrayList()
    private var isAllSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_images)
        initializeUi(savedInstanceState)
    }

    private fun initializeUi(savedInstanceState: Bundle?) {
        val toolbar = findViewById<Toolbar>(Id.images_toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayShowTitleEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }

        // On a fresh start there is no Bundle, so the empty list and false stay in place.
        selectedList = savedInstanceState?.getIntegerArrayList(SAVED_IMAGES_SELECTED) ?: selectedList
        isAllSelected = savedInstanceState?.getBoolean(SAVED_ALL_SELECTED, false) ?: isAllSelected
        imageList = presenter.selectImages(selectedList)
        analytics.trackEvent("PV_IMPORT_IMAGES_VIEW",
                "image_count" to imageList.size)

        // Small sets get larger cells: 12 images give 3 columns, 13 give 4.
        val spanCount = if (imageList.size <= 12) 3 else 4
        val tabsRecycler = findViewById<RecyclerView>(Id.tabs_blocked_list)
        val layoutManager = GridLayoutManager(this, spanCount)
        layoutManager.setSpanSizeLookup(GridSpanSizeLookup(spanCount))
        tabsRecycler.layoutManager = layoutManager
        findViewById<RecyclerView>(Id.tabs_blocked_list).adapter = adapter

        adapter.register<Image>(R.layout.item_import_image) { data, view, _ ->
            when (data.type) {
                ImageType.URL -> {
                    Picasso.with(this@ImagesActivity).load(data.data).into(view.findViewById<ImageView>(Id.image_view))
                    view.findViewById<LinearLayout>(Id.screenshot_label).visibility = View.GONE
                }

                // skip past the "base64," prefix so only the encoded payload gets decoded
                ImageType.BASE64,
                ImageType.SCREENSHOT -> {
                    val base64Index = data.data.indexOf("base64") + 7
                    val baseString = data.data.substring(base64Index)
                    val decode = Base64.decode(baseString, Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.size)
                    view.findViewById<ImageView>(Id.image_view).setImageBitmap(bitmap)
                    if (data.type == ImageType.SCREENSHOT) {
                        view.findViewById<LinearLayout>(Id.screenshot_label).visibility = View.VISIBLE
                    } else {
                        view.findViewById<LinearLayout>(Id.screenshot_label).visibility = View.GONE
                    }
                }
            }

            (view.getTag(Id.image_selection_check) as? Disposable)?.dispose()
            // A BehaviorSubject replays its current value on subscribe, so the overlay shows the
            // right state as soon as the cell is bound.
            view.setTag(Id.image_selection_check, data.isSelected.subscribe {
                if (it) {
                    view.findViewById<View>(Id.view_selection_overlay).visibility = View.VISIBLE
                    view.findViewById<View>(Id.view_selection_overlay).animate().alpha(OVERLAY_ALPHA)
                    view.findViewById<ImageView>(Id.image_selection_check).visibility = View.VISIBLE
                    view.findViewById<ImageView>(Id.image_selection_check).animate().alpha(1f)
                } else {
                    // The view is hidden only in the end action, so the fade to 0 can finish
                    // before it is set to GONE.
                    view.findViewById<View>(Id.view_selection_overlay).animate().alpha(0f).withEndAction {
                        view.findViewById<View>(Id.view_selection_overlay).visibility = View.GONE
                    }
                    view.findViewById<ImageView>(Id.image_selection_check).animate().alpha(0f).withEndAction {
                        view.findViewById<ImageView>(Id.image_selection_check).visibility = View.GONE
                    }
                }
            })

            view.setOnClickListener {
                // The toggle only changes the subject; the subscription above animates the cell,
                // and updateState refreshes the counts.
                data.isSelected.onNext(!(data.isSelected.value ?: false))
                updateState()
            }
        }

        adapter.register<HeaderModel>(R.layout.item_import_header) { data, view, _ ->
            headerView = view
            view.findViewById<CheckBox>(Id.import_all_images).isChecked = data.isSelected
            view.findViewById<CheckBox>(Id.import_all_images).setOnClickListener {
                analytics.trackEvent("PV_IMPORT_SELECT_ALL_CLICKED",
                        "state" to it.findViewById<CheckBox>(Id.import_all_images).isChecked)
                // Pushes the checkbox's new state into every image, including images whose cells
                // are off screen, so their cells show it when bound.
                imageList.forEach {
                    it.isSelected.onNext(view.findViewById<CheckBox>(Id.import_all_images).isChecked)
                }
                updateState()
            }

            if (!isKiiSafeInstalled(this)) {
                view.findViewById<TextView>(Id.import_learn_more).visibility = View.VISIBLE
                view.findViewById<TextView>(Id.import_learn_more).setOnClickListener {
                    PhotoVaultPrompt.showInstallPrompt(this, analytics)
                }
            } else {
                view.findViewById<TextView>(Id.import_learn_more).visibility = View.GONE
            }
        }

        // The header goes in first, which matches GridSpanSizeLookup giving position 0 the full
        // row.
        val adapterList = mutableListOf<Any>(HeaderModel(isAllSelected))
        adapterList.addAll(imageList)
        adapter.setItems(adapterList)
        findViewById<Button>(Id.images_save).setOnClickListener { queueDownloads() }
        // Sets the initial title and button state from the restored selection before any user
        // input.
        updateState()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        analytics.trackEvent("STORAGE_PERMISSION_REQUEST")
        val allAccepted = EasyPermissions.hasPermissions(this, *permissions)
        if (allAccepted) {
            analytics.trackEvent("STORAGE_PERMISSION_GRANTED")
        }

        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied on
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up navigation goes through onBackPressed, so the selection is cleared and the cancel
        // event is tracked just as for the back key.
        val shouldExitActivity = item?.itemId == android.R.id.home
        if (!shouldExitActivity) return super.onOptionsItemSelected(item)
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        presenter.clearSelection()
        analytics.trackEvent("PV_IMPORT_CANCEL")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Rebuilt from the subjects at save time. For example, with images 0 and 2 selected the
        // Bundle stores [0, 2].
        selectedList.clear()
        imageList.forEachIndexed { index, image ->
            if (image.isSelected.value ?: false) {
                selectedList.add(index)
            }
        }
        outState.putIntegerArrayList(SAVED_IMAGES_SELECTED, selectedList)
        outState.putBoolean(SAVED_ALL_SELECTED, isAllSelected)
    }

    private fun queueDownloads() {
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // When the permission is already held, onPermissionsGranted is called directly, so both
        // paths reach the same download call.
        if (EasyPermissions.hasPermissions(this, *perms)) {
            onPermissionsGranted(REQUEST_STORAGE_PERMISSION, mutableListOf(*perms))
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permission_storage_rationale),
                    REQUEST_STORAGE_PERMISSION,
                    *perms)
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // Once a permission is permanently denied, the system no longer shows its prompt. The
        // snackbar therefore offers app settings instead of asking again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            analytics.trackEvent("STORAGE_PERMISSION_DENIED_PERMANENTLY")
            Snackbar
                    .make(findViewById(android.R.id.content), R.string.permission_storage_rationale, Snackbar.LENGTH_LONG)
                    .setAction(R.string.permission_storage_settings) {
                        analytics.trackEvent("STORAGE_PERMISSION_SETTINGS_CLICKED")
                        launchAppSettings()
                    }
                    .show()
        } else {
            analytics.trackEvent("STORAGE_PERMISSION_DENIED")
            Toast
                    .makeText(this, R.string.permission_storage_denied, Toast.LENGTH_LONG)
                    .show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // The whole list goes to the presenter; choosing which images to download from their
        // subjects is left to it.
        presenter.downloadImages(imageList)
    }

    /**
     * Called back by the presenter through the view contract once it has started the downloads.
     */
    override fun startDownload(numImagesSelected: Int) {
        analytics.trackEvent("PV_IMPORT_SAVE",
                "image_count" to imageList.size,
                "images_selected" to numImagesSelected)
        setResult(RESULT_OK)
        finish()
    }

    override fun onRationaleDenied(requestCode: Int) {
        analytics.trackEvent("STORAGE_PERMISSION_RATIONALE",
                "accepted" to false)
    }

    override fun onRationaleAccepted(requestCode: Int) {
        analytics.trackEvent("STORAGE_PERMISSION_RATIONALE",
                "accepted" to true)
    }

    private fun updateState() {
        // Example: with 3 of 5 images selected, the title uses the plural for 3, the checkbox is
        // unchecked and save is enabled. With an empty list, all() is true and any() is false, so
        // the checkbox is checked and save is disabled.
        val count = imageList.count { it.isSelected.value ?: false }
        title = resources.getQuantityString(R.plurals.photo_vault_selected_count, count, count)
        val all = imageList.all { it.isSelected.value ?: false }
        headerView?.findViewById<CheckBox>(Id.import_all_images)?.isChecked = all
        // Stored so that onSaveInstanceState can write the current value rather than the one
        // restored at creation.
        isAllSelected = all
        findViewById<Button>(Id.images_save).isEnabled = imageList.any { it.isSelected.value ?: false }
    }

    // The header at position 0 spans the full row
    private class GridSpanSizeLookup(private val spanCount: Int): GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Every image takes one column, so a row holds spanCount images.
            return if (position == 0) spanCount else  1
        }
    }
}
