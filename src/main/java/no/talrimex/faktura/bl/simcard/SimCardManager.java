/*
 * Lazily created singleton with local format checks for a SIM PIN and a SIM number.
 */
package no.talrimex.faktura.bl.simcard;

public class SimCardManager {

    private static SimCardManager mInstance;

    public static SimCardManager getInstance() {
        if (mInstance == null) {
            mInstance = new SimCardManager();
        }

        return mInstance;
    }

    private SimCardManager() {

    }

    public boolean isLocalPinValid(String pin) {
        try {
            // Valid means it parses as an int, is non-zero and has exactly four characters: "1234"
            // passes, while "0000" and "12a4" fail.
            int i = Integer.valueOf(pin);
            return i != 0 && pin.length() == 4;
        } catch (NumberFormatException e) {
        }
        return false;
    }

    public boolean isLocalSimNumberValid(String simNumber) {
        return simNumber.length() == 20;
    }

}
