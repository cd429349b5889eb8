/*
 * Extension functions for Single that run the source on the io or computation scheduler and
 * deliver its one result on the Android main thread. They also register each subscription with an
 * RxController so onRxDispose cancels it.
 */
package com.taldelin.scoreapp.utils

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Rx 切换线程
 * @return Single
 */
fun <T> Single<T>.asyncSwitch(): Single<T> {
    return this.ioSub().uiObs()
}

fun <T> Single<T>.computeSwitch(): Single<T> {
    return this.cmpSub().uiObs()
}

fun <T> Single<T>.ioSub(): Single<T> {
    return this.subscribeOn(Schedulers.io())
}

fun <T> Single<T>.uiObs(): Single<T> {
    return this.observeOn(AndroidSchedulers.mainThread())
}

fun <T> Single<T>.cmpSub(): Single<T> {
    return this.subscribeOn(Schedulers.computation())
}

/**
 * Rx 绑定控制器
 * @return Single
 */
fun <T, C : RxController> Single<T>.bindToController(controller: C): Single<T> {
    var element: Disposable? = null
    return this
            .doOnSubscribe(Consumer {
                element = it
                controller.rxComposite.add(it)
            })
            .doFinally(Action {
                // Runs after success, error or disposal. After onRxDispose, add disposes new
                // subscriptions at once, since a disposed composite accepts nothing.
                element?.also(controller.rxComposite::remove)
            })
}
