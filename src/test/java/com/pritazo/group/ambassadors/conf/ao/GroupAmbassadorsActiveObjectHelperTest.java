/*
 * Checks the static rules of GroupAmbassadorsActiveObjectHelper against real tables that
 * StandIn.reset empties before each test. Rows are written through the policy and setting helpers
 * or through StandIn.seed. Membership checks use the users and groups that the host loads from its
 * test directory, so expectations such as member being in team depend on that directory.
 */
package com.pritazo.group.ambassadors.conf.ao;

import static com.pritazo.group.ambassadors.conf.ao.GroupAmbassadorsActiveObjectHelper.*;
import static org.junit.Assert.*;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.pritazo.group.ambassadors.conf.StandIn;

import org.junit.Before;
import org.junit.Test;

public class GroupAmbassadorsActiveObjectHelperTest
{
    private ActiveObjects ao;

    @Before
    public void setUp() throws Exception
    {
        ao = StandIn.reset();
    }

    private void policy(String group, String policy, String type, String value)
    {
        GroupPolicy gp = ao.create(GroupPolicy.class);
        gp.setGroup(group);
        gp.setPolicy(policy);
        gp.setPolicyEntityType(type);
        gp.setPolicyEntityValue(value);
        gp.save();
    }

    private void setting(String key, String value)
    {
        // checkSetting creates a missing row, so the find that follows always has element 0; the
        // value is then overwritten because checkSetting leaves an existing row unchanged.
        checkSetting(ao, key, value);
        Setting setting = ao.find(Setting.class, net.java.ao.Query.select().where("KEY = ?", key))[0];
        setting.setValue(value);
        setting.save();
    }

    @Test
    public void checkSettingCreatesTheMissingRowThenComparesIgnoringCase()
    {
        // The first call finds no row, stores DISABLED and returns 2; the second matches ignoring
        // case and returns 1; ENABLED differs and returns 0.
        assertEquals(2, checkSetting(ao, "GROUP_BROWSING", "DISABLED"));
        assertEquals(1, checkSetting(ao, "GROUP_BROWSING", "disabled"));
        assertEquals(0, checkSetting(ao, "GROUP_BROWSING", "ENABLED"));
    }

    @Test
    public void relationshipsAreFoundIgnoringTheUserNameCaseAndAreNullWhenNone()
    {
        StandIn.seed(ao, "amb", "team");
        // The lookup by AMB still finds the row seeded as amb, through LOWER(USER_NAME).
        Ambassador amb = findAmbassador(ao, "AMB");
        ManagedGroup team = findManagedGroup(ao, "team");
        assertNotNull(findRelationship(ao, amb, team));
        assertEquals(1, findRelationship(ao, amb).length);
        ManagedGroup staff = ao.create(ManagedGroup.class, new net.java.ao.DBParam("GROUP_NAME", "staff"));
        // A group with no join rows gives null, not an empty array.
        assertNull(findRelationship(ao, staff));
        assertNull(findRelationship(ao, amb, staff));
        assertNull(findAmbassador(ao, "member"));
    }

    @Test
    public void nominatingAndRevokingNeedAnAmbassadorAndTheirPowers()
    {
        StandIn.seed(ao, "amb", "team");
        // No SUPER_POWERS row exists yet, so checkSetting creates it as DISABLED and returns 2; 2
        // is not below 1, so nominating is refused.
        assertFalse(canNominate(ao, "amb", "team"));
        assertFalse(canRevoke(ao, "amb", "team"));
        setting("SUPER_POWERS", "ENABLED");
        setting("EXT_SUPER_POWERS", "ENABLED");
        assertTrue(canNominate(ao, "amb", "team"));
        assertTrue(canRevoke(ao, "amb", "team"));
        assertFalse(canNominate(ao, "member", "team"));
        assertFalse(canRevoke(ao, "amb", "staff"));
    }

    @Test
    public void policyCrossCheckFindsThePolicyOfTheOtherKind()
    {
        policy("team", "DENY", null, "");
        assertTrue(policyCrossCheck(ao, "team", "RESTRICT"));
        assertFalse(policyCrossCheck(ao, "team", "DENY"));
        assertFalse(isGroupRestricted(ao, "team"));
        // same compares ignoring case and treats two nulls as equal, so deny with a null type
        // matches, while a USER type does not.
        assertNotNull(findGroupPolicy(ao, "team", "deny", null, ""));
        assertNull(findGroupPolicy(ao, "team", "DENY", "USER", "amb"));
    }

    @Test
    public void ambassadorsBrowseTheirGroupsAndDenyWinsOverEveryoneElse()
    {
        StandIn.seed(ao, "amb", "team");
        setting("GROUP_BROWSING", "ENABLED");
        policy("*_ALLGROUPS_*", "DENY", null, "");
        // amb is admitted before any DENY is looked at, because ambassadorship is checked first.
        assertTrue(isGroupBrowsable(ao, "team", "amb"));
        assertFalse(isGroupBrowsable(ao, "team", "member"));
        policy("staff", "DENY", null, "");
        assertFalse(isGroupBrowsable(ao, "staff", "other"));
    }

    @Test
    public void restrictLetsInOnlyTheNamedUsersAndGroupMembers()
    {
        policy("team", "RESTRICT", "USER", "OTHER");
        // USER values compare ignoring case, so OTHER admits other even though no GROUP_BROWSING
        // row exists yet.
        assertTrue(isGroupBrowsable(ao, "team", "other"));
        setting("GROUP_BROWSING", "ENABLED");
        // The RESTRICT rule marks team as restricted, so member, whom no rule names, is refused
        // even with browsing enabled.
        assertFalse(isGroupBrowsable(ao, "team", "member"));
        policy("*_ALLGROUPS_*", "RESTRICT", "GROUP", "team");
        // The all-groups rule admits any member of team and is checked after the group's own
        // rules.
        assertTrue(isGroupBrowsable(ao, "team", "member"));
        // staff is restricted only by the all-groups rule, and admin is expected not to be in
        // team.
        assertFalse(isGroupBrowsable(ao, "staff", "admin"));
    }

    @Test
    public void withoutPoliciesMembersBrowseOnlyWhereGroupBrowsingIsEnabled()
    {
        // With no rows, checkSetting creates GROUP_BROWSING as DISABLED and returns 2, so browsing
        // is refused.
        assertFalse(isGroupBrowsable(ao, "team", "member"));
        setting("GROUP_BROWSING", "ENABLED");
        assertTrue(isGroupBrowsable(ao, "team", "member"));
        assertFalse(isGroupBrowsable(ao, "team", "other"));
    }

    @Test
    public void policiesArePagedByGroup()
    {
        for (int i = 0; i < 12; i++)
        {
            // The groups go in from gl down to ga, so ga, inserted last, has to come first on the
            // ordered page.
            policy("g" + (char) ('a' + 11 - i), "DENY", null, "");
        }
        GroupPolicy[] first = findPolicies(ao, 1);
        assertEquals(10, first.length);
        assertEquals("ga", first[0].getGroup());
        // Page 2 starts at offset 10 and holds the last two of the twelve rows.
        assertEquals(2, findPolicies(ao, 2).length);
    }
}
