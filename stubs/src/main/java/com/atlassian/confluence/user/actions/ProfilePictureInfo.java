// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.confluence.user.actions;

public class ProfilePictureInfo
{
    private final String uriReference;

    public ProfilePictureInfo(String uriReference)
    {
        this.uriReference = uriReference;
    }

    public String getUriReference()
    {
        return uriReference;
    }
}
