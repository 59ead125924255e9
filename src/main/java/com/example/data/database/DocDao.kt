package com.example.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DocDao {
    /**
     * Newest first. The Flow emits again after each insert or delete.
     */
    @Query("SELECT * FROM extracted_docs ORDER BY timestamp DESC")
    fun getAllDocs(): Flow<List<ExtractedDoc>>

    /**
     * A doc that keeps its id replaces the stored one, so an edit is saved under the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDoc(doc: ExtractedDoc): Long

    @Delete
    suspend fun deleteDoc(doc: ExtractedDoc)

    /**
     * Deletes by key alone, so no full entity is needed.
     */
    @Query("DELETE FROM extracted_docs WHERE id = :id")
    suspend fun deleteDocById(id: Int)

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM extracted_docs WHERE id = :id")
    suspend fun getDocById(id: Int): ExtractedDoc?
}
