/*
 * Exposes a JAX-RS REST API over Active Objects entities that let designated users, called
 * ambassadors, manage membership of Confluence groups, with group policies, settings, cleanup
 * tasks and an audit log alongside. Most endpoints first resolve the caller through the SAL
 * UserManager and check admin rights, an ambassador link or a helper rule. They then run their
 * database work in an executeInTransaction callback that returns an integer status, and map that
 * status to a string state sent back with HTTP 200. Path and query strings pass through unprep
 * before use. Membership changes run impersonating the account returned by getAdminName.
 */
package com.pritazo.group.ambassadors.conf.rest;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.AuthenticatedUserImpersonator;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.pritazo.group.ambassadors.conf.ao.Ambassador;
import com.pritazo.group.ambassadors.conf.ao.AmbassadorLog;
import com.pritazo.group.ambassadors.conf.ao.AmbassadorToGroup;
import com.pritazo.group.ambassadors.conf.ao.GroupAmbassadorsActiveObjectHelper;
import com.pritazo.group.ambassadors.conf.ao.GroupPolicy;
import com.pritazo.group.ambassadors.conf.ao.ManagedGroup;
import com.pritazo.group.ambassadors.conf.ao.Setting;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class GroupAmbassadorsResource
{
    /**
     * Store for every entity used here (Ambassador, ManagedGroup, AmbassadorToGroup, GroupPolicy,
     * Setting, AmbassadorLog); used both inside transaction callbacks and directly outside them.
     */
    private ActiveObjects activeObjects;

    private static final Logger logger = LoggerFactory.getLogger(GroupAmbassadorsResource.class);

    /**
     * SAL user manager: maps the HTTP request to the caller's user name, answers the admin checks,
     * and its getUserProfile returning null is this class's test for "no such user".
     */
    private UserManager userManager;
    
    private ConfluenceUserManager confUserManager;
    
    /**
     * Confluence user accessor, used to load User objects, add or remove memberships, list user
     * and group names for the picker feeds, and find the impersonation account.
     */
    private UserAccessor userAccessor;

    /**
     * Resolves groups by name and lists groups and their members; its exceptions are turned into
     * null by the private helpers at the end of the class.
     */
    private GroupManager groupManager;
    
    /**
     * Consulted by the two grant endpoints; a missing license or one that reports an error stops
     * the grant with NOT_LICENSED before any other check.
     */
    private PluginLicenseManager plm;
    
    /**
     * Every collaborator is supplied by the container through constructor injection; the
     * constructor only stores them and makes no calls.
     */
    @Inject
    public GroupAmbassadorsResource(ActiveObjects activeObjects, UserManager userManager, UserAccessor userAccessor
    		, GroupManager groupManager, PluginLicenseManager plm, ConfluenceUserManager confUserManager) {
    	
        this.activeObjects = activeObjects;
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
        this.confUserManager = confUserManager;
        this.plm = plm;
    }
    
    /**
     * Gets a page of ManagedGroups.
     * 
     * @return a Response containing the groups in a JSON list
     */
    @Path("/groups")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getManagedGroups(@QueryParam("start") final int start, @QueryParam("withGroups") boolean withUsers) {
        // fetch groups from active objects
        ManagedGroup[] groups = activeObjects.executeInTransaction(new TransactionCallback<ManagedGroup[]>() {
            @Override
            public ManagedGroup[] doInTransaction() {
                // Pages by a raw row offset rather than a page number: 10 groups in name order
                // starting at start, so start=20 returns rows 21 to 30 and a missing start is 0.
                return activeObjects.find(ManagedGroup.class, Query.select().order("GROUP_NAME ASC").limit(10).offset(start));
            }
        });
        
        // Conversion happens after the transaction has returned; the ambassador list of each group
        // is read from the entity at this point, not inside the callback.
        List<GroupResourceModel> grps = new ArrayList<GroupResourceModel>();
        // loop through to convert entities to models
        for (ManagedGroup grp : groups) {
            // The request's withGroups parameter, bound here to withUsers, decides whether each
            // group's model also carries the user names of its ambassadors.
            if(withUsers) {
                List<String> users = new ArrayList<String>();
                for (Ambassador a : grp.getAmbassadors()) {
                    users.add(a.getUserName());
                }
                grps.add(new GroupResourceModel(grp.getID(), grp.getGroupName(), users));
            } else
                grps.add(new GroupResourceModel(grp.getID(), grp.getGroupName()));
        }

        // return the list of GroupResourceModels
        return Response.ok(grps).build();
    }
    
    /**
     * Gets a page of Ambassadors.
     * 
     * @return a Response containing the ambassadors in a JSON list
     */
    @Path("/ambassadors")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAmbassadors(@QueryParam("page") int page, @QueryParam("withGroups") boolean withGroups
    		, @QueryParam("query") String q, @QueryParam("countOnly") boolean countOnly) {
    	
    	// Filtering is on only for a non-empty q; unprep turns a null q into an empty string
    	// because its exception path returns "".
    	final boolean queried = ((null != q) && q.length() > 0);
    	final String query = unprep(q);
    	
    	// Pages are 1-based with 10 rows each: page 3 gives offset 20, while page 0, a negative
    	// page or a missing page all give offset 0.
    	int offset = (page - 1) * 10;
    	if(offset < 0)
    		offset = 0;

        // Fixed copy of the offset that the paging loop below compares each index against.
        final int offs = offset;
        
        // fetch ambassadors from active objects
        final Ambassador[] ambassadors = activeObjects.executeInTransaction(new TransactionCallback<Ambassador[]>() {
            @Override
            public Ambassador[] doInTransaction() {
            	// With a query, every ambassador is loaded and filtered in memory, so the count
            	// and the page below are both taken from the filtered list rather than from SQL.
            	if(queried) {
            		Ambassador[] all = activeObjects.find(Ambassador.class, Query.select().order("USER_NAME ASC"));
            		List<Ambassador> to_ret = new ArrayList<Ambassador>();
            		for(Ambassador a : all) {
            			// Match is a case-sensitive substring test on the stored user name or on
            			// the profile's full name; an ambassador whose profile no longer resolves
            			// can still match by user name.
            			if(a.getUserName().contains(query)
            					|| (userManager.getUserProfile(a.getUserName()) != null
            					&& userManager.getUserProfile(a.getUserName()).getFullName().contains(query)))
            				to_ret.add(a);
            		}
            		
            		return to_ret.toArray(new Ambassador[to_ret.size()]);
            	}
            	// Without a query all rows are returned too; paging is done afterwards in Java,
            	// not with limit and offset.
            	return activeObjects.find(Ambassador.class, Query.select().order("USER_NAME ASC"));
            }
        });
        
        // The count is returned as a plain string, for example "37", and ignores page and
        // withGroups.
        if(countOnly)
        	return Response.ok(Integer.toString(ambassadors.length)).build();
        
        List<AmbassadorResourceModel> ambs = new ArrayList<AmbassadorResourceModel>();

        // Manual paging: only entries with index at least offs are kept, and at most 10 of them,
        // so page 2 keeps indices 10 to 19.
        int added = 0;
        int idx = 0;
        for(Ambassador amb : ambassadors) {
        	if(idx >= offs && added < 10) {
        		AmbassadorResourceModel a = new AmbassadorResourceModel(amb.getID(), amb.getUserName());
        		if(withGroups) {
        			List<String> groups = new ArrayList<String>();
        			for(ManagedGroup g : amb.getManagedGroups()) {
        				// A managed group whose Confluence group no longer resolves gets a red
        				// error icon before its name, which marks stale rows in the response.
        				String gname = "";
        				if(getGroupObject(g.getGroupName()) == null)
        					gname += "<span class=\"aui-icon aui-icon-small aui-iconfont-error useless\" style=\"color:red; margin-right:5px\"></span>";
        				
        				// The group name is HTML-escaped because the string sent back may also
        				// carry the icon markup above.
        				gname += escapeHtml(g.getGroupName());
                        groups.add(gname);
        			}
                    
                    a.setGroups(groups);
        		}
        		
        		ambs.add(a);
        		added++;
            }
            
            idx++;
        }

        return Response.ok(ambs).build();
    }
    
    /**
     * Gets a page of logs, optionally filtered by ambassador and group.
     * 
     * @return a Response containing the logs in a JSON list
     */
    @Path("/logs")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLogs(@QueryParam("page") int page, @QueryParam("countOnly") boolean countOnly
    		, @QueryParam("ambassador") String amb, @QueryParam("group") String grpp, @Context HttpServletRequest request) {
		
    	// The caller's user name is read from the request; filters and paging only apply after the
    	// admin check below.
    	final String remote_user = userManager.getRemoteUser(request).getUsername();
		
		// A missing group or ambassador parameter comes back from unprep as "", which the flags
		// below treat as no filter.
		final String group = unprep(grpp);
        final String ambassador = unprep(amb);
		
		// Only admins may read the log; anyone else gets the string WRONG_PERMISSIONS with status
		// 200 rather than an error status.
		if (userManager.isAdmin(remote_user)) {
	        // fetch logs from active objects
	        final AmbassadorLog[] logs = activeObjects.executeInTransaction(new TransactionCallback<AmbassadorLog[]>() {
	            @Override
	            public AmbassadorLog[] doInTransaction() {
	            	
					// Logs are paged 15 at a time: page 1 gives offset 0 and page 3 gives offset
					// 30; page 0 or less is treated as page 1.
					int offset = (page - 1) * 15;
					if(offset < 0)
						offset = 0;

					// The two flags select one of four queries: both filters, ambassador only,
					// group only, or no filter; all of them order newest first.
					boolean a = (ambassador != null && !ambassador.equals(""));
					boolean g = (group != null && !group.equals(""));

					// For a count, the unpaged matching rows are fetched so that the array length
					// is the total.
					if(countOnly) {
						if(a && g) {
							return activeObjects.find(AmbassadorLog.class, Query.select().where("AMBASSADOR = ? AND GROUP = ?", ambassador, group).order("DATE DESC"));
						} else {
							if(a) {
								return activeObjects.find(AmbassadorLog.class, Query.select().where("AMBASSADOR = ?", ambassador).order("DATE DESC"));
							} else {
								if(g) {
									return activeObjects.find(AmbassadorLog.class, Query.select().where("GROUP = ?", group).order("DATE DESC"));
								}
								return activeObjects.find(AmbassadorLog.class, Query.select().order("DATE DESC"));
							}
						}
					}

					// Same four filter cases as above, now limited to one page of 15.
					if(a && g) {
						return activeObjects.find(AmbassadorLog.class, Query.select().where("AMBASSADOR = ? AND GROUP = ?", ambassador, group).order("DATE DESC").limit(15).offset(offset));
					} else {
						if(a) {
							return activeObjects.find(AmbassadorLog.class, Query.select().where("AMBASSADOR = ?",ambassador).order("DATE DESC").limit(15).offset(offset));
						} else {
							if(g) {
								return activeObjects.find(AmbassadorLog.class, Query.select().where("GROUP = ?",group).order("DATE DESC").limit(15).offset(offset));
							}
							return activeObjects.find(AmbassadorLog.class, Query.select().order("DATE DESC").limit(15).offset(offset));
						}
					}
	            }
	        });
	        
	        // The count is sent back as a plain string.
	        if(countOnly)
				return Response.ok(Integer.toString(logs.length)).build();
	
	        List<LogResourceModel> ls = new ArrayList<LogResourceModel>();
	
	        // loop through to convert entities to models
	        for(AmbassadorLog log : logs)
	            ls.add(new LogResourceModel(log));
	
	        // return the list of LogResourceModels
	        return Response.ok(ls).build();
		}
		
		// Reached only by non-admin callers.
		return Response.ok("WRONG_PERMISSIONS").build();
    }
    
    /**
     * Flush all logs.
     * 
     * @return Response OK
     */
    @Path("/logs")
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public Response flushLogs(@Context HttpServletRequest request) {
		
		String remote_user = userManager.getRemoteUser(request).getUsername();

		// Flushing needs system admin, a stricter check than the isAdmin used by the other
		// endpoints.
		if (userManager.isSystemAdmin(remote_user)) {
			
			// fetch logs from active objects
            final AmbassadorLog[] logs = activeObjects.executeInTransaction(new TransactionCallback<AmbassadorLog[]>() {
                @Override
                public AmbassadorLog[] doInTransaction() {
                    // Every log row is loaded here; the deletes below run one at a time outside
                    // this callback.
                    return activeObjects.find(AmbassadorLog.class, Query.select());
                }
            });

            for(AmbassadorLog log : logs) {
                activeObjects.delete(log);
            }

			// After the wipe one FLUSHED row is written with empty ambassador and group, so the
			// emptied log still records who flushed it and when.
			AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);

	        log.setAuthor(remote_user);
	        log.setAmbassador("");
			log.setGroup("");
			log.setDate(new Date());
			log.setAction("FLUSHED");
	        
			log.save();

            return Response.ok("OK").build();
		
        }

        return Response.ok("WRONG_PERMISSIONS").build();
    }
    
    /**
     * Gets a list of Ambassadors granted for group.
     * @param grpp The group name.
     * 
     * @return a Response containing all ambassadors for the given group in a JSON list
     */
    @Path("/group/{group}/users")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAmbassadorsForGroup(@PathParam("group") final String grpp) {
    	
		// The decoded name is used both for the Confluence lookup and for the exact GROUP_NAME
		// match below.
		final String group = unprep(grpp);

    	// A name that is not a Confluence group gives the string GROUP_DOES_NOT_EXISTS instead of
    	// a list.
    	if(getGroupObject(group) == null)
    		return Response.ok("GROUP_DOES_NOT_EXISTS").build();

        // Only the first ManagedGroup row with this exact name is used; a group with no row yields
        // an empty list.
        ManagedGroup[] groups = activeObjects.executeInTransaction(() -> activeObjects.find(ManagedGroup.class, Query.select().where("GROUP_NAME = ?", group)));

        List<AmbassadorResourceModel> ambassadors = new ArrayList<AmbassadorResourceModel>();

        if(groups != null && groups.length > 0) {
        	
        	for(Ambassador a : groups[0].getAmbassadors()) {
        		// The EXT_SUPER_POWERS setting is checked for each ambassador: when checkSetting
        		// against DISABLED returns less than 1, the model is built with the extra true
        		// argument, otherwise without it.
        		if(GroupAmbassadorsActiveObjectHelper.checkSetting(activeObjects, "EXT_SUPER_POWERS", "DISABLED") < 1) {
            	    ambassadors.add(new AmbassadorResourceModel(a.getID(), a.getUserName(), true));
        		}
        		else {
                    ambassadors.add(new AmbassadorResourceModel(a.getID(), a.getUserName()));
        			
        		}
        	}
        }
        
        return Response.ok(ambassadors).build();
    }
    
    /**
     * Adds an Ambassador.
     * @param user The user to grant to.
     * @param group The group name.
     * 
     * @return a Response containing the resulting state
     */
    @Path("/group/{group}/users")
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public Response addAmbassador(@QueryParam("user") String usr, @PathParam("group") String grpp,
    		@Context HttpServletRequest request) {
    	
		// Both the group path segment and the user query parameter are decoded with unprep before
		// any lookup.
		final String group = unprep(grpp);
    	final String user = unprep(usr);
		
		final String remote_user = userManager.getRemoteUser(request).getUsername();
    	
		// Admins may grant in any group; other callers only where canNominate allows it for this
		// group. Everyone else gets a bare 403 before any database work.
		if(!userManager.isAdmin(remote_user) 
				&& !GroupAmbassadorsActiveObjectHelper.canNominate(activeObjects, remote_user, group))
    		return Response.status(403).build();

    	// db operation for adding ambassador needs to happen in a transaction
    	Integer status = activeObjects.executeInTransaction(new TransactionCallback<Integer>() {
    		// Returns a status that the switch below maps to a state: 0 added, 1 no such user, 2
    		// no such group, 3 already ambassador, 4 not licensed.
    		@Override
    		public Integer doInTransaction() {
    			
                boolean licensed = true;
                
                // Unlicensed means either no license at all or a license that reports an error;
                // both return 4 before the user and group are checked.
                if(plm.getLicense().isDefined()) {
                    PluginLicense pl = plm.getLicense().get();
                    if(pl.getError().isDefined())
                        licensed = false;
                } else
                    licensed = false;
    			
                if(!licensed)
                    return new Integer(4);
                
    			// A null profile means the user does not exist; this is checked before any row is
    			// created.
    			if(userManager.getUserProfile(user) == null) {
                    // not a user
                    return new Integer(1);
                }

                // The group must exist in Confluence; ManagedGroup rows are created lazily from
                // that name further down.
                if(getGroupObject(group) == null)
                    // not a group
                    return new Integer(2);

                // find/create new ambassador
                Ambassador amb = GroupAmbassadorsActiveObjectHelper.findAmbassador(activeObjects, user.toLowerCase());

                // Ambassador rows are looked up and stored under the lowercased user name, so
                // "Ann" and "ann" share one row.
                if(amb == null) {
                	amb = activeObjects.create(Ambassador.class, new DBParam("USER_NAME", user.toLowerCase()));
                	amb.save();
                }
                
                // find/create new ManagedGroup
                ManagedGroup grp = GroupAmbassadorsActiveObjectHelper.findManagedGroup(activeObjects, group);

                // The ManagedGroup row is created on the first grant in a group and stores the
                // name exactly as decoded.
                if(grp == null) {
                	grp = activeObjects.create(ManagedGroup.class, new DBParam("GROUP_NAME", group));
                	grp.save();
                }

                // An existing link ends with status 3; any Ambassador or ManagedGroup row created
                // just above is kept.
                AmbassadorToGroup relationship = GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, amb, grp);
                
                if(relationship == null) {
                	// The link row carries both ends, ambassador and group, and both are set
                	// before it is saved.
                	relationship = activeObjects.create(AmbassadorToGroup.class, new DBParam[0]);
                	
                	// create bi-directional relationship
	                relationship.setGroup(grp);
	                relationship.setAmbassador(amb);
					
					// A GRANT log row is written only when a new link is made; it records the user
					// name as sent, not lowercased.
					AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);

			        log.setAuthor(remote_user);
			        log.setAmbassador(user);
			        log.setGroup(group);
			        log.setDate(new Date());
			        log.setAction("GRANT");

	                // Link and log are saved in the same transaction callback, so the grant and
	                // its log row are written together.
	                relationship.save();
	                log.save();

	                return new Integer(0);
                } 
                
                // Status 3 is reached only when the link already existed.
                return new Integer(3);
    		}
        });

        // Each status the callback can return has a case, so state is never left empty here.
        String state = "";

	    switch(status) {
	    	case 0:
	    		state = "USER_ADDED";
	    		break;
	    	case 1:
	    		state = "USER_DOES_NOT_EXISTS";
	    		break;
	    	case 2:
	    		state = "GROUP_DOES_NOT_EXISTS";
	    		break;
	    	case 3:
	    		state = "ALREADY_AMBASSADOR";
	    		break;
	    	case 4:
	    		state = "NOT_LICENSED";
	    		break;
		}

        return Response.ok(state).build();
    }

    /**
     * Adds an Ambassador to all groups. Must be an administrator.
     * @param user The user to grant to.
     * 
     * @return a Response.
     */
    @Path("/groups/ALL/user")
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public Response addAmbassadorToAllGroups(@QueryParam("user") String usr,
    		@Context HttpServletRequest request) {
    	
		String remote_user = userManager.getRemoteUser(request).getUsername();
    	
    	final String user = unprep(usr);
    	
    	// Granting in every group is admin-only; other callers get 403.
    	if(userManager.isAdmin(remote_user)) {
	    	// db operation for adding ambassador needs to happen in a transaction
	    	Integer status = activeObjects.executeInTransaction(new TransactionCallback<Integer>() {
	    		@Override
	    		public Integer doInTransaction() {
	    			
                    // Same license rule as addAmbassador: no license, or a license with an error,
                    // gives status 4 first.
                    boolean licensed = true;
                    
                    if(plm.getLicense().isDefined()) {
                        PluginLicense pl = plm.getLicense().get();
                        if(pl.getError().isDefined())
                            licensed = false;
                    } else
                        licensed = false;
    			
                    if(!licensed)
                        return new Integer(4);

	    			// Unlike addAmbassador, there is no group check here; the groups come straight
	    			// from the group manager.
	    			if(userManager.getUserProfile(user) == null) {
	                    // not a user
	                    return new Integer(1);
	                }

	                // find/create new ambassador
	                Ambassador amb = GroupAmbassadorsActiveObjectHelper.findAmbassador(activeObjects, user);

	                // The lookup above uses the decoded name as given, while a newly created row
	                // stores it lowercased.
	                if(amb == null) {
	                	amb = activeObjects.create(Ambassador.class, new DBParam("USER_NAME", user.toLowerCase()));
	                	amb.save();
	                }
	                
	                // total counts every group visited, and success counts groups where a link was
	                // made or already existed.
	                int total = 0;
	                int success = 0;

	                // An exception stops the loop and is only logged; the counts reached so far
	                // decide the result. With 12 groups and a failure on the 5th, total is 5 and
	                // success 4, giving status 2.
	                try {
		                // Walks every Confluence group, creating a ManagedGroup row where none
		                // exists yet.
		                for(Group g : groupManager.getGroups()) {
		                	total++;
		                	ManagedGroup grp = GroupAmbassadorsActiveObjectHelper.findManagedGroup(activeObjects, g.getName());

		                	if(grp == null) {
		                		grp = activeObjects.create(ManagedGroup.class, new DBParam("GROUP_NAME", g.getName()));
		                		grp.save();
		                	}
		                	
		                	AmbassadorToGroup relationship = GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, amb, grp);

		                	// Only new links get a GRANT log row; existing links just count as a
		                	// success.
		                	if(relationship == null) {
							
		                		relationship = activeObjects.create(AmbassadorToGroup.class, new DBParam[0]);
		                	
				                relationship.setGroup(grp);
				                relationship.setAmbassador(amb);
								
								AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);
	
						        log.setAuthor(remote_user);
						        log.setAmbassador(user);
						        log.setGroup(g.getName());
						        log.setDate(new Date());
								log.setAction("GRANT");
	
				                relationship.save();
						        log.save();

				                success++;
		                	} else
		                		success++;
		                }
					} catch (Exception e) {
	                    logger.error(e.getMessage());
					}

	                // Equal counts give 0 (USER_ADDED_ALL); any shortfall from an exception gives
	                // 2 (PARTIAL_ALL).
	                return (success == total ? new Integer(0) : new Integer(2));
	    		}
	        });
	        
	        String state = "";
	        
		    // This callback never returns 3, so there is no case for it.
		    switch(status) {
		    	case 0:
		    		state = "USER_ADDED_ALL";
		    		break;
		    	case 1:
		    		state = "USER_DOES_NOT_EXISTS";
		    		break;
		    	case 2:
		    		state = "PARTIAL_ALL";
		    		break;
		    	case 4:
		    		state = "NOT_LICENSED";
		    		break;
			}
	
	        return Response.ok(state).build();
    	} else {
    		
    		return Response.status(403).build();
    	}
    }

    /**
     * Remove an Ambassador from all groups. Must be an administrator.
     * @param user The user to revoke from.
     * 
     * @return a Response.
     */
    @Path("/groups/ALL/user")
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeAmbassadorFromAllGroups(@QueryParam("user") String usr,
    		@Context HttpServletRequest request) {
    	
		String remote_user = userManager.getRemoteUser(request).getUsername();
    	
    	final String user = unprep(usr);
    	
    	// Revoking everywhere is admin-only; other callers get 403.
    	if(userManager.isAdmin(remote_user)) {
	    	// db operation for removing ambassador needs to happen in a transaction
	    	Integer status = activeObjects.executeInTransaction(new TransactionCallback<Integer>() {
	    		@Override
	    		public Integer doInTransaction() {

	                // find ambassador
	                Ambassador amb = GroupAmbassadorsActiveObjectHelper.findAmbassador(activeObjects, user);

	                // An unknown ambassador gives status 1 and nothing is changed.
	                if(amb == null) {
	                	return new Integer(1);
	                }
	                
	                // Every link of this ambassador is removed, each with its own REVOKE log row
	                // naming the group.
	                AmbassadorToGroup[] relationships = GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, amb);

	                String gname;
	                if(relationships != null)
	                	for(AmbassadorToGroup r : relationships) {
	                		// The group name is read before the link is deleted, because the log
	                		// row needs it afterwards.
	                		gname = r.getGroup().getGroupName();
	                		activeObjects.delete(r);
	                		AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);
	
					        log.setAuthor(remote_user);
					        log.setAmbassador(user);
					        log.setGroup(gname);
					        log.setDate(new Date());
							log.setAction("REVOKE");
	
					        log.save();
	                	}
	                
	                // The ambassador row itself is removed; ManagedGroup rows are left in place
	                // even when this removal leaves them with no ambassadors.
	                activeObjects.delete(amb);

	                return new Integer(0);
	    		}
	        });
	        
	        String state = "";
	        
		    switch(status) {
		    	case 0:
		    		state = "USER_REVOKED_ALL";
		    		break;
		    	case 1:
		    		state = "USER_DOES_NOT_EXISTS";
		    		break;
			}
	
	        return Response.ok(state).build();
    	} else {
    		
    		return Response.status(403).build();
    	}
    }
    
    /**
     * Removes an Ambassador.
     * @param user The user to revoke from.
     * @param group The group name.
     * 
     * @return a Response containing the resulting state
     */
    @Path("/group/{group}/users")
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeAmbassador(@QueryParam("user") String usr, @PathParam("group") String grpp,
    		@Context HttpServletRequest request) {
    	
		final String group = unprep(grpp);
    	final String user = unprep(usr);
		
		final String remote_user = userManager.getRemoteUser(request).getUsername();
    	
		// Admins may revoke in any group; other callers only where canRevoke allows it for this
		// group. Everyone else gets a bare 403.
		if(!userManager.isAdmin(remote_user) 
				&& !GroupAmbassadorsActiveObjectHelper.canRevoke(activeObjects, remote_user, group))
    		return Response.status(403).build();

    	// db operation for removing ambassador needs to happen in a transaction
    	Integer status = activeObjects.executeInTransaction(new TransactionCallback<Integer>() {
    		// Status 0 revoked, 1 no Ambassador row, 2 no ManagedGroup row, 3 no link between
    		// them.
    		@Override
    		public Integer doInTransaction() {

                // find ambassador
                Ambassador amb = GroupAmbassadorsActiveObjectHelper.findAmbassador(activeObjects, user);

                if(amb == null) {
                	return new Integer(1);
                }
                
                // find ManagedGroup
                ManagedGroup grp = GroupAmbassadorsActiveObjectHelper.findManagedGroup(activeObjects, group);

                // The group is checked only as a ManagedGroup row here, not against Confluence, so
                // links to groups since deleted can still be revoked.
                if(grp == null) {
                	return new Integer(2);
                }

                AmbassadorToGroup relationship = GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, amb, grp);
                
                if(relationship == null) {
                    return new Integer(3);
                } 
                
                // The REVOKE log row is created before the link is deleted and saved after it.
                AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);

		        log.setAuthor(remote_user);
		        log.setAmbassador(user);
		        log.setGroup(group);
		        log.setDate(new Date());
                log.setAction("REVOKE");
                
                activeObjects.delete(relationship);
                log.save();

                // When the helper returns null for the ambassador's remaining links, the now
                // unused Ambassador row is deleted; the same is then done for the ManagedGroup.
                AmbassadorToGroup[] check = GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, amb);
                if(check == null)
                    activeObjects.delete(amb);

                check = GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, grp);
                if(check == null)
                    activeObjects.delete(grp);
                
                return new Integer(0);
    		}
        });

        String state = "";

	    switch(status){
	    	case 0:
	    		state = "USER_REVOKED";
	    		break;
	    	case 1:
	    		state = "AMBASSADOR_DOES_NOT_EXISTS";
	    		break;
	    	case 2:
	    		state = "MANAGED_GROUP_DOES_NOT_EXISTS";
	    		break;
	    	case 3:
	    		state = "WAS_NOT_AMBASSADOR";
	    		break;
		}

        return Response.ok(state).build();
    }
    
    /**
     * Remove a User from a group. 
     * Must be Ambassador.
     * @param user The user to remove.
     * @param group The group name.
     * 
     * @return Response.
     */
    @Path("/group/{group}/user")
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeUser(@QueryParam("user") String usr, @PathParam("group") String grpp,
    		@Context HttpServletRequest request) {
    	
		// The caller, not the target user, must be an ambassador of the group; that is checked
		// inside the callback.
		String remote_user = userManager.getRemoteUser(request).getUsername();
    	
    	final String group = unprep(grpp);
    	final String user = unprep(usr);
    	
    	// db operation for removing the member needs to happen in a transaction
    	Integer status = activeObjects.executeInTransaction(new TransactionCallback<Integer>() {
    		// Status 0 removed, 1 caller has no Ambassador row, 4 no such Confluence group, 2 no
    		// ManagedGroup row, 3 caller not linked to this group, 5 any exception.
    		@Override
    		public Integer doInTransaction() {

                // find the calling ambassador
                Ambassador amb = GroupAmbassadorsActiveObjectHelper.findAmbassador(activeObjects, remote_user);

                // Looks up the calling user's Ambassador row; the user being removed is not
                // checked against it.
                if(amb == null) {
                	return new Integer(1);
                }
                
                if(getGroupObject(group) == null) {
                	return new Integer(4);
                }
                
                // find ManagedGroup
                ManagedGroup grp = GroupAmbassadorsActiveObjectHelper.findManagedGroup(activeObjects, group);

                if(grp == null) {
                	return new Integer(2);
                }

                AmbassadorToGroup relationship = GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, amb, grp);
                
                if(relationship == null) {
                    return new Integer(3);
                }

				// The removal runs impersonating the account from getAdminName, so it is made with
				// that account's rights instead of the caller's.
				try {
                    User u = userAccessor.getUserByName(user);
                    AuthenticatedUserImpersonator.REQUEST_AGNOSTIC.asUser(() -> {
                        userAccessor.removeMembership(groupManager.getGroup(group), u);
                        return null;
                    }, getAdminName());
					
                    // A REMOVED_MEMBER log row is written only when checkSetting for
                    // ADVANCED_LOGGING against DISABLED returns 0.
                    if(GroupAmbassadorsActiveObjectHelper.checkSetting(activeObjects, "ADVANCED_LOGGING", "DISABLED") == 0) {
                        // Let's log something
                        AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);
						
                        log.setAuthor(remote_user);
                        log.setAmbassador(user);
                        log.setGroup(group);
                        log.setDate(new Date());
                        log.setAction("REMOVED_MEMBER");

                        log.save();
                    }
				} catch (Exception e) {
					// Any failure, from the user lookup, the impersonated call or the logging, is
					// logged and reported as UNKNOWN_ERROR.
					logger.error(e.getMessage());
					return new Integer(5);
				}

                return new Integer(0);
    		}
        });

        String state = "";

	    switch(status){
	    	case 0:
	    		state = "USER_REMOVED";
	    		break;
	    	case 1:
	    		state = "NOT_AMBASSADOR";
	    		break;
	    	case 2:
	    		state = "MANAGED_GROUP_DOES_NOT_EXISTS";
	    		break;
	    	case 3:
	    		state = "WAS_NOT_AMBASSADOR";
	    		break;
	    	case 4:
	    		state = "GROUP_DOES_NOT_EXISTS";
	    		break;
	    	case 5:
	    		state = "UNKNOWN_ERROR";
	    		break;
		}
        
        return Response.ok(state).build();
    }
    
    /**
     * Add a User to a group. 
     * Must be Ambassador.
     * @param user The user to add.
     * @param group The group name.
     * 
     * @return Response.
     */
    @Path("/group/{group}/user")
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public Response addUser(@QueryParam("user") String usr, @PathParam("group") String grpp,
    		@Context HttpServletRequest request) {
    	
		String remote_user = userManager.getRemoteUser(request).getUsername();
    	
    	final String group = unprep(grpp);
    	final String user = unprep(usr);
    	
    	// db operation for adding the member needs to happen in a transaction
    	Integer status = activeObjects.executeInTransaction(new TransactionCallback<Integer>() {
    		// Same status codes as removeUser, plus 6 when the user is already a member and 7 when
    		// adding oneself is blocked.
    		@Override
    		public Integer doInTransaction() {

                // find the calling ambassador
                Ambassador amb = GroupAmbassadorsActiveObjectHelper.findAmbassador(activeObjects, remote_user);

                // The caller must have an Ambassador row; the target user is not required to have
                // one.
                if(amb == null) {
                	return new Integer(1);
                }
                
                if(getGroupObject(group) == null) {
                	return new Integer(4);
                }
                
                // find ManagedGroup
                ManagedGroup grp = GroupAmbassadorsActiveObjectHelper.findManagedGroup(activeObjects, group);

                if(grp == null) {
                	return new Integer(2);
                }

                // Adding oneself, compared case-insensitively, is refused unless checkSetting for
                // SELF_PROMOTE against ENABLED returns at least 1. This test comes before the link
                // check, so it also answers callers not linked to this group.
                if(user.equalsIgnoreCase(remote_user) 
                		&& GroupAmbassadorsActiveObjectHelper.checkSetting(activeObjects, "SELF_PROMOTE", "ENABLED") < 1)
                	return new Integer(7);

                AmbassadorToGroup relationship = GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, amb, grp);
                
                if(relationship == null) {
                    return new Integer(3);
                }
                
				try {
                    User u = userAccessor.getUserByName(user);
                    Group g = groupManager.getGroup(group);

                    // An existing membership returns 6 without a change and without a log row.
                    if(groupManager.hasMembership(g, u))
                        return new Integer(6);

                    // The membership is added impersonating the getAdminName account, not as the
                    // caller.
                    AuthenticatedUserImpersonator.REQUEST_AGNOSTIC.asUser(() -> {
                        userAccessor.addMembership(g, u);
                        return null;
                    }, getAdminName());

					// An ADDED_MEMBER log row is written only when checkSetting for
					// ADVANCED_LOGGING against DISABLED returns 0.
					if(GroupAmbassadorsActiveObjectHelper.checkSetting(activeObjects, "ADVANCED_LOGGING", "DISABLED") == 0) {
					    // Let's log something
					    AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);

					    log.setAuthor(remote_user);
					    log.setAmbassador(user);
					    log.setGroup(group);
					    log.setDate(new Date());
					    log.setAction("ADDED_MEMBER");
						
                        log.save();
					}
					
				} catch (Exception e) {
                    // Any failure, including an empty administrators group in getAdminName, is
                    // logged with its stack trace and becomes UNKNOWN_ERROR.
                    logger.error("Add user failed: ", e);
					return new Integer(5);
				}

                return new Integer(0);
    		}
        });

        String state = "";

	    switch(status){
	    	case 0:
	    		state = "USER_ADDED";
	    		break;
	    	case 1:
	    		state = "NOT_AMBASSADOR";
	    		break;
	    	case 2:
	    		state = "MANAGED_GROUP_DOES_NOT_EXISTS";
	    		break;
	    	case 3:
	    		state = "WAS_NOT_AMBASSADOR";
	    		break;
	    	case 4:
	    		state = "GROUP_DOES_NOT_EXISTS";
	    		break;
	    	case 5:
	    		state = "UNKNOWN_ERROR";
	    		break;
	    	case 6:
	    		state = "ALREADY_MEMBER";
	    		break;
	    	case 7:
	    		state = "SELF_PROMOTE_DISABLED";
	    		break;
		}
        
        return Response.ok(state).build();
    }

    /**
     * Gets users.
     * @param page The page number.
     * @param group The group name.
     * 
     * @return Response User list.
     */
    @Path("/group/{group}/user")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getUsers(@QueryParam("getAll") boolean getAll, @QueryParam("page") int page, @PathParam("group") String grpp, @QueryParam("countOnly") boolean countOnly,
        @Context HttpServletRequest request) {
    	
		String remote_user = userManager.getRemoteUser(request).getUsername();
    	
    	final String group = unprep(grpp);

        // Browsability is checked before group existence, so a caller that isBroupBrowsable
        // refuses gets 403 even for a name that is not a group.
        if(!GroupAmbassadorsActiveObjectHelper.isGroupBrowsable(activeObjects, group, remote_user))
            return Response.status(403).build();
            
    	if(getGroupObject(group) == null)
    		return Response.ok("GROUP_DOES_NOT_EXISTS").build();

    	// The count uses raw member names, while the list below skips names that do not resolve to
    	// a User, so the two can differ.
    	if(countOnly) {
    	    List<String> total = userAccessor.getMemberNamesAsList(getGroupObject(group));
            return Response.ok(total.size()).build();
        }

        // Pages are 1-based with 10 users each; page 0 or a missing page means page 1.
        if(page < 1)
            page = 1;

    	// Without getAll the list is cut with clamped bounds: with 23 members page 3 gives
    	// subList(20, 23) and page 5 gives an empty subList(23, 23).
    	List<User> users = getUsersInGroup(getGroupObject(group));
        if(!getAll)
            users = users.subList(Math.min((page - 1) * 10, users.size()), Math.min(page * 10, users.size()));

        List<UserResourceModel> userlist = new ArrayList<UserResourceModel>();

        for (User usr: users)
            userlist.add(new UserResourceModel(usr, group));
        
        return Response.ok(userlist).build();
    }

    /**
     * Gets all managed groups for an Ambassador .
     * @param usr The user name.
     * 
     * @return a Response containing all managed groups for the given ambassador in a JSON list
     */
    @Path("/ambassador/{user}/groups")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroupsForAmbassador(@PathParam("user") String usr) {
    	
    	String user = unprep(usr);
    	
    	// Unknown users get the string USER_DOES_NOT_EXISTS; known users who are not ambassadors
    	// get an empty list.
    	if(userManager.getUserProfile(user) == null) {
            // not a user
            return Response.ok("USER_DOES_NOT_EXISTS").build();
        }
    	
    	Ambassador ambassador = GroupAmbassadorsActiveObjectHelper.findAmbassador(activeObjects, user);
        List<GroupResourceModel> groups = new ArrayList<GroupResourceModel>();

        if(ambassador != null)
        	for(ManagedGroup grp : ambassador.getManagedGroups())
                groups.add(new GroupResourceModel(grp.getID(), grp.getGroupName()));
        
        // Sort
        Set<GroupResourceModel> sorted = new TreeSet<GroupResourceModel>();
        // The TreeSet orders groups by GroupResourceModel's natural order and keeps only one of
        // any models that compare equal.
        sorted.addAll(groups);

        return Response.ok(sorted).build();
    }
    
    /**
     * Gets the managed groups and the own groups of the current user.
     * 
     * @return a Response containing the managed and own groups of the current user
     */
    @Path("/ambassador/myGroups")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroupsForCurrentUser(@QueryParam("countOnly") boolean countOnly,
    		@QueryParam("query") String query, @Context HttpServletRequest request) {
    	
    	String remote_user = userManager.getRemoteUser(request).getUsername();
    	
    	// A caller with no Ambassador row gets no managed groups but may still see the groups they
    	// belong to.
    	Ambassador ambassador = GroupAmbassadorsActiveObjectHelper.findAmbassador(activeObjects, remote_user);
    	Map<String, Set<GroupResourceModel>> res = new HashMap<String, Set<GroupResourceModel>>();
    	List<GroupResourceModel> groups = new ArrayList<GroupResourceModel>();

        if(ambassador != null)
        	for(ManagedGroup grp : ambassador.getManagedGroups()) {
                // Managed groups whose Confluence group no longer resolves are left out.
                if(getGroupObject(grp.getGroupName()) != null) {
    			    GroupResourceModel grm = new GroupResourceModel(grp.getID(), grp.getGroupName());
    			    grm.setBrowsable(GroupAmbassadorsActiveObjectHelper.isGroupBrowsable(activeObjects, grp.getGroupName(), remote_user));
                    // canNominate is the same for every group: true when checkSetting for
                    // SUPER_POWERS against DISABLED returns less than 1.
                    grm.setCanNominate(GroupAmbassadorsActiveObjectHelper.checkSetting(activeObjects, "SUPER_POWERS", "DISABLED") < 1);
    			    groups.add(grm);
                }
            }
        
        // Groups the caller is a member of, sent under the key "jira", each with id 0.
        List<GroupResourceModel> groupsJira = new ArrayList<GroupResourceModel>();
        GroupResourceModel to_add;
        // Add the groups the user is a member of
        for(String grpName : userAccessor.getGroupNames(getUserObject(remote_user))) {
        	to_add = new GroupResourceModel(0,grpName);
        	to_add.setBrowsable(GroupAmbassadorsActiveObjectHelper.isGroupBrowsable(activeObjects, grpName, remote_user));
        	// A member group is skipped when it already appears as a managed group (by
        	// GroupResourceModel.equals), and is otherwise kept when checkSetting for
        	// EXTENDED_BROWSING against DISABLED is below 1 or the group is browsable.
        	if(!groups.contains(to_add)
                && (GroupAmbassadorsActiveObjectHelper.checkSetting(activeObjects, "EXTENDED_BROWSING", "DISABLED") < 1 || to_add.getBrowsable()))
        		groupsJira.add(to_add);
        }

        // Sort
        Set<GroupResourceModel> sortedManaged = new TreeSet<GroupResourceModel>();
        Set<GroupResourceModel> sortedJira = new TreeSet<GroupResourceModel>();
        
        // A non-empty query filters both lists by a case-insensitive substring of the group name;
        // an empty or missing query keeps everything.
        if(null != query && query.length() > 0) {
        	for(GroupResourceModel g : groups)
        		if(g.getGroupname().toLowerCase().contains(query.toLowerCase()))
        			sortedManaged.add(g);
        	
        	for(GroupResourceModel g : groupsJira)
        		if(g.getGroupname().toLowerCase().contains(query.toLowerCase()))
        			sortedJira.add(g);
        
        } else {
        	sortedManaged.addAll(groups);
        	sortedJira.addAll(groupsJira);
        }

        // The count is the sum of both filtered sets.
        if(countOnly)
        	return Response.ok(sortedManaged.size() + sortedJira.size()).build();
        
        res.put("managed", sortedManaged);
        res.put("jira", sortedJira);

        return Response.ok(res).build();
    }

    /**
     * Gets the groups of a user that the remote user may see:
     * groups shared with the remote user, groups the remote user
     * manages, or all of them for an administrator.
     * @param user The user in question.
     * 
     * @return a Response containing the visible groups of the given user in a JSON list
     */
    @Path("/ambassador/expGroups")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroupsForOtherUser(@QueryParam("user") String usr, @Context HttpServletRequest request) {

		String remote_user = userManager.getRemoteUser(request).getUsername();
		
    	String user = unprep(usr);
    	
    	// Admins see every group of the target user; other callers see a subset, decided per group
    	// below.
    	boolean isAdmin = userManager.isAdmin(remote_user);
    	// The caller's own groups are loaded before the target user is validated and are used for
    	// the shared-group test.
    	List<Group> remote_groups = getGroupsForUser(getUserObject(remote_user));
    	
    	if(userManager.getUserProfile(user) == null) {
            // not a user
            return Response.ok("USER_DOES_NOT_EXISTS").build();
        }
    	
    	Map<String, Set<GroupResourceModel>> res = new HashMap<String, Set<GroupResourceModel>>();
    	List<GroupResourceModel> groups = new ArrayList<GroupResourceModel>();
    	Ambassador remote_ambassador = GroupAmbassadorsActiveObjectHelper.findAmbassador(activeObjects, remote_user);
    	GroupResourceModel to_add;

    	// A group of the target user is kept if the caller also belongs to it, the caller is an
    	// admin, or the caller is linked to its ManagedGroup as an ambassador.
    	for(Group grp : getGroupsForUser(getUserObject(user))) {
    		ManagedGroup mgrp = GroupAmbassadorsActiveObjectHelper.findManagedGroup(activeObjects, grp.getName());

    		if(remote_groups.contains(grp) || isAdmin 
    				|| (remote_ambassador != null && mgrp != null && GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, remote_ambassador, mgrp) != null)) {
    			to_add = new GroupResourceModel(0,grp.getName());
        		// The contains check prevents duplicates by GroupResourceModel.equals; all models
        		// use id 0.
        		if(!groups.contains(to_add))
        			groups.add(to_add);
    		}
        }
    	
        // Sort
        Set<GroupResourceModel> sorted = new TreeSet<GroupResourceModel>();
        sorted.addAll(groups);
        
        res.put("groups", sorted);

        return Response.ok(res).build();
    }
    
    /**
     * Adds a group policy.
     * @param group The group name.
     * @param policy_entity_value The entity name.
     * @param policy_entity_type The entity type.
     * @param policy The policy to be applied.
     * 
     * @return a Response containing the resulting state
     */
    @Path("/group/{group}/policy")
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public Response addPolicy(@QueryParam("policy_entity_type") final String policy_entity_type, 
    		@QueryParam("policy_entity_value") final String policy_entity_val, @QueryParam("policy") final String policy, 
    		@PathParam("group") String grpp, @Context HttpServletRequest request) {
    	
    	final String group = unprep(grpp);
    	final String policy_entity_value = unprep(policy_entity_val);
    	
		String remote_user = userManager.getRemoteUser(request).getUsername();
    	
		// Only admins may add policies; other callers get 403.
		if(userManager.isAdmin(remote_user)) {
	    	// db operation for adding policy needs to happen in a transaction
	    	Integer status = activeObjects.executeInTransaction(new TransactionCallback<Integer>() {
	    		@Override
	    		public Integer doInTransaction() {
	    			// Entity types other than GROUP or USER are allowed only for DENY policies,
	    			// and a null type passes this check. For example, type ROLE with policy
	    			// RESTRICT gives status 3.
	    			if((policy_entity_type != null && !policy_entity_type.equalsIgnoreCase("GROUP") && !policy_entity_type.equalsIgnoreCase("USER"))
	    					&& !policy.equalsIgnoreCase("DENY"))
	    				return new Integer(3);
	    			// A USER or GROUP entity must exist: a user needs a profile and a group must
	    			// resolve in Confluence; otherwise the status is 1.
	    			if(("USER".equalsIgnoreCase(policy_entity_type) && userManager.getUserProfile(policy_entity_value) == null)
	    				|| ("GROUP".equalsIgnoreCase(policy_entity_type) && getGroupObject(policy_entity_value) == null))
	    				return new Integer(1);
	    			// The name *_ALLGROUPS_* stands for every group and skips the Confluence group
	    			// check.
	    			if(!group.equalsIgnoreCase("*_ALLGROUPS_*") && getGroupObject(group) == null)
	    				return new Integer(2);
	    			// When policyCrossCheck reports a conflict for this group and policy, status 5
	    			// is returned and nothing is written.
	    			if(GroupAmbassadorsActiveObjectHelper.policyCrossCheck(activeObjects, group, policy))
	    				return new Integer(5);
	    			
	    			// An identical group, policy, type and value combination already stored gives
	    			// status 4.
	    			GroupPolicy gp = GroupAmbassadorsActiveObjectHelper.findGroupPolicy(activeObjects, group, policy, policy_entity_type, policy_entity_value);
	    			
	    			if(gp == null) {
	    				GroupPolicy gp2 = activeObjects.create(GroupPolicy.class, new DBParam[0]);
        				gp2.setGroup(group);
                    	gp2.setPolicy(policy);
                    	gp2.setPolicyEntityType(policy_entity_type);
                    	gp2.setPolicyEntityValue(policy_entity_value);
                    	
                    	// isGroupRestricted is evaluated before gp2 is saved, so the group-level
                    	// POLICY_RESTRICT_ADD row is logged only for a group's first RESTRICT
                    	// rule; a DENY policy is logged every time.
                    	if((
	    					(policy.equalsIgnoreCase("RESTRICT") && !GroupAmbassadorsActiveObjectHelper.isGroupRestricted(activeObjects, group))
	                		|| policy.equalsIgnoreCase("DENY"))) {
	                		// Let's log something
		                	AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);
	
					        log.setAuthor(remote_user);
					        log.setGroup(group);
					        log.setAmbassador("");
					        log.setDate(new Date());
							log.setAction("POLICY_" + policy + "_ADD");
	
					        log.save();
	                	}

	                	gp2.save();
                    	
                		// Each RESTRICT rule also gets its own POLICY_RESTRICT_NEW_RULE log row
                		// naming the entity.
                		if(policy.equalsIgnoreCase("RESTRICT")) {
                    		// Let's log something
		                	AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);
	
					        log.setAuthor(remote_user);
					        log.setGroup(group);
					        // A group entity has an icon markup appended to its name in the log
					        // row, so user and group entities can be told apart in the log.
					        if(policy_entity_type.equalsIgnoreCase("GROUP"))
					        	log.setAmbassador(policy_entity_value + "&nbsp;&nbsp;<span class=\"aui-icon aui-icon-small aui-iconfont-group\"></span>");
					        else
					        	log.setAmbassador(policy_entity_value);
					        log.setDate(new Date());
							log.setAction("POLICY_RESTRICT_NEW_RULE");
	
					        log.save();
                		}
                		
                		return new Integer(0);
	    			} 
	    			
	    			return new Integer(4);
	    		}
	    	});
	        
	        String state = "";
	        
		    switch(status) {
		    	case 0:
		    		state = "POLICY_ADDED";
		    		break;
		    	case 1:
		    		state = "ENTITY_DOES_NOT_EXISTS";
		    		break;
		    	case 2:
		    		state = "GROUP_DOES_NOT_EXISTS";
		    		break;
		    	case 3:
		    		state = "ENTITY_TYPE_NOT_SUPPORTED";
		    		break;
		    	case 4:
		    		state = "POLICY_ALREADY_EXISTS";
		    		break;
		    	case 5:
		    		state = "POLICY_CONFLICT";
		    		break;
			}
			        
	        return Response.ok(state).build();
		} else {
			
			return Response.status(403).build();
		}
    }
    
    /**
     * Get list of all policies.
     * @param page The page number.
     * 
     * @return a Response containing all policies in a list.
     */
    @Path("/policies")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getPolicies(@QueryParam("page") final int page, @QueryParam("countOnly") boolean countOnly,
        @Context HttpServletRequest request) {
		String remote_user = userManager.getRemoteUser(request).getUsername();
    	
		if (userManager.isAdmin(remote_user)) {
			
			// A page below 1 is treated as page 1; the page size is decided inside findPolicies.
			int pageNum = (page>=1) ? page : 1;

			GroupPolicy[] policies = GroupAmbassadorsActiveObjectHelper.findPolicies(activeObjects, pageNum);

			List<GroupPolicyResourceModel> list = new ArrayList<GroupPolicyResourceModel>();

			Map<String, GroupPolicyResourceModel> restricted = new HashMap<String, GroupPolicyResourceModel>();

			// DENY policies are listed one model per row; all other policies are merged into one
			// model per group. For example, three RESTRICT rows for group X become one model
			// holding three entities.
			if(policies != null) {
				for(GroupPolicy gp : policies) {
                    if(gp.getPolicy().equalsIgnoreCase("DENY")) {
                        list.add(new GroupPolicyResourceModel(gp));
                    } else {
                        // The first row of a group creates its model; addEntity then collects
                        // every row's type and value, including the first.
                        if(restricted.get(gp.getGroup()) == null)
                            restricted.put(gp.getGroup(), new GroupPolicyResourceModel(gp));

                        restricted.get(gp.getGroup()).addEntity(gp.getPolicyEntityType(), gp.getPolicyEntityValue());
                    }
				}
            }
            
			// Merged models are appended after the DENY models, in HashMap iteration order.
			for (GroupPolicyResourceModel entry : restricted.values())
			    list.add(entry);

            // The count is taken after merging, so it counts groups for merged policies and rows
            // for DENY policies.
            if(countOnly)
                return Response.ok(list.size()).build();
            
            return Response.ok(list).build();
		}
		
        return Response.status(403).build();
    }
    
    /**
     * Removes a group policy.
     * @param group The group name.
     * @param policy_entity_value The entity name.
     * @param policy_entity_type The entity type.
     * @param policy The policy to be removed.
     * 
     * @return a Response containing the resulting state
     */
    @Path("/group/{group}/policy")
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public Response removePolicy(@QueryParam("policy_entity_type") final String policy_entity_type, @QueryParam("policy_entity_value") final String policy_entity_val, @QueryParam("policy") final String policy, @PathParam("group") String grpp,
    		@Context HttpServletRequest request) {
    	
    	final String group = unprep(grpp);
    	final String policy_entity_value = unprep(policy_entity_val);

		String remote_user = userManager.getRemoteUser(request).getUsername();
    	
		if (userManager.isAdmin(remote_user)) {

			// db operation for removing policy needs to happen in a transaction
			Integer status = activeObjects.executeInTransaction(new TransactionCallback<Integer>() {
				@Override
				public Integer doInTransaction() {
					// Validation mirrors addPolicy: unsupported entity type 3, missing entity 1,
					// missing group 2, except for the *_ALLGROUPS_* name.
					if((policy_entity_type != null && !policy_entity_type.equalsIgnoreCase("GROUP") && !policy_entity_type.equalsIgnoreCase("USER"))
							&& !policy.equalsIgnoreCase("DENY"))
	    				return new Integer(3);
	    			if((
	    					("USER".equalsIgnoreCase(policy_entity_type) && userManager.getUserProfile(policy_entity_value) == null)
	    			 || ("GROUP".equalsIgnoreCase(policy_entity_type) && getGroupObject(policy_entity_value) == null)))
	    				return new Integer(1);
	        		if(getGroupObject(group) == null && !group.equalsIgnoreCase("*_ALLGROUPS_*"))
	        			return new Integer(2);
	        		
	        		// Only an exact match of group, policy, type and value is removed; no match
	        		// gives status 4.
	        		GroupPolicy gp = GroupAmbassadorsActiveObjectHelper.findGroupPolicy(activeObjects, group, policy, policy_entity_type, policy_entity_value);

					if(gp != null) {
						activeObjects.delete(gp);

	                    // Each removed RESTRICT rule gets a POLICY_RESTRICT_REMOVED_RULE log row
	                    // naming the entity.
	                    if(policy.equalsIgnoreCase("RESTRICT")) {
	                		// Let's log something
		                	AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);
	
					        log.setAuthor(remote_user);
					        log.setGroup(group);
					        if(policy_entity_type.equalsIgnoreCase("GROUP"))
					        	log.setAmbassador(policy_entity_value + "&nbsp;&nbsp;<span class=\"aui-icon aui-icon-small aui-iconfont-group\"></span>");
					        else
					        	log.setAmbassador(policy_entity_value);
					        log.setDate(new Date());
							log.setAction("POLICY_RESTRICT_REMOVED_RULE");
	
					        log.save();
	                	}
	                	
	                	// The policy row is already deleted here, so isGroupRestricted reflects
	                	// the remaining rules; the group-level POLICY_RESTRICT_REMOVE row is
	                	// written only when the last RESTRICT rule is gone, and a DENY removal is
	                	// always logged.
	                	if((
	    					(policy.equalsIgnoreCase("RESTRICT") && !GroupAmbassadorsActiveObjectHelper.isGroupRestricted(activeObjects, group))
	                		|| policy.equalsIgnoreCase("DENY"))) {
	                		// Let's log something
		                	AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);
	
					        log.setAuthor(remote_user);
					        log.setAmbassador("");
					        log.setGroup(group);
					        log.setDate(new Date());
							log.setAction("POLICY_" + policy + "_REMOVE");
	
					        log.save();
	                	}
                		return new Integer(0);
					} 
		            return new Integer(4);
				}
			});

			String state = "";

			switch(status){
				case 0:
					state = "POLICY_REMOVED";
					break;
				case 1:
					state = "ENTITY_DOES_NOT_EXISTS";
					break;
				case 2:
					state = "GROUP_DOES_NOT_EXISTS";
					break;
				case 3:
					state = "ENTITY_TYPE_NOT_SUPPORTED";
					break;
				case 4:
					state = "POLICY_DOES_NOT_EXISTS";
					break;
			}
			
			return Response.ok(state).build();
		} 

        return Response.status(403).build();
    }
    
    /**
     * Update Setting
     * @param key The setting's key.
     * @param value The setting's value.
     * 
     * @return Response.
     */
    @Path("/settings")
    @PUT
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateSetting(@QueryParam("key") final String key, 
    		@QueryParam("value") final String value, @Context HttpServletRequest request) {
		String remote_user = userManager.getRemoteUser(request).getUsername();
    	
		// Only admins may change settings; other callers get 403.
		if(userManager.isAdmin(remote_user)) {
			
	    	Integer status = activeObjects.executeInTransaction(new TransactionCallback<Integer>() {
	    		// The key must be one of seven known setting names and the value ENABLED or
	    		// DISABLED, both case-insensitive; an unknown key gives 1 and a bad value gives 3.
	    		@Override
	    		public Integer doInTransaction() {

					// Check key/value
	    			if(!key.equalsIgnoreCase("EXTENDED_BROWSING")
	    					&& !key.equalsIgnoreCase("GROUP_BROWSING")
                            && !key.equalsIgnoreCase("ADVANCED_LOGGING")
                            && !key.equalsIgnoreCase("SELF_PROMOTE")
                            && !key.equalsIgnoreCase("SUPER_POWERS")
                            && !key.equalsIgnoreCase("EXT_SUPER_POWERS")
                            && !key.equalsIgnoreCase("USER_GROUPS"))
	    				return new Integer(1);
	    			if(!value.equalsIgnoreCase("ENABLED")
	    					&& !value.equalsIgnoreCase("DISABLED"))
	    				return new Integer(3);
	    			
	    			// checkSetting returning 1 gives status 2, PROPERTY_ALREADY_SET. A return of 2
	    			// skips the update yet still reports PROPERTY_UPDATED, and any other value
	    			// updates the stored row.
	    			int status = GroupAmbassadorsActiveObjectHelper.checkSetting(activeObjects, key, value);
	    			
	    			if(status == 1)
	    				return new Integer(2);
	    			else if (status != 2){

						// Find key
						Setting[] setRes = activeObjects.find(Setting.class, Query.select().where("KEY = ?", key));
						
						// Update Setting
						if(setRes != null && setRes.length > 0) {
							// Only the first Setting row with this exact KEY is updated; when no
							// row exists, nothing is created and the result is still status 0.
							setRes[0].setValue(value);
							
							AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);
		
							log.setAuthor(remote_user);
							log.setAmbassador("");
							log.setGroup("");
							log.setDate(new Date());
							// The log action joins value and key as sent, for example
							// ENABLED_SELF_PROMOTE.
							log.setAction(value + "_" + key);
							
							setRes[0].save();
							log.save();
						}
	    			}
	    			
		    		return new Integer(0);
	    		}
	    	});
	        
	        String state = "";
	        
		    switch(status) {
		    	case 0:
		    		state = "PROPERTY_UPDATED";
		    		break;
		    	case 1:
		    		state = "WRONG_PROPERTY_KEY";
		    		break;
		    	case 2:
		    		state = "PROPERTY_ALREADY_SET";
		    		break;
		    	case 3:
		    		state = "WRONG_PROPERTY_VALUE";
		    		break;
			}
		        
	        return Response.ok(state).build();
    	} else {
    		
    		return Response.status(403).build();
    	}
    }

    /**
     * Admin-only list of ambassadors whose user name no longer has a profile, which are the
     * candidates for the cleanup endpoints below.
     */
    @Path("/cleanup/ambassadors")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAmbassadorsForCleanup(@Context HttpServletRequest request) {
        String remote_user = userManager.getRemoteUser(request).getUsername();
        
        if(userManager.isAdmin(remote_user)) {
            Ambassador[] ambassadors = activeObjects.executeInTransaction(new TransactionCallback<Ambassador[]>() {
                @Override
                public Ambassador[] doInTransaction() {
                    return activeObjects.find(Ambassador.class, Query.select().order("USER_NAME ASC"));
                }
            });
            
            ArrayList<AmbassadorResourceModel> r = new ArrayList<AmbassadorResourceModel>();

            for (Ambassador a : ambassadors )
                if(userManager.getUserProfile(a.getUserName()) == null)
                    r.add(new AmbassadorResourceModel(a.getID(), a.getUserName()));
    
            return Response.ok(r).build();
        }

        return Response.status(403).build();
    }

    /**
     * Admin-only removal of the named stale ambassadors, with their links; a REVOKE log row is
     * written per link and the response is CLEARED_ followed by the count of ambassadors removed.
     */
    @Path("/cleanup/clean/interactive")
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public Response cleanSome(@QueryParam("aList") final String aList, @Context HttpServletRequest request) {
        String remote_user = userManager.getRemoteUser(request).getUsername();
    	
        if(userManager.isAdmin(remote_user)) {
            
            Integer status = activeObjects.executeInTransaction(new TransactionCallback<Integer>() {
                @Override
                public Integer doInTransaction() {
                    // A nested executeInTransaction call inside the outer callback loads every
                    // ambassador in name order.
                    Ambassador[] ambassadors = activeObjects.executeInTransaction(new TransactionCallback<Ambassador[]>() {
                        @Override
                        public Ambassador[] doInTransaction() {
                            return activeObjects.find(Ambassador.class, Query.select().order("USER_NAME ASC"));
                        }
                    });

                    // aList is split on commas with no trimming or decoding, so "bob,ann" matches
                    // "bob" and "ann" but "bob, ann" matches " ann" only.
                    String[] ambassadorsList = aList.split(",");

                    int cleared = 0;
                
                    // An ambassador is removed only if it is both listed and has no profile;
                    // listed names that still have a profile are ignored.
                    for (Ambassador a : ambassadors )
                        if(userManager.getUserProfile(a.getUserName()) == null && Arrays.asList(ambassadorsList).contains(a.getUserName())) {

                            AmbassadorToGroup[] relationships = GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, a);
                            if(relationships != null)
                                for(AmbassadorToGroup r : relationships) {
                                    String gname = r.getGroup().getGroupName();
                                    activeObjects.delete(r);

                                    AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);

                                    log.setAuthor(remote_user);
                                    log.setAmbassador(a.getUserName());
                                    log.setGroup(gname);
                                    log.setDate(new Date());
                                    log.setAction("REVOKE");

                                    log.save();
                                }

                            activeObjects.delete(a);
                            cleared++;
                        }

                    return cleared;
                }           
            });
            
            // cleared starts at 0 and only grows, so this yields CLEARED_ followed by the count,
            // for example CLEARED_3.
            String state = ((status >= 0) ? "CLEARED_" + status.toString() : "UNKNOWN_ERROR");
            return Response.ok(state).build();
        }

        return Response.status(403).build();
    }
    
    /**
     * Admin-only full cleanup: every ambassador without a profile and every managed group whose
     * Confluence group no longer resolves is deleted, together with its links.
     */
    @Path("/cleanup/clean/")
    @DELETE
    @Produces({MediaType.APPLICATION_JSON})
    public Response clean(@Context HttpServletRequest request) {
        String remote_user = userManager.getRemoteUser(request).getUsername();
        if(userManager.isAdmin(remote_user)) {
            
            Integer status = activeObjects.executeInTransaction(new TransactionCallback<Integer>() {
                @Override
                public Integer doInTransaction() {
                    // Both lists are loaded before any delete, so a group seen here may have lost
                    // links during the ambassador pass.
                    Ambassador[] ambassadors = activeObjects.executeInTransaction(new TransactionCallback<Ambassador[]>() {
                        @Override
                        public Ambassador[] doInTransaction() {
                            return activeObjects.find(Ambassador.class, Query.select().order("USER_NAME ASC"));
                        }
                    });
            
                    ManagedGroup[] groups = activeObjects.executeInTransaction(new TransactionCallback<ManagedGroup[]>() {
						@Override
						public ManagedGroup[] doInTransaction() {
							return activeObjects.find(ManagedGroup.class, Query.select().order("GROUP_NAME ASC"));
						}
                    });
                    
                    // ret adds one per link deleted in the ambassador pass, one per ambassador and
                    // one per group; links deleted in the group pass are not counted, and only
                    // zero versus non-zero matters below.
                    int ret = 0;

                    for (Ambassador a : ambassadors )
                        if(userManager.getUserProfile(a.getUserName()) == null) {
                            AmbassadorToGroup[] relationships = GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, a);
                            if(relationships != null)
                                for(AmbassadorToGroup r : relationships) {
                                    String gname = r.getGroup().getGroupName();
                                    activeObjects.delete(r);

                                    AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);

                                    log.setAuthor(remote_user);
                                    log.setAmbassador(a.getUserName());
                                    log.setGroup(gname);
                                    log.setDate(new Date());
                                    log.setAction("REVOKE");

                                    log.save();
        
                                    ret++;
                                }
        
                            activeObjects.delete(a);
                            ret++;
                        }

                    // The group pass removes the remaining links of groups that no longer resolve
                    // in Confluence, logging a REVOKE row for each.
                    for (ManagedGroup g : groups )
                        if(getGroupObject(g.getGroupName()) == null) {
                            AmbassadorToGroup[] relationships = GroupAmbassadorsActiveObjectHelper.findRelationship(activeObjects, g);
                            if(relationships != null)
                                for(AmbassadorToGroup r : relationships) {
                                    activeObjects.delete(r);

                                    AmbassadorLog log = activeObjects.create(AmbassadorLog.class, new DBParam[0]);

                                    log.setAuthor(remote_user);
                                    // The ambassador name is logged only when the link still
                                    // points to an ambassador.
                                    if(r.getAmbassador() != null)
                                        log.setAmbassador(r.getAmbassador().getUserName());
                                    log.setGroup(g.getGroupName());
                                    log.setDate(new Date());
                                    log.setAction("REVOKE");

                                    log.save();
                                }
        
                            activeObjects.delete(g);
                            ret++;
                        }

                    return ret;
                }           
            });

            String state;
            // The response only tells whether anything was removed, not how much.
            switch(status) {
                case 0: 
                    state = "NOTHING_TO_CLEAR"; 
                    break;
                default:
                state = "CLEARED_ALL";
                break;
            }
            return Response.ok(state).build();
        }
        
        return Response.status(403).build();
    }

    /**
     * Admin-only list of ManagedGroup rows whose Confluence group no longer resolves, each with id
     * 0.
     */
    @Path("/cleanup/groups")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroupsForCleanup(@Context HttpServletRequest request) {
        String remote_user = userManager.getRemoteUser(request).getUsername();
        
        if(userManager.isAdmin(remote_user)) {
            ManagedGroup[] groups = activeObjects.executeInTransaction(new TransactionCallback<ManagedGroup[]>() {
                @Override
                public ManagedGroup[] doInTransaction() {
                    return activeObjects.find(ManagedGroup.class, Query.select().order("GROUP_NAME ASC"));
                }
            });
            
            ArrayList<GroupResourceModel> r = new ArrayList<GroupResourceModel>();

            for (ManagedGroup g : groups )
                if(getGroupObject(g.getGroupName()) == null)
                    r.add(new GroupResourceModel(0, g.getGroupName()));
    
            return Response.ok(r).build();
        }
        
        return Response.status(403).build();
    }

    /**
     * Feed for a user picker: case-insensitive substring match over every user name, returning up
     * to max entries with highlighted full name and avatar, while total counts every match.
     */
    @Path("/user/picker")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getUserPickerFeed(@Context HttpServletRequest request, @QueryParam("query") String query, @QueryParam("maxResults") int maxResults) {
        if(null != query && !query.isEmpty()) {
        
        
            Map<String, Object> ret = new HashMap<String, Object>();
    
            List<Object> users = new ArrayList<Object>();

            int total = 0;

            // A missing, zero or negative maxResults means 10.
            int max = (maxResults>0 ? maxResults : 10);
            
            for(String username : userAccessor.getUserNames()) {
                if(username.toLowerCase().contains(query.toLowerCase())) {
                    // Once max entries are collected, later matches are only counted, which gives
                    // the "Showing n of m" header.
                    if(total < max) {
                        Map<String, String> usr = new HashMap<String, String>();
                        usr.put("name", username);
                        usr.put("key", username);
                        // The User is looked up by name three times for each listed match.
                        usr.put("html", highlight(userAccessor.getUserByName(username).getFullName(), query));
                        usr.put("displayName", userAccessor.getUserByName(username).getFullName());
                        usr.put("avatarUrl", userAccessor.getUserProfilePicture(userAccessor.getUserByName(username)).getUriReference());
                        users.add(usr);
                    }
                    total++;
                }
            
                // These puts run once per user name, so the map ends with the final counts; with
                // no user names at all it is returned empty.
                ret.put("users", users);
                ret.put("total", total);
                ret.put("header", "Showing " + users.size() + " of " + total + " matching users.");
            }
            
            return Response.ok(ret).build();
        }
        // A missing or empty query gives this plain string with status 200.
        return Response.ok("Missing query parameter.").build();
    }
    
    /**
     * Feed for a group picker: case-insensitive substring match over every group name, with the
     * same max rule, counting and header as the user picker.
     */
    @Path("/groups/picker")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getGroupPickerFeed(@Context HttpServletRequest request, @QueryParam("query") String query, @QueryParam("maxResults") int maxResults) {
        if(null != query && !query.isEmpty()) {
        	
            Map<String, Object> ret = new HashMap<String, Object>();
    
            List<Object> groups = new ArrayList<Object>();

            int total = 0;

            int max = (maxResults>0 ? maxResults : 10);
            
            Map<String, String> grp;
            
            for(Group group : userAccessor.getGroups()) {
                if(group.getName().toLowerCase().contains(query.toLowerCase())) {
                    if(total < max) {
                        grp = new HashMap<String, String>();
                        grp.put("name", group.getName());
                        // highlight wraps each match in strong tags and HTML-escapes the rest of
                        // the group name.
                        grp.put("html", highlight(group.getName(), query));
                        groups.add(grp);
                    }
                    total++;
                }
            
                // As in the user picker, these puts run once per group, so the final pass leaves
                // the final counts.
                ret.put("groups", groups);
                ret.put("total", total);
                ret.put("header", "Showing " + groups.size() + " of " + total + " matching groups.");
            }
        	
            return Response.ok(ret).build();
        }
        return Response.ok("Missing query parameter.").build();
    }

    /*******************
     * Helper Function *
     *******************/

    public static String unprep(String prepared) {
        // Reverses the client's escaping: "___" becomes %2F (slash), "@@@" becomes %5C (backslash)
        // and "_-_-" becomes a quote, then the whole string is URL-decoded as UTF-8. For example
        // "a___b%20c" becomes "a/b c".
        try {
            return URLDecoder.decode(prepared.replaceAll("___","%2F").replaceAll("@@@","%5C").replaceAll("_-_-", "\'"), "UTF-8");
        } catch (Exception e) {
            // Null input or a malformed escape such as "%zz" returns an empty string, which the
            // callers treat as a missing value.
            return "";
        }
    }

    /**
     * Replaces the five HTML-significant characters with entities and copies every other character
     * unchanged.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Case-insensitive, non-overlapping highlight: text "Anna" with query "an" gives
     * "<strong>An</strong>na". The query must be non-empty, because with length 0 from would not
     * advance; both picker feeds check this first.
     */
    private static String highlight(String text, String query) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int idx;
        String lowerText = text.toLowerCase(), lowerQuery = query.toLowerCase();
        // Matching is done on lowercased copies, but the substrings are cut from the original
        // text, so the output keeps its case.
        while ((idx = lowerText.indexOf(lowerQuery, from)) >= 0) {
            sb.append(escapeHtml(text.substring(from, idx)))
              .append("<strong>").append(escapeHtml(text.substring(idx, idx + query.length()))).append("</strong>");
            from = idx + query.length();
        }
        // The text after the last match, or all of it when nothing matched, is escaped and
        // appended.
        sb.append(escapeHtml(text.substring(from)));
        return sb.toString();
    }

    /**
     * Exceptions are logged and turned into null, so callers treat a failed lookup the same as a
     * group that does not exist.
     */
    private Group getGroupObject(String groupname) {
        try {
            return groupManager.getGroup(groupname);
        } catch (Exception e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * Same pattern as getGroupObject: a failed lookup is logged and returns null.
     */
    private User getUserObject(String username) {
        try {
            return userAccessor.getUserByName(username);
        } catch (Exception e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * Resolves each member name to a User and skips names that do not resolve; any exception logs
     * and returns null instead of a partial list.
     */
    private List<User> getUsersInGroup(Group g) {
        try {
            List<User> ret = new ArrayList<User>();
            for(String username : groupManager.getMemberNames(g)) {
                User u = userAccessor.getUserByName(username);
                if(u != null)
                    ret.add(u);
            }
            return ret;
        } catch (Exception e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * Copies the group manager's result for this user into a list; any exception logs and returns
     * null.
     */
    private List<Group> getGroupsForUser(User u) {
        try {
            List<Group> ret = new ArrayList<Group>();
            for(Group g : groupManager.getGroups(u)) 
              ret.add(g);
        
            return ret;
        } catch(Exception e) {
            logger.error(e.getMessage());
            return null;
        }
    }

    /**
     * The impersonation account is the first member of the confluence-administrators group, in the
     * order getMemberNamesAsList returns. An empty group makes get(0) throw, which addUser and
     * removeUser catch and report as UNKNOWN_ERROR.
     */
    private ConfluenceUser getAdminName() {
        return userAccessor.getUserByName(userAccessor.getMemberNamesAsList(userAccessor.getGroup("confluence-administrators")).get(0));
    }
}
