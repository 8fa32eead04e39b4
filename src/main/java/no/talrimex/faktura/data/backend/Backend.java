/*
 * Enumerates the selectable server environments. Each one carries a display name and three base
 * URLs taken from BackendContract.Url: one for the general API, one for login and one for
 * configuration. Several entries send login and configuration to a different environment than
 * their API base, so these three URLs must not be assumed equal.
 */
package no.talrimex.faktura.data.backend;

public enum Backend {

    PRODUCTION("Production", BackendContract.Url.BASE_PRODUCTION, BackendContract.Url.BASE_PRODUCTION,
            BackendContract.Url.BASE_PRODUCTION),
    TEST("Test", BackendContract.Url.BASE_TEST, BackendContract.Url.BASE_TEST, BackendContract.Url.BASE_TEST),
    /**
     * Mixes hosts: the API and configuration go to the first mock base, while login goes to
     * production.
     */
    MOCK("Mock DEV", BackendContract.Url.BASE_MOCK_JANI, BackendContract.Url.BASE_PRODUCTION,
            BackendContract.Url.BASE_MOCK_JANI),
    /**
     * The API goes through the mock-proxy base, while login and configuration use the test host.
     */
    TELENOR_MOCK("Carrier MOCK", BackendContract.Url.BASE_MOCK_TELENOR, BackendContract.Url.BASE_TEST,
            BackendContract.Url.BASE_TEST),
    TELENOR_BRUMM("Carrier BRUMM", BackendContract.Url.BASE_BRUMM, BackendContract.Url.BASE_TEST,
            BackendContract.Url.BASE_TEST),
    TELENOR_TUSSI("Carrier TUSSI", BackendContract.Url.BASE_TUSSI, BackendContract.Url.BASE_TEST,
            BackendContract.Url.BASE_TEST),
    TELENOR_SYS("Carrier SYS", BackendContract.Url.BASE_SYS, BackendContract.Url.BASE_TEST,
            BackendContract.Url.BASE_TEST);

    public final String NAME;
    public final String URL_BASE;
    public final String URL_LOGIN;
    public final String URL_CONFIG;
    /**
     * Set where it is declared rather than in the constructor, so every constant shares the same
     * localhost callback.
     */
    public final String URL_SSO_CALLBACK = BackendContract.Url.LOCALHOST;

    Backend(String name, String base, String login, String config) {
        this.NAME = name;
        this.URL_BASE = base;
        this.URL_LOGIN = login;
        this.URL_CONFIG = config;
    }
}
