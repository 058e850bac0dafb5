package com.hp.magellan.servlet;

import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import javax.servlet.ServletContext;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A class which extends the {@link ServletContainer} to provide support for dependency injection using Spring.
 * <p>
 * Jersey root resource classes are obtained as beans from the Spring web application context.
 * </p>
 */
public class SpringServlet extends ServletContainer {

    /** The servlet's version UID. */
    private static final long serialVersionUID = 1L;

    /** Initialize the {@link WebApplication} with the provided Spring context. */
    @Override
    protected void initiate(ResourceConfig resourceConfig, WebApplication webApplication) {
        final ServletContext servletContext = getServletContext();
        // This returns null when no Spring root context is registered for the servlet, and the
        // provider factory then rejects the null bean factory.
        final WebApplicationContext webApplicationContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);
        webApplication.initiate(
                resourceConfig,
                new DependencyProviderFactory(webApplicationContext, resourceConfig.getRootResourceClasses()));
    }
}
