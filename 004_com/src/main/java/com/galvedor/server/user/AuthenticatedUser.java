package com.galvedor.server.user;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.gyro.IRuntimeImageCache;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.server.ServerShell;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.geo.UserLocationHistory;
import com.galvedor.server.prop.ServerSettings;
import com.galvedor.server.wsfile.WSFileProvider;
import com.galvedor.server.wsfile.WSFileProviderEngine;
import com.galvedor.urn.URNResourceType;
import com.galvedor.user.IAuthenticatedUser;
import com.galvedor.user.IBasicUserInfoDetailNames;
import com.galvedor.user.UserLocaleString;
import com.galvedor.wsfile.IWSFile;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.coobird.thumbnailator.Thumbnails;

/**
 * An authenticated user (or the undefined user) with its profile images and private files.
 */
@SuppressWarnings({ "unlikely-arg-type", "null" })
public class AuthenticatedUser implements IAuthenticatedUser, IBasicUserInfoDetailNames
{
	/**
	 * The prefix to profile image files.
	 */
	public static final String PROFILE_IMAGE_FILE_NAME_BASE = "profileImage";

	/**
	 * Array of 1.0 unit scale factor.
	 */
	static final double[] unitScales = {1.0};

	/**
	 * Array of the available 'density' scale factors: 1 (low), 1.5 (medium), 2 (high), 3 (extra high), or 4 (extra extra high).
	 */
	static final double[] densityScales = {1.0, 1.5, 2, 3, 4};

	/**
	 * The default image for user with undefined profile image.
	 */
	public static final String UNDEFINED_USER_PROFILE_IMAGE = "images/user-2000.png";

	/**
	 * The default image for site administrator.
	 */
	public static final String ADMIN_PROFILE_IMAGE = "images/admin-720.png";

	/**
	 * The default image for site administrator backup.
	 */
	public static final String ADMIN_BACKUP_PROFILE_IMAGE = "images/admin-backup-720.png";

	/**
	 * The undefined profile image thumbnail (for undefined users).
	 */
	private static File undefinedProfileImageFile;

	/**
	 * Used to create user file providers.
	 */
	private static WSFileProviderEngine fileProviderEngine;

	/**
	 * The server settings used to create user folders.
	 */
	private static ServerSettings serverSettings;


	/**
	 * Gets the undefined profile image thumbnail (for undefined users).
	 * @throws FileNotFoundException when the file is not found
	 */
	public static File getUndefinedUserProfileImage() throws FileNotFoundException
	{
		File undefinedProfileImage = undefinedProfileImageFile;
		if (undefinedProfileImage == null)
			synchronized (AuthenticatedUser.class)
			{
				if ((undefinedProfileImage = undefinedProfileImageFile) == null)
				{
					String rootURL = ServerShell.getInstance().getRootDirectory();
					if (rootURL == null) throw new FileNotFoundException("Web server is not started");
					File wwwrootFolder = new File(rootURL);
					if (wwwrootFolder.isDirectory() == false)
						throw new FileNotFoundException("Web server root is not found: " + rootURL);
					undefinedProfileImage = new File(wwwrootFolder, UNDEFINED_USER_PROFILE_IMAGE);
					undefinedProfileImageFile = undefinedProfileImage;
				}
			}
		if (undefinedProfileImage.isFile() == false)
			throw new FileNotFoundException("Undefined profile image file not found: " + undefinedProfileImage.getAbsolutePath());
		return undefinedProfileImage;
	}

	/**
	 * Gets the undefined profile image thumbnail (for undefined users).
	 * @param wwwrootFolder the www root
	 * @throws FileNotFoundException when the file is not found
	 */
	public static File getUndefinedUserProfileImage(File wwwrootFolder) throws FileNotFoundException
	{
		File undefinedProfileImage = undefinedProfileImageFile;
		if (undefinedProfileImage == null)
			synchronized (AuthenticatedUser.class)
			{
				if ((undefinedProfileImage = undefinedProfileImageFile) == null)
				{
					if (wwwrootFolder.isDirectory() == false)
						throw new FileNotFoundException("Web server root is not found: " + wwwrootFolder);
					undefinedProfileImage = new File(wwwrootFolder, UNDEFINED_USER_PROFILE_IMAGE);
					undefinedProfileImageFile = undefinedProfileImage;
				}
			}
		if (undefinedProfileImage.isFile() == false)
			throw new FileNotFoundException("Undefined profile image file not found: " + undefinedProfileImage.getAbsolutePath());
		return undefinedProfileImage;
	}

	/**
	 * The undefined user (anonymous).
	 */
	private static AuthenticatedUser undefinedUser;


