/*
 * Implements AppDatabase for Room by creating both DAO implementations on demand, creating and
 * dropping the two tables, and checking on open that the tables on disk match the expected
 * columns. The open delegate carries the schema version and identity hash, the invalidation
 * tracker watches both tables so observable queries re-run after writes, and clearAllTables
 * empties the same two tables. No type converters, auto-migration specs or auto-migrations are
 * registered, so version changes depend on the destructive fallback set in AppDatabase.
 */
package com.example.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * lazy builds each DAO once, on the first accessor call, and reuses it afterwards.
   */
  private val _docDao: Lazy<DocDao> = lazy {
    DocDao_Impl(this)
  }

  private val _batchImageDao: Lazy<BatchImageDao> = lazy {
    BatchImageDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 1 matches the @Database version. The first hash string is the same value written
    // into room_master_table below, which lets the stored schema be recognised on a later open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "fcb3feb5fe7ba48c13d1b88aeef846e4", "e93f9074f63dad846fedd77bcb9bf28e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types follow the entity fields: Int and Long become INTEGER, and String becomes
        // TEXT. url is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `extracted_docs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `url` TEXT, `sourceType` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        // isProcessed is a Boolean stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `batch_images` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `imageUri` TEXT NOT NULL, `extractedText` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isProcessed` INTEGER NOT NULL)")
        // room_master_table holds one row with id 42. INSERT OR REPLACE overwrites that row rather
        // than adding another.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fcb3feb5fe7ba48c13d1b88aeef846e4')")
      }

      // Only the two entity tables are dropped; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `extracted_docs`")
        connection.execSQL("DROP TABLE IF EXISTS `batch_images`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection, so writes to either table notify Flow
        // queries.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Runs before migrations so that leftover FTS sync triggers don't get in the way; neither
        // entity is an FTS table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what is read from the
      // connection. The first mismatch returns false with an "Expected … Found" message, and the
      // second table is not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsExtractedDocs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, not-null flag, primary-key position, default and origin.
        // id is primary-key position 1; every other column has 0.
        _columnsExtractedDocs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtractedDocs.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtractedDocs.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // url is the only column here with not-null set to false, matching the nullable TEXT
        // column created above.
        _columnsExtractedDocs.put("url", TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtractedDocs.put("sourceType", TableInfo.Column("sourceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtractedDocs.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExtractedDocs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesExtractedDocs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoExtractedDocs: TableInfo = TableInfo("extracted_docs", _columnsExtractedDocs, _foreignKeysExtractedDocs, _indicesExtractedDocs)
        val _existingExtractedDocs: TableInfo = read(connection, "extracted_docs")
        // The comparison includes the column maps and the empty foreign-key and index sets, so an
        // extra index or foreign key on disk also fails validation.
        if (!_infoExtractedDocs.equals(_existingExtractedDocs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |extracted_docs(com.example.data.database.ExtractedDoc).
              | Expected:
              |""".trimMargin() + _infoExtractedDocs + """
              |
              | Found:
              |""".trimMargin() + _existingExtractedDocs)
        }
        val _columnsBatchImages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBatchImages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBatchImages.put("imageUri", TableInfo.Column("imageUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBatchImages.put("extractedText", TableInfo.Column("extractedText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBatchImages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBatchImages.put("isProcessed", TableInfo.Column("isProcessed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBatchImages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBatchImages: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBatchImages: TableInfo = TableInfo("batch_images", _columnsBatchImages, _foreignKeysBatchImages, _indicesBatchImages)
        val _existingBatchImages: TableInfo = read(connection, "batch_images")
        if (!_infoBatchImages.equals(_existingBatchImages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |batch_images(com.example.data.database.BatchImage).
              | Expected:
              |""".trimMargin() + _infoBatchImages + """
              |
              | Found:
              |""".trimMargin() + _existingBatchImages)
        }
        // Both tables matched, so there is no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf<String, String>()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf<String, MutableSet<String>>()
    // The shadow-table and view maps are empty because there are no FTS tables or views; only the
    // two named tables are tracked.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "extracted_docs", "batch_images")
  }

  public override fun clearAllTables() {
    // The false argument means no foreign-key constraints are dealt with while clearing,
    // consistent with the empty foreign-key sets above.
    super.performClear(false, "extracted_docs", "batch_images")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO reports which converters it needs, and those are checked when the database is
    // built.
    _typeConvertersMap.put(DocDao::class, DocDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BatchImageDao::class, BatchImageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty: no auto-migration spec classes are needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The list is empty, so no automatic migration exists between versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Both accessors return the single lazily created DAO instance for this database.
   */
  public override fun docDao(): DocDao = _docDao.value

  public override fun batchImageDao(): BatchImageDao = _batchImageDao.value
}
