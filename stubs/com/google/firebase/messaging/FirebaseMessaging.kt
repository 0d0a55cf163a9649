// Stand-in for Firebase Cloud Messaging, whose token needs Google Play services and the FCM server.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val id = UUID.randomUUID().toString()

    val token: Task<String>
        get() = Tasks.forResult(id)

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance() = instance
    }
}