	public final String userName;
	private BasicUserInfo basicUserInfo;
	private WSFileProvider userFileProvider;
	private UserLocationHistory locationHistory;

	private final HashMap<String,RuntimeImageDefinition> runtimeImages;
	private final String fileNamePrefix;
	private long lastAccessedTime;


	/**
	 * Cache of user images.
	 */
	final IRuntimeImageCache runtimeImageCache = new IRuntimeImageCache()
	{
		@Override public RuntimeImageDefinition getImage(String key)
		{
			synchronized (runtimeImages)
			{
				return runtimeImages.get(key);
			}
		}
		@Override
		public boolean setImage(RuntimeImageDefinition runtimeImage)
		{
			synchronized (runtimeImages)
			{
				return runtimeImages.put(runtimeImage.name, runtimeImage) != runtimeImage;
			}
		}
		@Override
		public boolean removeImage(String key)
		{
			synchronized (runtimeImages)
			{
				return runtimeImages.remove(key) != null;
			}
		}
		@Override public void clearImageCache()
		{
			synchronized (runtimeImages)
			{
				runtimeImages.clear();
			}			
		}
	};


	/**
	 * Updates the user access time.
	 */
	public void markAccessed()
	{
		this.lastAccessedTime = System.currentTimeMillis();
	}

	/**
	 * Gets the last access time.
	 * @return The last access time
	 * @see #markAccessed()
	 * @see System#currentTimeMillis()
	 */
	@Override
	public long getLastAccessedTime()
	{
		return this.lastAccessedTime;
	}

	/**
	 * The undefined user user name is {@code  "_undef_"}.
	 * @param _basicUserInfo The basic information about the user
	 */
	AuthenticatedUser(BasicUserInfo _basicUserInfo)
	{
		super();
		this.userName = _basicUserInfo != null? _basicUserInfo.userName: "_undef_";
		this.basicUserInfo = _basicUserInfo;
		this.runtimeImages = new HashMap<>();
		this.lastAccessedTime = System.currentTimeMillis();
		this.fileNamePrefix = _basicUserInfo != null? Long.toString(_basicUserInfo.id) + '-' + Utilities.getFileSystemValidString(this.userName): "_undef_";
	}

	/**
	 * Gets the hash code for this bean which is defined as {@link BasicUserInfo#hashCode()} for a defined user.
	 * @return The hash code for this class
	 */
	@Override
	public int hashCode()
	{
		BasicUserInfo basicUserInfo = this.basicUserInfo;
		return basicUserInfo != null? basicUserInfo.hashCode(): this.userName.hashCode();
	}

	/**
	 * Compares this bean with the specified object for equality.
	 * @param obj The object to compare
	 * @return {@code true} when the passed object is another user with the same {@link BasicUserInfo basic (internal) properties}
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof AuthenticatedUser == false) return false;
		AuthenticatedUser other = (AuthenticatedUser)obj;
		BasicUserInfo myBasicUserInfo = this.basicUserInfo, otherBasicUserInfo = other.basicUserInfo;
		if (myBasicUserInfo == null || otherBasicUserInfo == null) return myBasicUserInfo == null  && otherBasicUserInfo == null;
		return myBasicUserInfo != null && otherBasicUserInfo != null && myBasicUserInfo.id == otherBasicUserInfo.id;
	}

	/**
	 * Dumps important user properties.
	 * @return String containing a dump for all important user properties.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(this.getClass().getName()).append("[user=").append(this.userName);
		BasicUserInfo basicUserInfo = this.basicUserInfo;
		if (basicUserInfo != null) result.append(',').append(basicUserInfo);
		else result.append("undefined");
		return result.append(']').toString();
	}

	@Override
	public boolean isUndefined()
	{
		return this.basicUserInfo == null;
	}

	@Override
	public BasicUserInfo getBasicUserInfo()
	{
		return this.basicUserInfo;
	}

	/**
	 * Sets the basic user info for the given user.
	 * @param basicUserInfo The basic user information
	 */
	void setBasicUserInfo(BasicUserInfo basicUserInfo)
	{
		this.basicUserInfo = basicUserInfo;
		this.markAccessed();
	}

