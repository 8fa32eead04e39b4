/*
 * A plain mutable bean with no logic: every field starts null and changes only through its setter,
 * and nothing here checks that prefix matches the country name.
 */
package no.talrimex.faktura.data;

/**
 * A country of the roaming country list, grouped by the first letter of its name.
 */
public class CountryModel {

    private String prefix;
    private String countryName;
    private String mcc;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }
}
