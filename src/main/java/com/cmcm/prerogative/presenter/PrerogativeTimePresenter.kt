/*
 * Keeps an in-memory privilege countdown anchored to SystemClock.elapsedRealtime, so tick()
 * measures time passed with a monotonic clock. refresh() runs after login and asks the server for
 * the state. On success the state is cached in a per-uid SharedPreferences file with a wall-clock
 * timestamp and then applied on the main thread. On failure the cached state is restored, minus
 * the wall-clock time passed since it was saved. Logout resets memory and clears that uid's cache.
 */
package com.cmcm.prerogative.presenter

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.cm.common.http.HttpManager
import com.cm.common.run.MainThreadHandler
import com.cmcm.BloodEyeApplication
import com.cmcm.prerogative.bean.PrerogativeState
import com.cmcm.prerogative.message.PrerogativeStateMsg
import com.cmcm.pullnew.util.NumUtils
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.config.SharePreferenceUtil
import com.cmcm.user.login.presenter.ILoginRunner
import com.cmcm.user.login.presenter.LoginTransferPresenter
import com.cmcm.util.CloudConfigDefine

object PrerogativeTimePresenter {
    private var coc: String = "0";
    /**
     * -1 means unknown; getTotalDays reports "0" for any value that isn't positive.
     */
    private var totalTime: Long = -1L;
    private var lastElapsed: Long = 0;
    private var baseTime: Long = 0L
    private var remainingTime: Long = 0L

    private const val PREFS_NAME = "prerogative"
    private const val KEY_TIME = "time";
    private const val KEY_SYSTEM_TIME = "system_time";
    private const val KEY_TOTAL_TIME = "total_time";
    private const val KEY_COC = "coc"

    fun getRemainingTime():Long{
        return remainingTime;
    }

    fun getCoc():String{
        return coc;
    }

    /**
     * Converts server seconds to milliseconds. For example, lastsec 90 starts a 90000 ms countdown
     * from now.
     */
    fun applyState(state:PrerogativeState){
        totalTime = state.allsec * 1000
        coc = state.coc
        setRemainingTime(state.lastsec * 1000)
    }

    fun saveState(state:PrerogativeState){
        saveToPrefs(state.lastsec * 1000, state.allsec * 1000, state.coc)
    }

    fun setRemainingTime(time:Long) {
        if(time < 0){
            remainingTime = 0
        } else {
            // Anchoring to elapsedRealtime keeps tick() unaffected by changes to the wall clock.
            baseTime = time;
            lastElapsed = SystemClock.elapsedRealtime();
            remainingTime = baseTime
        }
    }

    /**
     * For example, base 60000 ms with 15000 ms elapsed since the anchor leaves 45000. The result
     * is floored at 0.
     */
    fun tick() {
        remainingTime = baseTime - (SystemClock.elapsedRealtime() - lastElapsed)
        if (remainingTime < 0L) {
            remainingTime = 0;
        }
    }

    /**
     * Saves the wall-clock time next to the values so restoreState can deduct the time passed
     * since saving.
     */
    fun saveToPrefs(time:Long, allsec: Long, coc:String){
        val uid = AccountManager.getInstance().uid
        val pref = getPrefs(uid)
        if(pref != null){
            val editor = pref.edit()
            editor.putLong(KEY_SYSTEM_TIME, System.currentTimeMillis())
            editor.putLong(KEY_TIME, time)
            editor.putLong(KEY_TOTAL_TIME, allsec)
            editor.putString(KEY_COC, coc)
            SharePreferenceUtil.apply(editor)
        }
    }

    /**
     * Uses one preferences file per uid, so cached states of different accounts are kept apart.
     */
    private fun getPrefs(uid:String): SharedPreferences? {
            return BloodEyeApplication.getInstance().getSharedPreferences(PREFS_NAME + uid, Context.MODE_PRIVATE);
    }

    fun hasRemainingTime():Boolean {
        return getRemainingTime() > 0
    }

    fun getTotalDays():String{
        // Whole days, truncated: 259200000 ms gives "3", and 1.5 days gives "1".
        return if(totalTime > 0) {(totalTime/(24L * 60 * 60 * 1000)).toString()} else "0"
    }

    fun getFormattedCoc():String{
        return with(NumUtils) { coc.formatNumber() }
    }

    fun isEnabled():Boolean{
        // Requires the cloud flag and a coc other than the default "0", which is only set by an
        // applied or restored state.
        return CloudConfigDefine.isTequanShow() && coc != "0"
    }

    fun restoreState(){
        val uid = AccountManager.getInstance().uid
        val pref = getPrefs(uid)
        if(pref != null){
            totalTime = pref.getLong(KEY_TOTAL_TIME, -1L)
            coc = pref.getString(KEY_COC, "0") ?: "0";
            val state = pref.getLong(KEY_TIME, 0L);
            val time = pref.getLong(KEY_SYSTEM_TIME, 0L);
            // wall-clock time passed since the state was cached
            val outTime = System.currentTimeMillis() - time;
            MainThreadHandler.post(Runnable {
                // For example, 600000 ms cached 200000 ms ago restores 400000. A negative result
                // clamps to 0, and if outTime is zero or negative the cached value is used as it
                // is.
                setRemainingTime(if (outTime > 0) state - outTime else state);
            })

        }
    }

    private fun reset(){
        lastElapsed = 0
        baseTime = 0L
        remainingTime = 0L
        totalTime = -1L
        coc = "0"
    }

    fun onEventMainThread(event: LoginTransferPresenter.LoginSuccess) {
        refresh()
    }

    /**
     * When logged out it only clears memory and sends nothing; otherwise the reply arrives in
     * StateCallback.
     */
    fun refresh(){
        if(!AccountManager.getInstance().isLoggedIn()) {
            reset()
            return
        }
        val msg = PrerogativeStateMsg(StateCallback)
        HttpManager.getInstance().add(msg)
    }

    /**
     * Caches a successful state right away and applies it on the main thread. Any failure falls
     * back to the cached state of the current uid.
     */
    object StateCallback: AsyncActionCallback {
        override fun onResult(result: Int, obj: Any?) {
            if(result == 1 && obj != null && obj is PrerogativeState){
                saveState(obj)
                MainThreadHandler.post(Runnable {
                    applyState(obj)
                })
            } else {
                PrerogativeTimePresenter.restoreState()
            }
        }
    }

    /**
     * Clears the preferences file named by the logout message's sessionId, which getPrefs treats
     * as the uid.
     */
    fun onEventMainThread(logoutMsg: ILoginRunner.LogoutMsg){
        val uid = logoutMsg.sessionId;
        reset()
        val pref = getPrefs(uid)
        if(pref != null) {
            val edit = pref.edit()
            edit.clear()
            SharePreferenceUtil.apply(edit)
        }
    }
}
