/*
 * Carries one group policy record in REST output, copying its id, group name and policy text from
 * the stored GroupPolicy entity. Entities are grouped by type in a map. The entity constructor
 * starts that map empty, addEntity fills it and removeEntity prunes it.
 */
package com.pritazo.group.ambassadors.conf.rest;

import com.pritazo.group.ambassadors.conf.ao.GroupPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name = "policies")
@XmlAccessorType(XmlAccessType.FIELD)
public class GroupPolicyResourceModel
{
    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "group")
    private String group;

    @XmlElement(name = "policy")
    private String policy;

    // Maps each entity type to its values
    @XmlElement(name = "entities")
    private Map<String, List<String>> entities;

    public GroupPolicyResourceModel()
    {
        // Used for default JAX-B loading
    }

    // Only this constructor creates the entities map; the no-argument JAXB constructor leaves it
    // null until deserialisation supplies one.
    public GroupPolicyResourceModel(GroupPolicy policy)
    {
        this.id = policy.getID();
        this.policy = policy.getPolicy();
        this.group = policy.getGroup();
        this.entities = new HashMap<String, List<String>>();
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public String getPolicy()
    {
        return policy;
    }

    public void setPolicy(String policy)
    {
        this.policy = policy;
    }

    public Map<String, List<String>> getEntities()
    {
        return entities;
    }

    // Creates the list the first time a type is used and then appends to it. Duplicates are kept,
    // so adding (space, DEV) twice gives [DEV, DEV].
    public void addEntity(String entity_type, String entity_value)
    {
        if (null == entities.get(entity_type))
        {
            entities.put(entity_type, new ArrayList<String>());
        }
        entities.get(entity_type).add(entity_value);
    }

    // Removes one occurrence of the value and ignores unknown types. A list emptied this way stays
    // in the map under its type.
    public void removeEntity(String entity_type, String entity_value)
    {
        if (null != entities.get(entity_type))
        {
            entities.get(entity_type).remove(entity_value);
        }
    }
}
