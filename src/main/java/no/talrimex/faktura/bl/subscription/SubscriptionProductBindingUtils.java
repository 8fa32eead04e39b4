/*
 * Helper that narrows a list of product bindings to the subscribed ones.
 */
package no.talrimex.faktura.bl.subscription;

import java.util.ArrayList;
import java.util.List;

import no.talrimex.faktura.data.subscription.SubscriptionProductBinding;

public class SubscriptionProductBindingUtils {

    private SubscriptionProductBindingUtils() {

    }

    public static List<SubscriptionProductBinding> filterSubscribed(List<SubscriptionProductBinding> bindings) {
        // Returns a new list in input order and leaves the argument unchanged; if nothing is
        // subscribed, the result is an empty list.
        List<SubscriptionProductBinding> filteredBindings = new ArrayList<SubscriptionProductBinding>();
        for(SubscriptionProductBinding binding : bindings) {
            if(binding.isSubscribed) {
                filteredBindings.add(binding);
            }
        }
        return filteredBindings;
    }

}
