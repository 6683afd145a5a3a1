/*
 * Packs many unrelated deferred actions into one Runnable. Each instance holds three untyped slots
 * and an integer kind, and run() switches on kind to cast the slots to the types that branch
 * expects. Every branch casts with "as", so a kind paired with objects of the wrong types fails
 * with ClassCastException when the task runs, not when it is built. Branches that produce a result
 * report it through a ResultCallback, either as a value or as the caught exception. Kind 23
 * delegates to onExecuted, and the second constructor fixes kind at 15.
 */
package app.dispatch

import webview.WebResult
import webview.WebClientA
import webview.WebClientB

import player.PresenterBridge
import player.HostActivity
import player.PlayerCore
import player.Response

import collect.Loader
import app.lists.FrozenList

import session.MessageHandler
import session.Session
import session.Wrapper

import media.Item
import media.Dispatcher

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.util.Pair
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import com.appsflyer.internal.AFb1rSDK
import com.appsflyer.internal.AFd1fSDK
import com.appsflyer.internal.AFi1eSDK
import com.appsflyer.internal.AFj1sSDK
import com.google.firebase.messaging.FirebaseMessaging

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry

import java.util.Objects
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.ThreadPoolExecutor

import keyboard.KeyHandler

import support.EmojiFontProvider
import support.InitCallback
import support.Unwrapper

import request.Payload
import request.ResourceKey

import analytics.EventTask
import analytics.MediaQueue
import tasks.ResultCallback
import appcore.PluginTask
import messaging.MessagingHolder
import messaging.ResultMap
import screen.Screen
import bridge.Bridge
import ui.Holder
import model.ActivityRef
import model.JobRecord
import model.Mapper
import util.JobKeyFactory
import work.JobInfo
import work.JobScheduler
import logging.Logger
import input.KeyEventData
import emoji.FontLoader
import emoji.LoadCallback
import compat.EmojiLoader
import pending.Pending
import camera.CaptureCompat
import camera.SessionWrapper

// Runs one of several deferred actions, chosen by kind, on the captured objects.
class DispatchTask : Runnable {
    /**
     * Selects the branch in run(). Values 0 to 23 have their own branches, and any other value
     * falls through to the camera surface-prepared branch.
     */
    @JvmField val kind:     Int
    /**
     * The meaning of target, payload and argument depends on kind. For example, for kind 23 they
     * are a JobScheduler, a Future that yields the reschedule flag, and the finished JobInfo.
     */
    @JvmField val target:   Any?
    @JvmField val payload:  Any?
    @JvmField val argument: Any?

    constructor(target: Any?, payload: Any?, argument: Any?, kind: Int) {
        // No validation happens here. Only the casts inside run() check that kind matches the
        // stored objects.
        this.kind     = kind
        this.target   = target
        this.payload  = payload
        this.argument = argument
    }

    /**
     * Builds a kind-15 task with payload left null, so that branch passes null as the View to
     * endViewTransition.
     */
    constructor(target: ViewGroup?, argument: androidx.fragment.app.f_2?) {
        this.kind     = 15
        this.target   = target
        this.payload  = null
        this.argument = argument
    }

    /**
     * Used by kind 23 after a job finishes. It reads the reschedule decision, drops the
     * scheduler's entry for the job if it still refers to this same JobInfo, and then notifies
     * every listener.
     */
    private fun onExecuted() {
        val scheduler = target as JobScheduler
        val rescheduleFuture = payload as Future<*>
        val source = argument as JobInfo
        // Defaults to true, so an interrupted wait or a failed future still reports reschedule =
        // true to the listeners.
        var reschedule = true
        try {
            // Blocks the calling thread until the future completes.
            reschedule = rescheduleFuture.get() as Boolean
        } catch (e: InterruptedException) {
        } catch (e: ExecutionException) {
        }
        // Holding the scheduler's lock keeps the lookup, the removal and the listener calls
        // together against other code that takes the same lock.
        synchronized(scheduler.lock) {
            val jobStatus: JobRecord = JobKeyFactory.keyOf(source.spec)
            val id = jobStatus.id
            val presentSource = scheduler.find(id)
            // Identity comparison. If a different JobInfo is now stored under the same id, it
            // stays in place and only the listeners are told.
            if (presentSource === source) {
                scheduler.remove(id)
            }
            Logger.get().debug(JobScheduler.TAG,"" + JobScheduler::class.java.simpleName + " " + id + " executed; reschedule = " + reschedule)
            // Listeners run while the lock is still held, inside the critical section.
            val iterator = scheduler.listeners.iterator()
            while (iterator.hasNext()) {
                iterator.next().onExecuted(jobStatus, reschedule)
            }
        }
    }

