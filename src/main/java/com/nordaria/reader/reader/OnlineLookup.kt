package com.nordaria.reader.reader

/** State of the online lookup shown in the panel. */
sealed interface OnlineLookup {
    /**
     * Idle is the panel default; Loading and Unavailable are the other two states.
     */
    data object Idle : OnlineLookup
    data object Loading : OnlineLookup
    data object Unavailable : OnlineLookup
}
