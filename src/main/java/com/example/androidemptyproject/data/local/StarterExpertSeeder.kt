/*
 * Fills an empty local database once with starter sample content: three plants, care log entries,
 * one diagnosis case, a matching expert-sync receipt, a diary entry and a default compare pair.
 * ensureSeeded is guarded by a persisted MMKV boolean and a coroutine Mutex, so concurrent or
 * repeated calls insert the data at most once. Plants are inserted first because later records use
 * the values addPlant returns as plantId. The diagnosis engine runs before the case is saved. One
 * receipt number is written both into the case and into ExpertSyncStore, which links those two
 * records.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import com.example.androidemptyproject.data.MockExpertSyncRepository
import com.example.androidemptyproject.domain.PlantDiagnosisEngine
import com.example.androidemptyproject.util.ExpertSyncStore
import com.example.androidemptyproject.util.MMKVStore
import kotlinx.coroutines.sync.Mutex

/**
 * 空库首装一次性写入：多盆植物、养护轨迹、诊断档案、专家同步回执、日记与对比默认候选。
 * 使用 MMKV 标记避免重复灌入。
 */
object StarterExpertSeeder {

    /**
     * Persisted flag key. Once it is true, every later ensureSeeded call returns at the first
     * check without touching the database.
     */
    private const val KEY_SEEDED = "starter_expert_seeded_v1"
    /**
     * Serialises seeding across coroutines. It is not reentrant, so ensureSeeded must not call
     * itself while holding it.
     */
    private val mutex = Mutex()

