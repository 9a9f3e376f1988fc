/*
 * Drives the plugin's REST resource over HTTP through StandIn.rest, then checks the reply and,
 * where it matters, the rows left in the Active Objects tables. Each test starts from empty tables
 * through StandIn.reset and seeds grants directly with seed. Callers are users from the test
 * directory such as admin, amb, member and other, while ghost, spirit and nobody are expected to
 * be unknown to it. Tests that change group membership undo the change in a finally block, because
 * memberships live in the host's user store, which reset does not clear.
 */
package com.pritazo.group.ambassadors.conf.rest;

import static com.pritazo.group.ambassadors.conf.StandIn.rest;
import static com.pritazo.group.ambassadors.conf.StandIn.seed;
import static org.junit.Assert.*;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.pritazo.group.ambassadors.conf.StandIn;
import com.pritazo.group.ambassadors.conf.ao.Ambassador;
import com.pritazo.group.ambassadors.conf.ao.AmbassadorLog;
import com.pritazo.group.ambassadors.conf.ao.AmbassadorToGroup;
import com.pritazo.group.ambassadors.conf.ao.ManagedGroup;

import net.java.ao.Query;

import org.junit.Before;
import org.junit.Test;

/**
 * Each job of the REST resource over HTTP, as its users call it, with the error paths it checks.
 */
public class GroupAmbassadorsResourceTest
{
    private ActiveObjects ao;
    /**
     * Reads and changes group membership directly in the host, outside the plugin's tables.
     */
    private final UserAccessor users = OsgiServices.importOsgiService(UserAccessor.class);

    @Before
    public void setUp() throws Exception
    {
        ao = StandIn.reset();
    }

    private String body(String method, String user, String path) throws Exception
    {
        StandIn reply = rest(method, user, path);
        // The body is the assertion message, so a wrong status shows what the resource answered;
        // outcomes reported inside a 200 reply, such as NOT_LICENSED, pass this check.
        assertEquals(reply.body, 200, reply.status);
        return reply.body;
    }

    private int count(Class<? extends net.java.ao.Entity> type)
    {
        return ao.find(type, Query.select()).length;
    }

    /**
     * Writes a GRANT entry straight into the table with admin as its author, without going through
     * the resource.
     */
    private void log(String ambassador, String group)
    {
        AmbassadorLog log = ao.create(AmbassadorLog.class);
        log.setAuthor("admin");
        log.setAmbassador(ambassador);
        log.setGroup(group);
        log.setDate(new java.util.Date());
        log.setAction("GRANT");
        log.save();
    }

    private boolean isMember(String user, String group)
    {
        // Checks membership by name in the host's member list, apart from the plugin's own
        // isMember.
        return users.getMemberNamesAsList(users.getGroup(group)).contains(user);
    }

    @Test
    public void managedGroupsListTheirAmbassadors() throws Exception
    {
        seed(ao, "amb", "team");
        String groups = body("GET", "admin", "/groups?start=0&withGroups=true");
        // withGroups=true is expected to list the ambassador names under users for each managed
        // group.
        assertTrue(groups, groups.contains("\"groupname\":\"team\"") && groups.contains("\"users\":[\"amb\"]"));
    }

    @Test
    public void ambassadorsAreSearchedCountedAndListedWithTheirGroups() throws Exception
    {
        seed(ao, "amb", "team");
        seed(ao, "member", "staff");
        String found = body("GET", "admin", "/ambassadors?page=1&withGroups=true&query=Amy");
        // Only amb is expected to match the query, and member, seeded as ambassador of staff, must
        // not appear.
        assertTrue(found, found.contains("\"username\":\"amb\"") && found.contains("\"groups\":[\"team\"]") && !found.contains("member"));
        // countOnly returns the bare number as text: two seeded ambassadors give 2.
        assertEquals("2", body("GET", "admin", "/ambassadors?countOnly=true"));
    }

    @Test
    public void theLogIsFilteredAndCountedForAdministratorsOnly() throws Exception
    {
        log("amb", "team");
        log("amb", "staff");
        assertEquals("2", body("GET", "admin", "/logs?countOnly=true"));
        // Both filters apply together, which leaves only the staff entry.
        assertEquals("1", body("GET", "admin", "/logs?countOnly=true&ambassador=amb&group=staff"));
        String page = body("GET", "admin", "/logs?page=1&group=team");
        assertTrue(page, page.contains("\"group\":\"team\"") && !page.contains("staff"));
        // A caller who is not an administrator gets a 200 reply that carries WRONG_PERMISSIONS,
        // not a 403 status.
        assertTrue(body("GET", "amb", "/logs").contains("WRONG_PERMISSIONS"));
    }

