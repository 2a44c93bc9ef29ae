/*
 * Holds one version of a license agreement, identified by id, name and language code; its text is
 * loaded from IZS.AGREEMENTS on first request when it was not supplied. createLicenseAgreement
 * inserts a new version with the next id for that language and marks the earlier current versions
 * with the same name and language as replaced by storing the new id in their updated_by_id. main
 * is a command-line entry that reads one text file per language code and calls
 * createLicenseAgreement for each pair.
 */
package com.galvedor.server.agreement;

import com.galvedor.ILog;
import com.galvedor.NotFoundException;
import com.galvedor.Utilities;
import com.galvedor.server.db.DBFunctions;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class LicenseAgreement
{
    /**
     * updatedById 0 means no newer version replaces this one; a positive value is the id of the
     * version that replaced it.
     */
    final long agreementId, createdTime, updatedById;
    final String agreementName, languageCode, description;
    /**
     * Null until getAgreementText loads it, unless it was given to the constructor.
     */
    private String text;

    LicenseAgreement(long agreementId, String agreementName, String languageCode, long createdTime, String description, long updatedById, String text)
    {
        this.agreementId = agreementId;
        this.agreementName = agreementName;
        this.languageCode = languageCode;
        this.createdTime = createdTime;
        this.description = description;
        this.updatedById = updatedById;
        this.text = text;
    }

    public boolean isNotApplicable()
    {
        return this.agreementName.equals(LicenseAgreements.NOT_APPLICABLE);
    }

    /**
     * Synchronized so concurrent callers trigger at most one load.
     */
    public synchronized String getAgreementText()
    {
        if (text == null)
        {
            // Set before the query so a failed load leaves this placeholder. Because text is then
            // no longer null, later calls return the placeholder without retrying.
            text = "Failed loading agreement";
            try {
                DBFunctions.execute((session) ->
                {
                    try (PreparedStatement ps = session.prepareStatement("SELECT text FROM IZS.AGREEMENTS WHERE id=" + agreementId + " AND name=? AND lang_code=?"))
                    {
                        ps.setString(1, agreementName);
                        ps.setString(2, languageCode);
                        try (ResultSet rs = ps.executeQuery())
                        {
                            if (rs.next())
                                this.text = rs.getString(1);
                            else
                                throw new SQLException("Failed locating agreement in database, deleted?");
                        }
                    }
                    session.commit();
                    return null;
                });
            } catch (Throwable e)
            {
                ILog.SEVERE(getClass(), "Failed loading license agreement ID " + agreementId + " named " + agreementName + " in language code " + languageCode, e);
            }
        }
        return text;
    }

    @Override
    public String toString()
    {
        // Shows text=[null] when the text was never loaded; toString does not load it.
        String s = getClass().getName() + "[id=" + agreementId + ",name=+" + agreementName + ",languageCode=+" + languageCode + ",description=+" + description + ",created=+" + (createdTime > 0 ? Utilities.formatDate(createdTime) : "n/a");
        if (updatedById > 0)
            s += ",updatedBy=" + updatedById;
        s += ",text=[" + text + "]]";
        return s;
    }

    /***
     * Note: the language code is made lowercase, with _ adjusted to -
     */
    public static LicenseAgreement createLicenseAgreement(String name, String languageCode, String description, String text) throws SQLException, NotFoundException
    {
        // Example: " EN_us " becomes " EN-us ", then " en-us ", then "en-us".
        String newLanguage = languageCode.replace('_', '-').toLowerCase().trim();
        return DBFunctions.execute((session) ->
        {
            long id;
            // Ids are counted per language, so the same id can exist in different languages. MAX
            // over no rows yields SQL NULL, which getLong reads as 0, so the first id is 1.
            String s = "SELECT MAX(id) FROM IZS.AGREEMENTS WHERE lang_code=?";
            try (PreparedStatement ps = session.prepareStatement(s))
            {
                ps.setString(1, newLanguage);
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                        id = rs.getLong(1) + 1;
                    else
                        id = 1;
                }
            }
            System.out.println("Found next ID = " + id + " for language code = '" + newLanguage + "'");
            long createdTime = System.currentTimeMillis();
            s = "INSERT INTO IZS.AGREEMENTS (id,name,lang_code,created,descr,text) VALUES (" + id + ",?,?," + createdTime + ",?,?)";
            try (PreparedStatement ps = session.prepareStatement(s))
            {
                ps.setString(1, name);
                ps.setString(2, newLanguage);
                ps.setString(3, description);
                // CRLF is replaced before lone CR, so "a\r\nb\rc" becomes "a\nb\nc"; the other
                // order would turn each CRLF into two newlines.
                ps.setString(4, text.replace("\r\n", "\n").replace('\r', '\n'));
                ps.executeUpdate();
            }
            // Marks the older current versions (updated_by_id 0) of this name and language as
            // replaced by the new id. The new row is excluded by its id.
            s = "UPDATE IZS.AGREEMENTS SET updated_by_id=" + id + " WHERE updated_by_id=0 AND id!=" + id + " AND name=? AND lang_code=?";
            int affected = 0;
            try (PreparedStatement ps = session.prepareStatement(s))
            {
                ps.setString(1, name);
                ps.setString(2, newLanguage);
                affected = ps.executeUpdate();
            }
            // A single commit covers the insert and the update.
            session.commit();
            String additionalText = affected == 0 ? "" : (affected == 1 ? (", replacing " + affected + " agreeement: ") : (", replacing " + affected + " agreeements"));
            ILog.INFO(LicenseAgreement.class, "Added license agreement ID " + id + " named " + name + " in language code " + newLanguage + additionalText + ":\n    " + text.replace("\n", "\n    "));
            // The returned object has updatedById 0 and holds the text as passed in, without the
            // line-ending normalization that was stored.
            return new LicenseAgreement(id, name, newLanguage, createdTime, description, 0, text);
        });
    }

    /**
     * Arguments are name, description, then pairs of language code and file name; fewer than four
     * arguments or an odd count prints the usage and exits with status 9.
     */
    public static void main(String[] args)
    {
        if (args.length < 4 || (args.length % 2) > 0)
        {
            System.out.println("LicenseAgreement: syntax: LicenseAgreement 'name' 'descr' 'languageCode' 'fileName' ['languageCode' 'fileName'] ...");
            System.exit(9);
        }
        String name = args[0], descr = args[1];
        for (int a = 2; a < args.length;)
        {
            String langCode = args[a++].toLowerCase().replace('_', '-');
            String fileN = args[a++];
            // Validates the code by round-tripping it through Locale: "en-us" gives "en-US", which
            // matches ignoring case, while an ill-formed code yields a different tag and exits
            // with status 1.
            Locale loc = Locale.forLanguageTag(langCode);
            String s2 = loc.toLanguageTag().replace('_', '-');
            if (!s2.equalsIgnoreCase(langCode))
            {
                System.err.println("Language code '" + langCode + "' is not found, but " + loc.toLanguageTag() + " was found instead");
                System.exit(1);
            }
            System.out.println("LicenseAgreement creation:");
            File textFile = Utilities.getCanonicalFile(new File(fileN));
            // A failure for one pair is printed and the loop goes on to the next pair.
            try
            {
                LicenseAgreement agreement = createLicenseAgreement(name, langCode, descr, Files.readString(textFile.toPath(), Utilities.UTF8));
                System.out.println("\nAdded license agreement:\n" + agreement);
            } catch (Throwable e)
            {
                System.err.println("Failure to add agreement '" + name + "', language code '" + langCode + "', descr='" + descr + "' to file " + textFile.getPath());
                e.printStackTrace(System.err);
            }
        }
    }
}
