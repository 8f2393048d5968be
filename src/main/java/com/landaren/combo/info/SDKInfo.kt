/*
 * Reads the JSON settings asset once, on first use of this object, because the field initializers
 * below touch it. Channel, client type, env and game biz start from the settings. Env, game biz
 * and language can be set later, and envInfo looks up the app for whatever env and game biz are
 * current at the time. The device id is made once and persisted.
 */
package com.landaren.combo.info

import android.content.Context
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import java.util.UUID

/**
 * The SDK's identity and init values. The fixed ones come from the settings file, read once
 * through ComboApplication's assets.
 */
object SDKInfo {
    private const val SETTINGS_FILE = "combo_config.json"

    /**
     * Needs ComboApplication's context at first access. The whole file is parsed at once, and use
     * closes the reader.
     */
    private val settings: JSONObject by lazy {
        ComboApplication.getContext().assets.open(SETTINGS_FILE).bufferedReader().use { JSONObject(it.readText()) }
    }

    /**
     * getInt throws when channel_id is absent, and so do client_type, env and game_biz below, so
     * the settings must carry all four.
     */
    @JvmField
    var channelId: Int = settings.getInt("channel_id")

    @JvmField
    var isCloudSubChannel: Boolean = settings.optBoolean("cloud_sub_channel")

    @JvmField
    var clientType: Int = settings.getInt("client_type")

    private var env: Int = settings.getInt("env")
    private var gameBiz: String = settings.getString("game_biz")
    private var language: String = ""

    class EnvInfo(val appId: Int, val appKey: String)

    /**
     * The app of the current env and game biz.
     */
    val envInfo: EnvInfo
        get() = envInfoByEnvAndGameBiz(env, gameBiz)

    /**
     * The settings' app for this game biz and env; app id 0 and an empty key when there is none.
     */
    fun envInfoByEnvAndGameBiz(env: Int, gameBiz: String): EnvInfo {
        // The lookup path is apps, then game biz, then env as a string key: env 2 with biz "b"
        // reads apps.b."2".
        val app = settings.optJSONObject("apps")?.optJSONObject(gameBiz)?.optJSONObject(env.toString())
            ?: return EnvInfo(0, "")
        // An app entry that is found but lacks app_id or app_key throws instead of falling back.
        return EnvInfo(app.getInt("app_id"), app.getString("app_key"))
    }

    fun settings(): JSONObject = settings

    @JvmStatic
    fun getChannelId(): Int = channelId

    @JvmStatic
    fun gameBiz(): String = gameBiz

    fun env(): Int = env

    fun language(): String = language

    /**
     * optInt gives 0 when the key is absent.
     */
    fun subChannelId(): Int = settings.optInt("sub_channel_id")

    fun setEnv(env: Int) {
        this.env = env
    }

    fun setGameBiz(gameBiz: String) {
        this.gameBiz = gameBiz
    }

    fun setLanguage(language: String) {
        this.language = language
    }

    /**
     * A UUID made on first use and kept in SharedPreferences.
     */
    @JvmStatic
    @Synchronized
    fun deviceId(): String {
        val prefs = ComboApplication.getContext().getSharedPreferences("combo_sdk_info", Context.MODE_PRIVATE)
        prefs.getString("device_id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        // apply writes to disk in the background but updates the in-memory prefs at once, so the
        // next call reads the same id.
        prefs.edit().putString("device_id", id).apply()
        return id
    }

    @JvmStatic
    fun getOrientation(): Int = ComboApplication.getCurrentActivity().resources.configuration.orientation
}