	/**
	 * Updates the current user email.
	 * @param newEmail The new user email
	 * @param oldPassword The user old password
	 * @return UserLocaleString when the email change failed or {@code null} when the email change is correct
	 * @exception SQLException when an SQL error occurs
	 */
	public UserLocaleString changeEmail(String newEmail, String oldPassword) throws SQLException, NotFoundException
	{
		if (newEmail == null) throw new NullPointerException("newEmail is null");
		if (oldPassword == null) throw new NullPointerException("password is null");
		BasicUserInfo basicUserInfo1 = this.getBasicUserInfo();
		String userEmail = basicUserInfo1.email;
		if (userEmail != null)
		{
			String oldUserNameAsEmail = userEmail.toLowerCase(Locale.ENGLISH);
			if (basicUserInfo1.userNameLower.equals(oldUserNameAsEmail))
				throw new IllegalStateException("Email change for user name that is the email is currently not supported");
		}
		UserLocaleString disabledReason = basicUserInfo1.getDisabledReason();
		if (disabledReason != null) return disabledReason;
		if (UserAuthentication.getInstance().isOldPasswordMatching(basicUserInfo1, oldPassword) == false)
			return UserLocaleString.HashedPasswordMismatch;
		try (
			final Connection connection = DBUtilities.getPooledConnection();
			final PreparedStatement pstmt = connection.prepareStatement("UPDATE IZS.USERS SET email=? where uid=?");
		)
		{
			pstmt.setString(1, newEmail);
			pstmt.setLong(2, basicUserInfo1.id);
			pstmt.executeUpdate();
			connection.commit();
			this.setBasicUserInfo(BasicUserInfo.newBasicUserInfo(connection, basicUserInfo1.id));
		}
		return null;  // No error
	}

	/**
	 * Removes from database the user account from the provided connection.
	 * The removal of the account is permanent and the account cannot be restored again.
	 * @param connection the connection containing the account to remove
	 * @return true if the user is really removed from the database; false otherwise
	 * @throws SQLException if an SQL error occurs
	 * @throws IllegalStateException if this user is undefined (basicUserInfo == null) or is one of the administrator accounts
	 */
	public boolean removeAccount(Connection connection) throws SQLException, IllegalStateException
	{
		BasicUserInfo basicUserInfo1 = this.basicUserInfo;
		if (basicUserInfo1 == null) throw new IllegalStateException("BasicUserInfo is null");
		String userName = basicUserInfo1.userName;
		if (userName.equalsIgnoreCase("iiziAdmin") || userName.equalsIgnoreCase("iiziAdmin BACKUP"))
			throw new IllegalStateException("Cannot remove account for user name " + userName);
		PreparedStatement pstmt = connection.prepareStatement("DELETE FROM IZS.USERS where uid=" + basicUserInfo1.id);
		int result;
		try
		{
            result = pstmt.executeUpdate();
            connection.commit();
		}
		finally
		{
	        pstmt.close();
	    }
		UserAuthentication.getInstance().removeFromCache(connection, basicUserInfo1);
		return result > 0;
	}

	@Override
	public synchronized UserLocationHistory getLocationHistory()
	{
		if (this.basicUserInfo == null) throw new IllegalStateException("undefined user");
		UserLocationHistory result = this.locationHistory;
		if (result == null) this.locationHistory = result = new UserLocationHistory(this);
		return result;
	}

	public WSFileProvider getUserFileProvider() throws IOException
	{
		return this.getUserFileProvider(null);
	}

	public WSFileProvider getUserFileProvider(WSFileProviderEngine fileProviderEngine) throws IOException
	{
		WSFileProvider wsFileProvider = this.userFileProvider;
		if (wsFileProvider == null || wsFileProvider.isDisposed())
			synchronized (this)
			{
				wsFileProvider = this.userFileProvider;
				if (wsFileProvider != null && wsFileProvider.isDisposed() == false) return wsFileProvider;
				Long userId = null;
				if (this.basicUserInfo != null) userId = this.basicUserInfo.id;
				else userId = -1L;
				ServerSettings serverSettings = this.serverSettings;
				if (fileProviderEngine == null)
				{
					ServerShell serverShell = ServerShell.getInstance();
					if (serverShell == null)
						throw new IllegalStateException("Server is stopped or not started");
					serverSettings = serverShell.getServerSettings();
					fileProviderEngine = serverShell.getFileProviderEngine();
					if (fileProviderEngine == null)
						throw new IllegalStateException("Server File Provider Engine is not initialized yet");
				} else
				{
					if (this.fileProviderEngine == null)
					{
						this.fileProviderEngine = fileProviderEngine;
						if (serverSettings == null) serverSettings = new ServerSettings();
						this.serverSettings = serverSettings;
					}
				}
				if (this.userName != null)
					this.userFileProvider = wsFileProvider = fileProviderEngine.getCreateFileProvider(URNResourceType.USER_DATABASE_FILES, this.userName, this.fileNamePrefix, userId, true, serverSettings);
			}
		return wsFileProvider;
	}

