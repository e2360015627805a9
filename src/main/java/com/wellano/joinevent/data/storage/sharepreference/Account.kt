/*
 * Holds an account, password and code, which setAccount stores encrypted as JSON.
 */
package com.wellano.joinevent.data.storage.sharepreference

data class Account(var account :String , var password:String, var code:String){


}
