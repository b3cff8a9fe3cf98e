/*
 * Captures the generic type List<Delivery> so Gson can deserialize delivery lists.
 */
package com.dorlaria.driver

import com.google.gson.reflect.TypeToken

class DeliveryListTypeToken : TypeToken<List<Delivery>>()
