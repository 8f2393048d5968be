/*
 * fromString matches a header value to Lrsag ignoring case, so "minor" gives MINOR, while null or
 * any other text gives null.
 */
package com.landaren.platform.utilities

object LogRetentionHelper {
    /**
     * A reply's "lrsag" header: MINOR marks a reply whose logs need not be kept.
     */
    enum class Lrsag {
        MINOR;

        companion object {
            fun fromString(value: String?): Lrsag? = values().firstOrNull { it.name.equals(value, ignoreCase = true) }
        }
    }
}