    override fun run() {
        when (kind) {
            0 -> {
                val task = payload as PluginTask
                val callback = argument as ResultCallback
                (target as PluginRegistry).javaClass
                try {
                    // The deleted check is repeated before each group of reads from the task.
                    task.checkNotDeleted()
                    val name = task.name
                    task.checkNotDeleted()
                    val options = PluginRegistry.optionsOf(task.options)
                    val enabled = task.isDataCollectionEnabled()
                    // Unwrapper.await waits for the future's result. The result is cast to a
                    // nullable map and rejected below if it is null.
                    val pluginConstants = Unwrapper.await(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(task)) as Map<Any?, Any?>?
                    val pluginData = PluginData()
                    // These null checks throw inside the try block, so they reach
                    // callback.setException rather than escaping run().
                    if (name == null) {
                        throw IllegalStateException("Nonnull field \"name\" is null.")
                    }
                    pluginData.name = name
                    pluginData.options = options
                    pluginData.dataCollectionEnabled = enabled
                    if (pluginConstants == null) {
                        throw IllegalStateException("Nonnull field \"pluginConstants\" is null.")
                    }
                    pluginData.pluginConstants = pluginConstants
                    callback.setResult(pluginData)
                } catch (e: Exception) {
                    callback.setException(e)
                }
            }
            1 -> {
                val rawMap = payload as Map<String, Any>
                val callback = argument as ResultCallback
                (target as MessagingHolder).javaClass
                try {
                    val firebaseInstance = FirebaseMessaging.getInstance()
                    // A missing "enabled" key makes requireNonNull throw, which ends in
                    // setException. Auto-init is set first and then read back, so the result
                    // carries the value the messaging instance reports afterwards.
                    val enabled = rawMap["enabled"]
                    Objects.requireNonNull(enabled)
                    firebaseInstance.setAutoInitEnabled(enabled as Boolean)
                    val constants = ResultMap(0)
                    val isAutoInit = firebaseInstance.isAutoInitEnabled()
                    constants.put("isAutoInitEnabled", isAutoInit)
                    callback.setResult(constants)
                } catch (e: Exception) {
                    callback.setException(e)
                }
            }

            // Kinds 2 to 5 forward a WebView callback to the client's api and pass the client
            // itself. WebClientA branches pass WebResult(1), and WebClientB branches pass
            // WebResult(2).
            2 -> (target as WebClientA).api.onClientCertRequest(target as WebClientA,  payload as WebView, argument as ClientCertRequest, WebResult(1))
            3 -> (target as WebClientA).api.onResourceRequest(target as WebClientA,  payload as WebView, argument as WebResourceRequest, WebResult(1))
            4 -> (target as WebClientB).api.onClientCertRequest(target as WebClientB, payload as WebView, argument as ClientCertRequest, WebResult(2))
            5 -> (target as WebClientB).api.onResourceRequest(target as WebClientB, payload as WebView, argument as WebResourceRequest, WebResult(2))

            6 -> {
                val presenterBridge = target as PresenterBridge
                val resultList = (payload as Loader).load()
                val collector = presenterBridge.collector
                val player = collector.player
                val queueTracker = collector.queueTracker
                // Replaces the tracked queue with a frozen copy of the loaded list. With a
                // non-empty list, the first element becomes the playing item and argument becomes
                // the reading item. An empty list leaves both unchanged.
                queueTracker.queue = FrozenList.copyOf(resultList)
                if (!resultList.isEmpty()) {
                    queueTracker.playingItem = resultList.get(0) as Item?
                    val item = argument as Item
                    queueTracker.readingItem = item
                }
                // currentItem is computed only when none is set, from the player, the new queue,
                // the playing item and the period.
                if ((queueTracker.currentItem as Item?) == null) {
                    queueTracker.currentItem = MediaQueue.findCurrentItem(player, queueTracker.queue as FrozenList?, queueTracker.playingItem as Item?, queueTracker.period as ResourceKey?)
                }
                // Runs last so the tracker is updated against the player's timeline after the
                // queue fields change.
                queueTracker.update((player as PlayerCore).timeline())
            }
            7 -> {
                val collector = ((target as ActivityRef).activity as HostActivity).collector
                // The payload Pair carries the error's Int and Item, and argument may be a null
                // Exception.
                val pair = payload as Pair<*, *>
                collector.reportError(pair.first as Int, pair.second as Item?, argument as Exception?)
            }

            8 -> {
                val screen = target as Screen
                val player = screen.owner.player
                val collector = player.collector
                val eventTime = collector.eventTime()
                // Takes a fresh event time and sends an EventTask under code 1009 with task kind
                // 3.
                collector.send(eventTime, 1009, EventTask(eventTime, payload as Payload?, argument as Response?, 3))
            }

            9 -> {
                val entry = target as events.Entry
                (payload as events.Listener).reportError(entry.index, entry.item, argument as Exception?)
            }


            // A null result handler makes this call fire-and-forget.
            10 -> (target as Bridge).methodChannel.invokeMethod(payload as String, argument, null)

            // Holder.active picks which Runnable runs: payload when true, argument otherwise.
            11 -> ((if ((target as Holder).active) payload else argument) as Runnable).run()

            12 -> (target as Mapper).handle(payload as ui.Entry?, argument as Map.Entry<*, *>?)

            13 -> {
                // Kind 13 renames the session and stores the handler's snapshot under the
                // handler's id when a snapshot exists, marking the controller dirty. It then
                // refreshes the controller in either case.
                val session = (target as Wrapper).owner.state as Session
                session.name = payload as String?
                val handler = argument as MessageHandler
                val snapshot = handler.snapshot()
                val controller = session.controller
                if (snapshot != null) {
                    val store = controller.store
                    val id = handler.id()
                    val listeners = store.listeners
                    listeners.byId.put(id, snapshot)
                    controller.dirty = true
                }
                controller.refresh()
            }

            14 -> {
                (payload as Dispatcher).dispatch(
                    (target as Pending).index,
                    (target as Pending).item as Item?, argument as result.Result?
                )
            }

            15 -> {
                val vg    = target  as ViewGroup
                val host  = argument as androidx.fragment.app.f_2
                vg.endViewTransition(payload as View?)
                host.b.javaClass
                throw NullPointerException()
            }

            16 -> {
                val screen = target as Screen
                val player = screen.owner.player
                // Unlike kind 8, this branch first stores the payload as the player's current
                // payload and then sends code 1017 with task kind 1.
                val current = payload as Payload?
                player.currentPayload = current
                val collector = player.collector
                val eventTime = collector.eventTime()
                collector.send(
                    eventTime,
                    1017,
                    EventTask(eventTime, current, argument as Response?, 1)
                )
            }

            // Kinds 17 to 19 pass the three slots straight to static methods on the target's own
            // class.
            17 -> AFb1rSDK.e(target as AFb1rSDK, payload as Context?, argument as Intent?)
            18 -> AFd1fSDK.b(target as AFd1fSDK, payload as Throwable?, argument as String?)
            19 -> AFj1sSDK.b(target as AFj1sSDK, payload as AFi1eSDK?, argument as Runnable?)
            20 -> {
                val intent = payload as Intent?
                val callback = argument as ResultCallback
                val service = target as com.google.firebase.messaging.EnhancedIntentService
                try {
                    // The finally block completes the callback with null even when handleIntent
                    // throws. That exception still propagates out of run().
                    service.handleIntent(intent)
                } finally {
                    callback.setResult(null)
                }
            }

            21 -> {
                // Key codes come from the payload and the timestamp from the KeyEvent in argument.
                // The leading false is the same for every kind-21 dispatch.
                val messageData = payload as KeyEventData
                (target as KeyHandler).sendKey(false, messageData.physicalKey, messageData.logicalKey, (argument as KeyEvent).getEventTime())
            }

            22 -> {
                val emojiLoader = target as EmojiLoader
                val initCallback = payload as InitCallback
                val threadPoolExecutor = argument as ThreadPoolExecutor
                try {
                    val config = EmojiFontProvider.create(emojiLoader.context)
                    // A device without the provider fails here. Like any Throwable in this block,
                    // it leads to onFailed and then an executor shutdown.
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val fontLoader = config.loader as FontLoader
                    // The executor is assigned under the loader's lock, before load() is called.
                    synchronized(fontLoader.lock) {
                        fontLoader.executor = threadPoolExecutor
                    }
                    config.loader.load(LoadCallback(initCallback, threadPoolExecutor))
                } catch (e: Throwable) {
                    initCallback.onFailed(e)
                    // The executor is shut down only on failure. On success it stays with the
                    // loader and the LoadCallback.
                    threadPoolExecutor.shutdown()
                }
            }

            23 -> onExecuted()

            else -> {
                // Any kind without its own branch, including negative values, forwards the session
                // and surface to CaptureCompat.
                CaptureCompat.onSurfacePrepared((target as SessionWrapper).callback, payload as CameraCaptureSession?, argument as Surface?)
            }
        }
    }
}
