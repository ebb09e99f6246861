package example

import com.ss.android.socialbase.downloader.callback.DownloadListener
import com.ss.android.socialbase.downloader.constants.ListenerType
import com.ss.android.socialbase.downloader.exception.DownloadException
import com.ss.android.socialbase.downloader.ipc.RemoteBridge
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.model.DownloadTask
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What a host does with the SDK, step by step. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        bridgeDownloadTask()
    }

    /** Hands a download task with a listener across AIDL and fires an event on the other side. */
    private fun bridgeDownloadTask() {
        val listener = object : DownloadListener {
            override fun onSuccess(info: DownloadInfo) = println("Bridged event: onSuccess for download ${info.id} (${info.name})")
            override fun onPrepare(info: DownloadInfo) {}
            override fun onStart(info: DownloadInfo) {}
            override fun onProgress(info: DownloadInfo) {}
            override fun onPause(info: DownloadInfo) {}
            override fun onFailed(info: DownloadInfo, exception: DownloadException?) {}
            override fun onCanceled(info: DownloadInfo) {}
            override fun onFirstStart(info: DownloadInfo) {}
            override fun onFirstSuccess(info: DownloadInfo) {}
            override fun onRetry(info: DownloadInfo, exception: DownloadException?) {}
            override fun onRetryDelay(info: DownloadInfo, exception: DownloadException?) {}
        }
        val task = DownloadTask(DownloadInfo(1, "app.apk")).apply { setSubListener(listener.hashCode(), listener) }
        val remoteTask = RemoteBridge.convertTask(RemoteBridge.wrapDownloadTask(task))!!
        remoteTask.getSingleListener(ListenerType.SUB).onSuccess(remoteTask.downloadInfo)
    }
}
