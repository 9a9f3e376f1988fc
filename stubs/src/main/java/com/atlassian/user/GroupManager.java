// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.user;

import java.util.List;

public interface GroupManager
{
    Group getGroup(String name);

    List<Group> getGroups();

    List<Group> getGroups(User user);

    List<String> getMemberNames(Group group);

    boolean hasMembership(Group group, User user);
}
