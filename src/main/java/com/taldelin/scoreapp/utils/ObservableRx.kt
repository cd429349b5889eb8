/*
 * Extension functions for Observable that move subscription work to the io or computation
 * scheduler and hand each emission to the Android main thread. bindToController keeps the
 * subscription in an RxController's CompositeDisposable until it terminates or is disposed.
 */
package com.taldelin.scoreapp.utils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Rx 切换线程
 * @return Observable
 */
fun <T> Observable<T>.asyncSwitch(): Observable<T> {
    return this.ioSub().uiObs()
}

fun <T> Observable<T>.computeSwitch(): Observable<T> {
    return this.cmpSub().uiObs()
}

fun <T> Observable<T>.ioSub(): Observable<T> {
    return this.subscribeOn(Schedulers.io())
}

/**
 * observeOn affects only what comes after it, so operators chained after this call also run on the
 * main thread.
 */
fun <T> Observable<T>.uiObs(): Observable<T> {
    return this.observeOn(AndroidSchedulers.mainThread())
}

fun <T> Observable<T>.cmpSub(): Observable<T> {
    return this.subscribeOn(Schedulers.computation())
}

/**
 * Rx 绑定控制器
 * @return Observable
 */
fun <T, C : RxController> Observable<T>.bindToController(controller: C): Observable<T> {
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
