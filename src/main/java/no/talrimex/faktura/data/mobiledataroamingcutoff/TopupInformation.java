/*
 * Serializable top-up state: whether the user may top up, a status enum giving the reason, and the
 * offered top-up options, which start as an empty list.
 */
package no.talrimex.faktura.data.mobiledataroamingcutoff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TopupInformation implements Serializable {

    public boolean userCanTopup;
    public Status status;
    public List<Topup> topups = new ArrayList<>();

    public enum Status {ALLOWED, USER_BELOW_18, BLOCKED_BY_PRODUCT, TOPUP_LIMIT_REACHED}
}
