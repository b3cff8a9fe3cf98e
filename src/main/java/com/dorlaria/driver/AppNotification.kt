/*
 * Immutable record of one in-app notification, unread by default and timestamped at construction.
 */
package com.dorlaria.driver

data class AppNotification(
    val id: String,
    val type: String,
    val title: String,
    val message: String,
    val createdAt: Long = System.currentTimeMillis(),
    val read: Boolean = false,
    val orderId: Long? = null,
    val priority: String = "normal"
)
