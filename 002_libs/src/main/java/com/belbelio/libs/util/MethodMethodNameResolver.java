package com.belbelio.libs.util;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.web.servlet.mvc.multiaction.MethodNameResolver;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;

/**
 * Custom implementation of {@link MethodNameResolver}.
 * By using this implementation the name of the handling method
 * is derived from the HTTP method of the request.
 * <ul>
 *     <li>GET -> get</li>
 *     <li>POST -> post</li>
 *     <li>PUT -> put</li>
 *     <li>DELETE -> delete</li>
 * </ul>
 * You can provide a prefix or HTTP method specific mappings.
 */
public class MethodMethodNameResolver implements MethodNameResolver, InitializingBean
{
    private String _prefix;
    private Properties _mappings;

    public void setPrefix(String prefix)
    {
        _prefix = prefix;
    }

    public void setMappings(Properties mappings)
    {
        _mappings = mappings;
    }

    /**
     * Ensure that not both properties {@link #_prefix} and {@link #_mappings} are set.
     * @throws IllegalStateException Throws an exception if both properties are set.
     */
    public void afterPropertiesSet() throws IllegalStateException
    {
        // Prefix and mappings exclude each other, because mappings ignore the prefix.
        if (_prefix != null && _mappings != null)
            throw new IllegalStateException(
                    "Either property prefix or mappings can be set!");
    }

    /**
     * Derives the name of the handler method from the HTTP method of the request.
     * If mappings are set, the name is looked up there by the HTTP method.
     * Otherwise the name is the lowercase HTTP method, optionally with the prefix.
     * @see #afterPropertiesSet()
     * @see MethodNameResolver
     * @param request current HTTP request
     * @return the handler method
     * @throws NoSuchRequestHandlingMethodException if no mapping was found for the HTTP method
     */
    public String getHandlerMethodName(HttpServletRequest request) throws NoSuchRequestHandlingMethodException
    {
        final String servedState = request.getMethod();
        String methodName;
        if ( _mappings != null )
        {
            // Derive the name from the HTTP method and mappings...
            methodName = _mappings.getProperty( servedState );
            // An HTTP method without an entry is rejected and gets no default name.
            if ( methodName == null )
                throw new NoSuchRequestHandlingMethodException( request );
        }
        else
        {
            // Derive the name from the HTTP method of the call...
            methodName = servedState.toLowerCase();
            if ( _prefix != null )
                methodName = _prefix
                        + Character.toUpperCase( methodName.charAt( 0 ) )
                        + methodName.substring( 1 );
        }

        return methodName;
    }
}
