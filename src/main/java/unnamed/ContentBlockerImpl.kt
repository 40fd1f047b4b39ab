/*
 * Loads category domain block lists and a whitelist from raw JSON resources on a background
 * thread, then enables categories based on stored preferences. checkRequest lets same-host and
 * whitelisted requests through. It blocks a resource whose host, or any parent domain of it,
 * appears in an enabled category. Category on/off state is persisted in SharedPreferences under a
 * per-category key, and enabledBlocks holds the live sets checked per request. Before the
 * blacklist has loaded enabledBlocks stays empty, so every request is allowed.
 */
package unnamed

import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import android.util.JsonReader
import com.getkeepsafe.browser.R
import io.reactivex.Completable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * Not thread safe
 */
class ContentBlockerImpl(
    private val resources: Resources,
    private val appPreferences: SharedPreferences
) : ContentBlocker {

    /**
     * Categories in the blacklist resource that are skipped and never loaded.
     */
    private val legacyCategories = setOf("Legacy Disconnect", "Legacy Content")
    /**
     * Category name to the set of blocked domains read from the blacklist.
     */
    private val categoryDomains = HashMap<String, MutableSet<String>>()
    /**
     * Maps each property domain from the whitelist to the resource domains allowed when the page
     * host falls under it.
     */
    private val whitelistMap = HashMap<String, MutableSet<String>>()
    /**
     * Enabled category to its domain set, holding the same set objects as categoryDomains; access
     * is guarded by synchronizing on this map.
     */
    private val enabledBlocks = HashMap<String, MutableSet<String>>()

    init {
        // Lists load on the io scheduler, so construction returns at once; a loading error is only
        // logged and onBlockerInitialized is then not called.
        Completable.fromCallable(LoadListsCallable { loadLists() })
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = { Logger.d(it) },
                onComplete = { onBlockerInitialized() }
            )
    }

    private fun loadLists() {
        loadBlacklist()
        loadWhitelist()
    }

    private fun onBlockerInitialized() {
        Logger.d("Loaded content blocker lists, enabling blockers")

        val list = listOf("Advertising", "Analytics", "Social", "Content")
        for (category in list) {
            // Replays each stored or default state now that categoryDomains is filled; a
            // setCategoryEnabled(true) made before loading found no domains and added nothing.
            setCategoryEnabled(category, isCategoryEnabled(category))
        }
    }

    private fun loadBlacklist() {
        // A block list looks like
        //
        // "categories": {
        //    "category": [ { "provider": { "domain": [] } (repeats) } ]
        // }

        JsonReader(InputStreamReader(
            resources.openRawResource(R.raw.blacklist), StandardCharsets.UTF_8)).use {
            it.beginObject()
            while (it.hasNext()) {
                val token = it.nextName()
                if (token == "categories") {
                    it.beginObject()
                    while (it.hasNext()) {
                        val categoryName = it.nextName()
                        // Skip ignored categories
                        if (categoryName in legacyCategories) {
                            it.skipValue()
                            continue
                        }
                        val domains = mutableSetOf<String>()
                        readCategory(it, domains)

                        // A repeated category name replaces the earlier set.
                        categoryDomains[categoryName] = domains
                    }
                    it.endObject()
                } else {
                    it.skipValue()
                }
            }
            it.endObject()
        }

        // Merge the Disconnect category into Social
        val disconnect = categoryDomains["Disconnect"]
        val social = categoryDomains["Social"]
        // If either category is missing, Disconnect stays separate and is not among the categories
        // onBlockerInitialized enables.
        if (social != null && disconnect != null) {
            social.addAll(disconnect)
            categoryDomains.remove("Disconnect")
        }
    }

    /**
     * Reads one category array: each element is an object with a single provider key. That key's
     * object maps names to either a string, which is skipped, or an array of domains added to the
     * given set.
     */
    private fun readCategory(it: JsonReader, domains: MutableSet<String>) {
        it.beginArray()
        // domain maps
        while (it.hasNext()) {
            it.beginObject()
            it.nextName() // domain name, ignored
            // domain obj
            it.beginObject()
            while (it.hasNext()) {
                // skipValue on a name token consumes just the name, leaving its value next.
                it.skipValue() // resource-type
                // peek returns a JsonToken enum, so this compares the token type's name.
                if (it.peek().name == "STRING") {
                    it.skipValue() // ignored
                    continue
                }

                // string entries
                it.beginArray()
                while (it.hasNext()) {
                    val domain = it.nextString()
                    domains.add(domain)
                }

                it.endArray()
            }
            it.endObject()
            it.endObject()
        }

        it.endArray()
    }

    private fun loadWhitelist() {
        // A white list looks like
        //
        // "source_domain" : {
        //   "properties": [],
        //   "resources": []
        // }

        JsonReader(
            InputStreamReader(resources.openRawResource(R.raw.whitelist), StandardCharsets.UTF_8))
            .use {
                it.beginObject()
                while (it.hasNext()) {
                    it.nextName() // source domain, ignored
                    it.beginObject()
                    val trackingDomain = mutableListOf<String>()
                    val resources = mutableSetOf<String>()
                    while (it.hasNext()) {
                        when (it.nextName()) {
                            "properties" -> {
                                it.beginArray()
                                while (it.hasNext()) {
                                    val prop = it.nextString()
                                    trackingDomain.add(prop)
                                }
                                it.endArray()
                            }
                            "resources" -> {
                                it.beginArray()
                                while (it.hasNext()) {
                                    val r = it.nextString()
                                    resources.add(r)
                                }
                                it.endArray()
                            }
                        }
                    }

                    // Build up the whitelist
                    if (trackingDomain.isNotEmpty() && resources.isNotEmpty()) {
                        for (prop in trackingDomain) {
                            whitelistMap[prop] = resources
                        }
                    }

                    it.endObject()
                }
                it.endObject()
            }
    }

    override fun checkRequest(host: Uri, resource: Uri): BlockerResult {
        // Same-host requests and resources with no host, for example data: URIs, are always
        // allowed.
        if (resource.host == null || host.host == resource.host) {
            return BlockerResult(isAllowed = true)
        }

        // Check our domains
        val domainSuffixes = domainSuffixes(host.host ?: "")
        val resourceSuffixes = domainSuffixes(resource.host)

        // Check the whitelist first
        for (suffix in domainSuffixes) {
            // Example: page news.example.com checks keys news.example.com and example.com; if
            // example.com maps to {cdn.net}, a resource from img.cdn.net matches through its
            // suffix cdn.net.
            whitelistMap[suffix]?.let { list ->
                if (resourceSuffixes.any { list.contains(it) }) {
                    // If any of the entries are in the whitelist, we're free to go
                    return BlockerResult(isAllowed = true)
                }
            }
        }

        // Check the blacklist
        synchronized(enabledBlocks) {
            // Categories are visited in HashMap order, so when a domain is in several enabled
            // categories the reported category follows that order.
            enabledBlocks.forEach {
                if (resourceSuffixes.any { suffix -> it.value.contains(suffix) }) {
                    return BlockerResult(isAllowed = false, category = it.key)
                }
            }
        }

        return BlockerResult(isAllowed = true)
    }

    /**
     * Example: a.b.example.com gives [a.b.example.com, b.example.com, example.com]; a single label
     * such as localhost gives an empty list, since at least two labels are kept.
     */
    private fun domainSuffixes(domain: String): List<String> {
        val suffixes = mutableListOf<String>()
        val parts = domain.split('.')
        for (i in parts.size downTo 2) {
            suffixes.add(parts.takeLast(i).joinToString("."))
        }
        return suffixes
    }

    override fun setCategoryEnabled(category: String, enable: Boolean) {
        val key = prefKey(category)
        // The preference is written first, so the choice persists even when the lists are not
        // loaded yet and the category cannot be enabled now.
        appPreferences.putValue(key, enable)

        synchronized(enabledBlocks) {
            if (!enable) {
                enabledBlocks.remove(category)
                return
            }

            // The list already has an entry for this category, no need to add it again
            if (enabledBlocks.contains(category)) return

            if (categoryDomains.containsKey(category)) {
                // Stores the same set object, not a copy, so for Social the set merged with
                // Disconnect is what gets checked.
                enabledBlocks[category] = categoryDomains[category] ?: return
            }
        }
    }

    override fun isCategoryEnabled(category: String): Boolean {
        val key = prefKey(category)
        // Unknown categories return false at once and write no preference.
        val defaultValue = when (category) {
            "Advertising", "Analytics", "Social" -> true
            "Content" -> false
            else -> return false
        }

        // Records the default on first query, so later reads, including getEnabledCategories, see
        // it.
        if (!appPreferences.contains(key)) {
            appPreferences.putValue(key, defaultValue)
        }

        return appPreferences.getBoolean(key, defaultValue)
    }

    private fun prefKey(category: String) = "PREF_KEY_BLOCK_CATEGORY_$category"

    override fun getEnabledCategories(): List<String> {
        val filters = mutableListOf<String>()

        val list = listOf("Advertising", "Analytics", "Social", "Content")
        for (category in list) {
            // Defaulting to false here means a category never written via isCategoryEnabled or
            // setCategoryEnabled is left out, even if its default is on.
            if (!appPreferences.getBoolean(prefKey(category), false)) {
                continue
            }
            // Maps to lowercase labels in the fixed order; for example, Advertising and Social on
            // gives [ad, social].
            when (category) {
                "Advertising" -> filters.add("ad")
                "Analytics" -> filters.add("analytics")
                "Social" -> filters.add("social")
                "Content" -> filters.add("content")
            }
        }

        return filters
    }
}
