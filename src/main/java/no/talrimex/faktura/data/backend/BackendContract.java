/*
 * Holds the base URL constants that the Backend entries are built from. Each BASE_ value ends in a
 * slash, so callers can append relative paths directly. The localhost constant has no trailing
 * slash.
 */
package no.talrimex.faktura.data.backend;

public class BackendContract {

  public static class Url {

    public static final String BASE_PRODUCTION = "https://api.billing.example/";
    public static final String BASE_TEST = "https://test-api.billing.example/";
    /**
     * Unlike the others, this base is plain HTTP with an explicit port.
     */
    public static final String BASE_MOCK_JANI = "http://mock.billing.example:1020/";
    /**
     * This base includes a path prefix, so relative paths resolve beneath it.
     */
    public static final String BASE_MOCK_TELENOR = "https://test-api.billing.example/mock-proxy/v1/";
    public static final String BASE_BRUMM = "https://attest-api.billing.example/";
    public static final String BASE_TUSSI = "https://itest-api.billing.example/";
    public static final String BASE_SYS = "https://systest-api.billing.example/";
    public static final String LOCALHOST = "http://localhost";
  }
}
