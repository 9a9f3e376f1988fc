package com.pritazo.group.ambassadors.conf.ao;

import net.java.ao.Entity;

/**
 * A DENY or RESTRICT policy on a group; RESTRICT rules name a USER or GROUP entity.
 */
public interface GroupPolicy extends Entity
{
    String getGroup();

    void setGroup(String group);

    String getPolicy();

    void setPolicy(String policy);

    String getPolicyEntityType();

    void setPolicyEntityType(String policyEntityType);

    String getPolicyEntityValue();

    void setPolicyEntityValue(String policyEntityValue);
}
