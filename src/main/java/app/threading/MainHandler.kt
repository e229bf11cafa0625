package app.threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

/**
 * Android main thread handler utilities.
 */
object MainHandler {

    // Built eagerly around an async main-looper handler; null if that fails.
    private val handler: HandlerDispatcher? = runCatching {
        createHandler(Looper.getMainLooper()).asCoroutineDispatcher()
    }.getOrNull()

    /**
     * Volatile, so a write on one thread is seen by the others without locking.
     */
    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Creates an async [Handler]: through Handler.createAsync on API 28+, through the
     * hidden async constructor before that, and a plain handler if that constructor is missing.
     */
    fun createHandler(looper: Looper): Handler {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // API 28+: Use async handler to bypass barrier synchronization
            val asyncMethod = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )
            // Reflection failures here are not caught, so the eager field above becomes null.
            asyncMethod.invoke(null, looper) as Handler
        } else {
            try {
                // Try hidden async constructor
                val constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
                // The true argument makes the handler async, and the callback stays null.
                constructor.newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                // Only a missing constructor falls back here; other reflection failures propagate.
                Handler(looper)
            }
        }
    }
}
