/*
 * Chooses a layout and binder by item class. register records a class with its layout, span size
 * and binder. getItemViewType uses the index of the first matching registration as the view type,
 * and onCreateViewHolder and onBindViewHolder use that index to pick the layout and binder.
 * Subclasses must be registered before their superclasses, since the first instance match wins.
 */
package unnamed

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * A RecyclerView adapter for lists that mix item classes: each registered class has its own layout
 * and binder, and an item takes the first registered class it is an instance of.
 */
open class ItemAdapter<T : Any> : RecyclerView.Adapter<ItemAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private class ItemType(val type: Class<*>, val layoutRes: Int, val spanSize: Int,
                           val binder: (Any, View, Int) -> Unit)

    private val types = mutableListOf<ItemType>()
    private var items: List<T> = emptyList()

    fun <I : T> register(type: Class<I>, layoutRes: Int, spanSize: Int = 1, binder: (I, View, Int) -> Unit) {
        /**
         * The binder is widened to take Any. This holds because a binder only runs for items that
         * passed its own class's isInstance check.
         */
        @Suppress("UNCHECKED_CAST")
        types.add(ItemType(type, layoutRes, spanSize, binder as (Any, View, Int) -> Unit))
    }

    inline fun <reified I : T> register(layoutRes: Int, spanSize: Int = 1, noinline binder: (I, View, Int) -> Unit) =
            register(I::class.java, layoutRes, spanSize, binder)

    fun setItems(items: List<T>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * An item that matches no registration gives -1, and types[-1] then throws when its holder is
     * created.
     */
    override fun getItemViewType(position: Int): Int =
            types.indexOfFirst { it.type.isInstance(items[position]) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(types[viewType].layoutRes, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) =
            types[holder.itemViewType].binder(items[position], holder.itemView, position)
}
