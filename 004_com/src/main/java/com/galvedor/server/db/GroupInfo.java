package com.galvedor.server.db;

import com.galvedor.NotFoundException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;

/**
 * Group information
 */
public class GroupInfo {

	/** No GroupInfo instances */
	static GroupInfo[] EMPTY_GROUPS = new GroupInfo[0];

	/** Well-known groups: Default */
	public final static String DEFAULT_GROUP_NAME = "Default";
	/** Well-known groups: Administrators */
	public final static String ADMIN_GROUP_NAME = "Administrators";
	
	/** Used for "*" wildcard to specify all groups */
	private final static String[] WILDCARD_NAMES = new String[] { "*" };
	
	/** Group information cached by group ID */
	private final static HashMap<Long, GroupInfo> GROUP_CACHE = new HashMap<Long, GroupInfo>();

	/** Loads (refresh) all groups from database into {@link #GROUP_CACHE}
	 * And optionally return an array of group information objects
	 * @param conn DB connection to use/load groups from
	 * @param returnGroups If TRUE the groups are returned, otherwise NULL
	 * @return Array of group information objects if requested, otherwise NULL
	 * @throws SQLException On any errors
	 */
	public static GroupInfo[] loadGroups(Connection conn,boolean returnGroups) throws SQLException {
		// The lock is held across the database read, so concurrent refreshes run one at a time and
		// cache readers wait until the swap is complete.
		synchronized (GROUP_CACHE) {
			final HashMap<Long, GroupInfo> newCache = new HashMap<Long, GroupInfo>();
			try (PreparedStatement ps = conn.prepareStatement("SELECT gid,name_lower,name,descr,disabled,all_apps FROM IZS.GROUPS");
					ResultSet res = ps.executeQuery()
					)
			{
				while ( res.next() ) {
					final long gid = res.getLong(1);
					final GroupInfo ginfo = new GroupInfo(gid,res.getString(2),res.getString(3),res.getString(4),res.getBoolean(5),res.getBoolean(6));
					newCache.put(gid, ginfo);
				}
			}
			// Commits the read on the passed connection; the caller still owns the connection and
			// rolls it back on failure.
			conn.commit();
			// Refresh cache
			GROUP_CACHE.clear();
			// The new map is filled completely before the cache is cleared, so a failed query
			// leaves the old cache in place instead of an empty one.
			GROUP_CACHE.putAll(newCache);
			if (returnGroups) return GROUP_CACHE.values().toArray(new GroupInfo[GROUP_CACHE.size()]);
			return null;
		}
	}
	
	/** Returns the group with the passed in name - refreshes cache in process 
	 * @param conn DB connection to use
	 * @param name Name to search for
	 * @return The GroupInfo object matching the name
	 * @throws NotFoundException If group name (case insensitive) or exact name is not found
	 * @throws SQLException On any errors
	 */
	public static GroupInfo getGroup(Connection conn,String name) throws SQLException {
		// "*" is reserved as the wildcard for all groups and never names a real group.
		if (name.equals("*")) throw new NotFoundException("Wildcard group \"*\" not found");
		// Locale.ENGLISH keeps lowercasing the same whatever the default locale is, so it matches
		// how name_lower is stored by createGroup and setInformation.
		final String nameLower = name.toLowerCase(Locale.ENGLISH);
		synchronized (GROUP_CACHE) {
			// Matches either the lowercase name or the exact name. Only the first row returned is
			// used and cached.
			try (PreparedStatement ps = conn.prepareStatement("SELECT gid,name_lower,name,descr,disabled,all_apps FROM IZS.GROUPS where name_lower=? OR name=?")) {
				ps.setString(1, nameLower);
				ps.setString(2, name);
				try (ResultSet res = ps.executeQuery()) {
					if (res.next()) {
						final long gid = res.getLong(1);
						final GroupInfo ginfo = new GroupInfo(gid,res.getString(2),res.getString(3),res.getString(4),res.getBoolean(5),res.getBoolean(6));
						synchronized (GROUP_CACHE) {
							GROUP_CACHE.put(gid, ginfo);
						}
						return ginfo;
					}
				}
			}
		}
		throw new NotFoundException("Group not found: "+name);
	}
	/** Returns the group with the passted in name regardless of case 
	 * @param name What group name (or lowercase name) to search for
	 * @param refresh TRUE to always refresh cache, otherwise FALSE
	 * @return The GroupInfo object matching the name regardless of case, or NULL if no group with that name
	 * @throws SQLException On any errors
	 */
	public static GroupInfo getGroup(String name,boolean refresh) throws SQLException {
		// Unlike the connection-based overload, a missing name returns null, but the wildcard
		// still throws.
		if (name.equals("*")) throw new NotFoundException("Wildcard group \"*\" not found");
		if (refresh) {
			try (Connection conn=DBUtilities.getPooledConnection()) {
				try {
					loadGroups(conn,false);
				} catch (SQLException x) {
					try {conn.rollback();} catch (SQLException ignore) {}
					throw x;
				}
			}
		}
		final String nameLower = name.toLowerCase(Locale.ENGLISH);
		synchronized (GROUP_CACHE) {
			// The cache is keyed by gid, so a lookup by name is a linear scan over all groups.
			for (GroupInfo ginfo : GROUP_CACHE.values()) {
				if (ginfo.nameLower.equals(nameLower) || ginfo.name.equals(name)) return ginfo;
			}
			return null;
		}
	}
	/** Returns all groups registered in the system
	 * @param refresh TRUE to refresh group information from database, FALSE to use cached (may be stale) information
	 * @return Array of group information objects 
	 * @throws SQLException On any errors
	 */
	public static GroupInfo[] getAllGroups(boolean refresh) throws SQLException {
		return getGroups(WILDCARD_NAMES,refresh);
	}
	/** Returns all groups registered in the system, always refreshed
	 * @param conn DB connection to load groups from
	 * @return Array of group information objects 
	 * @throws SQLException On any errors
	 */
	public static GroupInfo[] getAllGroups(Connection conn) throws SQLException {
		return loadGroups(conn, true);
	}


