// Stand-in for Firebase (com.google.firebase): push needs Google's servers and Play services,
// which no machine here has. Only the members that the app calls; apps are kept per Application.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val context: Context, val options: FirebaseOptions) {
  companion object {
    private val apps = mutableListOf<FirebaseApp>()

    @Synchronized fun getApps(c: Context): List<FirebaseApp> = apps.filter { it.context === c.applicationContext }

    @Synchronized fun initializeApp(c: Context, options: FirebaseOptions): FirebaseApp {
      check(getApps(c).isEmpty()) { "FirebaseApp already exists" }
      return FirebaseApp(c.applicationContext, options).also { apps += it }
    }

    @Synchronized fun getInstance(): FirebaseApp =
      apps.lastOrNull() ?: throw IllegalStateException("Default FirebaseApp is not initialized")
  }
}
