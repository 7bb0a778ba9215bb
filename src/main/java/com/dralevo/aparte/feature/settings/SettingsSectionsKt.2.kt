package com.dralevo.aparte.feature.settings

import com.dralevo.aparte.core.assets.InstallState
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray

// Private helpers that link and call the state-type switches, along with the Linkage cache
// that keeps their call sites and bootstrap handles.

/**
 * Type switch over every install state, starting with Checking and NotInstalled.
 * Returns the index of the first matching case at or after [startIndex].
 */
private fun installStateSwitch(value: Any?, startIndex: Int): Int {
    // Cell 0 holds this switch's call site. Once linked, or once linking has failed, the outcome
    // is reused on every call and never retried.
    var linked = Linkage.cells.get(0)
    if (linked == null) {
        linked = try {
            // Case indices follow label order: Checking is 0 and Installed is 5. A null value
            // gives -1, and a value matching no label gives 6.
            Linkage.keep(
                0,
                Linkage.site(
                    typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", switchType(),
                    InstallState.Checking::class.java, InstallState.NotInstalled::class.java,
                    InstallState.Downloading::class.java, InstallState.Paused::class.java,
                    InstallState.Failed::class.java, InstallState.Installed::class.java,
                ),
                null,
            )
        } catch (error: LinkageError) {
            Linkage.keep(0, null, error)
        }
    }
    try {
        // invokeExact needs the exact (Object, int)int shape that switchType declares, so the
        // result must be cast to Int.
        return (linked.get() as CallSite).target.invokeExact(value, startIndex) as Int
    } catch (thrown: Throwable) {
        // Any throwable is rethrown as it is, without being wrapped.
        throw Linkage.pass<RuntimeException>(thrown)
    }
}

/** Looks up and caches the `SwitchBootstraps.typeSwitch` bootstrap method. */
private fun typeSwitchBootstrap(): MethodHandle {
    // Cell 1 holds the bootstrap handle, which all three switches share.
    var linked = Linkage.cells.get(1)
    if (linked == null) {
        linked = try {
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(SwitchBootstraps::class.java, "typeSwitch", bootstrapType()),
                null,
            )
        } catch (error: ReflectiveOperationException) {
            // Reflective lookup failures are turned into a LinkageError so they can be cached like
            // any other linking error.
            Linkage.keep(1, null, Linkage.failure(error))
        } catch (error: LinkageError) {
            Linkage.keep(1, null, error)
        }
    }
    return linked.get() as MethodHandle
}

private fun bootstrapType(): MethodType {
    // This is typeSwitch's signature, with its vararg labels passed as Object[].
    val parameters = arrayOf<Class<*>>(
        MethodHandles.Lookup::class.java,
        String::class.java,
        MethodType::class.java,
        Array<Any>::class.java,
    )
    return MethodType.methodType(CallSite::class.java, parameters)
}

private fun switchType(): MethodType {
    val parameters = arrayOf<Class<*>>(Any::class.java, Integer.TYPE)
    return MethodType.methodType(Integer.TYPE, parameters)
}

/**
 * Type switch over every install state, with the in-progress states ahead of NotInstalled.
 * Returns the index of the first matching case at or after [startIndex].
 */
private fun activeFirstStateSwitch(value: Any?, startIndex: Int): Int {
    // Cell 2 holds this switch's call site. Here NotInstalled is index 4, so states ahead of it
    // match first.
    var linked = Linkage.cells.get(2)
    if (linked == null) {
        linked = try {
            Linkage.keep(
                2,
                Linkage.site(
                    typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", switchType(),
                    InstallState.Checking::class.java, InstallState.Downloading::class.java,
                    InstallState.Paused::class.java, InstallState.Failed::class.java,
                    InstallState.NotInstalled::class.java, InstallState.Installed::class.java,
                ),
                null,
            )
        } catch (error: LinkageError) {
            Linkage.keep(2, null, error)
        }
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(value, startIndex) as Int
    } catch (thrown: Throwable) {
        throw Linkage.pass<RuntimeException>(thrown)
    }
}

/**
 * Type switch over the transfer states Downloading and Paused.
 * Returns the index of the first matching case at or after [startIndex].
 */
private fun transferStateSwitch(value: Any?, startIndex: Int): Int {
    var linked = Linkage.cells.get(3)
    if (linked == null) {
        linked = try {
            Linkage.keep(
                3,
                Linkage.site(
                    typeSwitchBootstrap(), MethodHandles.lookup(), "typeSwitch", switchType(),
                    InstallState.Downloading::class.java, InstallState.Paused::class.java,
                ),
                null,
            )
        } catch (error: LinkageError) {
            Linkage.keep(3, null, error)
        }
    }
    try {
        return (linked.get() as CallSite).target.invokeExact(value, startIndex) as Int
    } catch (thrown: Throwable) {
        throw Linkage.pass<RuntimeException>(thrown)
    }
}

private class Linkage(val value: Any?, val error: LinkageError?) {
    fun get(): Any? {
        // A cached linking error is thrown again on every get, not only the first time.
        if (error != null) throw error
        return value
    }

    companion object {
        val cells: AtomicReferenceArray<Linkage> = AtomicReferenceArray<Linkage>(4)

        fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
            // The first writer wins. A thread that loses the race gets the stored cell, so every
            // caller sees the same site or error.
            cells.compareAndSet(cell, null, Linkage(value, error))
            return cells.get(cell)
        }

        fun constant(bootstrap: MethodHandle, vararg arguments: Any): Any? {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    (bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java)
                ) {
                    throw BootstrapMethodError()
                }
                return MethodHandles.identity(arguments[2] as Class<*>).invoke(
                    bootstrap.invokeWithArguments(*arguments),
                )
            } catch (failure: Error) {
                throw failure
            } catch (failure: Throwable) {
                throw BootstrapMethodError(failure)
            }
        }

        fun site(bootstrap: MethodHandle, vararg arguments: Any): Any {
            try {
                val linked = bootstrap.invokeWithArguments(*arguments)
                if (linked !is CallSite) throw ClassCastException()
                // arguments[2] is the requested MethodType. The returned site must match it
                // exactly, or the invokeExact calls would fail.
                if (linked.target.type() != arguments[2]) throw WrongMethodTypeException()
                return linked
            } catch (failure: Error) {
                throw failure
            } catch (failure: Throwable) {
                throw BootstrapMethodError(failure)
            }
        }

        fun failure(failure: ReflectiveOperationException): LinkageError {
            val cause = failure.cause
            // A LinkageError cause is returned directly rather than wrapped.
            if (cause is LinkageError) return cause
            var error: LinkageError = IncompatibleClassChangeError(failure.message)
            // Later checks override the IncompatibleClassChangeError default with the closest
            // matching error type.
            if (failure is IllegalAccessException) error = IllegalAccessError(failure.message)
            if (failure is NoSuchMethodException) error = NoSuchMethodError(failure.message)
            if (failure is NoSuchFieldException) error = NoSuchFieldError(failure.message)
            error.initCause(if (cause != null) cause else failure)
            return error
        }

        fun <T : Throwable> pass(failure: Throwable): RuntimeException {
            // The cast is erased, so any throwable, including a checked one, escapes unchanged.
            // The return type only lets callers write throw.
            throw failure as T
        }
    }
}
