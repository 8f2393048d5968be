/*
 * Tests how BoxConfigHandler turns the appsflyer_config box entry into ENABLED, DISABLED or
 * FAILED, the reports it sends and how its device blacklist matches. startWith serves a config,
 * waits for it to load and counts the AppsFlyer starts that follow.
 */
package com.landaren.combo.attribution.appsFlyer.combo.box

import android.os.Build
import com.appsflyer.AppsFlyerLib
import com.landaren.combo.MHYCombo
import com.landaren.combo.TestSupport
import com.landaren.combo.attribution.appsFlyer.AppsFlyerHandler
import com.landaren.combo.attribution.appsFlyer.combo.box.BoxConfigHandler.ConfigResult
import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(application = ComboApplication::class)
class BoxConfigHandlerTest {

    /** Serves this AppsFlyer config, inits, and starts the attribution module once it is loaded. */
    private fun startWith(appsFlyerConfig: Map<String, Any>): Int {
        TestSupport.server.boxConfig()["appsflyer_config"] = appsFlyerConfig
        MHYCombo.init(0, "demo_cn", "zh-cn")
        // Waits until the loaded config equals the served one, so start sees the new value and not
        // one left by an earlier init.
        TestSupport.await("box config") { ConfigCenter.prodConfig().config["appsflyer_config"] == appsFlyerConfig }
        val before = AppsFlyerLib.getInstance().startCount
        (MHYCombo.attributionModule() as AppsFlyerHandler).start(RuntimeEnvironment.getApplication())
        return AppsFlyerLib.getInstance().startCount - before
    }

    @Test
    fun startsAppsFlyerOnlyWhenTheBoxConfigEnablesIt() {
        TestSupport.server.clearReports()
        // Disabled gives no start and a report with enable_event 2.
        assertEquals(0, startWith(mapOf("enabled" to false)))
        TestSupport.await("disabled report") {
            TestSupport.reportsOfType("appsflyer").any { it["enable_event"].asInt == 2 }
        }
        // Enabled with an empty blacklist gives exactly one start.
        assertEquals(1, startWith(mapOf("enabled" to true, "device_blacklist" to "[]")))
    }

    @Test
    fun handleConfigResults() {
        TestSupport.startGame()
        fun af(value: Any?) = BoxConfigHandler.handleConfig(mapOf("appsflyer_config" to value))
        // A missing key, a null value, a non-object value and unreadable blacklist JSON are all
        // FAILED; these four are the enable_event 3 reports counted below.
        assertEquals(ConfigResult.FAILED, BoxConfigHandler.handleConfig(mapOf()))
        assertEquals(ConfigResult.FAILED, af(null))
        assertEquals(ConfigResult.DISABLED, af(mapOf("enabled" to false)))
        // A missing enabled flag counts as DISABLED, as does a blacklist entry that matches this
        // device's model on any OS version.
        assertEquals(ConfigResult.DISABLED, af(mapOf<String, Any>()))
        assertEquals(ConfigResult.DISABLED,
            af(mapOf("enabled" to true, "device_blacklist" to """[{"os_version":"*","device_model":"${Build.MODEL}"}]""")))
        assertEquals(ConfigResult.ENABLED, af(mapOf("enabled" to true)))
        assertEquals(ConfigResult.FAILED, af("not an object"))
        assertEquals(ConfigResult.FAILED, af(mapOf("enabled" to true, "device_blacklist" to "{oops")))
        TestSupport.await("failed reports") {
            TestSupport.reportsOfType("appsflyer").count { it["enable_event"].asInt == 3 } == 4
        }
    }

    @Test
    fun blackListWildcards() {
        // The device is a Pixel 7 on 13. The first list entry never matches, so each result
        // depends on the second entry.
        ShadowBuild.setModel("Pixel 7")
        ShadowBuild.setVersionRelease("13")
        fun listed(os: String, model: String) = BoxConfigHandler.isInBlackList(
            """[{"os_version":"1","device_model":"x"},{"os_version":"$os","device_model":"$model"}]""")
        assertTrue(listed("13", "Pixel 7"))
        assertTrue(listed("*", "Pixel 7"))
        assertTrue(listed("13", "*"))
        // An entry with both fields set to * matches nothing, and the model is matched whole, so
        // Pixel does not match Pixel 7.
        assertFalse(listed("*", "*"))
        assertFalse(listed("12", "Pixel 7"))
        assertFalse(listed("13", "Pixel 8"))
        assertFalse(listed("*", "Pixel"))
        // Null and empty lists match nothing.
        assertFalse(BoxConfigHandler.isInBlackList(null))
        assertFalse(BoxConfigHandler.isInBlackList(""))
    }
}
