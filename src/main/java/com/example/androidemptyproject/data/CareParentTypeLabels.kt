/*
 * Groups care categories under parent types. The keys are those BaodianOfflineFallback (and the
 * server) give in parent_type_key; a missing or unknown key falls under "other".
 */
package com.example.androidemptyproject.data

object CareParentTypeLabels {
    const val OTHER = "other"

    /** Display order of the known keys, each with its label. */
    private val labels = linkedMapOf(
        "foliage" to "观叶绿植",
        "woody" to "木本花卉",
        "perennial" to "宿根草花",
        "annual" to "一年生草花",
        "orchid" to "兰科花卉",
        "succulent" to "多肉植物",
        "vegetable" to "阳台蔬果",
        OTHER to "其他",
    )

    fun groupKey(raw: String?): String {
        val key = raw?.trim()?.lowercase().orEmpty()
        return if (key in labels) key else OTHER
    }

    /** Known keys in display order, then any others alphabetically. */
    fun sortKeys(keys: Collection<String>): List<String> {
        val order = labels.keys.toList()
        return keys.sortedWith(compareBy<String> { order.indexOf(it).let { i -> if (i < 0) order.size else i } }.thenBy { it })
    }

    fun label(key: String): String = labels[key] ?: labels.getValue(OTHER)
}
