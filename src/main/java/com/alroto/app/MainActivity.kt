package com.alroto.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so setting it recomposes AlroToApp; null means no code pending.
     */
    private val mobileAuthCode = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        readAuthIntent(intent)

        setContent {
            AlroToApp(
                authCode = mobileAuthCode.value,
                onAuthCodeHandled = {
                    mobileAuthCode.value = null
                },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent current with the newest link.
        setIntent(intent)
        readAuthIntent(intent)
    }

    private fun readAuthIntent(intent: Intent?) {
        val data: Uri? = intent?.data
        // Other links leave a pending code untouched, while an auth link lacking a code parameter
        // sets it to null.
        if (data?.scheme == "alroto" && data.host == "auth") {
            mobileAuthCode.value = data.getQueryParameter("code")
        }
    }
}
