/*
 * Android bound service that keeps up to two Socket.IO connections, a live-score feed filtered by
 * game category and a per-schedule chat and scoreboard room, and republishes each incoming event
 * as a string on a public PublishSubject. Clients bind, get the service through SocketBinder,
 * subscribe to the subjects, then drive the connect, emit and disconnect methods. setBaseUrl must
 * be called before either connect method, because the URL is built from baseUrl at connect time.
 * Disconnects from either socket also go to the shared socketDisconnect subject. Both sockets are
 * closed in onDestroy.
 */
package com.taldelin.scoreapp.view.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.taldelin.scoreapp.utils.LogUtil
import io.reactivex.subjects.PublishSubject
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.socket.engineio.client.transports.Polling
import io.socket.engineio.client.transports.WebSocket
import org.json.JSONArray
import org.json.JSONObject

class SocketService : Service() {

    /**
     * Created in onCreate rather than at declaration; onBind returns it, which is safe because
     * onCreate runs before any bind.
     */
    private lateinit var binder: SocketBinder
    /**
     * Live-score socket; null whenever no feed is open, which getSocketType and the connect and
     * disconnect methods rely on.
     */
    private var tvSocket: Socket? = null
    private var chatSocket: Socket? = null
    /**
     * Sent as game_category on the live-score URL; changeRoom replaces it and reconnects.
     */
    private var roomId = "dota2"
    /**
     * Shared by both connections: whichever connect method ran last stores it, and changeRoom
     * reuses it.
     */
    private var token = ""
    private var baseUrl = ""

    /**
     * These are PublishSubjects, so they do not replay: a subscriber added after an event was
     * emitted never sees that event. onNext is called from the socket client's listener callbacks,
     * not from the main thread.
     */
    val scheduleInfo: PublishSubject<String> = PublishSubject.create()
    val scheduleAdd: PublishSubject<String> = PublishSubject.create()
    val scheduleRemove: PublishSubject<String> = PublishSubject.create()
    val firstBlood: PublishSubject<String> = PublishSubject.create()
    val tenKills: PublishSubject<String> = PublishSubject.create()
    val fiveKills: PublishSubject<String> = PublishSubject.create()
    val winner: PublishSubject<String> = PublishSubject.create()
    val chatMessage: PublishSubject<String> = PublishSubject.create()
    val chatViews: PublishSubject<String> = PublishSubject.create()
    val chatErr: PublishSubject<String> = PublishSubject.create()
    val schedule: PublishSubject<String> = PublishSubject.create()
    val scoreboard: PublishSubject<String> = PublishSubject.create()
    val log: PublishSubject<String> = PublishSubject.create()
    val matchInfo: PublishSubject<String> = PublishSubject.create()
    val chatServerState: PublishSubject<String> = PublishSubject.create()
    val socketDisconnect: PublishSubject<Boolean> = PublishSubject.create()

    override fun onBind(intent: Intent?): IBinder {
        LogUtil.info("SocketService绑定成功！")
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        binder = SocketBinder()
    }

    override fun onDestroy() {
        disconnectTv()
        disconnectChat()
        super.onDestroy()
    }

    inner class SocketBinder : Binder() {
        fun getService() = this@SocketService
    }

    fun connectToTv(token: String) {
        // Closing the old socket first keeps a second live-score socket from being left open and
        // still emitting into the same subjects.
        disconnectTv()

        this.token = token
        val url = "/socket/app_score?token=$token&game_category=$roomId"

        val options = IO.Options().apply {
            // base URLs containing "119" fall back to long polling
            transports = Array(1) { if (!baseUrl.contains("119")) WebSocket.NAME else Polling.NAME }
            // Equal minimum and maximum delay mean every retry waits a flat 5 s with no backoff,
            // and Int.MAX_VALUE attempts keep retrying with no practical limit.
            reconnectionDelay = 5000L
            reconnectionDelayMax = 5000L
            reconnectionAttempts = Int.MAX_VALUE
        }

        tvSocket =
                IO.socket("$baseUrl$url", options).also {
                    it.on("connect") {
                        LogUtil.info("直播服务器连接成功！")
                    }
                    it.on("schedule_change") { args ->
                        if (args.isNotEmpty() && args[0] is JSONObject) {
                            scheduleInfo.onNext(args[0].toString())
                        }
                    }
                    it.on("schedule_add") { args ->
                        if (args.isNotEmpty() && args[0] is JSONObject) {
                            scheduleAdd.onNext(args[0].toString())
                        }
                    }
                    it.on("schedule_remove") { args ->
                        if (args.isNotEmpty() && args[0] is JSONObject) {
                            scheduleRemove.onNext(args[0].toString())
                        }
                    }
                    it.on("schedule_first_blood") { args ->
                        if (args.isNotEmpty() && args[0] is JSONObject) {
                            firstBlood.onNext(args[0].toString())
                        }
                    }
                    it.on("schedule_ten_kills") { args ->
                        if (args.isNotEmpty() && args[0] is JSONObject) {
                            tenKills.onNext(args[0].toString())
                        }
                    }
                    it.on("schedule_five_kills") { args ->
                        if (args.isNotEmpty() && args[0] is JSONObject) {
                            fiveKills.onNext(args[0].toString())
                        }
                    }
                    it.on("schedule_win_side") { args ->
                        if (args.isNotEmpty() && args[0] is JSONObject) {
                            winner.onNext(args[0].toString())
                        }
                    }
                    it.on("disconnect") {
                        LogUtil.warn("直播服务器断开连接！")
                        // This is the same subject the chat socket's disconnect emits to, so
                        // subscribers cannot tell which connection dropped from this value alone.
                        socketDisconnect.onNext(true)
                    }
                    it.on("error") { }
                    // Listeners are registered before connect, so the first connect event is not
                    // missed.
                    it.connect()
                }
    }

