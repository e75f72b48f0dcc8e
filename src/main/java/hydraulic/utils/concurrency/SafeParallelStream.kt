/*
 * Wraps a Java Stream so that exceptions thrown by user callbacks are caught per element and
 * queued instead of aborting the pipeline. Each intermediate operation returns a new wrapper
 * around the transformed source that shares the same error queue, so callbacks at every stage feed
 * one queue. Terminal operations run the source pipeline and then call checkErrors, which throws
 * the first queued error with the others attached as suppressed. The entry points switch the
 * source to parallel mode before wrapping it.
 */
package hydraulic.utils.concurrency

import java.util.Comparator
import java.util.Optional
import java.util.Spliterator
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.function.BiConsumer
import java.util.function.BiFunction
import java.util.function.BinaryOperator
import java.util.function.Consumer
import java.util.function.Function
import java.util.function.IntFunction
import java.util.function.Predicate
import java.util.function.Supplier
import java.util.function.ToDoubleFunction
import java.util.function.ToIntFunction
import java.util.function.ToLongFunction
import java.util.stream.Collector
import java.util.stream.Collectors
import java.util.stream.DoubleStream
import java.util.stream.IntStream
import java.util.stream.LongStream
import java.util.stream.Stream

fun <T> Stream<T>.safeParallel(): Stream<T> {
    return SafeParallelStream.from(this)
}

fun <T> Collection<T>.safeParallelStream(): Stream<T> = SafeParallelStream.from(stream())

