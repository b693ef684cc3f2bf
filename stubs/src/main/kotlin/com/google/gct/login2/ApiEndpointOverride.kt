// Stand-in for the cloud tools' endpoint settings: each endpoint's root URL.
package com.google.cloud.tools.intellij.service

enum class EndpointOverrideUrl(val root: String) { OAUTH2("https://oauth2.googleapis.com/"), OPENID_CONNECT("https://openidconnect.googleapis.com/") }

class ApiEndpointOverride {
  fun getRootUrl(url: EndpointOverrideUrl): String = url.root
}
