package com.belbelio.libs.htmlgui;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Dispatches requests to servlet classes of a configured package.
 */
public class DispatchServlet implements Servlet {

	/**
	 * Request attribute the container sets on an include; it holds the path of the included
	 * servlet.
	 */
	private static final String ATTRIBUTE_SERVLET_PATH = "javax.servlet.include.servlet_path";

	/**
	 * context parameter that sets the servlet base package. 
	 */
	private static final String ATTRIBUTE_SERVLET_PACKAGE =
		"com.belbelio.libs.htmlgui.servletPackage";
        
    private ServletConfig _config = null;

    /**
     * Returns the base package where the servlet classes to which requests are dispatched are
     * located.
     * @return the base package where the servlet classes to which requests are dispatched are
     *         located
     * @throws ServletException if there is no servlet package set
     */
    private String getServletPackage() throws ServletException
    {
        ServletContext context = _config.getServletContext();
        String packageName = context.getInitParameter(ATTRIBUTE_SERVLET_PACKAGE);
        if (packageName == null)
        {
            throw new ServletException("ContextPara: "
                    + ATTRIBUTE_SERVLET_PACKAGE + " is required");
        }
        return packageName;
    }
        
    public void init(ServletConfig config)
    {
        _config = config;
    }

    public ServletConfig getServletConfig()
    {
        return _config;
    }
    
    public String getServletInfo()
    {
        return "";
    }

    /**
     * Invoked by the container to cooperatively service a request. Checks which servlet of the
     * servlet package requires to handle this request. The corresponding mapping is done by the
     * parts of the URL below the application path, e.g. the request to
     * &quot;/applicationName/servlet1&quot; results in using the &quot;servlet1&quot; servlet.
     * @param req ServletRequest object that contains the data for the HTTP service.
     * @param resp ServletResponse object that will be used for HTTP-specific functionality in
     *             sending a response to the client.
     */
    public void service(ServletRequest req, ServletResponse resp)
      throws ServletException, IOException
    {
    		// A new servlet object is made, initialized, used and destroyed for every request.
    		Servlet servlet = null;
            String servletPath = (String) req.getAttribute(ATTRIBUTE_SERVLET_PATH);

            // the include attribute is only set when this request is an include
            if (servletPath == null)
            {
                // Case where this implements the servlet and uses getServletPath
                servletPath = ((HttpServletRequest)req).getServletPath();
            }
    		// delete URL prefix   
            servletPath = servletPath.substring(servletPath.lastIndexOf('/')+1);

            // try to find a corresponding servlet class
            if(servletPath.lastIndexOf('.')<0) {
                servletPath = getServletPackage() + "." + servletPath;
            } else {
                servletPath = getServletPackage() + "." 
                    + servletPath.substring(0,servletPath.lastIndexOf('.'));
            }
            
            try
            {
                // Any failure to load or instantiate becomes a ServletException that carries only
                // the class name and message of the failure.
                Class servletClass = Class.forName(servletPath);
                servlet = (Servlet)servletClass.newInstance();
            }
            catch (Exception e)
            {
                throw new ServletException(e.getClass().getName() + e.getMessage());
            }
            // The target servlet shares this servlet's configuration.
            servlet.init(this.getServletConfig());
            servlet.service(req, resp);
            servlet.destroy();
    }

    public void destroy()
    {
    }
}
