/*
 * Shows each subscription in a list row as the name of the contact whose phone number matches the
 * subscription's msisdn, or as the formatted number when no contact matches. Each row is inflated
 * once with a ViewHolder stored as its tag, so later calls to getView only change the text.
 */
package no.talrimex.faktura.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import no.talrimex.faktura.R;
import no.talrimex.faktura.bl.contact.ContactManager;
import no.talrimex.faktura.bl.contact.ContactUtils;
import no.talrimex.faktura.data.SubscriptionContact;
import no.talrimex.faktura.data.SubscriptionModel;

public class SubscriptionAdapter extends ArrayAdapter<SubscriptionModel> {

    public SubscriptionAdapter(Context context, List<SubscriptionModel> items) {
        super(context, R.layout.list_item_subscription, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a recycled row that already carries a ViewHolder tag, because every row
        // is made by inflateView; reusing it avoids inflating a new row.
        View v = convertView;

        if (v == null) {
            v = inflateView();
        }

        ViewHolder holder = (ViewHolder) v.getTag();
        // Binding runs on both paths, so a recycled row never keeps the previous subscription's
        // name.
        updateContent(holder, position);

        return v;
    }

    private View inflateView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewToUse = inflater.inflate(R.layout.list_item_subscription, null);
        ViewHolder holder = new ViewHolder(viewToUse);
        viewToUse.setTag(holder);

        return viewToUse;
    }

    private void updateContent(ViewHolder holder, int position) {
        SubscriptionModel sub = getItem(position);
        // The contact lookup runs on every bind, including recycled rows; a null result falls back
        // to the formatted number.
        SubscriptionContact contact = ContactManager.getInstance().getContactByPhoneNumber(sub.msisdn);
        if(contact == null) {
            holder.name.setText(ContactUtils.getFormattedPhoneNumber(sub.msisdn));
        } else {
            holder.name.setText(contact.getName());
        }
    }

    /**
     * Keeps the name TextView so that rebinding a row needs no findViewById.
     */
    static class ViewHolder {
        public final TextView name;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
        }
    }
}
