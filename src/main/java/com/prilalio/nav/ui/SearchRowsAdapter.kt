/*
 * Shows SearchRow values in a RecyclerView with two view types: Header rows get a title-only
 * holder, and every other row shares a holder whose icon, title, subtitle and trailing text depend
 * on the row kind. submit swaps the whole list. Taps and long presses hand the bound row to the
 * constructor callbacks.
 */
package com.prilalio.nav.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilalio.nav.R

/**
 * Renders the search dropdown: section headers over recents / saved places / places.
 * Place rows get category icons.
 */
class SearchRowsAdapter(
    private val onClick: (SearchRow) -> Unit,
    private val onLongClick: (SearchRow) -> Unit = {},
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var rows: List<SearchRow> = emptyList()

    // Replaces the list reference and rebinds every item, with no diffing of old against new rows.
    fun submit(next: List<SearchRow>) {
        rows = next
        notifyDataSetChanged()
    }

    // Only Header rows get TYPE_HEADER. Place, Recent and Saved share TYPE_ROW and are told apart
    // in RowVH.bind.
    override fun getItemViewType(position: Int) = if (rows[position] is SearchRow.Header) TYPE_HEADER else TYPE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderVH(inf.inflate(R.layout.item_header, parent, false))
        } else {
            RowVH(inf.inflate(R.layout.item_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        // The cast holds because HeaderVH is only created for TYPE_HEADER, which getItemViewType
        // assigns only to Header rows.
        if (holder is HeaderVH) {
            holder.title.text = (row as SearchRow.Header).title
        } else if (holder is RowVH) {
            holder.bind(row)
        }
    }

    override fun getItemCount() = rows.size

    /** Small category icon for a place row. */
    private fun iconForCategory(category: String?): Int = when (category?.lowercase()) {
        "fuel", "gas", "petrol" -> R.drawable.ic_cat_fuel
        "parking" -> R.drawable.ic_cat_parking
        "hotel", "lodging" -> R.drawable.ic_cat_hotel
        "atm", "bank" -> R.drawable.ic_cat_atm
        "food", "restaurant", "cafe" -> R.drawable.ic_cat_food
        else -> R.drawable.ic_search
    }

    inner class HeaderVH(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.headerTitle)
    }

    inner class RowVH(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.rowIcon)
        private val title: TextView = view.findViewById(R.id.rowTitle)
        private val subtitle: TextView = view.findViewById(R.id.rowSubtitle)
        private val trailing: TextView = view.findViewById(R.id.rowTrailing)

        fun bind(row: SearchRow) {
            when (row) {
                is SearchRow.Recent -> {
                    icon.setImageResource(R.drawable.ic_search)
                    title.text = row.item.name
                    // The subtitle falls back to the raw query text when the stored address is
                    // blank or compacts to nothing.
                    subtitle.text = SearchPresentation.compactAddress(row.item.detail).ifBlank { row.item.query }
                    trailing.text = ""
                }
                is SearchRow.Saved -> {
                    icon.setImageResource(R.drawable.ic_star)
                    title.text = row.item.label
                    subtitle.text = row.item.name
                    trailing.text = ""
                }
                is SearchRow.Place -> {
                    // Icons match the lowercased but untrimmed category and cover fewer aliases
                    // than labelFor, so "car_park" gets the search icon while still being labelled
                    // Parking.
                    icon.setImageResource(iconForCategory(row.poi.category))
                    title.text = row.poi.name
                    subtitle.text = SearchPresentation.placeSubtitle(row.poi.category, row.poi.detail)
                    // Every branch sets all four views because holders are recycled, so a Place
                    // distance cannot linger on a reused Recent or Saved row.
                    trailing.text = row.distanceText ?: ""
                }
                else -> {}
            }
            // Listeners are reset on each bind so they capture the current row rather than one
            // shown before recycling.
            itemView.setOnClickListener { onClick(row) }
            itemView.setOnLongClickListener {
                onLongClick(row)
                // Returning true consumes the long press, so the click callback does not also
                // fire.
                true
            }
        }
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ROW = 1
    }
}
