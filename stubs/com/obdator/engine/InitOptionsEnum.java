// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// The licence options the app asks for.
package com.obdator.engine;

public enum InitOptionsEnum {
    OPTION_CLOUD_SCAN,
    OPTION_LOCAL_SCAN,
    OPTION_FILE_SCAN,
    OPTION_SECUREWEB,
    OPTION_APPREP,
    OPTION_QRESTORE,
    OPTION_PERSISTENT
}