    @Test
    public void systemAdministratorsFlushTheLog() throws Exception
    {
        log("amb", "team");
        assertTrue(body("DELETE", "amb", "/logs").contains("WRONG_PERMISSIONS"));
        assertTrue(body("DELETE", "admin", "/logs").contains("OK"));
        assertTrue(body("GET", "admin", "/logs").contains("FLUSHED"));
        // After the flush one row remains, and the log shows FLUSHED, so the flush is recorded as
        // a new entry.
        assertEquals(1, count(AmbassadorLog.class));
    }

    @Test
    public void theAmbassadorsOfAGroupAreListed() throws Exception
    {
        seed(ao, "amb", "team");
        seed(ao, "ghost", "team");
        String listed = body("GET", "member", "/group/team/users");
        // Two isRevokable false entries split the body into three parts, so neither listed
        // ambassador can be revoked yet.
        assertTrue(listed, listed.contains("\"username\":\"amb\"") && listed.split("\"isRevokable\":false").length == 3);
        body("PUT", "admin", "/settings?key=EXT_SUPER_POWERS&value=ENABLED");
        // Once EXT_SUPER_POWERS is enabled, both entries are expected to be revokable: again two
        // matches, three parts.
        assertEquals(3, body("GET", "member", "/group/team/users").split("\"isRevokable\":true").length);
        // An unknown group is reported in the body rather than by status.
        assertTrue(body("GET", "member", "/group/nowhere/users").contains("GROUP_DOES_NOT_EXISTS"));
    }

    @Test
    public void grantingAnAmbassadorNeedsALicence() throws Exception
    {
        assertTrue(body("PUT", "admin", "/group/team/users?user=member").contains("NOT_LICENSED"));
        assertTrue(body("PUT", "admin", "/groups/ALL/user?user=member").contains("NOT_LICENSED"));
        // Without a licence the grant is refused inside a 200 reply, and no Ambassador row is
        // written.
        assertEquals(0, count(Ambassador.class));
        // other gets a 403 status on both grant paths, where admin got a reply in the body.
        assertEquals(403, rest("PUT", "other", "/group/team/users?user=member").status);
        assertEquals(403, rest("PUT", "other", "/groups/ALL/user?user=member").status);
    }

    @Test
    public void revokingTheLastGrantDeletesTheAmbassadorAndTheGroup() throws Exception
    {
        seed(ao, "amb", "team");
        assertEquals(403, rest("DELETE", "member", "/group/team/users?user=amb").status);
        assertTrue(body("DELETE", "admin", "/group/team/users?user=amb").contains("USER_REVOKED"));
        // amb held only one grant, so revoking it is expected to delete the Ambassador and the
        // emptied ManagedGroup as well.
        assertEquals(0, count(Ambassador.class) + count(ManagedGroup.class));
        assertTrue(body("GET", "admin", "/logs").contains("REVOKE"));
        // A second revoke finds no ambassador, because the row was deleted.
        assertTrue(body("DELETE", "admin", "/group/team/users?user=amb").contains("AMBASSADOR_DOES_NOT_EXISTS"));
    }

    @Test
    public void revokingEverywhereRemovesEveryGrant() throws Exception
    {
        seed(ao, "amb", "team");
        seed(ao, "amb", "staff");
        // amb is refused with 403 even when revoking itself everywhere.
        assertEquals(403, rest("DELETE", "amb", "/groups/ALL/user?user=amb").status);
        assertTrue(body("DELETE", "admin", "/groups/ALL/user?user=amb").contains("USER_REVOKED_ALL"));
        assertEquals(0, count(Ambassador.class) + count(AmbassadorToGroup.class));
        // One log entry per removed grant: two grants give two entries.
        assertEquals("2", body("GET", "admin", "/logs?countOnly=true"));
    }