	public Map<String,IWSFile> loadAllUserFiles() throws IOException
	{
		File rootFolder = this.getUserFileProvider().getRoot();
		Map<String, IWSFile> result = new LinkedHashMap<>(); 
		StringBuilder logString = ILog.getLogLevel() <= 6? new StringBuilder(): null;
		if (logString != null) logString.append("User \"").append(this.userName).append("\" private files:");
		Path rootPath;
		try
		{
			rootPath = rootFolder.toPath();
		}
		catch (InvalidPathException e)
		{
			throw new IOException("Invalid directory path \"" + rootFolder + "\": " + e.getMessage());
		}
		Files.list(rootPath).forEach((filePath) ->
		{
			String fileName = filePath.getFileName().toString();
			if (logString != null) logString.append("\n - ").append(fileName);
			result.put(fileName, null);
		});
		if (logString != null)
		{
			if (result.isEmpty()) logString.append(" (none)");
			ILog.FINER(this.getClass(), logString.toString());
		}
		return result;
	}

	/**
	 * Gets the undefined user (anonymous).
	 * @return User that is not identified (not defined), typically because not logged in the system
	 */
	public static synchronized AuthenticatedUser getUndefinedUser()
	{
		AuthenticatedUser undefinedUser = AuthenticatedUser.undefinedUser;
		if (undefinedUser == null) AuthenticatedUser.undefinedUser = undefinedUser = new AuthenticatedUser(null);
		return undefinedUser;
	}

	/**
	 * Sets the user profile image (creates the entry in the database and copies the file).
	 * @param connection The connection to use
	 * @param profileImageDetail The profile image detail to set (one of {@code "IZS-ThumbnailImage"}, {@code "IZS-LargeImage"}, {@code "IZS-UploadImage"})
	 * @return The location to which the profile image was stored into the iizi file system
	 * @throws IOException when an I/O error occurs
	 */
	public IWSFile setProfileImage(Connection connection, String profileImageDetail, File imageFile) throws IOException, SQLException
	{
		return this.setProfileImage(null, connection, profileImageDetail, imageFile);
	}

	/**
	 * Sets the user profile image (creates the entry in the database and copies the file).
	 * @param wsFileProviderEngine The file provider engine, or {@code null} to use the server's engine
	 * @param connection The connection to use
	 * @param profileImageDetail The profile image detail to set (one of {@code "IZS-ThumbnailImage"}, {@code "IZS-LargeImage"}, {@code "IZS-UploadImage"})
	 * @return The location to which the profile image was stored into the iizi file system
	 * @throws IOException when an I/O error occurs
	 */
	public IWSFile setProfileImage(WSFileProviderEngine wsFileProviderEngine, Connection connection, String profileImageDetail, File imageFile) throws IOException, SQLException
	{
		final BasicUserInfo basicUserInfo = this.basicUserInfo;
		if (basicUserInfo == null) throw new IllegalStateException("Undefined user: cannot set profile image");
		switch (profileImageDetail)
		{
			case "IZS-UploadImage":
			case "IZS-ThumbnailImage":
			case "IZS-LargeImage": break;

			default: throw new IllegalArgumentException("Invalid profile image detail: " + profileImageDetail);
		}
		final WSFileProvider wsFileProvider = this.getUserFileProvider(wsFileProviderEngine);
		String newFileName = imageFile.getName();
		String previousFileName = basicUserInfo.getDetails(connection, false).get(profileImageDetail);
		IWSFile existingFileReference = newFileName.equals(previousFileName)? null: wsFileProvider.getFileFromFileName(previousFileName);
		IWSFile currentFileReference = wsFileProvider.reserveFile(imageFile, "Profile image for " + this.userName, basicUserInfo.id);
		basicUserInfo.setUserDetail(connection, profileImageDetail, newFileName);
		if (existingFileReference != null)
		{
			existingFileReference.delete();
			ILog.FINER(this.getClass(), "Updated user \"" + this.userName + "\" " + profileImageDetail + " to " + imageFile.getAbsolutePath() + " from " + existingFileReference.getFile().getAbsolutePath());
		}
		else ILog.FINER(this.getClass(), "Added user \"" + this.userName + "\" " + profileImageDetail + " to " + imageFile.getAbsolutePath());
		// The images rendered from the previous profile image are rendered again from the new one
		for (String renderedName: wsFileProvider.getRoot().list((folder, name) -> name.startsWith(PROFILE_IMAGE_FILE_NAME_BASE + '-')))
		{
			IWSFile renderedFileReference = wsFileProvider.getFileFromFileName(renderedName);
			if (renderedFileReference != null) renderedFileReference.delete();
		}
		this.runtimeImageCache.clearImageCache();
		return currentFileReference;
	}

	/**
	 * Gets the {@linkplain #getProfileImage profile image file name} that is used in order to generate the image on an image was requested to write into a file.
	 * @param width Requested width
	 * @param height Requested Height
	 * @param quality Requested quality (between 0 and 100). For {@code quality == 0} {@code PNG} format is used, otherwise {@code JPEG} format.
	 */
	public String getProfileImageName(int width, int height, int quality)
	{
		return getProfileImageName(width, height, quality, 0);
	}

