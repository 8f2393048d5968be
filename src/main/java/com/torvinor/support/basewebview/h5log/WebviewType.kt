/*
 * Numeric kind of each SDK WebView, sent as its value in reports.
 */
package com.torvinor.support.basewebview.h5log

enum class WebviewType(val value: Int) {
    USER_AGREEMENT(1)
}
