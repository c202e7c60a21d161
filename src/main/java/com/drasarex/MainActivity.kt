/*
 * Hands each redirect URI that starts this activity to the shared Cognito Auth instance, which
 * turns it into tokens.
 */
package com.drasarex

import android.app.Activity
import android.os.Bundle
import com.amazonaws.mobileconnectors.cognitoauth.Auth

/** Started by the hosted page's redirects, which it hands to the Cognito SDK. */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.data?.let { cognitoAuth?.getTokens(it) }
    }

    companion object {
        /**
         * While this is null, incoming redirects are dropped.
         */
        var cognitoAuth: Auth? = null
    }

}
