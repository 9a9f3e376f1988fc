package com.pritazo.group.ambassadors.conf.ao;

import net.java.ao.Entity;

/**
 * A plugin setting, ENABLED or DISABLED under its key.
 */
public interface Setting extends Entity
{
    String getKey();

    void setKey(String key);

    String getValue();

    void setValue(String value);
}