    @Test
    public void anAmbassadorAddsMembersButNotTwiceNorThemselvesWhenSelfPromotionIsOff() throws Exception
    {
        seed(ao, "amb", "team");
        try
        {
            // The membership change is real in the host, so the finally block removes other from
            // team whatever the assertions do.
            assertTrue(body("PUT", "amb", "/group/team/user?user=other").contains("USER_ADDED"));
            assertTrue(isMember("other", "team"));
            assertTrue(body("PUT", "amb", "/group/team/user?user=other").contains("ALREADY_MEMBER"));
            // member is no ambassador of team, which is reported in the body rather than as a 403.
            assertTrue(body("PUT", "member", "/group/team/user?user=other").contains("NOT_AMBASSADOR"));
            // staff has no ManagedGroup row in this test, so it counts as not managed.
            assertTrue(body("PUT", "amb", "/group/staff/user?user=member").contains("MANAGED_GROUP_DOES_NOT_EXISTS"));
            body("PUT", "admin", "/settings?key=SELF_PROMOTE&value=DISABLED");
            // With SELF_PROMOTE disabled, amb may not add itself to team.
            assertTrue(body("PUT", "amb", "/group/team/user?user=amb").contains("SELF_PROMOTE_DISABLED"));
        }
        finally
        {
            users.removeMembership(users.getGroup("team"), users.getUserByName("other"));
        }
    }

    @Test
    public void anAmbassadorRemovesMembersAndAdvancedLoggingRecordsIt() throws Exception
    {
        seed(ao, "amb", "team");
        // Advanced logging is switched on first, so the removal is written as REMOVED_MEMBER.
        body("PUT", "admin", "/settings?key=ADVANCED_LOGGING&value=ENABLED");
        try
        {
            assertTrue(body("DELETE", "amb", "/group/team/user?user=member").contains("USER_REMOVED"));
            assertFalse(isMember("member", "team"));
            assertTrue(body("GET", "admin", "/logs").contains("REMOVED_MEMBER"));
            assertTrue(body("DELETE", "amb", "/group/nowhere/user?user=member").contains("GROUP_DOES_NOT_EXISTS"));
        }
        finally
        {
            // Puts member back into team, so later tests find it there again.
            users.addMembership(users.getGroup("team"), users.getUserByName("member"));
        }
    }

    @Test
    public void membersAreListedWhereTheGroupIsBrowsable() throws Exception
    {
        seed(ao, "amb", "team");
        // Only the 200 status of this reply is checked, through body.
        body("GET", "member", "/groups");
        String members = body("GET", "amb", "/group/team/user?page=1");
        // The member entry is expected with apiUsername followed directly by directMember true.
        assertTrue(members, members.matches(".*\"apiUsername\":\"member\",\"directMember\":true.*"));
        assertFalse(members, members.matches(".*\"email\":\"member@example.com\",\"directory\":\"[^\"]*\",\"lastLogin\":\"N/A\".*"));
        // The two members counted below fit on page 1, so page 2 is an empty JSON array.
        assertEquals("[]", body("GET", "amb", "/group/team/user?page=2"));
        assertEquals("2", body("GET", "amb", "/group/team/user?countOnly=true"));
        // other may not browse team and is refused with a 403 status.
        assertEquals(403, rest("GET", "other", "/group/team/user").status);
    }

    @Test
    public void theGroupsOfAnAmbassadorAreListed() throws Exception
    {
        seed(ao, "amb", "team");
        assertTrue(body("GET", "member", "/ambassador/amb/groups").contains("\"groupname\":\"team\""));
        // An unknown user name is reported in the body as USER_DOES_NOT_EXISTS.
        assertTrue(body("GET", "member", "/ambassador/nobody/groups").contains("USER_DOES_NOT_EXISTS"));
    }

    @Test
    public void myGroupsHoldManagedGroupsAndOwnGroupsWhereExtendedBrowsingAllows() throws Exception
    {
        seed(ao, "amb", "team");
        String mine = body("GET", "amb", "/ambassador/myGroups");
        assertTrue(mine, mine.matches(".*\"managed\":\\[\\{[^]]*\"groupname\":\"team\".*") && mine.contains("\"jira\":[]"));
        // other manages nothing, and without EXTENDED_BROWSING its own groups are not counted.
        assertEquals("0", body("GET", "other", "/ambassador/myGroups?countOnly=true"));
        body("PUT", "admin", "/settings?key=EXTENDED_BROWSING&value=ENABLED");
        // With EXTENDED_BROWSING enabled, the query STA is expected to count one of other's own
        // groups, ignoring case.
        assertEquals("1", body("GET", "other", "/ambassador/myGroups?countOnly=true&query=STA"));
    }

