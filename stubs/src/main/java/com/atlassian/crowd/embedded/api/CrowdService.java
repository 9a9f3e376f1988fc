// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.crowd.embedded.api;

public interface CrowdService
{
    User getUser(String name);

    Group getGroup(String name);

    boolean isUserDirectGroupMember(User user, Group group);
}
