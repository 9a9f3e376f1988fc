// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.user;

import com.atlassian.user.repository.RepositoryIdentifier;

public interface UserManager
{
    RepositoryIdentifier getRepository(User user);
}
