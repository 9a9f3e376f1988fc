/*
 * Keeps the services its constructor receives and answers getName by putting a fixed tag in front
 * of the host application's display name.
 */
package com.pritazo.group.ambassadors.conf.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.pritazo.group.ambassadors.conf.api.MyPluginComponent;

/**
 * The component that SpringBeans builds; it names itself with the application's display name.
 */
public class MyPluginComponentImpl implements MyPluginComponent
{
    private final ApplicationProperties applicationProperties;
    private final ActiveObjects activeObjects;
    private final UserManager userManager;

    public MyPluginComponentImpl(ApplicationProperties applicationProperties, ActiveObjects activeObjects, UserManager userManager)
    {
        this.applicationProperties = applicationProperties;
        this.activeObjects = activeObjects;
        this.userManager = userManager;
    }

    @Override
    public String getName()
    {
        // The display name is read again on every call, so a changed name shows at once; a display
        // name of Wiki gives myComponent:Wiki.
        return "myComponent:" + applicationProperties.getDisplayName();
    }
}
