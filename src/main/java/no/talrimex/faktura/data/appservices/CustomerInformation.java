/*
 * Serializable customer data made of one boolean flag and a list of MSISDN strings that starts as
 * an empty list rather than null.
 */
package no.talrimex.faktura.data.appservices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomerInformation implements Serializable {

    public boolean isTelenorEmployee;

    public List<String> msisdnsForTelenorOwnedSubscriptions = new ArrayList<>();
}
