// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.user;

public interface User
{
    String getName();

    String getFullName();

    String getEmail();
}
