/*
 * Defines the diagnosis_cases table, one row per diagnosis. Each case may link to a plant and
 * keeps its own copy of the plant name. It holds diagnosis and checklist data as JSON strings,
 * plus a resolved flag that the open-case count reads.
 */
package com.example.androidemptyproject.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 植物诊断病例。
 *
 * 字段说明：
 * - diagnosisSummaryJson：诊断摘要的 JSON 字符串。
 * - checklistJson：护理清单的 JSON 字符串。
 * - syncReceiptNo：同步回执号，可为 null。
 */
@Entity(
    tableName = "diagnosis_cases",
    foreignKeys = [
        ForeignKey(
            entity = PlantEntity::class,
            parentColumns = ["id"],
            childColumns = ["plant_id"],
            onDelete = ForeignKey.SET_NULL
        )
    ],
    indices = [
        Index(value = ["plant_id"]),
        Index(value = ["created_at"])
    ]
)
/**
 * Deleting a plant sets plant_id to null instead of removing its cases. An id of 0 lets Room
 * assign a key on insert, and createdAt defaults to the moment the object is built, in
 * milliseconds.
 */
data class DiagnosisCaseEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "plant_id")
    val plantId: Long? = null,
    @ColumnInfo(name = "plant_name")
    val plantName: String,
    val part: String,
    val symptom: String,
    @ColumnInfo(name = "watering_freq")
    val wateringFreq: String,
    @ColumnInfo(name = "environment_condition")
    val environmentCondition: String,
    @ColumnInfo(name = "top_diagnosis")
    val topDiagnosis: String,
    @ColumnInfo(name = "diagnosis_summary_json")
    val diagnosisSummaryJson: String,
    @ColumnInfo(name = "risk_level")
    val riskLevel: String,
    @ColumnInfo(name = "isolation_days")
    val isolationDays: Int,
    @ColumnInfo(name = "checklist_json")
    val checklistJson: String,
    val resolved: Boolean = false,
    @ColumnInfo(name = "sync_receipt_no")
    val syncReceiptNo: String? = null,
    @ColumnInfo(name = "created_at")
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * These are the allowed values for riskLevel, but the column itself does not enforce them.
     */
    companion object {
        const val RISK_HIGH = "high"
        const val RISK_MEDIUM = "medium"
        const val RISK_LOW = "low"
    }
}
