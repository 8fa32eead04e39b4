/*
 * Builds the request bodies, query arguments and Authorization headers for the partner backend's
 * user and config endpoints, sends them through SdkApi, and turns the parsed entities into the
 * SDK's model types. Each public suspend method follows the same path: it creates an
 * ExternalTrackingData tagged with the client's carrier id, calls an api get, post, delete or
 * getStream with a parser, and maps the returned Result. The private map helpers replace null
 * response fields with empty strings, zero, default labels or empty lists, so callers receive
 * non-null model values. ApiJsonParser checks the backend result code through BaseResponse before
 * it deserializes the body into the requested class. The class holds only vals set at
 * construction, and device info is read once and reused by every login.
 */
package unified.vpn.sdk

import android.content.Context
import com.anchorfree.toolkit.utils.ObjectHelper
import java.io.InputStream
import java.util.UUID
import kotlin.collections.LinkedHashMap
import kotlin.collections.Map
import java.util.Date

/**
 * Wraps one SdkApi instance, so every request shares its transport, retry handling and parsers;
 * the Context is used only during construction.
 */
public class PartnerApi(
    context: Context,
    private val api: SdkApi,
    private val jsonParser: JsonParser,
    private val clientInfo: ClientInfo,
    private val appVersion: String,
    private val sdkVersion: String,
    deviceIdProvider: DeviceIDProvider,
    private val partnerCelpher: PartnerCelpher
) {

    /**
     * Computed once per instance, so each login reuses the same device fields and only the device
     * id passed with the auth method varies.
     */
    private val deviceInfo = DeviceInfo.from(context, deviceIdProvider)
    private val packageName: String = context.getPackageName()
    private val apiResponseMapper = ApiResponseMapper()

    // The backend expects a non-empty token value, so missing tokens are sent as "empty".
    private fun safeToken(token: String?): String {
        return if (token.isNullOrEmpty()) "empty" else token
    }

    /**
     * For example, a null token gives "Bearer empty", and "abc" gives "Bearer abc".
     */
    private fun authHeader(token: String?): String {
        return "Bearer " + safeToken(token)
    }

    suspend fun login(
        authMethod: AuthMethod,
        extras: android.os.Bundle,
        analyticsExtras: Map<String, String>,
        retry: RetryService.IRetry?
    ): Result<User> {

        // A fresh reference id is made for each login call and goes only into the analytics data,
        // not the request body.
        val refId = UUID.randomUUID().toString()
        val analytics = ExternalTrackingData("auth", "/user/login", refId, analyticsExtras)
        analytics.partnerCarrier = clientInfo.carrierId

        val deviceInfoMap =
            deviceInfo.asMap(authMethod.deviceId, clientInfo.carrierId, clientInfo.isClearDeviceId)
        // Insertion order matters because later puts overwrite earlier keys: client info, then
        // device info, then app data, then extras, so a Bundle extra named auth_method replaces
        // the auth method's type.
        val requestBody = kotlin.collections.mutableMapOf<String, String?>()
        if (authMethod.accessToken.isNullOrEmpty().not()) {
            requestBody["access_token"] = authMethod.accessToken
        }
        requestBody["auth_method"] = authMethod.type
        requestBody.putAll(clientInfo.asMap())
        requestBody.putAll(deviceInfoMap)

        // App signature and version fields are added only when the device map holds a non-null
        // device_id.
        deviceInfoMap["device_id"]?.let { deviceId ->
            requestBody.putAll(appMap(deviceId))
        }

        // Bundle.getString returns null for values that are not strings, so such extras are sent
        // with a null value.
        for (key in extras.keySet()) {
            requestBody.put(key, extras.getString(key))
        }

        return api.post(
            "/user/login",
            null,
            SdkRequestBody.create(requestBody),
            null,
            analytics,
            retry,
            ApiJsonParser(jsonParser, LoginResponse::class.java),
            null
        )
            .map { response -> User(response.accessToken, mapSubscriber(response.subscriber)) }
    }

    private fun mapSocial(social: SocialEntity?): Social {
        val email: String = social?.email ?: ""
        val vpnhub: String = social?.vpnHub ?: ""
        return Social(email, vpnhub)
    }

    /**
     * A missing bundle maps to id 0, empty name and both limits 0.
     */
    private fun mapBundle(bundle: BundleEntity?): Bundle {
        val id: Long = bundle?.id ?: 0
        val sessionsLimit: Long = bundle?.sessionsLimit ?: 0
        val name: String = bundle?.name ?: ""
        val devicesLimit: Long = bundle?.devicesLimit ?: 0
        return Bundle(id, name, devicesLimit, sessionsLimit)
    }

    private fun mapPurchase(p: PurchaseEntity): Purchase {
        return Purchase(p.id, p.type ?: "", p.checkTime)
    }

    /**
     * Nullable text fields become empty strings and null purchases become an empty list, while
     * both dates stay nullable.
     */
    private fun mapSubscriber(subscriber: SubscriberEntity): Subscriber {
        val id: Long = subscriber.id
        val name: String = subscriber.name ?: ""
        val carrierId: String = subscriber.carrierId ?: ""
        val condition: Long = subscriber.condition
        val givenName: String = subscriber.givenName ?: ""
        val purchases: List<Purchase> = (subscriber.purchases ?: emptyList())
            .map { p -> mapPurchase(p) }
        val authMethod: String = subscriber.authMethod ?: ""
        val activatedDevices: Long = subscriber.activatedDevices
        val registrationTime: Date? = subscriber.registrationTime
        val activeSessions: Long = subscriber.activeSessions
        val connectionTime: Date? = subscriber.connectionTime
        val bundle: Bundle = mapBundle(subscriber.bundle)
        val extref: String = subscriber.extref ?: ""
        val locale: String = subscriber.locale ?: ""
        val social: Social = mapSocial(subscriber.social)

        // Arguments are positional and their order differs from the order the locals were read, so
        // it must follow the Subscriber constructor exactly.
        return Subscriber(
            id,
            name,
            authMethod,
            givenName,
            condition,
            extref,
            bundle,
            activatedDevices,
            activeSessions,
            carrierId,
            registrationTime,
            connectionTime,
            locale,
            social,
            purchases
        )
    }

    // Signature and version parameters identifying the app to the backend.
    private fun appMap(deviceId: String): Map<String, String?> {
        val result = kotlin.collections.mutableMapOf<String, String>()
        val suffix = ObjectHelper.requireNonNull(deviceId)
        val duss = partnerCelpher.nativeDuss(suffix)
        val ducs = partnerCelpher.nativeDusc()

        // Each array is joined with commas, so ["a","b"] becomes "a,b", and an empty array becomes
        // an empty value.
        result["app_signatures"] = duss.joinToString(",")
        result["signatures"] = ducs.joinToString(",")
        result["app_version"] = appVersion
        result["sdk_version"] = sdkVersion
        // These keys are written after the device map in login's body, so they replace any device
        // entries with the same names.
        result["app"] = packageName
        return result
    }

    /**
     * Sends a connection test event without analytics data or retry and discards the response body
     * through ApiParser.none.
     */
    suspend fun perf(accessToken: String?, connectionTestEvent: ConnectionTestEvent): Result<Unit> {
        val performance: android.os.Bundle = connectionTestEvent.toBundle()
        val requestBody = kotlin.collections.mutableMapOf<String, String?>()

        requestBody["app"] = packageName
        requestBody["app_version"] = appVersion

        // Event keys are copied after app and app_version, so an event key with either name
        // overwrites the package or version value.
        for (key in performance.keySet()) {
            requestBody[key] = performance.getString(key)
        }

        return api.post(
            "/user/perf",
            null,
            SdkRequestBody.create(requestBody),
            mapOf(Pair("Authorization", authHeader(accessToken))),
            null,
            null,
            SdkApi.ApiParser.none,
            null
        ).map { u -> Unit }
    }

    suspend fun logout(token: String?, analyticsExtras: Map<String, String>) {
        val analytics = ExternalTrackingData("/user/logout", analyticsExtras)
        analytics.partnerCarrier = clientInfo.carrierId

        api.get(
            "/user/logout",
            null,
            mapOf(Pair("Authorization", authHeader(token))),
            analytics,
            null,
            ApiJsonParser(jsonParser, BaseResponse::class.java),
            null
        )
    }

    suspend fun provide(
        accessToken: String?,
        request: CredentialsRequest,
        analyticsExtras: Map<String, String>,
        iRetry: RetryService.IRetry?
    ): Result<PartnerApiCredentials> {

        val analytics = ExternalTrackingData("/user/provide", analyticsExtras)
        analytics.partnerCarrier = clientInfo.carrierId

        val requestBody = kotlin.collections.mutableMapOf<String, String?>()
        // Always asks for the IP address, while location, hydra routes and profile are added only
        // when set.
        requestBody["ipaddr"] = "true"

        if (request.location.length > 0) {
            requestBody["location"] = request.location
        }
        requestBody["type"] = request.connectionType.code
        requestBody["app_version"] = appVersion
        requestBody["sdk_version"] = sdkVersion

        if (request.isHydraRoutes) {
            requestBody["hydra_routes"] = "true"
        }
        requestBody["config_version"] = request.configVersion

        val locationProfile = request.locationProfile ?: ""
        if (locationProfile.length > 0) {
            requestBody["profile"] = locationProfile
        }

        // A null proxy sends neither key, an empty string sends proxy_optimal=true, and any other
        // value is sent as proxy_location.
        request.locationProxy?.let {
            if (it.isEmpty()) {
                requestBody["proxy_optimal"] = "true"
            } else {
                requestBody["proxy_location"] = request.locationProxy
            }
        }

        val userDns = request.userDns ?: ""
        val customDns = request.customDns ?: ""
        // User DNS wins: with userDns "a" and customDns "b" only user_dns=a is sent, and
        // custom_dns is sent only when userDns is empty.
        if (userDns.length > 0 || customDns.length > 0) {
            if (userDns.length > 0) {
                requestBody["user_dns"] = userDns
            } else {
                requestBody["custom_dns"] = request.customDns
            }
        }

        // Extras with null or empty values are skipped; the rest are added last and therefore
        // override any earlier key of the same name, such as type.
        for (key in request.extras.keys) {
            val value = request.extras.get(key)
            if (!value.isNullOrEmpty()) {
                requestBody.put(key, value)
            }
        }

        // The whole body goes as query arguments of a GET, and the parsed entity is converted by
        // ApiResponseMapper.
        return api.get(
            "/user/provide",
            requestBody,
            mapOf(Pair("Authorization", authHeader(accessToken))),
            analytics,
            iRetry,
            ApiJsonParser(jsonParser, PartnerApiCredentialsEntity::class.java),
            null
        ).map { entity -> apiResponseMapper.toApi(entity) }
    }

    /**
     * Checks credentials by sending username and password as query arguments without an
     * Authorization header or retry.
     */
    suspend fun verify(credentials: PartnerApiCredentials,
                       analyticsExtras: Map<String, String>): Result<Unit> {
        val analytics = ExternalTrackingData("/user/verify", analyticsExtras)
        analytics.partnerCarrier = clientInfo.carrierId

        return api.get(
            "/user/verify",
            mapOf(
                "username" to credentials.username,
                "password" to credentials.password
            ),
            null,
            analytics,
            null,
            ApiJsonParser(jsonParser, BaseResponse::class.java),
            null
        ).map { response -> Unit }
    }

    suspend fun current(
        token: String?,
        analyticsExtras: Map<String, String>,
        iRetry: RetryService.IRetry?
    ): Result<User> {

        val analytics = ExternalTrackingData("/user/current", analyticsExtras)
        analytics.partnerCarrier = clientInfo.carrierId

        return api.get(
            "/user/current",
            null,
            mapOf(Pair("Authorization", authHeader(token))),
            analytics,
            iRetry,
            ApiJsonParser(jsonParser, CurrentUserResponse::class.java),
            null
        ).map { response -> User(token, mapSubscriber(response.subscriber)) }
    }

    suspend fun remainingTraffic(
        token: String?,
        analyticsExtras: Map<String, String>,
        iRetry: RetryService.IRetry?
    ): Result<RemainingTraffic> {

        val analytics = ExternalTrackingData("/user/remainingTraffic", analyticsExtras)
        analytics.partnerCarrier = clientInfo.carrierId

        return api.get(
            "/user/remainingTraffic",
            null,
            mapOf(Pair("Authorization", authHeader(token))),
            analytics,
            iRetry,
            ApiJsonParser(jsonParser, RemainingTrafficEntity::class.java),
            null
        ).map { entity -> RemainingTraffic(entity.result, entity.trafficStart,
            entity.trafficLimit, entity.trafficUsed, entity.trafficRemaining) }
    }

    /**
     * Missing labels become a default LocationLabel, and missing text fields become empty strings.
     */
    private fun mapLocation(loc: LocationEntity): Location {
        return Location(
            loc.name ?: "",
            loc.description ?: "",
            loc.status ?: "",
            loc.labels ?: LocationLabel()
        )
    }

    /**
     * The description is empty when either labels or its description is missing.
     */
    private fun mapLocationProfile(profile: LocationProfileEntity): LocationProfile {
        val name = profile.name ?: ""
        val description: String? = profile.labels?.description
        val labels: ProfileLabel = ProfileLabel(description ?: "")
        return LocationProfile(name, labels)
    }

    private fun mapDnsServer(server: DnsServerEntity): DnsServer {
        return DnsServer(server.name ?: "", server.label ?: "")
    }

    suspend fun locations(
        token: String?,
        type: ConnectionType,
        analyticsExtras: Map<String, String>,
        iRetry: RetryService.IRetry?
    ): Result<AvailableLocations> {

        val analytics = ExternalTrackingData("/user/locations", analyticsExtras)
        analytics.partnerCarrier = clientInfo.carrierId

        val args = mapOf(
            "type" to type.code,
            "app_version" to appVersion,
            "sdk_version" to sdkVersion
        )

        return api.get(
            "/user/locations",
            args,
            mapOf(Pair("Authorization", authHeader(token))),
            analytics,
            iRetry,
            ApiJsonParser(jsonParser, AvailableLocationsEntity::class.java),
            null
        ).map { entity ->

            val locations = (entity.locations ?: emptyList()).map { loc -> mapLocation(loc) }
            val dnsServers = (entity.dnsServers ?: emptyList()).map { dns -> mapDnsServer(dns) }
            val profiles = (entity.profiles ?: emptyList()).map { profile -> mapLocationProfile(profile) }
            AvailableLocations(locations, dnsServers, profiles)
        }
    }

    suspend fun purchase(
        accessToken: String?,
        token: String?,
        type: String?,
        analyticsExtras: Map<String, String>,
        iRetry: RetryService.IRetry?
    ): Result<Unit> {

        val analytics = ExternalTrackingData("/user/purchase", analyticsExtras)
        analytics.partnerCarrier = clientInfo.carrierId

        // Type and token go in the POST body and may be null there; the response body is ignored.
        return api.post(
            "/user/purchase",
            null,
            SdkRequestBody.create(mapOf(Pair("type", type), Pair("token", token))),
            mapOf(Pair("Authorization", authHeader(accessToken))),
            analytics,
            iRetry,
            SdkApi.ApiParser.none,
            null
        ).map { u -> Unit }
    }

    suspend fun deletePurchase(
        accessToken: String?,
        purchaseId: String?,
        analyticsExtras: Map<String, String>,
        iRetry: RetryService.IRetry?
    ): Result<Unit> {

        val analytics = ExternalTrackingData("/user/purchase", analyticsExtras)
        analytics.partnerCarrier = clientInfo.carrierId

        // The purchase id travels as a query argument of a DELETE, with no request body.
        return api.delete(
            "/user/purchase",
            mapOf("purchase_id" to purchaseId),
            null,
            mapOf(Pair("Authorization", authHeader(accessToken))),
            analytics,
            iRetry,
            SdkApi.ApiParser.none,
            null
        ).map { u -> Unit }
    }

    suspend fun configToken(
        accessToken: String?,
        storedToken: String?,
        params: Map<String, String>,
        analyticsExtras: Map<String, String>
    ): Result<ConfigTokenResponse> {
        // A LinkedHashMap keeps the insertion order auth_method, auth_token, params for
        // serialization.
        val data: MutableMap<String, Any?> = LinkedHashMap()
        data.put("auth_method", "user")
        data.put("auth_token", accessToken)
        data.put("params", params)

        // The stored token is passed only to the analytics helper; the access token itself goes in
        // the body instead of an Authorization header.
        val analytics = ExternalTrackingData(
            "auth",
            "/config/token",
            java.util.UUID.randomUUID().toString(),
            TokenApiAnalytics.forTokenRequest(analyticsExtras, storedToken)
        )
        analytics.partnerCarrier = clientInfo.carrierId

        // Sent once with no retry service, and the parsed ConfigTokenResponse is returned without
        // further mapping.
        return api.post(
            "/config/token",
            null,
            SdkRequestBody.create(jsonParser.serialize(data)),
            null,
            analytics,
            null,
            ApiJsonParser(jsonParser, ConfigTokenResponse::class.java),
            TokenApiAnalytics.forToken()
        )
    }

    suspend fun configCheck(
        token: String?,
        configs: Map<String, String>,
        params: Map<String, String>,
        analyticsBundle: Map<String, String>
    ): Result<ConfigDataResponse> {
        val paramsNew: MutableMap<String, String?> = LinkedHashMap()
        paramsNew.putAll(analyticsBundle)

        val combinedParams: MutableMap<String, String?> = mutableMapOf()
        // The SDK's own version keys are put after the caller's params, so a param named
        // app_version is replaced by appVersion.
        combinedParams.putAll(params)
        combinedParams.put("app_version", appVersion)
        combinedParams.put("sdk_version", sdkVersion)

        val data = mapOf(
            "configs" to configs,
            "params" to combinedParams,
        )

        val analytics: ExternalTrackingData = ExternalTrackingData(
            "api",
            "/config/check",
            UUID.randomUUID().toString(),
            analyticsBundle
        )
        analytics.partnerCarrier = clientInfo.carrierId

        // The same data map is both serialized as the body and given to
        // TokenApiAnalytics.forCheck, so analytics see exactly what was sent.
        return api.post(
            "/config/check",
            null,
            SdkRequestBody.create(jsonParser.serialize(data)),
            mapOf(Pair("Authorization", authHeader(token))),
            analytics,
            null,
            ApiJsonParser(jsonParser, ConfigDataResponse::class.java),
            TokenApiAnalytics.forCheck(data)
        )
    }

    suspend fun configGet(
        meta: ConfigSectionMeta?,
        section: String?,
        version: String?,
        analyticsBundle: Map<String, String>
    ): Result<InputStream> {
        val refId = UUID.randomUUID().toString()
        val analytics = ExternalTrackingData("api", "/config/check", refId, analyticsBundle)
        analytics.partnerCarrier = clientInfo.carrierId

        // Returns the raw response stream with no JSON parsing or result-code check, and no
        // Authorization header or retry.
        return api.getStream("/config/get/" + version, null, null, analytics, null,
            TokenApiAnalytics.forGet(meta, section, version)
        )
    }

    /**
     * Used for every JSON endpoint: one class object selects the response type that is
     * deserialized after the common result check.
     */
    public class ApiJsonParser<T : Any>(private val jsonParser: JsonParser, private val clazz: Class<T>) :
        SdkApi.ApiParser<T> {

        @Throws(Exception::class)
        override fun parse(data: CallbackData): T {
            try {
                // The body is parsed twice: once as BaseResponse to read result and error, then
                // again as the target class.
                val response = jsonParser.deserialize(
                    data.body,
                    BaseResponse::class.java
                )
                // Any result outside the success set raises PartnerApiException with the HTTP
                // code, and missing result or error text becomes empty.
                if (!PartnerApiContract.SUCCESS_RESPONSES.contains(response.result)) {
                    throw PartnerApiException(
                        data.httpCode,
                        response.result ?: "",
                        response.error ?: ""
                    )
                }
                return jsonParser.deserialize(data.body, clazz)
            } catch (e: PartnerApiException) {
                // Rethrown as is so the general catch below does not replace the backend's result
                // code with PARSE_EXCEPTION.
                throw e
            } catch (e: Exception) {
                // Any other failure, such as malformed JSON, keeps only the HTTP code, and the
                // original message and cause are not carried over.
                throw PartnerApiException(data.httpCode, "PARSE_EXCEPTION", "")
            }
        }
    }
}