    /**
     * Safe to call on every startup. After the first successful run it costs only one MMKV read.
     */
    suspend fun ensureSeeded(context: Context) {
        // Lock-free fast path for the common case where seeding has already happened.
        if (MMKVStore.getBoolean(KEY_SEEDED, false)) return
        mutex.lock()
        try {
            // Second check under the lock: a coroutine that waited while another one seeded sees
            // the flag here and returns. The finally block still unlocks on this return.
            if (MMKVStore.getBoolean(KEY_SEEDED, false)) return
            // Uses the application context so that the repository keeps no reference to an
            // Activity passed in as context.
            val repo = LocalDataRepository(context.applicationContext)
            // Existing plants mean the user already has data, so the flag is set and nothing is
            // inserted. This branch also applies if an earlier run stopped partway after adding
            // plants.
            if (repo.allPlants().isNotEmpty()) {
                MMKVStore.putBoolean(KEY_SEEDED, true)
                return
            }

            val now = System.currentTimeMillis()
            // One day in milliseconds (24 × 60 × 60 × 1000). It is a Long, so 45L * day =
            // 3,888,000,000 stays exact even though that value is larger than Int.MAX_VALUE.
            val day = 86_400_000L

            // --- 1) 植物档案
            val p1 = repo.addPlant(
                PlantEntity(
                    name = "栀子花（阳台老桩）",
                    status = "sick",
                    note = "近期新叶出现叶脉间黄化、叶尖微焦，待按病历处置方案复诊",
                    tags = "喜酸,开花,阳台",
                    pinned = true,
                    lastCareAt = now - 45L * day,
                    waterIntervalDays = 2,
                    soilPh = "acid",
                    coldHardiness = "mild"
                )
            )
            // p1 to p3 are the values addPlant returns. The care logs and the diagnosis case below
            // pass them as plantId, so the plants must be inserted before those records.
            val p2 = repo.addPlant(
                PlantEntity(
                    name = "龟背竹（客厅散光）",
                    status = "healthy",
                    note = "已稳定抽生第 4 片裂叶，基质透气良好",
                    tags = "观叶,散射光,室内",
                    pinned = false,
                    lastCareAt = now - 30L * day,
                    waterIntervalDays = 5,
                    soilPh = "neutral",
                    coldHardiness = "tender"
                )
            )
            val p3 = repo.addPlant(
                PlantEntity(
                    name = "绿萝（书桌水培）",
                    status = "healthy",
                    note = "每 4 天补充清水一次，根系洁白有新芽",
                    tags = "耐阴,新手,桌面",
                    pinned = false,
                    lastCareAt = now - 20L * day,
                    waterIntervalDays = 4,
                    soilPh = "neutral",
                    coldHardiness = "tender"
                )
            )

            // --- 2) 养护轨迹
            repo.addCareLog(
                CareLogEntity(
                    plantId = p1,
                    type = "status",
                    note = "发现叶脉间失绿发黄，启动病症自诊并隔离观察",
                    createdAt = now - 4L * day
                )
            )
            // Timestamps are offsets from the same now, so the log order is fixed: p2 was
            // fertilized 7 days ago and watered 2 days ago.
            repo.addCareLog(
                CareLogEntity(
                    plantId = p2,
                    type = "water",
                    note = "表土干透浇透，擦拭叶片灰尘",
                    createdAt = now - 2L * day
                )
            )
            repo.addCareLog(
                CareLogEntity(
                    plantId = p2,
                    type = "fertilize",
                    note = "水肥配比：生长期 · 1000 mL 清水加原液 1.0 mL（1:1000）",
                    createdAt = now - 7L * day
                )
            )
            repo.addCareLog(
                CareLogEntity(
                    plantId = p3,
                    type = "water",
                    note = "补充纯净水至根部 1/3",
                    createdAt = now - 1L * day
                )
            )

            // --- 3) 诊断档案 + 专家同步回执
            val diagnoseResult = PlantDiagnosisEngine.diagnose(
                PlantDiagnosisEngine.DiagnosisInput(
                    plantName = "栀子花（阳台老桩）",
                    part = PlantDiagnosisEngine.SymptomPart.LEAF,
                    symptom = PlantDiagnosisEngine.SymptomType.YELLOW_SCORCH,
                    wateringFreq = PlantDiagnosisEngine.WateringFreq.FREQUENT,
                    environment = PlantDiagnosisEngine.EnvironmentCondition.AVG_SCATTERED
                )
            )
            // 前两项检查步骤标记为已完成
            val checked = diagnoseResult.checklist.mapIndexed { idx, item ->
                item.copy(done = idx < 2)
            }

            val syncRepo = MockExpertSyncRepository(0L)
            // The receipt number is derived from the same time as the case's createdAt (two days
            // ago). It is reused in the receipt recorded below.
            val receiptNo = syncRepo.generateReceiptNo(now - 2L * day)

            // diagnoseResult.topCauses.first() throws NoSuchElementException if the engine returns
            // no causes. That exception would skip the flag write, and the unlock would still
            // happen.
            repo.saveDiagnosisCase(
                DiagnosisCaseEntity(
                    plantId = p1,
                    plantName = "栀子花（阳台老桩）",
                    part = PlantDiagnosisEngine.SymptomPart.LEAF.label,
                    symptom = PlantDiagnosisEngine.SymptomType.YELLOW_SCORCH.label,
                    wateringFreq = PlantDiagnosisEngine.WateringFreq.FREQUENT.label,
                    environmentCondition = PlantDiagnosisEngine.EnvironmentCondition.AVG_SCATTERED.label,
                    topDiagnosis = diagnoseResult.topCauses.first().name,
                    diagnosisSummaryJson = PlantDiagnosisEngine.causesToJson(diagnoseResult.topCauses),
                    riskLevel = "high",
                    isolationDays = 3,
                    checklistJson = PlantDiagnosisEngine.checklistToJson(checked),
                    syncReceiptNo = receiptNo,
                    createdAt = now - 2L * day
                )
            )

            // Records a receipt with the same receiptNo and time as the saved case, so the sync
            // history and the diagnosis case refer to one submission.
            ExpertSyncStore.recordReceipt(
                MockExpertSyncRepository.SyncReceipt(
                    receiptNo = receiptNo,
                    category = "病症自诊",
                    summary = "栀子花（阳台老桩） · ${diagnoseResult.topCauses.first().name} (高风险)",
                    syncedAt = now - 2L * day
                )
            )

            // --- 4) 日记
            repo.addDiary(
                DiaryEntity(
                    title = "初冬温室养护巡检小记",
                    content = "今日对阳台与客厅盆栽完成巡检：龟背竹与绿萝根系健康、新叶舒展；栀子花新叶微黄，已做清水淋洗并计划按 1:1200 补充螯合铁，持续 5 天观察复诊。",
                    plantStatus = "need_water",
                    tags = "日常观察、节气应景",
                    createdAt = now - 1L * day
                )
            )

            // --- 5) 对比默认候选
            ExpertSyncStore.saveCompareSelection("lvluo", "hupilan")
            // The flag is written only after every insert above has returned without throwing.
            MMKVStore.putBoolean(KEY_SEEDED, true)
        } finally {
            // Runs on every exit from the try block, including the early returns and exceptions,
            // so the Mutex is never left locked.
            mutex.unlock()
        }
    }
}
