/*
 * Shows the agreement page and turns the user's single answer into one call on
 * UserAgreementHandler. onCreate reads the uid, token, update flag and optional marketing JSON
 * from the intent, builds the views, registers the finish receiver and loads the page. Accept or
 * refuse then reports once and finishes. However the activity closes (an answer, the ACTION_FINISH
 * broadcast or leaving the screen), onDestroy removes the receiver, stops the timer's looper and
 * destroys the WebView, then tells the handler whether the user accepted. The FPS timer runs only
 * between onResume and onPause.
 */
package com.torvinor.module.ua

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import com.google.gson.Gson
import com.landaren.combo.MHYCombo
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.constants.UADomain
import com.torvinor.module.ua.data.MarketingAgreementEntity
import com.torvinor.support.basewebview.h5log.WebviewType
import com.torvinor.support.basewebview.js.ComboJsInterface
import com.torvinor.support.basewebview.track.FPSTimer

/**
 * The agreement page: a WebView on the agreement address, an optional marketing check box and the
 * Accept and Refuse buttons. Views are built in code.
 */
class UserAgreementActivity : Activity() {

    /**
     * Intent extra keys read in onCreate, the broadcast action that closes the page, and the names
     * under which the WebView is reported and bridged.
     */
    companion object {
        const val EXTRA_UID = "ua_uid"
        const val EXTRA_TOKEN = "ua_token"
        const val EXTRA_UPDATED = "ua_updated"
        const val EXTRA_SHOW = "ua_show"
        const val EXTRA_MARKETING = "ua_marketing"

        const val ACTION_FINISH = "mihoyo_user_agreement_finish"
        const val WEBVIEW_NAME = "user_agreement"
        const val JS_INTERFACE_NAME = "ComboJSInterface"
    }

    private var uid: String? = null
    private var token: String? = null
    private var marketing: MarketingAgreementEntity? = null
    /**
     * Set only by accept and read in onDestroy, so refusing, the finish broadcast or backing out
     * all report false.
     */
    private var accepted = false
    /**
     * Guards accept and refuse, so a second tap on either button sends no second answer.
     */
    private var answered = false

    private lateinit var webView: WebView
    private var checkBox: CheckBox? = null
    private lateinit var fpsTimer: FPSTimer

    /**
     * Closes the page when another part of the app sends ACTION_FINISH; registered in onCreate and
     * removed in onDestroy.
     */
    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ACTION_FINISH) {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uid = intent.getStringExtra(EXTRA_UID)
        token = intent.getStringExtra(EXTRA_TOKEN)
        val updated = intent.getBooleanExtra(EXTRA_UPDATED, false)
        // Without the extra, marketing stays null, so there is no check box and no marketing
        // offer.
        marketing = intent.getStringExtra(EXTRA_MARKETING)?.let {
            Gson().fromJson(it, MarketingAgreementEntity::class.java)
        }

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps links the page opens inside this WebView instead of handing
        // them to another app.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(
            ComboJsInterface(webView, WebviewType.USER_AGREEMENT, WEBVIEW_NAME),
            JS_INTERFACE_NAME
        )
        // A height of 0 with weight 1 gives the WebView all the space left after the check box and
        // the buttons take their wrapped height.
        root.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        if (marketing != null) {
            val box = CheckBox(this)
            box.text = "I agree to receive marketing messages"
            root.addView(box, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            checkBox = box
        }

        val buttons = LinearLayout(this)
        buttons.orientation = LinearLayout.HORIZONTAL
        val refuseButton = Button(this)
        refuseButton.text = "Refuse"
        refuseButton.setOnClickListener { refuse() }
        val acceptButton = Button(this)
        acceptButton.text = "Accept"
        acceptButton.setOnClickListener { accept() }
        // Zero width with equal weights splits the row in half between Refuse and Accept.
        buttons.addView(refuseButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(acceptButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        setContentView(root)

        fpsTimer = FPSTimer(webView, WEBVIEW_NAME, WebviewType.USER_AGREEMENT.value)

        val filter = IntentFilter(ACTION_FINISH)
        // The receiver flag can be passed from API 33 on; RECEIVER_NOT_EXPORTED keeps out
        // broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(finishReceiver, filter)
        }

        // Loaded last, after the receiver and the timer exist.
        webView.loadUrl(pageUrl(updated))
    }

    override fun onResume() {
        super.onResume()
        fpsTimer.startTimer()
    }

    override fun onPause() {
        fpsTimer.closeTimer()
        super.onPause()
    }

    override fun onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is logged so the rest of teardown still runs.
        try {
            unregisterReceiver(finishReceiver)
        } catch (e: IllegalArgumentException) {
            ComboLog.w("User agreement receiver was not registered", e)
        }
        // quitSafely ends the timer handler's looper after the messages already due have run.
        fpsTimer.timerHandler.looper.quitSafely()
        webView.destroy()
        super.onDestroy()
        // Runs after super.onDestroy, so the handler hears the outcome only once the page is gone.
        UserAgreementHandler.instance.onActivityFinish(accepted)
    }

    /**
     * Takes the language from MHYCombo's UA language param unless it is null or empty, and
     * otherwise from UAContext. For lang fr-fr and updated true, the result is the agreement page
     * address followed by ?lang=fr-fr&updated=1. With updated false, the updated parameter is left
     * out.
     */
    private fun pageUrl(updated: Boolean): String {
        val lang = MHYCombo.params[MHYCombo.EXT_KEY_UA_LANGUAGE]
            .takeUnless { it.isNullOrEmpty() } ?: UAContext.getLanguage()
        val builder = Uri.parse(UADomain.agreementPageUrl()).buildUpon()
            .appendQueryParameter("lang", lang)
        if (updated) {
            builder.appendQueryParameter("updated", "1")
        }
        return builder.build().toString()
    }

    private fun accept() {
        if (answered) {
            return
        }
        answered = true
        accepted = true
        // The first argument tells the handler that a marketing offer was shown; the last is false
        // when there is no check box.
        UserAgreementHandler.instance.onAccept(marketing != null, uid, token, marketing, checkBox?.isChecked == true)
        finish()
    }

    private fun refuse() {
        if (answered) {
            return
        }
        answered = true
        val checked = checkBox?.isChecked == true
        // UserAgreementHandler works out the marketing state from the offer and the box; with no
        // box, checked is false.
        UserAgreementHandler.instance.onRefuse(uid, UserAgreementHandler.getMarketingCheckState(marketing, checked))
        finish()
    }
}
