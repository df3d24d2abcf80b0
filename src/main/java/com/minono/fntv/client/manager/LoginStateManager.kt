/*
 * Owns the signed-in flag that main's application block watches. login sets the server, fetches a
 * token and then the user info, in that order, because each call depends on what the step before
 * it stored. logout lets LogoutViewModel run and then clears the caches and the flag, which ends
 * the application.
 */
package com.minono.fntv.client.manager

import com.minono.fntv.client.data.model.UserInfo
import com.minono.fntv.client.data.network.FnApi
import com.minono.fntv.client.data.store.AccountDataCache
import com.minono.fntv.client.data.store.UserInfoMemoryCache
import com.minono.fntv.client.viewmodel.LogoutViewModel
import kotlinx.coroutines.flow.MutableStateFlow

object LoginStateManager {
    val isLoggedIn = MutableStateFlow(false)

    /** Signs in and fills the caches; a refused sign-in throws with the server's reason. */
    fun login(baseUrl: String, username: String, password: String) {
        AccountDataCache.baseUrl = baseUrl.trimEnd('/')
        // This call goes out before a token is stored, so it carries the token value left from
        // before.
        val answer = FnApi.post<Map<String, String>>("/login", mapOf("username" to username, "password" to password))
        // getValue throws NoSuchElementException when the answer has no token entry, which main
        // reports as a failed login.
        AccountDataCache.token = answer.getValue("token")
        // Must follow setting the token, because FnApi signs this request with it.
        UserInfoMemoryCache.userInfo.value = FnApi.get<UserInfo>("/user/info")
        // Set last, so the flag turns true only after every step has succeeded.
        isLoggedIn.value = true
    }

    /**
     * The clearing runs as the callback given to LogoutViewModel.logout; once the flag is false,
     * main's application block calls exitApplication.
     */
    fun logout(logoutViewModel: LogoutViewModel) = logoutViewModel.logout {
        AccountDataCache.clear()
        UserInfoMemoryCache.userInfo.value = null
        isLoggedIn.value = false
    }
}
