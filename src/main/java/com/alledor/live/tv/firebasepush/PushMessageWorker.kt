package com.alledor.live.tv.firebasepush

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.library.base.utils.LogUtils

/** The work each push message schedules: it only notes that it ran. */
class PushMessageWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        LogUtils.logD("DCM", "===>PushMessageWorker done")
        return Result.success()
    }
}
