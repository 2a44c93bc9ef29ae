package com.galvedor.server.db;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import com.galvedor.IFileURLResolver;
import com.galvedor.jdbc.DBServerState;
import com.galvedor.jdbc.DerbyImpl;
import com.galvedor.jdbc.JDBCHelper;

/**
 * The server's database for the tests, set up as the server does past the licence gate: a Derby network server that
 * DerbyImpl starts on a free loopback port with its files in a directory, and the base tables made at the first
 * connection.
 */
public final class TestDatabase {

	private TestDatabase() {
	}

	/**
	 * Starts the database with its files in the folder db of a directory.
	 */
	public static void start(Path dir) throws Exception {
		Files.createDirectories(dir.resolve("db"));
		DBUtilities.setDirectory(dir.resolve("db").toString());
		DBUtilities.setServerHost("localhost");
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			DBUtilities.setServerPort(socket.getLocalPort());
		}
		DBUtilities.setServerAutoStart(true);
		DBUtilities.setAutoCreate(true);
		DBUtilities.getPooledConnection().close();
	}

	/**
	 * Stops the Derby server as the server's shutdown hook does.
	 *
	 * @return the state of the server then
	 */
	public static DBServerState stop() throws IOException {
		return DerbyImpl.stopServer(JDBCHelper.initialize(new IFileURLResolver() { }));
	}
}
