/*
 * Serializable pairing of one WebTab with a list of WebTab objects.
 */
package com.dorbezo.videodownloader.db.entity

import java.io.Serializable
import java.util.ArrayList

data class ContainerForDelete(val webTab: WebTab, val listWebTab: ArrayList<WebTab>) :
    Serializable
