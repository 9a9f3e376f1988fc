// Stand-in for the host (Confluence), which is not rebuilt: only the members the plugin calls.
// The host registers its components here by name.
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerManager
{
    private static final Map<String, Object> components = new ConcurrentHashMap<String, Object>();

    public static Object getComponent(String name)
    {
        return components.get(name);
    }

    public static void register(String name, Object component)
    {
        components.put(name, component);
    }
}
