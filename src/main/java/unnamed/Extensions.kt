// Some of the functions below work on kotlinx.coroutines internals
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.content.ComponentCallbacks
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.util.HashSet
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlinx.coroutines.unboxState
import okhttp3.HttpUrl
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ViewModelParameter
import org.koin.androidx.viewmodel.factory.DefaultViewModelFactory
import org.koin.androidx.viewmodel.factory.StateViewModelFactory
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.context.GlobalContext
import org.koin.core.definition.BeanDefinition
import org.koin.core.error.DefinitionOverrideException
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.dsl.ModuleDeclaration

/**
 * Mark the BeanDefinition as a ViewModel definition
 */
internal fun BeanDefinition<*>.markAsViewModel() {
    // Only stores the flag under the key "isViewModel"; anything reading it must use the same key.
    properties["isViewModel"] = true
}

/**
 * Add definition to the set
 * Will prevent bean definition override
 */
internal fun HashSet<BeanDefinition<*>>.addDefinition(beanDefinition: BeanDefinition<*>) {
    val added = add(beanDefinition)
    // A duplicate is any definition the set already holds by equality; without the override option
    // that is an error.
    if (!added && !beanDefinition.options.override) {
        throw DefinitionOverrideException("Definition '$beanDefinition' try to override existing definition. Please use override option to fix it")
    }
    if (!added && beanDefinition.options.override) {
        // Remove then add so the new instance replaces the equal one stored; add alone would keep
        // the old instance.
        this.remove(beanDefinition)
        this.add(beanDefinition)
    }
}

/**
 * ComponentCallbacks extensions
 */

internal fun ComponentCallbacks.getKoin(): Koin {
    // A KoinComponent supplies its own container; anything else falls back to the global one,
    // which must already be started.
    if (this is KoinComponent) {
        // Inside this branch the call resolves to the component's own getKoin member, since
        // members take precedence over extensions, so it does not recurse.
        return getKoin()
    }
    return GlobalContext.getOrNull()
        ?: throw IllegalStateException("KoinApplication has not been started")
}

/**
 * Resolve a ViewModel from the root scope
 */
fun <T : ViewModel> Koin.getViewModel(
    qualifier: Qualifier?,
    state: (() -> Bundle)?,
    owner: () -> ViewModelOwner,
    clazz: KClass<T>,
    parameters: (() -> DefinitionParameters)?
): T {
    // Definitions are always resolved from the root scope, whatever the owner is.
    val rootScope = scopeRegistry.rootScope
    val viewModelOwner = owner()
    // state is invoked only when it is given, and its Bundle becomes the initial state.
    val viewModelParameters = ViewModelParameter(
        clazz,
        qualifier,
        parameters,
        state?.invoke(),
        viewModelOwner.store,
        viewModelOwner.stateRegistry
    )
    // The state-aware factory needs both a registry owner and an initial state
    val factory: ViewModelProvider.Factory =
        if (viewModelParameters.registryOwner != null && viewModelParameters.initialState != null) {
            StateViewModelFactory(rootScope, viewModelParameters)
        } else {
            DefaultViewModelFactory(rootScope, viewModelParameters)
        }
    // The provider returns the instance already held in the store for a key, so the factory runs
    // only on the first request.
    val provider = ViewModelProvider(viewModelParameters.viewModelStore, factory)
    val javaClass = viewModelParameters.clazz.java
    // The qualifier becomes the store key, so differently qualified instances of one class are
    // kept apart.
    return if (viewModelParameters.qualifier != null) {
        // Qualified instances are stored under the qualifier's toString text.
        provider.get(viewModelParameters.qualifier.toString(), javaClass)
    } else {
        // Unqualified instances use the provider's default key, derived from the class name, so
        // there is one instance per class in each store.
        provider.get(javaClass)
    }
}

/**
 * Compute a code block to measure time
 */
@OptIn(ExperimentalTime::class)
internal inline fun measureTimeMillis(code: () -> Unit): Double {
    // Monotonic time ignores wall-clock changes; the result is in fractional milliseconds.
    val mark = TimeSource.Monotonic.markNow()
    // An exception thrown by code passes through and no time is returned; a block that takes 1.5
    // ms returns 1.5.
    code()
    return mark.elapsedNow().toDouble(DurationUnit.MILLISECONDS)
}

/**
 * module extension
 *
 * Create a module
 */
fun module(
    createdAtStart: Boolean = false,
    override: Boolean = false,
    moduleDeclaration: ModuleDeclaration
): Module {
    // createdAtStart and override become the module's own settings, and both are off by default.
    val module = Module(createdAtStart, override)
    // The declaration runs immediately, so the module is complete when returned.
    moduleDeclaration(module)
    return module
}

