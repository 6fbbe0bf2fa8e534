/*
 * The one user allowed to log in, as read from user.setting.
 */
package com.sybefen.erpdss.dbproxy.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class UserSetting {

    private final String username;

    private final String password;

    /**
     * Both values must equal the configured ones; an unset username or password matches nothing.
     */
    public boolean match(String username, String password) {
        return this.username != null && this.password != null
                && this.username.equals(username) && this.password.equals(password);
    }
}
