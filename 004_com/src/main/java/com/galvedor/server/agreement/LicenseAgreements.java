/*
 * Defines string constants for agreement names, including the "n/a" marker used by
 * LicenseAgreement.isNotApplicable, and lists agreement versions stored in IZS.AGREEMENTS.
 */
package com.galvedor.server.agreement;

import com.galvedor.NotFoundException;
import com.galvedor.server.db.DBFunctions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class LicenseAgreements
{
    public static final String NOT_APPLICABLE = "n/a";
    public static final String IIZI_GO = "go", IIZI_RUN = "run", IIZI_SERVER = "srv";

    /**
     * With a name, returns that name's rows including their text; without one, returns every row
     * with the text left null, to be loaded later by getAgreementText. omitNotUpdated keeps only
     * rows with updated_by_id > 0, which are versions already replaced. Rows are ordered by id,
     * then name, then language code.
     */
    public static ArrayList<LicenseAgreement> getLicenseAgreementIDs(String name, boolean omitNotUpdated) throws SQLException, NotFoundException
    {
        return DBFunctions.execute((session) ->
        {
            ArrayList<LicenseAgreement> result = new ArrayList<>();
            String s = "SELECT id,lang_code,name,created,descr,updated_by_id";
            if (name != null)
                s += ",text";
            s += " FROM IZS.AGREEMENTS";
            if (name != null)
            {
                s += " WHERE name=?";
                if (omitNotUpdated)
                    s += " AND updated_by_id>0";
            }
            else if (omitNotUpdated)
                s += " WHERE updated_by_id>0";
            s += " ORDER BY id,name,lang_code ASC";
            try (PreparedStatement ps = session.prepareStatement(s))
            {
                if (name != null)
                    ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        long id = rs.getLong(1);
                        String lang = rs.getString(2);
                        String name2 = rs.getString(3);
                        long utime = rs.getLong(4);
                        String descr = rs.getString(5);
                        long updatedBy = rs.getLong(6);
                        // Column 7 is selected only when a name was given.
                        String text = name != null ? rs.getString(7) : null;
                        result.add(new LicenseAgreement(id, name2, lang, utime, descr, updatedBy, text));
                    }
                }
            }
            session.commit();
            return result;
        });
    }
}
