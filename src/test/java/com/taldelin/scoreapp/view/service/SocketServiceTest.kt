/*
 * Runs SocketService the way its host would, creating it through Robolectric and reaching it
 * through its binder, against a Node stub server started for each test. A reader thread collects
 * the stub's output lines in a queue, and awaitLine polls that queue for records such as the JOIN
 * and GOT lines. feed writes lines naming a socket path, a room, an event and a payload to the
 * stub's input. Those lines reach the service as socket events and from there reach its subjects.
 */
package com.taldelin.scoreapp.view.service

import android.content.ComponentName
import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** SocketService as its host creates and binds it, against stubs/score-server started for each test. */
@RunWith(RobolectricTestRunner::class)
class SocketServiceTest {
    private lateinit var server: Process
    private val output = ConcurrentLinkedQueue<String>()
    private lateinit var baseUrl: String
    private val controllers = mutableListOf<ServiceController<SocketService>>()

    @Before
    fun startServer() {
        // PORT 0 lets the OS pick a free port, which the stub reports in a LISTENING line.
        // Standard error is merged so its lines land in the same queue.
        server = ProcessBuilder("node", "stubs/score-server/server.js").redirectErrorStream(true)
            .apply { environment()["PORT"] = "0" }.start()
        // The daemon thread keeps draining the output so the stub never blocks on a full pipe, and
        // it does not keep the JVM alive.
        thread(isDaemon = true) { server.inputStream.bufferedReader().forEachLine { output.add(it) } }
        baseUrl = "http://127.0.0.1:" + awaitLine("LISTENING ").substringAfter(' ')
    }

    @After
    fun stopServer() {
        // Services are destroyed first so their sockets close while the stub is still up. Closing
        // its input ends the feed, and a stub still running after 5 s is killed.
        controllers.forEach { it.destroy() }
        server.outputStream.close()
        if (!server.waitFor(5, TimeUnit.SECONDS)) server.destroy()
    }

    /** Creates and binds a service, and gives it from its binder. */
    private fun bound(): SocketService {
        // create() runs onCreate; the service is then reached the way a host reaches it, through
        // the SocketBinder returned by onBind, and pointed at the stub.
        val controller = Robolectric.buildService(SocketService::class.java).create()
        controllers.add(controller)
        val binder = controller.get().onBind(Intent()) as SocketService.SocketBinder
        return binder.getService().apply { setBaseUrl(baseUrl) }
    }

