/*
 * Starts one ConfluenceStandIn host per JVM and empties the plugin's Active Objects tables before
 * each test. It also seeds ambassador grants straight into those tables. It makes HTTP calls with
 * Basic authentication and returns status, body and Location header as an immutable reply. reset
 * must run before call or rest, because those read the port from the static host that reset fills
 * in.
 */
package com.pritazo.group.ambassadors.conf;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.pritazo.group.ambassadors.conf.ao.Ambassador;
import com.pritazo.group.ambassadors.conf.ao.AmbassadorLog;
import com.pritazo.group.ambassadors.conf.ao.AmbassadorToGroup;
import com.pritazo.group.ambassadors.conf.ao.GroupAmbassadorsActiveObjectHelper;
import com.pritazo.group.ambassadors.conf.ao.GroupPolicy;
import com.pritazo.group.ambassadors.conf.ao.ManagedGroup;
import com.pritazo.group.ambassadors.conf.ao.Setting;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Scanner;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import standin.ConfluenceStandIn;

/**
 * One stand-in Confluence per test JVM, on a free port with the test directory: the models read
 * the host's services once per class load.
 */
public class StandIn
{
    /**
     * Null until the first reset; every test class in the JVM shares it, so later resets keep the
     * same port and database.
     */
    private static ConfluenceStandIn host;

    public final int status;
    public final String body;
    public final String location;

    private StandIn(int status, String body, String location)
    {
        this.status = status;
        this.body = body;
        this.location = location;
    }

    /**
     * Starts the host once and empties the plugin's tables.
     */
    public static synchronized ActiveObjects reset() throws Exception
    {
        if (host == null)
        {
            // Port 0 lets the host pick a free port, which is read back later through getPort; the
            // in-memory database lasts as long as the JVM.
            host = ConfluenceStandIn.start(0, "src/test/resources/test-directory.txt", "jdbc:hsqldb:mem:test");
        }
        ActiveObjects ao = OsgiServices.importOsgiService(ActiveObjects.class);
        // Join rows come first in this list, so they are deleted before the Ambassador and
        // ManagedGroup rows they point to.
        for (Class<? extends RawEntity<Integer>> type : Arrays.asList(AmbassadorToGroup.class, Ambassador.class, ManagedGroup.class,
                AmbassadorLog.class, GroupPolicy.class, Setting.class))
        {
            ao.delete(ao.find(type, Query.select()));
        }
        return ao;
    }

    /**
     * Names the user ambassador of the group, as a licensed grant would.
     */
    public static void seed(ActiveObjects ao, String user, String group)
    {
        Ambassador amb = GroupAmbassadorsActiveObjectHelper.findAmbassador(ao, user);
        // An existing ambassador is found ignoring case and reused, so seeding one user for two
        // groups gives one Ambassador row and two join rows.
        amb = amb != null ? amb : ao.create(Ambassador.class, new DBParam("USER_NAME", user));
        ManagedGroup grp = GroupAmbassadorsActiveObjectHelper.findManagedGroup(ao, group);
        grp = grp != null ? grp : ao.create(ManagedGroup.class, new DBParam("GROUP_NAME", group));
        // A new join row is created on every call, so seeding the same pair twice leaves two rows.
        AmbassadorToGroup relationship = ao.create(AmbassadorToGroup.class);
        relationship.setAmbassador(amb);
        relationship.setGroup(grp);
        relationship.save();
    }

    /**
     * One HTTP call as the user (null: not signed in), relative to /confluence.
     */
    public static StandIn call(String method, String user, String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + host.getPort() + "/confluence" + path).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed, so a test can read the redirect status and its Location
        // itself.
        c.setInstanceFollowRedirects(false);
        if (user != null)
        {
            // Every user sends the same fixed password part; a null user sends no Authorization
            // header at all.
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        int status = c.getResponseCode();
        // getInputStream throws on error statuses, so bodies with status 400 or above come from
        // getErrorStream, which may be null.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String body = "";
        if (in != null)
        {
            // The \A delimiter matches only the start of input, so one next call returns the whole
            // stream; an empty stream leaves the body empty.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            body = scanner.hasNext() ? scanner.next() : "";
        }
        return new StandIn(status, body, c.getHeaderField("Location"));
    }

    public static StandIn rest(String method, String user, String path) throws Exception
    {
        // Adds the plugin's REST base, so /logs becomes
        // /confluence/rest/group-ambassadors/1.0/logs on the host.
        return call(method, user, "/rest/group-ambassadors/1.0" + path);
    }
}
