/*
 * Hands out one UARepository, made on first request under lazy's default synchronization.
 */
package com.torvinor.module.ua

import com.torvinor.module.ua.data.source.UARepository

object ServiceLocator {
    private val uaRepository: UARepository by lazy { UARepository() }

    fun provideUaRepository(): UARepository = uaRepository
}
