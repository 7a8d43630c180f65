/*
 * Response payload holding a user's name and phone number.
 */
package com.velnovel.benchmarkboot.model.dto.rsp;

import lombok.Data;

@Data
public class UserRsp {
    private String name;

    private String phone;
}
