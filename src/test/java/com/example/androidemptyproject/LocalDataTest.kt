/*
 * Checks the local data layer through repo against the starter data that awaitSeeded waits for. It
 * covers seeding that runs once, deletes that take a plant's logs and cases with it, plant status
 * driven by diagnosis risk, per-plant log counts, Flow re-emission and MMKV persistence. The
 * assertions assume each test begins with only the seeded rows: three plants, four care logs, one
 * diagnosis case and one diary. Absolute counts in later tests build on those numbers.
 */
package com.example.androidemptyproject

import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.data.local.CareLogEntity
import com.example.androidemptyproject.data.local.DiagnosisCaseEntity
import com.example.androidemptyproject.data.local.DiaryEntity
import com.example.androidemptyproject.data.local.PlantEntity
import com.example.androidemptyproject.data.local.StarterExpertSeeder
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.MMKVStore
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalDataTest : AppTest() {

    /**
     * Builds a case with fixed text fields, so only plantId and risk vary between callers. Risk
     * defaults to high, and plantId may be null.
     */
    private fun case(plantId: Long?, risk: String = "high") = DiagnosisCaseEntity(
        plantId = plantId, plantName = "p", part = "叶片", symptom = "黄叶焦边", wateringFreq = "w",
        environmentCondition = "e", topDiagnosis = "缺铁黄化", diagnosisSummaryJson = "[]", riskLevel = risk,
        isolationDays = 3, checklistJson = "[]",
    )

    @Test
    fun startSeedsTheStarterDataOnce() {
        awaitSeeded()
        // A local function keeps the two reads identical, so comparing them shows that the second
        // seeding call adds nothing.
        fun counts() = listOf(
            io { repo.allPlants() }.size,
            io { repo.careLogsBetween(0, Long.MAX_VALUE) }.size,
            io { repo.allDiagnosisCases() }.size,
            io { repo.observeDiaries().first() }.size,
        )
        // The order is plants, care logs over the whole time range, diagnosis cases, then diaries.
        assertEquals(listOf(3, 4, 1, 1), counts())
        val case = io { repo.allDiagnosisCases() }.single()
        assertEquals(false, case.resolved)
        // The seeded case carries the receipt number of the only stored expert sync receipt, and
        // its plant is seeded as sick.
        assertEquals(case.syncReceiptNo, ExpertSyncStore.allReceipts().single().receiptNo)
        assertEquals("sick", io { repo.getPlant(case.plantId!!) }!!.status)
        assertEquals("lvluo" to "hupilan", ExpertSyncStore.getCompareSelection())
        // Calling the seeder directly a second time must leave every count unchanged.
        io { StarterExpertSeeder.ensureSeeded(app) }
        assertEquals(listOf(3, 4, 1, 1), counts())
    }

    @Test
    fun deletingAPlantRemovesItsLogsAndCases() {
        awaitSeeded()
        val id = io { repo.addPlant(PlantEntity(name = "薄荷")) }
        io { repo.addCareLog(CareLogEntity(plantId = id, type = "water")) }
        io { repo.saveDiagnosisCase(case(id)) }
        // deletePlant must also drop the plant's care logs and cases, unlike the raw DAO delete in
        // the null-plant test.
        io { repo.deletePlant(id) }
        assertNull(io { repo.getPlant(id) })
        assertTrue(io { repo.careLogsBetween(0, Long.MAX_VALUE) }.none { it.plantId == id })
        assertTrue(io { repo.allDiagnosisCases() }.none { it.plantId == id })
    }

    @Test
    fun highRiskCaseMarksThePlantSickAndHealingRestoresIt() {
        awaitSeeded()
        val id = io { repo.addPlant(PlantEntity(name = "月季")) }
        // A medium-risk case leaves the plant healthy; only the high-risk case below flips it to
        // sick.
        io { repo.saveDiagnosisCase(case(id, risk = "medium")) }
        assertEquals("healthy", io { repo.getPlant(id) }!!.status)
        val caseId = io { repo.saveDiagnosisCase(case(id)) }
        assertEquals("sick", io { repo.getPlant(id) }!!.status)

        // Resolving returns true, marks the case resolved, sets the plant healthy and writes a
        // care log of type status. That log's createdAt becomes the plant's lastCareAt.
        assertTrue(io { repo.resolveDiagnosisAndHealPlant(caseId) })
        val plant = io { repo.getPlant(id) }!!
        assertEquals("healthy", plant.status)
        assertTrue(io { repo.getDiagnosisCase(caseId) }!!.resolved)
        val log = io { repo.latestCare(id) }!!
        assertEquals("status", log.type)
        assertEquals(log.createdAt, plant.lastCareAt)
        // An id with no case gives false rather than an exception.
        assertEquals(false, io { repo.resolveDiagnosisAndHealPlant(987_654) })
    }

    @Test
    fun logCountsArePerPlantAndFlowsReEmitOnInsert() {
        awaitSeeded()
        val id = io { repo.addPlant(PlantEntity(name = "绿萝")) }
        repeat(2) { io { repo.addCareLog(CareLogEntity(plantId = id, type = "water")) } }
        val counts = io { repo.observeLogCounts().first() }
        assertEquals(2, counts[id])
        // The sum minus the two new logs leaves the four seeded ones, so the map covers every
        // plant, not only the new one.
        assertEquals(4, counts.values.sum() - 2)

        val emissions: List<List<DiaryEntity>> = io {
            withTimeout(5_000) {
                val flow = repo.observeDiaries()
                // Collection starts before the insert, and take(2) ends after the first list (the
                // one seeded diary) and the list after the insert. The 200 ms delay lets the
                // collector receive the first list before the insert, and withTimeout fails the
                // test if the second list never comes.
                val seen = async { flow.take(2).toList() }
                delay(200)
                repo.addDiary(DiaryEntity(title = "t", content = "c"))
                seen.await()
            }
        }
        assertEquals(listOf(1, 2), emissions.map { it.size })
    }

    @Test
    fun aCaseKeepsItsRowWithANullPlantWhenThePlantRowGoes() {
        awaitSeeded()
        val id = io { repo.addPlant(PlantEntity(name = "栀子")) }
        val caseId = io { repo.saveDiagnosisCase(case(id)) }
        // This goes through the DAO rather than repo.deletePlant, so it shows that the database
        // itself keeps the case row with its plantId set to null.
        io { AppDatabase.get(app).plantDao().delete(id) }
        val kept = io { repo.getDiagnosisCase(caseId) }
        assertNotNull(kept)
        assertNull(kept!!.plantId)
    }

    @Test
    fun mmkvValuesSurviveANewInstance() {
        MMKVStore.putString("k", "v")
        MMKVStore.putInt("n", 7)
        MMKVStore.putBoolean("b", true)
        // Initializing MMKV again acts as a new instance; values written before it must still read
        // back, and a missing key returns the given default.
        MMKV.initialize(app)
        assertEquals("v", MMKVStore.getString("k", ""))
        assertEquals(7, MMKVStore.getInt("n", 0))
        assertEquals(true, MMKVStore.getBoolean("b", false))
        assertEquals("d", MMKVStore.getString("missing", "d"))
    }
}
