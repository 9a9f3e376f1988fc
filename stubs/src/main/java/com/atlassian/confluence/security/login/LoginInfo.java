// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.confluence.security.login;

import java.util.Date;

public class LoginInfo
{
    private final Date lastSuccessfulLoginDate;

    public LoginInfo(Date lastSuccessfulLoginDate)
    {
        this.lastSuccessfulLoginDate = lastSuccessfulLoginDate;
    }

    public Date getLastSuccessfulLoginDate()
    {
        return lastSuccessfulLoginDate;
    }
}
