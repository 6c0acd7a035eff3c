/*
 * Maps raw place categories to display labels and trims trailing country names from addresses.
 * placeSubtitle combines both, preferring the compacted address, then the category label, then an
 * empty string.
 */
package com.prilalio.nav.ui

/** Pure label mapping for normalized place categories. */
object SearchPresentation {

    private val COUNTRY_NAMES = setOf("malaysia", "singapore", "brunei", "indonesia", "thailand", "philippines")

    /**
     * Matching uses the lowercased, trimmed value, so "  Fuel " gives "Fuel". Unknown categories
     * keep their own casing after the first letter, so "place_of_worship" becomes "Place of
     * worship".
     */
    fun labelFor(category: String?): String? = when (category?.lowercase()?.trim()) {
        "" -> null
        null, "null" -> null
        "fuel", "gas", "petrol" -> "Fuel"
        "parking", "car_park", "parking_site" -> "Parking"
        "hotel", "motel", "lodging", "guest_house" -> "Hotel"
        "atm" -> "ATM"
        "bank" -> "Bank"
        "restaurant" -> "Restaurant"
        "fast_food" -> "Fast food"
        "cafe", "coffee" -> "Cafe"
        "food", "bakery", "deli" -> "Food"
        "pharmacy" -> "Pharmacy"
        "hospital", "clinic", "doctors" -> "Hospital"
        "mosque" -> "Mosque"
        "car_wash" -> "Car wash"
        "supermarket", "convenience", "mall", "grocery" -> "Grocery"
        "bus_station" -> "Bus station"
        else -> category.trim().replace("_", " ").replaceFirstChar { it.uppercase() }
    }

    /** Subtitle/hero label: compact address, or category label when there is no address. */
    fun placeSubtitle(category: String?, detail: String): String =
        compactAddress(detail).ifBlank { labelFor(category) ?: "" }

    /** Drop a trailing country component like ', Malaysia' to keep lists scannable. */
    fun compactAddress(detail: String): String {
        val d = detail.trim()
        if (d.isEmpty()) return ""
        val parts = d.split(",").map { it.trim() }
        val last = parts.last().lowercase()
        // A lone "Malaysia" is kept because more than one part is required. "Jalan 1, Town,
        // Malaysia" becomes "Jalan 1, Town", rejoined with ", ". An address with no trailing
        // country returns trimmed but otherwise unchanged.
        if (parts.size > 1 && last in COUNTRY_NAMES) {
            return parts.dropLast(1).joinToString(", ")
        }
        return d
    }
}
