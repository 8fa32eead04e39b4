/*
 * Sends an authenticated DELETE for one license, with the license id filled into a URL template.
 * It keeps the URL and the raw server reply for callers to read afterwards. On a
 * ServerCodeException or ServerErrorException, the error body is stored as the raw response before
 * the exception is rethrown, so the getters still show what the server answered. The cache file is
 * not split per subscription.
 */
package no.talrimex.faktura.operation;

import no.talrimex.faktura.bl.UserManager;
import no.talrimex.faktura.network.framework.IOperationListener;
import no.talrimex.faktura.network.framework.Operation;
import no.talrimex.faktura.network.framework.TelenorConstants;
import no.talrimex.faktura.util.ServerCodeException;
import no.talrimex.faktura.util.ServerErrorException;

public class DeactivateLicenseOperation extends TelenorOperation {
    private String mDeactivateLicenseUrl;
    private String mDeactivateLicenseRawResponse;
    private final String mLicenseId;

    public DeactivateLicenseOperation(Operation.OperationContext operationContext,
                                      IOperationListener listener, int operationId, String licenseId) {
        super(operationContext, listener);
        this.mLicenseId = licenseId;
        separateCacheFileBySubscription(false);
    }

    @Override
    protected String getCacheFileName() {
        // The cache name is prefixed with the license id, e.g. "L42" plus the base name, so each
        // license gets its own cache file; a null id becomes the text "null".
        return (mLicenseId == null ? "null" : mLicenseId) + super.getCacheFileName();
    }

    @Override
    public void execute() throws Exception {
        super.execute();
        if (!UserManager.getInstance().hasValidAccessToken()) {
            throw new Exception("logged_out");
        }
        // The URL is stored before the request, so getDeactivateLicenseUrl reports it even when
        // the call fails.
        mDeactivateLicenseUrl = createDeactivateLicenseUrl();
        try {
            mDeactivateLicenseRawResponse = getRawResponse(mDeactivateLicenseUrl, "DELETE", createHeaders(), null, null);
        } catch (ServerCodeException e) {
            mDeactivateLicenseRawResponse = e.getErrorResponse();
            throw e;
        } catch (ServerErrorException e) {
            mDeactivateLicenseRawResponse = e.getErrorResponse();
            throw e;
        }
    }

    private String createDeactivateLicenseUrl() {
        // String.replace rejects a null replacement, so the license id must be non-null by the
        // time execute runs.
        return TelenorConstants.URL_DEACTIVATE_LICENSE.replace("{licenseId}", mLicenseId);
    }

    public String getDeactivateLicenseUrl() {
        return mDeactivateLicenseUrl;
    }

    public String getDeactivateLicenseRawResponse() {
        return mDeactivateLicenseRawResponse;
    }

}
