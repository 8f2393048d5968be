/*
 * action is the same fixed string for every stage.
 */
package com.torvinor.module.ua

/**
 * A stage of the launch agreement check (0 request, 1 reply, 2 failure) for the behaviour log.
 */
class ExternalUaV2Event(val stage: Int) {
    val action = "external_ua_v2"
}
