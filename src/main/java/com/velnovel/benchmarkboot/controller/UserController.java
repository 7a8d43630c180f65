/*
 * Serves the login endpoints: a fixed current-user profile, a login that compares the request
 * against one configured username and password, and a logout that only acknowledges.
 */
package com.velnovel.benchmarkboot.controller;

import com.velnovel.benchmarkboot.model.dto.req.UserLoginReq;
import com.velnovel.benchmarkboot.model.dto.rsp.ResponseDto;
import com.velnovel.benchmarkboot.model.dto.rsp.UserRsp;

import io.swagger.annotations.Api;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户登录
 *
 */
@Api(tags = "用户登录")
@RestController
public class UserController {

    // The built-in account; the settings login.username and login.password replace it.
    @Value("${login.username:admin}")
    private String username;
    @Value("${login.password:polardbx}")
    private String password;

    @GetMapping("/api/currentUser")
    public ResponseDto<UserRsp> queryCurrent() {
        UserRsp rsp = new UserRsp();
        rsp.setName("PolarDB-X");
        rsp.setPhone("123456889");

        return new ResponseDto<>(rsp);
    }

    @PostMapping("/api/login/account")
    public ResponseDto login(@NotNull @RequestBody UserLoginReq req) {
        // Both configured values come from @Value with defaults, so they are never null, and a
        // null field in the request just fails the match. A mismatch is thrown as a
        // RuntimeException instead of being returned as a failure body.
        if (username.equals(req.getUsername()) && password.equals(req.getPassword())) {
            return new ResponseDto<>();
        } else {
            throw new RuntimeException("login failed");
        }
    }

    @PostMapping("/api/login/outLogin")
    public ResponseDto logout() {
        return new ResponseDto<>();
    }
}
