/*
 * Creates the load balancer's database tables when they are missing. `createTables` runs inside a
 * `DBFunctions.execute` callback that supplies a connection. It treats the `LB.APP_INSTALLS` table
 * as the marker for the whole set and, if that table is absent, runs the `createLBTables.sql`
 * script found on the class path beside this class. It returns true only when the script was run
 * and committed.
 */
package com.galvedor.server.loadbalancer.db;

import com.galvedor.ILog;
import com.galvedor.server.db.DBFunctions;
import com.galvedor.server.db.DBUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Utility class containing DB API for Load Balancer tables.
 */
public class DBLoadBalancer {
    /**
     * Only static API
     */
    private DBLoadBalancer() {
    }

    /**
     * Quick-test to see whether the Load Balancer tables were created
     */
    private static boolean isLBTablesCreated(final Connection con) {
        // Only this one table is checked, so a partly created schema that already has
        // `APP_INSTALLS` counts as created.
        return DBUtilities.isTableCreated(con, "LB", "APP_INSTALLS");
    }

    /**
     * Creates LB tables if required
     */
    public static boolean createTables() throws SQLException {
        // Returns false without changing anything when the tables exist; a missing script ends in
        // `SQLException`.
        return DBFunctions.execute(con -> {
            if (isLBTablesCreated(con))
                return false;

            // Resource paths use '/', so `com.galvedor.server.loadbalancer.db.DBLoadBalancer`
            // becomes `com/galvedor/server/loadbalancer/db/` plus the script name.
            String clsName = DBLoadBalancer.class.getName().replace('.', '/');
            String location = clsName.substring(0, clsName.lastIndexOf('/') + 1) + "createLBTables.sql";

            InputStream inp = DBLoadBalancer.class.getClassLoader().getResourceAsStream(location);
            if (inp != null) {
                try {
                    ILog.INFO(DBLoadBalancer.class,
                            "Creating Load Balancer System tables with database schema LB from SQL file " +
                                    location);
                    DBUtilities.createTables(con, inp);
                    // Commits the script's changes on this connection before reporting success.
                    con.commit();
                    return true;
                } finally {
                    try {
                        inp.close();
                    } catch (IOException ignore) {
                        // ignore
                    }
                }
            } else {
                // A script missing from the class path is reported as `SQLException`, so callers
                // handle it like any other database failure.
                throw new SQLException("Failed opening \"" + location + '"');
            }
        });
    }
}
