/*
 * Checks the Rx extension functions on Completable, Observable and Single while Robolectric's main
 * looper is paused. asyncSwitch and computeSwitch must run the upstream work on RxJava's cached
 * and computation thread pools and deliver the result on the Android main thread. bindToController
 * must hold a subscription in the controller's CompositeDisposable only while its stream is live.
 * onRxDispose must dispose whatever the composite still holds.
 */
package com.taldelin.scoreapp.utils

import android.os.Looper
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.CompletableSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.SingleSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RxTest {
    /**
     * A bare RxController whose only state is its composite; the binding tests and onRxDispose all
     * read it.
     */
    private val controller = object : RxController {
        override val rxComposite = CompositeDisposable()
    }

    /** Subscribes through [subscribe], then runs the paused main looper until a result is delivered. */
    private fun switchesThreads(pool: String, subscribe: (work: () -> Unit, done: () -> Unit) -> Unit) {
        var worker: Thread? = null
        var delivered: Thread? = null
        // work records the thread that ran the upstream action, and done records the thread that
        // received the result.
        subscribe({ worker = Thread.currentThread() }, { delivered = Thread.currentThread() })
        val end = System.currentTimeMillis() + 5000
        // The main looper is paused, so results posted to it run only when idle() is called;
        // without that call, delivered stays null. Polling every 5 ms gives up after 5 s, and if
        // work never ran, the check fails at worker!!.
        while (delivered == null && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Pools are told apart by thread-name prefix, and the assertion message shows the actual
        // name.
        assertTrue(worker!!.name, worker!!.name.startsWith(pool))
        assertEquals(Looper.getMainLooper().thread, delivered)
    }

    /** A subscription made through bindToController is in the composite until its stream ends. */
    private fun boundUntilEnd(subscribe: () -> Unit, end: () -> Unit) {
        subscribe()
        // The only entry is the live subscription, and ending the stream must remove it, leaving
        // 0.
        assertEquals(1, controller.rxComposite.size())
        end()
        assertEquals(0, controller.rxComposite.size())
    }

    @Test
    fun completableSwitchesAndBinds() {
        switchesThreads("RxCachedThreadScheduler") { work, done ->
            Completable.fromAction(work).asyncSwitch().subscribe(done)
        }
        switchesThreads("RxComputationThreadPool") { work, done ->
            Completable.fromAction(work).computeSwitch().subscribe(done)
        }
        val subject = CompletableSubject.create()
        boundUntilEnd({ subject.bindToController(controller).subscribe() }, { subject.onComplete() })
    }

    @Test
    fun observableSwitchesAndBinds() {
        switchesThreads("RxCachedThreadScheduler") { work, done ->
            Observable.fromCallable { work() }.asyncSwitch().subscribe { done() }
        }
        switchesThreads("RxComputationThreadPool") { work, done ->
            Observable.fromCallable { work() }.computeSwitch().subscribe { done() }
        }
        val subject = PublishSubject.create<Int>()
        boundUntilEnd({ subject.bindToController(controller).subscribe() }, { subject.onComplete() })
    }

    @Test
    fun singleSwitchesAndBinds() {
        switchesThreads("RxCachedThreadScheduler") { work, done ->
            Single.fromCallable { work() }.asyncSwitch().subscribe { _ -> done() }
        }
        switchesThreads("RxComputationThreadPool") { work, done ->
            Single.fromCallable { work() }.computeSwitch().subscribe { _ -> done() }
        }
        val subject = SingleSubject.create<Int>()
        boundUntilEnd({ subject.bindToController(controller).subscribe() }, { subject.onSuccess(1) })
    }

    @Test
    fun onRxDisposeDisposesRunningSubscriptions() {
        val running = PublishSubject.create<Int>()
        running.bindToController(controller).subscribe()
        // Disposing must detach the running subscription from the subject and leave the composite
        // disposed, and a disposed composite disposes anything added to it later.
        controller.onRxDispose()
        assertFalse(running.hasObservers())
        assertTrue(controller.rxComposite.isDisposed)
    }
}
