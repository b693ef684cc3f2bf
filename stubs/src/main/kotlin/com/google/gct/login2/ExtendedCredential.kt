// Stand-in for the cloud tools' credential with its OAuth client.
package com.google.cloud.tools.intellij.login.sdk

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential

class ExtendedCredential(val credential: GoogleCredential, val clientId: String, val clientSecret: String, val accessToken: String?)
