/*
 * Bundles many unrelated small jobs into one Runnable: the constructor stores two untyped operands
 * and a kind number, and run() dispatches on kind, casting first and second to the types that
 * branch expects. Callers must pair each kind with operands of the matching types, or the cast
 * throws ClassCastException when the task runs, not when it is built. Most branches forward to one
 * call on the cast objects. The larger ones complete futures under locks, merge a playback update
 * into a player's state, attach preview surfaces to a renderer, and parse RTSP messages from a
 * server, answering server-sent requests with a 405 response. The private helpers hold the bodies
 * of kinds 4, 11, 17 and 28.
 */
package app.task

import app.analytics.EventCallback
import app.audio.AudioEvents
import app.audio.Event
import app.audio.EventRunnable
import app.audio.Host
import app.base.Clock
import app.base.Guard
import app.base.Platform
import app.callbacks.SurfaceCallback
import app.camera.CaptureSignal
import app.camera.Releasable
import app.camera.RequestedSurface
import app.camera.SurfaceEvent
import app.camera.SurfaceHandler
import app.common.BasicChannel
import app.common.Box
import app.common.Session
import app.common.Tuple
import app.completion.ResultFuture
import app.concurrent.InnerFuture
import app.connection.Connection
import app.core.EventConsumer
import app.drm.Registration
import app.events.ChannelEvent
import app.failure.Failure
import app.futures.Cancelled
import app.futures.SettableResult
import app.hls.PlaylistSource
import app.hls.Request
import app.hls.StreamLoader
import app.inject.LazyProvider
import app.inject.OnceProvider
import app.lists.ArrayFrozenList
import app.lists.FrozenList
import app.lists.FrozenListBuilder
import app.media.MalformedDataException
import app.media.MediaTimeline
import app.media.TrackFormat
import app.messaging.ChannelMessenger
import app.model.Entry
import app.player.CompositeTimeline
import app.player.PeriodHolder
import app.player.PlaybackState
import app.player.PlaybackUpdate
import app.player.PlaybackWorker
import app.player.PlayerController
import app.player.PlayerFailure
import app.player.QueuedMessage
import app.playlist.Tracker
import app.preview.EglManager
import app.preview.FrameListener
import app.preview.PreviewProcessor
import app.preview.SurfaceSession
import app.profile.AsyncHandlers
import app.profile.ProfileRunnable
import app.provider.Supplier
import app.realtime.MethodNotifier
import app.rtsp.Headers
import app.rtsp.Range
import app.rtsp.RtpInfo
import app.rtsp.RtspMessages
import app.rtsp.RtspRequest
import app.rtsp.SdpParser
import app.rtsp.SocketWriter
import app.rtsp.StreamClient
import app.rtsp.UnsupportedTransportException
import app.signal.ValueListener
import app.socket.Frame
import app.socket.Socket
import app.subscription.Subscription
import app.text.LineJoiner
import app.webview.ReplyAdapter
import app.webview.ReplyCallback
import app.webview.WebViewChannel
import app.websocket.WebSocket
import app.work.StoppedException

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface

import androidx.camera.core.impl.N_2
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.work.impl.workers.ConstraintTrackingWorker

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.measurement.F1_2

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.util.Arrays
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * first and second are the operands and kind picks the branch in run(); all three are read-only
 * properties, so one instance runs the same job each time it is posted.
 */
class TaskRunnable(val first: Any?, val second: Any?, val kind: Int) : Runnable {

    /**
     * Builds a kind-26 task, so running it writes data to the writer's output stream.
     */
    constructor(writer: SocketWriter, data: ByteArray, lines: ArrayFrozenList) : this(writer, data, 26)

    /**
     * Runs as kind 4; first must be a ConstraintTrackingWorker and second the InnerFuture that the
     * worker's future takes when its constraints are met.
     */
    private fun resolveInnerFuture() {
        val worker = this.first as ConstraintTrackingWorker
        val next = this.second as InnerFuture
        // The check and the completion run under the worker's lock. When its constraints are unmet,
        // the worker's future fails with StoppedException instead of taking the inner future.
        synchronized(worker.lock) {
            if (worker.areConstraintsUnmet) {
                worker.future.setException(StoppedException())
            } else {
                worker.future.set(next)
            }
        }
    }

