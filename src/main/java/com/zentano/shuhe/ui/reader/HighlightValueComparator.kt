package com.zentano.shuhe.ui.reader

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders map entries by their integer value.
class HighlightValueComparator<T> : Comparator<Map.Entry<*, Int>> {
  override fun compare(
    first: Map.Entry<*, Int>,
    second: Map.Entry<*, Int>,
  ): Int {
    // Sorts ascending by value. Equal values compare as 0, and keys are ignored.
    return compareValues(first.value, second.value)
  }
}
