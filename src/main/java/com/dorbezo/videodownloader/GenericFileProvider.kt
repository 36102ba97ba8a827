/*
 * Exposes the library FileProvider under an app-specific class, adding no behaviour.
 */
package com.dorbezo.videodownloader

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
