/*
 * Runs a login request off the main thread and reports its progress to observers through a
 * LiveData of LoginStatus. Each login call first sets LOGIN_LOADING and then passes two callbacks
 * to the repository. The first callback saves the returned LoginResult, the remember flag, the
 * credentials and the first reward function key to JoinEventSharePreference, then posts
 * LOGIN_FINISH_SUCCESS. The second callback clears the saved result, keeps the returned one in
 * loginResult and posts LOGIN_FINISH_FAIL.
 */
package com.wellano.joinevent.main.view.activity.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.wellano.joinevent.data.storage.sharepreference.Account
import com.wellano.joinevent.data.storage.sharepreference.JoinEventSharePreference
import com.wellano.joinevent.network.api.JoinEventRepository
import com.wellano.joinevent.network.entity.Functions
import com.wellano.joinevent.network.response.LoginResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only this class writes statuses; outside code observes them through loginStatus.
     */
    private var _loginStatus = MutableLiveData<LoginStatus>()

    var loginStatus: LiveData<LoginStatus> = _loginStatus

    /**
     * Read when the first callback runs, so set it before calling login if it should be saved.
     */
    var isRemberAccount: Boolean = false

    /**
     * Assigned only in the second callback, so reading it before a LOGIN_FINISH_FAIL status throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loginResult: LoginResult

    fun login(account: String, password: String, activityCode: String) {
        viewModelScope.launch(Dispatchers.IO) {

            // The loading state is set synchronously on the main thread, so observers get it
            // before any result status is posted.
            withContext(Dispatchers.Main) { _loginStatus.value = LoginStatus(LoginStatus.LOGIN_LOADING) }

            val repository = JoinEventRepository(getApplication())

            repository.login(
                account,
                password,
                activityCode,
                {
                    //如果成功，存储LoginResult
                    JoinEventSharePreference.setLoginResult(getApplication(), it)
                    //存储记住密码的状态
                    JoinEventSharePreference.setRember(getApplication(), isRemberAccount)
                    JoinEventSharePreference.setAccount(
                        getApplication(),
                        Account(account, password, activityCode)
                    )

                    //循环读取functions列表
                    for (functions: Functions in it.functions) {
                        //读取type为reward的Functions，然后记录它的key
                        if (functions.type == "reward") {
                            //记录下reward的key
                            JoinEventSharePreference.setCurrentFunctionKey(
                                getApplication(),
                                functions.key
                            )
                            break
                        }
                    }
                    //更改登录状态
                    _loginStatus.postValue(
                        LoginStatus(
                            LoginStatus.LOGIN_FINISH_SUCCESS
                        )
                    )
                },
                {
                    //如果登录失败，清空loginResult缓存
                    JoinEventSharePreference.setLoginResult(getApplication(), null)
                    //保存失败的LoginResult
                    loginResult = it
                    //更改登录状态
                    _loginStatus.postValue(
                        LoginStatus(
                            LoginStatus.LOGIN_FINISH_FAIL
                        )
                    )
                })
        }
    }
}
