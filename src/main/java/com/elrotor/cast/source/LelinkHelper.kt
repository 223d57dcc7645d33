/*
 * Bridges the Lelink casting SDK to a Flutter-side notifier. Calls from the app look up a browsed
 * device by name and drive connect, play, mirror, seek and stop on the SDK singleton. SDK
 * callbacks are turned into Handler messages and replayed on the main thread as notifier calls.
 * initSdk must run first because it registers the listeners and binds the SDK, and the
 * pass-through listener is attached only after binding reports success. Browse results fill
 * mServiceList, which every name-based call searches, so those calls do nothing until a browse has
 * delivered a list; connect and disconnect callbacks keep mSelectedService in step.
 */
package com.elrotor.cast.source

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.hpplay.sdk.source.api.IBindSdkListener
import com.hpplay.sdk.source.api.IConnectListener
import com.hpplay.sdk.source.api.ILelinkPlayerListener
import com.hpplay.sdk.source.api.IRelevantInfoListener
import com.hpplay.sdk.source.api.LelinkPlayerInfo
import com.hpplay.sdk.source.api.LelinkSourceSDK
import com.hpplay.sdk.source.browse.api.IBrowseListener
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo
import com.hpplay.sdk.source.log.SourceLog
// Kotlin reaches the Java classes' static Companion fields through these imports
import com.elrotor.cast.source.channel.FlutterMethodNotifier.Companion as FlutterMethodNotifierCompanion
import com.elrotor.cast.source.SourceApplication.Companion as SourceApplicationCompanion
import java.net.URLDecoder
import org.json.JSONObject

/**
 * The constructor is private, so instance is the only way to obtain this helper, and all SDK
 * listeners and device state live in that one object.
 */
class LelinkHelper private constructor() {

