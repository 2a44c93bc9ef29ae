/*
 * Builds, once per process, a fixed roster of team members from a flat table of strings and
 * exposes it as read-only maps. The static initializer fills the table, and initialize must then
 * be called with a connection, two groups and the asset container before getInstance works. The
 * constructor first loads the fallback UNKNOWN icon and image. It then walks the table, creating
 * each member with pictures and group memberships chosen by a prefix on its user name, and files
 * it into the overall map, the current section map and possibly the company map. createIcon and
 * createImage find pictures in the asset folder and otherwise return the shared UNKNOWN pictures;
 * getAllEmails turns the members' account e-mails into mail addresses and caches those that fail
 * to parse.
 */
package cloud.normelin.icu.team;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.prop.FileURIPropCnr;
import com.galvedor.prop.FolderURIPropCnr;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.image.ClientImageData;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.server.db.GroupInfo;
import com.galvedor.server.user.AuthenticatedUser;
import com.galvedor.server.user.UserAuthentication;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TeamMembers
{

	/**
	 * Flat table read by the constructor. A member takes five consecutive slots: name, user name
	 * with an optional prefix, English description, French description, and e-mail or null. A null
	 * slot followed by English and French titles opens the next section. Miscounting one entry
	 * shifts every later entry.
	 */
	private static final String[] definitions;

	/**
	 * Set by the first initialize call and never replaced afterwards.
	 */
	private static TeamMembers singleton;

	/**
	 * Only the first call builds the roster; later calls ignore their arguments and return the
	 * existing instance. The lock keeps two threads from both building it.
	 */
	public static synchronized TeamMembers initialize(
		final Connection conn,
		final GroupInfo adminGroup,
		final GroupInfo teamGroup,
		final PropCnr assets
	) throws SQLException, NotFoundException {
		if(singleton == null) {
			singleton = new TeamMembers(conn, adminGroup, teamGroup, assets);
		}
		return singleton;
	}

	public static synchronized TeamMembers getInstance() {
		if(singleton == null) throw new InternalError("Shouldn't be: TeamMembers not previously initialized!");
		return singleton;
	}

	/**
	 * UNKNOWN icon for user null reference.
	 */
	public static RuntimeImageDefinition unknownIcon;

	/**
	 * All team members users accessible by name (login): unmodifiable.
	 */
	public final Map<String, TeamMember> all;

	/**
	 * All team members users from the company, except two: unmodifiable.
	 */
	public final Map<String, TeamMember> normelin;

	/**
	 * All team members users from leadership team: unmodifiable
	 */
	public final Map<String, TeamMember> leadership;

	/**
	 * All team members users from medias and science team: unmodifiable
	 */
	public final Map<String, TeamMember> mediaScience;

	/**
	 * All team members users onboard: unmodifiable
	 */
	public final Map<String, TeamMember> onboard;

	/**
	 * All expedition team members accessible by name: unmodifiable
	 */
	public final Map<String, TeamMember> expedition;

	/**
	 * All expedition team members as a list: unmodifiable
	 */
	public final List<TeamMember> expeditionList;

	/**
	 * Load all team members.
	 */
private TeamMembers(
final Connection conn,
final GroupInfo teamGroups_administrator,
final GroupInfo teamGroups_manager,
final PropCnr assets
) throws SQLException, NotFoundException {

	final FolderURIPropCnr imageFolder = assets.getProp("team", FolderURIPropCnr.class);
	// The fallbacks must be set before any member picture is created, because createIcon and
	// createImage return them when a file is missing. While UNKNOWN itself is being loaded they
	// are still null, so a missing UNKNOWN file yields null and the exception below.
	unknownIcon = TeamMembers.createIcon(imageFolder, "UNKNOWN");
	if(unknownIcon == null) throw new NotFoundException("User UNKNOWN icon not found");
	unknownImage = TeamMembers.createImage(imageFolder, "UNKNOWN");
	if(unknownImage == null) throw new NotFoundException("User UNKNOWN image not found");

	// Group sets chosen by prefix: '+' adds the database group named Administrators to the two
	// given groups, '*' and '!' get the two given groups, and no prefix gets only the manager
	// group.
	final GroupInfo[]
	teamGroups_superAdministrator = new GroupInfo[] {
		GroupInfo.getGroup(conn, "Administrators"),
		teamGroups_administrator,
		teamGroups_manager,
	},
	teamGroups_administrator_manager = {
		teamGroups_administrator,
		teamGroups_manager,
	},
	teamGroups_manager_IE = {
		teamGroups_manager,
	};

	final UserAuthentication userAuth = UserAuthentication.getInstance();

	// al collects every member and mi the company subset, both in table order. gr stays null until
	// the first section marker, so entries before it belong to no section.
	final Map<String, TeamMember> al = new LinkedHashMap<String, TeamMember>();
	final Map<String, TeamMember> mi = new LinkedHashMap<String, TeamMember>();
	Map<String, TeamMember> gr = null;

	String d, n, descr_EN, descr_FR, email;
	RuntimeImageDefinition icon, image;
	final int dl = TeamMembers.definitions.length;
	boolean stores;
	int i = 0, j = 0;
	while(i < dl){
		icon = image = null;
		n = TeamMembers.definitions[i++];
		// A null name starts a new group: English and French group titles follow
		if(n == null) {
			// The three section slots are instance fields whose initializers run before this
			// constructor body. A fourth marker would overflow them.
			groups_EN[j] = TeamMembers.definitions[i++];
			groups_FR[j] = TeamMembers.definitions[i++];
			gr = groups[j++];
			continue;
		}
		d = TeamMembers.definitions[i++];
		descr_EN = TeamMembers.definitions[i++];
		descr_FR = TeamMembers.definitions[i++];
		email = TeamMembers.definitions[i++];

		// User name prefix selects the groups: '*' stores account, '+' super administrator, '!' administrator
		final GroupInfo[] mgi;
		// '*' is the only prefix that sets the stores flag passed to TeamMember.create. Every
		// prefix is stripped before use, e.g. "*google-play-admin" becomes "google-play-admin".
		if(d.startsWith("*")){
			d = d.substring(1);
			stores = true;
			mgi = teamGroups_administrator_manager;
		}
		else if(d.startsWith("+")){
			stores = false;
			d = d.substring(1);
			mgi = teamGroups_superAdministrator;
		}
		else if(d.startsWith("!")){
			stores = false;
			d = d.substring(1);
			mgi = teamGroups_administrator_manager;
		}
		else {
			stores = false;
			mgi = teamGroups_manager_IE;
		}

		// && binds tighter than ||, so pictures load for every sectioned member and for
		// unsectioned ones whose e-mail contains "northwind". The two test accounts, with null
		// e-mail and no section, get a null icon and image.
		if(gr != null || email != null && email.contains("northwind")){
			icon = TeamMembers.createIcon(imageFolder, n);
			image = TeamMembers.createImage(imageFolder, n);
		}

		final TeamMember teamMember = TeamMember.create(conn, userAuth, n, d, stores, descr_EN, descr_FR, email, icon, image, mgi);
		// The maps are keyed by the userName of the created member rather than by the stripped
		// table value. A repeated key replaces the earlier member in al and in the section map.
		d = teamMember.userName;
		al.put(d, teamMember);
		if(gr != null) gr.put(d, teamMember);

		// The company map takes members whose last name is NORTHWIND, except those whose first
		// name is Dora or Elise; n is reused here to hold the first name.
		if(
		teamMember.lastName.equals("NORTHWIND") &&
		!((n = teamMember.firstName).equals("Dora") || n.equals("Elise"))
		) mi.put(d, teamMember);
	}

	this.all = Collections.unmodifiableMap(al);
	this.normelin = Collections.unmodifiableMap(mi);

	// Each section slot is swapped for its read-only view, so the package-visible groups array
	// exposes the same unmodifiable maps as the public fields.
	this.leadership = groups[0] = Collections.unmodifiableMap(groups[0]);
	this.mediaScience = groups[1] = Collections.unmodifiableMap(groups[1]);
	this.onboard = groups[2] = Collections.unmodifiableMap(groups[2]);

	// Merges the three sections in order, keyed by member name instead of user name. If two
	// members shared a name, one entry would remain, at the first one's position but holding the
	// later member.
	final Map<String, TeamMember> ex = new LinkedHashMap<String, TeamMember>();
	for(final TeamMember tm : leadership.values()) ex.put(tm.name, tm);
	for(final TeamMember tm : mediaScience.values()) ex.put(tm.name, tm);
	for(final TeamMember tm : onboard.values()) ex.put(tm.name, tm);

	this.expedition = Collections.unmodifiableMap(ex);
	// The list copies the merged values once, so its order is leadership, then media and science,
	// then onboard, each in table order.
	this.expeditionList = Collections.unmodifiableList(new ArrayList<TeamMember>(ex.values()));
}

	/**
	 * Normalizes the name by turning spaces into underscores and é and Ë into plain letters, e.g.
	 * "Paul de VALMONT" looks up "Paul_de_VALMONT-80.png". A missing or empty file returns the
	 * shared unknown icon, which is still null while that icon itself is being loaded.
	 */
	public static RuntimeImageDefinition createIcon(final FolderURIPropCnr imageFolder, final String name){
		String n = name.replace(' ', '_').replace('é', 'e').replace('Ë', 'E');
		final FileURIPropCnr file = imageFolder.getProp(n+"-80.png", FileURIPropCnr.class);
		if(file == null || file.getSize() == 0L) return TeamMembers.unknownIcon;
		// ':' in the reference name becomes '$'. Cutting the name at its last '-' gives the stem
		// from which the 160, 200, 240 and 400 pixel variants are named.
		n = file.getReferencePropName().replace(':', '$');
		final ClientImageData cid = new ClientImageData(n, name, 40, 40, 80, 80);
		n = n.substring(0, n.lastIndexOf('-'));
		cid.createSingleResolution(n+"-160.png", 160, 160);
		cid.createSingleResolution(n+"-200.png", 200, 200);
		cid.createSingleResolution(n+"-240.png", 240, 240);
		cid.createSingleResolution(n+"-400.png", 400, 400);
		// The "-icon" suffix keeps this definition apart from the "-image" definition that
		// createImage builds for the same member.
		return new RuntimeImageDefinition(name+"-icon", cid);
	}

	/**
	 * Fallback returned by createImage, set by the constructor.
	 */
	private static RuntimeImageDefinition unknownImage;

	/**
	 * Same lookup as createIcon, but for the 400 pixel picture, with only an 800 pixel variant
	 * added and unknownImage as the fallback.
	 */
	public static RuntimeImageDefinition createImage(final FolderURIPropCnr imageFolder, final String name){
		String n = name.replace(' ', '_').replace('é', 'e').replace('Ë', 'E');
		final FileURIPropCnr file = imageFolder.getProp(n+"-400.png", FileURIPropCnr.class);
		if(file == null || file.getSize() == 0L) return TeamMembers.unknownImage;
		n = file.getReferencePropName().replace(':', '$');
		final ClientImageData cid = new ClientImageData(n, name, 400, 400);
		n = n.substring(0, n.lastIndexOf('-'));
		cid.createSingleResolution(n+"-800.png", 800, 800);
		return new RuntimeImageDefinition(name+"-image", cid);
	}

	/**
	 * English and French section titles, filled in table order by the constructor; the three slots
	 * match the three section markers.
	 */
	private final String[] groups_EN = new String[3], groups_FR = new String[3];

	/**
	 * Working section maps filled during construction and then replaced by read-only views: slot 0
	 * is leadership, 1 is media and science, 2 is onboard.
	 */
	@SuppressWarnings("unchecked")
	final Map<String, TeamMember>[] groups = new Map[]{
		new LinkedHashMap<String, TeamMember>(),
		new LinkedHashMap<String, TeamMember>(),
		new LinkedHashMap<String, TeamMember>()};

	/**
	 * E-mail strings already found unparsable, so each is skipped and warned about only once. The
	 * concurrent map allows callers on several threads.
	 */
	private final ConcurrentHashMap<String, String> invalidEmails = new ConcurrentHashMap<String, String>();

	/**
	 * Reads each member's current account e-mail, not the e-mail in the table, in the order of
	 * all. Members without an account, or with a null or blank address, are skipped, and trimming
	 * happens before the cache check.
	 */
	public InternetAddress[] getAllEmails(){
		final ArrayList<InternetAddress> list = new ArrayList<InternetAddress>();
		for(final TeamMember tm : all.values()){
			final AuthenticatedUser user = tm.user;
			if(user == null) continue;
			String e = user.getBasicUserInfo().email;
			if(e == null) continue;
			if((e = e.trim()).isEmpty()) continue;
			if(invalidEmails.containsKey(e)) continue;
			try {
				list.add(new InternetAddress(e));
			} catch(final AddressException ex){
				// put returns null only the first time an address is recorded, so the warning is
				// logged once per bad address even with concurrent callers.
				if(invalidEmails.put(e, e) == null)
					ILog.WARNING(getClass(), "ICU team member \""+tm.name+"\" has an invalid address: "+e);
			}
		}
		// Returns an empty array when no address qualifies.
		return list.toArray(new InternetAddress[list.size()]);
	}

	static {

		// Per member: name, user name, English description, French description, e-mail
		final String[] defs = {

		"Support NORTHWIND", "+supportn", "Support|Support\nNorthwind SARL company", "Support|Support\nSociété Northwind SARL", "support@northwind.example",

		"Alice NORTHWIND", "+alicen", "Sustainable Development|Sustainable Development\nOriginal Thinker\nNorthwind SARL",
			"Sustainable Development|Sustainable Development\nOriginal Thinker\nSociété Northwind SARL", "alice@northwind.example",
		"Bruno NORTHWIND", "+brunon", "CTO Northwind SARL|CTO\nNorthwind SARL", "DSI Northwind SARL|DSI\nSociété Northwind SARL", "bruno@northwind.example",
		"Clara NORTHWIND", "+claran", "CEO Northwind SARL|CEO\nNorthwind SARL", "PDG Northwind SARL|PDG\nSociété Northwind SARL", "clara@northwind.example",
		"Dora NORTHWIND", "+doran", "Strategy Development|Strategy Development\nNorthwind SARL",
			"Strategy Development|Strategy Development\nSociété Northwind SARL", "dora@northwind.example",
		"Elise NORTHWIND", "+elisen", "Art, Media and Tech|Art, Media and Tech\nNorthwind SARL",
			"Art, Media and Tech|Art, Media and Tech\nSociété Northwind SARL", "elise@northwind.example",

		"Fiona MARLOW", "fionam", "Greystone Conservation Fund", "Greystone Conservation Fund", "fiona@greystoneconservation.example",
		"Gabriel VERNON", "gabrielv", "Blue Horizon NGO", "Blue Horizon NGO", "gabriel.vernon@bluehorizon.example",

		"Google PLAY", "*google-play-admin", "Google Play test account for validation of ICU app",
			"Google Play test account for validation of ICU app", null,
		"AppStore APPLE", "*app-store-admin", "Apple App Store test account for validation of ICU app", 
			"Apple App Store test account for validation of ICU app", null,
		null, "Expedition leadership team – on the Island", "Équipe de direction de l’expédition – sur l’île",
		"Henry GREYSTONE", "henryg", "Henderson Expedition Conservation and Science Leader|Greystone Conservation Fund (GCF)\n"+
			"Executive Director & Founder\n2024 Henderson Expedition Conservation and Science Leader\n"+
			"2019 Beach Cleanup Team Leader\nThe Explorers Club MN ‘12",
		"Chef d’équipe de nettoyage d’Henderson|Greystone Conservation Fund (GCF)\n"+
		"Directeur exécutif et fondateur\nResponsable de la conservation et de la science d’Henderson 2024\n"+
		"Chef d’équipe de nettoyage d’Henderson 2019\nThe Explorers Club MN ‘12", "henry@greystoneconservation.example",

		"Ivan ROSSEL", "ivanr", "Henderson Expedition Leader|Blue Horizon Co-founder\n2024 Henderson Expedition Leader",
		"Chef de l’expédition Henderson|Co-fondateur de Blue Horizon\n2024 Chef de l’expédition Henderson", "ivan.rossel@bluehorizon.example",

		"Gabriel DUMONT", "gabrield", "Henderson Communications Leader|Blue Horizon Co-founder\n2024 Henderson Communications Leader",
		"Responsable de la communication d’Henderson|Co-fondateur de Blue Horizon\n"+
		"Responsable de la communication d’Henderson 2024", "gabriel.dumont@bluehorizon.example",

		"Julia KESTREL", "juliak", "Henderson Expedition Preparation Leader|Blue Horizon stopovers manager\n2024 Henderson Expedition Preparation Leader",
		"Responsable de la préparation de l’expédition Henderson|Gestionnaire des escales de Blue Horizon\n"+
		"Responsable de la préparation de l’expédition Henderson 2024", null,

		null, "Sciences and Media teams – on the Island", "Équipes scientifique et médiatique – sur l’île",
		"Karin DALEN", "karind", "PhD, Plastic Pollution Scientist", "PhD, Scientifique de la Pollution Plastique", "karin@greystoneconservation.example",
		"Lucas CORBIN", "lucasc", "PhD, Marine Biologist", "PhD, Biologiste marin", "lucas.corbin@mail.example",

		"Noah LIND", "noahl", "Photographer|2024 Henderson Expedition Photographer", "Photographe|Photographe de l’expédition Henderson 2024",
		null,
		"Oscar PELL", "oscarp", "French Media Man", "Reporter de bord", null,
		"Paul de VALMONT", "pauld", "French Movie maker", "Réalisateur français", null,
		"Quinn RAMSEY", "quinnr", "US Film Director", "Réalisateur américain", null,
		"Rafael ALVES", "rafaela", "Accident and Emergency Doctor", "Médecin Urgentiste", null,

		null, "Sailors and recycling team – onboard vessel", "Marins et équipe de recyclage – sur le bateau",
		"Sven LUND", "svenl", "Captain 1 of M/V Blue Horizon|Captain 1 of M/V Blue Horizon\nOnboard and partially ashore",
		"Capitaine 1 du M/V Blue Horizon|Capitaine 1 du M/V Blue Horizon\nÀ bord et partiellement sur à terre", null,
		"Tomas LENK", "tomasl", "Captain 2 of M/V Blue Horizon", "Capitaine 2 du M/V Blue Horizon", null,
		"Ugo BRANDT", "ugob", "Chief Mate|Chief Mate of M/V Blue Horizon", "Second capitaine|Second capitaine du M/V Blue Horizon", null,
		"Victor LOREN", "victorl", "Second Mate|Second Mate of M/V Blue Horizon", "Lieutenant|Lieutenant du M/V Blue Horizon", null,
		"Ivan GARNIER", "ivang", "Chief Mechanical", "Chef mécanicien", null,
		"Walter GRAY", "walterg", "Second Mechanical", "Second mécanicien", null,
		"Xavier LORCA", "xavierl", "Recycling expert|Recycling expert\nOnboard and partially ashore",
		"Expert du recyclage|Expert du recyclage\nÀ bord et partiellement à terre", null,
		"Yann TESSIER", "yannt", "Recycling technician|Recycling technician\nOnboard and partially ashore",
		"Technicien recyclage|Technicien recyclage\nÀ bord et partiellement à terre", null,
		"Zeno MORROW", "zenom", "Sailor", "Marin", null,
		"Adam ASHBY", "adama", "Bosco of M/V Blue Horizon", "Bosco du M/V Blue Horizon", null,
		"Basil PARR", "basilp", "Sailor", "Marin", null,
		"Cyril BOYD", "cyrilb", "Cook", "Cuisinier", null,
		"Dario FENN", "dariof", "Skipper of Tai Koko Sailing Vessel", "Skipper du voilier accompagnateur Tai Koko", null,

				};

		// The table is built in a local and assigned to the final field once complete, at class
		// load, before any initialize call can read it.
		definitions = defs;
	}

}
