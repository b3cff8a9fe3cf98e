/*
 * Carries a success flag with an optional error message that defaults to null.
 */
package com.dorlaria.driver

data class BasicResp(
    val success: Boolean,
    val error: String? = null,
)
