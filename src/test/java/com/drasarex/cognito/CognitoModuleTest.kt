/*
 * Robolectric tests that drive CognitoModule through configuration, hosted-page sign-in, refused
 * sign-in and sign-out against the local user pool stub. Each test instance configures the module
 * and calls getSession in init, so that promise is pending when a test starts. Helpers read the
 * last started activity's URI as the hosted page. They fake the browser's reply by launching
 * MainActivity with a redirect intent, then wait for the token exchange.
 */
package com.drasarex.cognito

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.util.Log
import com.drasarex.MainActivity
import com.facebook.react.bridge.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.*
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CognitoModuleTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * createMap is made to return a JavaOnlyMap, which works off-device. close() ends this static
     * mock so the next test instance can register its own.
     */
    private val arguments = mockStatic(Arguments::class.java).apply { `when`<Any> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() } }
    private val module = ReactCognitoPackage().createNativeModules(ReactApplicationContext(app)).single { it.name == "CognitoModule" } as CognitoModule
    private val session = mock(Promise::class.java)

    init {
        UserPoolStub.start()
        // No Custom Tabs service can be bound, so the hosted page is started as a plain activity
        // that page() can read.
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
        module.config("client", JavaOnlyArray.of("openid", "email", "openid"), "://signin", "://signout", "127.0.0.1")
        MainActivity.cognitoAuth!!.setPersistenceEnabled(false)
        // This promise settles only when a redirect arrives, so each test checks it later.
        module.getSession(session)
    }

    @After
    fun close() = arguments.close()

    /**
     * nextStartedActivity removes the intent from the queue, so each call reads the next page.
     */
    private fun page() = shadowOf(app).nextStartedActivity.data!!

    private fun browseBack(uri: String) {
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup()
        // The token exchange runs off the main thread, so the loop allows about two seconds. Each
        // pass idles the looper to run posted callbacks.
        repeat(50) { Thread.sleep(40); shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    private fun answer(query: String) = page().let { browseBack(it.getQueryParameter("redirect_uri") + "?$query&state=" + it.getQueryParameter("state")) }

    /**
     * verify fails unless resolve was called exactly once.
     */
    private fun resolved(promise: Promise) = ArgumentCaptor.forClass(JavaOnlyMap::class.java).also { verify(promise).resolve(it.capture()) }.value

    private fun isSignedIn() = mock(Promise::class.java).also { module.isSignedIn(it) }.let { resolved(it).getBoolean("result") }

    @Test
    fun configBuildsTheHostedPage() {
        val page = page()
        assertEquals("org.robolectric.default://signin", page.getQueryParameter("redirect_uri"))
        assertEquals("client", page.getQueryParameter("client_id"))
        assertEquals(listOf("email", "openid"), page.getQueryParameter("scope")!!.split(" ").sorted())
    }

    @Test
    fun signInResolvesTheTokenThenSignOutEndsIt() {
        val pending = mock(Promise::class.java).also { module.isSignedIn(it) }
        answer("code=alice")
        // The middle part of the JWT is the base64url JSON payload written by the stub.
        val payload = resolved(session).getString("session")!!.split(".")[1]
        assertTrue(String(Base64.getUrlDecoder().decode(payload)).contains("\"username\":\"alice\""))
        // An isSignedIn call made before sign-in waits and resolves true once tokens arrive.
        assertTrue(resolved(pending).getBoolean("result"))

        module.signOut()
        // Sign-out opens the hosted logout page. Following its logout_uri back completes it.
        browseBack(page().getQueryParameter("logout_uri")!!)
        assertTrue(ShadowLog.getLogs().any { it.msg == "Signed out" })
        assertFalse(isSignedIn())
    }

    @Test
    fun refusedSignInRejects() {
        answer("error=access_denied")
        verify(session).reject(any(Exception::class.java))
        assertFalse(isSignedIn())
    }

    @Test
    fun getSessionBeforeConfigDoesNotHang() {
        // With no Auth configured, getSession must return at once and isSignedIn must resolve
        // false.
        MainActivity.cognitoAuth = null
        module.getSession(session)
        assertFalse(isSignedIn())
    }

    @Test
    fun showLogsAtError() {
        module.show("x")
        assertTrue(ShadowLog.getLogsForTag("CognitoModule").any { it.type == Log.ERROR && it.msg == "x" })
    }

}
