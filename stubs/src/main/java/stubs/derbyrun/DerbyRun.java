/*
 * A stand-in for the launcher of Apache Derby's derbyrun.jar, which Maven Central does not serve (only the
 * jars it starts are there). It is not Derby's code: it is written from what com.galvedor.jdbc.DerbyImpl runs,
 * "java -jar derbyrun.jar server start|shutdown -p PORT", and hands the "server" command to Derby's own
 * network server control. The build jars it as jdbc-drivers/derby/derbyrun.jar, whose manifest class path
 * names the Derby jars beside it.
 */
package stubs.derbyrun;

import java.util.Arrays;

public final class DerbyRun {

	private DerbyRun() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0 || !args[0].equals("server")) {
			System.err.println("Usage: java -jar derbyrun.jar server <NetworkServerControl command and options>");
			System.exit(1);
		}
		Class.forName("org.apache.derby.drda.NetworkServerControl").getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
