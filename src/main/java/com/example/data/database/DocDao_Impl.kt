/*
 * Room's generated data access for the extracted_docs table, which holds the archive of saved
 * texts. Writes run through performSuspending on a writable connection inside a transaction.
 * getAllDocs returns a Flow that reruns on every change to extracted_docs, while getDocById is a
 * one-off read-only lookup. Both reads build their entities through readExtractedDoc, so a column
 * added to ExtractedDoc has to be read there once.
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
public class DocDao_Impl(
  __db: RoomDatabase,
) : DocDao {
  private val __db: RoomDatabase = __db

  // REPLACE, as @Insert(onConflict = REPLACE) asks; an id of 0 becomes NULL so that SQLite
  // assigns the key.
  private val __insertAdapterOfExtractedDoc: EntityInsertAdapter<ExtractedDoc> = object : EntityInsertAdapter<ExtractedDoc>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `extracted_docs` (`id`,`title`,`content`,`url`,`sourceType`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?)"

    // The binding order follows the column list above: id, title, content, url, sourceType,
    // timestamp.
    protected override fun bind(statement: SQLiteStatement, entity: ExtractedDoc) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindText(2, entity.title)
      statement.bindText(3, entity.content)
      val _tmpUrl: String? = entity.url
      // url is the one nullable column, so a null is bound as SQL NULL rather than as text.
      if (_tmpUrl == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpUrl)
      }
      statement.bindText(5, entity.sourceType)
      statement.bindLong(6, entity.timestamp)
    }
  }

  private val __deleteAdapterOfExtractedDoc: EntityDeleteOrUpdateAdapter<ExtractedDoc> = object : EntityDeleteOrUpdateAdapter<ExtractedDoc>() {
    protected override fun createQuery(): String = "DELETE FROM `extracted_docs` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ExtractedDoc) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  /**
   * Because of REPLACE, saving a doc whose id already exists overwrites that row and returns the
   * same id instead of failing.
   */
  public override suspend fun insertDoc(doc: ExtractedDoc): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfExtractedDoc.insertAndReturnId(_connection, doc)
  }

  public override suspend fun deleteDoc(doc: ExtractedDoc): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfExtractedDoc.handle(_connection, doc)
  }

  public override fun getAllDocs(): Flow<List<ExtractedDoc>> {
    val _sql: String = "SELECT * FROM extracted_docs ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("extracted_docs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ExtractedDoc> = mutableListOf()
        while (_stmt.step()) {
          _result.add(readExtractedDoc(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An id with no matching row removes nothing and raises no error.
   */
  public override suspend fun deleteDocById(id: Int) {
    val _sql: String = "DELETE FROM extracted_docs WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getDocById(id: Int): ExtractedDoc? {
    val _sql: String = "SELECT * FROM extracted_docs WHERE id = ?"
    // Read-only and outside a transaction, since it is a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id.toLong())
        // The id is the key, so at most one row comes back. No row gives null, for example after
        // deleteDocById for that id.
        if (_stmt.step()) readExtractedDoc(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the row the statement currently points at, so callers must step first. Column indices
   * are looked up by name on each call, which means once per row in getAllDocs.
   */
  private fun readExtractedDoc(_stmt: SQLiteStatement): ExtractedDoc {
    val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
    return ExtractedDoc(
      id = _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")).toInt(),
      title = _stmt.getText(getColumnIndexOrThrow(_stmt, "title")),
      content = _stmt.getText(getColumnIndexOrThrow(_stmt, "content")),
      url = if (_stmt.isNull(_columnIndexOfUrl)) null else _stmt.getText(_columnIndexOfUrl),
      sourceType = _stmt.getText(getColumnIndexOrThrow(_stmt, "sourceType")),
      timestamp = _stmt.getLong(getColumnIndexOrThrow(_stmt, "timestamp")),
    )
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
