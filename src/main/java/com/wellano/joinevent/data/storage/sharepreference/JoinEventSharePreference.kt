/*
 * Reads and writes the app's settings in one shared-preferences table named joinEvent, through the
 * SharedPreferencesModular helpers. Key supplies the stored key names, and the companion methods
 * pair a getter with a setter for each value. Objects such as the login result, account, ticket
 * info and reward list are turned into JSON with Gson and stored encrypted with
 * JoinEventEnCryption. The server URL, function key, token and AES key are stored in plain form.
 * An empty string marks an absent value, so the getters return null, an empty string or an empty
 * object for it.
 */
package com.wellano.joinevent.data.storage.sharepreference

import android.content.Context
import com.google.gson.Gson
import com.wellano.joinevent.encryption.JoinEventEnCryption
import com.wellano.joinevent.network.response.LoginResult
import com.wellano.joinevent.network.response.PlayerRewardListResult
import com.wellano.joinevent.network.response.PlayerSearchResult
import com.wellano.tools.utils.sharepreference.SharedPreferencesModular

class JoinEventSharePreference : SharedPreferencesModular() {
    /**
     * The key names are assigned once in the companion init and are reachable only through the
     * getters below. The init runs when the companion is first loaded, so the lateinit fields are
     * set before any getter returns them.
     */
    class Key{
        companion object{
            fun getLOGIN_REUSL(): String {
                return LOGIN_REUSL
            }

            fun getSERVER_URL(): String {
                return  SERVER_URL
            }

            fun getKEY_REMBMER(): String {
                return KEY_REMBMER
            }

            fun getKEY_REMBMER_ACCOUNT(): String {
                return KEY_REMBMER_ACCOUNT
            }

            fun getREWARDYLIST(): String {
                return REWARDYLIST
            }

            fun getKEY_TOKEN(): String {
                return KEY_TOKEN
            }

            fun getKEY_AESKEY(): String {
                return KEY_AESKEY
            }

            fun getKEY_CURRENTFUNCTIONKEY(): String {
                return KEY_CURRENTFUNCTIONKEY
            }

            fun getKEY_PLAYER(): String {
                return KEY_PLAYER
            }

            fun getTICKETINFO(): String {
                return TICKETINFO
            }

            private lateinit var LOGIN_REUSL:String
             private lateinit var SERVER_URL:String
             private lateinit var KEY_REMBMER :String
             private lateinit var KEY_REMBMER_ACCOUNT:String
             private lateinit var REWARDYLIST :String
             private lateinit var KEY_TOKEN :String
             private lateinit var KEY_AESKEY:String
             private lateinit var KEY_CURRENTFUNCTIONKEY:String
             private lateinit var KEY_PLAYER:String
             private lateinit var TICKETINFO:String
            init {
                LOGIN_REUSL="loginresult"
                SERVER_URL="serverurl"
                KEY_REMBMER ="rember"
                KEY_REMBMER_ACCOUNT="account"
                REWARDYLIST = "rewardlist"
                KEY_TOKEN = "token"
                KEY_AESKEY="aeskey"
                KEY_CURRENTFUNCTIONKEY="currentFunctionkey"
                KEY_PLAYER="player"
                TICKETINFO="ticketinfo"
            }
        }
    }
    companion object{
        /**
         * Every read and write in this class passes this table name.
         */
        const val TABLENAME="joinEvent"
        /**
         * getString and putString read and write without encryption. Callers that store encrypted
         * text through them must decrypt it themselves, as getLoginResult and getAccount do.
         */
        fun getString(context: Context,key: String,defValue: String):String?{
            return getSharedString(context,key,defValue, TABLENAME)
        }
        fun putString(context: Context, key:String, value:String){
            putSharedString(context,key,value,TABLENAME)
        }
        /**
         * The remember flag is a plain boolean and reads as false when it was never set.
         */
        fun getRember(context: Context):Boolean{
            return getSharedBoolean(context,Key.getKEY_REMBMER(),false, TABLENAME)
        }
        fun setRember(context: Context,isRember:Boolean){
            putSharedBoolean(context,Key.getKEY_REMBMER(),isRember, TABLENAME)
        }


        fun getLoginResult(context: Context):LoginResult?{
            // An empty stored string means no login is saved. The value is read once here for this
            // check and again below for decryption.
            if ( getString(context,Key.getLOGIN_REUSL(),"")!! =="" ){
                return null
            }
            val gson = Gson()
            val enc= JoinEventEnCryption()
            // The stored text is decrypted and then parsed into LoginResult. If the parse gives
            // null, control falls through to return null.
            gson.fromJson(enc.deCryption(getString(context,Key.getLOGIN_REUSL(),"")!!), LoginResult::class.java)?.let {


                return it
            }
            return null
        }
        /**
         * A null result clears the login JSON, the AES key and the token together. Otherwise the
         * JSON is stored encrypted, while aes_key and token are copied as plain strings that
         * getToken reads without decryption.
         */
        fun setLoginResult(context: Context ,loginResult: LoginResult?){
            if (loginResult==null){
                putString(context,Key.getLOGIN_REUSL(),"")
                putString(context,Key.getKEY_AESKEY(),"")
                putString(context,Key.getKEY_TOKEN(),"")
            }else{
                val enc= JoinEventEnCryption()
                putString (context,Key.getLOGIN_REUSL(),enc.enCryption( Gson().toJson(loginResult)))
                putString (context,Key.getKEY_AESKEY(),loginResult.aes_key)
                putString (context,Key.getKEY_TOKEN(),loginResult.token)
            }
        }
        fun getAccount(context: Context): Account? {
            if ( getString(context,Key.getKEY_REMBMER_ACCOUNT(),"")!! =="" ){
                return null
            }
            val gson = Gson()
            val enc= JoinEventEnCryption()
            gson.fromJson(enc.deCryption(getString(context,Key.getKEY_REMBMER_ACCOUNT(),"")!!), Account::class.java)?.let {
                return it
            }
            return null
        }
        fun setAccount(context: Context ,account: Account?){
            // Clearing the account also clears the saved login result, but it leaves the AES key
            // and token in place.
            if (account==null){
                putString(context,Key.getLOGIN_REUSL(),"")
                putString(context,Key.getKEY_REMBMER_ACCOUNT(),"")
            }else{
                val enc= JoinEventEnCryption()

                putString (context,Key.getKEY_REMBMER_ACCOUNT(),enc.enCryption( Gson().toJson(account)))


            }
        }
        fun setTicketInfo(context: Context ,playerSearchResult: PlayerSearchResult?){

            if (playerSearchResult==null){
                putString(context,Key.getTICKETINFO(),"")
            }else{

                // This goes through putEncryptString, which does the same encrypt-then-write step
                // that setAccount does by hand.
                putEncryptString (context,Key.getTICKETINFO(), Gson().toJson(playerSearchResult))


            }
        }
        fun getTicketInfo(context: Context):PlayerSearchResult?{
            // getEncryptionString returns an empty stored value unchanged, so the check below
            // detects absence without decrypting.
            val value = getEncryptionString(context,Key.getTICKETINFO(),"")
            if ( value =="" ){
                return null
            }
            return Gson().fromJson(value, PlayerSearchResult::class.java)
        }
        fun getServerURL(context: Context):String?{
            // When no URL has been saved, this built-in base URL is returned.
            return getSharedString(context,Key.getSERVER_URL(),"https://events.example/api/v1/open/", TABLENAME)
        }
        fun setServerURL(context: Context ,serverURL:String){
            return putSharedString(context,Key.getSERVER_URL(),serverURL, TABLENAME)
        }
        fun getCurrentFunctionKey(context: Context):String?{
            return getSharedString(context,Key.getKEY_CURRENTFUNCTIONKEY(),"", TABLENAME)
        }
        fun setCurrentFunctionKey(context: Context ,currentFunctionKey :String){
            return putSharedString(context,Key.getKEY_CURRENTFUNCTIONKEY(),currentFunctionKey, TABLENAME)
        }
        fun setPlayer(context: Context ,player:String){
            // The player string is stored encrypted. getPlayer decrypts it, or returns an empty
            // string when nothing is stored.
            return  putEncryptString(context,Key.getKEY_PLAYER(),player)
        }
        fun getPlayer(context: Context):String{

            return  getEncryptionString(context,Key.getKEY_PLAYER(),"")
        }
        // A stored value equal to the default is returned as is, without decryption
        fun getEncryptionString(context: Context, key:String, defValue:String):String{
             val string = getSharedString(context, key, defValue, TABLENAME)!!
            if (string== defValue){
                return  defValue
            }
            val  enc=JoinEventEnCryption()
            return  enc.deCryption(string)

        }
        /**
         * This encrypts before writing, so a value written here must be read back through
         * getEncryptionString, not getString.
         */
        fun putEncryptString(context: Context , key:String, value:String){
            val  enc=JoinEventEnCryption()
            putSharedString(context, key, enc.enCryption(value), TABLENAME)
        }
         fun setRewardList(context: Context ,playerRewardListResult: PlayerRewardListResult){
             putEncryptString(context,Key.getREWARDYLIST(), Gson().toJson(playerRewardListResult))
        }
        fun  getRewardList(context: Context):PlayerRewardListResult{
            val value = getEncryptionString(context,Key.getREWARDYLIST(),"")
            if ( value =="" ){
                // With nothing stored, this returns a result with two empty strings, an empty list
                // and zero instead of null. Callers therefore need no null check for the unsaved
                // case.
                return PlayerRewardListResult("","", emptyList(),0)
            }
            return Gson().fromJson(value, PlayerRewardListResult::class.java)
        }
        fun getToken(context: Context): String {
            // Empty string when no token is stored or the login was cleared. setLoginResult keeps
            // the token as given, so it is read as is.
            return getString(context,Key.getKEY_TOKEN(),"")!!

        }


    }
}
