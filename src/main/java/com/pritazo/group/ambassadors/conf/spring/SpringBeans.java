/*
 * Spring Java configuration that wires the plugin's beans inside the OSGi container. It imports
 * host services as OSGi services and exposes them as beans: application properties, ActiveObjects,
 * the SAL user manager, the user accessor, the group manager, the licence manager and the
 * Confluence user manager. Spring injects these imports by parameter type into the two objects
 * built here, the named component and the REST resource. The resource is then published back to
 * OSGi under its own class.
 */
package com.pritazo.group.ambassadors.conf.spring;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUserManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.osgi.javaconfig.ExportOptions;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;
import com.pritazo.group.ambassadors.conf.api.MyPluginComponent;
import com.pritazo.group.ambassadors.conf.impl.MyPluginComponentImpl;
import com.pritazo.group.ambassadors.conf.rest.GroupAmbassadorsResource;

import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SpringBeans
{
    @Bean
    public ApplicationProperties applicationProperties()
    {
        return OsgiServices.importOsgiService(ApplicationProperties.class);
    }

    @Bean
    public ActiveObjects activeObjects()
    {
        return OsgiServices.importOsgiService(ActiveObjects.class);
    }

    @Bean
    public UserManager userManager()
    {
        return OsgiServices.importOsgiService(UserManager.class);
    }

    @Bean
    public MyPluginComponent myPluginComponent(ApplicationProperties applicationProperties, ActiveObjects activeObjects, UserManager userManager)
    {
        return new MyPluginComponentImpl(applicationProperties, activeObjects, userManager);
    }

    @Bean
    public I18nResolver i18nResolver()
    {
        return OsgiServices.importOsgiService(I18nResolver.class);
    }

    @Bean
    public UserAccessor userAccessor()
    {
        return OsgiServices.importOsgiService(UserAccessor.class);
    }

    @Bean
    public GroupManager groupManager()
    {
        return OsgiServices.importOsgiService(GroupManager.class);
    }

    @Bean
    public PluginLicenseManager pluginLicenseManager()
    {
        return OsgiServices.importOsgiService(PluginLicenseManager.class);
    }

    @Bean
    public ConfluenceUserManager confluenceUserManager()
    {
        return OsgiServices.importOsgiService(ConfluenceUserManager.class);
    }

    @Bean
    public GroupAmbassadorsResource groupAmbassadorsResource(ActiveObjects activeObjects, UserManager userManager, UserAccessor userAccessor, GroupManager groupManager, PluginLicenseManager plm, ConfluenceUserManager confUserManager)
    {
        return new GroupAmbassadorsResource(activeObjects, userManager, userAccessor, groupManager, plm, confUserManager);
    }

    @Bean
    public FactoryBean<ServiceRegistration> exportGroupAmbassadorsResource(GroupAmbassadorsResource resource)
    {
        return OsgiServices.exportOsgiService(resource, ExportOptions.as(GroupAmbassadorsResource.class));
    }
}
