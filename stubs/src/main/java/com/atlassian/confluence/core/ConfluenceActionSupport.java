// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
// The signed-in user comes from the current request; texts come from the plugin's i18n bundle
// that the host registers as "i18nBundle".
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.spring.container.ContainerManager;

import java.util.ResourceBundle;

public abstract class ConfluenceActionSupport
{
    public abstract String execute() throws Exception;

    public ConfluenceUser getAuthenticatedUser()
    {
        String name = ServletContextThreadLocal.getRequest().getRemoteUser();
        return name == null ? null : ((UserAccessor) ContainerManager.getComponent("userAccessor")).getUserByName(name);
    }

    public String getText(String key)
    {
        ResourceBundle bundle = (ResourceBundle) ContainerManager.getComponent("i18nBundle");
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
