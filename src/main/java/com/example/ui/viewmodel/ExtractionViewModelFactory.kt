/*
 * Lets ViewModelProvider build ExtractionViewModel with a repository argument, which the
 * provider's default no-argument creation cannot supply.
 */
package com.example.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.data.repository.ExtractionRepository

/**
 * Builds the ExtractionViewModel around the repository that MainActivity hands in.
 */
class ExtractionViewModelFactory(
    private val repository: ExtractionRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True when the requested class is ExtractionViewModel or one of its supertypes; any other
        // class fails at once.
        if (modelClass.isAssignableFrom(ExtractionViewModel::class.java)) {
            return ExtractionViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
