/*
 * Queues analytics events in a SQLite-backed store and sends them in batches from a single
 * background thread. Each event is persisted together with a frozen JSON context, which carries
 * the user ID, the session and the global properties and is rebuilt under the lock whenever one of
 * those changes. User ID and property calls made before initialization are buffered and replayed
 * during it, but events logged before then are dropped. Priority events are sent at once, and the
 * others go out on a rescheduling timer, when a size threshold is crossed, or when the app goes to
 * the background. Activity start and stop counts detect foreground and background, and a new
 * session starts after a long enough background.
 */
package io.garrivo.analytics.collector

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import io.garrivo.analytics.AdInfo
import io.garrivo.analytics.AnalyticsProvider
import io.garrivo.analytics.Constants
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * [AnalyticsProvider] that queues the app's events locally and sends them to the collector in
 * batches.
 *
 * Calls are safe to issue from any thread and return as soon as the event is enqueued.
 */
object CollectorAnalyticsProvider : AnalyticsProvider {

    private const val TAG = "GarrivoCollector"
    /**
     * The configured flush interval is clamped into this range, so a configured 5_000 becomes
     * 10_000 and 60_000 becomes 30_000.
     */
    private const val MIN_FLUSH_INTERVAL_MS = 10_000L
    private const val MAX_FLUSH_INTERVAL_MS = 30_000L
    /**
     * Checked after each non-priority enqueue; reaching either the event count or the byte size
     * requests an early flush.
     */
    private const val FLUSH_THRESHOLD_EVENTS = 500
    private const val FLUSH_THRESHOLD_BYTES = 1_000_000L

    private val lock = Any()
    /**
     * Collapses repeated flush requests into one queued run until runFlush clears it.
     */
    private val flushRequested = AtomicBoolean(false)

    /**
     * A non-null value marks initialization as complete, and it is assigned last in initialize so
     * that other threads never see it before the rest of the state is ready.
     */
    @Volatile
    private var store: SqliteEventStore? = null
    /**
     * These are assigned inside initialize before store is published, so callers that first check
     * store never touch them uninitialized.
     */
    private lateinit var executor: ScheduledExecutorService
    private lateinit var dispatcher: Dispatcher
    private lateinit var config: CollectorConfig
    private lateinit var appContext: Context

    /**
     * Written by the executor thread and read without the lock by the dispatcher's deviceFields
     * lambda and by deviceId.
     */
    @Volatile
    private var identifiers: DeviceIdentifiers? = null

    // Identity, session and property state below is guarded by [lock].
    private var appVersion: String = ""
    private var buildType: String = "release"
    private var installTs: String = ""
    private var generatedUserId: String = ""
    private var userId: String? = null
    private var sessionId: String = ""
    private var sessionIndex: Long = 0
    private val globalProperties = LinkedHashMap<String, String>()
    /**
     * Null values are kept so that a removal made before initialization is replayed too; for each
     * name, only the last call survives.
     */
    private val pendingProperties = LinkedHashMap<String, String?>()
    /**
     * Separates a buffered call with null from no call at all, so a pending null still clears the
     * stored user ID.
     */
    private var hasPendingUserId: Boolean = false
    private var pendingUserId: String? = null
    private var flushFuture: ScheduledFuture<*>? = null

    /**
     * Frozen JSON giving the static context of every event, rebuilt on each change of `user_id`,
     * session, or global properties.
     */
    @Volatile
    private var eventContext: String = "{}"

    // Session lifecycle.
    private var startedActivities = 0
    /**
     * Zero means there has been no background period since launch; it is touched only from the
     * lifecycle callbacks.
     */
    private var backgroundSinceMs = 0L

