package hydraulic.utils.concurrency

import java.util.stream.Stream

fun <T> Stream<T>.safeParallel(): Stream<T> {
    return SafeParallelStream.from(this)
}

/**
 * Same as stream().safeParallel().
 */
fun <T> Collection<T>.safeParallelStream(): Stream<T> = SafeParallelStream.from(stream())
