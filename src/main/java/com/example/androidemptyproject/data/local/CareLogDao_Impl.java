/*
 * Implements CareLogDao over the care_logs table in the style of Room's generated code: inserts go
 * through Room's insertion adapter inside a transaction, and the queries run through RoomQueries.
 */
package com.example.androidemptyproject.data.local;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public final class CareLogDao_Impl implements CareLogDao {
    private static final String TABLE = "care_logs";
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<CareLogEntity> __insertionAdapterOfCareLogEntity;

    public CareLogDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // This adapter turns one entity into the INSERT below. The insert method runs it inside
        // RoomQueries.transaction and hands back the new row id.
        this.__insertionAdapterOfCareLogEntity = new EntityInsertionAdapter<CareLogEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // nullif turns an id of 0 into NULL, so SQLite picks a fresh key. A nonzero id
                // that already exists breaks the primary key, and OR ABORT then fails the insert.
                // For example, CareLogEntity(plantId = 7, type = "water") keeps its default id 0
                // and gets the next key.
                return "INSERT OR ABORT INTO `care_logs` (`id`,`plantId`,`type`,`note`,`imageUri`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final CareLogEntity entity) {
                // Bind positions start at 1 and follow the column list in the SQL. Reordering
                // either the columns or the binds means reordering both.
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getPlantId());
                statement.bindString(3, entity.getType());
                // note and imageUri are the only nullable columns, so they go through the
                // null-aware helper instead of bindString.
                RoomQueries.bindStringOrNull(statement, 4, entity.getNote());
                RoomQueries.bindStringOrNull(statement, 5, entity.getImageUri());
                statement.bindLong(6, entity.getCreatedAt());
            }
        };
    }

    /**
     * Columns are looked up by name, so the order of columns in SELECT * does not matter, and a
     * missing column throws. logsForPlant, latestForPlant and logsBetween all use this one reader.
     */
    private static final RoomQueries.RowReader<CareLogEntity> ROW = _cursor -> new CareLogEntity(
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "plantId")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "type")),
            RoomQueries.stringOrNull(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "note")),
            RoomQueries.stringOrNull(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "imageUri")),
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt")));

    @Override
    public Flow<Integer> observeMonthCareCount(final long since) {
        return RoomQueries.observe(__db, TABLE, "SELECT COUNT(*) FROM care_logs WHERE createdAt >= ?", RoomQueries.COUNT, since);
    }

    @Override
    public Flow<List<CareLogEntity>> logsForPlant(final long plantId) {
        return RoomQueries.observe(__db, TABLE, "SELECT * FROM care_logs WHERE plantId = ? ORDER BY createdAt DESC",
                RoomQueries.list(ROW), plantId);
    }

    @Override
    public Flow<Integer> observeLogCount(final long plantId) {
        return RoomQueries.observe(__db, TABLE, "SELECT COUNT(*) FROM care_logs WHERE plantId = ?", RoomQueries.COUNT, plantId);
    }

    @Override
    public Flow<List<PlantLogCount>> observeLogCounts() {
        // The grouped row has plantId and then total, so they are read by position 0 and 1. A
        // plant with no logs produces no row. For example, logs for plants 3, 3 and 5 give (3, 2)
        // and (5, 1).
        return RoomQueries.observe(__db, TABLE, "SELECT plantId, COUNT(*) AS total FROM care_logs GROUP BY plantId",
                RoomQueries.list(_cursor -> new PlantLogCount(_cursor.getLong(0), _cursor.getInt(1))));
    }

    @Override
    public Object deleteForPlant(final long plantId, final Continuation<? super Unit> $completion) {
        return RoomQueries.execute(__db, "DELETE FROM care_logs WHERE plantId = ?", $completion, plantId);
    }

    /**
     * This is the Java form of a suspend fun. The Continuation carries the row id, and the Object
     * return follows Kotlin's suspend calling convention.
     */
    @Override
    public Object insert(final CareLogEntity log, final Continuation<? super Long> $completion) {
        return RoomQueries.transaction(__db, () -> __insertionAdapterOfCareLogEntity.insertAndReturnId(log), $completion);
    }

    @Override
    public Object delete(final long id, final Continuation<? super Unit> $completion) {
        return RoomQueries.execute(__db, "DELETE FROM care_logs WHERE id = ?", $completion, id);
    }

    @Override
    public Object latestForPlant(final long plantId, final Continuation<? super CareLogEntity> $completion) {
        // DESC order with LIMIT 1 picks the log with the largest createdAt. If two logs share that
        // time, SQLite may return either one.
        return RoomQueries.query(__db, "SELECT * FROM care_logs WHERE plantId = ? ORDER BY createdAt DESC LIMIT 1",
                RoomQueries.first(ROW), $completion, plantId);
    }

    @Override
    public Object logsBetween(final long fromMillis, final long toMillis,
                              final Continuation<? super List<CareLogEntity>> $completion) {
        // The window is half-open. With fromMillis 1000 and toMillis 2000, a log at 1000 is
        // included and one at 2000 is not, so back-to-back windows never count a log twice.
        return RoomQueries.query(__db, "SELECT * FROM care_logs WHERE createdAt >= ? AND createdAt < ? ORDER BY createdAt DESC",
                RoomQueries.list(ROW), $completion, fromMillis, toMillis);
    }

    /**
     * Every column maps straight to a long or a string, so no type converters are listed.
     */
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
