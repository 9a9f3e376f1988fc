package com.pritazo.group.ambassadors.conf.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB view of a group. Models are ordered and equal by group name alone, so a TreeSet sorts them
 * and List.contains matches a model with id 0 against one with the real id.
 */
@XmlRootElement (name = "groups")
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupResourceModel implements Comparable<GroupResourceModel>
{
    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "groupname")
    private String groupname;

    @XmlElement(name = "users")
    private List<String> users;

    @XmlElement(name = "browsable")
    private boolean browsable;

    @XmlElement(name = "canNominate")
    private boolean canNominate;

    public GroupResourceModel()
    {
        // Used for default JAX-B loading
    }

    public GroupResourceModel(Integer id, String groupname)
    {
        this.id = id;
        this.groupname = groupname;
    }

    public GroupResourceModel(Integer id, String groupname, List<String> users)
    {
        this(id, groupname);
        this.users = users;
    }

    public String getGroupname()
    {
        return groupname;
    }

    public boolean getBrowsable()
    {
        return browsable;
    }

    public void setBrowsable(boolean browsable)
    {
        this.browsable = browsable;
    }

    public void setCanNominate(boolean canNominate)
    {
        this.canNominate = canNominate;
    }

    @Override
    public int compareTo(GroupResourceModel other)
    {
        return groupname.compareTo(other.groupname);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof GroupResourceModel && groupname.equals(((GroupResourceModel) other).groupname);
    }

    @Override
    public int hashCode()
    {
        return groupname.hashCode();
    }
}
