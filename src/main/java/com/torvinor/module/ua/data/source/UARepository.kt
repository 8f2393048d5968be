/*
 * Reads and writes the agreement cache through Gson. A missing or unparseable entry comes back as
 * null, so callers treat it as no record at all.
 */
package com.torvinor.module.ua.data.source

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.openapi.ComboApplication

/**
 * Agreement state kept as JSON in SharedPreferences: one entry for the launch (external) agreement
 * and one per uid for the signed-in (internal) agreement.
 */
class UARepository {
    /**
     * Gson instances are thread-safe, so one instance serves every read and write.
     */
    private val gson = Gson()

    fun getExternalUserAgreementInfo(): UserAgreementCacheEntity? = read(KEY_EXTERNAL)

    fun saveExternalUserAgreementInfo(entity: UserAgreementCacheEntity) {
        write(KEY_EXTERNAL, entity)
    }

    /**
     * Each uid has its own key: uid 42 is stored under internal_ua_42.
     */
    fun getInternalUserAgreementInfo(uid: String): UserAgreementCacheEntity? = read(KEY_INTERNAL_PREFIX + uid)

    fun saveInternalUserAgreementInfo(uid: String, entity: UserAgreementCacheEntity) {
        write(KEY_INTERNAL_PREFIX + uid, entity)
    }

    // Looked up on each call, so the store follows the current application context.
    private fun prefs(): SharedPreferences =
        ComboApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun read(key: String): UserAgreementCacheEntity? {
        val json = prefs().getString(key, null) ?: return null
        return try {
            gson.fromJson(json, UserAgreementCacheEntity::class.java)
        } catch (e: JsonParseException) {
            ComboLog.w("Unreadable user agreement cache under $key", e)
            null
        }
    }

    private fun write(key: String, entity: UserAgreementCacheEntity) {
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // read right afterwards already sees the new value.
        prefs().edit().putString(key, gson.toJson(entity)).apply()
    }

    private companion object {
        const val PREFS_NAME = "combo_user_agreement"
        const val KEY_EXTERNAL = "external_ua"
        const val KEY_INTERNAL_PREFIX = "internal_ua_"
    }
}
