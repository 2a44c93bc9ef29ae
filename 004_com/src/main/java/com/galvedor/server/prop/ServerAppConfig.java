/*
 * Property container for one server application entry: a jar file name, a description and a
 * comma-separated list of user groups. Group names are parsed and de-duplicated lazily and cached.
 * Group records are looked up from those names and cached too. Both caches are cleared when
 * properties are invalidated and in clones, so each copy rebuilds from its own values. verify
 * records problems with the jar name and the group list in the given PropVerification.
 */
package com.galvedor.server.prop;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.RunMode;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;
import com.galvedor.prop.StringProp;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.GroupInfo;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

public class ServerAppConfig extends PropCnr {

	public static final String FILENAME = "fileName";
	public static final String GROUPS = "groups";

	public ServerAppConfig() {
	}

	public ServerAppConfig(Atom a) {
		super(a);
	}

	/**
	 * Prefers the running shell's current directory; without a shell it falls back to the
	 * canonical working directory.
	 */
	public File getServerDirectory() {
		ServerShell shell = ServerShell.getInstance();
		if (shell != null) {
			return shell.getCurrentDirectory();
		}
		return Utilities.getCanonicalFile(new File("."));
	}

	@Override
	protected void onPropInvalidateCache() {
		// Clearing both caches makes getGroupNames and getGroups rebuild from the current property
		// value on their next call.
		groupNamesCache = null;
		groupsCache = null;
	}

	@Override
	public ServerAppConfig clone() {
		try {
			ServerAppConfig cnr = (ServerAppConfig) super.clone();
			// super.clone copies fields shallowly, so without these resets the copy would share
			// the cached arrays of the original.
			cnr.groupNamesCache = null;
			cnr.groupsCache = null;
			return cnr;
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	public String getFileName() {
		return getString(FILENAME);
	}

	public String getDescription() {
		return getString(Atom.DESCR);
	}

	public String getGroupsString() {
		return getString(GROUPS);
	}

	private String[] groupNamesCache;

	/**
	 * Gets the list of group names as an array without duplicates.
	 * 
	 * @return The array of group names
	 */
	public String[] getGroupNames() {
		// The cache is read once into a local, so an invalidation between the check and the return
		// cannot make this method return null.
		String[] groupNames = groupNamesCache;
		if (groupNames == null) {
			ArrayList<String> groupsList = new ArrayList<>();
			HashSet<String> groupSet = new HashSet<>();
			final String prop = getGroupsString();
			if (prop != null) {
				for (String group : prop.split(",")) {
					group = group.trim();
					// Empty entries are skipped, and duplicates are found without regard to case
					// while the first spelling is kept. For example, " Admin, admin ,,Users" gives
					// ["Admin", "Users"].
					if (!group.isEmpty() && groupSet.add(group.toLowerCase())) {
						groupsList.add(group);
					}
				}
			}
			// A missing property gives an empty array, which is cached like any other result.
			groupNamesCache = groupNames = groupsList.toArray(new String[groupsList.size()]);
		}
		return groupNames;
	}

	private GroupInfo[] groupsCache;

	/**
	 * Gets the group information of the configured group names, cached unless a refresh is requested.
	 * 
	 * @param refresh <code>true</code> to reload the groups
	 * @return The group information
	 * @throws NotFoundException If a group is not found
	 * @throws SQLException If the database access fails
	 */
	public GroupInfo[] getGroups(boolean refresh) throws NotFoundException, SQLException {
		GroupInfo[] groupInfos = groupsCache;
		// refresh bypasses the cache and is also passed on to GroupInfo.getGroups.
		if (refresh || groupInfos == null) {
			groupsCache = groupInfos = GroupInfo.getGroups(getGroupNames(), refresh);
		}
		return groupInfos;
	}

	@Override
	public boolean verify(PropVerification pv) {
		// Super class verification
		if (!super.verify(pv)) {
			// If the superclass check fails, none of the checks below run.
			return false;
		}

		// fileName
		{
			StringProp fileNameProp = getProp(FILENAME, StringProp.class);
			if (fileNameProp == null) {
				pv.add(new PropVerificationError("fn", Severity.WARNING, "Jar file name", this,
						"Jar file name must be defined"));
			} else {
				final String fileName = fileNameProp.getString();
				if (fileName.isEmpty()) {
					pv.add(new PropVerificationError("fn", Severity.WARNING, "Jar file name", fileNameProp,
							"Jar file name must be specified"));
				} else {
					// Must end with ".jar"
					if (!fileName.endsWith(".jar")) {
						pv.add(new PropVerificationError("ext", Severity.WARNING, "Jar file name", fileNameProp,
								"File extension must be \".jar\""));
					}

					File directory = getServerDirectory();
					// A missing server directory is only logged, and the file existence check is
					// skipped without adding any verification entry.
					if (directory == null || !directory.isDirectory()) {
						ILog.WARNING(getClass(),
								"Server directory \"" + (directory != null ? directory.getPath() : "<undefined>")
										+ "\" does not exist");
					} else {
						// Check that the file exists
						try {
							// The name is resolved against the server directory. An absolute name
							// resolves to itself, and a name the file system rejects lands in the
							// catch below.
							File file = directory.toPath().resolve(fileName).toFile();
							if (!file.isFile()) {
								pv.add(new PropVerificationError("fn", Severity.ERROR, "Jar file name", fileNameProp,
										"Jar file \"" + file.getAbsolutePath() + "\" does not exist"));
							}
						} catch (InvalidPathException ex) {
							pv.add(new PropVerificationError("fn", Severity.ERROR, "Jar file name", fileNameProp,
									"Jar file \"" + fileName + "\", invalid path: " + ex.getMessage()));
						}
					}
				}
			}
		}

		// Groups
		{
			// Problems are errors by default; only a completely missing groups property is
			// downgraded to a warning.
			Severity severity = Severity.ERROR;
			String errorMessage = null;
			HashSet<String> groupSet = new HashSet<>();
			StringProp groupsProp = getProp(GROUPS, StringProp.class);
			String prop = groupsProp != null ? groupsProp.getString() : null;
			if (prop == null) {
				errorMessage = "If all groups are allowed, specify wild card \"*\"";
				severity = Severity.WARNING;
			} else {
				// Unlike getGroupNames, which skips bad entries silently, this check reports them
				// and stops at the first one. For example, "a,,b" gives "Group name cannot be
				// empty", and "a,A" reports "A" as already specified.
				for (String group : prop.split(",")) {
					group = group.trim();
					// Group without name is not allowed
					if (group.isEmpty()) {
						errorMessage = "Group name cannot be empty";
						break;
					}
					if (!groupSet.add(group.toLowerCase())) {
						errorMessage = "Group name \"" + group + "\" is already specified";
						break;
					}
				}
			}

			// Check them when possible
			if (errorMessage == null && RunMode.isAnyServerRunMode()) {
				try {
					GroupInfo.getGroups(groupSet.toArray(new String[groupSet.size()]), false);
				} catch (Exception e) {
					errorMessage = "Failed checking groups: " + e.getMessage();
					ILog.WARNING(getClass(), errorMessage);
				}
			}
			if (errorMessage != null) {
				// With no groups property, the entry is attached to this container under the
				// GROUPS name, because there is no property object to point at.
				if (groupsProp == null) {
					pv.add(new PropVerificationError(this, GROUPS, severity, "User groups", errorMessage));
				} else {
					pv.add(new PropVerificationError("gn", severity, "User groups", groupsProp, errorMessage));
				}
			}
		}
		// Problems found here are reported only through pv; the result stays true even when
		// entries were added.
		return true;
	}
}
