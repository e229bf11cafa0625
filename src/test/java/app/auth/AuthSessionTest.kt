package app.auth

import auth.support.AuthUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthSessionTest {
    @Test
    fun fragmentsAreReassembledInIndexOrder() {
        fun fragment(index: Int, last: Int, data: ByteArray) = java.nio.ByteBuffer.allocate(8 + data.size)
            .putInt(77).putInt(Integer.reverseBytes(last or (index shl 2) or (data.size shl 15))).put(data).array()
        val buffer = PermissionDeniedCreator()

        assertNull(buffer.reassemble(AuthUtils.parseFragment(fragment(1, 1, byteArrayOf(3, 4, 5)))))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), buffer.reassemble(AuthUtils.parseFragment(fragment(0, 0, byteArrayOf(1, 2)))))
    }
}
