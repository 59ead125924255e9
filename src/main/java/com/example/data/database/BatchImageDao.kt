/*
 * Room access to the batch image queue: a newest-first observable list, plus insert, update,
 * delete of one row and clearing of all rows.
 */
package com.example.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BatchImageDao {
    /**
     * The Flow emits the list again after each change to batch_images.
     */
    @Query("SELECT * FROM batch_images ORDER BY timestamp DESC")
    fun getAllBatchImages(): Flow<List<BatchImage>>

    /**
     * Returns the new row id. Insert the entity with id 0 so the id is generated.
     */
    @Insert
    suspend fun insertBatchImage(batchImage: BatchImage): Long

    /**
     * Rows are matched by primary key, so the entity must carry its stored id.
     */
    @Update
    suspend fun updateBatchImage(batchImage: BatchImage)

    @Delete
    suspend fun deleteBatchImage(batchImage: BatchImage)

    @Query("DELETE FROM batch_images")
    suspend fun clearQueue()
}
