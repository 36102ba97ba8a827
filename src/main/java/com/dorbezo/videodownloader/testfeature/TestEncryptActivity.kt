/*
 * Screen for trying AESHelper by hand: one button encrypts the input field into encriptedText,
 * another decrypts encriptedText into decriptedText, and send hands the decrypted text back to the
 * calling activity. Each button reads only its own source field, so decrypt works on whatever
 * encriptedText holds.
 */
package com.dorbezo.videodownloader.testfeature

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import com.dorbezo.videodownloader.AESHelper
import com.dorbezo.videodownloader.R
import com.dorbezo.videodownloader.extensions.toastShort
import com.dorbezo.videodownloader.feature.BaseActivity
import kotlinx.android.synthetic.main.activity_decript_encript.*

class TestEncryptActivity : BaseActivity() {
    companion object {
        const val EXTRA_URL_ENCRYPT = "extra_url_encrypt"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_decript_encript)
        enccript.setOnClickListener {
            encriptedText.setText(AESHelper.encrypt(editText.text.toString()))
        }
        decript.setOnClickListener {
            decriptedText.setText(AESHelper.decrypt(encriptedText.text.toString()))
        }
        // Empty text shows a toast and keeps the screen open; otherwise the text goes back under
        // EXTRA_URL_ENCRYPT with RESULT_OK.
        send.setOnClickListener{
            val url = decriptedText.text.toString()
            if (!TextUtils.isEmpty(url)) {
                val intent = Intent()
                intent.putExtra(EXTRA_URL_ENCRYPT, url)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else toastShort("Url empty")
        }
    }
}
