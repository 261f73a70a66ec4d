/*
 * Wraps the app database's plant, care-log, diary and diagnosis-case DAOs in one repository.
 * Observed queries are returned as Flows, and one-shot reads and writes are suspend functions.
 * Most methods forward straight to a DAO. A few chain several DAO calls in sequence: deleting a
 * plant, adding a care log, saving a high-risk diagnosis, and resolving a case, which also updates
 * the plant's status and logs that change.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.Calendar

class LocalDataRepository(context: Context) {
    private val db = AppDatabase.get(context)
    private val plantDao = db.plantDao()
    private val careLogDao = db.careLogDao()
    private val diaryDao = db.diaryDao()
    private val diagnosisCaseDao = db.diagnosisCaseDao()

    fun observePlants(): Flow<List<PlantEntity>> = plantDao.observePlants()

    fun observePlantCount(): Flow<Int> = plantDao.observePlantCount()

    fun observeHealthyCount(): Flow<Int> = plantDao.observeHealthyCount()

    fun observeDormantCount(): Flow<Int> = plantDao.observeDormantCount()

    fun observeSickCount(): Flow<Int> = plantDao.observeSickCount()

    /**
     * The calendar uses the default time zone and locale. For example, at 14:32 on the 17th it
     * becomes the 1st at 00:00:00.000 of the same month, local time, and that instant is passed as
     * the lower bound.
     */
    fun observeMonthCareCount(): Flow<Int> {
        // Counts care logs since the start of the current month.
        val monthStart = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        return careLogDao.observeMonthCareCount(monthStart)
    }

    fun observeDiaries(): Flow<List<DiaryEntity>> = diaryDao.observeAll()

    fun observeDiaryCount(): Flow<Int> = diaryDao.observeCount()

    fun careLogs(plantId: Long): Flow<List<CareLogEntity>> = careLogDao.logsForPlant(plantId)

    fun observeLogCount(plantId: Long): Flow<Int> = careLogDao.observeLogCount(plantId)

    /**
     * Plants with no logs are absent from the map, so lookups return null rather than 0. If two
     * rows share a plantId, the later row overwrites the earlier one.
     */
    fun observeLogCounts(): Flow<Map<Long, Int>> =
        careLogDao.observeLogCounts().map { rows -> rows.associate { it.plantId to it.total } }

    suspend fun addPlant(plant: PlantEntity): Long = plantDao.insert(plant)

    suspend fun updatePlant(plant: PlantEntity) {
        plantDao.update(plant)
    }

    suspend fun getPlant(id: Long): PlantEntity? = plantDao.getById(id)

    /**
     * Care logs and diagnosis cases for the plant are removed before the plant row itself.
     */
    suspend fun deletePlant(id: Long) {
        careLogDao.deleteForPlant(id)
        diagnosisCaseDao.deleteForPlant(id)
        plantDao.delete(id)
    }

    suspend fun addCareLog(log: CareLogEntity) {
        careLogDao.insert(log)
        // The log is inserted even when the plant no longer exists; in that case nothing else
        // changes. Otherwise the plant's lastCareAt is set to the log's createdAt.
        plantDao.getById(log.plantId)?.let { plant ->
            plantDao.update(plant.copy(lastCareAt = log.createdAt))
        }
    }

    suspend fun deleteCareLog(id: Long) {
        careLogDao.delete(id)
    }

    suspend fun latestCare(plantId: Long): CareLogEntity? = careLogDao.latestForPlant(plantId)

    suspend fun addDiary(diary: DiaryEntity): Long = diaryDao.insert(diary)

    suspend fun getDiary(id: Long): DiaryEntity? = diaryDao.getById(id)

    suspend fun deleteDiary(id: Long) {
        diaryDao.delete(id)
    }

    suspend fun allPlants(): List<PlantEntity> = plantDao.allPlants()

    suspend fun careLogsBetween(fromMillis: Long, toMillis: Long): List<CareLogEntity> =
        careLogDao.logsBetween(fromMillis, toMillis)

    fun observeDiagnosisCases(): Flow<List<DiagnosisCaseEntity>> = diagnosisCaseDao.observeAll()

    fun observeDiagnosisForPlant(plantId: Long): Flow<List<DiagnosisCaseEntity>> =
        diagnosisCaseDao.observeForPlant(plantId)

    fun observeOpenDiagnosisCount(): Flow<Int> = diagnosisCaseDao.observeOpenCount()

    suspend fun allDiagnosisCases(): List<DiagnosisCaseEntity> = diagnosisCaseDao.allCases()

    suspend fun latestDiagnosisForPlant(plantId: Long): DiagnosisCaseEntity? =
        diagnosisCaseDao.latestForPlant(plantId)

    suspend fun getDiagnosisCase(id: Long): DiagnosisCaseEntity? = diagnosisCaseDao.getById(id)

    /**
     * The sick-status rule runs only here on insert. updateDiagnosisCase never changes plant
     * status.
     */
    suspend fun saveDiagnosisCase(item: DiagnosisCaseEntity): Long {
        val id = diagnosisCaseDao.insert(item)
        // An open high-risk case marks the linked plant as sick.
        if (!item.resolved && item.riskLevel == "high" && item.plantId != null) {
            plantDao.getById(item.plantId!!)?.let { plant ->
                if (plant.status != "sick") {
                    plantDao.update(plant.copy(status = "sick"))
                }
            }
        }
        return id
    }

    suspend fun updateDiagnosisCase(item: DiagnosisCaseEntity) {
        diagnosisCaseDao.update(item)
    }

    suspend fun deleteDiagnosisCase(id: Long) {
        diagnosisCaseDao.delete(id)
    }

    /**
     * Returns false only when the case id is unknown. A case with no plant, or a plant that is
     * missing, still counts as resolved and returns true.
     */
    suspend fun resolveDiagnosisAndHealPlant(caseId: Long): Boolean {
        val diagnosisCase = diagnosisCaseDao.getById(caseId) ?: return false
        diagnosisCaseDao.update(diagnosisCase.copy(resolved = true))
        val plantId = diagnosisCase.plantId ?: return true
        val plant = plantDao.getById(plantId) ?: return true
        if (plant.status != "healthy") {
            plantDao.update(plant.copy(status = "healthy"))
        }
        // This must follow the status update. addCareLog re-reads the plant and copies it, so it
        // keeps the new healthy status while setting lastCareAt from the log.
        addCareLog(
            CareLogEntity(
                plantId = plantId,
                type = "status",
                note = "复诊痊愈（病历 #${diagnosisCase.id} · ${diagnosisCase.topDiagnosis}），植物已恢复健康",
            ),
        )
        return true
    }
}
