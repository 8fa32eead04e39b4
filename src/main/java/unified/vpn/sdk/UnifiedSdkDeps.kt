/*
 * Builds the SDK's object graph and registers it in the DepsLocator singleton, so later code
 * fetches services by class instead of constructing them. configure reads class specs from
 * resources and inflates custom implementations through safeInflate. registerSingletonOr also
 * receives a built-in default for when a spec is absent or fails to inflate. Order matters: shared
 * objects such as Gson, KeyValueStorage, ReportUrlPrefs, EventBus and ConnectionObserver are
 * created before the objects wired to them. These same instances are both passed in directly and
 * registered, so both routes reach one object. Some types are registered as factories rather than
 * singletons. executor maps the callback mode to the executor callbacks run on.
 */
package unified.vpn.sdk

import android.content.Context
import com.anchorfree.bolts.Task
import com.anchorfree.toolkit.clz.ClassInflator
import com.anchorfree.toolkit.clz.ClassSpec
import com.google.gson.Gson
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import unified.vpn.sdk.analytics.BaseReportingUrlProvider
import unified.vpn.sdk.analytics.ConfigApiUrlProvider
import unified.vpn.sdk.analytics.PrefsConfigUrlProvider
import unified.vpn.sdk.analytics.ResourceUrlProvider
import unified.vpn.sdk.analytics.TelemetryUrlProvider
import unified.vpn.sdk.api.DefaultUrlRotatorFactory
import unified.vpn.sdk.config.RemoteSdkConfigSourceImpl

object UnifiedSdkDeps {

    @JvmStatic
    fun executor(callbackMode: UnifiedSdkConfig.CallbackMode): Executor = when (callbackMode) {
        UnifiedSdkConfig.CallbackMode.UI -> Task.UI_THREAD_EXECUTOR
        UnifiedSdkConfig.CallbackMode.BACKGROUND -> Task.BACKGROUND_EXECUTOR
        UnifiedSdkConfig.CallbackMode.BINDER -> DirectExecutor()
    }

