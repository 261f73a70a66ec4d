/*
 * Implements PlantDao over the plants table in the style of Room's generated code. Insert and
 * update go through Room's statement adapters inside a transaction; the queries run through
 * RoomQueries, so Flow results re-emit after any write to plants and suspend calls run off the
 * caller's thread.
 */
package com.example.androidemptyproject.data.local;

import android.database.Cursor;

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

public final class PlantDao_Impl implements PlantDao {
    private static final String TABLE = "plants";
    private final RoomDatabase __db;
    /**
     * insert uses this adapter to get the new row id.
     */
    private final EntityInsertionAdapter<PlantEntity> __insertionAdapterOfPlantEntity;
    /**
     * update uses this adapter through handle.
     */
    private final EntityDeletionOrUpdateAdapter<PlantEntity> __updateAdapterOfPlantEntity;

    public PlantDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // An id of 0 becomes NULL through nullif, so SQLite assigns the next AUTOINCREMENT key.
        this.__insertionAdapterOfPlantEntity = new EntityInsertionAdapter<PlantEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // OR ABORT makes an insert that breaks a constraint, such as a nonzero id already
                // in use, fail with an exception instead of overwriting the row.
                return "INSERT OR ABORT INTO `plants` (`id`,`name`,`status`,`coverUri`,`note`,`tags`,`pinned`,`addedAt`,`createdAt`,`lastCareAt`,`wantToGrow`,`waterIntervalDays`,`soilPh`,`coldHardiness`,`petSafe`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final PlantEntity entity) {
                bindPlant(statement, entity);
            }
        };
        // The update binds every column, then the primary key a 16th time for the WHERE clause.
        this.__updateAdapterOfPlantEntity = new EntityDeletionOrUpdateAdapter<PlantEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // Every column is written from the entity, including addedAt and createdAt. A
                // PlantEntity built with placeholder values for those fields stores the
                // placeholders, so callers should update a copy of the loaded plant.
                return "UPDATE OR ABORT `plants` SET `id` = ?,`name` = ?,`status` = ?,`coverUri` = ?,`note` = ?,`tags` = ?,`pinned` = ?,`addedAt` = ?,`createdAt` = ?,`lastCareAt` = ?,`wantToGrow` = ?,`waterIntervalDays` = ?,`soilPh` = ?,`coldHardiness` = ?,`petSafe` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final PlantEntity entity) {
                bindPlant(statement, entity);
                statement.bindLong(16, entity.getId());
            }
        };
    }

    /**
     * Both adapters share these bindings, so positions 1 to 15 must follow the order of both
     * column lists.
     */
    private static void bindPlant(final SupportSQLiteStatement statement, final PlantEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getStatus());
        RoomQueries.bindStringOrNull(statement, 4, entity.getCoverUri());
        RoomQueries.bindStringOrNull(statement, 5, entity.getNote());
        // tags is bound with bindString, unlike coverUri and note, so it must not be null here.
        statement.bindString(6, entity.getTags());
        // pinned, wantToGrow and petSafe are stored as 1 or 0.
        statement.bindLong(7, entity.getPinned() ? 1 : 0);
        statement.bindLong(8, entity.getAddedAt());
        statement.bindLong(9, entity.getCreatedAt());
        statement.bindLong(10, entity.getLastCareAt());
        statement.bindLong(11, entity.getWantToGrow() ? 1 : 0);
        // waterIntervalDays is an Int, widened to long for binding and read back with getInt.
        statement.bindLong(12, entity.getWaterIntervalDays());
        statement.bindString(13, entity.getSoilPh());
        statement.bindString(14, entity.getColdHardiness());
        statement.bindLong(15, entity.getPetSafe() ? 1 : 0);
    }

    /**
     * The reader maps a row by column name, and a missing column throws. The boolean columns read
     * as true for any nonzero value.
     */
    private static final RoomQueries.RowReader<PlantEntity> ROW = _cursor -> new PlantEntity(
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "status")),
            RoomQueries.stringOrNull(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "coverUri")),
            RoomQueries.stringOrNull(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "note")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "tags")),
            _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "pinned")) != 0,
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt")),
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt")),
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "lastCareAt")),
            _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "wantToGrow")) != 0,
            _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "waterIntervalDays")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "soilPh")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "coldHardiness")),
            _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "petSafe")) != 0);

    @Override
    public Flow<List<PlantEntity>> observePlants() {
        // Newest plant comes first. Plants with equal createdAt come back in no fixed order.
        return RoomQueries.observe(__db, TABLE, "SELECT * FROM plants ORDER BY createdAt DESC", RoomQueries.list(ROW));
    }

    @Override
    public Flow<Integer> observePlantCount() {
        return RoomQueries.observe(__db, TABLE, "SELECT COUNT(*) FROM plants", RoomQueries.COUNT);
    }

    @Override
    public Flow<Integer> observeHealthyCount() {
        // Only rows whose status is exactly 'healthy' count. For example, with five plants holding
        // healthy, healthy, healthy, sick and "unknown", this gives 3, the sick count gives 1, the
        // dormant count gives 0 and observePlantCount gives 5.
        return RoomQueries.observe(__db, TABLE, "SELECT COUNT(*) FROM plants WHERE status = 'healthy'", RoomQueries.COUNT);
    }

    @Override
    public Flow<Integer> observeDormantCount() {
        return RoomQueries.observe(__db, TABLE, "SELECT COUNT(*) FROM plants WHERE status = 'dormant'", RoomQueries.COUNT);
    }

    @Override
    public Flow<Integer> observeSickCount() {
        return RoomQueries.observe(__db, TABLE, "SELECT COUNT(*) FROM plants WHERE status = 'sick'", RoomQueries.COUNT);
    }

    @Override
    public Object insert(final PlantEntity plant, final Continuation<? super Long> $completion) {
        // insertAndReturnId yields the SQLite row id of the new plant.
        return RoomQueries.transaction(__db, () -> __insertionAdapterOfPlantEntity.insertAndReturnId(plant), $completion);
    }

    @Override
    public Object update(final PlantEntity plant, final Continuation<? super Unit> $completion) {
        return RoomQueries.transaction(__db, () -> {
            // The count of updated rows is ignored. A plant missing from the table leaves the
            // table unchanged and raises no error.
            __updateAdapterOfPlantEntity.handle(plant);
            return Unit.INSTANCE;
        }, $completion);
    }

    @Override
    public Object getById(final long id, final Continuation<? super PlantEntity> $completion) {
        return RoomQueries.query(__db, "SELECT * FROM plants WHERE id = ? LIMIT 1", RoomQueries.first(ROW), $completion, id);
    }

    @Override
    public Object delete(final long id, final Continuation<? super Unit> $completion) {
        // This deletes only the plants row. The care_logs table has no foreign key to it, so this
        // plant's logs remain until CareLogDao.deleteForPlant is called.
        return RoomQueries.execute(__db, "DELETE FROM plants WHERE id = ?", $completion, id);
    }

    @Override
    public Object allPlants(final Continuation<? super List<PlantEntity>> $completion) {
        // Same rows and order as observePlants, read once.
        return RoomQueries.query(__db, "SELECT * FROM plants ORDER BY createdAt DESC", RoomQueries.list(ROW), $completion);
    }

    /**
     * Every column maps straight to a long, int or string, so no type converters are listed.
     */
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
