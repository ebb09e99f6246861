/*
 * Checks RemoteBridge, which wraps local download-task handlers and listeners as AIDL stubs and
 * turns AIDL interfaces back into local ones. Round trips go through remote(), which gives the
 * Stub's asInterface a binder with no local interface, so every call crosses through Parcels.
 * recorder() builds dynamic proxies that log each call into events and return a fixed value per
 * return type; dead() builds proxies whose every call throws RemoteException. The tests trace
 * calls from a converted task back to the originals and check which listeners run on the calling
 * thread and which on the main looper. They also check the fallback results when the remote side
 * fails.
 */
package com.ss.android.socialbase.downloader.ipc

import android.net.Uri
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.RemoteException
import android.util.SparseArray
import com.ss.android.socialbase.downloader.callback.*
import com.ss.android.socialbase.downloader.constants.ListenerType
import com.ss.android.socialbase.downloader.exception.DownloadException
import com.ss.android.socialbase.downloader.model.AidlDownloadTask
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.model.DownloadTask
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Method
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class RemoteBridgeTest {
    /**
     * Download id 7 shows up as #7 in the recorded events.
     */
    private val info = DownloadInfo(7, "app.apk")
    private val uri = Uri.parse("file:///data/app.apk")
    private val events = mutableListOf<String>()

    /** A binder as another process sees it: no local interface, so every call goes through Parcels. */
    private class Remote(binder: IBinder) : IBinder by binder {
        // With null here, asInterface wraps the binder in the Stub's Proxy class instead of
        // returning the local object.
        override fun queryLocalInterface(descriptor: String): IInterface? = null
    }

    /**
     * Finds the generated T$Stub class by name and calls its static asInterface with the wrapped
     * binder.
     */
    private inline fun <reified T> remote(local: IInterface): T = Class.forName(T::class.java.name + "\$Stub")
        .getMethod("asInterface", IBinder::class.java).invoke(null, Remote(local.asBinder())) as T

    /**
     * hashCode, equals and toString get identity-based answers; every other call goes to answer,
     * with a null argument array replaced by an empty one.
     */
    private fun <T> proxy(type: Class<T>, answer: (Method, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { p, m, a ->
            when (m.name) {
                "hashCode" -> System.identityHashCode(p)
                "equals" -> p === a[0]
                "toString" -> type.simpleName
                else -> answer(m, a ?: arrayOf())
            }
        })

    private fun <T> dead(type: Class<T>): T = proxy(type) { _, _ -> throw RemoteException("gone") }

    /** Records each call as tag.method(args) and calls back any callback it is handed. */
    private inline fun <reified T> recorder(tag: String): T = proxy(T::class.java) { m, a ->
        events += "$tag.${m.name}(" + a.joinToString {
            // Arguments print compactly: an info as #id, an exception as !errorCode, and a filter
            // or intercept callback as the word callback.
            when (it) { is DownloadInfo -> "#${it.id}"; is DownloadException -> "!${it.errorCode}"
                is FilterCallback, is InterceptCallback -> "callback"; else -> "$it" }
        } + ")"
        // Callbacks are invoked after the call is logged, so their own events follow it, for
        // example interceptor.intercept(callback) then intercept.called.
        a.forEach { (it as? FilterCallback)?.onCallback(); (it as? InterceptCallback)?.onCallback() }
        // The converted side must pass these fixed results back unchanged (true, 3, 4L, "page",
        // uri); other return types, including void, get null.
        when (m.returnType) {
            Boolean::class.java -> true
            Int::class.java -> 3
            Long::class.java -> 4L
            String::class.java -> "page"
            Uri::class.java -> uri
            else -> null
        }
    }

    /**
     * Runs the work posted to the main looper; listeners dispatched there log only after this.
     */
    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun convertedTaskReachesEveryOriginalHandlerAndListener() {
        val task = DownloadTask(info).apply {
            chunkCalculator = recorder("chunk"); rangeLengthProvider = recorder("range"); flagProvider = recorder("flag")
            eventListener = recorder("event"); taskInterceptor = recorder("interceptor"); downloadFilter = recorder("filter")
            uriResolver = recorder("uri"); resultHandler = recorder("result"); exceptionHandler = recorder("exception")
            monitorDepend = recorder("monitor")
            jsonConfigHandler = object : JsonConfigHandler() {
                override fun handleJson(json: JSONObject) { events += "json.handleJson(${json.getInt("a")})" }
                override fun getCodes() = intArrayOf(1, 2)
                override fun getKey() = "key"
            }
            setListeners(SparseArray<DownloadListener>().apply { put(1, recorder("list1")); put(2, recorder("list2")) }, ListenerType.NOTIFICATION)
            setMainListener(5, recorder<ExtendedDownloadListener>("main"))
            setSubListener(6, recorder<DownloadListener>("sub"))
            setNotificationListener(7, recorder<DownloadListener>("note"))
        }
        // Wraps the task as an AIDL stub, passes it through a Parcel-backed proxy, then converts
        // it back into a local DownloadTask.
        val copy = RemoteBridge.convertTask(remote<AidlDownloadTask>(RemoteBridge.wrapDownloadTask(task)))!!
        assertEquals(7, copy.downloadInfo.id)
        assertEquals("app.apk", copy.downloadInfo.name)
        with(copy) {
            assertEquals(3, chunkCalculator.calculateChunkCount(10))
            assertEquals(4L, rangeLengthProvider.getRangeLength(1, 2))
            assertTrue(flagProvider.isEnabled)
            eventListener.onEvent(info, DownloadException(9, null), 2)
            assertTrue(taskInterceptor.intercept { events += "intercept.called" })
            assertTrue(downloadFilter.filter(1, 2) { events += "filter.called" })
            assertEquals(uri, uriResolver.resolve("a", "b"))
            assertTrue(resultHandler.shouldHandle(info) && resultHandler.handle(info) && resultHandler.isHandled(info))
            exceptionHandler.handle(info)
            assertTrue(exceptionHandler.canHandle(info))
            monitorDepend.monitorEvent(1, info, "e", "x")
            assertEquals("page", monitorDepend.eventPage)
            assertTrue(monitorDepend.isMonitorEnabled(false))
            jsonConfigHandler.handleJson(JSONObject().put("a", 1))
            assertArrayEquals(intArrayOf(1, 2), jsonConfigHandler.codes)
            assertEquals("key", jsonConfigHandler.key)
            // The single listener of each listener type gets onFailed with error code 3.
            ListenerType.values().forEach { getSingleListener(it).onFailed(info, DownloadException(3, null)) }
            (getSingleListener(ListenerType.MAIN) as ExtendedDownloadListener).onIntercept(info)
            // The expected list shows main, sub, note, list1 and list2 each getting exactly one
            // onProgress through getListeners.
            ListenerType.values().forEach { type -> getListeners(type).let { l -> (0 until l.size()).forEach { l.valueAt(it).onProgress(info) } } }
        }
        idleMain()
        // Both lists are sorted because main-looper listener calls log only at idleMain, after the
        // direct calls.
        assertEquals(listOf(
            "chunk.calculateChunkCount(10)", "range.getRangeLength(1, 2)", "flag.isEnabled()", "event.onEvent(#7, !9, 2)",
            "interceptor.intercept(callback)", "intercept.called", "filter.filter(1, 2, callback)", "filter.called",
            "uri.resolve(a, b)", "result.shouldHandle(#7)", "result.handle(#7)", "result.isHandled(#7)", "exception.handle(#7)",
            "exception.canHandle(#7)", "monitor.monitorEvent(1, #7, e, x)", "monitor.getEventPage()", "monitor.isMonitorEnabled(false)",
            "json.handleJson(1)", "main.onFailed(#7, !3)", "sub.onFailed(#7, !3)", "note.onFailed(#7, !3)", "main.onIntercept(#7)",
            "main.onProgress(#7)", "sub.onProgress(#7)", "list1.onProgress(#7)", "list2.onProgress(#7)", "note.onProgress(#7)",
        ).sorted(), events.sorted())
    }

    @Test
    fun onlySubListenersRunOnTheBinderThreadAndOnlyExtendedOnesGetOnIntercept() {
        val task = DownloadTask(info).apply {
            setMainListener(1, recorder<ExtendedDownloadListener>("main"))
            setSubListener(2, recorder<DownloadListener>("sub"))
            setNotificationListener(3, recorder<DownloadListener>("note"))
        }
        val aidl = RemoteBridge.wrapDownloadTask(task)
        ListenerType.values().forEach {
            // onIntercept reaches every single listener, but only the main recorder, an
            // ExtendedDownloadListener, has that method to log.
            aidl.getSingleListener(it.ordinal).apply { onStart(info); onIntercept(info) }
            aidl.getListener(it.ordinal, 0).onPause(info)
        }
        // Before idling, only the sub listener's calls are logged: it runs on the calling thread,
        // while main and note wait for the main looper.
        assertEquals(listOf("sub.onStart(#7)", "sub.onPause(#7)"), events)
        idleMain()
        // After idling, the posted main and note calls follow in the order they were made.
        assertEquals(listOf("sub.onStart(#7)", "sub.onPause(#7)", "main.onStart(#7)", "main.onIntercept(#7)", "main.onPause(#7)",
            "note.onStart(#7)", "note.onPause(#7)"), events)
    }

    @Test
    fun singleBridgesReachTheLocalSide() {
        // Each single bridge wraps a recorder, passes through remote() and is unwrapped; the call
        // must reach the recorder with its arguments intact.
        RemoteBridge.unwrapProgressListener(remote<AidlProgressListener>(RemoteBridge.wrapProgressListener(recorder("progress"))))
            .onProgress(1, 2)
        val result = RemoteBridge.unwrapResultHandler(remote<AidlResultHandler>(RemoteBridge.wrapResultHandler(recorder("result"))))
        assertTrue(result.shouldHandle(info) && result.handle(info) && result.isHandled(info))
        // Here wrapUriStub produces the AIDL side and wrapUriResolver the local one.
        assertEquals(uri, RemoteBridge.wrapUriResolver(remote<AidlUriResolver>(RemoteBridge.wrapUriStub(recorder("uri")))).resolve("a", "b"))
        val monitor = RemoteBridge.wrapRemoteCallbackFactory(remote<AidlMonitorDepend>(RemoteBridge.wrapCallbackFactory(recorder("monitor"))))
        monitor.monitorEvent(1, info, "e", "x")
        assertEquals("page", monitor.eventPage)
        assertTrue(monitor.isMonitorEnabled(false))
        assertEquals(listOf("progress.onProgress(1, 2)", "result.shouldHandle(#7)", "result.handle(#7)", "result.isHandled(#7)",
            "uri.resolve(a, b)", "monitor.monitorEvent(1, #7, e, x)", "monitor.getEventPage()", "monitor.isMonitorEnabled(false)"), events)
    }

    @Test
    fun remoteFailuresGiveTheDocumentedFallbacks() {
        // A task whose every call throws converts to null.
        assertNull(RemoteBridge.convertTask(dead(AidlDownloadTask::class.java)))
        // This task answers Int calls with 0, the info with info, listeners with null, and every
        // handler with a dead proxy, so each handler of the converted task meets a
        // RemoteException.
        val task = RemoteBridge.convertTask(proxy(AidlDownloadTask::class.java) { m, _ ->
            when (m.returnType) { Int::class.java -> 0; DownloadInfo::class.java -> info; AidlDownloadListener::class.java -> null; else -> dead(m.returnType) }
        })!!
        with(task) {
            // The wrappers catch the RemoteException and give 0, 0L, false, null or an empty key,
            // as checked below.
            assertEquals(0, chunkCalculator.calculateChunkCount(10))
            assertEquals(0L, rangeLengthProvider.getRangeLength(1, 2))
            assertFalse(flagProvider.isEnabled)
            eventListener.onEvent(info, null, 1)
            assertFalse(taskInterceptor.intercept(null))
            assertFalse(downloadFilter.filter(1, 2, null))
            assertNull(uriResolver.resolve("a", "b"))
            assertFalse(resultHandler.shouldHandle(info) || resultHandler.handle(info) || resultHandler.isHandled(info))
            // The exception handler instead throws a DownloadException with error code 1008.
            assertEquals(1008, assertThrows(DownloadException::class.java) { exceptionHandler.handle(info) }.errorCode)
            assertFalse(exceptionHandler.canHandle(info))
            monitorDepend.monitorEvent(1, info, "e", "x")
            assertNull(monitorDepend.eventPage)
            assertFalse(monitorDepend.isMonitorEnabled(true))
            jsonConfigHandler.handleJson(JSONObject())
            assertNull(jsonConfigHandler.codes)
            assertEquals("", jsonConfigHandler.key)
        }
        // Calls on dead progress and listener bridges must return without throwing.
        RemoteBridge.unwrapProgressListener(dead(AidlProgressListener::class.java)).onProgress(1, 2)
        RemoteBridge.wrapCallback(dead(AidlDownloadListener::class.java)).onFailed(info, null)
    }
}
