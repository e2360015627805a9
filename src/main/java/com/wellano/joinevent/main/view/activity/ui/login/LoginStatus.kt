/*
 * Holds one login state as an Int; the companion constants number pending, loading, success and
 * failure from 0 to 3.
 */
package com.wellano.joinevent.main.view.activity.ui.login

class LoginStatus(var loinStatus: Int = LoginStatus.LOGIN_PENDING) {
    companion object {
        //待登陆
        const val LOGIN_PENDING = 0
        //登陆中
        const val LOGIN_LOADING = 1
        //登陆完成，成功
        const val LOGIN_FINISH_SUCCESS = 2
        //登陆完成，失败
        const val LOGIN_FINISH_FAIL = 3
    }
}
