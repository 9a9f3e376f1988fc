// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
package com.atlassian.plugins.osgi.javaconfig;

public class ExportOptions
{
    private final Class<?>[] types;

    private ExportOptions(Class<?>[] types)
    {
        this.types = types;
    }

    public static ExportOptions as(Class<?>... types)
    {
        return new ExportOptions(types);
    }

    Class<?>[] getTypes()
    {
        return types;
    }
}
