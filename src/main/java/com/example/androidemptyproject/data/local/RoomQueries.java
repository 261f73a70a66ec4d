/*
 * The query plumbing shared by the four DAO implementations, as Room's generated code writes it
 * inline: a Flow query re-runs through CoroutinesRoom.createFlow whenever the invalidation tracker
 * reports a write to its table; a one-shot read and a write statement run through
 * CoroutinesRoom.execute, on Room's query or transaction executor, never on the caller's thread.
 * Every value reaches SQLite as a bound parameter.
 */
package com.example.androidemptyproject.data.local;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

final class RoomQueries {
    private RoomQueries() {
    }

    /** Turns the current cursor row into one value. */
    interface RowReader<T> {
        T read(Cursor cursor);
    }

    /** Turns a whole cursor into one result (a list, a single row or a count). */
    interface CursorReader<T> {
        T read(Cursor cursor);
    }

    static <T> CursorReader<List<T>> list(final RowReader<T> row) {
        return cursor -> {
            final List<T> _result = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                _result.add(row.read(cursor));
            }
            return _result;
        };
    }

    /** The first row, or null when the query matched none. */
    static <T> CursorReader<T> first(final RowReader<T> row) {
        return cursor -> cursor.moveToFirst() ? row.read(cursor) : null;
    }

    static final CursorReader<Integer> COUNT = cursor -> cursor.moveToFirst() ? cursor.getInt(0) : 0;

    private static RoomSQLiteQuery acquire(final String sql, final long[] args) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, args.length);
        for (int i = 0; i < args.length; i++) {
            _statement.bindLong(i + 1, args[i]);
        }
        return _statement;
    }

    private static <T> T read(final RoomDatabase db, final RoomSQLiteQuery statement, final CursorReader<T> reader) {
        final Cursor _cursor = DBUtil.query(db, statement, false, null);
        try {
            return reader.read(_cursor);
        } finally {
            _cursor.close();
        }
    }

    /**
     * The statement is kept for the life of the flow, because every emission re-runs it, and is
     * released when the callable is collected.
     */
    static <T> Flow<T> observe(final RoomDatabase db, final String table, final String sql,
                               final CursorReader<T> reader, final long... args) {
        final RoomSQLiteQuery _statement = acquire(sql, args);
        return CoroutinesRoom.createFlow(db, false, new String[] {table}, new Callable<T>() {
            @Override
            public T call() {
                return read(db, _statement, reader);
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    static <T> Object query(final RoomDatabase db, final String sql, final CursorReader<T> reader,
                            final Continuation<? super T> $completion, final long... args) {
        final RoomSQLiteQuery _statement = acquire(sql, args);
        return CoroutinesRoom.execute(db, false, DBUtil.createCancellationSignal(), new Callable<T>() {
            @Override
            public T call() {
                try {
                    return read(db, _statement, reader);
                } finally {
                    _statement.release();
                }
            }
        }, $completion);
    }

    /** Runs body inside one transaction and returns its result. */
    static <T> Object transaction(final RoomDatabase db, final Callable<T> body,
                                  final Continuation<? super T> $completion) {
        return CoroutinesRoom.execute(db, true, new Callable<T>() {
            @Override
            public T call() throws Exception {
                db.beginTransaction();
                try {
                    final T _result = body.call();
                    db.setTransactionSuccessful();
                    return _result;
                } finally {
                    db.endTransaction();
                }
            }
        }, $completion);
    }

    /** An UPDATE or DELETE statement with its values bound in order. */
    static Object execute(final RoomDatabase db, final String sql,
                          final Continuation<? super Unit> $completion, final long... args) {
        return transaction(db, () -> {
            try (SupportSQLiteStatement _stmt = db.compileStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    _stmt.bindLong(i + 1, args[i]);
                }
                _stmt.executeUpdateDelete();
            }
            return Unit.INSTANCE;
        }, $completion);
    }

    static String stringOrNull(final Cursor cursor, final int index) {
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    static void bindStringOrNull(@NonNull final SupportSQLiteStatement statement, final int index, final String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }
}
