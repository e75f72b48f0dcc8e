/*
 * Defines an unchecked exception for errors meant to be shown to users, plus static helpers that
 * check conditions and convert chosen exception types into it. The rethrow helpers run a block,
 * pass existing UserErrors and unmatched throwables through unchanged, and wrap only matching
 * ones.
 */
package hydraulic.utils.error

import dev.hydraulic.types.mimetyped.MimeTypedString
import org.jetbrains.annotations.Contract
import kotlin.reflect.KClass

open class UserError(message: String, cause: Throwable? = null, private val markdown: Boolean = false): RuntimeException(message, cause) {
	/**
	 * Message falls back from localized message, to plain message, to the cause's class name, so
	 * it is never null.
	 */
	constructor(cause: Throwable, markdown: Boolean = false): this(
		cause.localizedMessage ?: cause.message ?: cause.javaClass.name,
		cause,
		markdown
	)

	/**
	 * Reassignable after construction; the inherited localizedMessage calls getMessage, so
	 * prettyMessage reflects any later change.
	 */
	override var message: String = message

	val prettyMessage: CharSequence get() =
		if(markdown) MimeTypedString.markdown(localizedMessage) else localizedMessage

	companion object {
		@Suppress("unused")
		@JvmStatic
		fun verify(condition: Boolean, message: String) {
			if(!condition)
				throw UserError(message)
		}

		@Contract("value -> !null")
		@JvmStatic
		fun <T: Any> verifyNotNull(value: T?, message: String) = value ?: throw UserError(message)

		fun <T> rethrow(
			exceptionClass: KClass<out Throwable>,
			message: String? = null,
			block: () -> T
		): T {
			try {
				return block()
			} catch (t: Throwable) {
				return when {
					// An existing UserError is rethrown as is, so it is never wrapped twice, even
					// when it matches exceptionClass.
					t is UserError -> throw t
					// isInstance also matches subclasses, e.g. IOException catches
					// FileNotFoundException.
					exceptionClass.java.isInstance(t) ->
						if (message != null) throw UserError(message, t) else throw UserError(t)
					else -> throw t
				}
			}
		}

		fun <T> rethrow(
			exceptionClass: KClass<out Throwable>,
			exceptionClasses: Array<out KClass<out Throwable>>,
			block: () -> T
		): T {
			try {
				return block()
			} catch (t: Throwable) {
				return when {
					t is UserError -> throw t
					// A throwable is wrapped if it matches the first class or any class in the
					// array.
					exceptionClass.java.isInstance(t) || exceptionClasses.any { it.java.isInstance(t) } ->
						throw UserError(t)

					else -> throw t
				}
			}
		}

		private const val serialVersionUID: Long = 3225196550210736040L
	}
}