	/** Returns groups matching the passed in group names
	 * @param names Group names to search for in cache
	 * @param refresh TRUE to refresh group information from database, FALSE to use cached (may be stale) information
	 * @return Array matching the group names
	 * @throws NotFoundException If any of the group names do not match any group
	 * @throws SQLException On any errors
	 */
	public static GroupInfo[] getGroups(String[] names, boolean refresh) throws NotFoundException, SQLException {
		int lim = names.length;
		// Every empty request returns the same shared empty array.
		if (lim == 0) return EMPTY_GROUPS;
		final GroupInfo[] groups = new GroupInfo[lim];
		if (lim > 0) {
			int idx;
			boolean allGroups=false;
			for (String n : names) if (n.equals("*")) {allGroups=true;break;}
			if (refresh) {
				try (Connection conn=DBUtilities.getPooledConnection()) {
					try {
						// When a "*" is present, a refresh returns every group at once. Without a
						// refresh, the wildcard case is answered from the cache below instead.
						GroupInfo[] infos = loadGroups(conn,allGroups);
						if (infos != null) return infos;
					} catch (SQLException x) {
						try {conn.rollback();} catch (SQLException ignore) {}
						throw x;
					}
				}
			}
			synchronized (GROUP_CACHE) {
				// Any "*" among the names means every group; the other names are not checked.
				if (allGroups) return GROUP_CACHE.values().toArray(new GroupInfo[GROUP_CACHE.size()]);
				final String[] namesLower = new String[lim];
				idx = lim;
				while (--idx >= 0) namesLower[idx] = names[idx].toLowerCase(Locale.ENGLISH);
				for (GroupInfo ginfo : GROUP_CACHE.values()) {
					idx = lim;
					// The loop runs from the highest index down and stops at the first match, so
					// each cached group fills at most one slot. A name listed twice, such as
					// {"a","a"}, fills only index 1 and then fails the check below for index 0.
					while (--idx >= 0) if (ginfo.nameLower.equals(namesLower[idx]) || ginfo.name.equals(names[idx])) {
						groups[idx] = ginfo;
						break;
					}
				}
			}
			for (idx=0;idx<lim;++idx) if (groups[idx] == null) throw new NotFoundException("Group "+names[idx]+" not found");			
		}
		return groups;
	}

