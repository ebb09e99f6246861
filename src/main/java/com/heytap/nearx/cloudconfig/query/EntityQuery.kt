/*
 * Answers a declared config query for one config id. The method's param handlers turn arguments
 * set by withArgs into EntityQueryParams, the entity provider built for the trace's config type
 * runs the query, and the converter turns the rows into T. query either returns the adapted result
 * at once, or returns an Observable that registers this object with the trace and queries again on
 * the io executor each time fireEvent emits. Whether to emit is decided by invoke, which takes a
 * result code, and by Subscriber at subscribe time; both read cloudConfig.isLocalFirst. fired
 * remembers that at least one event went out.
 */
package com.heytap.nearx.cloudconfig.query

import com.bytedance.embedapplog.r
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.api.ValueMapper
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams
import com.heytap.nearx.cloudconfig.bean.MethodParams
import com.heytap.nearx.cloudconfig.observable.ErrorHandler
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.OnSubscribe
import com.heytap.nearx.cloudconfig.observable.TaskExecutor
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

class EntityQuery<T> constructor(
    private val cloudConfig: CloudConfig,
    private val methodParams: MethodParams,
    private val entityConverter: Converter<CoreEntity, T>
): EntityDataSource<T>, ErrorHandler, Function1<Int, Unit> {

    /**
     * Looked up once at construction; state and type are read from this trace for the query's
     * whole lifetime.
     */
    private val trace = cloudConfig.trace(methodParams.configId)

    /** Each calling thread's own arguments, so concurrent calls of the method keep theirs. */
    private val args = ThreadLocal<Array<out Any>?>()

    /**
     * Set after the first emission and never reset here. In local-first mode, invoke uses it to
     * stop the fallback branches once an event has fired.
     */
    private val fired = AtomicBoolean(false)

    /**
     * Built once at construction for the trace's type, so a later change to trace.configType does
     * not change the provider.
     */
    @Suppress("UNCHECKED_CAST")
    private val entityProvider: EntityProvider<*> =
        CloudConfig.newEntityProvider(cloudConfig, methodParams.configId, trace.configType) as EntityProvider<Any>

    /**
     * Created on first use, which can come from query's observable path, onError or fireEvent.
     * Subscriber runs on subscribe, and Unregister is passed as the action for unregistration.
     */
    private val observable: Observable<String> by lazy {
        Observable.ObservableHelper.create(Subscriber(), Unregister())
    }

    private inner class Subscriber: OnSubscribe<String> {
        override fun subscribe(subscriber: (String) -> Unit) {
            val resultCode = trace.state
            // Lets a subscriber that arrives after the state has settled get one event at once.
            // Local-first and remote modes check different codes, and only the remote mode logs a
            // miss.
            if (cloudConfig.isLocalFirst) {
                if (r.D(resultCode) || r.c0(resultCode)) {
                    fireEvent("fireEvent when subscribe $resultCode")
                }
            } else {
                if (r.X(resultCode) || r.c0(resultCode)) {
                    fireEvent("fireEvent when subscribe with result $resultCode")
                } else {
                    logOb("onSubscribe miss.. $resultCode")
                }
            }
        }
    }

    private inner class Unregister : () -> Unit {
        override fun invoke() {
            // Removes the outer EntityQuery, not this Unregister instance, from the trace's
            // observers.
            trace.unregisterObserver(this@EntityQuery)
            logOb("unregister self...........")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun queryEntities(entityType: Type, args: Array<out Any>?): List<T>? {
        var defaultValue: Any? = null
        try {
            val query = EntityQueryParams(entityType)
            // Each handler takes the argument at its own parameter's index; a null handler's
            // argument is skipped. Too few entries throw into the catch, which returns null because
            // defaultValue is not captured yet.
            methodParams.paramHandlers?.forEachIndexed { argIndex, it ->
                it?.handle(query, args?.get(argIndex))
            }
            if (query.queryMap?.isNotEmpty() == true) {
                // The map is replaced in place only when the converter also implements
                // ValueMapper; otherwise entries pass unchanged.
                val actual = entityConverter as? ValueMapper<Map<String, String>>
                if (actual != null) {
                    val convertable = actual.mapByColumnIndex(query.queryMap)
                    query.queryMap.clear()
                    query.queryMap.putAll(convertable as Map<out String, String>)
                }
            }

            // Applies the same ValueMapper conversion to extraMap as to queryMap.
            if (query.extraMap?.isNotEmpty() == true) {
                val actual = entityConverter as? ValueMapper<Map<String, String>>
                if (actual != null) {
                    val convertable = actual.mapByColumnIndex(query.extraMap)
                    query.extraMap.clear()
                    query.extraMap.putAll(convertable as Map<out String, String>)
                }
            }

            // Captured only after both maps are converted. An exception before this line returns
            // null; one after it returns the default, wrapped by toList.
            defaultValue = query.defaultValue
            cloudConfig.logger.info("TAG: DataProvider",
                "ConfigID：${methodParams.configId} ConfigType：${trace.configType} provider：${entityProvider.javaClass.name}")
            return when (entityProvider) {
                is EntityListProvider -> {
                    val entityList = entityProvider.queryEntities(query)
                    // An empty provider result falls back to the query's default value, wrapped by
                    // toList, or to null when there is no default.
                    if (entityList.isEmpty()){
                        toList(query.defaultValue) as List<T>?
                    } else {
                        entityList.map {
                            // A converter returning null throws here, and the catch then returns
                            // the default instead of a partial list.
                            entityConverter.fromEntity(it as CoreEntity)!!
                        }
                    }
                }
                is EntityObjectProvider -> toList(entityProvider.queryEntity(query)) as List<T>?
                is EntitySingleProvider -> toList(entityProvider.queryEntity(query)) as List<T>?
                else -> emptyList()
            }
        } catch (e: Exception) {
            cloudConfig.logger.info("Query", "query entities failed , reason is $e")
            return toList(defaultValue) as List<T>?
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <R> query(sync: Boolean, entityType: Type, adapter: (List<T>?) -> R): R {
       // When sync is false, the query runs on the caller's thread. Otherwise this query registers
       // with the trace, and the returned Observable queries again on the io thread for each
       // event, always with the arguments of this call.
       val args = this.args.get()
       return if (!sync) {
            // Here the adapter receives the result as it is, including null.
            adapter(queryEntities(entityType, args))
        } else {
            // The observer is registered every time an observable query is built.
            trace.registerObserver(this)
            observable.subscribeOn(TaskExecutor.io()).map {
                queryEntities(entityType, args).let {
                    // A null result is reported with trace.errorMessage through the observable's
                    // error path, and the map step yields null.
                    if (it == null) {
                        onError(IllegalStateException(trace.errorMessage))
                        return@map null
                    }
                    adapter(it)
                }
            } as R
        }
    }

    /**
     * Forwards to the observable. Called from the map step above and through the ErrorHandler
     * interface.
     */
    override fun onError(throwable: Throwable) {
        observable.onError(throwable)
    }

    /**
     * Must be called before query runs, on the same thread. Returns the same instance for chaining.
     */
    fun withArgs(args: Array<out Any>): EntityQuery<T> {
        apply {
            this.args.set(args)
        }
        return this
    }

    private fun fireEvent(msg: String) {
        // The emitted value is an empty string, because the map step ignores it and simply runs
        // the query again.
        observable.onNext("")
        fired.set(true)
        cloudConfig.logger.e("Observable", msg)
    }

    override operator fun invoke(resultCode: Int) {
        logOb("do real invoke ...")
        when {
            // Fires on every code that r.X accepts or that the trace reports as matched,
            // regardless of fired or the mode.
            r.X(resultCode) || trace.isStateMatched(resultCode) -> fireEvent("fireEvent when success $resultCode...")
            // Applies only in local-first mode and only until the first event. The r.D case also
            // waits until cloudConfig is not fetching, while r.c0 fires at once.
            cloudConfig.isLocalFirst && !fired.get() -> when {
                r.D(resultCode) && !cloudConfig.isFetching -> fireEvent("fireEvent when no fired exist $resultCode...")
                r.c0(resultCode) -> fireEvent("fireEvent when no fired failed $resultCode...")
                else -> logOb("on invoke miss.. $resultCode")
            }
            else -> logOb("on invoke fired useless.. $resultCode")
        }
    }

    private fun logOb(msg: String) {
        cloudConfig.logger.e("Observable", msg)
    }
    
    /**
     * A null value stays null, which the observable query path reports as an error.
     */
    companion object {
        // wraps a single value into a list, passes lists through unchanged
        private fun toList(list: Any?): List<*>? =
                list?.let {  if (it is List<*>) it else listOf(list)}
    }
}
