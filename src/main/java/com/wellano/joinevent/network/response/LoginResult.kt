/*
 * Holds a login response: status and message fields, a key string, company and setting entities, a
 * token, and lists of functions and exhibitors. Every field is a mutable var.
 */
package com.wellano.joinevent.network.response

import com.wellano.joinevent.network.entity.BasicSetting
import com.wellano.joinevent.network.entity.Company
import com.wellano.joinevent.network.entity.Exhibitors
import com.wellano.joinevent.network.entity.Functions

data class LoginResult(
    var success: Int,
    var msg: String,
    var msgsmall: String,
    var aes_key: String,
    var company: Company,
    var basicSetting: BasicSetting,
    var token: String,
    var functions: MutableList<Functions>,
    var exhibitors: MutableList<Exhibitors>
) {
    /**
     * The identity constants are plain strings, and this class has no field that stores or checks
     * one.
     */
    companion object {
        const val IDENTITY_PT = "pt"
        const val IDENTITY_ORGANIZER = "organizer"
        const val IDENTITY_VENDOR = "vendor"
        const val IDENTITY_ADMIN = "admin"
    }
}
