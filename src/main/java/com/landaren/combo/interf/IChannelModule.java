/*
 * Extends the account contract with two queries. Their enums tell callers which logout and exit
 * behaviours apply, including a value for not implemented.
 */
package com.landaren.combo.interf;

/**
 * The channel's account module, with the logout and exit kinds the channel supports.
 */
public interface IChannelModule extends IAccountModule {

    enum LogoutType {
        LOGOUT_TYPE_NO_IMPLEMENT, LOGOUT_TYPE_NOT_DIALOG, LOGOUT_TYPE_OPEN_DIALOG, LOGOUT_OPEN_LOGIN, LOGOUT_NOT_LOGIN
    }

    enum ExitType {
        EXIT_TYPE_NO_IMPLEMENT, EXIT_TYPE_NOT_DIALOG, EXIT_TYPE_OPEN_DIALOG
    }

    LogoutType logoutType();

    ExitType exitType();
}
