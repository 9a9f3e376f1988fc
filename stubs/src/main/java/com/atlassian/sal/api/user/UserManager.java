// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager
{
    UserProfile getRemoteUser(HttpServletRequest request);

    UserProfile getUserProfile(String username);

    boolean isAdmin(String username);

    boolean isSystemAdmin(String username);
}
