package com.pritazo.group.ambassadors.conf.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.GroupManager;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Lookups and rules over the plugin's entities, shared by the REST resource and the actions.
 */
public class GroupAmbassadorsActiveObjectHelper
{
    private static final String ALL_GROUPS = "*_ALLGROUPS_*";

    /**
     * Grants store the user name lower-cased, so callers may pass any case.
     */
    public static Ambassador findAmbassador(ActiveObjects ao, String userName)
    {
        if (userName == null)
        {
            return null;
        }
        return first(ao.find(Ambassador.class, Query.select().where("LOWER(USER_NAME) = ?", userName.toLowerCase())));
    }

    public static ManagedGroup findManagedGroup(ActiveObjects ao, String groupName)
    {
        return first(ao.find(ManagedGroup.class, Query.select().where("GROUP_NAME = ?", groupName)));
    }

    public static AmbassadorToGroup findRelationship(ActiveObjects ao, Ambassador ambassador, ManagedGroup group)
    {
        if (ambassador == null || group == null)
        {
            return null;
        }
        return first(ao.find(AmbassadorToGroup.class, Query.select().where("AMBASSADOR_ID = ? AND GROUP_ID = ?", ambassador.getID(), group.getID())));
    }

    /**
     * All rows of the ambassador, or null where there are none.
     */
    public static AmbassadorToGroup[] findRelationship(ActiveObjects ao, Ambassador ambassador)
    {
        return nullIfEmpty(ao.find(AmbassadorToGroup.class, Query.select().where("AMBASSADOR_ID = ?", ambassador.getID())));
    }

    /**
     * All rows of the group, or null where there are none.
     */
    public static AmbassadorToGroup[] findRelationship(ActiveObjects ao, ManagedGroup group)
    {
        return nullIfEmpty(ao.find(AmbassadorToGroup.class, Query.select().where("GROUP_ID = ?", group.getID())));
    }

    /**
     * 1 where the setting holds the value, 0 where it holds another, 2 where there was no row:
     * the row is then created with the value.
     */
    public static int checkSetting(ActiveObjects ao, String key, String value)
    {
        Setting setting = first(ao.find(Setting.class, Query.select().where("KEY = ?", key)));
        if (setting == null)
        {
            ao.create(Setting.class, new DBParam("KEY", key), new DBParam("VALUE", value));
            return 2;
        }
        return value.equalsIgnoreCase(setting.getValue()) ? 1 : 0;
    }

    public static boolean canNominate(ActiveObjects ao, String user, String group)
    {
        return isAmbassador(ao, user, group) && checkSetting(ao, "SUPER_POWERS", "DISABLED") < 1;
    }

    public static boolean canRevoke(ActiveObjects ao, String user, String group)
    {
        return isAmbassador(ao, user, group) && checkSetting(ao, "EXT_SUPER_POWERS", "DISABLED") < 1;
    }

    public static boolean isGroupRestricted(ActiveObjects ao, String group)
    {
        return hasPolicy(ao, group, "RESTRICT");
    }

    /**
     * True where the group already has a policy of the other kind, so adding this one conflicts.
     */
    public static boolean policyCrossCheck(ActiveObjects ao, String group, String policy)
    {
        return hasPolicy(ao, group, "RESTRICT".equalsIgnoreCase(policy) ? "DENY" : "RESTRICT");
    }

    public static GroupPolicy findGroupPolicy(ActiveObjects ao, String group, String policy, String entityType, String entityValue)
    {
        for (GroupPolicy gp : findGroupPolicies(ao, group))
        {
            if (same(gp.getPolicy(), policy) && same(gp.getPolicyEntityType(), entityType) && same(gp.getPolicyEntityValue(), entityValue))
            {
                return gp;
            }
        }
        return null;
    }

    /**
     * The policies ordered by group, 10 to a page, page 1 first.
     */
    public static GroupPolicy[] findPolicies(ActiveObjects ao, int page)
    {
        return ao.find(GroupPolicy.class, Query.select().order("GROUP ASC, ID ASC").limit(10).offset((page - 1) * 10));
    }

    /**
     * Ambassadors of the group may browse it. Otherwise a DENY policy on the group or on all groups
     * forbids it, RESTRICT rules let only the users and group members they name in, and without
     * either a member may browse where GROUP_BROWSING is enabled.
     */
    public static boolean isGroupBrowsable(ActiveObjects ao, String group, String user)
    {
        if (isAmbassador(ao, user, group))
        {
            return true;
        }
        if (hasPolicy(ao, group, "DENY") || hasPolicy(ao, ALL_GROUPS, "DENY"))
        {
            return false;
        }
        boolean restricted = false;
        for (String name : new String[] { group, ALL_GROUPS })
        {
            for (GroupPolicy gp : findGroupPolicies(ao, name))
            {
                if ("RESTRICT".equalsIgnoreCase(gp.getPolicy()))
                {
                    restricted = true;
                    if (("USER".equalsIgnoreCase(gp.getPolicyEntityType()) && gp.getPolicyEntityValue().equalsIgnoreCase(user))
                            || ("GROUP".equalsIgnoreCase(gp.getPolicyEntityType()) && isMember(gp.getPolicyEntityValue(), user)))
                    {
                        return true;
                    }
                }
            }
        }
        return !restricted && checkSetting(ao, "GROUP_BROWSING", "DISABLED") < 1 && isMember(group, user);
    }

    private static boolean isAmbassador(ActiveObjects ao, String user, String group)
    {
        return findRelationship(ao, findAmbassador(ao, user), findManagedGroup(ao, group)) != null;
    }

    private static boolean isMember(String group, String user)
    {
        GroupManager groupManager = (GroupManager) ContainerManager.getComponent("groupManager");
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        return groupManager.hasMembership(groupManager.getGroup(group), userAccessor.getUserByName(user));
    }

    private static boolean hasPolicy(ActiveObjects ao, String group, String policy)
    {
        for (GroupPolicy gp : findGroupPolicies(ao, group))
        {
            if (policy.equalsIgnoreCase(gp.getPolicy()))
            {
                return true;
            }
        }
        return false;
    }

    private static GroupPolicy[] findGroupPolicies(ActiveObjects ao, String group)
    {
        return ao.find(GroupPolicy.class, Query.select().where("GROUP = ?", group));
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static <T> T first(T[] rows)
    {
        return rows.length > 0 ? rows[0] : null;
    }

    private static <T> T[] nullIfEmpty(T[] rows)
    {
        return rows.length > 0 ? rows : null;
    }
}
