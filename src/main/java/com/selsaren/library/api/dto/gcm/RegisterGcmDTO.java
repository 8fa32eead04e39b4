/*
 * Response body of the push-token update call, exposing its response string.
 */
package com.selsaren.library.api.dto.gcm;

import com.selsaren.library.api.dto.BaseDTO;

public class RegisterGcmDTO extends BaseDTO {
	private String response;

	public RegisterGcmDTO() {

	}
	
	public String getResponse() {
		return response;
	}
}