	/** Returns groups matching the passed in group names
	 * @param conn DB connection
	 * @param names Group names to search for in cache
	 * @return Array matching the group names
	 * @throws NotFoundException If any of the group names do not match any group
	 * @throws SQLException On any errors
	 */
	public static GroupInfo[] getGroups(final Connection conn, final String[] names) throws NotFoundException, SQLException {
		int lim = names.length;
		if (lim == 0) return EMPTY_GROUPS;
		final GroupInfo[] groups = new GroupInfo[lim];
		if (lim > 0) {
			int idx;
			synchronized (GROUP_CACHE) {
				// Reads only the cache and never refreshes it. As above, any "*" returns every
				// cached group.
				for (String n : names) if (n.equals("*")) return GROUP_CACHE.values().toArray(new GroupInfo[GROUP_CACHE.size()]);
				final String[] namesLower = new String[lim];
				idx = lim;
				while (--idx >= 0) {
					namesLower[idx] = names[idx].toLowerCase(Locale.ENGLISH);
				}
				for (GroupInfo ginfo : GROUP_CACHE.values()) {
					idx = lim;
					while (--idx >= 0) if (ginfo.nameLower.equals(namesLower[idx]) || ginfo.name.equals(names[idx])) {
						groups[idx] = ginfo;
						break;
					}
				}
			}
			for (idx=0;idx<lim;++idx) if (groups[idx] == null) throw new NotFoundException("Group "+names[idx]+" not found");			
		}
		return groups;
	}

	
	/** Returns groups matching the passed in group IDs
	 * @param gids Group IDs to return group information for
	 * @param refresh TRUE to refresh group information from database, FALSE to use cached (may be stale) information
	 * @return Array matching the group IDs (in the same order)
	 * @throws NotFoundException If any of the group IDs do not match any group
	 * @throws SQLException On any errors
	 */
	public static GroupInfo[] getGroups(long[] gids, boolean refresh) throws NotFoundException, SQLException {
		int lim = gids.length;
		if (lim == 0) return EMPTY_GROUPS;
		final GroupInfo[] groups = new GroupInfo[lim];
		if (lim > 0) {
			if (refresh) {
				try (Connection conn=DBUtilities.getPooledConnection()) {
					try {
						loadGroups(conn,false);
					} catch (SQLException x) {
						try {conn.rollback();} catch (SQLException ignore) {}
						throw x;
					}
				}
			}
			synchronized (GROUP_CACHE) {
				for (int idx=0;idx<lim;++idx) {
					final long gid = gids[idx];
					// Results keep the order of gids; the first unknown ID throws, and no partial
					// array is returned.
					groups[idx] = GROUP_CACHE.get(Long.valueOf(gid));
					if (groups[idx] == null) throw new NotFoundException("Group ID "+gid+" not found");
				}
			}
		}
		return groups;
	}
	
	/** Creates a new group
	 * @param name Unique name for the group (case insensitive)
	 * @param description Description for the group
	 * @param disabled TRUE disables the group for use
	 * @param allAppsAllowed TRUE gives access to all apps/dashboards by default
	 * @return {@link GroupInfo} object for new group
	 * @throws IllegalArgumentException If the name or description length is invalid
	 * @throws SQLException On any other errors
	 */
	public static GroupInfo createGroup(String name, String description, boolean disabled, boolean allAppsAllowed) throws SQLException {
		try (
				Connection conn = DBUtilities.getPooledConnection()
				) {
			try {
				GroupInfo newGroup = createGroup(conn, name, description, disabled, allAppsAllowed);
				conn.commit();
				return newGroup;				
			} catch (SQLException x) {
				// Any SQLException rolls back the insert, so the group is neither stored nor
				// returned.
				try {conn.rollback();} catch (SQLException ignore){}
				throw x;
			}
		}
	}
	
