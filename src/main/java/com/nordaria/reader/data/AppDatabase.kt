package com.nordaria.reader.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        Book::class,
        Annotation::class,
        CachedTranslation::class,
        CachedDefinition::class,
        DictMiss::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun bookDao(): BookDao
    abstract fun annotationDao(): AnnotationDao
    abstract fun translationCacheDao(): TranslationCacheDao
    abstract fun cachedDefinitionDao(): CachedDefinitionDao
    abstract fun dictMissDao(): DictMissDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /** The app's one database, opened on first use. */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "reader.db",
            ).build().also { instance = it }
        }
    }
}
