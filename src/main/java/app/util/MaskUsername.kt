package app.util

/** A user name for the log: its first and last character, the rest masked. */
fun maskUsername(name: String): String =
    if (name.length <= 2) "*".repeat(name.length) else name.first() + "*".repeat(name.length - 2) + name.last()