    @Test
    public void anotherUsersGroupsAreShownWhereTheCallerMaySeeThem() throws Exception
    {
        seed(ao, "amb", "team");
        assertTrue(body("GET", "admin", "/ambassador/expGroups?user=member").contains("\"groupname\":\"team\""));
        assertTrue(body("GET", "amb", "/ambassador/expGroups?user=member").contains("\"groupname\":\"team\""));
        // admin and the ambassador of team both see member's team, while other gets an empty
        // groups list.
        assertTrue(body("GET", "other", "/ambassador/expGroups?user=member").contains("\"groups\":[]"));
    }

    @Test
    public void policiesAreAddedOnceAndNeverOfBothKinds() throws Exception
    {
        assertTrue(body("PUT", "admin", "/group/team/policy?policy=DENY").contains("POLICY_ADDED"));
        assertTrue(body("PUT", "admin", "/group/team/policy?policy=DENY").contains("POLICY_ALREADY_EXISTS"));
        // A RESTRICT on a group that already holds a DENY conflicts, in line with
        // policyCrossCheck.
        assertTrue(body("PUT", "admin", "/group/team/policy?policy=RESTRICT&policy_entity_type=USER&policy_entity_value=other").contains("POLICY_CONFLICT"));
        assertTrue(body("PUT", "admin", "/group/nowhere/policy?policy=DENY").contains("GROUP_DOES_NOT_EXISTS"));
        // A rule naming an unknown user is refused as ENTITY_DOES_NOT_EXISTS.
        assertTrue(body("PUT", "admin", "/group/staff/policy?policy=RESTRICT&policy_entity_type=USER&policy_entity_value=nobody").contains("ENTITY_DOES_NOT_EXISTS"));
        // amb is not an administrator and gets a 403 status when adding a policy.
        assertEquals(403, rest("PUT", "amb", "/group/staff/policy?policy=DENY").status);
    }

    @Test
    public void policiesAreListedWithRestrictRulesGroupedByGroup() throws Exception
    {
        body("PUT", "admin", "/group/team/policy?policy=DENY");
        body("PUT", "admin", "/group/staff/policy?policy=RESTRICT&policy_entity_type=USER&policy_entity_value=other");
        body("PUT", "admin", "/group/staff/policy?policy=RESTRICT&policy_entity_type=GROUP&policy_entity_value=team");
        String list = body("GET", "admin", "/policies?page=1");
        // The RESTRICT rules of one group are gathered under entities and keyed by entity type.
        assertTrue(list, list.contains("\"entities\":{") && list.contains("\"USER\":[\"other\"]") && list.contains("\"GROUP\":[\"team\"]"));
        // Three policy rows exist, yet the count is two, one for each group holding policies.
        assertEquals("2", body("GET", "admin", "/policies?countOnly=true"));
        assertEquals(403, rest("GET", "amb", "/policies").status);
    }

    @Test
    public void policiesAreRemovedOnceAndOnlyForExistingEntities() throws Exception
    {
        body("PUT", "admin", "/group/staff/policy?policy=RESTRICT&policy_entity_type=USER&policy_entity_value=other");
        String rule = "/group/staff/policy?policy=RESTRICT&policy_entity_type=USER&policy_entity_value=other";
        assertTrue(body("DELETE", "admin", rule).contains("POLICY_REMOVED"));
        // Removing a RESTRICT rule is logged as POLICY_RESTRICT_REMOVE.
        assertTrue(body("GET", "admin", "/logs").contains("POLICY_RESTRICT_REMOVE"));
        assertTrue(body("DELETE", "admin", rule).contains("POLICY_DOES_NOT_EXISTS"));
        // A rule naming an unknown group is refused as ENTITY_DOES_NOT_EXISTS, though no such rule
        // was ever added.
        assertTrue(body("DELETE", "admin", "/group/staff/policy?policy=RESTRICT&policy_entity_type=GROUP&policy_entity_value=nowhere").contains("ENTITY_DOES_NOT_EXISTS"));
        body("PUT", "admin", "/group/team/policy?policy=DENY");
        assertTrue(body("DELETE", "admin", "/group/team/policy?policy=DENY").contains("POLICY_REMOVED"));
        assertEquals(403, rest("DELETE", "amb", rule).status);
    }

