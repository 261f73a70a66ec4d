/*
 * Links calendar rows to care categories: the plant names a row mentions, the care categories
 * those names match, and which of them have an article to open.
 */
package com.example.androidemptyproject.ui.baodian

import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.base.NetworkResult

object BaodianCalendarHelper {
    private val note = Regex("[(（][^)）]*[)）]")

    /** Names from every task field, split on "、", without notes in brackets or the "—" filler. */
    fun plantNamesInRow(row: FlowerCalendarRowDto): List<String> =
        listOfNotNull(row.sowing, row.planting, row.cutting, row.repotting, row.highlight)
            .flatMap { it.split("、") }
            .map { it.replace(note, "").trim() }
            .filter { it.isNotEmpty() && it != "—" }
            .distinct()

    /** A category matches a name that contains it, as 奶油生菜 contains 生菜, or that it contains. */
    fun categoryIdsForPlantNames(names: List<String>, categories: List<FlowerCategoryDto>): Set<Int> =
        categories.filter { c -> c.name.isNotBlank() && names.any { it.contains(c.name) || c.name.contains(it) } }
            .map { it.id }
            .toSet()

    suspend fun loadCategoryIdsWithArticles(repo: FlowerBaodianRepository, ids: Set<Int>): Set<Int> =
        ids.filter { id ->
            val r = repo.articles(FlowerBaodianRepository.MODULE_CARE, categoryId = id, pageSize = 1)
            r is NetworkResult.Success && r.data.items.isNotEmpty()
        }.toSet()
}
