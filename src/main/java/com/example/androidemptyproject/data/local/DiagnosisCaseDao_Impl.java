/*
 * Implements DiagnosisCaseDao over the diagnosis_cases table in the style of Room's generated
 * code, with the snake_case columns of DiagnosisCaseEntity. Insert (REPLACE on an id clash) and
 * update go through Room's statement adapters inside a transaction; the queries run through
 * RoomQueries.
 */
package com.example.androidemptyproject.data.local;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public final class DiagnosisCaseDao_Impl implements DiagnosisCaseDao {
    private static final String TABLE = "diagnosis_cases";
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<DiagnosisCaseEntity> __insertionAdapterOfDiagnosisCaseEntity;
    private final EntityDeletionOrUpdateAdapter<DiagnosisCaseEntity> __updateAdapterOfDiagnosisCaseEntity;

    public DiagnosisCaseDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // The insert method runs this adapter inside RoomQueries.transaction and returns the row
        // id it produces.
        this.__insertionAdapterOfDiagnosisCaseEntity = new EntityInsertionAdapter<DiagnosisCaseEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // Under OR REPLACE, a nonzero id that already exists deletes the old row and
                // writes this one under the same id. An id of 0 becomes NULL through nullif and
                // gets a new key. For example, inserting id 12 while case 12 exists overwrites all
                // fifteen columns of case 12.
                return "INSERT OR REPLACE INTO `diagnosis_cases` (`id`,`plant_id`,`plant_name`,`part`,`symptom`,`watering_freq`,`environment_condition`,`top_diagnosis`,`diagnosis_summary_json`,`risk_level`,`isolation_days`,`checklist_json`,`resolved`,`sync_receipt_no`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final DiagnosisCaseEntity entity) {
                bindCase(statement, entity);
            }
        };
        // handle runs this UPDATE for one entity. OR ABORT fails the statement if it breaks a
        // constraint.
        this.__updateAdapterOfDiagnosisCaseEntity = new EntityDeletionOrUpdateAdapter<DiagnosisCaseEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // Because of WHERE id = ?, an entity whose id matches no row changes nothing; the
                // update never inserts a row.
                return "UPDATE OR ABORT `diagnosis_cases` SET `id` = ?,`plant_id` = ?,`plant_name` = ?,`part` = ?,`symptom` = ?,`watering_freq` = ?,`environment_condition` = ?,`top_diagnosis` = ?,`diagnosis_summary_json` = ?,`risk_level` = ?,`isolation_days` = ?,`checklist_json` = ?,`resolved` = ?,`sync_receipt_no` = ?,`created_at` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final DiagnosisCaseEntity entity) {
                bindCase(statement, entity);
                // After the fifteen shared bindings, the id is bound a sixteenth time for the
                // WHERE clause. Both adapters therefore depend on bindCase keeping the column
                // order of the SQL.
                statement.bindLong(16, entity.getId());
            }
        };
    }

    /**
     * This binds positions 1 to 15 in the order of both SQL column lists. Moving a column in one
     * place means moving it in the SQL strings and here.
     */
    private static void bindCase(final SupportSQLiteStatement statement, final DiagnosisCaseEntity entity) {
        statement.bindLong(1, entity.getId());
        // plant_id is a nullable Long. A null is bound as SQL NULL, because unboxing it for
        // bindLong would throw.
        if (entity.getPlantId() == null) {
            statement.bindNull(2);
        } else {
            statement.bindLong(2, entity.getPlantId());
        }
        statement.bindString(3, entity.getPlantName());
        statement.bindString(4, entity.getPart());
        statement.bindString(5, entity.getSymptom());
        statement.bindString(6, entity.getWateringFreq());
        statement.bindString(7, entity.getEnvironmentCondition());
        statement.bindString(8, entity.getTopDiagnosis());
        statement.bindString(9, entity.getDiagnosisSummaryJson());
        statement.bindString(10, entity.getRiskLevel());
        statement.bindLong(11, entity.getIsolationDays());
        statement.bindString(12, entity.getChecklistJson());
        // resolved is stored as 1 or 0, and observeOpenCount counts the rows holding 0.
        statement.bindLong(13, entity.getResolved() ? 1 : 0);
        // sync_receipt_no is the only nullable text column, so it goes through the null-aware
        // helper.
        RoomQueries.bindStringOrNull(statement, 14, entity.getSyncReceiptNo());
        statement.bindLong(15, entity.getCreatedAt());
    }

    /**
     * The reader maps a row by column name, and a missing column throws.
     */
    private static final RoomQueries.RowReader<DiagnosisCaseEntity> ROW = _cursor -> {
        // The plant_id index is fetched once because it is used twice. isNull has to be checked
        // first, since getLong cannot return null and would otherwise report NULL as a number.
        final int _plantId = CursorUtil.getColumnIndexOrThrow(_cursor, "plant_id");
        return new DiagnosisCaseEntity(
                _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
                _cursor.isNull(_plantId) ? null : _cursor.getLong(_plantId),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "plant_name")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "part")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "symptom")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "watering_freq")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "environment_condition")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "top_diagnosis")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "diagnosis_summary_json")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "risk_level")),
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isolation_days")),
                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "checklist_json")),
                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "resolved")) != 0,
                RoomQueries.stringOrNull(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "sync_receipt_no")),
                _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "created_at")));
    };

    /**
     * Newest case comes first. Cases with the same created_at come back in no fixed order.
     */
    @Override
    public Flow<List<DiagnosisCaseEntity>> observeAll() {
        return RoomQueries.observe(__db, TABLE, "SELECT * FROM diagnosis_cases ORDER BY created_at DESC", RoomQueries.list(ROW));
    }

    @Override
    public Flow<List<DiagnosisCaseEntity>> observeForPlant(final long plantId) {
        // plant_id = ? is never true for a NULL plant_id. Cases without a plant therefore show up
        // only through observeAll and allCases.
        return RoomQueries.observe(__db, TABLE, "SELECT * FROM diagnosis_cases WHERE plant_id = ? ORDER BY created_at DESC",
                RoomQueries.list(ROW), plantId);
    }

    @Override
    public Object allCases(final Continuation<? super List<DiagnosisCaseEntity>> $completion) {
        return RoomQueries.query(__db, "SELECT * FROM diagnosis_cases ORDER BY created_at DESC", RoomQueries.list(ROW), $completion);
    }

    @Override
    public Object latestForPlant(final long plantId, final Continuation<? super DiagnosisCaseEntity> $completion) {
        // DESC order with LIMIT 1 gives the case with the largest created_at for the plant.
        return RoomQueries.query(__db, "SELECT * FROM diagnosis_cases WHERE plant_id = ? ORDER BY created_at DESC LIMIT 1",
                RoomQueries.first(ROW), $completion, plantId);
    }

    @Override
    public Object getById(final long id, final Continuation<? super DiagnosisCaseEntity> $completion) {
        return RoomQueries.query(__db, "SELECT * FROM diagnosis_cases WHERE id = ? LIMIT 1", RoomQueries.first(ROW), $completion, id);
    }

    @Override
    public Flow<Integer> observeOpenCount() {
        // This counts rows whose resolved flag was bound as 0. An update that sets resolved to
        // true takes the case out of the count.
        return RoomQueries.observe(__db, TABLE, "SELECT COUNT(*) FROM diagnosis_cases WHERE resolved = 0", RoomQueries.COUNT);
    }

    @Override
    public Object insert(final DiagnosisCaseEntity item, final Continuation<? super Long> $completion) {
        return RoomQueries.transaction(__db, () -> __insertionAdapterOfDiagnosisCaseEntity.insertAndReturnId(item), $completion);
    }

    @Override
    public Object update(final DiagnosisCaseEntity item, final Continuation<? super Unit> $completion) {
        // The update runs inside RoomQueries.transaction and returns Unit to match the Unit result
        // of the suspend fun.
        return RoomQueries.transaction(__db, () -> {
            __updateAdapterOfDiagnosisCaseEntity.handle(item);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object delete(final long id, final Continuation<? super Unit> $completion) {
        return RoomQueries.execute(__db, "DELETE FROM diagnosis_cases WHERE id = ?", $completion, id);
    }

    @Override
    public Object deleteForPlant(final long plantId, final Continuation<? super Unit> $completion) {
        // Like observeForPlant, this never touches cases whose plant_id is NULL.
        return RoomQueries.execute(__db, "DELETE FROM diagnosis_cases WHERE plant_id = ?", $completion, plantId);
    }

    /**
     * Every column maps straight to a long, int or string, so no type converters are listed.
     */
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
