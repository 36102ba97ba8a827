package com.dorbezo.videodownloader.feature.videoplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.MediaController
import android.widget.VideoView

import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.extensions.toastShort
import com.dorbezo.videodownloader.feature.BaseActivity

/**
 * Plays one local video file with the platform player and closes when it ends, fails or back is
 * pressed.
 */
class VideoPlayerActivity : BaseActivity() {

    companion object {
        private const val TAG = "VideoPlayerActivity"
        private const val EXTRA_PATH = "extra_path"

        /**
         * The context is nullable because fragments pass theirs; without one the intent has no
         * target class.
         */
        fun newIntent(context: Context?, path: String): Intent =
            Intent().apply {
                context?.let { setClass(it, VideoPlayerActivity::class.java) }
                putExtra(EXTRA_PATH, path)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        val path = intent?.getStringExtra(EXTRA_PATH)
        if (path.isNullOrBlank()) {
            finish()
            return
        }
        setupVideoView(path)
    }

    private fun setupVideoView(path: String) {
        val videoView = findViewById<VideoView>(R.id.videoView)
        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)

        videoView.setOnCompletionListener { finish() }
        // Handled here (true), so the platform's own error dialog is not shown over a closing
        // screen.
        videoView.setOnErrorListener { _, what, extra ->
            Log.e(TAG, "Playback error what=$what extra=$extra for $path")
            getString(R.string.video_player_error).toastShort()
            finish()
            true
        }
        videoView.setVideoPath(path)
        videoView.start()
    }

    override fun onPause() {
        super.onPause()
        findViewById<VideoView>(R.id.videoView)?.pause()
    }
}
