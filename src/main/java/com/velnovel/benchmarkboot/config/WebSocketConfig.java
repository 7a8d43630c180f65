/*
 * Registers a ServerEndpointExporter bean, which scans the application for classes annotated with
 * @ServerEndpoint and registers each one as a WebSocket endpoint with the container.
 */
package com.velnovel.benchmarkboot.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
public class WebSocketConfig {

    /**
     * 注入ServerEndpointExporter
     * 这个Bean会自动注册使用@ServerEndpoint注解声明的Websocket endpoint
     **/
    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        return new ServerEndpointExporter();
    }

}
