/*
 * Host activity that walks the SDK's whole flow as a chain of callbacks. Each stage starts the
 * next from its success callback: init and the agreement request, then channelInit, login,
 * enterGame with a payment, logout and exitGame. Each callback goes through step(), which records
 * its text and then runs the block it was given. Failure, cancel and refusal callbacks pass an
 * empty block, so the chain stops at the first one of them. The list results is shared with
 * whatever watches the run and must be read under its own lock.
 */
package com.landaren.combo.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.landaren.combo.MHYCombo
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.IUAModule
import com.torvinor.module.platform.data.SDKData

/**
 * The example game: does the host's part of the SDK (init, agreement, channel init, login, role,
 * one payment, logout, exit) and prints each callback's result.
 */
class GameActivity : Activity() {
    /**
     * Holds the text of every step in the order the callbacks arrived; it is only changed inside
     * step() while its monitor is held.
     */
    val results = mutableListOf<String>()

    /**
     * Fetched again on every use; the !! throws if MHYCombo has no account module loaded at that
     * moment.
     */
    private val account get() = MHYCombo.accountModule()!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MHYCombo.init(0, "demo_cn", "zh-cn")
        // Both a skipped and an accepted agreement lead on to channelInit, while a shown page only
        // records and a refusal ends the chain.
        MHYCombo.uaModule()!!.showUserAgreement(object : IUAModule.IUACallback {
            override fun onSkip(message: String) = step("agreement skipped: $message") { channelInit() }
            override fun onShown() = step("agreement shown") {}
            override fun onAccept() = step("agreement accepted") { channelInit() }
            override fun onRefuse() = step("agreement refused") {}
            override fun onActivityFinish(isAccepted: Boolean) {}
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on whatever its request code, since no filtering happens here.
        LifecycleManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun channelInit() {
        account.realInit(object : IAccountModule.IAccountModuleInitCallback {
            override fun onSuccess(message: String) = step("init success: $message") { login() }
            override fun onFailed(code: Int, e: Exception) = step("init failed: $code ${e.message}") {}
        })
    }

    private fun login() {
        account.login(object : IAccountModule.ILoginCallback {
            // Login success is the only way into enterGame; failure and cancel stop the run.
            override fun onSuccess(message: String, entity: IAccountModule.ComboLoginResponseEntity) =
                step("login: open id ${entity.openId}, combo token ${entity.comboToken}") { enterGame() }

            override fun onFailed(code: Int, e: Exception) = step("login failed: $code ${e.message}") {}
            override fun onCancel() = step("login cancelled") {}
        })
    }

    private fun enterGame() {
        // The role and server values are written to SDKData before onGameEnter and pay are called,
        // and the same role id "10001" and server "s1" are passed to onGameEnter.
        SDKData.getInstance().gameData.apply {
            serverId = "s1"
            serverName = "Demo server"
            roleId = "10001"
            roleName = "Traveller"
            roleLevel = "1"
        }
        account.onGameEnter("10001", "s1")
        // 6.50 at 10 Q points a unit is 60 Q points; the 100 left on the account cover it.
        account.pay(650, "demo_pack", "Demo pack", "A pack of demo items", "10001",
            "demo-order-${System.currentTimeMillis()}", "CNY", "100", null, null, null,
            object : IAccountModule.IPayCallback {
                // Only a successful payment leads to logout; failure, cancel and an unknown
                // outcome all end the chain.
                override fun onSuccess(message: String, orderId: String?, updateUserData: Map<String, Any>) =
                    step("pay: code 0, $message") { logout() }

                override fun onFailure(code: Int, e: Exception) = step("pay: code $code, ${e.message}") {}
                override fun onCancel(message: String?) = step("pay cancelled: $message") {}
                override fun onUnknown(message: String?) = step("pay unknown: $message") {}
            })
    }

    private fun logout() {
        account.logout(object : IAccountModule.ILogoutCallback {
            override fun onSuccess(message: String) = step("logout success: $message") { exit() }
            override fun onFailed(code: Int, e: Exception) = step("logout failed: $code") {}
            override fun onCancel() = step("logout cancelled") {}
        })
    }

    private fun exit() {
        account.exitGame(object : IAccountModule.IExitCallback {
            override fun onSuccess(message: String) = step("exit success: $message") {}
            override fun onFailed(code: Int, e: Exception) = step("exit failed: $code") {}
        })
    }

    /**
     * The entry is logged, printed and appended before next() runs, so results lists stages in
     * call order, and next runs synchronously inside the callback that called step.
     */
    private fun step(result: String, next: () -> Unit) {
        Log.i("GameActivity", result)
        println("[example] $result")
        synchronized(results) { results += result }
        next()
    }
}
