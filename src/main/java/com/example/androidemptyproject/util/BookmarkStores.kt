/*
 * The user's starred wiki entries and articles. Each store keeps its ids as one comma-joined
 * string in MMKVStore, in the order they were starred.
 */
package com.example.androidemptyproject.util

/**
 * A persisted set of ids under one MMKV key. toggle returns true when the id is now saved.
 */
internal class BookmarkIdSet(private val key: String) {
    fun ids(): List<String> =
        MMKVStore.getString(key, "").split(",").filter { it.isNotBlank() }

    fun contains(id: String): Boolean = id in ids()

    fun toggle(id: String): Boolean {
        val current = ids()
        val saved = id !in current
        val next = if (saved) current + id else current - id
        MMKVStore.putString(key, next.joinToString(","))
        return saved
    }
}

object WikiBookmarkStore {
    private val ids = BookmarkIdSet("wiki_bookmark_ids")

    fun toggle(id: String): Boolean = ids.toggle(id)

    fun isBookmarked(id: String): Boolean = ids.contains(id)

    fun bookmarkedIds(): List<String> = ids.ids()
}

object ArticleBookmarkStore {
    private val ids = BookmarkIdSet("article_bookmark_ids")

    fun toggle(id: Int): Boolean = ids.toggle(id.toString())

    fun isBookmarked(id: Int): Boolean = ids.contains(id.toString())

    fun bookmarkedIds(): List<Int> = ids.ids().mapNotNull { it.toIntOrNull() }
}