	/** Creates a new group
	 * @param conn Connection to use
	 * @param name Unique name for the group (case insensitive)
	 * @param description Description for the group
	 * @param disabled TRUE disables the group for use
	 * @param allAppsAllowed TRUE gives access to all apps/dashboards by default
	 * @return New group
	 * @throws SQLException On any errors or if group name already exists
	 */
	public static GroupInfo createGroup(Connection conn, String name, String description, boolean disabled, boolean allAppsAllowed) throws SQLException {
		int len = name.length();
		// Names must be 3 to 80 characters and descriptions at most 160; both must be non-null,
		// since their length is read.
		if (len < 3 || len > 80) throw new IllegalArgumentException("Invalid name length (3-80): "+len);
		// Verify description length
		len = description.length();
		if (len > 160) throw new IllegalArgumentException("Invalid descr length (0-160): "+len);
		final String nameLower = name.toLowerCase(Locale.ENGLISH);
		final long gid;
		// The two flags are written into the SQL as the literals true or false; the strings go
		// through placeholders.
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO IZS.GROUPS (name_lower,name,descr,disabled,all_apps) VALUES (?,?,?,"+disabled+","+allAppsAllowed+")",Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, nameLower);
			ps.setString(2, name);
			ps.setString(3, description);
			len = ps.executeUpdate();
			if (len == 0) throw new SQLException("Failed adding group: no row affected for "+name);
			try(ResultSet res = ps.getGeneratedKeys()) {
				// The generated gid is needed as the cache key, so a missing key is treated as a
				// failed insert.
				if (!res.next()) throw new SQLException("Failed adding group: no row affected for "+name);
				gid = res.getLong(1);
			}
		}
		GroupInfo newGroup = new GroupInfo(gid,nameLower,name,description,disabled,allAppsAllowed);
		synchronized (GROUP_CACHE) {
			// The group is cached here, before the caller commits; the next loadGroups replaces
			// the whole cache from the database.
			GROUP_CACHE.put(Long.valueOf(gid), newGroup);
		}
		return newGroup;
	}

	
	/** Group ID */
	public final long gid;
	/** Lowercase name of group */
	private String nameLower;
	/** Name of group */
	private String name;
	/** Description of group */
	private String description;
	/** TRUE if group is disabled, FALSE if group is enabled */
	private boolean disabled;
	/** TRUE if all applications are allowed by default */
	private boolean allAppsAllowed;
	
	
	/** Initializes with group details
	 * @param gid See {@link #gid}
	 * @param nameLower See {@link #nameLower}
	 * @param name See {@link #name}
	 * @param description See {@link #description}
	 * @param disabled See {@link #disabled}
	 * @param allAppsAllowed See {@link #allAppsAllowed}
	 */
	private GroupInfo(long gid,String nameLower,String name,String description,boolean disabled,boolean allAppsAllowed) {
		this.gid = gid;
		this.nameLower = nameLower;
		this.name = name;
		this.description = description;
		this.disabled = disabled;
		this.allAppsAllowed = allAppsAllowed;
	}
	
	/** Returns the name of the group */
	public String getName() {return name;}
	/** Returns the description of the group */
	public String getDescription() {return description;}
	/** Returns TRUE if the group is disabled */
	public boolean isDisabled() {return disabled;}
	/** Returns TRUE if all applications are allowed by default */
	public boolean areAllAppsAllowed() {return allAppsAllowed;}
	
	@Override public String toString() {
		return this.getClass().getName()+"[gid="+gid+",nameLower="+nameLower+",name="+name+",descr="+description+",isDisabled="+disabled+",areAllAppsAllowed="+allAppsAllowed+",description="+description+"]";
	}
	
	/** Refreshes group information from the database, errors are rolled back and ignored
	 * @throws SQLException If the connection cannot be obtained or closed
	 */
	public void refreshFromDB() throws SQLException {
		try (
				Connection conn = DBUtilities.getPooledConnection()
				) {
			try (
					PreparedStatement ps = conn.prepareStatement("SELECT name_lower,name,descr,disabled,all_apps FROM IZS.GROUPS WHERE gid="+gid);
					ResultSet res = ps.executeQuery()
					) {
				// If the row no longer exists, the fields keep their previous values. SQL errors
				// below are rolled back and not rethrown.
				if (res.next()) {
					synchronized (this) {
						nameLower = res.getString(1);
						name = res.getString(2);
						description = res.getString(3);
						disabled = res.getBoolean(4);
						allAppsAllowed = res.getBoolean(5);
					}
				}
				conn.commit();
			} catch (SQLException x) {
				try {conn.rollback();} catch (SQLException ignore) {}
			}
		}
	}
	
	/** Changes the group information in the database (only the name is updated in this object)
	 * @param name New name for group, or NULL to leave unchanged
	 * @param descr New description for group, or NULL to leave unchanged
	 * @param disabled Disable (TRUE) or enable (FALSE) group, or NULL to leave unchanged
	 * @param allAppsAllowed TRUE to default to all applications allowed, or FALSE to default to none allowed, or NULL to leave group unchanged
	 * @return FALSE if new {@link #name} already exist for another group, otherwise TRUE
	 * @throws NotFoundException If group no longer exists in database
	 * @throws SQLException On any other errors
	 */
	public boolean setInformation(String name, String descr, Boolean disabled, Boolean allAppsAllowed) throws NotFoundException, SQLException {
		String sql="";
		String nameLower=null;
		if (name != null) {
			int len = name.length();
			if (len < 3 || len > 80) throw new IllegalArgumentException("Invalid name length (3-80): "+len);
			sql="name_lower=?,name=?";
			nameLower = name.toLowerCase(Locale.ENGLISH);
		}
		if (descr != null) sql += ",descr=?";
		if (disabled != null) sql += ",disabled="+disabled.toString().toUpperCase();
		if (allAppsAllowed != null) sql += ",all_apps="+allAppsAllowed.toString().toUpperCase();
		//  Nothing changed?
		if (sql.isEmpty()) return true;
		
		PreparedStatement ps = null, ps2 = null;
		Connection conn = DBUtilities.getPooledConnection();
		try {
			if (name != null) {
				int num = 0;
				// Uniqueness is checked case-insensitively through name_lower, and this group's
				// own row is excluded. Renaming a group to a different case of its own name is
				// therefore allowed.
				ps = conn.prepareStatement("SELECT COUNT(gid) AS count FROM IZS.GROUPS WHERE gid<>"+gid+" AND (name_lower=? OR name=?)");
				ps.setString(1, nameLower);
				ps.setString(2, name);
				try (ResultSet res = ps.executeQuery()) {
					if (res.next()) num = res.getInt(1);
				}
				// Name already in use?
				if (num > 0) {
					// Ends the read transaction before reporting the name clash; nothing has been
					// written yet.
					conn.commit();
					return false;
				}
			}
			// Format changes
			if (sql.charAt(0)==',') sql = sql.substring(1);

			ps2 = conn.prepareStatement("UPDATE IZS.GROUPS SET "+sql+" WHERE gid="+gid);
			int idx=0;
			// Placeholder order follows the SET clause: name_lower, then name, then descr. The
			// index only advances for parts that are present.
			if (nameLower != null) ps2.setString(++idx, nameLower);
			if (name != null) ps2.setString(++idx, name);
			if (descr != null) ps2.setString(++idx, descr);

			// Was group deleted?
			if (ps2.executeUpdate() != 1) {
				// An update count other than 1 means the row is gone, so the stale cache entry is
				// dropped before throwing. The finally block rolls back.
				synchronized (GROUP_CACHE) {
					GROUP_CACHE.remove(Long.valueOf(gid));
				}
				throw new NotFoundException("Group "+gid+" is not found: "+name);
			}
			if (ps != null) {ps.close(); ps = null;}
			ps2.close(); ps2 = null;

			conn.commit();
			// Setting conn to null after closing it stops the finally block from rolling back or
			// closing it a second time.
			conn.close(); conn = null;

			// Update cache
			if (name != null) {
				// Only the name is copied into this object. Description and flags stay as loaded
				// until refreshFromDB or a cache reload.
				synchronized (this) {
					this.name = name;
					this.nameLower = nameLower;
				}
			}
		} finally {
			if (ps != null) try {ps.close();} catch (SQLException ignore) {}
			if (ps2 != null) try {ps2.close();} catch (SQLException ignore) {}
			if (conn != null) {try {conn.rollback();} catch (SQLException ignore) {}; conn.close();}
		}
		return true;
	}
	
	/** Adds a user to the group
	 * @param conn DB connection to use 
	 * @param info User information of the user to add to group
	 * @throws SQLException On any errors
	 */
	void addUser(Connection conn, BasicUserInfo info) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO IZS.USER_GROUPS (uid,gid) VALUES ("+info.id+","+gid+")")){
			ps.executeUpdate();
		}
	}
	/** Removes a user from all groups
	 * @param conn DB connection to use 
	 * @param info User information of the user to remove
	 * @throws SQLException On any errors
	 */
	void removeUser(Connection conn, BasicUserInfo info) throws SQLException {
		// Deletes every group membership of the user, not only membership in this group.
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM IZS.USER_GROUPS WHERE uid="+info.id)){
			ps.executeUpdate();
		}
	}
	
	/** Delete the group from the database
	 * @param conn DB connection to use
	 * @return TRUE if group is deleted, FALSE if <i>not</i> deleted
	 * @throws SQLException On any errors
	 */
	public boolean deleteGroup(Connection conn) throws SQLException {
		boolean deleted;
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM IZS.GROUPS WHERE gid="+gid)){
			deleted = ps.executeUpdate()>0;
		}
		synchronized (GROUP_CACHE) {
			// The cache entry is removed even when no row was deleted, and before the caller
			// commits.
			GROUP_CACHE.remove(Long.valueOf(gid));
		}
		return deleted;
	}
	
	/** Delete the group from the database
	 * @return TRUE if group is deleted, FALSE if <i>not</i> deleted
	 * @throws SQLException On any errors
	 */
	public boolean deleteGroup() throws SQLException {
		try (Connection conn = DBUtilities.getPooledConnection()) {
			try {
				boolean deleted = deleteGroup(conn);
				conn.commit();
				return deleted;
			}
			catch (SQLException x) {
				try {conn.rollback();} catch (SQLException ignore) {}
				throw x;
			}
		}
	}
}
