/*
 * Implements DiaryDao over the diaries table in the style of Room's generated code: inserts go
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

public final class DiaryDao_Impl implements DiaryDao {
    private static final String TABLE = "diaries";
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<DiaryEntity> __insertionAdapterOfDiaryEntity;

    public DiaryDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        // The insert method runs this adapter inside RoomQueries.transaction to get the new row
        // id.
        this.__insertionAdapterOfDiaryEntity = new EntityInsertionAdapter<DiaryEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // nullif turns an id of 0 into NULL, so SQLite assigns a fresh key. A nonzero id
                // already in use makes OR ABORT fail the insert.
                return "INSERT OR ABORT INTO `diaries` (`id`,`title`,`content`,`imageUri`,`plantStatus`,`tags`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, final DiaryEntity entity) {
                // Positions start at 1 and follow the column list above, so both must change
                // together.
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getTitle());
                statement.bindString(3, entity.getContent());
                // imageUri, plantStatus and tags may be null, so they use the null-aware helper.
                // For example, a diary with no photo and no tags binds NULL at positions 4 and 6.
                RoomQueries.bindStringOrNull(statement, 4, entity.getImageUri());
                RoomQueries.bindStringOrNull(statement, 5, entity.getPlantStatus());
                RoomQueries.bindStringOrNull(statement, 6, entity.getTags());
                statement.bindLong(7, entity.getCreatedAt());
            }
        };
    }

    /**
     * The reader maps a row by column name, and a missing column throws. observeAll and getById
     * share it.
     */
    private static final RoomQueries.RowReader<DiaryEntity> ROW = _cursor -> new DiaryEntity(
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "title")),
            _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "content")),
            RoomQueries.stringOrNull(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "imageUri")),
            RoomQueries.stringOrNull(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "plantStatus")),
            RoomQueries.stringOrNull(_cursor, CursorUtil.getColumnIndexOrThrow(_cursor, "tags")),
            _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt")));

    @Override
    public Flow<List<DiaryEntity>> observeAll() {
        // Newest diary comes first. Diaries with equal createdAt come back in no fixed order.
        return RoomQueries.observe(__db, TABLE, "SELECT * FROM diaries ORDER BY createdAt DESC", RoomQueries.list(ROW));
    }

    @Override
    public Flow<Integer> observeCount() {
        // This counts every diary, whatever its status or tags.
        return RoomQueries.observe(__db, TABLE, "SELECT COUNT(*) FROM diaries", RoomQueries.COUNT);
    }

    @Override
    public Object insert(final DiaryEntity diary, final Continuation<? super Long> $completion) {
        // insertAndReturnId yields the SQLite row id of the new diary.
        return RoomQueries.transaction(__db, () -> __insertionAdapterOfDiaryEntity.insertAndReturnId(diary), $completion);
    }

    @Override
    public Object getById(final long id, final Continuation<? super DiaryEntity> $completion) {
        // id is the primary key, so LIMIT 1 only stops the scan after the single match.
        return RoomQueries.query(__db, "SELECT * FROM diaries WHERE id = ? LIMIT 1", RoomQueries.first(ROW), $completion, id);
    }

    @Override
    public Object delete(final long id, final Continuation<? super Unit> $completion) {
        // An id that matches no row deletes nothing, and no error is raised.
        return RoomQueries.execute(__db, "DELETE FROM diaries WHERE id = ?", $completion, id);
    }

    /**
     * Every column maps straight to a long or a string, so no type converters are listed.
     */
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
