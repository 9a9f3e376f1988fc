// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface ConfluenceUser extends User
{
}
