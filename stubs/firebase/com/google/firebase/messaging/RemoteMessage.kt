// Stand-in for Firebase's RemoteMessage (see FirebaseApp.kt): a data message.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
