package com.dorlaria.driver

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withNoSavedAddressTheApiSetupOpens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(screenText(activity).contains("Testar e salvar"))
    }
}
