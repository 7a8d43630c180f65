/*
 * Starts the Spring Boot service and registers two beans: an exception resolver that turns handler
 * errors into the JSON status envelope, and a converter set in which fastjson reads and writes
 * application/json bodies.
 */
package com.velnovel.benchmarkboot;

import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.velnovel.benchmarkboot.exception.BaseJsonSerializeHandlerExceptionResolver;

import java.util.Collections;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;

@SpringBootApplication
public class BenchmarkBootApplication {

    public static void main(String[] args) {
        SpringApplication.run(BenchmarkBootApplication.class, args);
    }

    /**
     * Every error of a JSON handler answers {"status":{"errCode":..,"message":..}}.
     */
    @Bean
    public BaseJsonSerializeHandlerExceptionResolver jsonExceptionResolver() {
        return new BaseJsonSerializeHandlerExceptionResolver();
    }

    /**
     * fastjson reads and writes application/json, so the @JSONField formats of the entities apply.
     */
    @Bean
    public HttpMessageConverters fastJsonHttpMessageConverters() {
        FastJsonHttpMessageConverter converter = new FastJsonHttpMessageConverter();
        // Limiting fastjson to application/json keeps it off other media types.
        // HttpMessageConverters combines this converter with Spring Boot's defaults, so other
        // types still have handlers.
        converter.setSupportedMediaTypes(Collections.singletonList(MediaType.APPLICATION_JSON));
        return new HttpMessageConverters(converter);
    }
}
