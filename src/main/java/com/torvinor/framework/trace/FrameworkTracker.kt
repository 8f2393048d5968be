/*
 * Holds event name strings. log sends each one as a map with type "framework" through the shared
 * report call, which queues the request and ignores the reply.
 */
package com.torvinor.framework.trace

import com.torvinor.module.platform.utils.PlatformTools

object FrameworkTracker {
    const val USER_CHANNEL_LOGIN_SUCCESS = "user_channel_login_success"
    const val USER_CHANNEL_LOGIN_FAILED = "user_channel_login_failed"
    const val COMBO_LOGIN_CANCEL = "combo_login_cancel"
    const val GAME_INIT_START = "game_init_start"
    const val GAME_INIT_SUCCESS = "game_init_success"

    fun log(event: String) {
        PlatformTools.kibanaReport(hashMapOf("type" to "framework", "event" to event))
    }
}
