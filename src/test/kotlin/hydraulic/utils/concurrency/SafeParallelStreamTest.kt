/*
 * Tests that safeParallelStream raises an exception thrown in a callback from the terminal
 * operation. It also checks that the first exception is kept with the rest suppressed, and that
 * nulls returned by map are dropped.
 */
package hydraulic.utils.concurrency

import java.util.stream.Collectors.toList
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SafeParallelStreamTest {
    private val numbers = listOf(1, 2, 3)

    private fun failOn2(it: Int): Int = if (it == 2) throw IllegalStateException("boom") else it

    @Test
    fun `an error in a callback surfaces from the terminal operation`() {
        // Each lambda sends the failure through a different operation: map, filter, forEach,
        // three-argument collect and reduce.
        val terminals = listOf<() -> Any?>(
            { numbers.safeParallelStream().map(::failOn2).collect(toList()) },
            { numbers.safeParallelStream().filter { failOn2(it) > 0 }.count() },
            { numbers.safeParallelStream().forEach { failOn2(it) } },
            { numbers.safeParallelStream().collect({ mutableListOf<Int>() }, { list, it -> list += failOn2(it) }, { a, b -> a += b }) },
            { numbers.safeParallelStream().reduce { _, _ -> error("boom") } },
        )
        for (terminal in terminals) {
            assertEquals("boom", assertThrows<IllegalStateException> { terminal() }.message)
        }
    }

    @Test
    fun `the first error is thrown with the rest suppressed`() {
        val e = assertThrows<IllegalStateException> {
            numbers.safeParallelStream().map { if (it > 1) throw IllegalStateException("e$it") else it }.collect(toList())
        }
        // Parallel order decides which error comes first, so the messages are compared as a set.
        assertEquals(setOf("e2", "e3"), (listOf(e) + e.suppressed).map { it.message }.toSet())
    }

    @Test
    fun `a null from map is dropped`() {
        // Order is not fixed in parallel, so the result is compared as a set.
        assertEquals(setOf(10, 30), numbers.safeParallelStream().map { if (it == 2) null else it * 10 }.collect(toList()).toSet())
    }
}
