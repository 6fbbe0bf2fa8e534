/*
 * Raised on a failed login, with a fixed message saying the user name or password is wrong.
 */
package com.sybefen.erpdss.dbproxy.exception;

public class LoginFailedException extends CommonException {
    private static final long serialVersionUID = 1570519341021476415L;

    public LoginFailedException() {
        super("用户名或密码错误");
    }
}
