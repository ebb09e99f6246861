/*
 * Entry point of the detector: it holds the app context, product id, cloud config and thread pool
 * that helpers receive through `this`, and forwards detection calls to a lazily built
 * NetworkDetector. Unless localOnly is set, construction loads the DetectorService config on the
 * io executor right away and overwrites the three volatile tuning fields as values arrive. In
 * local-only mode it instead records the uptime at construction. shouldSample keeps a per-day
 * counter in a product-specific SharedPreferences file to cap how many samples are taken each day.
 */
package com.heytap.nearx.http.detector

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.observable.TaskExecutor
import com.heytap.nearx.http.detector.config.DetectorService
import java.util.Calendar
import java.util.Random
import java.util.concurrent.ExecutorService

class DetectorManager(
    internal val appContext: Context,
    internal val productId: String,
    internal val cloudConfig: CloudConfig,
    internal val threadPool:ExecutorService,
    internal val localOnly:Boolean = false
) {
     /**
      * Built on first access, which the init block triggers at construction unless localOnly is
      * set, so ConfigLookup runs inside the constructor.
      */
     internal val service: DetectorService by lazy {
        ConfigLookup(this)()
    }

    private val spConfig:SharedPreferences by lazy {
        appContext.getSharedPreferences("heytap-detector-config_$productId", Context.MODE_PRIVATE)
    }

    /**
     * Built by DetectorFactory on the first detectIps or detectAsync call, not at construction.
     */
    private val detector:NetworkDetector by lazy {
        DetectorFactory(this)()
    }

    /**
     * These are volatile because the config subscriber writes them on the io executor while other
     * threads read them.
     */
    @Volatile
    internal var updatePeriod: Int
    @Volatile
    internal var maxRecordsNum: Int
    @Volatile
    internal var sampleRatio:Int

    @Volatile
    internal var startUptime:Long = 0
    /**
     * Defaults of a 10000 ms update period, 1000 records a day and a sample ratio of 0 stay in
     * force until the cloud config delivers values; a non-numeric value makes toInt() throw.
     */
    init {
        updatePeriod = 10000
        maxRecordsNum = 1000
        sampleRatio = 0
        if(!localOnly){
            service.load().subscribeOn(TaskExecutor.io()).subscribeNext { array ->
                array?.forEach { config ->
                    if ("timeoutMs" == config.name) {
                        updatePeriod = config.value.toInt()
                    } else if ("intervalMs" == config.name) {
                        maxRecordsNum = config.value.toInt()
                    }else if ("retryCount" == config.name) {
                        sampleRatio = config.value.toInt()
                    }
                }
            }
        }else{
            startUptime = SystemClock.uptimeMillis()
        }
    }

    fun detectIps(domain:String,targetList:List<String>): Map<String,String> {
        return detector.detectAll(domain,targetList)
    }

    /**
     * Samples with a probability of percent / 100000 and allows at most dayMax samples per day.
     */
    internal fun shouldSample(percent:Int,dayMax:Int):Boolean{
        val calendar = Calendar.getInstance()
        val day = "${calendar[Calendar.MONTH]}_${calendar[Calendar.DAY_OF_MONTH]}_TAP_DETECT_FIX"
        var count = spConfig.getInt(day, -1)
        // The stored count is one less than the number of samples taken and reads -1 when absent;
        // with dayMax 3 the stored values go 0, 1, 2 and the next call returns false.
        if(count >= dayMax -1 ){
            return false
        }else if(count <0){
            // A missing key means the first call of a new day, so clearing drops every older day's
            // counter in the file.
            spConfig.edit().clear().apply()
        }
        if(percent >= 100000){
            spConfig.edit().putInt(day, count + 1).apply()
            return true
        }else if(percent <= 0){
            return false
        }
        val rand = Random().nextInt(100000)
        val result = rand < percent
        if (result) {
            spConfig.edit().putInt(day, count + 1).apply()
        }
        return result
    }

    fun detectAsync(domain:String,targetList:List<String>,listener: DetectListener):Boolean{
        return detector.start(domain,targetList,listener)
    }
}