    /**
     * Initializes the collector; later calls do nothing. Call it early during app startup, since
     * events logged before initialization are dropped.
     */
    fun initialize(context: Context, config: CollectorConfig) {
        // Only the application context is kept, so no activity is retained by this singleton.
        val appCtx = context.applicationContext
        synchronized(lock) {
            // A second call returns here without changing anything.
            if (store != null) return
            try {
                val newStore = SqliteEventStore(appCtx)
                val nowMs = System.currentTimeMillis()

                this.appContext = appCtx
                // Only the interval is overridden; every other config field is kept as passed.
                this.config = config.copy(
                    flushIntervalMs = config.flushIntervalMs
                        .coerceIn(MIN_FLUSH_INTERVAL_MS, MAX_FLUSH_INTERVAL_MS),
                )
                // A failed lookup or a null versionName becomes an empty string.
                appVersion = runCatching {
                    appCtx.packageManager.getPackageInfo(appCtx.packageName, 0).versionName
                }.getOrNull().orEmpty()

                buildType = "release"

                installTs = newStore.getOrPutMeta(SqliteEventStore.KEY_INSTALL_TS) {
                    Timestamps.format(nowMs)
                }
                generatedUserId = newStore.getOrPutMeta(SqliteEventStore.KEY_GENERATED_USER_ID) {
                    UUID.randomUUID().toString()
                }

                userId = newStore.getMeta(SqliteEventStore.KEY_USER_ID)
                loadGlobalProperties(newStore)
                // Runs after loadGlobalProperties, so buffered calls override the values stored by
                // earlier launches.
                applyPendingCalls(newStore)

                // A single daemon thread serializes flushes, priority sends and identifier reads,
                // and it does not keep the process alive.
                executor = Executors.newSingleThreadScheduledExecutor { runnable ->
                    Thread(runnable, "garrivo-collector").apply { isDaemon = true }
                }
                dispatcher = Dispatcher(
                    queue = newStore,
                    transport = HttpUrlConnectionTransport(config.endpoint),
                    apiKey = config.apiKey,
                    deviceFields = { identifiers?.toEnvelopeFields() },
                )
                // Builds eventContext before store is published, so the first accepted event
                // already has a full context.
                startSession(newStore, nowMs)
                store = newStore
            } catch (t: Throwable) {
                // store stays null, so events keep being dropped and a later initialize call tries
                // again.
                Log.e(TAG, "Failed to initialize the collector", t)
                return
            }
        }

        (appCtx as? Application)?.registerActivityLifecycleCallbacks(lifecycleCallbacks)

        // The first runFlush also schedules the next one, and that starts the periodic flush loop.
        executor.execute {
            safely("read device identifiers") { refreshIdentifiers() }
            runFlush()
        }
    }

    /** Queues [name] with [params] for the collector. */
    override fun logEvent(name: String, params: Map<String, Any?>?) {
        enqueue(name, params, topLevel = null)
    }

    /**
     * Logs subscriptions as `subscribed`; other purchases are queued as `__iap__` with top-level
     * revenue fields.
     */
    override fun logInAppPurchase(productDetails: ProductDetails, purchase: Purchase) {
        // Subscriptions go through logEvent with only the product ID and purchase token; they get
        // no revenue fields.
        if (productDetails.productType == ProductType.SUBS) {
            logEvent(
                Constants.SUBSCRIBED_EVENT,
                mapOf(
                    Constants.SUBSCRIBED_PARAM_PRODUCT_ID to productDetails.productId,
                    Constants.SUBSCRIBED_PARAM_TRANSACTION_ID to purchase.purchaseToken,
                ),
            )
            return
        }

        // Null when the product has no one-time offer, in which case the price and currency are
        // passed as null.
        val offer = productDetails.oneTimePurchaseOfferDetails
        enqueue(
            name = Constants.COLLECTOR_IAP_EVENT,
            params = CollectorEvents.iapParams(
                purchaseToken = purchase.purchaseToken,
                orderId = purchase.orderId,
                productName = productDetails.name,
            ),
            topLevel = CollectorEvents.iapRevenueFields(
                productId = productDetails.productId,
                productName = productDetails.name,
                priceAmountMicros = offer?.priceAmountMicros,
                currency = offer?.priceCurrencyCode,
                quantity = purchase.quantity,
            ),
        )
    }

    /** Queues `__ADMON_USER_LEVEL_REVENUE__` for the given ad revenue. */
    override fun logAdRevenue(adInfo: AdInfo) {
        // A fresh ID generated from the current time serves as this ad impression's transaction
        // ID.
        val transactionId = Uuid7.generate(System.currentTimeMillis())
        enqueue(
            name = Constants.COLLECTOR_AD_REVENUE_EVENT,
            params = CollectorEvents.adRevenueParams(adInfo, transactionId),
            topLevel = null,
        )
    }

    /**
     * Appends `user_id` to every subsequent envelope. Pass null or an empty string to revert to
     * the auto-generated `user_id`.
     */
    override fun setUserId(userId: String?) {
        // Empty and null are treated alike, so the context falls back to generatedUserId.
        val normalized = if (userId.isNullOrEmpty()) null else userId
        safely("set the user ID") {
            synchronized(lock) {
                val currentStore = store
                if (currentStore == null) {
                    // Replayed by applyPendingCalls when initialization succeeds.
                    hasPendingUserId = true
                    pendingUserId = normalized
                } else {
                    this.userId = normalized
                    currentStore.setMeta(SqliteEventStore.KEY_USER_ID, normalized)
                    rebuildContext()
                }
            }
        }
    }