    private fun awaitLine(line: String): String {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            // Matching is by prefix, so "JOIN /socket/app_score" matches "JOIN /socket/app_score
            // dota2 tok". The matched line is removed, so a second wait on the same prefix needs a
            // new line.
            output.firstOrNull { it.startsWith(line) }?.let { output.remove(it); return it }
            Thread.sleep(20)
        }
        fail("the server printed no line starting with $line")
        // fail always throws; this throw only satisfies the String return type.
        throw AssertionError()
    }

    private fun feed(line: String) {
        server.outputStream.write("$line\n".toByteArray())
        server.outputStream.flush()
    }

    private fun awaitType(service: SocketService, type: String) {
        val end = System.currentTimeMillis() + 10000
        // Polls every 20 ms for up to 10 s, then asserts so that a mismatch reports the last type
        // seen.
        while (service.getSocketType() != type && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(type, service.getSocketType())
    }

    @Test
    fun hostBindsTheServiceAndOnDestroyClosesBothSockets() {
        val context = RuntimeEnvironment.getApplication()
        // getServiceInfo throws if SocketService is not declared in the manifest.
        context.packageManager.getServiceInfo(ComponentName(context, SocketService::class.java), 0)
        val service = bound()
        assertEquals(controllers[0].get(), service)

        val dropped = service.socketDisconnect.test()
        service.connectToTv("tok")
        service.connectToChat("7", "tok", false)
        awaitLine("JOIN /socket/app_score")
        awaitLine("JOIN /socket/scoreboard")
        awaitType(service, """{"type":"tv","connect":true,"roomId":"dota2"}""")
        controllers[0].destroy()
        // One disconnect event per socket, from the TV socket and from the chat socket.
        dropped.awaitCount(2)
        assertEquals("""{"type":"none","connect":false}""", service.getSocketType())
    }

    @Test
    fun liveScoreEventsReachTheirSubjectsAndChangeRoomReconnects() {
        val service = bound()
        val info = service.scheduleInfo.test()
        val winner = service.winner.test()
        val added = service.scheduleAdd.test()
        val dropped = service.socketDisconnect.test()
        service.connectToTv("tok")
        awaitLine("JOIN /socket/app_score dota2 tok")
        feed("""/socket/app_score dota2 schedule_change {"id":1,"score":"2:1"}""")
        feed("""/socket/app_score dota2 schedule_win_side {"id":1,"side":"radiant"}""")
        info.awaitCount(1).assertValue("""{"id":1,"score":"2:1"}""")
        winner.awaitCount(1).assertValue("""{"id":1,"side":"radiant"}""")

        service.changeRoom("lol")
        awaitLine("JOIN /socket/app_score lol tok")
        // The dota2 event is fed after the move to lol. awaitCount(2) runs until its timeout, and
        // assertValue then shows that only the lol event arrived.
        feed("""/socket/app_score dota2 schedule_add {"room":"dota2"}""")
        feed("""/socket/app_score lol schedule_add {"room":"lol"}""")
        added.awaitCount(2)
        added.assertValue("""{"room":"lol"}""")
        // The room change dropped the old socket exactly once.
        assertEquals(1, dropped.valueCount())

        service.disconnectTv()
        dropped.awaitCount(2)
    }

    @Test
    fun chatSocketGivesItsStateAndEvents() {
        val service = bound()
        val state = service.chatServerState.test()
        val scoreboard = service.scoreboard.test()
        // The payload is fed before connecting. Connecting with true leads the stub to log a
        // scoreboard request from the service, and the fed payload then arrives.
        feed("""/socket/scoreboard 7 scoreboard {"kills":"10:3"}""")
        service.connectToChat("7", "tok", true)
        awaitLine("GOT 7 tok scoreboard")
        scoreboard.awaitCount(1).assertValue("""{"kills":"10:3"}""")
        assertEquals(listOf("connecting", "connect"), state.values())

        val schedule = service.schedule.test()
        val log = service.log.test()
        val match = service.matchInfo.test()
        feed("""/socket/scoreboard 7 schedule {"id":7}""")
        feed("""/socket/scoreboard 7 log [{"t":1,"text":"first blood"}]""")
        feed("""/socket/scoreboard 7 match {"map":2}""")
        schedule.awaitCount(1).assertValue("""{"id":7}""")
        log.awaitCount(1).assertValue("""[{"t":1,"text":"first blood"}]""")
        match.awaitCount(1).assertValue("""{"map":2}""")

        service.disconnectChat()
        state.awaitCount(3)
        assertEquals("disconnect", state.values()[2])
    }

    @Test
    fun chatMessagesGoToTheRoomAndABannedUserGetsErrors() {
        val moderator = bound()
        val viewer = bound()
        val viewerState = viewer.chatServerState.test()
        val received = viewer.chatMessage.test()
        val errors = viewer.chatErr.test()
        moderator.connectToChat("7", "mod", false)
        viewer.connectToChat("7", "fan", false)
        awaitLine("JOIN /socket/scoreboard 7 mod")
        awaitLine("JOIN /socket/scoreboard 7 fan")
        // Two states, connecting then connect, mean the viewer has joined.
        viewerState.awaitCount(2)

        moderator.sendChatMsg("hello")
        received.awaitCount(1)
        assertEquals("hello", JSONObject(received.values()[0]).getString("message"))
        assertEquals("mod", JSONObject(received.values()[0]).getString("user"))

        moderator.bannedUser("fan", 5)
        // The ban reaches the viewer as a third state, forbidden.
        viewerState.awaitCount(3)
        assertEquals("forbidden", viewerState.values()[2])
        viewer.sendChatMsg("again")
        errors.awaitCount(1)
        // A banned viewer's message yields a chatErr and is not delivered to the room.
        assertEquals(1, received.valueCount())
    }

    @Test
    fun socketTypeFollowsTheSocketsAndSendsStopAfterDisconnect() {
        val service = bound()
        assertEquals("""{"type":"none","connect":false}""", service.getSocketType())
        service.connectToTv("tok")
        awaitType(service, """{"type":"tv","connect":true,"roomId":"dota2"}""")
        service.connectToChat("7", "tok", false)
        // With the TV socket gone and chat still connected, the type reports chat.
        service.disconnectTv()
        awaitType(service, """{"type":"chat","connect":true}""")

        service.disconnectChat()
        assertEquals("""{"type":"none","connect":false}""", service.getSocketType())
        // Both calls are made with no socket. Only a single GOT line for "after" may follow the
        // reconnect, so neither of these calls is replayed.
        service.sendChatMsg("lost")
        service.bannedUser("fan", 1)
        output.clear()
        val received = service.chatMessage.test()
        service.connectToChat("7", "tok", false)
        awaitType(service, """{"type":"chat","connect":true}""")
        service.sendChatMsg("after")
        received.awaitCount(1)
        assertTrue(received.values()[0].contains("after"))
        assertEquals(listOf("GOT 7 tok send_message"), output.filter { it.startsWith("GOT") })
    }
}
