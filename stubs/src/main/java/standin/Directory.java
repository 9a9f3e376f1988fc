// Stand-in for the host's user directory (Confluence is not rebuilt). It reads users and groups
// from a small data file and serves them to the plugin as the host's UserAccessor, GroupManager,
// both UserManagers, CrowdService, LoginManager and format settings. Memberships change in memory
// when the plugin adds or removes them; members of confluence-administrators are administrators.
//
// Data file, one line a user or a group ('#' starts a comment):
//   user <name> | <full name> | <e-mail> [| deactivated]
//   group <name> | <member>, <member>, ...
package standin;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.security.login.LoginInfo;
import com.atlassian.confluence.security.login.LoginManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.repository.RepositoryIdentifier;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

public class Directory implements UserAccessor, GroupManager, com.atlassian.user.UserManager,
        com.atlassian.sal.api.user.UserManager, CrowdService, LoginManager, ConfluenceUserManager, FormatSettingsManager
{
    static final String ADMINISTRATORS = "confluence-administrators";

    private static final RepositoryIdentifier REPOSITORY = new RepositoryIdentifier()
    {
        public String getKey()
        {
            return "standin";
        }

        public String getName()
        {
            return "Stand-in directory";
        }
    };

    // Names are matched ignoring case, as the host does.
    private final Map<String, DirUser> users = new TreeMap<String, DirUser>();
    private final Map<String, DirGroup> groups = new TreeMap<String, DirGroup>();
    private final Map<String, Date> lastLogins = new HashMap<String, Date>();

    public static Directory load(String file) throws IOException
    {
        Directory directory = new Directory();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
            {
                continue;
            }
            String[] kind = line.split("\\s+", 2);
            String[] fields = kind[1].split("\\|");
            for (int i = 0; i < fields.length; i++)
            {
                fields[i] = fields[i].trim();
            }
            if (kind[0].equals("user"))
            {
                boolean deactivated = fields.length > 3 && fields[3].equals("deactivated");
                directory.users.put(fields[0].toLowerCase(), new DirUser(fields[0], fields[1], fields[2], deactivated));
            }
            else
            {
                DirGroup group = new DirGroup(fields[0]);
                if (fields.length > 1)
                {
                    for (String member : fields[1].split(","))
                    {
                        if (!member.trim().isEmpty())
                        {
                            group.members.add(member.trim().toLowerCase());
                        }
                    }
                }
                directory.groups.put(fields[0].toLowerCase(), group);
            }
        }
        return directory;
    }

    public synchronized void recordLogin(String userName)
    {
        lastLogins.put(userName.toLowerCase(), new Date());
    }

    // UserAccessor, SAL UserManager, CrowdService

    public synchronized DirUser getUserByName(String name)
    {
        return name == null ? null : users.get(name.toLowerCase());
    }

    public DirUser getUserProfile(String username)
    {
        return getUserByName(username);
    }

    public DirUser getUser(String name)
    {
        return getUserByName(name);
    }

    public UserProfile getRemoteUser(HttpServletRequest request)
    {
        return getUserByName(request.getRemoteUser());
    }

    public boolean isAdmin(String username)
    {
        DirGroup admins = getGroup(ADMINISTRATORS);
        return username != null && admins != null && admins.members.contains(username.toLowerCase());
    }

    /**
     * Any member of confluence-administrators also counts as a system administrator in this stub,
     * whereas the host's SAL UserManager decides this from the separate system-administrator
     * permission.
     */
    public boolean isSystemAdmin(String username)
    {
        return isAdmin(username);
    }

    public boolean isDeactivated(User user)
    {
        return user != null && ((DirUser) user).deactivated;
    }

    public ProfilePictureInfo getUserProfilePicture(User user)
    {
        // The same grey disc for everyone, inline, since the stand-in serves no images.
        return new ProfilePictureInfo("data:image/svg+xml,%3Csvg xmlns='http://www.w3.org/2000/svg' width='48' height='48'%3E%3Ccircle cx='24' cy='24' r='24' fill='%23ccc'/%3E%3C/svg%3E");
    }

    public synchronized List<String> getUserNames()
    {
        List<String> names = new ArrayList<String>();
        for (DirUser user : users.values())
        {
            names.add(user.name);
        }
        return names;
    }

    // Groups and memberships

    public synchronized DirGroup getGroup(String name)
    {
        return name == null ? null : groups.get(name.toLowerCase());
    }

    public synchronized List<Group> getGroups()
    {
        return new ArrayList<Group>(groups.values());
    }

    public synchronized List<Group> getGroups(User user)
    {
        List<Group> result = new ArrayList<Group>();
        for (DirGroup group : groups.values())
        {
            if (user != null && group.members.contains(user.getName().toLowerCase()))
            {
                result.add(group);
            }
        }
        return result;
    }

    public List<String> getGroupNames(User user)
    {
        List<String> names = new ArrayList<String>();
        for (Group group : getGroups(user))
        {
            names.add(group.getName());
        }
        return names;
    }

    public synchronized List<String> getMemberNames(Group group)
    {
        List<String> names = new ArrayList<String>();
        for (String member : ((DirGroup) group).members)
        {
            DirUser user = users.get(member);
            names.add(user == null ? member : user.name);
        }
        return names;
    }

    public List<String> getMemberNamesAsList(Group group)
    {
        return getMemberNames(group);
    }

    public synchronized boolean hasMembership(Group group, User user)
    {
        return group != null && user != null && ((DirGroup) group).members.contains(user.getName().toLowerCase());
    }

    public boolean isUserDirectGroupMember(com.atlassian.crowd.embedded.api.User user, com.atlassian.crowd.embedded.api.Group group)
    {
        return hasMembership((DirGroup) group, (DirUser) user);
    }

    public synchronized void addMembership(Group group, User user)
    {
        ((DirGroup) group).members.add(user.getName().toLowerCase());
    }

    public synchronized void removeMembership(Group group, User user)
    {
        ((DirGroup) group).members.remove(user.getName().toLowerCase());
    }

    // atlassian-user UserManager, LoginManager, FormatSettingsManager

    public RepositoryIdentifier getRepository(User user)
    {
        // Every non-null user gets the same fixed repository here, whereas the host reports the
        // repository each user actually comes from.
        return user == null ? null : REPOSITORY;
    }

    public synchronized LoginInfo getLoginInfo(String userName)
    {
        return new LoginInfo(lastLogins.get(userName.toLowerCase()));
    }

    public String getDateFormat()
    {
        // A fixed pattern in this stub; the host's FormatSettingsManager returns the date format
        // set in its global settings.
        return "yyyy-MM-dd HH:mm";
    }

    static class DirUser implements ConfluenceUser, com.atlassian.crowd.embedded.api.User, UserProfile
    {
        final String name;
        final String fullName;
        final String email;
        final boolean deactivated;

        DirUser(String name, String fullName, String email, boolean deactivated)
        {
            this.name = name;
            this.fullName = fullName;
            this.email = email;
            this.deactivated = deactivated;
        }

        public String getName()
        {
            return name;
        }

        public String getUsername()
        {
            return name;
        }

        public String getFullName()
        {
            return fullName;
        }

        public String getEmail()
        {
            return email;
        }
    }

    static class DirGroup implements Group, com.atlassian.crowd.embedded.api.Group
    {
        final String name;
        final TreeSet<String> members = new TreeSet<String>();

        DirGroup(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }
}