    /**
     * Sets a global property attached (last value) to every subsequent envelope.
     * Pass null to remove it.
     */
    override fun setUserProperty(name: String, value: String?) {
        // An empty name is ignored with no log entry.
        if (name.isEmpty()) return
        safely("set a global property") {
            synchronized(lock) {
                val currentStore = store
                if (currentStore == null) {
                    pendingProperties[name] = value
                } else {
                    if (value == null) {
                        globalProperties.remove(name)
                    } else {
                        globalProperties[name] = value
                    }
                    saveGlobalProperties(currentStore)
                    rebuildContext()
                }
            }
        }
    }

    /**
     * Silently drops events before initialization or with an empty name; any failure while
     * persisting is logged and swallowed.
     */
    private fun enqueue(name: String, params: Map<String, Any?>?, topLevel: Map<String, Any?>?) {
        val currentStore = store ?: return
        if (name.isEmpty()) return
        safely("queue event \"$name\"") {
            val nowMs = System.currentTimeMillis()
            val eventId = Uuid7.generate(nowMs)
            // The context string is read once here without the lock, so an event racing with
            // setUserId may carry either the old context or the new one.
            val isPriority = name in config.priorityEvents
            // Serialized by the store once it has assigned the event_index.
            val persisted = currentStore.enqueue(eventId, eventContext, isPriority, nowMs) { index ->
                val event = linkedMapOf<String, Any?>(
                    "event_id" to eventId,
                    "event_name" to name,
                    "event_index" to index,
                    "client_ts" to Timestamps.format(nowMs),
                )
                // Top-level fields are added after the fixed ones, so a matching key such as
                // event_id would replace the fixed value.
                topLevel?.let { event.putAll(it) }
                // The params key is left out entirely when the map is null or empty.
                if (!params.isNullOrEmpty()) {
                    event["params"] = params
                }
                Json.encode(event)
            }
            // Priority events are handed to the dispatcher by row ID on the executor and do not
            // count toward the flush thresholds.
            if (isPriority) {
                executor.execute {
                    safely("send priority event \"$name\"") {
                        dispatcher.sendPriority(persisted.rowId)
                    }
                }
            } else if (!dispatcher.catchingUp &&
                (currentStore.size() >= FLUSH_THRESHOLD_EVENTS || currentStore.sizeBytes() >= FLUSH_THRESHOLD_BYTES)
            ) {
                // Skipped while the dispatcher reports it is catching up, which avoids stacking
                // early flushes on top of its own draining.
                requestFlush()
            }
        }
    }

    private fun requestFlush() {
        // Only the caller that flips the flag from false to true queues a flush; the others
        // return, because one run is already pending.
        if (flushRequested.compareAndSet(false, true)) {
            executor.execute { runFlush() }
        }
    }

    /** Runs a batch flush, then reschedules the next at the (possibly backed-off) interval. */
    private fun runFlush() {
        // Cleared before sending, so a request that arrives during this flush queues a further
        // run.
        flushRequested.set(false)
        safely("send events") { dispatcher.flush() }
        // Only one periodic run stays scheduled; cancel(false) lets a run that has already started
        // finish. This field is only touched on the executor thread.
        flushFuture?.cancel(false)
        // The dispatcher picks the delay from the configured interval, which lets it lengthen the
        // delay after failed sends.
        flushFuture = executor.schedule(
            { runFlush() },
            dispatcher.nextFlushDelayMs(config.flushIntervalMs),
            TimeUnit.MILLISECONDS,
        )
    }

    private fun refreshIdentifiers() {
        // Only the copy is taken under the lock, so the identifier lookup itself runs without
        // holding it.
        val uuid = synchronized(lock) { generatedUserId }
        val resolved = DeviceIdentifiers.resolve(appContext, uuid)
        // Replaced and logged only when the result is not equal to the current value, so an
        // unchanged result produces no log line.
        if (resolved != identifiers) {
            identifiers = resolved
            Log.i(TAG, "Collector device_id: ${resolved.deviceId} (${resolved.deviceIdType ?: "generated"})")
        }
    }

    // --- Session ------------------------------------------------------------------------------