    /**
     * Reconnects with the stored token. If no connect method has run yet, that token is still
     * empty.
     */
    fun changeRoom(room: String) {
        roomId = room
        connectToTv(token)
    }

    /**
     * Replaces any existing chat connection. The schedule id picks the room, and needCsBoard
     * decides whether a scoreboard request is sent on connect.
     */
    fun connectToChat(id: String, token: String, needCsBoard: Boolean) {
        disconnectChat()

        this.token = token
        val url = "/socket/scoreboard?token=$token&schedule_id=$id"

        val options = IO.Options().apply {
            // base URLs containing "119" fall back to long polling
            transports = Array(1) { if (!baseUrl.contains("119")) WebSocket.NAME else Polling.NAME }
            reconnectionDelay = 5000L
            reconnectionDelayMax = 5000L
            reconnectionAttempts = Int.MAX_VALUE
        }

        chatSocket =
                IO.socket("$baseUrl$url", options).also {
                    it.on("connect", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            LogUtil.info("聊天服务器连接成功！")
                            chatServerState.onNext("connect")
                            // This runs on every connect event, including automatic reconnects, so
                            // the scoreboard is requested again after each reconnect.
                            if (needCsBoard) chatSocket?.emit("scoreboard")
                        }
                    })
                    it.on("message", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            // Unlike the schedule handlers, the message handler accepts any
                            // payload type and forwards its toString form.
                            if (args.isNotEmpty()) {
                                LogUtil.info(args[0].toString())
                                chatMessage.onNext(args[0].toString())
                            }
                        }
                    })
                    it.on("views") { }
                    it.on("err", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            // Only string error payloads are forwarded.
                            if (args.isNotEmpty() && args[0] is String) {
                                chatErr.onNext(args[0].toString())
                            }
                        }
                    })
                    it.on("schedule", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            LogUtil.info("schedule======>" + args)
                            if (args.isNotEmpty()) {
                                schedule.onNext((args[0] as JSONObject).toString())
                            }
                        }
                    })
                    it.on("scoreboard", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            // A null first argument is skipped. A non-null one is cast to
                            // JSONObject for scoreboard events and to JSONArray for log events.
                            if (args.isNotEmpty()) args[0]?.let { dt ->
                                scoreboard.onNext((dt as JSONObject).toString())
                            }
                        }
                    })
                    it.on("log", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            if (args.isNotEmpty()) args[0]?.let { dt ->
                                log.onNext((dt as JSONArray).toString())
                            }
                        }
                    })
                    it.on("forbidden", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            if (args.isNotEmpty()) {
                                // Forbidden payloads share chatServerState with the literal states
                                // "connect", "disconnect", "reconnecting" and "connecting", so
                                // subscribers must tell them apart by value.
                                chatServerState.onNext(args[0].toString())
                            }
                        }
                    })
                    it.on("match", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            if (args.isNotEmpty() && (args[0] is JSONObject)) {
                                matchInfo.onNext(args[0].toString())
                            }
                        }
                    })

                    it.on("disconnect", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            LogUtil.warn("聊天服务器断开连接！")
                            chatServerState.onNext("disconnect")
                            // Besides the chat-specific "disconnect" state, the drop is also
                            // reported on the shared socketDisconnect subject.
                            socketDisconnect.onNext(true)
                        }
                    })
                    it.on("error") { }
                    it.on("reconnecting", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            LogUtil.warn("聊天服务器重连中。。。")
                            chatServerState.onNext("reconnecting")
                        }
                    })
                    it.on("connecting", object : Emitter.Listener {
                        override fun call(vararg args: Any?) {
                            LogUtil.warn("聊天服务器连接中。。。")
                            chatServerState.onNext("connecting")
                        }
                    })

                    it.connect()
                }
    }

    fun disconnectChat() {
        chatSocket?.disconnect()
        // Setting the field to null makes sendChatMsg and bannedUser silent no-ops and lets
        // getSocketType fall through to the next case.
        chatSocket = null
    }

    fun disconnectTv() {
        tvSocket?.disconnect()
        tvSocket = null
    }

    /**
     * The payload is {"message": msg}, emitted as send_message. Nothing is sent when no chat
     * socket exists.
     */
    fun sendChatMsg(msg: String) {
        val data = JSONObject()
        data.put("message", msg)
        chatSocket?.emit("send_message", data)
    }

    /**
     * Emits forbidden_user with, for example, {"minutes":10,"user_id":"42"}. Nothing is sent
     * without a chat socket.
     */
    fun bannedUser(id: String, minutes: Int) {
        val data = JSONObject()
        data.put("minutes", minutes)
        data.put("user_id", id)
        chatSocket?.emit("forbidden_user", data)
    }

    /**
     * Builds a JSON string by hand. The live-score socket takes precedence when both exist, so an
     * open chat is then not reported. Example: an open, connected feed on dota2 gives
     * {"type":"tv","connect":true,"roomId":"dota2"}. The connect value reflects the live
     * connection state, not just whether the object exists.
     */
    fun getSocketType(): String {
        return if (tvSocket != null) """{"type":"tv","connect":${tvSocket!!.connected()},"roomId":"$roomId"}"""
        else if (chatSocket != null) """{"type":"chat","connect":${chatSocket!!.connected()}}"""
        else """{"type":"none","connect":false}"""
    }

    /**
     * Only affects connections opened afterwards, because an open socket keeps the URL it was
     * created with.
     */
    fun setBaseUrl(url: String) {
        baseUrl = url
    }
}
