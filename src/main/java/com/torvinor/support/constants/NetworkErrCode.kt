/*
 * String codes for network outcomes, from no error through route, host, timeout, IO, unknown and
 * domain failures.
 */
package com.torvinor.support.constants

enum class NetworkErrCode(val code: String) {
    NO_ERROR("0"),
    ROUTE_EXCEPTION("1"),
    HOST_EXCEPTION("2"),
    TIMEOUT_EXCEPTION("3"),
    IO_EXCEPTION("4"),
    UNKONOWN_EXCEPTION("5"),
    DOMAIN_EXCEPTION("6")
}