	/**
	 * Gets the {@linkplain #getProfileImage profile image file name} that is used in order to generate the image on an image was requested to write into a file.
	 * @param width Requested width
	 * @param height Requested Height
	 * @param quality Requested quality (between 0 and 100). For {@code quality == 0} {@code PNG} format is used, otherwise {@code JPEG} format.
	 * @param radius The corner radius (not part of the name)
	 */
	public String getProfileImageName(int width, int height, int quality, int radius)
	{
		StringBuilder result = new StringBuilder(this.fileNamePrefix).append('-').append(PROFILE_IMAGE_FILE_NAME_BASE).append('-').append(width).append('x').append(height);
		if (quality == 0) result.append(".png");
		else result.append('-').append(quality).append(".jpg");
		return result.toString();
	}

	/**
	 * Gets a profile image of a specific size for the client's DPR.
	 * In case no user profile image is present, the default profile image located under wwwroot/images/user-2000.png is used.
	 * @param clientGyro the client gyro, also used as image cache
	 * @param imageWidth Requested width
	 * @param imageHeight Requested Height
	 * @param imageQuality Requested quality (between 0 and 100). For {@code quality == 0} {@code PNG} format is used, otherwise {@code JPEG} format.
	 * @return The first runtime image definition found that satisfies the runtime image requirements or {@code null} when none was found
	 */
	public RuntimeImageDefinition getProfileImage(IClientSessionGyro clientGyro, int imageWidth, int imageHeight, int imageQuality) throws IOException
	{
		double dpr = clientGyro.getEnvironment().getDPR();
		return this.renderProfileImage(clientGyro, imageWidth, imageHeight, imageQuality, true, 0, dpr == 1? unitScales: new double[] {1, dpr});
	}

	/**
	 * Gets a profile image of a specific size and radius for the client's DPR.
	 * In case no user profile image is present, the default profile image located under wwwroot/images/user-2000.png is used.
	 * @param clientGyro the client gyro, also used as image cache
	 * @param imageWidth Requested width
	 * @param imageHeight Requested Height
	 * @param imageQuality Requested quality (between 0 and 100). For {@code quality == 0} {@code PNG} format is used, otherwise {@code JPEG} format.
	 * @param radius The corner radius to mask the image as produced by {@link RoundRectangle2D} (0 means standard rectangular: no corner rounding)
	 * @return The first runtime image definition found that satisfies the runtime image requirements or {@code null} when none was found
	 */
	public RuntimeImageDefinition getProfileImage(IClientSessionGyro clientGyro, int imageWidth, int imageHeight, int imageQuality, int radius) throws IOException
	{
		double dpr = clientGyro.getEnvironment().getDPR();
		return this.renderProfileImage(clientGyro, imageWidth, imageHeight, imageQuality, true, radius, dpr == 1? unitScales: new double[] {1, dpr});
	}

	/**
	 * Gets a profile image of a specific size. 
	 * The profile image is rendered in a file in the user folder with a name that uniquely identifies the image,
	 * for each of the density scale factors 1, 1.5, 2, 3 and 4.
	 * @param websiteGyro the application session gyro, also used as image cache
	 * @param imageWidth Requested width
	 * @param imageHeight Requested Height
	 * @param imageQuality Requested quality (between 0 and 100). For {@code quality == 0} {@code PNG} format is used, otherwise {@code JPEG} format.
	 * @param ensureAlpha {@code true} to use the undefined user's image when the user has no profile image
	 * @return The first runtime image definition found that satisfies the runtime image requirements or {@code null} when none was found
	 */
	public RuntimeImageDefinition getProfileImage(IAppSessionGyro websiteGyro, int imageWidth, int imageHeight, int imageQuality, boolean ensureAlpha) throws IOException
	{
		return this.renderProfileImage(websiteGyro, imageWidth, imageHeight, imageQuality, ensureAlpha, 0, densityScales);
	}

	/**
	 * Gets a profile image of a specific size and radius.
	 * The profile image is rendered in a file in the user folder with a name that uniquely identifies the image,
	 * for each of the density scale factors 1, 1.5, 2, 3 and 4.
	 * @param websiteGyro the application session gyro, also used as image cache
	 * @param imageWidth Requested width
	 * @param imageHeight Requested Height
	 * @param imageQuality Requested quality (between 0 and 100). For {@code quality == 0} {@code PNG} format is used, otherwise {@code JPEG} format.
	 * @param ensureAlpha {@code true} to use the undefined user's image when the user has no profile image
	 * @param radius The corner radius to mask the image as produced by {@link RoundRectangle2D} (0 means standard rectangular: no corner rounding)
	 * @return The first runtime image definition found that satisfies the runtime image requirements or {@code null} when none was found
	 */
	public RuntimeImageDefinition getProfileImage(IAppSessionGyro websiteGyro, int imageWidth, int imageHeight, int imageQuality, boolean ensureAlpha, int radius) throws IOException
	{
		return this.renderProfileImage(websiteGyro, imageWidth, imageHeight, imageQuality, ensureAlpha, radius, densityScales);
	}

