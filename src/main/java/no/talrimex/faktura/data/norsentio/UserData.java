/*
 * Snapshot of user details built for JSON. The names are passed in; the brand, employee flag,
 * owned-subscription numbers and contact details are read from application singletons when the
 * object is created.
 */
package no.talrimex.faktura.data.norsentio;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import no.talrimex.faktura.TelenorApplication;
import no.talrimex.faktura.bl.AppServiceManager;
import no.talrimex.faktura.bl.CustomersManager;

public class UserData {

	public UserData(String firstName, String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public final String firstName;
	public final String lastName;
	public final String brand = TelenorApplication.isDjuice() ? "djuice" : "telenor";
	/**
	 * Each of these initializers runs once, at construction. When customer information or a
	 * contact detail is missing, the field becomes null instead of throwing.
	 */
	public final Boolean isTelenorEmployee = AppServiceManager.getInstance().getCustomerInformation() == null
			? null : AppServiceManager.getInstance().getCustomerInformation().isTelenorEmployee;
	public final List<String> msisdnsForTelenorOwnedSubscriptions = AppServiceManager.getInstance().getCustomerInformation() == null
			? null : AppServiceManager.getInstance().getCustomerInformation().msisdnsForTelenorOwnedSubscriptions;
	public final String contactPhone = CustomersManager.getInstance().getContactDetail() == null
			? null : CustomersManager.getInstance().getContactDetail().phoneNumber;
	public final String contactEmail = CustomersManager.getInstance().getContactDetail() == null
			? null : CustomersManager.getInstance().getContactDetail().emailAddress;

	/**
	 * Round-trips through a JSON string because Gson serializes all the fields by reflection. By
	 * Gson's default, null fields are left out of the resulting object.
	 */
	public JsonObject toJsonObject() {
		Gson gson = new Gson();
		String json = gson.toJson(this);
		JsonParser parser = new JsonParser();
		JsonObject object = parser.parse(json).getAsJsonObject();
		return object;
	}
}
