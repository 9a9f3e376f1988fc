package com.pritazo.group.ambassadors.conf.ao;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;

/**
 * A user named ambassador; the user name is stored lower-cased.
 */
public interface Ambassador extends Entity
{
    String getUserName();

    void setUserName(String userName);

    @ManyToMany(value = AmbassadorToGroup.class, reverse = "getAmbassador", through = "getGroup")
    ManagedGroup[] getManagedGroups();
}
