/*
 * Tests the duplicate rules of UrlInfoRepositorySingleton, a process-wide object that no Fresh
 * rule resets here. An item is refused when its URL or its name is already stored, and this also
 * holds against earlier items in the same list.
 */
package com.dorbezo.videodownloader.feature.browser

import android.os.Looper
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfo
import com.dorbezo.videodownloader.repository.urlinfo.UrlInfoRepositorySingleton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BasketTest {

    /**
     * Idles the main looper so queued updates land before the LiveData value is read.
     */
    private fun basketNames(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return UrlInfoRepositorySingleton.getAllUrlInfo().value!!.map { it.name }
    }

    @Test
    fun refusesItemsWithUrlOrNameAlreadyPresentAlsoWithinOneList() {
        val basket = UrlInfoRepositorySingleton
        emptyBasket()
        basket.insert(UrlInfo("http://h/a.mp4", name = "a"))
        basket.insert(UrlInfo("http://h/a.mp4", name = "other name"))
        basket.insert(UrlInfo("http://h/other.mp4", name = "a"))
        assertEquals(listOf("a"), basketNames())

        // Of these five, only b and d are added: the second b.mp4, the name b again and a.mp4 are
        // refused.
        basket.insert(listOf(
            UrlInfo("http://h/b.mp4", name = "b"),
            UrlInfo("http://h/b.mp4", name = "b again"),
            UrlInfo("http://h/c.mp4", name = "b"),
            UrlInfo("http://h/a.mp4", name = "a2"),
            UrlInfo("http://h/d.mp4", name = "d")
        ))
        assertEquals(listOf("a", "b", "d"), basketNames())

        basket.delete(listOf(UrlInfo("http://h/b.mp4", name = "b")))
        assertEquals(listOf("a", "d"), basketNames())
        basket.deleteAllUrlInfo()
        assertEquals(emptyList<String>(), basketNames())
    }
}
