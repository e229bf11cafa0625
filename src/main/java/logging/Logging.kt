/*
 * Provides two logging paths. Logger is a tree logger: kind 0 acts as a forest that passes each
 * call to the trees planted in it, and any other kind prints through write, which subclasses can
 * override. ErrorMessageLocalizer.logger is the process's forest. The extension functions at the
 * end do not use Logger; each passes its receiver to the matching TypefaceUtils call as the
 * logging instance.
 */
package logging

import android.util.Log
import app.typeface.TypefaceUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A log tree. `Logger(0)` is the forest that every log call goes through and that trees are planted into;
 * `Logger(1)` writes to logcat. Subclasses write elsewhere by overriding [write].
 */
open class Logger(private val kind: Int) {

    /**
     * A copy-on-write list lets log iterate over a snapshot while other threads plant or uproot
     * trees.
     */
    private val trees = CopyOnWriteArrayList<Logger>()

    // A tag set by tag() applies to the next log call on the same thread only.
    private val nextTag = ThreadLocal<String?>()

    /**
     * Nothing prevents duplicates; a tree planted twice writes every message twice.
     */
    fun plant(tree: Logger) {
        trees.add(tree)
    }

    fun uprootAll() {
        trees.clear()
    }

    /**
     * Returns the same logger so a call can chain, as in tag("x").debug("..."); the tag is stored
     * per thread.
     */
    fun tag(tag: String): Logger {
        nextTag.set(tag)
        return this
    }

    fun debug(message: String) = log(Log.DEBUG, null, message)
    fun info(message: String) = log(Log.INFO, null, message)
    fun warn(message: String) = log(Log.WARN, null, message)
    fun warn(t: Throwable?, message: String) = log(Log.WARN, t, message)
    fun error(message: String) = log(Log.ERROR, null, message)
    fun error(t: Throwable?, message: String) = log(Log.ERROR, t, message)

    private fun log(priority: Int, t: Throwable?, message: String) {
        val tag = nextTag.get()
        // The tag is cleared before dispatch, so it covers exactly this one call even if a tree's
        // write throws.
        nextTag.remove()
        // Planted trees are called through write, not log. A forest with no trees drops the
        // message, and a forest planted in another forest prints to logcat rather than forwarding
        // to its own trees.
        if (kind == 0) {
            for (tree in trees) tree.write(priority, tag, message, t)
        } else {
            write(priority, tag, message, t)
        }
    }

    protected open fun write(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A throwable adds its stack trace on a new line after the message.
        val text = if (t == null) message else message + "\n" + Log.getStackTraceString(t)
        // An untagged call falls back to a fixed default tag.
        Log.println(priority, tag ?: "unimobile", text)
    }
}

object ErrorMessageLocalizer {
    /** The one logger of the process. */
    @JvmField
    val logger = Logger(0)
}

fun Any.logDebug(message: String) = TypefaceUtils.logDebug(this, message)
fun Any.logInfo(message: String) = TypefaceUtils.logInfo(this, message)
/**
 * Logs at info level through the same call as logInfo.
 */
fun Any.logEvent(message: String) = TypefaceUtils.logInfo(this, message)
fun Any.logWarning(message: String, e: Throwable? = null) = TypefaceUtils.logWarning(this, message, e)
fun Any.logWarningMessage(message: String) = TypefaceUtils.logWarningMessage(this, message)
fun Any.logError(message: String, e: Exception? = null) = TypefaceUtils.logError(this, message, e)
fun Any.logDebugWithMetadata(message: String, metadata: Map<String, Any?>) =
    TypefaceUtils.logDebugWithMetadata(this, message, metadata)
fun Any.logInfoWithMetadata(message: String, metadata: Map<String, Any?>) =
    TypefaceUtils.logInfoWithMetadata(this, message, metadata)
fun Any.logWarningWithMetadata(message: String, metadata: Map<String, Any?>, e: Throwable? = null) =
    TypefaceUtils.logWarningWithMetadata(this, message, metadata, e)
fun Any.logWarningMetadata(message: String, metadata: Map<String, Any?>) =
    TypefaceUtils.logWarningMetadata(this, message, metadata)
fun Any.logErrorWithMetadata(message: String, metadata: Map<String, Any?>, e: Exception? = null) =
    TypefaceUtils.logErrorWithMetadata(this, message, metadata, e)
fun Any.logErrorMetadata(message: String, metadata: Map<String, Any?>) =
    TypefaceUtils.logErrorMetadata(this, message, metadata)
/**
 * Has no receiver; metadata defaults to empty and the exception to null.
 */
fun logWarningGlobal(message: String, metadata: Map<String, Any?> = emptyMap(), e: Exception? = null) =
    TypefaceUtils.logWarningGlobal(message, metadata, e)
