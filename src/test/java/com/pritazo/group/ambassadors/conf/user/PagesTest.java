/*
 * Drives the two plugin pages through StandIn.call as named users and asserts on status, redirect
 * target and fragments of the rendered HTML, while StandIn.rest changes plugin settings as admin
 * between requests. setUp calls StandIn.reset() before each test and keeps the ActiveObjects it
 * returns, so a test can seed ambassador data before rendering. The tests cover two things: a
 * setting must change what the next render shows, and the page must differ by which user asks for
 * it.
 */
package com.pritazo.group.ambassadors.conf.user;

import static com.pritazo.group.ambassadors.conf.StandIn.call;
import static com.pritazo.group.ambassadors.conf.StandIn.rest;
import static org.junit.Assert.*;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.pritazo.group.ambassadors.conf.StandIn;

import org.junit.Before;
import org.junit.Test;

/**
 * The two pages, rendered by the stand-in Confluence from the actions and their templates.
 */
public class PagesTest
{
    /**
     * Prefix of the namespace the actions are served under; each test appends the action name and
     * any query.
     */
    private static final String PAGES = "/plugins/group-ambassadors/";

    private ActiveObjects ao;

    @Before
    public void setUp() throws Exception
    {
        ao = StandIn.reset();
    }

    @Test
    public void theGroupListPageShowsTheExplorerOnlyWhenUserGroupsIsEnabled() throws Exception
    {
        StandIn page = call("GET", "member", PAGES + "GroupAmbassadorsUser.jspa");
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("<title>My groups</title>") && page.body.contains("/ambassador/myGroups"));
        // With USER_GROUPS not yet set, the explorer block is still in the markup but hidden by an
        // inline display:none style.
        assertTrue(page.body.contains("style=\"display: none;\""));
        // Enabling the setting through the REST API must remove the hidden style on the very next
        // render, so the page reads the setting per request.
        rest("PUT", "admin", "/settings?key=USER_GROUPS&value=ENABLED");
        assertFalse(call("GET", "member", PAGES + "GroupAmbassadorsUser.jspa").body.contains("display: none;"));
    }

    @Test
    public void theGroupPageOffersTheAddUserFormToItsAmbassadorsOnly() throws Exception
    {
        // Seeds amb for group team, so amb gets the add-user form and the unseeded member below
        // does not.
        StandIn.seed(ao, "amb", "team");
        StandIn page = call("GET", "amb", PAGES + "GroupAmbassadorsManage.jspa?groupName=team");
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("<title>Group team</title>") && page.body.contains("onClick=\"addUsers()\"")
                && page.body.contains("id=\"user-select\"") && page.body.contains("/user?user="));
        // Under default settings neither the self-promotion warning nor the user-groups meta tag
        // appears.
        assertFalse(page.body.contains("Self-promotion is disabled") || page.body.contains("ga-user-groups-setting"));
        assertFalse(call("GET", "member", PAGES + "GroupAmbassadorsManage.jspa?groupName=team").body.contains("onClick=\"addUsers()\""));
    }

    @Test
    public void theGroupPageWarnsWhenSelfPromotionIsOffAndMarksUserGroups() throws Exception
    {
        // Both settings change before the single render, so one page must show the warning and the
        // enabled meta marker together.
        rest("PUT", "admin", "/settings?key=SELF_PROMOTE&value=DISABLED");
        rest("PUT", "admin", "/settings?key=USER_GROUPS&value=ENABLED");
        String body = call("GET", "member", PAGES + "GroupAmbassadorsManage.jspa?groupName=team").body;
        assertTrue(body, body.contains("Self-promotion is disabled") && body.contains("<meta name=\"ga-user-groups-setting\" content=\"enabled\">"));
    }

    @Test
    public void theGroupPageRedirectsForAMissingOrUnknownGroup() throws Exception
    {
        // The empty query covers a missing groupName and the second an unknown group; both must
        // bounce back to the group list with 302.
        for (String query : new String[] { "", "?groupName=nowhere" })
        {
            StandIn page = call("GET", "member", PAGES + "GroupAmbassadorsManage.jspa" + query);
            assertEquals(302, page.status);
            assertTrue(page.location, page.location.endsWith(PAGES + "GroupAmbassadorsUser.jspa"));
        }
    }
}
