/*
 * Checks three standalone pieces with no service or activity. It covers FileItem ordering under
 * the static sortFlags and ExceptionWrapper rebuilding an exception around a cause with one of
 * four constructor shapes. It also covers AndroidLogger's mapping of java.util.logging levels to
 * Android log priorities. resetFlags puts sortFlags back to 0 after each test, because the flag is
 * static and later tests would sort under it.
 */
package unnamed

import android.util.Log
import app.model.FileItem
import logging.AndroidLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.logging.Level

@RunWith(RobolectricTestRunner::class)
class StandaloneCallsTest {

    @After
    fun resetFlags() {
        FileItem.sortFlags = 0
    }

    private fun sorted(flags: Int, vararg items: FileItem): List<String> {
        // The static flag is set before sorting, so every comparison in this call sees the same
        // value.
        FileItem.sortFlags = flags
        return items.sorted().map { it.name }
    }

    @Test
    fun fileItemsSortDirectoriesFirstThenByFlags() {
        val dir = FileItem("/s/zdir", "zdir", true, 2, 0, 0)
        val b = FileItem("/s/B.mp4", "B.mp4", false, 0, 10, 0)
        val a = FileItem("/s/a.png", "a.png", false, 0, 30, 0)
        val c = FileItem("/s/c.jpg", "c.jpg", false, 0, 20, 0)
        // The directory comes first under every flag. With 1 names rise ignoring case, and with 2
        // files rise by their fifth argument (10, 20, 30). With 0 names fall, and 0x401 gives the
        // same order as 0.
        assertEquals(listOf("zdir", "a.png", "B.mp4", "c.jpg"), sorted(1, b, c, dir, a))
        assertEquals(listOf("zdir", "B.mp4", "c.jpg", "a.png"), sorted(2, a, dir, b, c))
        assertEquals(listOf("zdir", "c.jpg", "B.mp4", "a.png"), sorted(0, a, b, dir, c))
        assertEquals(listOf("zdir", "c.jpg", "B.mp4", "a.png"), sorted(0x401, a, dir, b, c))
    }

    @Test
    fun exceptionWrapperRebuildsWithEachConstructorOrGivesNull() {
        val cause = RuntimeException("boom")
        val type = IllegalStateException::class.java
        // Variants 0 to 3 pair with the (String, Throwable), (Throwable), (String) and no-argument
        // constructors. Every result keeps the given cause, and the message is "boom" where one is
        // passed.
        val withBoth = ExceptionWrapper(0, type.getConstructor(String::class.java, Throwable::class.java))(cause)!!
        val withCause = ExceptionWrapper(1, type.getConstructor(Throwable::class.java))(cause)!!
        val withMessage = ExceptionWrapper(2, type.getConstructor(String::class.java))(cause)!!
        val bare = ExceptionWrapper(3, type.getConstructor())(cause)!!
        for (e in listOf(withBoth, withCause, withMessage, bare)) {
            assertTrue(e is IllegalStateException)
            assertSame(cause, e.cause)
        }
        assertEquals("boom", withBoth.message)
        assertEquals("boom", withMessage.message)
        // a constructor that does not take the variant's arguments fails: null
        assertNull(ExceptionWrapper(1, type.getConstructor(String::class.java))(cause))
    }

    @Test
    fun androidLoggerMapsLevelsAndSkipsOff() {
        // Cleared so that only this test's entries under tag T are counted.
        ShadowLog.clear()
        val logger = AndroidLogger("T")
        for (level in listOf(Level.FINEST, Level.FINER, Level.FINE, Level.CONFIG, Level.INFO, Level.WARNING, Level.SEVERE, Level.OFF)) {
            logger.log(level, level.name)
        }
        logger.logThrowable(Level.WARNING, "failed", IllegalStateException("x"))
        logger.logThrowable(Level.OFF, "off", IllegalStateException("x"))
        val logs = ShadowLog.getLogsForTag("T")
        // FINEST and FINER map to VERBOSE, FINE and CONFIG to DEBUG, INFO to INFO, WARNING to WARN
        // and SEVERE to ERROR. OFF logs nothing, even with a throwable. The last WARN entry is the
        // throwable call.
        assertEquals(
            listOf(Log.VERBOSE, Log.VERBOSE, Log.DEBUG, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.WARN),
            logs.map { it.type })
        // The throwable's text follows the message after a newline.
        assertTrue(logs.last().msg.startsWith("failed\njava.lang.IllegalStateException: x"))
    }
}
