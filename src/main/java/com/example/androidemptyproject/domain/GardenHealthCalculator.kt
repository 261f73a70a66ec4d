/*
 * Scores each plant from its status, watering schedule and unresolved diagnosis cases, then rolls
 * those scores into a garden summary. computeGardenOverview scores every plant for the average and
 * again in the attention filter, passing one nowMillis so both agree. Statuses and risk levels
 * match only exact lowercase strings.
 */
package com.example.androidemptyproject.domain

import com.example.androidemptyproject.data.local.DiagnosisCaseEntity
import com.example.androidemptyproject.data.local.PlantEntity
import java.util.concurrent.TimeUnit

object GardenHealthCalculator {

    data class GardenHealthOverview(
        val overallScore: Int,
        val totalCount: Int,
        val healthyCount: Int,
        val dormantCount: Int,
        val sickCount: Int,
        val openHighRiskCount: Int,
        val attentionPlants: List<PlantEntity>,
    )

    fun plantHealthScore(
        plant: PlantEntity,
        openCases: List<DiagnosisCaseEntity>,
        nowMillis: Long = System.currentTimeMillis(),
    ): Int {
        /**
         * Any status other than "sick" or "dormant", including unknown ones, starts at 95.
         */
        var score = when (plant.status) {
            "sick" -> 52
            "dormant" -> 78
            else -> 95
        }
        if (plant.waterIntervalDays > 0 && plant.lastCareAt > 0) {
            // Whole days since last care minus the interval, floored at zero; a future lastCareAt
            // counts as zero days. Example: 10 days since care with a 7-day interval gives 3
            // overdue days, costing 9.
            val overdueDays = (
                TimeUnit.MILLISECONDS.toDays(
                    (nowMillis - plant.lastCareAt).coerceAtLeast(0L),
                ).toInt() - plant.waterIntervalDays
            ).coerceAtLeast(0)
            if (overdueDays > 0) {
                // The cap of 18 is reached at 6 overdue days.
                score -= (overdueDays * 3).coerceAtMost(18)
            } else {
                // Watered on schedule
                score += 3
            }
        } else if (plant.lastCareAt == 0L) {
            // No recorded care costs 4 whatever the interval.
            score -= 4
        }
        /**
         * Only this plant's unresolved cases count, so callers can pass every case; two high cases
         * cost 36.
         */
        val penalty = openCases
            .filter { it.plantId == plant.id && !it.resolved }
            .sumOf { case ->
                val weight: Int = when (case.riskLevel) {
                    "high" -> 18
                    "medium" -> 10
                    else -> 4
                }
                weight
            }
        score -= penalty
        /**
         * A sick plant 6 days overdue with two high cases gives 52 - 18 - 36 = -2, reported as 15.
         */
        return score.coerceIn(15, 100)
    }

    fun computeGardenOverview(
        plants: List<PlantEntity>,
        openCases: List<DiagnosisCaseEntity>,
        nowMillis: Long = System.currentTimeMillis(),
    ): GardenHealthOverview {
        // High-risk cases are still counted here, including ones with no plant.
        if (plants.isEmpty()) {
            return GardenHealthOverview(
                overallScore = 90,
                totalCount = 0,
                healthyCount = 0,
                dormantCount = 0,
                sickCount = 0,
                openHighRiskCount = openCases.count { !it.resolved && it.riskLevel == "high" },
                attentionPlants = emptyList(),
            )
        }
        val scores = plants.map { plantHealthScore(it, openCases, nowMillis) }
        val average = scores.average().toInt().coerceIn(0, 100)
        // Holds plants with an unresolved case of any risk.
        val openCasePlantIds = openCases.filter { !it.resolved && it.plantId != null }.mapNotNull { it.plantId }.toSet()
        // Any one condition is enough, so a sick plant is listed even when it scores 75 or more.
        val attention = plants.filter { plant ->
            plant.status == "sick" ||
                plant.id in openCasePlantIds ||
                plantHealthScore(plant, openCases, nowMillis) < 75
        }
        // The three status counts need not add up to totalCount, since unknown statuses fall in
        // none.
        return GardenHealthOverview(
            overallScore = average,
            totalCount = plants.size,
            healthyCount = plants.count { it.status == "healthy" },
            dormantCount = plants.count { it.status == "dormant" },
            sickCount = plants.count { it.status == "sick" },
            openHighRiskCount = openCases.count { !it.resolved && it.riskLevel == "high" },
            attentionPlants = attention,
        )
    }
}
