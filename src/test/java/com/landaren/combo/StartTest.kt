package com.landaren.combo

import com.landaren.combo.interf.IAccountModule
import com.torvinor.forYyb.PluginImpl
import com.torvinor.module.ua.UAModule
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertEquals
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

    @Test
    fun logsInAndPays() {
        TestSupport.startGame()
        val results = mutableListOf<String>()
        val account = MHYCombo.accountModule()!!
        account.login(object : IAccountModule.ILoginCallback {
            override fun onSuccess(message: String, entity: IAccountModule.ComboLoginResponseEntity) { results += "login:${entity.openId}" }
            override fun onFailed(code: Int, e: Exception) { results += "fail:$code:${e.message}" }
            override fun onCancel() { results += "cancel" }
        })
        TestSupport.await { results.isNotEmpty() }
        println(results)
        account.pay(500, "p1", "n", "d", "role1", "order-1", "CNY", "100", null, null, null, object : IAccountModule.IPayCallback {
            override fun onSuccess(message: String, orderId: String?, updateUserData: Map<String, Any>) { results += "pay:0" }
            override fun onFailure(code: Int, e: Exception) { results += "pay:$code:${e.message}" }
            override fun onCancel(message: String?) { results += "pay:cancel" }
            override fun onUnknown(message: String?) { results += "pay:unknown" }
        })
        TestSupport.await { results.size > 1 }
        println(results)
        println(TestSupport.server.reports())
        assertEquals("pay:0", results[1])
    }
}
