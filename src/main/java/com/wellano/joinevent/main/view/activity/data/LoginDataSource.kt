/*
 * Simulates a login backend by returning a user with a random UUID id, whatever the arguments.
 */
package com.wellano.joinevent.main.view.activity.data

import com.wellano.joinevent.main.view.activity.data.model.LoggedInUser
import java.io.IOException

class LoginDataSource {

    fun login(username: String, password: String): Result<LoggedInUser> {
        try {
            // No real authentication: returns a placeholder user with a random id
            val fakeUser = LoggedInUser(java.util.UUID.randomUUID().toString(), "Jane Doe")
            return Result.Success(fakeUser)
        } catch (e: Throwable) {
            // Any Throwable is wrapped in an IOException, so callers always get a uniform
            // Result.Error.
            return Result.Error(IOException("Error logging in", e))
        }
    }

    fun logout() {
    }
}
