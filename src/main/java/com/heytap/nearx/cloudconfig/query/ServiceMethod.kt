/*
 * Turns a reflected interface method into a handler. On each call, the handler puts the call's
 * arguments into one EntityQuery and lets the adapter turn that query into the method's return
 * value. Builder.create picks the adapter from the method's generic return type and annotations.
 * It then picks a converter for the adapter's response type, and fails early if either cannot be
 * found.
 */
package com.heytap.nearx.cloudconfig.query

import com.bytedance.embedapplog.r
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.MethodHandler
import com.heytap.nearx.cloudconfig.api.Converter
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.MethodParams
import java.lang.reflect.Method

class ServiceMethod<ResultT, ReturnT> private constructor(private val adapter: EntityAdapter<ResultT, ReturnT>, private val serviceCall: EntityQuery<ResultT>): MethodHandler<ReturnT>() {

     override fun invoke(args: Array<out Any>): ReturnT {
        // Arguments must be set before adapt, since the same query object is reused for every
        // call.
        serviceCall.withArgs(args)
        return adapter.adapt(serviceCall)
    }
    object Builder {
        fun <ResultT, ReturnT> create(cloudConfig: CloudConfig, method: Method, params: MethodParams): ServiceMethod<ResultT, ReturnT> {
            val adapter: EntityAdapter<ResultT, ReturnT>
            try {
                adapter = cloudConfig.callbackProvider(
                    method.genericReturnType,
                    method.annotations
                ) as EntityAdapter<ResultT, ReturnT>
            } catch (e: RuntimeException) {
                throw r.j(
                    method, e,
                    "Unable to just call adapter for %s",
                    method.genericReturnType
                )
            }

            val responseType = adapter.getResponseType()
            val converter: Converter<CoreEntity, ResultT>
            try {
                // A null converter becomes a NullPointerException. The catch below wraps it like
                // any other RuntimeException, including a failed cast.
                converter = cloudConfig.converter(responseType, method.annotations) as Converter<CoreEntity, ResultT>? ?: throw NullPointerException()
            } catch (e: RuntimeException) {
                throw r.j(
                    method, e,
                    "Unable to just converter for %s",
                    responseType
                )
            }

            return ServiceMethod(adapter,EntityQuery(cloudConfig, params, converter))

        }
    }
}
