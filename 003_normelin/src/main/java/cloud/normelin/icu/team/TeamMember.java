package cloud.normelin.icu.team;

import cloud.normelin.icu.Messages;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IToaster;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

/**
 * A member of the ICU team with the user account of the server that signs in as this member.
 */
public class TeamMember {

	/**
	 * The user detail holding the full name of the member.
	 */
	public static final String FULL_NAME_DETAIL = "IZS-FullName";

	/**
	 * The full name, e.g. "Alice NORTHWIND", its first name ("Alice", the first word) and last name (the rest).
	 */
	public final String name, firstName, lastName;

	/**
	 * The user name of the account, lower case.
	 */
	public final String userName;

	/**
	 * The short and full descriptions in English and French: a description "short|full" holds both, one without
	 * '|' is both.
	 */
	public final String shortDescr_EN, shortDescr_FR, fullDescr_EN, fullDescr_FR;

	/**
	 * The icon and image of the member, <code>null</code> if none.
	 */
	public final RuntimeImageDefinition icon, image;

	/**
	 * True for the accounts of the app stores' reviews, which may see all but change nothing.
	 */
	public final boolean isStoresAdminUser;

	/**
	 * The user account.
	 */
	public final AuthenticatedUser user;

	protected TeamMember(String name, AuthenticatedUser user, boolean stores, String descr_EN, String descr_FR,
			RuntimeImageDefinition icon, RuntimeImageDefinition image) {
		this.name = name;
		int space = name.indexOf(' ');
		firstName = space < 0 ? name : name.substring(0, space);
		lastName = space < 0 ? "" : name.substring(space + 1);
		userName = user.userName.toLowerCase(Locale.ENGLISH);
		int bar = descr_EN.indexOf('|');
		shortDescr_EN = bar < 0 ? descr_EN : descr_EN.substring(0, bar);
		fullDescr_EN = descr_EN.substring(bar + 1);
		bar = descr_FR.indexOf('|');
		shortDescr_FR = bar < 0 ? descr_FR : descr_FR.substring(0, bar);
		fullDescr_FR = descr_FR.substring(bar + 1);
		this.icon = icon;
		this.image = image;
		isStoresAdminUser = stores;
		this.user = user;
	}

	/**
	 * Creates a team member: makes its user account if there is none (with a random password that must be
	 * changed, so that the member signs in after a password reset), adds the account to the groups it is not
	 * yet in and keeps its full name detail up to date. The caller commits.
	 *
	 * @param conn the database connection
	 * @param userAuth the user authentication of the server
	 * @param name the full name
	 * @param userName the user name
	 * @param stores true for an app store review account
	 * @param descr_EN the English description, "short|full" or one text for both
	 * @param descr_FR the French description
	 * @param email the e-mail address of a new account, or <code>null</code>
	 * @param icon the icon, or <code>null</code>
	 * @param image the image, or <code>null</code>
	 * @param groups the groups of the account
	 * @return the team member
	 * @throws SQLException on database errors
	 * @throws NotFoundException if the account vanishes while it is made
	 */
	public static TeamMember create(Connection conn, UserAuthentication userAuth, String name, String userName,
			boolean stores, String descr_EN, String descr_FR, String email, RuntimeImageDefinition icon,
			RuntimeImageDefinition image, GroupInfo[] groups) throws SQLException, NotFoundException {
		AuthenticatedUser user;
		try {
			user = userAuth.getUser(conn, userName);
		} catch (NotFoundException e) {
			byte[] random = new byte[12];
			new SecureRandom().nextBytes(random);
			String password = userAuth.createNewPasswordHash(userName, Base64.getEncoder().encodeToString(random));
			BasicUserInfo.createNewUser(conn, userName, password, true, email, "en,fr", false,
					Map.of(FULL_NAME_DETAIL, name), groups);
			user = userAuth.getUser(conn, userName);
			ILog.INFO(TeamMember.class, "ICU team member account created: " + userName + " - " + name);
		}
		BasicUserInfo basicUserInfo = user.getBasicUserInfo();
		basicUserInfo.addGroups(conn, groups);
		if (!name.equals(basicUserInfo.getDetails().get(FULL_NAME_DETAIL))) {
			basicUserInfo.setUserDetail(conn, FULL_NAME_DETAIL, name);
		}
		return new TeamMember(name, user, stores, descr_EN, descr_FR, icon, image);
	}

	/**
	 * Checks an action that changes data: an app store review account is denied it, and told so.
	 *
	 * @param appGyro the app session of the member
	 * @return true if the action is denied
	 */
	public boolean isStoresUserDeniedAccess(IAppSessionGyro appGyro) {
		if (!isStoresAdminUser) {
			return false;
		}
		ILog.INFO(getClass(), "ICU app store account denied a change: " + userName);
		appGyro.toast(Messages.AccessDeniedTitle.getText(appGyro), IToaster.Position.TOP_CENTER,
				IToaster.Direction.DOWN, IToaster.Type.WARNING);
		return true;
	}
}