    companion object {
        /**
         * The synchronized lazy delegate builds the helper on first access from any thread and
         * returns the same object afterwards.
         */
        val instance: LelinkHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LelinkHelper()
        }
    }

    val TAG = "LelinkHelper"

    /**
     * These are message codes for mainHandler; each listener callback posts its own code, and the
     * handler maps it to one notifier call, so a new event needs a distinct value here and a
     * branch in the handler.
     */
    val browseWhat = 1
    val connectWhat = 2
    val disconnectWhat = 3
    val loadingWhat = 4
    val startWhat = 5
    val pauseWhat = 6
    val completionWhat = 7
    val stopWhat = 8
    val seekCompleteWhat = 9
    val infoWhat = 10
    val infoTextWhat = 11
    val errorWhat = 12
    val volumeWhat = 13
    val positionWhat = 14

    /**
     * This is replaced wholesale by each successful browse result (result 1) and stays null until
     * the first one; findService reads it.
     */
    var mServiceList: List<LelinkServiceInfo>? = null
    /**
     * This is set on connect and cleared on disconnect when the names match, so it holds the last
     * accepted device or null.
     */
    var mSelectedService: LelinkServiceInfo? = null

    /**
     * This returns the first browsed device whose name equals the argument, or null when no list
     * has arrived yet or nothing matches; duplicate names resolve to whichever comes first in the
     * SDK list.
     */
    private fun findService(name: String): LelinkServiceInfo? {
        if (mServiceList == null) {
            return null
        }
        for (serviceInfo in mServiceList!!) {
            if (name == serviceInfo.name) {
                return serviceInfo
            }
        }
        return null
    }

    fun getSelectedService(): LelinkServiceInfo? {
        return mSelectedService
    }

    /**
     * SDK callbacks may arrive off the main thread, and this handler runs on the main looper so
     * every notifier call happens there. Returning false lets the Handler's own handleMessage run
     * after this callback, which the plain Handler leaves empty.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper()) {
        val what = it.what
        if (what == browseWhat) {
            // A browse message may carry a null list, and that case is forwarded to the notifier
            // as null rather than cast.
            if (it.obj == null) {
                FlutterMethodNotifierCompanion.getInstance().notifyServiceList(null)
            } else {
                @Suppress("UNCHECKED_CAST")
                FlutterMethodNotifierCompanion.getInstance().notifyServiceList(it.obj as List<LelinkServiceInfo>)
            }
        } else if (what == connectWhat) {
            FlutterMethodNotifierCompanion.getInstance().notifyConnect(it.obj as LelinkServiceInfo)
        } else if (what == disconnectWhat) {
            // For disconnect messages, arg1 and arg2 carry the disconnect type and extra code from
            // onDisconnect, and obj carries the device.
            FlutterMethodNotifierCompanion.getInstance().notifyDisconnect(it.obj as LelinkServiceInfo, it.arg1, it.arg2)
        } else if (what == loadingWhat) {
            FlutterMethodNotifierCompanion.getInstance().notifyLoading()
        } else if (what == startWhat) {
            FlutterMethodNotifierCompanion.getInstance().notifyStart()
        } else if (what == pauseWhat) {
            FlutterMethodNotifierCompanion.getInstance().notifyPause()
        } else if (what == completionWhat) {
            FlutterMethodNotifierCompanion.getInstance().notifyCompletion()
        } else if (what == stopWhat) {
            FlutterMethodNotifierCompanion.getInstance().notifyStop()
        } else if (what == seekCompleteWhat) {
            // a finished seek is reported like a completion
            FlutterMethodNotifierCompanion.getInstance().notifyCompletion()
        } else if (what == infoWhat) {
            FlutterMethodNotifierCompanion.getInstance().notifyInfoExtra(it.arg1, it.arg2)
        } else if (what == infoTextWhat) {
            // arg2 is always 0 for this message; only the type in arg1 and the optional text in
            // obj are used.
            FlutterMethodNotifierCompanion.getInstance().notifyInfo(it.arg1, it.obj as String?)
        } else if (what == errorWhat) {
            FlutterMethodNotifierCompanion.getInstance().notifyError(it.arg1, it.arg2)
        } else if (what == volumeWhat) {
            // obj is a Double here because onVolumeChanged widens the SDK's Float before posting.
            FlutterMethodNotifierCompanion.getInstance().notifyVolumeChanged(it.obj as Double)
        } else if (what == positionWhat) {
            FlutterMethodNotifierCompanion.getInstance().notifyPositionUpdate(it.arg1, it.arg2)
        }
        false
    }
    private val bindSdkListener: IBindSdkListener = object : IBindSdkListener {
        override fun onBindCallback(success: Boolean) {
            SourceLog.i(TAG, "IBindSdkListener $success")
            // The pass-through listener can only be attached once the SDK reports a successful
            // bind, so it is set here rather than in initSdk.
            if (success) {
                LelinkSourceSDK.getInstance()
                    .setPassThroughListener(relevantInfoListener)
            }
        }
    }

    private val browseListener: IBrowseListener = object : IBrowseListener {
        override fun onBrowse(result: Int, list: MutableList<LelinkServiceInfo>?) {
            if (result == -2) {

            } else if (result == -1) {

            } else if (result == 1) {
                // Only result 1 updates the stored list and notifies Flutter; other result codes
                // leave the previous list in place.
                mServiceList = list
                // Removing any pending browse message first means a burst of results reaches
                // Flutter as the newest list only, not as every intermediate one.
                mainHandler.removeMessages(browseWhat)
                mainHandler.obtainMessage(browseWhat, list).sendToTarget()
            }
        }
    }

    private val connectListener: IConnectListener = object : IConnectListener {
        override fun onConnect(serviceInfo: LelinkServiceInfo, extra: Int) {
            //用户接受投屏，将投屏设备赋值
            SourceLog.i(TAG, "onConnect:${serviceInfo.name}")
            mSelectedService = serviceInfo
            mainHandler.removeMessages(connectWhat)
            mainHandler.obtainMessage(connectWhat, serviceInfo).sendToTarget()
        }

        override fun onDisconnect(serviceInfo: LelinkServiceInfo, disConnectType: Int, extra: Int) {
            //连接断开，此时应该将投屏设备置空
            if (serviceInfo.name == mSelectedService?.name) {
                mSelectedService = null
            }
            SourceLog.i(
                TAG,
                "onDisconnect:" + serviceInfo.name + " disConnectType:" + disConnectType + " extra:" + extra
            )
            var msg: String? = null
            // The disconnect type selects a family of messages, and within it the extra code picks
            // the device-specific text; any other type leaves msg null.
            if (disConnectType == 212012) {
                msg = serviceInfo.name + "等待用户确认"
            } else if (disConnectType == 212000) {
                msg = if (extra == 212013) {
                    serviceInfo.name + "连接被拒绝"
                } else if (extra == 212014) {
                    serviceInfo.name + "防骚扰响应超时"
                } else if (extra == 212015) {
                    serviceInfo.name + "已被加入投屏黑名单"
                } else if (extra == 212018) {
                    serviceInfo.name + "不在线"
                } else {
                    serviceInfo.name + "连接断开"
                }
            } else if (disConnectType == 212010) {
                msg = if (extra == 212018) {
                    serviceInfo.name + "不在线"
                } else {
                    serviceInfo.name + "连接失败"
                }
            }
            // When no known code combination produced text, the raw type and extra are shown
            // instead, so a toast always appears.
            if (TextUtils.isEmpty(msg)) {
                msg = "onDisconnect $disConnectType/$extra"
            }
            SourceApplicationCompanion.showToast(msg)
            mainHandler.removeMessages(disconnectWhat)
            // The type and extra ride in arg1 and arg2 so the handler can pass them through
            // unchanged.
            mainHandler.obtainMessage(disconnectWhat, disConnectType, extra, serviceInfo).sendToTarget()
        }
    }

    private val relevantInfoListener: IRelevantInfoListener = object : IRelevantInfoListener() {
        override fun onResult(result: String?) {
            super.onResult(result)
            SourceLog.w(TAG, "pass onResult $result")
        }

        override fun onReverseInfoResult(infoType: Int, content: String?) {
            super.onReverseInfoResult(infoType, content)
            SourceLog.w(TAG, "onReverseInfoResult $infoType $content")
            // Only info type 34 is forwarded. A parse or decode error (no content, a bad escape)
            // is logged and dropped here, before anything is posted to the main thread.
            if (infoType == 34) {
                try {
                    // A null content string makes the JSONObject constructor throw, and a missing
                    // "content" object makes the decode input null; both failures end in the catch
                    // below.
                    val obj = JSONObject(content)
                    val msgContent = obj.optJSONObject("content")
                    val text = URLDecoder.decode(msgContent?.optString("msg"), "utf-8")
                    // Decoding happens on the callback thread, and only the finished text is
                    // posted to the main thread for the notifier.
                    mainHandler.post {
                        FlutterMethodNotifierCompanion.getInstance().notifyPassCallback(text)
                    }
                } catch (e: Exception) {
                    SourceLog.w(TAG, e)
                }
            }
        }

        override fun onSendRelevantInfoResult(
            relevantInfoType: Int,
            targetVersion: String?
        ) {
        }
    }

    private val playerListener: ILelinkPlayerListener = object : ILelinkPlayerListener {
        override fun onStart() {
            // The removeMessages call before each post coalesces repeated callbacks of the same
            // kind, so at most one pending message per kind waits on the main queue.
            mainHandler.removeMessages(startWhat)
            mainHandler.obtainMessage(startWhat).sendToTarget()
        }

        override fun onPause() {
            mainHandler.removeMessages(pauseWhat)
            mainHandler.obtainMessage(pauseWhat).sendToTarget()
        }

        override fun onLoading() {
            mainHandler.removeMessages(loadingWhat)
            mainHandler.obtainMessage(loadingWhat).sendToTarget()
        }

        override fun onCompletion() {
            mainHandler.removeMessages(completionWhat)
            mainHandler.obtainMessage(completionWhat).sendToTarget()
        }

        override fun onStop() {
            mainHandler.removeMessages(stopWhat)
            mainHandler.obtainMessage(stopWhat).sendToTarget()
        }

        override fun onSeekComplete(position: Int) {
            mainHandler.removeMessages(seekCompleteWhat)
            mainHandler.obtainMessage(seekCompleteWhat, position).sendToTarget()
        }

        override fun onInfo(type: Int, extra: Int) {
            mainHandler.removeMessages(infoWhat)
            mainHandler.obtainMessage(infoWhat, type, extra).sendToTarget()
        }

        override fun onInfo(type: Int, msg: String?) {
            mainHandler.removeMessages(infoTextWhat)
            mainHandler.obtainMessage(infoTextWhat, type, 0, msg).sendToTarget()
        }

        override fun onError(what: Int, extra: Int) {
            mainHandler.removeMessages(errorWhat)
            mainHandler.obtainMessage(errorWhat, what, extra).sendToTarget()
        }

        override fun onVolumeChanged(percent: Float) {
            mainHandler.removeMessages(volumeWhat)
            mainHandler.obtainMessage(volumeWhat, percent.toDouble()).sendToTarget()
        }

        override fun onPositionUpdate(duration: Long, position: Long) {
            mainHandler.removeMessages(positionWhat)
            // Both Long values are narrowed with toInt to fit the message's int arguments; values
            // beyond the Int range wrap instead of being clamped.
            mainHandler.obtainMessage(positionWhat, duration.toInt(), position.toInt()).sendToTarget()
        }
    }

    /**
     * Every listener must be registered before bindSdk is called, so that callbacks from the bind
     * and from later browsing reach this helper. The app id and secret come from the application's
     * string resources.
     */
    fun initSdk() {
        val ctx = SourceApplicationCompanion.getApplication()
        LelinkSourceSDK.getInstance().setBindSdkListener(bindSdkListener).setBrowseResultListener(browseListener)
            .setConnectListener(connectListener)
            .setPlayListener(playerListener).setSdkInitInfo(
                SourceApplicationCompanion.getApplication(),
                ctx.getString(R.string.app_id),
                ctx.getString(R.string.app_secret)
            )
            .bindSdk()
    }

    fun seek(progress: Int) {
        SourceLog.w(TAG, "seekTo $progress")
        LelinkSourceSDK.getInstance().seekTo(progress)
    }

    /**
     * An unknown name, or a call made before any browse result, is logged and ignored without any
     * callback to Flutter; the same guard appears in startPlay, disconnectByName and startMirror.
     */
    fun connectByName(serviceName: String) {
        val serviceInfo = findService(serviceName)
        if (serviceInfo == null) {
            SourceLog.w(TAG, "connect ignore")
            return
        }
        LelinkSourceSDK.getInstance()
            .connect(serviceInfo)
    }

    fun startPlay(name: String, url: String, playType: Int, isPic : Boolean) {
        val serviceInfo = findService(name)
        if (serviceInfo == null) {
            SourceLog.w(TAG, "startPlay ignore")
            return
        }
        LelinkSourceSDK.getInstance().startPlayMediaImmed(serviceInfo, url, playType, isPic)
    }

    fun disconnectByName(serviceName: String) {
        val serviceInfo = findService(serviceName)
        if (serviceInfo == null) {
            SourceLog.w(TAG, "disconnect ignore")
            return
        }
        LelinkSourceSDK.getInstance().disconnect(serviceInfo)
    }

    /**
     * Synchronized on the helper, so two concurrent mirror requests build and submit their player
     * info one after the other.
     */
    @Synchronized
    fun startMirror(name: String) {
        val serviceInfo = findService(name)
        if (serviceInfo == null) {
            SourceLog.w(TAG, "startMirror ignore")
            return
        }
        val playerInfo = LelinkPlayerInfo()
        playerInfo.setLelinkServiceInfo(serviceInfo)
        // The Flutter shared preferences plugin keeps its values in this file under keys prefixed
        // with "flutter." and stores integers as longs, which is why qualityLevel is read with
        // getLong.
        val sharedPreferences = SourceApplicationCompanion.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val fullScreen = sharedPreferences.getBoolean("flutter.fullScreen", false)
        val sound = sharedPreferences.getBoolean("flutter.mirrorSound", false)
        val autoBitrate = sharedPreferences.getBoolean("flutter.autoBitrate", false)
        val qualityLevel = sharedPreferences.getLong("flutter.qualityLevel", 0)
        // The defaults are resolution 3 and bitrate 4. qualityLevel 1 gives resolution 1 with
        // bitrate 4, qualityLevel 2 gives resolution 2 with bitrate 5, and any other stored value,
        // including the missing-key default 0, keeps 3 and 4.
        var resolutionLevel = 3
        var bitRateLevel = 4
        if (qualityLevel == 1L) {
            resolutionLevel = 1
        } else if (qualityLevel == 2L) {
            bitRateLevel = 5
            resolutionLevel = 2
        }
        // default screen mode: 1 full screen, 2 normal
        playerInfo.setOption(1048592, if (fullScreen) 1 else 2)
        // automatic resolution/bitrate adjustment
        playerInfo.setOption(1048625, autoBitrate)
        playerInfo.isMirrorAudioEnable = sound
        playerInfo.bitRateLevel = bitRateLevel
        playerInfo.resolutionLevel = resolutionLevel
        LelinkSourceSDK.getInstance()
            .startMirror(playerInfo)
    }

    /**
     * Mirroring is ended with the same stopPlay call that ends media playback.
     */
    fun stopMirror() {
        LelinkSourceSDK.getInstance().stopPlay()
    }

    fun stopPlayback() {
        LelinkSourceSDK.getInstance().stopPlay()
    }
}
