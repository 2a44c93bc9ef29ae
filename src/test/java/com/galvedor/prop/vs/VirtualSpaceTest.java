package com.galvedor.prop.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.galvedor.RunMode;
import com.galvedor.api.vs.OnVSAction;
import com.galvedor.api.vs.OnVSCreate;
import com.galvedor.api.vs.VS;
import com.galvedor.api.vs.VSActionEvent;
import com.galvedor.api.vs.VSCreateEvent;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EnvProps;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropFactory;
import com.galvedor.prop.PropMgr;
import com.galvedor.server.app.AppFactory;
import com.galvedor.server.app.IRuntimeReferenceLookup;
import com.galvedor.server.app.VirtualsContainer;

/**
 * A VirtualSpace of an application module names the class of its code ({@code $class}) and the methods handling its
 * events ({@code $OnVSCreate} of the space and its components, {@code $OnVSAction} of an action): the methods are
 * bound when the application is prepared, {@code OnVSCreate} is called when the space is virtualized for an
 * application session, {@code OnVSAction} when the action is invoked, as a UI action component invokes it.
 * <p>
 * The application session is reduced to what its virtualization of a VirtualSpace uses: the session object
 * ({@link IAppSessionGyro}, answering nothing) and its container of virtualized spaces, as
 * {@code AppSessionGyro.virtualizeVirtualSpace} does; no client session, no application factory (no module class
 * loader: the class is found by the loader of the test).
 */
class VirtualSpaceTest {

	/** What the code of the VirtualSpace was called with, in order. */
	static final List<Object[]> calls = new ArrayList<>();

	/** The code of the VirtualSpace, as an application module writes it. */
	@VS(ref = "demo:/vs/main")
	public static class MainVS {

		@OnVSCreate
		public void created(VSCreateEvent event) {
			calls.add(new Object[] { "create", event, this });
		}

		@OnVSCreate(name = "fullName")
		public void fieldCreated(VSCreateEvent event) {
			calls.add(new Object[] { "create", event, this });
		}

		@OnVSAction(name = "submit")
		public void submitted(VSActionEvent event) {
			calls.add(new Object[] { "action", event, this });
		}
	}

	private static final String CLASS = MainVS.class.getName();

	private static final String APP = """
			<AppPropCnr name="app">
				<ModuleProjectPropCnr name="demo">
					<PropCnr name="vs">
						<VirtualSpace name="main">
							<ClassReference name="$class" value="%s"/>
							<MethodReference name="$OnVSCreate" value="created"/>
							<VSField name="fullName"><MethodReference name="$OnVSCreate" value="fieldCreated"/></VSField>
							<VSAction name="submit"><MethodReference name="$OnVSAction" value="%s"/></VSAction>
							<VSGroup name="grp">
								<VSAction name="save"><MethodReference name="$OnVSAction" value="submitted"/></VSAction>
							</VSGroup>
						</VirtualSpace>
					</PropCnr>
				</ModuleProjectPropCnr>
			</AppPropCnr>
			""";

	private static PropFactory factory;
	private PropMgr mgr;
	private IAppSessionGyro session;
	private VirtualsContainer<VirtualSpace> virtualSpaces;

	@BeforeAll
	static void loadDefinitions() throws IOException {
		synchronized (RunMode.class) {
			if (RunMode.getCurrent() == null) {
				RunMode.setRunMode(RunMode.SERVER);
			}
		}
		factory = new PropFactory(PropFactory.SERVER);
		factory.loadPropDefinitions();
	}

	@BeforeEach
	void createSession() {
		calls.clear();
		mgr = factory.createPropertyManager(1, null);
		newSession();
	}

	/** A new application session with its container of virtualized spaces. */
	private void newSession() {
		session = (IAppSessionGyro)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAppSessionGyro.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "equals" -> proxy == args[0];
				case "hashCode" -> System.identityHashCode(proxy);
				case "toString" -> "test session";
				default -> method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		IRuntimeReferenceLookup lookup = new IRuntimeReferenceLookup() {
			@Override
			public AppFactory getAppFactory() {
				return null;
			}

			@Override
			public EnvProps getEnvironment() {
				return null;
			}

			@Override
			public PropCnr getRootFromName(GProp<?> base, String rootName) {
				return null;
			}

			@Override
			public GProp<?> getRuntimePropFromReference(String reference, boolean fallback) {
				return null;
			}
		};
		virtualSpaces = new VirtualsContainer<>("vs", Atom.VIRTUALSPACE, VirtualSpace.class, mgr, null, lookup, true);
	}

