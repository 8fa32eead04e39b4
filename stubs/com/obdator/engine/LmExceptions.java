// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// The licence manager's exceptions. EngineNotActivated is unchecked: engine calls throw it when
// they are made without an activated licence.
package com.obdator.engine;

public final class LmExceptions {

    private LmExceptions() {
    }

    public static class WRLicenseManagerLicenseCheckFailure extends Exception {
        public WRLicenseManagerLicenseCheckFailure(String message) {
            super(message);
        }
    }

    public static class WRLicenseManagerUnexpectedError extends Exception {
        public WRLicenseManagerUnexpectedError(String message) {
            super(message);
        }
    }

    public static class WRLicenseManagerEngineNotActivated extends RuntimeException {
        public WRLicenseManagerEngineNotActivated(String message) {
            super(message);
        }
    }
}
