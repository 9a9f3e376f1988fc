// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
// Runs the work as given; the stand-in has no per-thread identity to switch.
package com.atlassian.confluence.user;

import java.util.concurrent.Callable;

public class AuthenticatedUserImpersonator
{
    public static final AuthenticatedUserImpersonator REQUEST_AGNOSTIC = new AuthenticatedUserImpersonator();

    public <T> T asUser(Callable<T> work, ConfluenceUser user) throws Exception
    {
        return work.call();
    }
}
