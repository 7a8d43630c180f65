package com.velnovel.benchmarkboot.model.dto.rsp;

import java.util.HashMap;
import java.util.Map;

/**
 * Envelope of every JSON answer: {"status":{"errCode":200,"message":"success"},"data":...}. Errors
 * use the same status object through BaseJsonSerializeHandlerExceptionResolver.
 */
public class ResponseDto<T> {
    private final Map<String, Object> status = new HashMap<>(4);

    private T data;

    public ResponseDto() {
        status.put("errCode", 200);
        status.put("message", "success");
    }

    public ResponseDto(T data) {
        this();
        this.data = data;
    }

    public Map<String, Object> getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }
}
