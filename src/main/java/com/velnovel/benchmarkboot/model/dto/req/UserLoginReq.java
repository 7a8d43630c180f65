/*
 * Login request body holding the username and password as sent.
 */
package com.velnovel.benchmarkboot.model.dto.req;

import lombok.Data;

@Data
public class UserLoginReq {
    private String username;

    private String password;
}
