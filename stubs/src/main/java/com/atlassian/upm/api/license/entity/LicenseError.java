// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.upm.api.license.entity;

public enum LicenseError
{
    EXPIRED
}
