/*
 * Holds a single process-wide mutable flag that starts as true.
 */
package com.milavio.logic.kotlin

object DefaultDialerManager {
    var isNeedDialerPopUp = true
}
