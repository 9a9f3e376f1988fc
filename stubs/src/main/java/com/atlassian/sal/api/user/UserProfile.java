// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.sal.api.user;

public interface UserProfile
{
    String getUsername();

    String getFullName();
}
