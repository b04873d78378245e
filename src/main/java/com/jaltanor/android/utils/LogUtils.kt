/*
 * Gives the utilities one logging call, println, which takes any value.
 */
package com.jaltanor.android.utils

object LogUtils {
  fun println(value: Any?) {
  }
}
