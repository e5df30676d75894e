// Stand-in for Firebase Analytics, Google's analytics service, which is not served here. It holds
// only what MainActivity calls: one instance per process, which records nothing.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
