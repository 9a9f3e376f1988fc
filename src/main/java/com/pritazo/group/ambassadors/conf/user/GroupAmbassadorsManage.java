/*
 * Backs the page where an ambassador manages one group's members. getName reads the groupName
 * query value and sends a redirect to the user overview page when the value is absent or names no
 * existing group. isAmbassador parses the same value and checks the signed-in user's stored
 * ambassador record for a matching managed group. addUser, checkUserGroups and
 * self_promote_message return HTML fragments chosen by that check and by settings stored through
 * ActiveObjects. The request and response come from thread-local holders, so these methods work
 * only while a request is being served.
 */
package com.pritazo.group.ambassadors.conf.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.GroupManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.pritazo.group.ambassadors.conf.ao.Ambassador;
import com.pritazo.group.ambassadors.conf.ao.GroupAmbassadorsActiveObjectHelper;
import com.pritazo.group.ambassadors.conf.ao.ManagedGroup;
import com.pritazo.group.ambassadors.conf.rest.GroupAmbassadorsResource;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupAmbassadorsManage extends ConfluenceActionSupport
{

    private static final Logger log = LoggerFactory.getLogger(GroupAmbassadorsManage.class);
    private ActiveObjects activeObjects;

    @Inject
    public GroupAmbassadorsManage(ActiveObjects activeObjects)
    {
        this.activeObjects = activeObjects;
    }

    @Override
    public String execute() throws Exception
    {
        // Does no work and only returns the result name mapped to this action's view.
        return "group-ambassadors-user-manage-success";
    }

    public boolean isAmbassador()
    {
        log.debug("I am here trying to debug , is ambassador");
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        ConfluenceUser user = this.getAuthenticatedUser();
        // The groupName value is cut out of the raw query string and passed through unprep. For
        // example, page=2&groupName=dev&x=1 leaves dev.
        if (request.getQueryString() == null)
        {
            // With no query string there is no group to match, so the user is treated as a
            // non-ambassador.
            return false;
        }
        String group = GroupAmbassadorsResource.unprep(request.getQueryString().replaceAll("^(.*&)?groupName=|&.*$", ""));
        // Trims any trailing &page= portion that is still attached, so dev&page=2 becomes dev.
        if (group.contains("&page="))
        {
            group = group.substring(0, group.indexOf("&page="));
        }
        // Looks up the ambassador record by the signed-in user's name; null means no record exists
        // and the method falls through to false.
        Ambassador a = GroupAmbassadorsActiveObjectHelper.findAmbassador(activeObjects, user.getName());
        if (null != a)
        {
            for (ManagedGroup grp : a.getManagedGroups())
            {
                // Group names are compared case-insensitively, so DEV in the URL matches a stored
                // dev.
                if (grp.getGroupName().equalsIgnoreCase(group))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public String checkUserGroups()
    {
        // A checkSetting result of 1 or more for USER_GROUPS=DISABLED yields an empty string. Any
        // lower result emits a meta tag that marks the user-groups feature as enabled.
        return GroupAmbassadorsActiveObjectHelper.checkSetting(activeObjects, "USER_GROUPS", "DISABLED") >= 1 ? "" : "<meta name=\"ga-user-groups-setting\" content=\"enabled\">";
    }

    public String getName()
    {
        log.debug("I am here trying to debug , getName");
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        String gname = "";
        GroupManager gm = (GroupManager) ContainerManager.getComponent("groupManager");

        // getParameter only decides whether to redirect; the name itself is cut from the raw query
        // string below.
        if(request.getParameter("groupName") == null)
        {
            // Sends the redirect, but execution continues and the method returns an empty group
            // name.
            getRedirect("GroupAmbassadorsUser.jspa");
        }
        else
        {
            gname = GroupAmbassadorsResource.unprep(request.getQueryString().replaceAll("^(.*&)?groupName=|&.*$", ""));
            // Uses the same parsing as isAmbassador: only the groupName value is kept.
            gname = gname.split("&page=")[0];
            try
            {

                // A null lookup counts as no such group. Lookup exceptions are only logged, and
                // the parsed name is still returned.
                if(gm.getGroup(gname) == null)
                {
                    getRedirect("GroupAmbassadorsUser.jspa");
                }
            }catch(Exception e)
            {
                log.error(e.getMessage());
            }

        }

        return gname;
    }

    @HtmlSafe
    public String addUser()
    {
        String ret = "";
        // The form is emitted only for ambassadors of the requested group; everyone else gets an
        // empty string.
        if(isAmbassador())
        {
            ret += "<h2>" + getText("group-ambassadors-user-manage-add.title") + "</h2>";
            // The input carries id user-select and the button calls a client-side addUsers()
            // function; the label texts come from getText.
            ret += "<form class=\"aui\"><p><label for=\"user-select\">" + getText("group-ambassadors-user-manage-add.user-label") + ":<br /><input type=\"text\" id=\"user-select\" class=\"text long-field\" data-placeholder=\"" + getText("group-ambassadors-admin-add.placeholder") + "\"></label></p>";
            ret += "</form><br /><button class=\"aui-button aui-button-primary\" onClick=\"addUsers()\">" + getText("group-ambassadors-user-manage-add.add-button") + "</button>";
        }
        return ret;
    }

    public String self_promote_message()
    {
        String ret = "";
        // A checkSetting result below 1 for SELF_PROMOTE=ENABLED renders the warning box;
        // otherwise the method returns an empty string.
        if(GroupAmbassadorsActiveObjectHelper.checkSetting(activeObjects, "SELF_PROMOTE", "ENABLED") < 1)
        {
            ret +=  "<div class=\"aui-message aui-message-warning\">" +
                        "<p class=\"title\">" +
                            "<strong>" + getText("group-ambassadors-user-manage.warning-self-promote.title") + "</strong>" +
                        "</p>" +
                        "<p>" + getText("group-ambassadors-user-manage.warning-self-promote.message") + "</p>" +
                    "</div>";
        }
        return ret;
    }

    public String getAvatar()
    {
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");

        // Returns the URI reference of the signed-in user's profile picture, looked up through the
        // container's user accessor.
        return userAccessor.getUserProfilePicture(getAuthenticatedUser()).getUriReference();
    }

    /**
     * Sends an HTTP redirect to the given relative location through the Struts action response.
     * Any exception is logged and swallowed.
     */
    private void getRedirect(String location)
    {
        try
        {
            log.debug("I am here trying to redirect");
            HttpServletResponse response = ServletActionContext.getResponse();
            response.sendRedirect(location);
        }catch(Exception e)
        {
            log.error(e.getMessage());
        }
    }
}
