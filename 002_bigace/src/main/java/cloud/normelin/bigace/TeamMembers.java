/*
 * Loads the team roster from "team.utf8.txt" in an external folder into ordered maps, grouped by
 * section headings, and finds each member's pictures in an assets folder. One shared instance is
 * built by initialize and then fetched with getInstance, which throws if initialize has not run
 * yet. The constructor sets the static fallback icon and image before it reads the file.
 * loadTeamMembersIfNeeded reads the file again when its length or modification time changes, or
 * when nothing is loaded. Reloading and getTeamMember both synchronize on the all map.
 */
package cloud.normelin.bigace;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.image.ClientImageData;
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

    private static TeamMembers singleton;

    /**
     * Only the first call builds the instance. Later calls return that same instance and ignore
     * their arguments.
     */
    public static synchronized TeamMembers initialize(final PropCnr assets, final File externalRoot) throws NotFoundException, IOException, KStringException {
        if (singleton == null) singleton = new TeamMembers(assets, externalRoot);
        return singleton;
    }

    public static TeamMembers getInstance() {
        final TeamMembers tm;
        if ((tm = singleton) == null) throw new InternalError("Shouldn't be: TeamMembers not previously initialized!");
        return singleton;
    }

    /**
     * Maps a display name to the base of its picture file names: spaces, '!' and apostrophes
     * become '_', and a few accented letters become plain ASCII. For example, "Café Crew!" becomes
     * "Cafe_Crew_".
     */
    private static String encodeName(final String fn) {
        return fn.replace(' ', '_')
                 .replace('!', '_')
                 .replace('\'', '_')
                 .replace('ñ', 'n')
                 .replace('ø', 'o')
                 .replace('é', 'e')
                 .replace('Ë', 'E');
    }

    /**
     * Looks up "<base>-80.png" in the folder and uses its reference name, with ':' replaced by
     * '$'. Cutting that name at its last '-' gives the stem for the larger files. For example,
     * "a$b-80.png" gives the stem "a$b", which yields "a$b-160.png" up to "a$b-400.png".
     */
    public static RuntimeImageDefinition createIcon(final FolderURIPropCnr imageFolder, final String name) {
        String s = encodeName(name);
        FileURIPropCnr file = imageFolder.getProp(s + "-80.png", FileURIPropCnr.class);
        // When the constructor asks for "UNKNOWN", unknownIcon is still unset here. A missing
        // fallback file therefore returns null, and the constructor turns that null into a
        // NotFoundException.
        if (file == null || file.getSize() == 0) return unknownIcon;
        s = file.getReferencePropName().replace(':', '$');

        ClientImageData cid = new ClientImageData(s, name, 40, 40, 80, 80);
        s = s.substring(0, s.lastIndexOf('-'));
        cid.createSingleResolution(s + "-160.png", 160, 160);
        cid.createSingleResolution(s + "-200.png", 200, 200);
        cid.createSingleResolution(s + "-240.png", 240, 240);
        cid.createSingleResolution(s + "-400.png", 400, 400);

        return new RuntimeImageDefinition(name + "-icon", cid);
    }

    /**
     * Shared fallbacks, returned for names that have no non-empty picture file. They stay null
     * when the instance is built with null assets.
     */
    static RuntimeImageDefinition unknownIcon, unknownImage;

    /**
     * Works like createIcon, but starts from the "-400.png" file and adds only an 800-pixel
     * resolution.
     */
    public static RuntimeImageDefinition createImage(final FolderURIPropCnr imageFolder, final String name) {
        String s = encodeName(name);
        FileURIPropCnr file = imageFolder.getProp(s + "-400.png", FileURIPropCnr.class);
        if (file == null || file.getSize() == 0) return unknownImage;
        s = file.getReferencePropName().replace(':', '$');

        ClientImageData cid = new ClientImageData(s, name, 400, 400);
        s = s.substring(0, s.lastIndexOf('-'));
        cid.createSingleResolution(s + "-800.png", 800, 800);

        return new RuntimeImageDefinition(name + "-image", cid);
    }

    private final PropCnr assets;
    private final File root;
    private final FolderURIPropCnr teamImageFolder;
    /**
     * Length and modification time of the file as of the last load. loadTeamMembersIfNeeded
     * compares them with the file's current values.
     */
    private long fileSize, fileTime;

    /**
     * Maps each group heading to that group's members, both kept in file order.
     */
    public final Map<String, Map<String, TeamMember>> groups = new LinkedHashMap<String, Map<String,TeamMember>>(6);

    /**
     * Maps each name to its member across all groups. When a name repeats, the later entry wins.
     */
    public final Map<String, TeamMember> all = new LinkedHashMap<String, TeamMember>(200);

    private TeamMembers(final PropCnr assets, final File externalFolder) throws IOException, KStringException {
        this.assets = assets;
        this.root = externalFolder.getAbsoluteFile();

        FolderURIPropCnr images = null;
        // With null assets, teamImageFolder stays null and no fallback pictures are set.
        if (assets != null) {
            images = assets.getProp("team", FolderURIPropCnr.class);
            unknownIcon = TeamMembers.createIcon(images, "UNKNOWN");
            if (unknownIcon == null) throw new NotFoundException("User UNKNOWN icon not found");
            unknownImage = TeamMembers.createImage(images, "UNKNOWN");
            if (unknownImage == null) throw new NotFoundException("User UNKNOWN image not found");
            // Member pictures live in the "ba" subfolder, while the UNKNOWN fallbacks sit directly
            // in "team".
            images = images.getProp("ba", FolderURIPropCnr.class);
            if (images == null) throw new NotFoundException("Cannot find the link to team images in 'assets/team/ba'");
        }
        this.teamImageFolder = images;    // the folder with the team

        loadTeamMembersIfNeeded();
    }

    public void loadTeamMembersIfNeeded() throws IOException, KStringException {
        final File file = new File(root, "team.utf8.txt");
        // The isEmpty test forces the first load. Without it, a missing file (length 0, time 0)
        // would match the zeroed fields and be skipped. A missing file then fails with an
        // IOException when it is opened.
        if (fileSize != file.length() || fileTime != file.lastModified() || all.isEmpty()) loadTeamMembers(file);
    }

    /**
     * Parses the file format. Before any content, lines starting with "---" or "|" are headers. A
     * "***" line starts a group. A "*Name, title" line starts a member; lines after it extend the
     * title up to a blank line, then description lines follow up to a line starting with "===".
     * "###END###" ends the file.
     */
    private void loadTeamMembers(final File file) throws IOException, KStringException {
        try (BufferedReader br = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
            fileTime = file.lastModified();
            fileSize = file.length();

            Map<String, TeamMember> group = null;
            String s, name, jobTitle;
            boolean isHTML;
            String instagram1, instagram2, facebook, linkedin, youtube;

            // The lock is held for the whole parse, so getTeamMember waits rather than reading a
            // half-filled map.
            synchronized (all) {
                all.clear();
                groups.clear();

                final StringBuilder descr = new StringBuilder(1024);
                ILog.INFO(getClass(), "Loading team members from " + file);
                boolean initial = true;

                LABEL1:
                for (;;) {
                    // Running out of lines before "###END###" throws, even after members were
                    // read. The marker is compared before trimming, so it must stand alone on its
                    // line.
                    if ((s = br.readLine()) == null) throw new EOFException("No team members found in " + file);
                    if (s.equals("###END###")) break;
                    if ((s = s.trim()).isEmpty()) continue;

                    // Header lines are skipped only until the first other line. Later in the file
                    // they count as errors.
                    if (initial) {
                        if (s.startsWith("---") || s.startsWith("|")) continue; // skip other headers
                        initial = false;
                    }

                    // This is checked before the single '*' test because a group line also starts
                    // with '*'.
                    if (s.startsWith("***")) {  // new group
                        name = s.substring(3).trim();
                        group = new LinkedHashMap<String, TeamMember>();
                        groups.put(name, group);
                        ILog.INFO(getClass(), " + " + name);
                        continue;
                    }

                    if (s.charAt(0) != '*') throw new IOException("Illegal format of line: " + s);

                    name = s.substring(1).trim();
                    jobTitle = instagram1 = instagram2 = facebook = linkedin = youtube = null;
                    // The text splits only at a comma after the first character. For example, "X
                    // Y, Coach" gives the name "X Y" and the title "Coach".
                    int commaIndex = name.indexOf(',');
                    if (commaIndex > 0) {
                        jobTitle = name.substring(commaIndex + 1).trim();
                        name = name.substring(0, commaIndex).trim();
                    }

                    LABEL2:
                    for (;;) {
                        if ((s = br.readLine()) == null) throw new EOFException("End of file in team member \"" + name + "\" jobTitle in " + file);

                        // A blank line ends the title lines. A member line directly followed by a
                        // blank line therefore has no extra title lines.
                        if ((s = s.trim()).isEmpty()) break LABEL2;
                        // Each extra line is appended after a newline. For example, "Coach" plus
                        // "Youth" becomes "Coach\nYouth". With no title on the member line, the
                        // result starts with the newline: "\nYouth".
                        jobTitle = (jobTitle == null ? "" : jobTitle) + "\n" + s;
                    }

                    descr.setLength(0);
                    int newLines = 0;
                    boolean firstLine = true;
                    isHTML = false;

                    LABEL3:
                    for (;;) {
                        if ((s = br.readLine()) == null) throw new EOFException("End of file in team member \"" + name + "\" description in " + file);

                        if ((s = s.trim()).startsWith("===")) break LABEL3; // end of member
                        // Blank lines are only counted here. They are written out just before the
                        // next text line, so trailing blank lines are dropped.
                        if (s.isEmpty()) {
                            ++newLines;
                            continue;
                        }

                        // The first non-empty line sets the format for the whole description: HTML
                        // if it starts with '<', plain otherwise. A "$" line also counts as that
                        // first line.
                        if (firstLine) {
                            firstLine = false;

                            // determine format
                            isHTML = s.charAt(0) == '<';
                        }

                        // determine social network or URL
                        if (s.startsWith("$") && s.length() > 2) {
                            // Drops the '$' and its key letter. For example, "$i name" stores
                            // "name" under 'i'. A bare "$f" is not long enough to match and is
                            // kept as description text.
                            final String handleOrURL = s.substring(2).trim();
                            // A handle line with nothing after the key is dropped and is not added
                            // to the description.
                            if (handleOrURL.isBlank()) continue;

                            switch (s.charAt(1)) {
                                case 'f':
                                    facebook = handleOrURL;
                                    break;
                                case 'i':
                                    // Only the first two Instagram handles are kept. For f, l and
                                    // y, a later line overwrites an earlier one.
                                    if (instagram1 == null) instagram1 = handleOrURL;
                                    else if (instagram2 == null) instagram2 = handleOrURL;
                                    else ILog.SEVERE(getClass(), "Ignoring more than 2 Instgram handles for team member '" + name + "'");
                                    break;
                                case 'l':
                                    linkedin = handleOrURL;
                                    break;
                                case 'y':
                                    youtube = handleOrURL;
                                    break;
                                default:
                                    ILog.SEVERE(getClass(), "Ignoring unknown handle or URL: " + s);
                            }

                            continue;
                        }

                        if (newLines > 0 && !isHTML) {
                            while (newLines-- > 0) descr.append("\r\u00a0\n");
                            newLines = 0;
                        }

                        // HTML lines are joined with no separator, so the markup itself must
                        // provide any spacing.
                        descr.append(s);

                        // Line endings
                        if (!isHTML) descr.append('\n');
                    }

                    String s2 = descr.toString();
                    // An empty description becomes null. Otherwise it is HTML or plain text,
                    // depending on isHTML.
                    final KString ksDescr = s2.isEmpty() ? null :  isHTML ? new KString(KString.Type.HTML, s2, false) : KString.newPlainKString(s2);

                    TeamMember member = null;
                    // A name listed again with no title and no description reuses the member
                    // already loaded in this pass, so one person can appear in several groups.
                    // Handles given on that repeat are ignored.
                    if (jobTitle == null && ksDescr == null) member = all.get(name); // reuse an already loaded member when neither job title nor description is given
                    if (member == null) member = new TeamMember(teamImageFolder, name, jobTitle, ksDescr, instagram1, instagram2, facebook, linkedin, youtube);
                    s2 = "   - " + name;
                    if (member.hasIcon()) s2 += ", hasIcon";
                    if (member.hasImage()) s2 += ", hasImage";
                    ILog.INFO(getClass(), s2);

                    // A member that appears before any "***" heading fails the whole load.
                    if (group == null) throw new IOException("Group not found for member: " + member);
                    group.put(name, member);
                    all.put(name, member);
                }
            }

            ILog.INFO(getClass(), "Successfully loaded " + all.size() + " team members from " + file);
        }
    }

    /**
     * Returns the team member; if 'allowNotFound' is true and the name is not
     * found, a dummy temporary team member is created.
     * 
     * @param name The team member name.
     * @param allowNotFound Whether to return a dummy temporary team member if the name is not found.
     * @throws NotFoundException if allowNotFound is false
     * and there is no team member with this name.
     */
    public TeamMember getTeamMember(final String name, final boolean allowNotFound) throws NotFoundException {
        TeamMember tm;
        // Reads under the same lock that loadTeamMembers holds while it rebuilds the map.
        synchronized (all) { tm = all.get(name); }

        if (tm == null) {
            if (allowNotFound == false) throw new NotFoundException("Team member '" + name + "' not found");
            // The placeholder is not added to all, so each call for an unknown name creates a new
            // one.
            tm = new TeamMember(name);
        }

        return tm;
    }
}
