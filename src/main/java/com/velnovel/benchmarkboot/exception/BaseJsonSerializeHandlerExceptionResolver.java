/*
 * Turns exceptions from JSON-returning controller methods into a JSON body rendered by a FastJson
 * view. Every other case goes back to the default handling by returning null. Every exception is
 * logged first. Code and message start as 500 and the exception's own message. A chain of
 * independent type checks then runs in order, and each match overwrites both values, so the last
 * matching check wins.
 */
package com.velnovel.benchmarkboot.exception;

import com.alibaba.fastjson.support.spring.FastJsonJsonView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/**
 * 异常统一处理基类
 */
public class BaseJsonSerializeHandlerExceptionResolver extends AbstractHandlerExceptionResolver {
    private static final Logger logger = LoggerFactory.getLogger(BaseJsonSerializeHandlerExceptionResolver.class);

    /**
     * 保证自定义异常优先级最高
     *
     * @return int
     */
    @Override
    public int getOrder() {
        // Ordered.HIGHEST_PRECEDENCE is Integer.MIN_VALUE, the lowest order value, so Spring asks
        // this resolver before the others it holds.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    /**
     * 将json接口抛出的异常统一转换为json响应
     *
     * @param request  request
     * @param response response
     * @param handler  handler
     * @param ex       ex
     * @return ModelAndView
     */
    protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
                                              Exception ex) {
        // Logged before any filtering, so exceptions that fall through to default handling are
        // still logged here.
        logger.error("异常统一处理", ex);
        // Without a controller method (no handler found, a static resource) the default handling
        // applies.
        if (!(handler instanceof HandlerMethod)) {
            return null;
        }
        // getAnnotation only sees annotations placed directly on the method and on the bean class.
        // A @ResponseBody put on the class without @RestController does not qualify.
        ResponseBody responseBodyAnno = ((HandlerMethod) handler).getMethod().getAnnotation(ResponseBody.class);
        RestController restControllerAnno =
                ((HandlerMethod) handler).getBeanType().getAnnotation(RestController.class);
        if (responseBodyAnno == null
                && restControllerAnno == null) {
            // 非json响应返回null,走默认异常处理
            return null;
        }

        // The message may be null when the exception carries none, and 500 stays for any type not
        // matched below.
        String message = ex.getMessage();
        Integer code = 500;
        if (ex instanceof BindException) {
            BindException bindException = (BindException) ex;
            FieldError fieldError = bindException.getBindingResult().getFieldError();
            // Uses the first field error, falling back to the first global error when no field
            // error exists.
            message = (fieldError != null ? fieldError : bindException.getBindingResult().getGlobalError())
                    .getDefaultMessage();
            code = BaseExceptionEnum.INVALID_PARAMETER.getCode();
        }

        // Looks at the cause, not at ex, so a wrapper around a validation error reports the
        // cause's message. A wrapped ConstraintViolationException lands here with its full
        // message, not the single-violation message built below.
        if (ex.getCause() instanceof ValidationException) {
            ValidationException e = (ValidationException) ex.getCause();
            message = e.getMessage();
            code = BaseExceptionEnum.INVALID_PARAMETER.getCode();
        }

        //处理基础校验注解的异常
        if (ex instanceof MethodArgumentNotValidException) {
            MethodArgumentNotValidException e = (MethodArgumentNotValidException) ex;
            FieldError fieldError = e.getBindingResult().getFieldError();
            message = (fieldError != null ? fieldError : e.getBindingResult().getGlobalError()).getDefaultMessage();
            code = BaseExceptionEnum.INVALID_PARAMETER.getCode();
        }

        //处理约束校验的异常
        if (ex instanceof ConstraintViolationException) {
            ConstraintViolationException e = (ConstraintViolationException) ex;
            Set<ConstraintViolation<?>> violationSet = e.getConstraintViolations();
            // Takes whichever violation the set yields first, which depends on the set's iteration
            // order. An empty set keeps ex.getMessage().
            for (ConstraintViolation violation : violationSet) {
                //只返回第一个错误
                message = violation.getMessage();
                break;
            }
            code = BaseExceptionEnum.INVALID_PARAMETER.getCode();
        }


        //处理自定义异常
        if (ex instanceof BaseException) {
            BaseException e = (BaseException) ex;
            message = ex.getMessage();
            code = e.getCode();
        }

        // The payload map sits under the model key "status", so the JSON reads
        // {"status":{"errCode":...,"message":...}}.
        FastJsonJsonView jsonView = new FastJsonJsonView();
        Map<String, Object> map = new HashMap<>(5);
        map.put("errCode", code);
        map.put("message", message);
        return new ModelAndView(jsonView).addObject("status", map);
    }
}