    /**
     * Runs as kind 11: hands a queued message's type and payload to its target, then marks the
     * message processed.
     */
    private fun deliverMessage() {
        val message = this.second as QueuedMessage
        (this.first as PlaybackWorker).javaClass
        try {
            synchronized(message) {}
            try {
                message.target.handleMessage(message.type, message.payload)
            } finally {
                // In finally, so a handler that throws still leaves the message flagged as
                // processed.
                message.markProcessed(true)
            }
        } catch (failure: PlayerFailure) {
            // The failure is logged, then rethrown wrapped in RuntimeException so it propagates
            // out of run() to whatever thread executes this task.
            Guard.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", failure)
            throw RuntimeException(failure)
        }
    }

    /**
     * Runs as kind 17: gives the session the owner's executor and a new callback, registers the
     * session's surface with the owner's renderer, and records it in owner.outputs.
     */
    private fun attachSurface() {
        val owner = this.first as PreviewProcessor
        val holder = this.second as SurfaceSession
        val executor = owner.executor
        val callback = SurfaceCallback(owner, holder, 1)
        // Executor and callback are set together under the session lock, and the invalidated flag
        // is read in that same block; when it was set, refresh() runs after the lock is released.
        synchronized(holder.lock) {
            holder.executor = executor
            holder.callback = callback
            holder.invalidated
        }.let {
            if (it) holder.refresh()
        }
        val surface = holder.surface
        val renderer = owner.renderer

        // The renderer is activated and validated before its surface map is read or changed.
        renderer.activate(true)
        renderer.validate()
        val surfaces = renderer.surfaces
        // A surface already present keeps its existing value; a new one gets
        // EglManager.PLACEHOLDER, so attaching the same surface twice does not replace its entry.
        if (!surfaces.containsKey(surface)) {
            surfaces.put(surface, EglManager.PLACEHOLDER)
        }

        // Recorded only after the renderer registration, keyed by the session.
        owner.outputs.put(holder, surface)
    }

    /**
     * Runs as kind 28: stores the supplier as the holder's provider and passes it to the handler
     * that was waiting. A later sequential call fails, because provider is no longer NOT_PROVIDED.
     */
    private fun provideOnce() {
        val holder = this.first as OnceProvider
        val value = this.second as Supplier<*>
        if (holder.provider !== OnceProvider.NOT_PROVIDED) {
            throw IllegalStateException("provide() can be called only once.")
        }
        // Reading and clearing handler and setting provider happen in one block synchronized on
        // the holder, so other code locking the holder sees either both old values or both new
        // ones.
        val callback = synchronized(holder) {
            val pending = holder.handler
            holder.handler = null
            holder.provider = value
            pending
        }
        // The handler receives the provider; this throws NullPointerException when none was pending.
        callback!!(value)
    }

