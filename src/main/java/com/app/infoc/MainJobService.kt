/*
 * Keeps a re-registration loop running while the service exists, after setting up notification
 * presenters, IM message types and the connection. Fifteen seconds after onCreate it passes itself
 * and an NrdCallback to KInfocClientAssist.postServiceActive. Each positive delay given to that
 * callback's onDelay swaps in a fresh Timer that registers again after that delay. onDestroy sets
 * destroyed and cancels the timer, which ends the loop.
 */
package com.app.infoc

import android.content.Intent
import android.os.Handler
import android.support.v4.app.JobIntentService
import com.cm.kinfoc.INRDCallback
import com.cm.kinfoc.KInfocClientAssist
import com.cmcm.BloodEyeApplication
import com.cmcm.letter.util.ConnectionManager
import com.cmcm.live.presenter.TriviaNotificationPresenter
import com.cmcm.pullnew.presenter.SignInNotificationPresenter
import com.cmcm.shorts.utils.Commons
import com.torrovex.cmvideo.chat.cmim.CMIMDelegate
import com.torrovex.cmvideo.chat.cmim.IMCommon
import java.util.Timer
import java.util.TimerTask

class MainJobService : JobIntentService() {
    private var timer: Timer? = null
    private var resetTask: TimerTask? = null

    private val callback = NrdCallback()
    /**
     * Volatile so that the value set in onDestroy is seen by whichever thread calls onDelay.
     */
    @Volatile
    private var destroyed = false

    companion object {
        var commonsValue: Int = Commons.ID_GROUP_PRIMARY
            private set

        /**
         * Cancels the old task and timer first, so only one registration stays scheduled; e.g. a
         * delay of 30000 calls registerCallback once, 30 s later, on the Timer's thread.
         */
        fun resetTimer(service: MainJobService, delay: Long) {
            service.resetTask?.cancel()
            service.resetTask = null
            service.timer?.purge()
            service.timer?.cancel()
            service.timer = null

            service.timer = Timer()
            service.resetTask = object : TimerTask() {
                override fun run() {
                    registerCallback(service)
                }
            }
            // Timer.schedule throws on a negative delay or on a cancelled timer or task; both
            // cases are only logged.
            try {
                service.timer?.schedule(service.resetTask, delay)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }

        fun registerCallback(service: MainJobService) {
            KInfocClientAssist.getInstance().postServiceActive(service, service.callback)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val handler = Handler()
        // Handler() binds to the looper of the thread running onCreate, and the first registration
        // runs there after 15 000 ms.
        handler.postDelayed({ registerCallback(this@MainJobService) }, 15 * 1000)
        val trivialProvider = TriviaNotificationPresenter.getInstance()
        trivialProvider.init(this)
        val signProvider = SignInNotificationPresenter.getInstance()
        signProvider.init(this)
        IMCommon.registerAllTypes()
        IMCommon.getInstance().registerMessageTypes();
        IMCommon.getInstance().bridgeMessageTypes();
        CMIMDelegate.getInstance()
        BloodEyeApplication.getInstance()
        val cm = ConnectionManager.getInstance()
        if (cm.isReadyToConnect()) {
            ConnectionManager.getInstance().connect()
        }
    }
    override fun onHandleWork(intent: Intent) {

    }

    override fun onDestroy() {
        destroyed = true
        resetTask?.cancel()
        resetTask = null
        timer?.cancel()
        timer = null
        super.onDestroy()
    }

    // Schedules the next registration after the delay reported by the client
    private inner class NrdCallback : INRDCallback {
        override fun onDelay(delay: Long) {
            // A zero or negative delay, or a call after onDestroy, schedules no new timer, which
            // ends the loop.
            if (delay <= 0 || destroyed) return
            resetTimer(this@MainJobService, delay)
        }
    }
}
