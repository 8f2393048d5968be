/*
 * Process-wide state in one instance, exposed both as a public field and through getInstance.
 * InitData and GameData are fixed objects whose fields change in place. UserData is immutable and
 * swapped whole, so a login replaces the user with a single write.
 */
package com.torvinor.module.platform.data;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The SDK's state: init data from the box config, the signed-in user and the game's role data.
 */
public class SDKData {
    public static final SDKData instance = new SDKData();

    private final InitData initData = new InitData();
    private final GameData gameData = new GameData();
    /**
     * Volatile, so a newly set user is seen by other threads at once. It is null until setUserData
     * runs.
     */
    private volatile UserData userData;

    public static SDKData getInstance() {
        return instance;
    }

    public InitData getInitData() {
        return initData;
    }

    public UserData getUserData() {
        return userData;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public GameData getGameData() {
        return gameData;
    }

    public static class InitData {
        /**
         * Volatile, so any thread reads the latest value; false until set.
         */
        public volatile boolean qrEnabled;
    }

    public static class UserData {
        public final String openId;
        public final String token;
        /**
         * Private, and read only through getDataByKey.
         */
        private final JSONObject data;

        public UserData(String openId, String token, JSONObject data) {
            this.openId = openId;
            this.token = token;
            this.data = data;
        }

        /**
         * A value of the verify reply's "data", or null when it is absent.
         */
        public Object getDataByKey(String key) {
            return data.opt(key);
        }
    }

    /**
     * Set by the game; every value is "" until then.
     */
    public static class GameData {
        public String serverId = "";
        public String serverName = "";
        public String roleId = "";
        public String roleName = "";
        public String roleLevel = "";
        /**
         * Starts as an empty map.
         */
        public HashMap<String, String> extData = new HashMap<>();
    }
}
