/*
 * Declares an empty singleton object that has no members.
 */
package com.milavio.utils

object TimeFormatter