internal class SafeParallelStream<T> private constructor(
    val source: Stream<T>, errors: ConcurrentLinkedQueue<Throwable> = ConcurrentLinkedQueue<Throwable>()
) : Stream<T> {
    // Passed by reference to every stream derived from this one. Nothing here removes entries, so
    // once an error is queued, each later terminal operation that shares the queue throws again.
    val errors: ConcurrentLinkedQueue<Throwable> = errors

    // Rethrows the first collected error, with the others attached as suppressed.
    internal fun checkErrors() {
        if (errors.isEmpty()) return
        val primaryError = errors.first()
        errors.drop(1).forEach { primaryError.addSuppressed(it) }
        throw primaryError
    }

    companion object {
        fun <T> from(source: Stream<T>): Stream<T> {
            val stream = source.parallel()
            return SafeParallelStream(stream)
        }
    }

    // A failing predicate counts as a match, which makes anyMatch stop early; checkErrors then
    // throws instead of returning true.
    override fun anyMatch(predicate: Predicate<in T>) = source.anyMatch {
        runCatching { predicate.test(it) }.getOrElse { e ->
            errors.add(e)
            true
        }
    }.also {  checkErrors() }

    // A failing predicate counts as a mismatch, so allMatch short-circuits and the queued error is
    // thrown.
    override fun allMatch(predicate: Predicate<in T>) = source.allMatch {
        runCatching { predicate.test(it) }.getOrElse { e ->
            errors.add(e)
            false
        }
    }.also { checkErrors() }

    // A failing predicate drops the element; the error surfaces only when a later terminal
    // operation calls checkErrors.
    override fun filter(predicate: Predicate<in T>): Stream<T> {
        return SafeParallelStream(source.filter { it ->
            runCatching { predicate.test(it) }.getOrElse { e ->
                errors.add(e)
                false
            }
        }, errors)
    }

    // Errors from action do not stop the remaining elements from being processed; they are thrown
    // together after the whole traversal.
    override fun forEach(action: Consumer<in T>)  {
        this.source.forEach {
            runCatching { action.accept(it) }.onFailure { this.errors.add(it) }
        }
        checkErrors()
    }


    override fun forEachOrdered(action: Consumer<in T>) {
        this.source.forEachOrdered {
            runCatching { action.accept(it) }.onFailure { this.errors.add(it) }
        }
        this.checkErrors()
    }

    // A throwing mapper yields null, and the following filter removes that element. The same
    // filter also drops elements the mapper maps to null, so the later non-null assertion cannot
    // fail.
    override fun <R : Any?> map(mapper: Function<in T, out R>): Stream<R> {
        return SafeParallelStream(
            source.map { value ->
            runCatching {
                mapper.apply(value)
            }.getOrElse { e ->
                errors.add(e)
                null
            }}
            .filter { it != null }.map { it!! }, errors)
    }

    // Only errors queued by stages that already ran are checked; findAny may stop before visiting
    // every element.
    override fun findAny(): Optional<T> = source.findAny().also { checkErrors() }

    override fun findFirst(): Optional<T> = source.findFirst().also { checkErrors() }

    override fun iterator(): MutableIterator<T> {
        val baseIter = source.iterator();
        // Delegates to the source iterator but checks the queue after each fetch, so a queued
        // error is thrown from next and the element just fetched is not returned.
        return object : MutableIterator<T> by baseIter {
            override fun next(): T {
                val result = baseIter.next()
                checkErrors()
                return result
            }
        }
    }

    override fun close() = source.close()

    override fun count() = source.count().also { checkErrors() }

    override fun distinct() = SafeParallelStream(source.distinct(), errors)

    override fun <R : Any?> flatMap(mapper: Function<in T, out Stream<out R>>): Stream<R> {
        // On failure the lambda returns null, which Stream.flatMap treats as an empty stream, so
        // that element contributes nothing.
        return SafeParallelStream(source.flatMap { value ->
            runCatching<Stream<out R>> {
                mapper.apply(value)
            }.getOrElse { e ->
                errors.add(e)
                null
            }
        }, errors)
    }

    // Routed through CollectorWrapper so that accumulator and combiner failures are queued and
    // then thrown from the finisher.
    override fun <R : Any?, A : Any?> collect(collector: Collector<in T, A, R>): R {
        return source.collect(CollectorWrapper(collector));
    }

    // Declared inner so its lambdas can reach the enclosing stream's errors queue.
    inner private class CollectorWrapper<T,A,R>(private val collector: Collector<in T, A, R>) : Collector<T,A,R> {
        override fun supplier(): Supplier<A> = collector.supplier()

        override fun accumulator(): BiConsumer<A, T> {
            return BiConsumer { container, element ->
                try { collector.accumulator().accept(container, element) }
                catch (e: Throwable) { errors.add(e) }
            }
        }

        /**
         * If merging fails, the left partial result is kept and the right one's contents are
         * discarded.
         */
        override fun combiner(): BinaryOperator<A> {
            return BinaryOperator { left, right ->
                try {collector.combiner().apply(left, right)}
                catch (e: Throwable) {
                    errors.add(e)
                    left
                }
            }
        }

        override fun finisher(): Function<A, R> {
            return Function { container ->
                collector.finisher().apply(container).also { checkErrors() }
            }
        }

        /**
         * IDENTITY_FINISH is removed so the stream always calls finisher, which is where
         * checkErrors runs. With that flag set, the container would be returned directly and
         * queued errors would not be thrown.
         */
        override fun characteristics(): Set<Collector.Characteristics>
            = collector.characteristics().minus(Collector.Characteristics.IDENTITY_FINISH)
    }

    // The BiConsumer combiner is adapted to a BinaryOperator that merges into t and returns it,
    // then wrapped like the other collect.
    override fun <R : Any?> collect(
        supplier: Supplier<R>?,
        accumulator: BiConsumer<R, in T>?,
        combiner: BiConsumer<R, R>
    ): R = source.collect(CollectorWrapper(Collector.of(
        supplier,
        accumulator,
        { t, u ->
            combiner.accept(t, u)
            t
        }
    )))

    override fun isParallel() = this.source.isParallel

    override fun onClose(closeHandler: Runnable?): Stream<T> = SafeParallelStream(source.onClose(closeHandler), errors)

    override fun limit(maxSize: Long): Stream<T> {
        return SafeParallelStream(source.limit(maxSize), errors)
    }

    // A failing comparison is counted as equal (0), and the queued error is thrown after the
    // reduction.
    override fun max(comparator: Comparator<in T>): Optional<T> {
        return source.max() { a, b ->
            runCatching { comparator.compare(a, b) }.getOrElse {
                errors.add(it)
                0
            }
        }.also { checkErrors() }
    }

    override fun min(comparator: Comparator<in T>): Optional<T> {
        return source.min() { a, b ->
            runCatching { comparator.compare(a, b) }.getOrElse {
                errors.add(it)
                0
            }
        }.also { checkErrors() }
    }

    // A failing predicate counts as a match, so noneMatch stops early before checkErrors throws.
    override fun noneMatch(predicate: Predicate<in T>): Boolean {
        return source.noneMatch {
            runCatching { predicate.test(it) }.getOrElse { e ->
                errors.add(e)
                true
            }
        }.also { checkErrors() }
    }

    override fun parallel(): Stream<T> = if (source.isParallel) this else
        SafeParallelStream(source.parallel(), errors)

    override fun peek(action: Consumer<in T>): Stream<T> {
        return SafeParallelStream(source.peek {
            runCatching { action.accept(it) }.onFailure { errors.add(it) }
        }, errors)
    }

    // Goes through collect, so accumulator failures are queued and thrown from the finisher
    // instead of aborting the reduction.
    override fun reduce(identity: T, accumulator: BinaryOperator<T>?) = collect(
        Collectors.reducing(identity, accumulator)
    )

    override fun reduce(accumulator: BinaryOperator<T>): Optional<T> = collect(
        Collectors.reducing(accumulator)
    )

    override fun sequential(): Stream<T> {
        return if (source.isParallel)
            SafeParallelStream(source.sequential(), errors)
        else
            this;
    }

    override fun skip(n: Long): Stream<T> = SafeParallelStream(source.skip(n), errors)

    override fun sorted(): Stream<T> = SafeParallelStream(source.sorted(), errors)

    override fun sorted(comparator: Comparator<in T>): Stream<T> {
        // Comparator failures count as equal and are queued; because sorted is intermediate, they
        // are thrown only by a later terminal operation.
        return SafeParallelStream(source.sorted() { a, b ->
            runCatching { comparator.compare(a, b) }.getOrElse { e ->
                errors.add(e)
                0
            }
        }, errors)
    }

    override fun toArray(): Array<Any?> = source.toArray().also { checkErrors() }

    override fun <A : Any?> toArray(generator: IntFunction<Array<A>>?) = source.toArray(generator).also { checkErrors() }

    override fun unordered(): Stream<T> = SafeParallelStream(source.unordered(), errors)

    // Not supported: these always throw NotImplementedError.
    override fun flatMapToDouble(mapper: Function<in T, out DoubleStream>?): DoubleStream = TODO("Not yet implemented")

    override fun flatMapToLong(mapper: Function<in T, out LongStream>?): LongStream = TODO("Not yet implemented")

    override fun flatMapToInt(mapper: Function<in T, out IntStream>?): IntStream = TODO("Not yet implemented")

    override fun mapToDouble(mapper: ToDoubleFunction<in T>?): DoubleStream = TODO("Not yet implemented")

    override fun mapToLong(mapper: ToLongFunction<in T>?): LongStream = TODO("Not yet implemented")

    override fun mapToInt(mapper: ToIntFunction<in T>?): IntStream = TODO("Not yet implemented")

    override fun <U : Any> reduce(identity: U, accumulator: BiFunction<U, in T, U>, combiner: BinaryOperator<U>?): U = TODO("Not yet implemented")
    override fun spliterator(): Spliterator<T> = TODO("Not yet implemented")
}