	/**
	 * Gets the profile image with the given properties, using this user's image cache.
	 * The profile image is rendered in a file in the user folder with a name that uniquely identifies the image,
	 * for each of the density scale factors 1, 1.5, 2, 3 and 4.
	 * @param imageWidth Requested width
	 * @param imageHeight Requested Height
	 * @param imageQuality Requested quality (between 0 and 100). For {@code quality == 0} {@code PNG} format is used, otherwise {@code JPEG} format.
	 * @param ensureAlpha {@code true} to use the undefined user's image when the user has no profile image
	 * @return The first runtime image definition found that satisfies the runtime image requirements or {@code null} when none was found
	 * @exception IllegalArgumentException When an argument is out of range
	 */
	public RuntimeImageDefinition getProfileImage(int imageWidth, int imageHeight, int imageQuality, boolean ensureAlpha) throws IOException
	{
		return this.renderProfileImage(this.runtimeImageCache, imageWidth, imageHeight, imageQuality, ensureAlpha, 0, densityScales);
	}

	/**
	 * Gets the profile image with the given properties, using this user's image cache.
	 * The profile image is rendered in a file in the user folder with a name that uniquely identifies the image,
	 * for each of the density scale factors 1, 1.5, 2, 3 and 4.
	 * @param imageWidth Requested width
	 * @param imageHeight Requested Height
	 * @param imageQuality Requested quality (between 0 and 100). For {@code quality == 0} {@code PNG} format is used, otherwise {@code JPEG} format.
	 * @param ensureAlpha {@code true} to use the undefined user's image when the user has no profile image
	 * @param radius The corner radius to mask the image as produced by {@link RoundRectangle2D} (0 means standard rectangular: no corner rounding)
	 * @return The first runtime image definition found that satisfies the runtime image requirements or {@code null} when none was found
	 * @exception IllegalArgumentException When an argument is out of range
	 */
	public RuntimeImageDefinition getProfileImage(int imageWidth, int imageHeight, int imageQuality, boolean ensureAlpha, int radius) throws IOException
	{
		return this.renderProfileImage(this.runtimeImageCache, imageWidth, imageHeight, imageQuality, ensureAlpha, radius, densityScales);
	}

