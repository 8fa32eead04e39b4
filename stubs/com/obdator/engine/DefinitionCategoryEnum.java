// Stand-in for the vendor's mobile-security engine (com.obdator.engine), which no registry serves.
// The category a malware definition belongs to.
package com.obdator.engine;

public enum DefinitionCategoryEnum {
    Unclassified,
    Adware,
    PUAAdSDK,
    PUA,
    Spyware,
    SystemMonitor,
    Trojan,
    Worm,
    Rootkit
}
