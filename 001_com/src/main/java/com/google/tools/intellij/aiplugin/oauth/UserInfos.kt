/*
 * Copies the OAuth profile's name, picture and email into the authenticator's user info.
 */
package com.google.tools.intellij.aiplugin.oauth

import com.android.studio.ml.Authenticator
import com.google.cloud.tools.intellij.oauth.Userinfo

internal fun Userinfo.toGoogleUserInfo() = Authenticator.UserInfo(fullName = name, pictureUrl = picture, email = email)
