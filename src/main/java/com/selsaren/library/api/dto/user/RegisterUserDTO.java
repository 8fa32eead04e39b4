/*
 * Response body of the user data registration call, exposing its response string.
 */
package com.selsaren.library.api.dto.user;

import com.selsaren.library.api.dto.BaseDTO;

public class RegisterUserDTO extends BaseDTO {
    private String response;

    public RegisterUserDTO() {

    }

    public String getResponse() {
        return response;
    }
}
