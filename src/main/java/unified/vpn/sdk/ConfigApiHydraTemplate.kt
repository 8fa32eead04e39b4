/*
 * Reads the Hydra template for a client by fetching the template section from the config
 * registered under the client's carrier id. Fetching a suspending config is bridged into this
 * blocking read call. As a side effect, it records which config ids produced the template in the
 * extras map.
 */
package unified.vpn.sdk

import kotlinx.coroutines.runBlocking

internal class ConfigApiHydraTemplate(
    private val configs: Map<String, Config>
) : HydraTemplateSource {

    @Throws(InterruptedException::class)
    override fun read(
        clientInfo: ClientInfo,
        sessionConfig: SessionConfig,
        credentials: PartnerApiCredentials,
        extras: MutableMap<String, String?>
    ): String? {
        // runBlocking blocks the calling thread until the fetch finishes.
        return runBlocking {
            try {
                // An unknown carrier id gives null without any fetch.
                configs[clientInfo.carrierId]
                    ?.fetch(listOf(HydraTemplateSection), mapOf())
                    ?.let { sectionList ->
                        sectionList.getSection(HydraTemplateSection).also {
                            // Meta ids 3 and 7 are stored as "3,7". If the section or its meta is
                            // missing, null is stored instead.
                            extras[EXTRA_CONFIG_ID] = it?.meta?.ids?.joinToString(",")
                        }
                    }
                    ?.content
            } catch (th: Throwable) {
                // Any failure is treated as no template
                null
            }
        }
    }

    object HydraTemplateSection : SectionDescriptor(SECTION_SDK_HYDRA_TEMPLATE)

    companion object {
        const val EXTRA_CONFIG_ID = "hydra_template_config_id"
        const val SECTION_SDK_HYDRA_TEMPLATE: String = "sdk_hydra_template"
    }

}
