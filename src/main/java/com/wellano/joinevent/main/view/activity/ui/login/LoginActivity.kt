/*
 * Drives the login screen: onCreate gets LoginActivityViewModel, restores remembered credentials
 * from JoinEventSharePreference, observes loginStatus and wires two click handlers. A login click
 * with an activity code passes all three fields to the view model. Its status updates show a
 * progress dialog, open MainActivity or show an error dialog, and the remember checkbox is
 * mirrored into isRemberAccount.
 */
package com.wellano.joinevent.main.view.activity.ui.login

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.wellano.joinevent.R
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.main.view.activity.MainActivity
import com.wellano.joinevent.main.view.dialogfragment.MessageDialogFragment

class LoginActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var loginActivityViewModel : LoginActivityViewModel
    lateinit var messageDialogFragment : MessageDialogFragment
    lateinit var progressDialog : Dialog
    private val ct_rember get() = findViewById<CheckedTextView>(R.id.ct_rember)
    private val btn_login get() = findViewById<Button>(R.id.btn_login)
    private val et_account get() = findViewById<EditText>(R.id.et_account)
    private val et_passwd get() = findViewById<EditText>(R.id.et_passwd)
    private val et_activity get() = findViewById<EditText>(R.id.et_activity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Must run before initial(), which writes isRemberAccount on the view model.
        loginActivityViewModel = ViewModelProvider(this).get(LoginActivityViewModel::class.java)
        initial()
        initialLoginStatus()
        ct_rember.setOnClickListener(this)
        btn_login.setOnClickListener(this)
    }

    fun initial(){
        if(JoinEventSharePreference.getRember(this))
        {
            ct_rember.isChecked = true
            // Copies the restored state so the remember flag holds even if the user never touches
            // the checkbox.
            loginActivityViewModel.isRemberAccount = ct_rember.isChecked
            // Assumes an account was stored whenever the remember flag is set; a null result makes
            // the !! below throw.
            val rememberAccount = JoinEventSharePreference.getAccount(this)
            et_account.setText(rememberAccount!!.account)
            et_passwd.setText(rememberAccount.password)
            et_activity.setText(rememberAccount.code)
        }
        else
        {
            ct_rember.isChecked = false
        }
    }

    fun initialLoginStatus(){
        // status : 1.loading 2.login success 3.login fail
        loginActivityViewModel.loginStatus.observe(this, Observer {

            when(it.loinStatus)
            {
                LoginStatus.LOGIN_LOADING ->
                {
                    progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_excute), true)
                }
                LoginStatus.LOGIN_FINISH_SUCCESS ->
                {
                    // progressDialog is lateinit and assigned only on LOGIN_LOADING, so a finish
                    // status must follow a loading status or dismiss throws.
                    progressDialog.dismiss()
                    startActivity(Intent(this, MainActivity::class.java))
                    // Finishing removes the login screen from the back stack, so Back from
                    // MainActivity does not return here.
                    finish()
                }
                LoginStatus.LOGIN_FINISH_FAIL ->
                {
                    progressDialog.dismiss()
                    // The messages are read from loginResult when the failure is observed, so they
                    // must be set before the status is posted.
                    messageDialogFragment = MessageDialogFragment(loginActivityViewModel.loginResult.msg, loginActivityViewModel.loginResult.msgsmall, null,
                        {
                        },getString(R.string.messagedialogfragment_sure),
                        {
                        })
                    messageDialogFragment.show(supportFragmentManager, "messageDialogFragment")
                }
            }
        })
    }

    override fun onClick(view: View) {

        when(view.id)
        {
            R.id.btn_login ->
            {
                // Only the activity code is required; an empty account or password still goes to
                // the view model.
                if(et_activity.text.toString().isEmpty()){

                    messageDialogFragment = MessageDialogFragment("登入失敗", "請輸入活動碼", null,
                    {
                    },getString(R.string.messagedialogfragment_sure),
                    {
                    })
                    messageDialogFragment.show(supportFragmentManager, "messageDialogFragment")
                }
                else
                {
                    loginActivityViewModel.login(et_account.text.toString(), et_passwd.text.toString(), et_activity.text.toString())
                }
            }
            R.id.ct_rember ->
            {
                // The check mark is flipped by hand on each click, then the new state is stored
                // for the view model.
                if(ct_rember.isChecked)
                {
                    ct_rember.isChecked = false
                }
                else
                {
                    ct_rember.isChecked = true
                }
                loginActivityViewModel.isRemberAccount = ct_rember.isChecked
            }
        }
    }
}
