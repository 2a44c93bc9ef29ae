package com.galvedor.server.run.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galvedor.MainRun;
import com.galvedor.IPrintAdapter;
import com.galvedor.comm.TransactionComm;
import com.galvedor.comm.client.IClientInstanceListener;
import com.galvedor.event.RemoteEvent;
import com.galvedor.jetty.JettyClientWebSocketInstance;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClientProps;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.RuntimeBuilderProps;
import com.galvedor.run.common.BuildEnvironment;
import com.galvedor.run.common.CommonJobs;
import com.galvedor.server.StartBehindTheGate;

/**
 * The RuntimeBuilderServer started behind the licence gate in the production flavour. Its remote builder end
 * point takes a build session of the project's Java client whose root holds the build settings as "build": the
 * client is told its place in the queue, the first in line builds, and leaves the queue when its build ends. The
 * upload servlet is registered, and refuses what no build accepts. The build toolchain (Node.js, Cordova, the
 * Android SDK) is not on this machine: the build environment is its installation folder without it, and the main
 * ends where its setup fails.
 */
class RuntimeBuilderServerTest {

	@TempDir
	static Path home;

	private static String userHome;

	private static StartBehindTheGate started;

	@BeforeAll
	static void start() throws Exception {
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		RemoteBuilderEndPointConstructor.buildContext = new BuildEnvironment(home.resolve("iiziBuildInstall").toFile(), false, false,
				CommonJobs::new, IPrintAdapter.DEFAULT);
		started = StartBehindTheGate.start(RuntimeBuilderServer.class, "-config", "server/config.iiziServer");
	}

	@AfterAll
	static void stop() throws Exception {
		started.stop();
		System.setProperty("user.home", userHome);
	}

	/** Connects a build session whose settings are the given ones, recording the places in the queue the server sends */
	private static JettyClientWebSocketInstance connect(RuntimeBuilderProps build, BlockingQueue<Integer> places) throws Exception {
		build.addPropListener(event -> {
			if (event instanceof RemoteEvent remote && remote.isRemoteInduced() && remote.getLocalID() == 1) {
				places.add(remote.getParameters().getInt("i", -1));
			}
		});
		PropFactory factory = new PropFactory(PropFactory.CLIENT);
		factory.loadPropDefinitions();
		JettyClientWebSocketInstance client = new JettyClientWebSocketInstance(factory, "127.0.0.1", started.port, false,
				RemoteBuilderEndPointConstructor.CONTEXT_PATH, false, new IClientInstanceListener() {
					@Override
					public void onCommConnected(TransactionComm comm, ClientProps root) {
						try {
							root.addProp(build);
						} catch (PropException e) {
							places.add(-1);
						}
					}
				});
		client.connect();
		return client;
	}

	/** Connects a build session, waits for its place in the queue, and leaves */
	private static int placeInTheQueue() throws Exception {
		RuntimeBuilderProps build = new RuntimeBuilderProps();
		build.renameProp(Atom.get("build"));
		build.setString("app_id", "com.example.run");
		build.setString("app_name", "ExampleRun");
		build.setBool("build_ios", false);
		BlockingQueue<Integer> places = new LinkedBlockingQueue<>();
		JettyClientWebSocketInstance client = connect(build, places);
		try {
			Integer place = places.poll(30, TimeUnit.SECONDS);
			assertNotNull(place, "No place in the queue");
			return place;
		} finally {
			client.dispose();
		}
	}

	@Test
	void aBuildSessionIsQueuedAndTheUploadServletAnswers() throws Exception {
		assertEquals(0, placeInTheQueue());
		// its build ended (the iiziRun resources of CodeModifier are not here): the next session is first in line too
		assertEquals(0, placeInTheQueue());

		HttpResponse<String> upload = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + started.port + "/%7Cizupload/"))
				.header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofString("--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\nx\r\n--b--\r\n"))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(403, upload.statusCode(), upload.body());
	}

	@Test
	void theMainEndsAtTheBuildEnvironmentBeforeTheGate() throws Exception {
		// as the README runs it, in a child JVM: this JDK is not one the Android build takes, so the build environment fails
		MainRun run = MainRun.run(MainRun.command(List.of("-Duser.home=" + home), RuntimeBuilderServer.class, "-config", "server/config.iiziServer",
				"-app", "icu", "-project", "003_normelin/icu"));
		String out = run.output();
		assertEquals(9, run.exitCode(), out);
		assertTrue(out.contains("Failed starting server: [java.io.IOException: Failed initializing build environment: [Java_NotJDK]"), out);
		assertFalse(out.contains("License System"), out);
	}

	@Test
	void aClientWithoutBuildSettingsIsDisconnected() throws Exception {
		CompletableFuture<Integer> closed = new CompletableFuture<>();
		PropFactory factory = new PropFactory(PropFactory.CLIENT);
		factory.loadPropDefinitions();
		JettyClientWebSocketInstance client = new JettyClientWebSocketInstance(factory, "127.0.0.1", started.port, false,
				RemoteBuilderEndPointConstructor.CONTEXT_PATH, false, new IClientInstanceListener() {
					@Override
					public void onCommClosed(TransactionComm comm, int closeCode, String closeReason) {
						closed.complete(closeCode);
					}
				});
		client.connect();
		try {
			assertEquals(1000, closed.get(30, TimeUnit.SECONDS));
		} finally {
			client.dispose();
		}
	}
}
