// Stand-in for the ad-attribution SDK's internal classes: each static call is kept, with its
// arguments, by the instance it is made on.
package com.appsflyer.internal

import android.content.Context
import android.content.Intent

open class AFCalls {
    @JvmField val calls = ArrayList<List<Any?>>()
}

class AFb1rSDK : AFCalls() {
    companion object {
        @JvmStatic fun e(sdk: AFb1rSDK, context: Context?, intent: Intent?) { sdk.calls.add(listOf(context, intent)) }
    }
}

class AFd1fSDK : AFCalls() {
    companion object {
        @JvmStatic fun b(sdk: AFd1fSDK, error: Throwable?, message: String?) { sdk.calls.add(listOf(error, message)) }
    }
}

class AFj1sSDK : AFCalls() {
    companion object {
        @JvmStatic fun b(sdk: AFj1sSDK, event: AFi1eSDK?, next: Runnable?) { sdk.calls.add(listOf(event, next)) }
    }
}

class AFi1eSDK
