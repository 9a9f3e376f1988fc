/*
 * Confluence action whose execute only returns its success result. Its helpers give the signed-in
 * user's avatar URI and an inline style that shows or hides an element depending on the
 * USER_GROUPS setting stored through ActiveObjects.
 */
package com.pritazo.group.ambassadors.conf.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.pritazo.group.ambassadors.conf.ao.GroupAmbassadorsActiveObjectHelper;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupAmbassadorsUser extends ConfluenceActionSupport
{

    private static final Logger log = LoggerFactory.getLogger(GroupAmbassadorsUser.class);
    private ActiveObjects activeObjects;

    @Inject
    public GroupAmbassadorsUser(ActiveObjects activeObjects)
    {
        this.activeObjects = activeObjects;
    }

    @Override
    public String execute() throws Exception
    {
        return "group-ambassadors-user-success";
    }

    public String getAvatar()
    {
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");

        // Resolves the accessor from the container on each call rather than through injection.
        return userAccessor.getUserProfilePicture(getAuthenticatedUser()).getUriReference();
    }

    private void getRedirect(String location)
    {
        try
        {
            // Takes the response from the servlet thread-local holder rather than the Struts
            // action context; any exception is logged only.
            HttpServletResponse response = ServletContextThreadLocal.getResponse();

            response.sendRedirect(location);
        }catch(Exception e)
        {
            log.error(e.getMessage());
        }
    }

    public String getExplorer()
    {
        // A result of exactly 0 for USER_GROUPS=DISABLED returns an empty style so the element
        // shows. Any other result returns display: none; to hide it.
        return GroupAmbassadorsActiveObjectHelper.checkSetting(activeObjects, "USER_GROUPS", "DISABLED") == 0 ? "" : "display: none;";
    }
}
