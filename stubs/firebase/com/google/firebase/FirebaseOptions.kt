// Stand-in for Firebase's FirebaseOptions (see FirebaseApp.kt).
package com.google.firebase

class FirebaseOptions private constructor(
  val apiKey: String, val applicationId: String, val projectId: String?, val gcmSenderId: String?) {

  class Builder {
    private var apiKey: String? = null
    private var applicationId: String? = null
    private var projectId: String? = null
    private var gcmSenderId: String? = null

    fun setApiKey(v: String) = apply { apiKey = v }
    fun setApplicationId(v: String) = apply { applicationId = v }
    fun setProjectId(v: String) = apply { projectId = v }
    fun setGcmSenderId(v: String) = apply { gcmSenderId = v }

    /**
     * Only null is refused here; Firebase also rejects a blank application id.
     */
    fun build() = FirebaseOptions(requireNotNull(apiKey) { "ApiKey must be set." },
      requireNotNull(applicationId) { "ApplicationId must be set." }, projectId, gcmSenderId)
  }
}
