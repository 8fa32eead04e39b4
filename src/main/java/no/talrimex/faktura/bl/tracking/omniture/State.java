/*
 * Builds and sends tracked screen states. It reuses the Event builder, adds a product category,
 * and send() forwards to OmnitureManager.trackState.
 */
package no.talrimex.faktura.bl.tracking.omniture;

import java.util.Map;

import no.talrimex.faktura.R;

public class State extends Event {

	protected State(String name, Map<String, Object> contextData) {
		super(name, contextData);
	}

	@Override
	public void send() {
		OmnitureManager.getInstance().trackState(mName, mContextData);
	}
	
	
	public static class Builder extends Event.Builder {

		@Override
		protected Trackable newTrackable() {
			return new State(mName, mContextData);
		}
		
		public Event.Builder addProductCategory(int groupId, String groupName) {
	    	// Stores the group id as decimal text next to the group name.
	    	putContextData(R.string.tracking_object_product_category_id, Integer.toString(groupId));
	    	putContextData(R.string.tracking_object_product_category_name, groupName);
	    	return this;
		}
	}
}