    /**
     * Context is registered first, then DepsData is read from resources, because the storage, HTTP
     * configurer, rotator factory and notification delegate can each be replaced by a class named
     * there.
     */
    @Suppress("LongMethod")
    fun configure(context: Context) {
        DepsLocator.instance().registerSingleton(Context::class.java, context)

        val resourceReader = ResourceReader(context)
        val gson = GsonFactory.getGson()

        val externalDepsProvider = ExternalDepsProvider(resourceReader, gson)
        val externalDeps = externalDepsProvider.read()

        // Storage is resolved before anything that persists state. ReportUrlPrefs,
        // RemoteSdkConfigSourceImpl, CnlLocalRepository, DeviceIdStorage and the token and
        // credentials factories all receive this instance.
        val keyValueStorage = getKeyValueStorage(context, externalDeps)

        DepsLocator.instance().registerSingleton(NetworkSource::class.java, NetworkSourceFactory.create(context))
        val carrierDepsHolder = CarrierDepsHolder()
        DepsLocator.instance().registerSingleton(CarrierDepsHolder::class.java, carrierDepsHolder)

        DepsLocator.instance().registerSingleton(DepsData::class.java, externalDeps)
        DepsLocator.instance().registerSingleton(ServerIpsRotator::class.java, RoundRobinIpsRotator())
        // safeInflate gives null when okHttpConfigurer is absent or fails to inflate, and
        // HttpClientConfigurer.EMPTY is the fallback passed alongside it.
        DepsLocator.instance().registerSingletonOr(
            HttpClientConfigurer::class.java,
            safeInflate(externalDeps.okHttpConfigurer),
            HttpClientConfigurer.EMPTY
        )
        DepsLocator.instance().registerSingleton(Gson::class.java, gson)

        val eventBus = EventBus(context)
        DepsLocator.instance().registerSingleton(EventBus::class.java, eventBus)

        // configSource is created here but registered only further down, after RemoteVpnSuspend,
        // while the rotator factory and URL providers receive it directly.
        val configSource = UnifiedSdkConfigSource()
        val reportUrlPrefs = ReportUrlPrefs(keyValueStorage)
        DepsLocator.instance().registerSingleton(ReportUrlPrefs::class.java, reportUrlPrefs)

        val remoteSdkConfigSource = RemoteSdkConfigSourceImpl(gson, carrierDepsHolder, eventBus, keyValueStorage)
        DepsLocator.instance().registerSingleton(RemoteSdkConfigSource::class.java, remoteSdkConfigSource)

        val urlRotatorFactory = DefaultUrlRotatorFactory(
            reportUrlPrefs,
            gson,
            resourceReader,
            configSource,
            remoteSdkConfigSource,
        )

        // The built-in DefaultUrlRotatorFactory is always constructed above, even when an external
        // rotator factory is inflated in its place.
        DepsLocator.instance().registerSingletonOr(
            UrlRotatorFactory::class.java,
            safeInflate(externalDeps.rotatorFactoryClassSpec),
            urlRotatorFactory
        )

        DepsLocator.instance().registerSingleton(RetryService::class.java, RetryService())
        val largeBundleHandler = LargeBundleHandler()
        DepsLocator.instance().registerSingleton(LargeBundleHandler::class.java, largeBundleHandler)

        // Only the RemoteVpnSuspend wrapper is registered; the raw RemoteVpn is not placed in
        // DepsLocator.
        val remoteVpn = buildRemoteVpn(context, gson, largeBundleHandler)
        DepsLocator.instance().registerSingleton(RemoteVpnSuspend::class.java, RemoteVpnSuspend(remoteVpn))
        DepsLocator.instance().registerSingleton(UnifiedSdkConfigSource::class.java, configSource)
        DepsLocator.instance().registerSingleton(ResourceReader::class.java, resourceReader)

        // The observer gets its own single-thread scheduled executor. The same instance feeds the
        // telemetry provider, network status provider, network type source and CnlSwitchHandler.
        val connectionObserver = ConnectionObserverFactory.DEFAULT.create(
            context,
            Executors.newSingleThreadScheduledExecutor()
        ).also {
            DepsLocator.instance().registerSingleton(ConnectionObserver::class.java, it)
        }

        // Telemetry URLs come from three providers, listed as stored config, remote config API,
        // then bundled resources.
        val reportUrlProvider = TelemetryUrlProvider(
            reportUrlPrefs,
            connectionObserver,
            telemetryUrlProviders = listOf<BaseReportingUrlProvider>(
                PrefsConfigUrlProvider(configSource),
                ConfigApiUrlProvider(gson, remoteSdkConfigSource),
                ResourceUrlProvider(gson, resourceReader),
            ),
            eventBus,
        )
        DepsLocator.instance().registerSingleton(ReportUrlProvider::class.java, reportUrlProvider)

        // The local repository comes first and the remote one second, and CombinedCnlRepository
        // receives them in that order.
        val CnlRepositoryList = listOf(
            CnlLocalRepository(gson, keyValueStorage),
            CnlRemoteRepository(
                gson,
                resourceReader,
                remoteSdkConfigSource,
            ),
        )
        val cnlRepository = CombinedCnlRepository(CnlRepositoryList)
        val networkStatusProvider = BaseNetworkStatusProvider.create(context, eventBus, connectionObserver)

        val cnlConfigService = CnlConfigService(
            networkStatusProvider = networkStatusProvider,
            cnlRepository = cnlRepository,
        )
        DepsLocator.instance().registerSingleton(
            CnlConfigService::class.java,
            cnlConfigService
        )

        DepsLocator.instance().registerSingleton(BaseNetworkStatusProvider::class.java, networkStatusProvider)

        val switcherParamsReader = SwitcherParametersReader(gson)
        DepsLocator.instance().registerSingleton(SwitcherParametersReader::class.java, switcherParamsReader)

        DepsLocator.instance().registerSingleton(
            TransportFallbackHandler::class.java,
            TransportFallbackHandler(switcherParamsReader),
        )

        val captivePortalReconnectionHandler = CaptivePortalReconnectionHandler(3)
        DepsLocator.instance().registerSingleton(
            CaptivePortalReconnectionHandler::class.java,
            captivePortalReconnectionHandler,
        )

        val sdkConfigRotatorExceptionHandler = SdkConfigRotatorExceptionHandler(3)
        DepsLocator.instance().registerSingleton(
            SdkConfigRotatorExceptionHandler::class.java,
            sdkConfigRotatorExceptionHandler,
        )

        val managerProvider = ManagerProvider(context)
        val uDpSourceFactory = NetworkTypeSourceFactory(context, managerProvider, connectionObserver)

        // Another dedicated single-thread scheduled executor, this one passed to the network type
        // source.
        val networkTypeSource = uDpSourceFactory.create(Executors.newSingleThreadScheduledExecutor())
        DepsLocator.instance().registerSingleton(NetworkTypeSource::class.java, networkTypeSource)

        val deviceIDProvider = DeviceIDProvider(context, DeviceIdStorage(keyValueStorage))
        val switchableSourceFactory = SwitchableSourceFactory(context, networkTypeSource)
        DepsLocator.instance().registerSingleton(SwitchableSourceFactory::class.java, switchableSourceFactory)
        DepsLocator.instance().registerSingleton(DeviceIDProvider::class.java, deviceIDProvider)

        val credsSourcePicker = CredsSourcePicker(gson, resourceReader)
        DepsLocator.instance().registerSingleton(
            CredsSourcePicker::class.java,
            credsSourcePicker,
        )

        // RemoteDaemonService and CnlSwitchHandler each get their own IO-dispatcher scope that is
        // not tied to any lifecycle.
        val remoteDaemonService = RemoteDaemonService(context, CoroutineScope(Dispatchers.IO))

        val ucrTrackerFactory = UcrTrackerFactory(
            remoteDaemonService = remoteDaemonService,
        )

        DepsLocator.instance().registerSingleton(RemoteDaemonService::class.java, remoteDaemonService)
        DepsLocator.instance().registerSingleton(UcrTrackerFactory::class.java, ucrTrackerFactory)

        // registerFactory hands DepsLocator a factory instead of a built instance, so
        // SdkNetworkLayer and the types registered the same way below are produced by their
        // factories.
        DepsLocator.instance().registerFactory(SdkNetworkLayer::class.java, SdkNetworkLayerFactory(context))

        val cnlSwitchHandler = CnlSwitchHandler(
            configService = cnlConfigService,
            networkStatusProvider = connectionObserver,
            eventBus = eventBus,
            configSource = configSource,
            scope = CoroutineScope(Dispatchers.IO),
        )

        DepsLocator.instance().registerSingleton(
            CnlSwitchHandler::class.java,
            cnlSwitchHandler
        )

        // Inflated before the default delegate exists. The default is always registered under its
        // own class and is also the fallback for NotificationDelegate.
        val notificationDelegate = safeInflate(externalDeps.notificationDelegate)

        val defaultNotificationDelegate = DefaultNotificationDelegate(cnlSwitchHandler)
        DepsLocator.instance().registerSingleton(
            DefaultNotificationDelegate::class.java,
            defaultNotificationDelegate
        )

        DepsLocator.instance()
            .registerSingletonOr(
                NotificationDelegate::class.java,
                notificationDelegate,
                defaultNotificationDelegate
            )

        DepsLocator.instance().registerSingleton(Tracker::class.java, Tracker.INSTANCE)
        DepsLocator.instance().registerSingleton(PartnerCelpher::class.java, PartnerCelpher(context))

        // The token and credentials factories share the keyValueStorage chosen above, so a custom
        // storage class applies to them too.
        DepsLocator.instance().registerFactory(
            AccessTokenRepository::class.java,
            AccessTokenRepositoryFactory(keyValueStorage)
        )

        DepsLocator.instance().registerFactory(
            CredentialsRepository::class.java,
            CredentialsRepositoryFactory(keyValueStorage)
        )

        DepsLocator.instance().registerFactory(
            SdkApi::class.java,
            SdkApiFactory(context)
        )

        DepsLocator.instance().registerFactory(
            CarrierBackend::class.java,
            CarrierBackendFactory()
        )

        // PartnerApiFactory receives the first element of the app version, cast to String, plus a
        // fixed SDK version string.
        val appVersion = AndroidExtensions.getAppVersion(context)
        DepsLocator.instance().registerFactory(
            PartnerApi::class.java,
            PartnerApiFactory(
                context,
                appVersion.first as String,
                "5.6.0"
            )
        )
    }

