/*
 * Extension functions for Completable that choose where subscription work runs (the io or
 * computation scheduler) and deliver completion on the Android main thread. They also tie each
 * subscription to an RxController's CompositeDisposable so onRxDispose can cancel it.
 */
package com.taldelin.scoreapp.utils

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Rx 切换线程
 * @return Completable
 */
fun Completable.asyncSwitch(): Completable {
    return this.ioSub().uiObs()
}

fun Completable.computeSwitch(): Completable {
    return this.cmpSub().uiObs()
}

fun Completable.ioSub(): Completable {
    return this.subscribeOn(Schedulers.io())
}

fun Completable.uiObs(): Completable {
    return this.observeOn(AndroidSchedulers.mainThread())
}

fun Completable.cmpSub(): Completable {
    return this.subscribeOn(Schedulers.computation())
}

/**
 * Rx 绑定控制器
 * @return Completable
 */
fun <C : RxController> Completable.bindToController(controller: C): Completable {
    // Holds the Disposable from the latest subscription so doFinally can take it back out of the
    // composite; remove also disposes it.
    var element: Disposable? = null
    return this
            .doOnSubscribe(Consumer {
                element = it
                controller.rxComposite.add(it)
            })
            .doFinally(Action {
                element?.also(controller.rxComposite::remove)
            })
}
