/*
 * Stores one group name per row; getAmbassadors follows AmbassadorToGroup rows from this group to
 * each linked Ambassador.
 */
package com.pritazo.group.ambassadors.conf.ao;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;

/**
 * A group that has ambassadors.
 */
public interface ManagedGroup extends Entity
{
    String getGroupName();

    void setGroupName(String groupName);

    @ManyToMany(value = AmbassadorToGroup.class, reverse = "getGroup", through = "getAmbassador")
    Ambassador[] getAmbassadors();
}
