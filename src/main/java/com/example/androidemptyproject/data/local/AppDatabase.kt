/*
 * Room database over the plant, diary, diagnosis case and care log tables, with one DAO per table,
 * shared as a lazily built singleton.
 */
package com.example.androidemptyproject.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        PlantEntity::class,
        DiaryEntity::class,
        DiagnosisCaseEntity::class,
        CareLogEntity::class
    ],
    version = 5,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun plantDao(): PlantDao
    abstract fun diaryDao(): DiaryDao
    abstract fun diagnosisCaseDao(): DiagnosisCaseDao
    abstract fun careLogDao(): CareLogDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun get(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // The re-check inside the lock stops two racing threads from building two
                // instances. A version change without a migration drops all tables and their data.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "flowers_app.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
