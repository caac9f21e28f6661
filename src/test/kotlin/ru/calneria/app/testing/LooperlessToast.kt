package ru.calneria.app.testing

import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * Compose tests run a screen's coroutines on an unconfined dispatcher, so code that toasts after a
 * server call does it on the transport's thread, which has no looper; the app runs it on the main
 * thread. This shadow lets such a toast use the main looper: `@Config(shadows = [LooperlessToast::class])`.
 */
@Implements(Toast::class)
class LooperlessToast : ShadowToast() {
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}
