package com.obvono.nuaandroid.activities.laya

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.session.NetworkStateReceiver
import com.obvono.jinga.prod.R
import com.obvono.nuaandroid.models.OpenTokConfig

/**
 * The video consultation room. The call itself (camera, the video servers) is not part of this
 * build: the room shows its consultation and waits, and hands its result back when it closes.
 */
class VideoConsultationRoomActivity : AppCompatActivity() {

    private val networkStateReceiver = NetworkStateReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_consultation_room)

        val config = intent.getParcelableExtra<OpenTokConfig>(EXTRA_OPEN_TOK_CONFIG)!!
        // Nobody joins here, so the waiting label stays.
        findViewById<TextView>(R.id.waiting_label).text = config.waitingLabel
        setResult(RESULT_OK)
    }

    override fun onResume() {
        super.onResume()
        registerReceiver(networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        unregisterReceiver(networkStateReceiver)
        super.onPause()
    }

    fun onConnectionLost() {
        finish()
    }

    companion object {
        const val EXTRA_OPEN_TOK_CONFIG = "EXTRA_OPEN_TOK_CONFIG"
        const val EXTRA_ORIGIN_URL = "EXTRA_ORIGIN_URL"
        const val EXTRA_TURBOLINKS_ADAPTER_CALLBACKS_ENABLED = "EXTRA_TURBOLINKS_ADAPTER_CALLBACKS_ENABLED"

        fun createIntent(context: Context, config: OpenTokConfig, originUrl: String?, isCallback: Boolean): Intent =
            Intent(context, VideoConsultationRoomActivity::class.java)
                .putExtra(EXTRA_OPEN_TOK_CONFIG, config)
                .putExtra(EXTRA_ORIGIN_URL, originUrl)
                .putExtra(EXTRA_TURBOLINKS_ADAPTER_CALLBACKS_ENABLED, isCallback)
    }
}
