/*
 * Shared Robolectric helpers: a local HTTPS server that answers by the route query parameter,
 * reply presets for a full sync, control of the emulated network, a saved session, and view
 * helpers that read, click and fill the screen. Creating the first FakeApi makes a self-signed
 * certificate for localhost and points the JVM trust store at it, so the app's own HTTPS client
 * accepts the server. Tests set replies, launch MainActivity, then call waitUntil, which idles the
 * main looper while background calls run. Views are found by visible text or by hint, walked
 * depth-first from the decor view.
 */
package com.dorlaria.driver

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The Robolectric application, used as Context throughout.
 */
val app: Context get() = RuntimeEnvironment.getApplication()

/** A certificate for localhost, trusted by the JVM (javax.net.ssl.trustStore) before the app builds its client. */
private val serverCertificates: HandshakeCertificates by lazy {
    // Lazy, so the certificate and trust store are made once per JVM, when the first FakeApi
    // starts its server.
    val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    // Written to a temp file because the trust-store property takes a path.
    val store = File.createTempFile("truststore", ".p12").apply { deleteOnExit() }
    KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setCertificateEntry("test", held.certificate)
        store.outputStream().use { store(it, "changeit".toCharArray()) }
    }
    System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    // The same held certificate serves the TLS handshake and sits in the trust store.
    HandshakeCertificates.Builder().heldCertificate(held).build()
}

/** An HTTPS server in the test that answers each `route` with the reply set for it. */
open class FakeApi : Dispatcher() {
    /**
     * One reply per route; setting a route again replaces its reply, which tests use to change
     * answers mid-flow.
     */
    private val replies = ConcurrentHashMap<String, MockResponse>()
    /**
     * Every request in arrival order, in a thread-safe list because the server dispatches off the
     * test thread.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Runs before server is built, on every new FakeApi, so each test starts with the network up
     * unless it turns it off afterwards.
     */
    init {
        network(up = true)
    }

    val server = MockWebServer().apply {
        // false: no proxy tunnel is expected.
        useHttps(serverCertificates.sslSocketFactory(), false)
        dispatcher = this@FakeApi
        start()
    }
    /**
     * Ends in a slash, the form ApiConfig.normalize produces.
     */
    val url get() = "https://localhost:${server.port}/"

    fun reply(route: String, json: String, code: Int = 200) {
        replies[route] = MockResponse().setResponseCode(code).setBody(json)
    }

    /**
     * The route of each request in order, or null for a request without one.
     */
    fun routes() = requests.map { it.requestUrl?.queryParameter("route") }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Recorded before the lookup, so unknown routes still show in requests.
        requests += request
        // Unset routes answer 404 with a JSON error.
        return replies[request.requestUrl?.queryParameter("route")]
            ?: MockResponse().setResponseCode(404).setBody("""{"success":false,"error":"Rota desconhecida."}""")
    }

    /** The four replies of a sync. */
    fun sync(driverName: String = "Carlos", active: String = "", queued: String = "", open: String = "null", history: String = "") {
        // The arguments are inserted raw: active and queued are comma-joined delivery objects
        // placed inside brackets, open is a settlement object or null, and history goes inside an
        // array.
        reply("driver/me", """{"success":true,"driver":{"id":1,"name":"$driverName","status":"offline","email":"c@sabor.test"}}""")
        reply("driver/deliveries", """{"success":true,"active":[$active],"queued":[$queued]}""")
        reply("driver/settlements/open", """{"success":true,"settlement":$open}""")
        reply("driver/settlements/history", """{"success":true,"history":[$history]}""")
    }
}

/**
 * The order id is id + 5000, and the address and notes end in the id, so delivery(101, ...) gives
 * order 5101, "Rua 101" and "Interfone 101".
 */
fun delivery(id: Long, customer: String, status: String = "assigned") =
    """{"delivery_id":$id,"order_id":${id + 5000},"delivery_status":"$status","customer_name":"$customer",""" +
        """"address":"Rua $id","payment_method":"pix","total_amount":50.0,"delivery_fee":7.0,"notes":"Interfone $id"}"""

/** The device's network: with internet access, or none at all. */
fun network(up: Boolean) {
    val manager = app.getSystemService(ConnectivityManager::class.java)
    // Starts with no capabilities; only up adds internet access, so down leaves the active network
    // without it.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (up) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/**
 * Must name the same preferences file the app keeps its session in.
 */
fun session(): SharedPreferences = app.getSharedPreferences("sabor_driver_session", Context.MODE_PRIVATE)

/** A saved API address and session, as a login leaves them. */
fun savedSession(api: FakeApi, tracking: Boolean = false) {
    ApiConfig.save(app, api.url)
    // The same keys a login writes: token "tok", the driver name and the tracking flag.
    session().edit()
        .putString("access_token", "tok").putString("driver_name", "Carlos")
        .putBoolean("tracking_enabled", tracking).apply()
}

/**
 * setup() takes the activity through create, start and resume and makes it visible, so its views
 * can be read at once.
 */
fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** Runs the main looper until [condition] holds, while the app's calls reach the server. */
fun waitUntil(condition: () -> Boolean) {
    // At most 1000 rounds of 10 ms sleep, about ten seconds, before the test fails.
    repeat(1000) {
        // Idling runs queued main-thread work, such as results posted back by background calls.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The sleep lets background threads and the server make progress.
        Thread.sleep(10)
    }
    fail("condition not met in time")
}

/** Every text the activity's views show, in order, one per line. */
fun screenText(activity: Activity): String = views(activity.window.decorView)
    .filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text.toString() }

/** Clicks the clickable view showing [text], or only containing it when not [exact]. */
fun click(activity: Activity, text: String, exact: Boolean = true) {
    // Takes the first shown, clickable match in depth-first order; first throws when none matches.
    views(activity.window.decorView).filterIsInstance<TextView>().first {
        it.isShown && it.isClickable && if (exact) it.text.toString() == text else it.text.contains(text)
    }.performClick()
}

fun fill(activity: Activity, hint: String, value: String) {
    // Fields are found by hint, so a field is filled whatever text it already holds.
    views(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)
}

/**
 * Pre-order walk: each view comes before its children, which keeps screenText in view-tree order.
 */
private fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
