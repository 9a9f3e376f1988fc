/*
 * Builds a JAXB-serialised record that describes one ambassador user in REST responses. The main
 * constructor looks the username up through Confluence's user accessor. From that lookup it fills
 * the directory label, the HTML-encoded display names and the email. The other two constructors
 * delegate to it and then add either a revokable flag or a group list. The static accessor is
 * fetched from the container once, when the class loads, so the container must already hold a
 * userAccessor component by then.
 */
package com.pritazo.group.ambassadors.conf.rest;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement (name = "ambassadors")
@XmlAccessorType(XmlAccessType.FIELD)
public class AmbassadorResourceModel
{
    private  static final Logger logger = LoggerFactory.getLogger(UserResourceModel.class);
    private static final UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");

    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "username")
    private String username;

    @XmlElement(name = "fullname")
    private String fullname;

    @XmlElement(name = "email")
    private String email;

    @XmlElement(name = "directory")
    private String directory;

    @XmlElement(name = "groups")
    private List<String> groups;

    // Serialised as isRevokable; it stays false unless the revokable constructor sets it.
    @XmlElement(name = "isRevokable")
    private boolean isRevokable;

    public AmbassadorResourceModel()
    {
        // Used for default JAX-B loading
    }

    @SuppressWarnings("deprecation")
    public AmbassadorResourceModel(Integer id, String username)
    {
        this.id = id;
        // Can be null when no user has this name, and each field assignment below branches on that
        // case.
        User usr = userAccessor.getUserByName(username);
        UserManager um = (UserManager) ContainerManager.getComponent("userManager");
        try
        {
            // The label combines repository name and key, so name Internal and key int give
            // "Internal [int]". Any exception in the lookup is logged and leaves directory null,
            // so construction still completes.
            this.directory = um.getRepository(usr).getName() + " [" + um.getRepository(usr).getKey() + "]";
        }
        catch (Exception e)
        {
            logger.error(e.getMessage());
        }
        // For deactivated users the markup is added after encoding, so only the wrapping tags stay
        // live. For example, bob becomes <del>bob</del> (inactive).
        // A user missing from the directory keeps the stored name.
        this.username = usr == null ? htmlEncode(username) : userAccessor.isDeactivated(usr) ? "<del>" + htmlEncode(usr.getName()) + "</del> (inactive)" : htmlEncode(usr.getName());
        // Unknown users get a null full name, and deactivated users get strikethrough without the
        // (inactive) suffix that the username carries.
        this.fullname = usr == null ? null : userAccessor.isDeactivated(usr) ? "<del>" + htmlEncode(usr.getFullName()) + "</del>" : htmlEncode(usr.getFullName());
        // The email is stored unencoded, and an unknown user gets a fixed placeholder text instead
        // of null.
        this.email = usr == null ? "User not retrieved" : usr.getEmail();
    }

    private static String htmlEncode(String value)
    {
        // A null value passes through as null; any other value goes to HtmlUtil.htmlEncode.
        return value == null ? null : HtmlUtil.htmlEncode(value);
    }

    // Runs the full user lookup first and then overlays the flag; groups stays null.
    public AmbassadorResourceModel(Integer id, String username, boolean revokable)
    {
        this(id, username);
        this.isRevokable = revokable;
    }

    // Attaches the given list as passed in after the lookup; isRevokable stays false.
    public AmbassadorResourceModel(Integer id, String username, List<String> groups)
    {
        this(id, username);
        this.groups = groups;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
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

    public List<String> getGroups()
    {
        return groups;
    }

    public void setGroups(List<String> groups)
    {
        this.groups = groups;
    }

    public boolean isRevokable()
    {
        return isRevokable;
    }

    public void setRevokable(boolean revokable)
    {
        this.isRevokable = revokable;
    }
}