@OptIn(InternalCoroutinesApi::class)
internal fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) {
    try {
        // Starts through the dispatcher with cancellation support; a failure while creating or
        // starting goes to completion instead of being thrown.
        createCoroutineUnintercepted(receiver, completion)
            .intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        completion.resumeWith(Result.failure(e))
    }
}

/**
 * Runs block in place, without dispatching, and either returns its value, returns
 * COROUTINE_SUSPENDED, or throws its failure: the three outcomes a suspending caller expects.
 */
internal fun <T, R> ScopeCoroutine<T>.resumeWithBlock(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    // Links to the parent job before the block runs, so cancellation reaches it.
    initParentJob()
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // A synchronous throw is wrapped so it goes through the same completion path as a returned
        // value.
        CompletedExceptionally(e)
    }
    // The block suspended; its result arrives later through this coroutine.
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // Hands the result to the job, which may finish now or wait for its children.
    val state = makeCompletingOnce(result)
    // Children are still running, so the result is delivered once they finish.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // A failure is rethrown to the caller rather than returned.
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}

/**
 * Never returns normally: it always suspends, and the exception reaches the caller only after a
 * resume dispatched through Dispatchers.Default.
 */
internal suspend fun suspendAndThrow(exception: Exception): Nothing {
    suspendCoroutineUninterceptedOrReturn<Nothing> { continuation ->
        Dispatchers.Default.dispatch(continuation.context, Runnable {
            // intercepted() sends the resumption through the caller's own dispatcher rather than
            // the Default thread running this Runnable.
            continuation.intercepted().resumeWithException(exception)
        })
        // Reports suspension, so the caller waits for the dispatched resume.
        COROUTINE_SUSPENDED
    }
}

internal fun getSystemProperty(name: String): String? {
    // When reading the property is forbidden, the result is null, the same as for an unset
    // property.
    return try {
        System.getProperty(name)
    } catch (e: SecurityException) {
        null
    }
}

/**
 * "5" gives 5 and "abc" throws; surrounding spaces are not trimmed, so " 5" also throws.
 */
internal fun getLongProperty(name: String, default: Long, min: Long = 1L, max: Long = Long.MAX_VALUE): Long {
    val value = getSystemProperty(name) ?: return default
    // An unset property returns the default with no range check; a set value must parse and lie
    // within min..max, so "0" with min 1 throws.
    val parsed = value.toLongOrNull() ?: throw IllegalStateException("System property '$name' has unrecognized value '$value'")
    if (parsed !in min..max) {
        throw IllegalStateException("System property '$name' should be in range $min..$max, but is '$parsed'")
    }
    return parsed
}

/**
 * max defaults to Int.MAX_VALUE, so a set value of 3000000000 fails the range check instead of
 * overflowing.
 */
internal fun getIntProperty(name: String, default: Int, min: Int = 1, max: Int = Int.MAX_VALUE): Int {
    // The bounds are checked as Long, so the parsed value already fits in Int before toInt.
    return getLongProperty(name, default.toLong(), min.toLong(), max.toLong()).toInt()
}

internal fun <T : ViewModel> Fragment.getFragmentViewModel(
    qualifier: Qualifier?,
    state: (() -> Bundle)?,
    owner: () -> ViewModelOwner,
    clazz: KClass<T>,
    parameters: (() -> DefinitionParameters)?
): T {
    // Fragment implements ComponentCallbacks, so this uses the fragment's own container when it is
    // a KoinComponent, and the global one otherwise.
    return getKoin().getViewModel(qualifier, state, owner, clazz, parameters)
}

internal inline fun getQualifiedName(clazz: KClass<*>, qualifier: Qualifier?): String {
    // A class a.B with qualifier value q gives "a.B::q"; with no qualifier it gives "a.B".
    return qualifier?.value?.let { "${clazz.java.name}::$it" }
        ?: clazz.java.name
}

/**
 * Every method but GET and HEAD counts, e.g. POST, PUT and DELETE.
 */
internal val String.isUnsafeMethod
    get() = this != "GET" && this != "HEAD"

internal val HttpUrl.fullUrl: String
    get() {
        // encodedPath always starts with "/", so a URL with no path gives "/".
        val url = encodedPath
        // encodedQuery is null when there is no "?" but empty for a bare "?", so a URL ending in
        // "/a?" gives "/a?".
        val query = encodedQuery
        // Path and query stay percent-encoded, and scheme and host are left out, e.g. "/a/b?x=1".
        return if (query != null) "$url?$query" else url
    }
