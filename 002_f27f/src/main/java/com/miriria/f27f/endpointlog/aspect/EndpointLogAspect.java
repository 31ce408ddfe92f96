/*
 * Records each call to a method annotated with LogEndpoint. The around advice times the call, then
 * logActivity turns the arguments into a JSON-like object and takes a client IP from any servlet
 * request argument. It hands one EndpointLog to EndpointLogService. Logging runs in a finally
 * block, so it happens on success and on exception, and a failure in it is only logged as a
 * warning.
 */
package com.miriria.f27f.endpointlog.aspect;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.miriria.f27f.endpointlog.annotation.LogEndpoint;
import com.miriria.f27f.endpointlog.model.EndpointLog;
import com.miriria.f27f.endpointlog.service.EndpointLogService;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestParam;

@Aspect
@Component
public class EndpointLogAspect {

    private static final Logger LOGGER = Logger.getLogger(EndpointLogAspect.class.getName());

    @Autowired
    private EndpointLogService logService;

    /**
     * The pointcut binds the matched method's LogEndpoint instance to logEndpoint. If the target
     * throws, responseValue is still null when finally runs, so the stored response is the text
     * "null", and the original exception then propagates unchanged.
     */
    @Around("@annotation(logEndpoint)")
    public Object logEndpointActivity(final ProceedingJoinPoint joinPoint, LogEndpoint logEndpoint) throws Throwable {
        LocalDateTime startTime = LocalDateTime.now();
        Object responseValue = null;
        try {
            responseValue = joinPoint.proceed();
            return responseValue;
        } finally {
            LocalDateTime endTime = LocalDateTime.now();
            // Logging errors are caught here so they never replace the method's return value or
            // its exception.
            try {
            	 logActivity(startTime, endTime, responseValue, joinPoint,
                 		logEndpoint);
            }catch(Exception ex) {
            	LOGGER.log(Level.WARNING, "Error in logging endpoint activity {0} due to {1}",
                        new Object[]{logEndpoint.name(),ex.getMessage()});
            }
           
        }
    }

    private void logActivity(LocalDateTime startTime, LocalDateTime endTime, Object responseValue, final ProceedingJoinPoint joinPoint,
    		LogEndpoint logEndpoint) {
        Object[] methodArgs = joinPoint.getArgs();
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Class[] methodTypes = signature.getParameterTypes();
        Method method = signature.getMethod();
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        ObjectMapper mapper = new ObjectMapper();

        String ipAddress = "";
        // Empty before the first logged argument and a comma after it, so skipped servlet
        // arguments leave no stray commas.
        String separator = "";

        StringBuilder builder = new StringBuilder();
        builder.append('{');
        // Argument, type and annotation row i line up by position. Example: for
        // (HttpServletRequest req, @RequestParam("id") long id, String q) called with 5 and "x",
        // req only sets ipAddress and the text is {"id":5,"q":"x"}, with "param_2" in place of q
        // when parameter names are unavailable.
        for (int i = 0; i < methodTypes.length; i++) {
            Class paramClass = methodTypes[i];
            String value = null;
            if (ServletRequest.class.isAssignableFrom(paramClass)) {
                ServletRequest request = (ServletRequest) methodArgs[i];
                ipAddress = getTrueClientIPAddress(request);
            } else if (ServletResponse.class.isAssignableFrom(paramClass)) {
                // responses are not logged
            } else {
                Annotation[] annotations = parameterAnnotations[i];
                final String paramName = getParameterName(signature, i, annotations);
                // If Jackson fails, value stays null and the entry is written as the bare token
                // null.
                try {
                    value = mapper.writeValueAsString(methodArgs[i]);
                } catch (JsonProcessingException e) {
                	LOGGER.log(Level.WARNING, "Error in converting parameter {0} to string", new Object[]{paramName});
                }
                builder.append(separator).append("\"" + paramName  + "\"").append(":").append(value);
                separator = ",";
            }
        }
        builder.append('}');
        
        logService.saveEndpointLog(new EndpointLog(logEndpoint.name(),
                ipAddress, builder.toString(), String.valueOf(responseValue), startTime, endTime));
        
       
    }


    private String getParameterName(MethodSignature signature, int paramIndex, Annotation[] annotations) {
        RequestParam paramAnnotation = findAnnotation(annotations, RequestParam.class);
        String[] paramNames = signature.getParameterNames();
        String paramName = "param_" + paramIndex;
        if (paramAnnotation != null && StringUtils.isNotBlank(paramAnnotation.value())) {
            paramName = paramAnnotation.value();
        } else if (paramNames != null && StringUtils.isNotBlank(paramNames[paramIndex])) {
            paramName = paramNames[paramIndex];
        }
        return paramName;
    }

    /**
     * Returns the first annotation whose runtime class implements annotationClass, or null.
     * Annotation instances implement their annotation interface, which is why isAssignableFrom on
     * a.getClass() matches.
     */
    private <A extends Annotation> A findAnnotation(Annotation[] array, Class<A> annotationClass) {
        for (Annotation a : array) {
            if (annotationClass.isAssignableFrom(a.getClass()))
                return (A) a;
        }
        return null;
    }


    /**
     * For HTTP requests, TRUE-CLIENT-IP is used unless missing or empty, then X-FORWARDED-FOR, and
     * the socket address only when that is null. A comma list keeps its first entry untrimmed, so
     * "a,b" gives "a", and a blank value yields "".
     */
    private String getTrueClientIPAddress(ServletRequest request) {
        String ipAddress;
        if (request instanceof HttpServletRequest) {
            HttpServletRequest hrequest = (HttpServletRequest) request;
            ipAddress = hrequest.getHeader("TRUE-CLIENT-IP");
            if (ipAddress == null || ipAddress.isEmpty())
                ipAddress = hrequest.getHeader("X-FORWARDED-FOR");
            if (ipAddress == null)
                ipAddress = hrequest.getRemoteAddr();
            else if (ipAddress.contains(",")) {
                ipAddress = ipAddress.split(",")[0];
            }
            return StringUtils.isBlank(ipAddress) ? "" : ipAddress;
        }
        return request.getRemoteAddr();
    }


}
