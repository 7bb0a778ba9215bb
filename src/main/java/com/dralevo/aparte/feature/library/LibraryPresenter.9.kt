package com.dralevo.aparte.feature.library

import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.storage.MeetingGroup
import com.dralevo.aparte.core.storage.MeetingGroupRepository
import com.dralevo.aparte.core.storage.Page
import com.dralevo.aparte.core.storage.PageRepository
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

class LibraryPresenter(private val groups: MeetingGroupRepository?, private val pages: PageRepository? = null) {
    /**
     * Reading this before assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var meetings: List<Meeting>

    /**
     * Everything the library screen shows at once: the calls, the groups, each group's remembered
     * call and the pages.
     */
    internal class Loaded(
        val meetings: List<Meeting>,
        val groups: List<MeetingGroup>,
        val defaults: Map<String, Long>,
        val pages: List<Page>,
    )

    /**
     * A lazily linked call site, kept once per cell: either the linked value or the error linking it
     * failed with, which is thrown again on every use.
     */
    private class Linkage(val value: Any?, val error: LinkageError?) {
        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            @JvmField
            val cells = AtomicReferenceArray<Linkage>(7)

            fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
                // First writer wins: if threads race, every caller gets the Linkage stored first,
                // even when its own linking gave a different result.
                cells.compareAndSet(cell, null, Linkage(value, error))
                return cells.get(cell)
            }

            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) {
                        throw ClassCastException()
                    }
                    // The linked target must have exactly the type the call site asked for.
                    if (made.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    return made
                } catch (error: Error) {
                    // Errors such as LinkageError pass through unchanged; any other throwable is
                    // wrapped in BootstrapMethodError.
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    // The bootstrap must take at least two parameters, the first a Lookup, or
                    // linking fails before it runs.
                    if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                    ) {
                        throw BootstrapMethodError()
                    }
                    // The bootstrap's result goes through an identity handle for the class in
                    // arguments[2], so it is checked against that class.
                    return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun failure(thrown: ReflectiveOperationException): LinkageError {
                val cause = thrown.cause
                // A cause that is already a LinkageError is returned as is, not wrapped again.
                if (cause is LinkageError) {
                    return cause
                }
                // Checks below overwrite this default, so an unmatched exception stays an
                // IncompatibleClassChangeError.
                var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException) {
                    error = IllegalAccessError(thrown.message)
                }
                if (thrown is NoSuchMethodException) {
                    error = NoSuchMethodError(thrown.message)
                }
                if (thrown is NoSuchFieldException) {
                    error = NoSuchFieldError(thrown.message)
                }
                // The original cause is kept when there is one, otherwise the reflective exception
                // itself.
                error.initCause(thrown.cause ?: thrown)
                return error
            }

            // Rethrows any throwable unchanged, without wrapping it.
            @Suppress("UNCHECKED_CAST")
            fun <T : Throwable> pass(thrown: Throwable): RuntimeException {
                // Never returns; the RuntimeException return type lets callers write throw
                // pass(...).
                throw thrown as T
            }
        }
    }

    private companion object {
        /**
         * Which kind of drag payload [payload] is, searching from [restart]: the index of the first
         * matching case among meetings, page, files and group.
         */
        private fun payloadIndex(payload: Any?, restart: Int): Int {
            var cell = Linkage.cells.get(6)
            if (cell == null) {
                try {
                    cell = Linkage.keep(
                        6,
                        Linkage.site(
                            handle(), MethodHandles.lookup(), "typeSwitch", type(),
                            DragPayload.Meetings::class.java, DragPayload.Page::class.java, DragPayload.Files::class.java,
                            DragPayload.Group::class.java,
                        ),
                        null,
                    )
                } catch (error: LinkageError) {
                    // A failed link is cached too, so later calls rethrow the same error without
                    // retrying.
                    cell = Linkage.keep(6, null, error)
                }
            }
            try {
                // invokeExact requires these argument and result types to match the target's type
                // exactly.
                return (cell!!.get() as CallSite).target.invokeExact(payload, restart) as Int
            } catch (thrown: Throwable) {
                throw Linkage.pass<Throwable>(thrown)
            }
        }
    }
}
