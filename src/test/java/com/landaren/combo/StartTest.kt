package com.landaren.combo

import com.torvinor.forYyb.PluginImpl
import com.torvinor.module.ua.UAModule
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ComboApplication::class)
class StartTest {
    @Test
    fun startsTheFramework() {
        assertSame(PluginImpl.getInstance(), MHYCombo.accountModule())
        assertTrue(MHYCombo.uaModule() is UAModule)
        assertNotNull(MHYCombo.launchModule())
    }
}
