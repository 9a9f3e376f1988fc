/*
 * Turns a Confluence user into a JAXB record for a group's member list in REST responses. The
 * constructor takes the name, full name and email from the user. It then asks the container for
 * the Crowd, format-settings, user-manager and login-manager components. These add the directory
 * label, whether membership in the named group is direct, and a formatted last-login time.
 * Deactivated users are marked with strikethrough HTML and shown with no last login.
 */
package com.pritazo.group.ambassadors.conf.rest;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement (name = "users")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserResourceModel
{
    private  static final Logger logger = LoggerFactory.getLogger(UserResourceModel.class);
    // Fetched once when the class loads, so a userAccessor component must be registered in the
    // container by then.
    private static final UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");

    @XmlElement(name = "username")
    private String username;

    @XmlElement(name = "fullname")
    private String fullname;

    @XmlElement(name = "email")
    private String email;

    @XmlElement(name = "directory")
    private String directory;

    @XmlElement(name = "lastLogin")
    private String lastLogin;

    // The raw login name, kept alongside the display-formatted username, which can contain markup.
    @XmlElement(name = "apiUsername")
    private String apiUsername;

    @XmlElement(name = "directMember")
    private boolean directMember;

    public UserResourceModel()
    {
        // Used for default JAX-B loading
    }

    @SuppressWarnings("deprecation")
    public UserResourceModel(User usr, String fromGroup)
    {
        // The literal <del> tags go around the already encoded name, so only those tags and the
        // (inactive) suffix stay live HTML.
        this.username = userAccessor.isDeactivated(usr) ? "<del>" + htmlEncode(usr.getName()) + "</del> (inactive)" : htmlEncode(usr.getName());
        this.apiUsername = usr.getName();
        this.fullname = userAccessor.isDeactivated(usr) ? "<del>" + htmlEncode(usr.getFullName()) + "</del>" : htmlEncode(usr.getFullName());
        this.email = usr.getEmail();
        CrowdService cs = (CrowdService) ContainerManager.getComponent("crowdService");
        FormatSettingsManager fsm = (FormatSettingsManager) ContainerManager.getComponent("formatSettingsManager");
        UserManager um = (UserManager) ContainerManager.getComponent("userManager");
        // Defaults to true, so if the lookups below throw, the user is still reported as a direct
        // member.
        directMember = true;
        try
        {
            // Uses the same "name [key]" label as the ambassador model. Any exception here or in
            // the membership check is logged and skips the rest of this block.
            this.directory = um.getRepository(usr).getName() + " [" + um.getRepository(usr).getKey() + "]";
            // Users who belong to the group only indirectly are flagged as non-direct members
            if (!cs.isUserDirectGroupMember(cs.getUser(usr.getName()), cs.getGroup(fromGroup)))
            {
                directMember = false;
            }
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
        }
        LoginManager lm = (LoginManager) ContainerManager.getComponent("loginManager");
        Date lastLoginDate = lm.getLoginInfo(usr.getName()).getLastSuccessfulLoginDate();
        // A missing date and a deactivated account both give N/A, so deactivated users never show
        // a login time.
        if ((null == lastLoginDate) || userAccessor.isDeactivated(usr))
        {
            this.lastLogin = "N/A";
        }
        else
        {
            // The pattern comes from the format settings manager, so the text follows the
            // site-wide date format rather than the JVM default pattern.
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.applyPattern(fsm.getDateFormat());
            this.lastLogin = sdf.format(lastLoginDate);
        }
    }

    private static String htmlEncode(String value)
    {
        // Null passes through as null, so a user without a full name yields a null field.
        return value == null ? null : HtmlUtil.htmlEncode(value);
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getFullname()
    {
        return fullname;
    }

    public void setFullname(String fullname)
    {
        this.fullname = fullname;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    // JAXB reads the field directly because access type is FIELD, so the name of this getter does
    // not affect the output.
    public boolean getDirectMember()
    {
        return directMember;
    }

    public void setDirectMember(boolean directMember)
    {
        this.directMember = directMember;
    }
}
