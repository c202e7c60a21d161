/*
 * Connects the Cognito hosted sign-in flow to React Native. config builds an Auth client and
 * stores it in the static MainActivity.cognitoAuth field. getSession keeps the JS promise and asks
 * that client for a session. The inner handler then settles the promise and caches the
 * access-token JWT. isSignedIn waits while a sign-in is pending, then reports whether a JWT is
 * cached. Call config first, because getSession and signOut do nothing while no client is stored.
 */
package com.drasarex.cognito

import android.os.Handler
import com.amazonaws.mobileconnectors.cognitoauth.Auth
import com.amazonaws.mobileconnectors.cognitoauth.AuthUserSession
import com.amazonaws.mobileconnectors.cognitoauth.handlers.AuthHandler
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.drasarex.MainActivity
import timber.log.Timber

class CognitoModule(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    /**
     * Only the latest getSession caller is kept; an earlier unsettled promise is overwritten.
     */
    private var getSessionPromise: Promise? = null
    /**
     * Set by onSuccess and cleared by signOut; whether it is non-null is the isSignedIn answer.
     */
    private var jwt: String? = null

    @ReactMethod
    fun show(message: String) {
        Timber.e(message)
    }

    @ReactMethod
    fun config(
            appClientId: String,
            scopes: ReadableArray,
            signInRedirectUrl: String,
            signOutRedirectUrl: String,
            userPoolUrl: String
    ) {
        /* Init Auth object */
        val signInUri = String.format("%s%s", reactApplicationContext.packageName, signInRedirectUrl)
        val signOutUri = String.format("%s%s", reactApplicationContext.packageName, signOutRedirectUrl)

        // Converting to a set drops duplicate scopes.
        val scopesHashSet = scopes.toArrayList().toSet() as MutableSet<String>

        Auth.Builder()
                .setApplicationContext(reactApplicationContext)
                .setAppClientId(appClientId)
                .setAppCognitoWebDomain(userPoolUrl)
                .setSignInRedirect(signInUri)
                .setSignOutRedirect(signOutUri)
                .setScopes(scopesHashSet)
                .setAuthHandler(WorkgridAuthHandler())
                .build()
                .also {
                    // Stored statically, so getSession and signOut use whichever client the latest
                    // config call built.
                    MainActivity.cognitoAuth = it
                }
    }

    @ReactMethod
    fun getSession(promise: Promise) {
        getSessionPromise = promise
        // The flag is set only when a client exists; otherwise nothing would ever clear it, and
        // isSignedIn would keep waiting.
        signInInProgress = MainActivity.cognitoAuth != null
        MainActivity.cognitoAuth?.getSession()
    }

    @ReactMethod
    fun signOut() {
        Timber.e("Signing out from cognito")
        // Cleared before signing out, so isSignedIn reports false even before onSignout arrives.
        jwt = null
        MainActivity.cognitoAuth?.signOut()
    }

    /**
     * Cleared by every handler callback.
     */
    private var signInInProgress = false

    @ReactMethod
    fun isSignedIn(promise: Promise) {
        // Wait until a pending sign-in has finished before answering
        if (signInInProgress) {
            // Re-checks every 100 ms on this thread's looper until a callback clears the flag.
            Handler().postDelayed({
                isSignedIn(promise)
            }, 100)
            return
        }

        val isSignedIn = jwt != null
        Arguments.createMap().also {
            it.putBoolean("result", isSignedIn)
            promise.resolve(it)
        }
        Timber.e("isSignedIn: %s", isSignedIn)
    }

    /**
     * Each callback clears signInInProgress, which releases any waiting isSignedIn calls.
     */
    inner class WorkgridAuthHandler : AuthHandler {

        override fun onSuccess(session: AuthUserSession) {
            // Here the pending promise is rejected, and any earlier cached JWT is kept.
            if (session.accessToken == null) {
                signInInProgress = false
                getSessionPromise?.reject(Exception("Session in null"))
                return
            }
            jwt = session.accessToken.jwtToken

            signInInProgress = false

            Arguments.createMap().also {
                it.putString("session", jwt)
                getSessionPromise?.resolve(it)
                // Cleared so a later callback cannot settle this promise again.
                getSessionPromise = null
            }

            Timber.e("jwt received")
        }

        override fun onSignout() {
            Timber.e("Signed out")
            signInInProgress = false
        }

        override fun onFailure(e: Exception) {
            Timber.e("Failure Message: %s", e.localizedMessage)
            Timber.e("Failure Stack Trace:")
            e.printStackTrace()
            signInInProgress = false
            getSessionPromise?.reject(e)
            getSessionPromise = null
        }

    }

    /**
     * JS code reaches this module by this name.
     */
    override fun getName(): String {
        return "CognitoModule"
    }

}
