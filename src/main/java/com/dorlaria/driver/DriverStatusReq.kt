/*
 * Request body carrying a single online flag for the driver's status.
 */
package com.dorlaria.driver

data class DriverStatusReq(val online: Boolean)