	/** Loads the application module and prepares it as AppFactory.prepare does; returns the failures. */
	private List<Throwable> loadApp(String submitMethod, List<VirtualSpace> space) throws IOException, PropException {
		String xml = APP.formatted(CLASS, submitMethod);
		PropCnr app = factory.loadPropTree(mgr, "demo.iiziApp", new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), true);
		app.resolveReferences(false);
		List<Throwable> errors = app.prepare(null);
		space.add((VirtualSpace)app.getPropFromPath("demo/vs/main"));
		return errors;
	}

	/** Virtualizes the space for the session as AppSessionGyro.virtualizeVirtualSpace does. */
	private VirtualSpace virtualize(VirtualSpace original) {
		VirtualSpace virtualized = original.virtualize(session);
		virtualSpaces.addVirtualInstance(session, null, virtualized, virtualized, original);
		return virtualized;
	}

	@Test
	void theClassOfTheSpaceIsCalledOnCreationAndOnAction() throws Exception {
		List<VirtualSpace> loaded = new ArrayList<>();
		assertEquals(List.of(), loadApp("submitted", loaded));
		VirtualSpace original = loaded.get(0);
		assertEquals("demo:/vs/main", original.getReferencePropName());
		assertTrue(calls.isEmpty(), "nothing is called before the space is virtualized");

		VirtualSpace vs = virtualize(original);
		assertNotSame(original, vs);
		assertSame(session, vs.getAppSessionGyro());
		assertEquals(2, calls.size(), "OnVSCreate of the space then of its field");
		VSCreateEvent spaceCreated = assertInstanceOf(VSCreateEvent.class, calls.get(0)[1]);
		assertSame(vs, spaceCreated.getSource());
		assertSame(session, spaceCreated.getAppSessionGyro());
		VSCreateEvent fieldCreated = assertInstanceOf(VSCreateEvent.class, calls.get(1)[1]);
		assertSame(vs.getProp("fullName"), fieldCreated.getSource());
		Object code = calls.get(0)[2];
		assertInstanceOf(MainVS.class, code);
		assertSame(code, calls.get(1)[2], "one instance of the class per virtualized space");

		calls.clear();
		VSAction submit = vs.getProp("submit", VSAction.class);
		GProp<?> trigger = vs.getProp("fullName");
		VSActionTXProcess process = submit.invoke(null, trigger, null, null);
		assertEquals(VSActionTXProcess.State.COMPLETED, process.getState());
		assertNull(process.getProblem());
		assertEquals(1, calls.size());
		assertEquals("action", calls.get(0)[0]);
		VSActionEvent action = assertInstanceOf(VSActionEvent.class, calls.get(0)[1]);
		assertSame(submit, action.getSource());
		assertSame(trigger, action.getTrigger());
		assertSame(code, calls.get(0)[2]);

		// A second session gets its own space and its own instance of the class
		newSession();
		calls.clear();
		virtualize(original);
		assertEquals(2, calls.size());
		assertNotSame(code, calls.get(0)[2]);
	}

	@Test
	void aHandlerTheClassDoesNotHaveIsReportedWhenTheAppIsPrepared() throws Exception {
		List<VirtualSpace> loaded = new ArrayList<>();
		List<Throwable> errors = loadApp("noSuchMethod", loaded);
		assertEquals(1, errors.size(), errors.toString());
		assertTrue(errors.get(0).getMessage().startsWith("Method 'noSuchMethod(VSActionEvent)' is not found in class '" + CLASS + "'"),
				errors.get(0).getMessage());

		// The action runs and calls nothing
		VirtualSpace vs = virtualize(loaded.get(0));
		calls.clear();
		VSActionTXProcess process = vs.getProp("submit", VSAction.class).invoke(null, null, null, null);
		assertEquals(VSActionTXProcess.State.COMPLETED, process.getState());
		assertTrue(calls.isEmpty());
	}

	@Test
	void anActionInADisabledGroupIsNotRun() throws Exception {
		List<VirtualSpace> loaded = new ArrayList<>();
		assertEquals(List.of(), loadApp("submitted", loaded));
		VirtualSpace vs = virtualize(loaded.get(0));
		PropCnr group = vs.getProp("grp", VSGroup.class);
		VSAction save = (VSAction)group.getProp("save");
		group.setBool(Atom.ENABLED, false);
		calls.clear();

		VSActionTXProcess process = save.invoke(null, null, null, null);
		assertEquals(VSActionTXProcess.State.FAILED, process.getState());
		assertEquals("Action demo:/vs/main/grp/save is disabled", process.getProblem().getMessage());
		assertTrue(calls.isEmpty(), "the method of a disabled action is not called");

		group.setBool(Atom.ENABLED, true);
		assertEquals(VSActionTXProcess.State.COMPLETED, save.invoke(null, null, null, null).getState());
		assertEquals(1, calls.size());
		assertSame(save, ((VSActionEvent)calls.get(0)[1]).getSource());
	}
}