    @Test
    public void settingsChangeOnceForKnownKeysAndValues() throws Exception
    {
        assertTrue(body("PUT", "admin", "/settings?key=GROUP_BROWSING&value=ENABLED").contains("PROPERTY_UPDATED"));
        // Storing the value already held changes nothing and is reported as PROPERTY_ALREADY_SET.
        assertTrue(body("PUT", "admin", "/settings?key=GROUP_BROWSING&value=ENABLED").contains("PROPERTY_ALREADY_SET"));
        assertTrue(body("PUT", "admin", "/settings?key=GROUP_BROWSING&value=DISABLED").contains("PROPERTY_UPDATED"));
        // Switching a setting off is logged as DISABLED_ followed by the key.
        assertTrue(body("GET", "admin", "/logs").contains("DISABLED_GROUP_BROWSING"));
        assertTrue(body("PUT", "admin", "/settings?key=COLOUR&value=ENABLED").contains("WRONG_PROPERTY_KEY"));
        // An unknown key and the value MAYBE are each rejected in the body.
        assertTrue(body("PUT", "admin", "/settings?key=GROUP_BROWSING&value=MAYBE").contains("WRONG_PROPERTY_VALUE"));
        assertEquals(403, rest("PUT", "amb", "/settings?key=GROUP_BROWSING&value=ENABLED").status);
    }

    @Test
    public void cleanupListsAmbassadorsWhoseUserIsGone() throws Exception
    {
        seed(ao, "amb", "team");
        seed(ao, "ghost", "team");
        String orphans = body("GET", "admin", "/cleanup/ambassadors");
        // ghost, unknown to the host, is listed with a fixed email text, while amb, a real user,
        // is left out.
        assertTrue(orphans, orphans.contains("\"username\":\"ghost\"") && orphans.contains("\"email\":\"User not retrieved\"") && !orphans.contains("amb"));
        assertEquals(403, rest("GET", "amb", "/cleanup/ambassadors").status);
    }

    @Test
    public void cleanupListsManagedGroupsThatAreGone() throws Exception
    {
        seed(ao, "amb", "lost");
        seed(ao, "amb", "team");
        String groups = body("GET", "admin", "/cleanup/groups");
        // lost has no group in the host, so only it is listed.
        assertTrue(groups, groups.contains("\"groupname\":\"lost\"") && !groups.contains("team"));
    }

    @Test
    public void interactiveCleanupRemovesOnlyTheNamedOrphans() throws Exception
    {
        seed(ao, "ghost", "team");
        seed(ao, "spirit", "team");
        seed(ao, "amb", "team");
        // Of the two names given, only ghost is an orphan, so one row is cleared; spirit is not
        // named and stays.
        assertTrue(body("DELETE", "admin", "/cleanup/clean/interactive?aList=ghost,amb").contains("CLEARED_1"));
        assertEquals(2, count(Ambassador.class));
        // Indexing element 0 throws if spirit was removed.
        assertNotNull(ao.find(Ambassador.class, Query.select().where("USER_NAME = ?", "spirit"))[0]);
    }

    @Test
    public void cleanupRemovesAllOrphanedAmbassadorsAndGroups() throws Exception
    {
        seed(ao, "ghost", "team");
        seed(ao, "amb", "lost");
        seed(ao, "amb", "team");
        assertTrue(body("DELETE", "admin", "/cleanup/clean/").contains("CLEARED_ALL"));
        // amb with team remains: one Ambassador plus one ManagedGroup minus one join row gives 1,
        // so ghost and lost are gone.
        assertEquals(1, count(Ambassador.class) + count(ManagedGroup.class) - count(AmbassadorToGroup.class));
        // A second run finds nothing left to remove.
        assertTrue(body("DELETE", "admin", "/cleanup/clean/").contains("NOTHING_TO_CLEAR"));
        assertEquals(403, rest("DELETE", "amb", "/cleanup/clean/").status);
    }

    @Test
    public void pickersFindUsersAndGroupsAndNeedAQuery() throws Exception
    {
        String picked = body("GET", "amb", "/user/picker?query=Mem&maxResults=5");
        // Mem matches member ignoring case, with a total of one under the limit of five.
        assertTrue(picked, picked.contains("\"name\":\"member\"") && picked.contains("\"total\":1"));
        assertTrue(body("GET", "amb", "/groups/picker?query=TEA").contains("\"name\":\"team\""));
        assertTrue(body("GET", "amb", "/user/picker").contains("Missing query parameter."));
        // A missing query and an empty one give the same message.
        assertTrue(body("GET", "amb", "/groups/picker?query=").contains("Missing query parameter."));
    }

    @Test
    public void callsWithoutAUserAreRefused() throws Exception
    {
        assertEquals(401, rest("GET", null, "/policies").status);
        // A call with no user and a call as an unknown user both get 401, not the 403 that known
        // users without rights get.
        assertEquals(401, rest("GET", "nobody", "/policies").status);
    }
}
