package com.pritazo.group.ambassadors.conf.ao;

import net.java.ao.Entity;

/**
 * Joins an ambassador to a group they manage.
 */
public interface AmbassadorToGroup extends Entity
{
    Ambassador getAmbassador();

    void setAmbassador(Ambassador ambassador);

    ManagedGroup getGroup();

    void setGroup(ManagedGroup group);
}