    /**
     * Each call creates two new single-thread executors, one as the work dispatcher and one as the
     * public-state dispatcher, so work on each runs serially on its own thread.
     */
    private fun buildRemoteVpn(
        context: Context,
        gson: Gson,
        largeBundleHandler: LargeBundleHandler
    ): RemoteVpn = RemoteVpn(
        largeBundleHandler = largeBundleHandler,
        remoteService = RemoteServiceImpl(context),
        credentialsSerializer = VpnCredentialsSerializer(gson),
        dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
        publicStateDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    )

    /**
     * Returns the KeyValueStorage that registerSingletonOr yields, given the inflated custom class
     * or KeyValueStorageImpl; KeyValueStorageImpl is constructed even when a custom class is
     * supplied.
     */
    private fun getKeyValueStorage(
        context: Context,
        externalDeps: DepsData
    ): KeyValueStorage = DepsLocator.instance()
        .registerSingletonOr(
            KeyValueStorage::class.java,
            safeInflate(externalDeps.keyValueStorageClassSpec),
            KeyValueStorageImpl(context)
        )

    /**
     * Catches Throwable, so any failure to load or construct the class, errors included, becomes
     * null without logging, and a null spec also yields null.
     */
    fun <T> safeInflate(
        externalDeps: ClassSpec<T>?
    ): T? {
        return if (externalDeps != null) {
            try {
                ClassInflator.getInstance().inflateClass(externalDeps)
            } catch (e: Throwable) {
                null
            }
        } else {
            null
        }
    }
}
