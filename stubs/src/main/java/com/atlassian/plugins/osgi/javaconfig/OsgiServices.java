// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
// A service registry by type: the host exports its services here and the plugin imports them.
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;

public class OsgiServices
{
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    public static <T> T importOsgiService(Class<T> type)
    {
        return type.cast(services.get(type));
    }

    @SuppressWarnings("rawtypes")
    public static FactoryBean<ServiceRegistration> exportOsgiService(final Object service, final ExportOptions options)
    {
        for (Class<?> type : options.getTypes())
        {
            services.put(type, service);
        }
        final ServiceRegistration registration = new ServiceRegistration()
        {
            public ServiceReference getReference()
            {
                // Throws here, whereas an OSGi ServiceRegistration returns the registered
                // service's reference.
                throw new UnsupportedOperationException();
            }

            // Ignores its argument here; in OSGi this replaces the registered service's
            // properties.
            public void setProperties(Dictionary properties)
            {
            }

            public void unregister()
            {
                for (Class<?> type : options.getTypes())
                {
                    services.remove(type, service);
                }
            }
        };
        return new FactoryBean<ServiceRegistration>()
        {
            public ServiceRegistration getObject()
            {
                return registration;
            }

            public Class<?> getObjectType()
            {
                return ServiceRegistration.class;
            }
        };
    }
}
