/*
 * Checks VlessUrl.parse on a full share link and on a link without a port.
 */
package ru.calneria.app.proxy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VlessUrlTest {

    @Test
    fun parsesShareLinkAndRejectsMissingPort() {
        // The UUID comes back lower-cased, and the bracketed IPv6 host loses its brackets.
        // Percent-encoding in sni and in the fragment is decoded, and the hex sid 0a0b becomes the
        // bytes 10, 11.
        val url = VlessUrl.parse("vless://ABCD-1@[::1]:9443?security=tls&sni=ex%2Eorg&sid=0a0b#%D0%9C%D0%BE%D0%B9")
        assertEquals("abcd-1", url.uuid)
        assertEquals("::1", url.host)
        assertEquals(9443, url.port)
        assertEquals(VlessUrl.Security.Tls, url.security)
        assertEquals("ex.org", url.sni)
        assertEquals(listOf<Byte>(10, 11), url.shortId!!.toList())
        assertEquals("Мой", url.name)
        // A link with no port must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { VlessUrl.parse("vless://id@host") }
    }
}
