/*
 * Implements AppDatabase on top of Room's RoomDatabase by building the SQLite open helper, whose
 * delegate creates, drops and checks the four tables plants, care_logs, diaries and
 * diagnosis_cases. The base class calls createOpenHelper and createInvalidationTracker while it
 * initializes. When the database opens, the delegate's onOpen stores the connection and starts the
 * tracker, and only then can DAO queries and change observation work. The DAO getters each create
 * their implementation lazily with double-checked locking on volatile fields, so every caller
 * shares one instance per type. clearAllTables empties all four tables in one transaction and then
 * compacts the file.
 */
package com.example.androidemptyproject.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Each DAO field starts null and is set at most once by its getter. volatile makes that write
     * visible to the unlocked first check made by other threads.
     */
    private volatile CareLogDao _careLogDao;
    private volatile DiagnosisCaseDao _diagnosisCaseDao;
    private volatile DiaryDao _diaryDao;
    private volatile PlantDao _plantDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
        // The delegate gets schema version 5. The two strings after the delegate are the identity
        // hashes that RoomOpenHelper compares with room_master_table on open, so the first must
        // stay equal to the value inserted in createAllTables.
        RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Runs only when the file is first created, or after dropAllTables during a
                // destructive migration. Every column's type and NOT NULL flag here must match
                // onValidateSchema exactly, or the next open fails validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `plants` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `status` TEXT NOT NULL, `coverUri` TEXT, `note` TEXT, `tags` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `lastCareAt` INTEGER NOT NULL, `wantToGrow` INTEGER NOT NULL, `waterIntervalDays` INTEGER NOT NULL, `soilPh` TEXT NOT NULL, `coldHardiness` TEXT NOT NULL, `petSafe` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `care_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `plantId` INTEGER NOT NULL, `type` TEXT NOT NULL, `note` TEXT, `imageUri` TEXT, `createdAt` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `diaries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `imageUri` TEXT, `plantStatus` TEXT, `tags` TEXT, `createdAt` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `diagnosis_cases` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `plant_id` INTEGER, `plant_name` TEXT NOT NULL, `part` TEXT NOT NULL, `symptom` TEXT NOT NULL, `watering_freq` TEXT NOT NULL, `environment_condition` TEXT NOT NULL, `top_diagnosis` TEXT NOT NULL, `diagnosis_summary_json` TEXT NOT NULL, `risk_level` TEXT NOT NULL, `isolation_days` INTEGER NOT NULL, `checklist_json` TEXT NOT NULL, `resolved` INTEGER NOT NULL, `sync_receipt_no` TEXT, `created_at` INTEGER NOT NULL, FOREIGN KEY(`plant_id`) REFERENCES `plants`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_diagnosis_cases_plant_id` ON `diagnosis_cases` (`plant_id`)");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_diagnosis_cases_created_at` ON `diagnosis_cases` (`created_at`)");
                // The master table holds the schema identity hash. INSERT OR REPLACE keeps a
                // single row, so re-creating the tables overwrites that row instead of adding a
                // second one.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '498a0a4759ebb33feb4c8921d5d1b54c')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Dropping the tables discards all stored data. Afterwards each registered
                // callback is told through onDestructiveMigration, and the tables are then
                // re-created empty.
                db.execSQL("DROP TABLE IF EXISTS `plants`");
                db.execSQL("DROP TABLE IF EXISTS `care_logs`");
                db.execSQL("DROP TABLE IF EXISTS `diaries`");
                db.execSQL("DROP TABLE IF EXISTS `diagnosis_cases`");
                // mCallbacks is null when no callbacks were registered, which is why every hook
                // checks it before looping.
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Called right after createAllTables on a new file, so callbacks see the fresh,
                // empty schema.
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The order matters here. The connection must be stored before the invalidation
                // tracker initializes through it, and user onOpen callbacks run last so they see a
                // fully set-up database.
                AppDatabase_Impl.this.mDatabase = db;
                // diagnosis_cases.plant_id references plants, and SQLite enforces that (ON DELETE
                // SET NULL) only on connections that switch foreign keys on.
                db.execSQL("PRAGMA foreign_keys = ON");
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Runs before any migration step, so that FTS sync triggers are removed before
                // tables are altered.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Each table is checked the same way. The code builds the expected TableInfo from
                // Column entries (name, type, notNull, primary-key position, default), reads the
                // actual layout with TableInfo.read, and returns a failed result carrying both
                // descriptions at the first mismatch.
                HashMap<String, TableInfo.Column> _columnsPlants = new HashMap<>(15);
                // Primary-key position 1 marks id as the only key column; every other column
                // passes 0.
                _columnsPlants.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsPlants.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsPlants.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                // coverUri and note pass notNull false, matching the two plants columns declared
                // without NOT NULL in createAllTables.
                _columnsPlants.put("coverUri", new TableInfo.Column("coverUri", "TEXT", false, 0, null, 1));
                _columnsPlants.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, 1));
                _columnsPlants.put("tags", new TableInfo.Column("tags", "TEXT", true, 0, null, 1));
                _columnsPlants.put("pinned", new TableInfo.Column("pinned", "INTEGER", true, 0, null, 1));
                _columnsPlants.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, 1));
                _columnsPlants.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                _columnsPlants.put("lastCareAt", new TableInfo.Column("lastCareAt", "INTEGER", true, 0, null, 1));
                _columnsPlants.put("wantToGrow", new TableInfo.Column("wantToGrow", "INTEGER", true, 0, null, 1));
                _columnsPlants.put("waterIntervalDays", new TableInfo.Column("waterIntervalDays", "INTEGER", true, 0, null, 1));
                _columnsPlants.put("soilPh", new TableInfo.Column("soilPh", "TEXT", true, 0, null, 1));
                _columnsPlants.put("coldHardiness", new TableInfo.Column("coldHardiness", "TEXT", true, 0, null, 1));
                _columnsPlants.put("petSafe", new TableInfo.Column("petSafe", "INTEGER", true, 0, null, 1));
                // Both sets are empty because the expected schema has no foreign keys and no
                // indices, so an extra index present in the file would also count as a mismatch.
                HashSet<TableInfo.ForeignKey> _foreignKeysPlants = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesPlants = new HashSet<>(0);
                TableInfo _infoPlants = new TableInfo("plants", _columnsPlants, _foreignKeysPlants, _indicesPlants);
                TableInfo _existingPlants = TableInfo.read(db, "plants");
                // A false result makes RoomOpenHelper fail the open with this message. To change
                // the schema you must edit the CREATE statement and this map together, raise the
                // version and provide a migration.
                if (!_infoPlants.equals(_existingPlants)) {
                    return new RoomOpenHelper.ValidationResult(false, "plants(com.example.androidemptyproject.data.local.PlantEntity).\n Expected:\n" + _infoPlants + "\n Found:\n" + _existingPlants);
                }
                HashMap<String, TableInfo.Column> _columnsCareLogs = new HashMap<>(6);
                _columnsCareLogs.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                // Here plantId is NOT NULL, while diagnosis_cases.plant_id is nullable. care_logs
                // declares no foreign key, so its rows are not tied to plants.id; only
                // diagnosis_cases references plants (ON DELETE SET NULL).
                _columnsCareLogs.put("plantId", new TableInfo.Column("plantId", "INTEGER", true, 0, null, 1));
                _columnsCareLogs.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                _columnsCareLogs.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, 1));
                _columnsCareLogs.put("imageUri", new TableInfo.Column("imageUri", "TEXT", false, 0, null, 1));
                _columnsCareLogs.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysCareLogs = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesCareLogs = new HashSet<>(0);
                TableInfo _infoCareLogs = new TableInfo("care_logs", _columnsCareLogs, _foreignKeysCareLogs, _indicesCareLogs);
                TableInfo _existingCareLogs = TableInfo.read(db, "care_logs");
                if (!_infoCareLogs.equals(_existingCareLogs)) {
                    return new RoomOpenHelper.ValidationResult(false, "care_logs(com.example.androidemptyproject.data.local.CareLogEntity).\n Expected:\n" + _infoCareLogs + "\n Found:\n" + _existingCareLogs);
                }
                HashMap<String, TableInfo.Column> _columnsDiaries = new HashMap<>(7);
                _columnsDiaries.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsDiaries.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                _columnsDiaries.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, 1));
                _columnsDiaries.put("imageUri", new TableInfo.Column("imageUri", "TEXT", false, 0, null, 1));
                // plantStatus and tags may be null in diaries, whereas plants.tags is NOT NULL.
                _columnsDiaries.put("plantStatus", new TableInfo.Column("plantStatus", "TEXT", false, 0, null, 1));
                _columnsDiaries.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, 1));
                _columnsDiaries.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysDiaries = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesDiaries = new HashSet<>(0);
                TableInfo _infoDiaries = new TableInfo("diaries", _columnsDiaries, _foreignKeysDiaries, _indicesDiaries);
                TableInfo _existingDiaries = TableInfo.read(db, "diaries");
                if (!_infoDiaries.equals(_existingDiaries)) {
                    return new RoomOpenHelper.ValidationResult(false, "diaries(com.example.androidemptyproject.data.local.DiaryEntity).\n Expected:\n" + _infoDiaries + "\n Found:\n" + _existingDiaries);
                }
                HashMap<String, TableInfo.Column> _columnsDiagnosisCases = new HashMap<>(15);
                _columnsDiagnosisCases.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                // A diagnosis case may have no plant_id, but plant_name is always required. The
                // columns use the snake_case names of DiagnosisCaseEntity's @ColumnInfo.
                _columnsDiagnosisCases.put("plant_id", new TableInfo.Column("plant_id", "INTEGER", false, 0, null, 1));
                _columnsDiagnosisCases.put("plant_name", new TableInfo.Column("plant_name", "TEXT", true, 0, null, 1));
                _columnsDiagnosisCases.put("part", new TableInfo.Column("part", "TEXT", true, 0, null, 1));
                _columnsDiagnosisCases.put("symptom", new TableInfo.Column("symptom", "TEXT", true, 0, null, 1));
                _columnsDiagnosisCases.put("watering_freq", new TableInfo.Column("watering_freq", "TEXT", true, 0, null, 1));
                _columnsDiagnosisCases.put("environment_condition", new TableInfo.Column("environment_condition", "TEXT", true, 0, null, 1));
                _columnsDiagnosisCases.put("top_diagnosis", new TableInfo.Column("top_diagnosis", "TEXT", true, 0, null, 1));
                _columnsDiagnosisCases.put("diagnosis_summary_json", new TableInfo.Column("diagnosis_summary_json", "TEXT", true, 0, null, 1));
                _columnsDiagnosisCases.put("risk_level", new TableInfo.Column("risk_level", "TEXT", true, 0, null, 1));
                _columnsDiagnosisCases.put("isolation_days", new TableInfo.Column("isolation_days", "INTEGER", true, 0, null, 1));
                _columnsDiagnosisCases.put("checklist_json", new TableInfo.Column("checklist_json", "TEXT", true, 0, null, 1));
                _columnsDiagnosisCases.put("resolved", new TableInfo.Column("resolved", "INTEGER", true, 0, null, 1));
                _columnsDiagnosisCases.put("sync_receipt_no", new TableInfo.Column("sync_receipt_no", "TEXT", false, 0, null, 1));
                _columnsDiagnosisCases.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysDiagnosisCases = new HashSet<>(1);
                _foreignKeysDiagnosisCases.add(new TableInfo.ForeignKey("plants", "SET NULL", "NO ACTION", Arrays.asList("plant_id"), Arrays.asList("id")));
                HashSet<TableInfo.Index> _indicesDiagnosisCases = new HashSet<>(2);
                _indicesDiagnosisCases.add(new TableInfo.Index("index_diagnosis_cases_plant_id", false, Arrays.asList("plant_id"), Arrays.asList("ASC")));
                _indicesDiagnosisCases.add(new TableInfo.Index("index_diagnosis_cases_created_at", false, Arrays.asList("created_at"), Arrays.asList("ASC")));
                TableInfo _infoDiagnosisCases = new TableInfo("diagnosis_cases", _columnsDiagnosisCases, _foreignKeysDiagnosisCases, _indicesDiagnosisCases);
                TableInfo _existingDiagnosisCases = TableInfo.read(db, "diagnosis_cases");
                if (!_infoDiagnosisCases.equals(_existingDiagnosisCases)) {
                    return new RoomOpenHelper.ValidationResult(false, "diagnosis_cases(com.example.androidemptyproject.data.local.DiagnosisCaseEntity).\n Expected:\n" + _infoDiagnosisCases + "\n Found:\n" + _existingDiagnosisCases);
                }
                // Reached only when all four tables match their expected layouts.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "498a0a4759ebb33feb4c8921d5d1b54c", "c64928185398a6da9ee368685d99f9e0");
        // The open helper is registered as the SQLite callback, so the create, upgrade and open
        // events of the factory-built helper are routed into the delegate above.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openHelper).build();
        SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no FTS shadow tables and no views. The varargs
        // name every table whose writes can notify observers.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "plants", "care_logs", "diaries", "diagnosis_cases");
    }

    @Override
    public void clearAllTables() {
        // Fails when called on the main thread, because the deletes, the checkpoint and VACUUM all
        // block.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All four deletes commit together. If any of them throws, the catch path ends the
            // transaction without marking it successful, so they roll back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `plants`");
            _db.execSQL("DELETE FROM `care_logs`");
            _db.execSQL("DELETE FROM `diaries`");
            _db.execSQL("DELETE FROM `diagnosis_cases`");
            super.setTransactionSuccessful();
            // The transaction must end before VACUUM, which cannot run inside one. The
            // inTransaction check skips VACUUM if an outer transaction is still open on this
            // connection.
            super.endTransaction();
            // The full WAL checkpoint writes logged pages into the main file so VACUUM can shrink
            // it. Only the side effect is wanted, so the cursor is closed at once.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        } catch (Throwable th) {
            // Compaction still runs on the failure path, and afterwards the original Throwable is
            // rethrown unchanged.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
            throw th;
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        // Maps each DAO interface to the type-converter classes its implementation needs, so the
        // base class can check them against the converters given to the builder.
        _typeConvertersMap.put(PlantDao.class, PlantDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(CareLogDao.class, CareLogDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(DiaryDao.class, DiaryDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(DiagnosisCaseDao.class, DiagnosisCaseDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs or auto-migrations are declared, so this set and the list below
        // are always empty. Version changes therefore depend on migrations or fallback set up on
        // the builder.
        HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        List<Migration> _autoMigrations = new ArrayList<>();
        return _autoMigrations;
    }

    @Override
    public PlantDao plantDao() {
        PlantDao plantDao;
        // Once the DAO exists, this path returns it without taking the lock.
        if (this._plantDao != null) {
            return this._plantDao;
        }
        // The second check under the lock stops two threads that both saw null from creating two
        // instances. The local copy is returned after the lock is released.
        synchronized (this) {
            if (this._plantDao == null) {
                this._plantDao = new PlantDao_Impl(this);
            }
            plantDao = this._plantDao;
        }
        return plantDao;
    }

    @Override
    public CareLogDao careLogDao() {
        CareLogDao careLogDao;
        if (this._careLogDao != null) {
            return this._careLogDao;
        }
        // Same double-checked creation as plantDao, keyed on _careLogDao and sharing the lock on
        // this database object.
        synchronized (this) {
            if (this._careLogDao == null) {
                this._careLogDao = new CareLogDao_Impl(this);
            }
            careLogDao = this._careLogDao;
        }
        return careLogDao;
    }

    @Override
    public DiaryDao diaryDao() {
        DiaryDao diaryDao;
        if (this._diaryDao != null) {
            return this._diaryDao;
        }
        // Same pattern for the diary DAO. All four getters synchronize on the same object, so
        // creating one DAO briefly blocks the first-time creation of the others.
        synchronized (this) {
            if (this._diaryDao == null) {
                this._diaryDao = new DiaryDao_Impl(this);
            }
            diaryDao = this._diaryDao;
        }
        return diaryDao;
    }

    @Override
    public DiagnosisCaseDao diagnosisCaseDao() {
        DiagnosisCaseDao diagnosisCaseDao;
        if (this._diagnosisCaseDao != null) {
            return this._diagnosisCaseDao;
        }
        // Same pattern as the other getters, so each DiagnosisCaseDao_Impl is built with this
        // database and a single instance is shared.
        synchronized (this) {
            if (this._diagnosisCaseDao == null) {
                this._diagnosisCaseDao = new DiagnosisCaseDao_Impl(this);
            }
            diagnosisCaseDao = this._diagnosisCaseDao;
        }
        return diagnosisCaseDao;
    }
}
