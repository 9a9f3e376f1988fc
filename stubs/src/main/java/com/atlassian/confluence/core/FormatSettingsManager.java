// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.confluence.core;

public interface FormatSettingsManager
{
    String getDateFormat();
}