    /**
     * Dispatches on kind; each branch casts first and second itself, and any kind not listed,
     * including negative ones, falls to the LazyProvider branch at the end.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Computes the result only when the task holder's state isn't Cancelled; otherwise
                // the future is cancelled with cancel(true) and compute() never runs.
                val task = first as PendingTask
                val future = second as SettableResult
                if (task.holder.state !is Cancelled) {
                    future.set(task.computer.compute())
                } else {
                    future.cancel(true)
                }
            }
            1 -> {
                // Opens the connection named by path only to close it. An IllegalStateException
                // from close is swallowed, so the future still succeeds, while any other exception
                // from forName or close fails the future.
                val path = this.first as String
                val future = this.second as ResultFuture
                try {
                    val connection = Connection.forName(path)
                    try {
                        connection.close()
                    } catch (e: IllegalStateException) {
                        // ignored
                    }
                    future.success(null)
                } catch (failure: Exception) {
                    future.failure(failure)
                }
            }
            // The intent and latch are passed unchanged to the background executor, which runs the
            // Dart callback for that intent.
            2 -> FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(
                this.first as Intent,
                this.second as CountDownLatch
            )
            3 -> {
                // Reads the clock once, at the moment the task runs, and hands that value to the
                // listener.
                val value = (this.first as Clock).read()
                (this.second as ValueListener).onValue(value)
            }
            4 -> resolveInnerFuture()
            5 -> {
                // Passes the first operand to d on the second; kind 7 has the same shape.
                val event = this.first as F1_2
                (this.second as N_2).d(event)
            }
            6 -> {
                (this.first as Releasable).release()
                val other = this.second as Releasable?
                if (other != null) other.release()
            }
            7 -> {
                val signal = this.first as CaptureSignal
                (this.second as N_2).d(signal)
            }
            // Forwards the requested surface to the handler.
            8 -> (this.first as SurfaceHandler).handle(this.second as RequestedSurface)
            9 -> {
                // Sends the JavaScript channel and the message as a two-element list over a basic
                // message channel built from the registrar's messenger and codec; the reply goes
                // through ReplyAdapter to a newly created ReplyCallback.
                val replyCallback = ReplyCallback(29)
                val channel = this.first as WebViewChannel
                val api = channel.api
                val message = this.second as String
                val registrar = api.registrar
                val codec = registrar.codec()
                val binaryMessenger = registrar.binaryMessenger as ChannelMessenger
                val basic = BasicChannel(
                    binaryMessenger,
                    "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                    codec,
                    null
                )
                basic.send(listOf(channel, message), ReplyAdapter(11, replyCallback))
            }
            10 -> {
                // Merges a playback update into the player. pendingOperations drops by the
                // update's acknowledged count and the new state is applied only once it reaches
                // zero; for example 3 pending minus 2 acks leaves 1, so only the counters and
                // discontinuity fields change this time.
                var positionChanged = true
                val player = this.first as PlayerController
                val info = this.second as PlaybackUpdate
                player.pendingOperations -= info.operationAcks
                val remaining = player.pendingOperations
                // A discontinuity is remembered across updates: its reason is stored in
                // pendingPositionUs and the flag stays set until an update that leaves no pending
                // operations clears it.
                if (info.hasDiscontinuity) {
                    player.pendingPositionUs = info.discontinuityReason
                    player.hasPendingPositionChange = true
                }
                if (remaining == 0) {
                    val timeline = (info.state as PlaybackState).timeline
                    // Going from a non-empty to an empty timeline resets the masking window index
                    // to -1 and its position to 0.
                    if (!player.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        player.maskingWindowIndex = -1
                        player.maskingWindowPositionMs = 0L
                    }
                    // A non-empty timeline must be a CompositeTimeline with exactly one child per
                    // period holder; checkArgument fails on a count mismatch, and each holder gets
                    // the child at its own index.
                    if (!timeline.isEmpty()) {
                        val timelines = Arrays.asList(*(timeline as CompositeTimeline).timelines)
                        Guard.checkArgument(timelines.size == player.periodHolders.size)
                        for (j in 0 until timelines.size) {
                            val holder = player.periodHolders[j] as PeriodHolder
                            holder.timeline = timelines[j] as MediaTimeline
                        }
                    }
                    val positionUs: Long
                    // positionChanged stays true only when a position change was pending and the
                    // new state differs from the current playback info in period id or start
                    // position.
                    if (player.hasPendingPositionChange) {
                        val state = info.state as PlaybackState
                        if (state.periodId.equals(player.playbackInfo.periodId) &&
                            state.startPositionUs == player.playbackInfo.positionUs
                        ) {
                            positionChanged = false
                        }
                        if (positionChanged) {
                            // For non-ad periods in a non-empty timeline the start position is
                            // shifted by the period's offsetUs, looked up by uid into the reused
                            // player.period; start 2000000 with offset 500000 gives 2500000. Ad
                            // periods and empty timelines keep startPositionUs as is.
                            if (!timeline.isEmpty() && !state.periodId.isAd()) {
                                val startUs = state.startPositionUs
                                val periodUid = state.periodId.periodUid
                                val period = player.period
                                timeline.getPeriodByUid(periodUid, period)
                                positionUs = startUs + period.offsetUs
                            } else {
                                positionUs = state.startPositionUs
                            }
                        } else {
                            positionUs = -9223372036854775807L
                        }
                    } else {
                        positionUs = -9223372036854775807L
                        positionChanged = false
                    }
                    // The pending flag is cleared before updatePlaybackInfo, so the next update
                    // starts without it; the stored pendingPositionUs is passed unchanged.
                    player.hasPendingPositionChange = false
                    player.updatePlaybackInfo(
                        info.state as PlaybackState,
                        1,
                        positionChanged,
                        player.pendingPositionUs,
                        positionUs,
                        -1,
                        false
                    )
                }
            }
            11 -> deliverMessage()
            12 -> {
                val receiver = this.first as AudioEvents
                // Takes an event time from the player's analytics and sends event 1012 carrying
                // that time and the string operand in an EventCallback.
                val analytics = receiver.listener.player.analytics
                val eventTime = analytics.eventTime()
                val second = this.second as String
                analytics.send(eventTime, 1012, EventCallback(eventTime, second, 29))
            }
            13 -> {
                // Unwraps the host from the box and posts the event to its audio handler; with no
                // handler the event is dropped.
                val host = (this.first as Box).value as Host
                val events = host.audioEvents
                val handler = events.handler
                if (handler != null) {
                    val event = this.second as Event
                    handler.post(EventRunnable(events, event, 1))
                }
            }
            14 -> {
                // Acquires a session for the track format only while the manager's prepare count
                // is nonzero and the registration is not released; only then is the registration
                // added to the manager's list.
                val reg = this.first as Registration
                val manager = reg.manager
                if (manager.prepareCount != 0 && !reg.released) {
                    val looper = manager.playbackLooper
                    reg.session = manager.acquire(looper, reg.eventDispatcher, this.second as TrackFormat, false)
                    manager.registrations.add(reg)
                }
            }
            15 -> {
                // Looks up the tracker for the request's playlist URI in the playlist tracker's
                // bundles and cancels its load; a missing entry makes the cast to Tracker throw.
                val owner = (this.first as StreamLoader).owner
                val request = (this.second as Request).playlistUri
                ((owner.target as PlaylistSource).playlistTracker.bundles.get(request) as Tracker).cancelLoad(true)
            }
            16 -> {
                // The pending flag is cleared first, then the given URI is loaded.
                val tracker = this.first as Tracker
                tracker.loadPending = false
                tracker.load(this.second as Uri)
            }
            17 -> attachSurface()
            18 -> {
                // Creates an input surface: inputCount rises by one, the renderer is activated and
                // validated, and a SurfaceTexture on the renderer's texture id is sized to the
                // request's width and height.
                val previewOwner = this.first as PreviewProcessor
                previewOwner.inputCount++
                val displayRenderer = previewOwner.renderer
                displayRenderer.activate(true)
                displayRenderer.validate()

                val ownerTextureId = displayRenderer.textureId
                val surfaceTexture = SurfaceTexture(ownerTextureId)
                val request = this.second as RequestedSurface
                surfaceTexture.setDefaultBufferSize(request.size.width, request.size.height)
                val surface = Surface(surfaceTexture)

                val frameListener = FrameListener(previewOwner, surfaceTexture, surface)
                // The surface is supplied with the owner's executor and a FrameListener holding
                // the texture and surface; the texture's frame-available listener is set
                // afterwards, to the owner on the owner's handler.
                request.supply(surface, previewOwner.executor, frameListener)

                surfaceTexture.setOnFrameAvailableListener(previewOwner, previewOwner.handler)
            }
            19 -> {
                // Reads the consumer from the atomic reference when the task runs, so a consumer
                // swapped in after posting is the one that receives the event.
                val consumer = this.first as SurfaceSession
                ((this.second as AtomicReference<*>).get() as EventConsumer)
                    .accept(SurfaceEvent(consumer))
            }
            20 -> {
                // Forwards a channel event as a four-entry map of channel name, event name, user
                // id and data under the method name onEvent.
                val notifier = first as MethodNotifier
                val event = second as ChannelEvent
                val channelName = Pair("channelName", event.channelName())
                val eventName = Pair("eventName", event.eventName())
                val userId = Pair("userId", event.userId())
                val data = Pair("data", event.data())
                notifier.send(mapOf(channelName, eventName, userId, data), "onEvent")
            }
            21 -> {
                // Reports an exception as onSubscriptionError with its message, which may be null,
                // and its toString form.
                val sink = (first as Subscription).sink
                val failure = second as Exception
                val message = failure.message
                val errorMsg = Pair("message", message)
                val errorDetail = Pair("error", failure.toString())
                sink.send(mapOf(errorMsg, errorDetail), "onSubscriptionError")
            }
            22 -> {
                (this.first as ProfileInstallerInitializer).javaClass
                // Schedules the profile task on the main looper; from API 28 (P) the handler comes
                // from AsyncHandlers.create, otherwise it is a plain Handler.
                val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AsyncHandlers.create(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // Math.max(1000, 1) is 1000, so nextInt returns 0 to 999 and the delay falls
                // between 5000 and 5999 ms.
                val delay = (5000 + Random().nextInt(Math.max(1000, 1))).toLong()
                handler.postDelayed(ProfileRunnable(this.second as Context, 0), delay)
            }
            // Sends the frame on the socket.
            23 -> (this.first as Socket).send(this.second as Frame)
            // Fails the WebSocket with a fixed message, null as the middle argument, and the
            // exception as cause.
            24 -> (this.first as WebSocket)
                .fail("An exception was thrown by the websocket", null, this.second as Exception)
            25 -> {
                val lines = this.second as FrozenList
                val session = this.first as Session
                val client = session.client as StreamClient
                StreamClient.logMessage(client, lines)
                if (RtspMessages.STATUS_LINE.matcher(lines[0] as CharSequence).matches()) {
                    // A response to one of the client's own requests.
                    val matcher = RtspMessages.STATUS_LINE.matcher(lines[0] as CharSequence)
                    Guard.checkState(matcher.matches())
                    // The status code comes from group 1 of the status line; the blank line must
                    // come after index 0 or checkState fails.
                    val group = matcher.group(1)
                    group.javaClass
                    val statusCode = java.lang.Integer.parseInt(group)
                    val blank = lines.indexOf("")
                    Guard.checkState(blank > 0)
                    val headerLines = lines.subList(1, blank)
                    val headerBuilder = Box(20)
                    headerBuilder.addLines(headerLines)
                    val headers = Headers(headerBuilder)
                    val separator = RtspMessages.LINE_SEPARATOR
                    val text = LineJoiner(separator).join(lines.subList(blank + 1, lines.size))
                    val body = Entry(statusCode, headers, text)
                    val responseHeaders = body.payload as Headers
                    // The response's CSeq must be present and numeric; it selects the pending
                    // request, and a response with no matching request is ignored. The entry is
                    // removed before the code is examined, so a repeated response finds nothing.
                    val cseq = responseHeaders.value("CSeq")
                    Guard.checkNotNull(cseq)
                    val seq = java.lang.Integer.parseInt(cseq)
                    val pending = StreamClient.pendingRequests(client).get(seq) as RtspRequest?
                    if (pending != null) {
                        StreamClient.pendingRequests(client).remove(seq)
                        val code = body.number
                        val method = pending.method
                        try {
                            // Non-200 codes: 461 fails with UnsupportedTransportException only for
                            // method code 10 whose request transport lacks TCP, else a plain
                            // Failure; 301 and 302 redirect; 401 may retry with credentials; any
                            // other code fails with the method name and code, such as the name
                            // followed by " 404".
                            if (code != 200) {
                                val failure: Failure
                                if (code != 401) {
                                    if (code == 461) {
                                        val message = RtspMessages.methodName(method) + " " + code
                                        val transport = pending.headers.value("Transport")
                                        Guard.checkNotNull(transport)
                                        StreamClient.fail(
                                            client,
                                            if (method == 10 && !transport.contains("TCP")) {
                                                UnsupportedTransportException(message)
                                            } else {
                                                Failure(message)
                                            }
                                        )
                                        return
                                    }
                                    if (code == 301 || code == 302) {
                                        // A redirect resets state to 0 unless it is -1, splits the
                                        // new location into a URI without user info plus
                                        // credentials taken from that user info, and restarts the
                                        // sender; a missing Location header reports a session
                                        // failure instead.
                                        if (client.state != -1) {
                                            client.state = 0
                                        }
                                        val location = responseHeaders.value("Location")
                                        if (location == null) {
                                            client.listener.onSessionFailure("Redirection without new location.", null)
                                            return
                                        }
                                        val uri = Uri.parse(location)
                                        client.uri = RtspMessages.removeUserInfo(uri)
                                        client.credentials = RtspMessages.parseUserInfo(uri)
                                        StreamClient.sender(client).restart(StreamClient.sessionUri(client), client.sessionId)
                                        return
                                    }
                                    val reason = RtspMessages.methodName(method) + " " + code
                                    failure = Failure(reason)
                                } else {
                                    // One authentication retry is allowed: with credentials and no
                                    // earlier attempt, each WWW-Authenticate header is parsed in
                                    // turn and the loop stops at the first with scheme 2,
                                    // otherwise the last parsed one stays. authAttempted is set
                                    // after the retry, so a second 401 fails.
                                    if (client.credentials != null && !client.authAttempted) {
                                        val authHeaders = responseHeaders.values("WWW-Authenticate")
                                        if (authHeaders.isEmpty()) {
                                            throw MalformedDataException.of("Missing WWW-Authenticate header in a 401 response.", null)
                                        }
                                        for (i in 0 until authHeaders.size) {
                                            client.authInfo = RtspMessages.parseAuthHeader(authHeaders[i] as String)
                                            if (client.authInfo.scheme == 2) {
                                                break
                                            }
                                        }
                                        StreamClient.sender(client).retry()
                                        client.authAttempted = true
                                        return
                                    }
                                    val reason = RtspMessages.methodName(method) + " " + code
                                    failure = Failure(reason)
                                }
                                StreamClient.fail(client, failure)
                                return
                            }
                            // On 200 the method code selects the handler; the listed codes need no
                            // action, and an unknown one throws IllegalStateException, which the
                            // catches below do not handle.
                            when (method) {
                                1, 3, 7, 8, 9, 11, 12 -> {
                                }
                                2 -> {
                                    // Method 2 parses the body as SDP and passes the headers and
                                    // the description to the session.
                                    val description = SdpParser.parse(body.text as String)
                                    session.onDescribe(Tuple(responseHeaders, description, 12))
                                }
                                4 -> {
                                    val methods = RtspMessages.parsePublicHeader(responseHeaders.value("Public"))
                                    session.onOptions(Box(methods))
                                }
                                5 -> session.onPause()
                                6 -> {
                                    // A missing Range header uses Range.DEFAULT; a missing
                                    // RTP-Info header gives an empty list, and a malformed one
                                    // also becomes an empty list instead of failing the response.
                                    val rangeHeader = responseHeaders.value("Range")
                                    val range = if (rangeHeader == null) {
                                        Range.DEFAULT
                                    } else {
                                        Range.parse(rangeHeader)
                                    }
                                    val result = try {
                                        val rtpInfo = responseHeaders.value("RTP-Info")
                                        if (rtpInfo == null) {
                                            FrozenList.empty()
                                        } else {
                                            RtpInfo.parse(StreamClient.sessionUri(client), rtpInfo)
                                        }
                                    } catch (error: MalformedDataException) {
                                        FrozenList.empty()
                                    }
                                    session.onPlay(Tuple(range, result))
                                }
                                10 -> {
                                    // Setup responses need both Session and Transport headers;
                                    // missing either throws MalformedDataException, which the
                                    // outer catch turns into a session failure.
                                    val sessionHeader = responseHeaders.value("Session")
                                    val transport = responseHeaders.value("Transport")
                                    if (sessionHeader == null || transport == null) {
                                        throw MalformedDataException.of("Missing mandatory session or transport header", null)
                                    }
                                    val sessionInfo = RtspMessages.parseSessionHeader(sessionHeader)
                                    session.onSetup(Tagged(sessionInfo, 14))
                                }
                                else -> throw IllegalStateException()
                            }
                        } catch (error: MalformedDataException) {
                            // Malformed data and illegal arguments raised while handling the
                            // response both end the session through StreamClient.fail.
                            StreamClient.fail(client, Failure(error))
                        } catch (error: IllegalArgumentException) {
                            StreamClient.fail(client, Failure(error))
                        }
                    }
                } else {
                    // A request sent by the server; it is answered with 405.
                    val current = lines[0] as CharSequence
                    // The request line must match REQUEST_LINE and a blank line must follow the
                    // headers, or checkState fails; only CSeq from the request headers feeds the
                    // reply.
                    val methodMatcher = RtspMessages.REQUEST_LINE.matcher(current)
                    Guard.checkState(methodMatcher.matches())
                    val method = methodMatcher.group(1)
                    method.javaClass
                    RtspMessages.parseMethod(method)
                    val uri = methodMatcher.group(2)
                    uri.javaClass
                    Uri.parse(uri)
                    val blankLine = lines.indexOf("")
                    Guard.checkState(blankLine > 0)
                    val headerLines = lines.subList(1, blankLine)
                    val headerBuilder = Box(20)
                    headerBuilder.addLines(headerLines)
                    val headers = headerBuilder.build()
                    val separator = RtspMessages.LINE_SEPARATOR
                    LineJoiner(separator).join(lines.subList(blankLine + 1, lines.size))
                    val cseq = headers.value("CSeq")
                    cseq.javaClass
                    // The reply reuses the request's CSeq together with the user agent and session
                    // id of the client held by the channel.
                    val seq = java.lang.Integer.parseInt(cseq)
                    val channel = client.channel
                    val target = channel.payload as StreamClient
                    val userAgent = target.userAgent
                    val sessionId = target.sessionId
                    val replyHeaders = Box(seq, userAgent, sessionId).build()
                    val response = Entry(405, replyHeaders, "")
                    val responseHeaders = response.payload as Headers
                    Guard.checkState(responseHeaders.value("CSeq") != null)
                    val builder = FrozenListBuilder()
                    val statusCode = response.number
                    // The reason phrase comes from a fixed table; 405 maps to "Method Not
                    // Allowed", and a code outside the table throws IllegalArgumentException.
                    val phrase = when (statusCode) {
                        200 -> "OK"
                        301 -> "Move Permanently"
                        302 -> "Move Temporarily"
                        400 -> "Bad Request"
                        401 -> "Unauthorized"
                        404 -> "Not Found"
                        405 -> "Method Not Allowed"
                        454 -> "Session Not Found"
                        455 -> "Method Not Valid In This State"
                        456 -> "Header Field Not Valid"
                        457 -> "Invalid Range"
                        461 -> "Unsupported Transport"
                        500 -> "Internal Server Error"
                        505 -> "RTSP Version Not Supported"
                        else -> throw IllegalArgumentException()
                    }
                    // The start line reads "RTSP/1.0 405 Method Not Allowed", then one "name:
                    // value" line per header value, so a header with two values gives two lines,
                    // then a blank line and the empty body.
                    builder.add(
                        Platform.formatInvariant(
                            "%s %s %s",
                            "RTSP/1.0",
                            statusCode,
                            phrase
                        )
                    )
                    val multiMap = responseHeaders.asMultimap()
                    val iterator = multiMap.keys().frozenIterator()
                    while (iterator.hasNext()) {
                        val name = iterator.next() as String
                        val values = multiMap.valuesFor(name)
                        for (i in 0 until values.size) {
                            builder.add(Platform.formatInvariant("%s: %s", name, values[i]))
                        }
                    }
                    builder.add("")
                    builder.add(response.text as String)
                    val data = builder.build()
                    // The reply is logged and then sent through the writer.
                    StreamClient.logMessage(target, data)
                    target.writer.send(data)
                    // The channel's number is raised to at least seq + 1: a request with CSeq 7
                    // makes it 8 unless it was already higher, and this step never lowers it.
                    channel.number = Math.max(channel.number, seq + 1)
                }
            }
            26 -> {
                // Writes the prepared bytes to the writer's output stream on whichever thread runs
                // this task.
                val output = first as SocketWriter
                val data = second as ByteArray
                // A write failure is reported to the listener unless the socket is already closed.
                try {
                    output.output.write(data)
                } catch (e: Exception) {
                    if (!output.owner.closed) {
                        output.owner.listener.onSessionFailure("Failed to send RTSP message.", e)
                    }
                }
            }
            27 -> {
                // Reports the job as finished with false for the reschedule argument of
                // jobFinished.
                val scheduler = this.first as JobInfoSchedulerService
                val params = this.second as JobParameters
                scheduler.jobFinished(params, false)
            }
            28 -> provideOnce()
            else -> {
                // Adds to a set under the holder's lock: while values is null the supplier itself
                // goes into providers, and once values exists the supplier is called inside the
                // lock and its result is added there instead.
                val holder = this.first as LazyProvider
                val value = this.second as Supplier<*>
                var item: Any? = value
                synchronized(holder) {
                    val destination: MutableSet<Any?>
                    if (holder.values == null) {
                        destination = holder.providers as MutableSet<Any?>
                    } else {
                        destination = holder.values as MutableSet<Any?>
                        item = value.get()
                    }
                    destination.add(item)
                }
            }
        }
    }
}