	/**
	 * Gets the profile image with the given properties.
	 * The profile image is rendered in a file in the user folder with a name that uniquely identifies the image,
	 * for each of the given scale factors.
	 * @param runtimeImageCache The runtime image cache to use
	 * @param imageWidth Requested width
	 * @param imageHeight Requested Height
	 * @param imageQuality Requested quality (between 0 and 100). For {@code quality == 0} {@code PNG} format is used, otherwise {@code JPEG} format.
	 * @param ensureAlpha {@code true} to use the undefined user's image when the user has no profile image
	 * @param radius The corner radius to mask the image as produced by {@link RoundRectangle2D} (0 means standard rectangular: no corner rounding,
	 * negative means half the width and height)
	 * @param scaleFactors The density scale factors to apply 
	 * @return The first runtime image definition found that satisfies the runtime image requirements or {@code null} when none was found
	 * @exception IllegalArgumentException When an argument is out of range
	 */
	RuntimeImageDefinition renderProfileImage(IRuntimeImageCache runtimeImageCache, int imageWidth, int imageHeight, int imageQuality, boolean ensureAlpha, int radius, double[] scaleFactors) throws IOException
	{
		if (imageWidth < 16 || imageWidth > 400) throw new IllegalArgumentException("Invalid width (16-400): " + imageWidth);
		if (imageHeight < 16 || imageHeight > 400) throw new IllegalArgumentException("Invalid height (16-400): " + imageHeight);
		if (imageQuality < 0 || imageQuality > 100) throw new IllegalArgumentException("Invalid quality (0-100): " + imageQuality);
		this.markAccessed();
		ClientImageData resultImageData = null;
		String firstImageName = null;
		int profileDetailsCount = 0;  // 0 = details not loaded yet, 1 = loaded
		String thumbnailDetail = null;
		String largeDetail = null;
		String uploadDetail = null;
		WSFileProvider wsFileProvider = this.getUserFileProvider();
		synchronized (wsFileProvider)  // Serialize processing of the file provider
		{
			for (double scaleFactor: scaleFactors)
			{
				int runtimeImageWidth = (int)(imageWidth * scaleFactor);
				int runtimeImageHeight = (int)(imageHeight * scaleFactor);
				String runtimeImagePrivateName = PROFILE_IMAGE_FILE_NAME_BASE + '-' + runtimeImageWidth + 'x' + runtimeImageHeight;
				if (radius != 0) runtimeImagePrivateName += "-r" + radius;
				if (imageQuality == 0)
					runtimeImagePrivateName += ".png"; 
				else runtimeImagePrivateName += "-" + imageQuality + ".jpg";
				if (firstImageName == null)
				{
					firstImageName = this.fileNamePrefix + '-' + runtimeImagePrivateName;
					RuntimeImageDefinition runtimeImage = runtimeImageCache.getImage(firstImageName);
					if (runtimeImage != null) return runtimeImage;
				}
				File folder = wsFileProvider.getRoot();
				IWSFile imageFileReference = wsFileProvider.getFileFromFileName(runtimeImagePrivateName);
				if (imageFileReference == null)
				{
					File profileImageWhereToRead = null;
					if (this.basicUserInfo != null)
					{
						try
						{
							if (profileDetailsCount == 0)
							{
								profileDetailsCount = 1;
								try (Connection connection = DBUtilities.getPooledConnection())
								{
									Map<String,String> details;
									try
									{
										details = this.basicUserInfo.getDetails(connection, false);
										try { connection.commit(); }
										catch (SQLException e) { /* We still have the details, so why bother the caller?? */ }
									}
									catch (SQLException e)
									{
										try { connection.rollback(); }
										catch (SQLException e1) { /* The original error is reported */ }
										throw e;
									}
									thumbnailDetail = details.get("IZS-ThumbnailImage");
									largeDetail = details.get("IZS-LargeImage");
									uploadDetail = details.get("IZS-UploadImage");
								}		
							}
							if (runtimeImageWidth <= 150 && runtimeImageHeight <= 150 && thumbnailDetail != null)
							{
								File profileImageFile = new File(folder, thumbnailDetail);
								if (profileImageFile.isFile()) profileImageWhereToRead = profileImageFile;
							}
							if (profileImageWhereToRead == null)
							{
								if (largeDetail != null)
								{
									File profileImageFile = new File(folder, largeDetail);
									if (profileImageFile.isFile()) profileImageWhereToRead = profileImageFile;
								}
								if (profileImageWhereToRead == null && uploadDetail != null)
								{
									File profileImageFile = new File(folder, uploadDetail);
									if (profileImageFile.isFile()) profileImageWhereToRead = profileImageFile;
								}
							}
						}
						catch (SQLException e)
						{
							ILog.SEVERE(this.getClass(), "Failed loading user details information for user \"" + this.userName + "\": " + e.getMessage());
						}
						if (profileImageWhereToRead == null)
							if (ensureAlpha) return this.getUndefinedUser().renderProfileImage(runtimeImageCache, imageWidth, imageHeight, imageQuality, false, radius, scaleFactors);
					}
					else
						try { profileImageWhereToRead = getUndefinedUserProfileImage(); }
						catch (FileNotFoundException e) { ILog.WARNING(this.getClass(), e.getMessage()); return null; }  // Web server not started or default image missing
					if (profileImageWhereToRead != null)
					{
						File newFile = new File(folder, runtimeImagePrivateName);
						if (radius == 0)
						{
							Thumbnails.Builder<File> imageBuilder = Thumbnails.of(profileImageWhereToRead).size(runtimeImageWidth, runtimeImageHeight);	
							if (imageQuality == 0)
								imageBuilder.outputFormat("png");
							else imageBuilder.outputFormat("jpg").outputQuality(imageQuality / 100.0f);
							imageBuilder.toFile(newFile);
						} else	// Rounded corners
						{
							Thumbnails.Builder<File> geometryBuilder = Thumbnails.of(profileImageWhereToRead).size(runtimeImageWidth, runtimeImageHeight);
							double arcWidth, arcHeight;
							if (radius < 0)
							{
								arcWidth = runtimeImageWidth / 2.0;
								arcHeight = runtimeImageHeight / 2.0;
							}
							else
								arcWidth = arcHeight = (double)radius * scaleFactor;
							BufferedImage negativeBitmap = new BufferedImage(runtimeImageWidth, runtimeImageHeight, BufferedImage.TYPE_INT_ARGB);
							Graphics2D graphics = negativeBitmap.createGraphics();
							graphics.setComposite(AlphaComposite.Clear);
							if (imageQuality == 0)
								graphics.fillRect(0, 0, runtimeImageWidth, runtimeImageHeight);
							else graphics.setColor(Color.WHITE);
							graphics.setComposite(AlphaComposite.SrcOver);
							graphics.drawImage(geometryBuilder.asBufferedImage(), 0, 0, null);
							TexturePaint paint = new TexturePaint(negativeBitmap, new Rectangle2D.Float(0, 0, runtimeImageWidth, runtimeImageHeight)); 
							graphics.setPaint(paint);				
							graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
							graphics.fill(new RoundRectangle2D.Double(0, 0, runtimeImageWidth, runtimeImageHeight, arcWidth, arcHeight));
							graphics.setPaint(null);
							graphics.dispose();  // Free memory used by the graphics object
							Thumbnails.Builder<BufferedImage> imageBuilder = Thumbnails.of(negativeBitmap);
							if (imageQuality == 0) imageBuilder.outputFormat("png");
							else imageBuilder.outputFormat("jpg").outputQuality(imageQuality / 100.0f);
							imageBuilder.toFile(newFile);
						}
						try
						{
							BasicUserInfo basicUserInfo = this.basicUserInfo;
							imageFileReference = wsFileProvider.reserveFile(newFile, "Profile image", basicUserInfo != null? basicUserInfo.id: -1L);
						}
						catch (NotFoundException e) { /* Reference stays null: no image */ }
					}
				}				
				if (imageFileReference == null) break;  // No file, no image
				imageFileReference.publish();
				if (resultImageData == null) resultImageData = new ClientImageData(imageFileReference.getFullTargetURL(), this.userName, imageWidth, imageHeight);
				else resultImageData.createSingleResolution(scaleFactor, imageFileReference.getFullTargetURL(), runtimeImageWidth, runtimeImageHeight);
			}
		if (resultImageData == null) return null;
		}  // synchronized (wsFileProvider)
		synchronized (runtimeImageCache)
		{
			RuntimeImageDefinition result = runtimeImageCache.getImage(firstImageName);
			if (result == null) runtimeImageCache.setImage(result = new RuntimeImageDefinition(firstImageName, resultImageData));
			return result;
		}
	}

