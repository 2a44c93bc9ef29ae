/*
 * Loads the team roster from team.utf8.txt under an external root into name-keyed maps, one
 * grouped and one flat, and resolves headshot image definitions for members. initialize builds the
 * single instance: it first resolves the UNKNOWN fallback icon and image, then parses the file,
 * and getInstance only returns that instance afterwards. loadTeamMembersIfNeeded parses the file
 * again when its size or modification time changes. Each parse clears and refills both maps while
 * holding the lock on all, the same lock getTeamMember takes for lookups.
 */
package cloud.normelin.bigace;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.text.KString;
import com.galvedor.text.KStringException;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class TeamMembers {
  
  /**
   * The singleton instance.
   */
  private static TeamMembers singleton;
  
  /**
   * Only the first call constructs an instance; later calls return it and ignore their argument.
   */
  public static synchronized TeamMembers initialize (File externalRoot) throws NotFoundException, IOException, KStringException {
    if (singleton == null)
      singleton = new TeamMembers (externalRoot);
    return singleton;
  }
  
  public static TeamMembers getInstance () {
    final TeamMembers tm = singleton;
    // Fails with InternalError when initialize has not run yet.
    if (tm == null)
      throw new InternalError ("Shouldn't be: TeamMembers not previously initialized!");
    return singleton;
  }
  
  /**
   * Fallbacks shared by every instance and set by the constructor; createIcon and createImage
   * return them when a member's headshot file is missing.
   */
  static RuntimeImageDefinition unknownIcon, unknownImage;
  
  /**
   * Maps a display name to a file base name. For example, "Anna O'Neil" becomes "Anna_O_Neil",
   * which gives the icon file People/all-headshot-sizes/Anna_O_Neil-80.png.
   */
  private static String encodeName (String fn) {
    return fn.replace (' ', '_')
             .replace ('!', '_')
             .replace ('\'', '_')
             .replace ('ñ', 'n')
             .replace ('ø', 'o')
             .replace ('é', 'e')
             .replace ('Ë', 'E');
  }
  
  private final static String TEAM_MEMBER_IMAGES_FOLDER = "People/all-headshot-sizes/";
  /**
   * The same subfolder under the client resource root URL; files are looked up locally under the
   * image folder but served from this location.
   */
  private final static String EXTERNAL_TEAM_MEMBER_IMAGES_FOLDER = MainVS.BIGACE_CLIENT_RESOURCE_ROOT_URL + TEAM_MEMBER_IMAGES_FOLDER;
      
  /**
   * Only the 80-pixel file is checked for existence. When it is present, the definition also lists
   * the 160, 200, 240 and 400-pixel variants without checking them.
   */
  public static RuntimeImageDefinition createIcon (File imageFolder, String name) {
    String baseName = encodeName (name);
    final String fn = TEAM_MEMBER_IMAGES_FOLDER + baseName + "-80.png";
    final File file = new File (imageFolder, fn);
    if (!file.isFile())
      return unknownIcon;
    return RuntimeImageDefinition.builder (name, EXTERNAL_TEAM_MEMBER_IMAGES_FOLDER, name)
            .withBaseImage  (baseName + "-80.png", 40, 40, 80, 80)
            .addImage       (baseName + "-160.png", 160, 160)
            .addImage       (baseName + "-200.png", 200, 200)
            .addImage       (baseName + "-240.png", 240, 240)
            .addImage       (baseName + "-400.png", 400, 400)
            .asRuntimeImageDefinition();
  }
  
  /**
   * Works like createIcon, but checks for the 400-pixel file and adds only an 800-pixel variant.
   */
  public static RuntimeImageDefinition createImage (File imageFolder, String name) {
    String baseName = encodeName (name);
    final String fn = TEAM_MEMBER_IMAGES_FOLDER + baseName + "-400.png";
    final File file = new File (imageFolder, fn);
    if (!file.isFile())
      return unknownImage;
    return RuntimeImageDefinition.builder (name, EXTERNAL_TEAM_MEMBER_IMAGES_FOLDER, name)
            .withBaseImage  (baseName + "-400.png", 400, 400)
            .addImage       (baseName + "-800.png", 800, 800)
            .asRuntimeImageDefinition();
  }
  
  /**
   * Maps each group name to its members in file order; the same member object can appear in
   * several groups.
   */
  public final Map<String, Map<String,TeamMember>> groups = new LinkedHashMap <> (6);
  public final Map<String, TeamMember> all = new LinkedHashMap <> (200);
  
  /**
   * The external root-folder.
   */
  private final File root;
  
  /**
   * Length and modification time of the file at the last load, compared by
   * loadTeamMembersIfNeeded.
   */
  private long fileSize, fileTime;
  
  private TeamMembers (File externalFolder) throws IOException, KStringException {
    this.root = externalFolder.getAbsoluteFile();
    // While unknownIcon is still null, createIcon returns null for a missing UNKNOWN file, which
    // is how its absence is detected here; the same holds for unknownImage.
    TeamMembers.unknownIcon = createIcon (externalFolder, "UNKNOWN");
    if (TeamMembers.unknownIcon == null)
      throw new NotFoundException ("User UNKNOWN icon not found");
    TeamMembers.unknownImage = createImage (externalFolder, "UNKNOWN");
    if (TeamMembers.unknownImage == null)
      throw new NotFoundException ("User UNKNOWN image not found");
    loadTeamMembersIfNeeded();
  }
  
  public void loadTeamMembersIfNeeded () throws IOException, KStringException {
    final File file = new File (this.root, "team.utf8.txt");
    // An empty all also forces a load, so the first call always parses the file even if the stamps
    // match their zero defaults.
    if ((this.fileSize != file.length()) || (this.fileTime != file.lastModified()) || this.all.isEmpty()) {
      /* sync file */
      loadTeamMembers (file);
    }
  }
  
  /**
   * Reads lines until a ###END### line; reaching end of file first throws EOFException. Before the
   * first content line, lines starting with --- or | are skipped. A ***Name line opens a group,
   * and a *Name, title line starts a member. Extra title lines follow up to a blank line, then
   * description lines follow up to a line starting with ===.
   */
  private void loadTeamMembers (File file) throws IOException, KStringException {
    try (final BufferedReader br = new BufferedReader (new FileReader (file, StandardCharsets.UTF_8))) {
      this.fileTime = file.lastModified();
      this.fileSize = file.length();
      Map<String, TeamMember> group = null;
      // Holding the lock on all for the whole parse makes getTeamMember wait rather than see
      // cleared or half-filled maps.
      synchronized (this.all) {
        this.all.clear();
        this.groups.clear();
        final StringBuilder descr = new StringBuilder (1024);
        ILog.INFO (getClass(), "Loading team members from " + file);
        boolean initial = true;
      loop:
        for (;;) {
          String line = br.readLine();
          if (line == null)
            throw new EOFException ("No team members found in " + file);
          if (line.equals ("###END###"))
            break;
          line = line.trim();
          if (line.isEmpty())
            continue;
          if (initial) {
            if (line.startsWith ("---") || line.startsWith ("|"))
              // skip table header
              continue;
            initial = false;
          }
          if (line.startsWith ("***")) {
            final String groupName = line.substring (3).trim();
            group = new LinkedHashMap <> ();
            this.groups.put (groupName, group);
            ILog.INFO (getClass(), " + " + groupName);
            continue;
          }
          // 1st line is the name, ...
          if (line.charAt (0) != '*')
            throw new IOException ("Illegal format of line: " + line);
          String name = line.substring (1).trim();
          // .. then optional jobTitle (Name, jobtTitle)
          String jobTitle = null;
          String instagram1 = null, instagram2 = null, facebook = null, linkedin = null, youtube = null;
          // The check is d > 0, so a name that begins with a comma is kept whole. For example,
          // "*Ann Lee, Diver" gives the name Ann Lee and the title Diver.
          final int d = name.indexOf (',');
          if (d > 0) {
            jobTitle = name.substring (d + 1).trim();
            name = name.substring (0, d).trim();
          }
          // 2nd - nth line are jobtTitles
          for (;;) {
            line = br.readLine();
            if (line == null)
              throw new EOFException ("End of file in team member \"" + name + "\" jobTitle in " + file);
            line = line.trim();
            if (line.isEmpty())
              break;
            // Each extra line is appended after a newline, so Diver followed by a line Pilot gives
            // two title lines; with no title on the name line, the result starts with a newline.
            jobTitle = (jobTitle == null ? "" : jobTitle) + "\n" + line;
          }
          descr.setLength (0);
          int newLines = 0;
          boolean firstLine = true, isHTML = false;
          for (;;) {
            line = br.readLine();
            if (line == null)
              throw new EOFException ("End of file in team member \"" + name + "\" description in " + file);
            line = line.trim();
            if (line.startsWith ("==="))
              break;
            if (line.isEmpty()) {
              ++newLines;
              continue;
            }
            // The first non-blank description line decides the format, even when it is a $ handle
            // line, which makes the text plain.
            if (firstLine) {
              firstLine = false;
              // is it HTML or plain text?
              isHTML = line.charAt (0) == '<';
            }
            // A line such as "$i handle" sets a social link chosen by its second character. Up to
            // two Instagram handles are kept; for the other kinds, the last one wins.
            if (line.startsWith ("$") && (line.length() > 2)) {
              final String handleOrURL = line.substring (2).trim();
              if (handleOrURL.isBlank())
                continue;
              switch (line.charAt (1)) {
                case 'f':
                  facebook = handleOrURL;
                  break;
                case 'i':
                  if (instagram1 == null)
                    instagram1 = handleOrURL;
                  else
                    if (instagram2 == null)
                      instagram2 = handleOrURL;
                    else
                      ILog.SEVERE (getClass(), "Ignoring more than 2 Instgram handles for team member '" + name + "'");
                  break;
                case 'l':
                  linkedin = handleOrURL;
                  break;
                case 'y':
                  youtube = handleOrURL;
                  break;
                default:
                  ILog.SEVERE (getClass(), "Ignoring unknown handle or URL: " + line);
              }
              continue;
            }
            // In plain text, any run of blank lines becomes one line holding a non-breaking space,
            // which keeps a visible paragraph gap; HTML text drops blank lines.
            if ((newLines > 0) && !isHTML) {
              descr.append ("\u00A0\n");
            }
            descr.append (line).append ('\n');
            newLines = 0;
            continue;
          }
          KString ksDescr = null;
          // If there were no description lines, ksDescr stays null.
          if (!descr.isEmpty()) {
            final String s = descr.toString();
            ksDescr = isHTML
                      ? new KString (KString.Type.HTML, s, false)
                      : KString.newPlainKString (s);
          }
          TeamMember member = null;
          // all was cleared at the start, so only a member defined earlier in this same file, such
          // as one listed again under a second group, can be reused; otherwise a new member is
          // built.
          if ((jobTitle == null) && (ksDescr == null))
            // Reuse an already loaded member
            member = this.all.get (name);
          if (member == null)
            member = new TeamMember (this.root, name, jobTitle, ksDescr, instagram1, instagram2, facebook, linkedin, youtube);
          String s = "   - " + name;
          if (member.hasIcon())
            s += ", hasIcon";
          if (member.hasImage())
            s += ", hasImage";
          ILog.INFO (getClass(), s);
          // A member that appears before any *** group line is a format error.
          if (group == null)
            throw new IOException ("Group not found for member: " + member);
          group.put (name, member);
          this.all.put (name, member);
        }
      } // synchronized (this.all)
    }
    ILog.INFO (getClass(), "Successfully loaded " + this.all.size() + " team members from " + file);
  }

  /**
   * An unknown name throws NotFoundException unless allowNotFound is set, in which case a fresh
   * name-only TeamMember is returned without being added to the maps.
   */
  public TeamMember getTeamMember (String name, boolean allowNotFound) throws NotFoundException {
    TeamMember tm;
    synchronized (this.all) {
      tm = this.all.get (name);
    } // synchronized (all)
    if (tm == null) {
      if (!allowNotFound)
        throw new NotFoundException ("Team member '" + name + "' not found");
      tm = new TeamMember (name);
    }
    return tm;
  }

}
