/*
 * Wraps a profile reply; check success before reading driver or error.
 */
package com.dorlaria.driver

data class DriverMeResp(
  val success: Boolean,
  val driver: DriverInfo? = null,
  val error: String? = null,
)