	/**
	 * Gets the profile picture file.
	 * @return The profile picture or {@code null} when has no profile picture
	 * @throws IOException when an I/O error occurs
	 */
	public File getProfilePictureFile() throws IOException
	{
		return this.getProfilePictureFile((String[])null);
	}

	/**
	 * Gets the profile picture file.
	 * @param effectiveType When not {@code null}, receives in its first element the detail name of the returned picture
	 * @return The profile picture or {@code null} when has no profile picture
	 * @throws IOException when an I/O error occurs
	 */
	public File getProfilePictureFile(String[] effectiveType) throws IOException
	{
		if (effectiveType != null) effectiveType[0] = null;
		BasicUserInfo basicUserInfo = this.basicUserInfo;
		if (basicUserInfo == null) return null;
    	WSFileProvider wsFileProvider = this.getUserFileProvider();
		File folder = wsFileProvider.getRoot();
		Map<String, String> details = basicUserInfo.getDetails();
		String uploadImageFileName = details.get("IZS-UploadImage");
		if (uploadImageFileName != null)
		{
			File result = new File(folder, uploadImageFileName);
			if (result.isFile())
			{
				if (effectiveType != null) effectiveType[0] = "IZS-UploadImage";
				return result;
			}
		}
		String largeDetail = details.get("IZS-LargeImage");
		if (largeDetail != null)
		{
			File result = new File(folder, largeDetail);
			if (result.isFile())
			{
				if (effectiveType != null) effectiveType[0] = "IZS-LargeImage";
				return result;
			}
		}
		String thumbnailDetail = details.get("IZS-ThumbnailImage");
		if (thumbnailDetail != null)
		{
			File result = new File(folder, thumbnailDetail);
			if (result.isFile())
			{
				if (effectiveType != null) effectiveType[0] = "IZS-ThumbnailImage";
				return result;
			}
		}
		return null;
	}

	/**
	 * Gets the profile picture requested type.
	 * @param effectiveType The requested type
	 * @return The profile picture or {@code null} when has no profile picture
	 * @throws IOException when an I/O error occurs
	 */
	public File getProfilePictureFile(String effectiveType) throws IOException
	{
		switch (effectiveType)
		{
			case "IZS-UploadImage":
			case "IZS-LargeImage":
			case "IZS-ThumbnailImage":
				File folder = this.getUserFileProvider().getRoot();
				String uploadImageFileName = this.basicUserInfo.getDetails().get(effectiveType);
				if (uploadImageFileName != null)
				{
					File result = new File(folder, uploadImageFileName);
					if (result.isFile()) return result;
				}
				break;
		}
		return null;
	}
}
