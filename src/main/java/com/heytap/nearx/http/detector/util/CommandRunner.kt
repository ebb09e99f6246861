package com.heytap.nearx.http.detector.util

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object CommandRunner {

    fun execute(cmd:String):PingResult{
        if(cmd.isNullOrBlank()){
            return PingResult(-1,"","")
        }
        var process:Process?=null
        var br1:BufferedReader? = null
        var br2:BufferedReader? = null
        val successSb = StringBuilder()
        val errorSb = StringBuilder()
        // Stays -1 when exec, a read or waitFor throws before an exit code arrives.
        var result = -1

        try{
            // Runtime.exec runs no shell; the string is split on whitespace, so quoting has no
            // effect.
            process = Runtime.getRuntime().exec(cmd)
            // The output is read while the process runs, so a long output cannot fill its pipe and
            // stall it; the exit code is awaited once both streams have ended.
            br1 = BufferedReader(InputStreamReader(process.inputStream, "UTF-8"))
            br2 = BufferedReader(InputStreamReader(process.errorStream, "UTF-8"))
            // Lines are joined without separators; the first line is always kept, while later
            // "ping statistics" and "rtt min" summary lines are dropped.
            var str = br1.readLine()
            if(str!=null){
                successSb.append(str)
                while (true){
                    str = br1.readLine() ?: break
                    if(!str.contains("ping statistics") && !str.contains("rtt min") ){//简化回应正常的情况
                        successSb.append(str)
                    }
                }
            }
            str = br2.readLine()
            if(str!=null){
                errorSb.append(str)
                while (true){
                    str = br2.readLine() ?: break
                    errorSb.append(str)
                }
            }
            result = process.waitFor()
        }catch (e:InterruptedException){
            Thread.currentThread().interrupt()
        }catch (e:Throwable){
            // the output read before the failure is still returned
        }finally {
            try{
                br1?.close()
                br2?.close()
                process?.destroy()
            }catch (ex: IOException){
            }
        }
        return PingResult(result, successSb.toString(), errorSb.toString())
    }
}
