/*
 * Room's generated data access for the batch_images table. Three prebuilt statement adapters
 * handle the insert, update and delete of a single BatchImage. Each one runs through
 * performSuspending on a writable connection inside a transaction. getAllBatchImages returns a
 * Flow that reruns its SELECT whenever batch_images changes. The insert and update share
 * bindColumns, so both bind the same five columns at the same placeholder positions. clearQueue
 * empties the table with one raw DELETE, after which the Flow emits an empty list.
 */
package com.example.`data`.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class BatchImageDao_Impl(
  __db: RoomDatabase,
) : BatchImageDao {
  private val __db: RoomDatabase = __db

  /**
   * INSERT OR ABORT makes a clash on an existing id fail the statement with an exception. nullif
   * turns an id of 0 into NULL, so a new BatchImage built with id 0 gets its key from SQLite, and
   * insertAndReturnId hands that key back.
   */
  private val __insertAdapterOfBatchImage: EntityInsertAdapter<BatchImage> = object : EntityInsertAdapter<BatchImage>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `batch_images` (`id`,`imageUri`,`extractedText`,`timestamp`,`isProcessed`) VALUES (nullif(?, 0),?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: BatchImage) {
      bindColumns(statement, entity)
    }
  }

  /**
   * Matches on id alone, so the other fields of the passed entity play no part. An id with no row
   * deletes nothing.
   */
  private val __deleteAdapterOfBatchImage: EntityDeleteOrUpdateAdapter<BatchImage> = object : EntityDeleteOrUpdateAdapter<BatchImage>() {
    protected override fun createQuery(): String = "DELETE FROM `batch_images` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: BatchImage) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  // The row is found by the last placeholder, its id.
  private val __updateAdapterOfBatchImage: EntityDeleteOrUpdateAdapter<BatchImage> = object : EntityDeleteOrUpdateAdapter<BatchImage>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `batch_images` SET `id` = ?,`imageUri` = ?,`extractedText` = ?,`timestamp` = ?,`isProcessed` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: BatchImage) {
      bindColumns(statement, entity)
      // Placeholder 1 sets id to the same value that placeholder 6 looks the row up by, so an
      // update never moves a row to another key.
      statement.bindLong(6, entity.id.toLong())
    }
  }

  // The entity's columns in table order, as placeholders 1 to 5 of the insert and the update.
  private fun bindColumns(statement: SQLiteStatement, entity: BatchImage) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.imageUri)
    statement.bindText(3, entity.extractedText)
    statement.bindLong(4, entity.timestamp)
    // The flag is stored as 1 or 0, and the reader in getAllBatchImages turns any nonzero value
    // back into true.
    statement.bindLong(5, if (entity.isProcessed) 1L else 0L)
  }

  public override suspend fun insertBatchImage(batchImage: BatchImage): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBatchImage.insertAndReturnId(_connection, batchImage)
  }

  public override suspend fun updateBatchImage(batchImage: BatchImage): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfBatchImage.handle(_connection, batchImage)
  }

  public override suspend fun deleteBatchImage(batchImage: BatchImage): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfBatchImage.handle(_connection, batchImage)
  }

  /**
   * Sorted newest first by timestamp, and rows with equal timestamps come back in no set order.
   * The lambda runs again on each change to batch_images, giving a fresh list each time.
   */
  public override fun getAllBatchImages(): Flow<List<BatchImage>> {
    val _sql: String = "SELECT * FROM batch_images ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("batch_images")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name once per run, not once per row. A missing column throws
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfImageUri: Int = getColumnIndexOrThrow(_stmt, "imageUri")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extractedText")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsProcessed: Int = getColumnIndexOrThrow(_stmt, "isProcessed")
        val _result: MutableList<BatchImage> = mutableListOf()
        while (_stmt.step()) {
          _result.add(BatchImage(
            id = _stmt.getLong(_columnIndexOfId).toInt(),
            imageUri = _stmt.getText(_columnIndexOfImageUri),
            extractedText = _stmt.getText(_columnIndexOfExtractedText),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
            isProcessed = _stmt.getLong(_columnIndexOfIsProcessed).toInt() != 0,
          ))
        }
        _result
      } finally {
        // Closed in finally, so the prepared statement is released even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * No WHERE clause, so every queued image is removed, processed or not.
   */
  public override suspend fun clearQueue() {
    val _sql: String = "DELETE FROM batch_images"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column is an Int, Long, Boolean or String that binds directly, so no
     * type converter is involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
