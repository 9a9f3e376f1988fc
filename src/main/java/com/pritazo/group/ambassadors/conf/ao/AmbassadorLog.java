package com.pritazo.group.ambassadors.conf.ao;

import java.util.Date;

import net.java.ao.Entity;

/**
 * One entry of the audit log: who did what to which ambassador and group, and when.
 */
public interface AmbassadorLog extends Entity
{
    String getAuthor();

    void setAuthor(String author);

    String getAmbassador();

    void setAmbassador(String ambassador);

    String getGroup();

    void setGroup(String group);

    Date getDate();

    void setDate(Date date);

    String getAction();

    void setAction(String action);
}
