package com.galvedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.RunMode;
import com.galvedor.prop.IWebServerPortConfig;
import com.galvedor.prop.PropException;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.prop.ServerConfigEnvProps;
import com.galvedor.server.prop.ServerSettings;

/**
 * The server created from its configuration file ({@code config.iiziServer}) as {@link JettyRunConfiguration#main}
 * creates it, before it is started: the settings it reports are those of the file (web server ports, server
 * configuration environments, database parameters). Nothing is bound and the server is not started.
 */
class ServerShellTest {

	private static final String CONFIG = """
			<ServerSettings name="config">
				<StringProp name="root" value="/srv/iizi/root"/>
				<StringProp name="externalHostName" value="iizi.example.com"/>
				<StringProp name="defaultEnv" value="production"/>
				<StringProp name="$dbDirectory" value="database"/>
				<StringProp name="$dbHost" value="127.0.0.1"/>
				<IntProp name="$dbPort" value="1530"/>
				<BoolProp name="$dbAutoStart" value="false"/>
				<LongProp name="heartBeatTimeout" value="15000"/>
				<WebServerPortConfig name="http">
					<IntProp name="port" value="8080"/>
					<StringProp name="bindAddress" value="127.0.0.1"/>
				</WebServerPortConfig>
				<WebServerPortConfig name="legacy">
					<IntProp name="port.start" value="9090"/>
					<IntProp name="port.end" value="9099"/>
				</WebServerPortConfig>
				<ServerConfigEnvProps name="production">
					<BoolProp name="requireTLS" value="true"/>
					<StringProp name="allowedDomains" value="Example.COM"/>
					<LongProp name="appTimeout" value="600000"/>
				</ServerConfigEnvProps>
				<ServerConfigEnvProps name="test"/>
			</ServerSettings>
			""";

	@TempDir
	Path dir;

	private ServerShell server;

	@BeforeAll
	static void runAsServer() {
		synchronized (RunMode.class) {
			if (RunMode.getCurrent() == null) {
				RunMode.setRunMode(RunMode.SERVER);
			}
		}
	}

	@AfterEach
	void dispose() {
		if (server != null) {
			server.dispose();
		}
	}

	private File config(String xml) throws IOException {
		return Files.writeString(dir.resolve("config.iiziServer"), xml).toFile();
	}

	/** Creates the server as JettyRunConfiguration.main does, with no application. */
	private static JettyRunConfiguration create(File config) throws IOException, PropException {
		return new JettyRunConfiguration(config, null, null, true, new AppDefinition[0], Map.of());
	}

	@Test
	void theServerReportsTheSettingsOfItsConfigFile() throws Exception {
		server = create(config(CONFIG));
		assertSame(server, ServerShell.getInstance());
		assertEquals(IServer.State.NOT_STARTED, server.getState());
		assertEquals(dir.toRealPath().toFile(), server.getCurrentDirectory());

		ServerSettings settings = server.getServerSettings();
		assertSame(settings, server.getServerProperties().getServerSettings());
		assertEquals("/srv/iizi/root", settings.getRootDirectory());
		assertEquals("iizi.example.com", settings.getExternalHostName());
		assertEquals(15000L, settings.getHeartBeatTimeout());
		// The database parameters, as main reads them
		assertEquals("database", settings.getPropValue("$dbDirectory", String.class));
		assertEquals("127.0.0.1", settings.getPropValue("$dbHost", String.class));
		assertEquals(1530, settings.getPropValue("$dbPort", Integer.class));
		assertEquals(Boolean.FALSE, settings.getPropValue("$dbAutoStart", Boolean.class));
		assertNull(settings.getPropValue("$dbAutoCreate", Boolean.class));

		// The web server ports; the legacy port range gives its start port
		IWebServerPortConfig[] ports = settings.getPortConfigurations();
		assertEquals(2, ports.length);
		assertEquals("Port 8080, HTTP, bind 127.0.0.1", ports[0].getPortDescription());
		assertEquals(9090, ports[1].getPort());
		assertEquals("Port 9090, HTTP", ports[1].getPortDescription());

		// The server configuration environments
		assertEquals("production", settings.getDefaultServerConfigurationEnvironmentName());
		ServerConfigEnvProps[] environments = settings.getServerConfigEnvironments();
		assertEquals(2, environments.length);
		ServerConfigEnvProps production = settings.getServerConfigEnvironment("production");
		assertSame(environments[0], production);
		assertEquals(600000L, production.getAppTimeout());
		assertTrue(production.isDomainAccessAllowed("example.com", true));
		assertFalse(production.isDomainAccessAllowed("example.com", false), "TLS is required");
		assertFalse(production.isDomainAccessAllowed("other.org", true));
		ServerConfigEnvProps test = settings.getServerConfigEnvironment("test");
		assertEquals(3600000L, test.getAppTimeout());
		assertTrue(test.isDomainAccessAllowed("other.org", false));

		// Not started: the web server root of the run configuration is only set when it starts
		assertNull(server.getRootDirectory());
		assertTrue(server.dispose());
		assertEquals(IServer.State.STOPPED, server.getState());
	}

	@Test
	void aFileThatIsNotServerSettingsIsRefusedAndLeavesNoServer() throws Exception {
		File notSettings = config("<PropCnr name=\"config\"><StringProp name=\"root\" value=\"/srv\"/></PropCnr>");
		PropException refused = assertThrows(PropException.class, () -> create(notSettings));
		assertTrue(refused.getMessage().startsWith("File '" + notSettings.getCanonicalPath() + "' is not a Server Settings property file"),
				refused.getMessage());

		// The server that failed is not the server: the corrected configuration creates one
		assertNull(ServerShell.getInstance());
		server = create(config(CONFIG));
		assertSame(server, ServerShell.getInstance());
		assertEquals(8080, server.getServerSettings().getPortConfigurations()[0].getPort());
	}
}