    private fun startSession(store: SqliteEventStore, nowMs: Long) {
        // The session index comes from a counter in the store, while the session ID is new on
        // every call.
        sessionIndex = store.incrementCounter(SqliteEventStore.KEY_SESSION_INDEX)
        sessionId = Uuid7.generate(nowMs)
        rebuildContext()
    }

    /** Rebuilds the frozen static-context JSON. Guarded by [lock]. */
    private fun rebuildContext() {
        // The global_properties entry is encoded as null when there are none; the map is
        // serialized while the lock is held, so no setter can change it during encoding.
        val context = linkedMapOf<String, Any?>(
            "app_version" to appVersion,
            "os_version" to Build.VERSION.RELEASE,
            "platform" to "android",
            "build_type" to buildType,
            "user_id" to (userId ?: generatedUserId),
            "session_id" to sessionId,
            "session_index" to sessionIndex,
            "install_ts" to installTs,
            "install_ts_source" to "local",
            "global_properties" to (if (globalProperties.isEmpty()) null else globalProperties),
        )
        // The whole context is published as one volatile string, so readers never see a half-built
        // context.
        eventContext = Json.encode(context)
    }

    private fun applyPendingCalls(store: SqliteEventStore) {
        // Applied even when pendingUserId is null, which clears a user ID saved by an earlier
        // launch.
        if (hasPendingUserId) {
            userId = pendingUserId
            store.setMeta(SqliteEventStore.KEY_USER_ID, userId)
        }
        if (pendingProperties.isNotEmpty()) {
            for ((name, value) in pendingProperties) {
                if (value == null) globalProperties.remove(name) else globalProperties[name] = value
            }
            pendingProperties.clear()
            saveGlobalProperties(store)
        }
        // Reset on every path, so these buffered values are never applied twice.
        hasPendingUserId = false
        pendingUserId = null
    }

    private fun loadGlobalProperties(store: SqliteEventStore) {
        // With nothing stored, the properties map starts empty; unreadable JSON is logged, and any
        // keys read before the failure are kept.
        val json = store.getMeta(SqliteEventStore.KEY_GLOBAL_PROPERTIES) ?: return
        runCatching {
            val obj = JSONObject(json)
            for (key in obj.keys()) {
                globalProperties[key] = obj.getString(key)
            }
        }.onFailure { Log.w(TAG, "Ignoring unreadable global properties", it) }
    }

    private fun saveGlobalProperties(store: SqliteEventStore) {
        // An empty map is saved as null rather than as "{}".
        store.setMeta(
            SqliteEventStore.KEY_GLOBAL_PROPERTIES,
            if (globalProperties.isEmpty()) null else Json.encode(globalProperties),
        )
    }

    // --- Session lifecycle --------------------------------------------------------------------

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // Only the first started activity counts as a return to the foreground, so switching
            // between activities does not trigger it.
            startedActivities++
            if (startedActivities == 1) onForeground()
        }

        override fun onActivityStopped(activity: Activity) {
            // Ignores stops whose start was never counted, which keeps the counter from going
            // negative.
            if (startedActivities == 0) return
            startedActivities--
            if (startedActivities == 0) onBackground()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private fun onForeground() {
        // On a cold start the session created in initialize is kept, because no background time
        // has been recorded yet.
        if (backgroundSinceMs == 0L) return
        val nowMs = System.currentTimeMillis()
        val outageMs = nowMs - backgroundSinceMs
        // With a 30-minute timeout, 10 minutes in the background keeps the session, while 45
        // minutes starts a new one with the next session index.
        if (outageMs >= config.sessionTimeoutMs) {
            safely("start a session") {
                synchronized(lock) { store?.let { startSession(it, nowMs) } }
            }
        }
        backgroundSinceMs = 0L
        // Re-read the device identifiers off the main thread.
        executor.execute { safely("read device identifiers") { refreshIdentifiers() } }
    }

    private fun onBackground() {
        // Records the time the app went to the background, for the timeout check in onForeground,
        // and flushes the queued events.
        backgroundSinceMs = System.currentTimeMillis()
        requestFlush()
    }

    /**
     * Catches every Throwable, including errors, and logs it with the action name, so no provider
     * call throws into the app.
     */
    private inline fun safely(action: String, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to $action", t)
        }
    }

    /** The resolved `device_id`, or null before [initialize] has read it. */
    @JvmStatic
    val deviceId: String?
        get() = identifiers?.deviceId
}
