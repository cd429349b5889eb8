/*
 * Gives a holder one CompositeDisposable so its Rx subscriptions can be cancelled together.
 */
package com.taldelin.scoreapp.utils

import io.reactivex.disposables.CompositeDisposable

/**
 * Rx管理
 */
interface RxController {
    val rxComposite: CompositeDisposable

    fun onRxDispose() {
        rxComposite.dispose()
    }
}
