// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.Group;
import com.atlassian.user.User;

import java.util.List;

public interface UserAccessor
{
    ConfluenceUser getUserByName(String name);

    boolean isDeactivated(User user);

    ProfilePictureInfo getUserProfilePicture(User user);

    void removeMembership(Group group, User user);

    void addMembership(Group group, User user);

    List<String> getMemberNamesAsList(Group group);

    List<String> getGroupNames(User user);

    List<String> getUserNames();

    List<Group> getGroups();

    Group getGroup(String name);
}
