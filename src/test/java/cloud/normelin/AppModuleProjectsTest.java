package cloud.normelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.BaseModules;
import com.galvedor.ILoggerRedirector;
import com.galvedor.LogEntry;
import com.galvedor.Loggers;
import com.galvedor.RunMode;
import com.galvedor.api.ui.UI;
import com.galvedor.api.vs.VS;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IClassReferenceOwner;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropErrorItemOrigin;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.image.IImageTarget;
import com.galvedor.server.JettyRunConfiguration;
import com.galvedor.server.app.AppDefinition;
import com.galvedor.server.app.AppFactory;

/**
 * The apps' module projects (every screen and action of both apps): each loads as the server loads it
 * ({@code -app ID -project DIR}: AppDefinition, ModuleProject, AppFactory.prepare) on a server made from the example
 * configuration, with no errored property and no class or method error; and each {@code @VS} and {@code @UI} class of
 * the app names a definition that refers back to it, in which every {@code @On...} handler of the class is bound on the
 * component its name designates.
 */
class AppModuleProjectsTest {

	private static JettyRunConfiguration server;

	private static final LinkedBlockingQueue<String> log = new LinkedBlockingQueue<>();

	@BeforeAll
	static void createServer() throws Exception {
		RunMode.setRunMode(RunMode.SERVER_DEVELOPMENT);
		Loggers.setRedirector(new ILoggerRedirector() {
			@Override
			public void onEventLogged(LogEntry entry) {
				log.add(entry.getMessage());
			}

			@Override
			public void disposeAndFlush() {
			}
		});
		server = new JettyRunConfiguration(new File("server/config.iiziServer"), null, null, false, new AppDefinition[0], Map.of());
	}

	@AfterAll
	static void disposeServer() {
		server.dispose();
	}

	/** Loads an app as the server does and returns it once its loading is logged without errors. */
	private static AppFactory load(String appID, String projectDir) throws Exception {
		AppDefinition definition = new AppDefinition(appID, null, null, false);
		definition.addModuleDirectory(new File(projectDir).getCanonicalFile());
		definition.loadApplication(server);
		String loaded = "iiziApp '" + appID + "' loaded";
		for (String message; (message = log.poll(10, TimeUnit.SECONDS)) != null; ) {
			if (message.startsWith(loaded)) {
				assertEquals(loaded, message.substring(0, message.indexOf(" @")), message);
				assertTrue(message.matches("[^\\n]* @\\d+ms"), message);
				AppFactory factory = server.getApplication(appID);
				List<PropErrorItemOrigin> errors = new ArrayList<>();
				factory.getAppRoot().getErroredPropItems(errors, true);
				assertEquals(List.of(), errors.stream().map(e -> e.reference + ": " + e.errorItem.getMessage()).toList());
				return factory;
			}
		}
		throw new AssertionError("The loading of " + appID + " was not logged");
	}

	/** The classes of the app's package, from the compiled classes. */
	private static List<Class<?>> classes(String packageName) throws IOException, ClassNotFoundException {
		Path root = Path.of("target/classes");
		List<Class<?>> classes = new ArrayList<>();
		try (Stream<Path> files = Files.walk(root.resolve(packageName.replace('.', '/')))) {
			for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
				String name = root.relativize(file).toString().replace(File.separatorChar, '.');
				classes.add(Class.forName(name.substring(0, name.length() - 6), false, AppModuleProjectsTest.class.getClassLoader()));
			}
		}
		return classes;
	}

	/** The @On... annotations of a method, with those of the repeated ones' containers. */
	private static List<Annotation> handlerAnnotations(Method method) throws ReflectiveOperationException {
		List<Annotation> handlers = new ArrayList<>();
		for (Annotation annotation : method.getAnnotations()) {
			Class<? extends Annotation> type = annotation.annotationType();
			if (!type.getSimpleName().startsWith("On")) {
				continue;
			}
			Method value = null;
			try {
				value = type.getMethod("value");
			} catch (NoSuchMethodException e) {
				handlers.add(annotation);
			}
			if (value != null) {
				handlers.addAll(List.of((Annotation[]) value.invoke(annotation)));
			}
		}
		return handlers;
	}

	/** Checks that each @VS/@UI class of the package is the class of its definition and has its handlers bound. */
	private static int checkBindings(AppFactory factory, String packageName) throws Exception {
		int bound = 0;
		for (Class<?> cls : classes(packageName)) {
			String ref = cls.isAnnotationPresent(VS.class) ? cls.getAnnotation(VS.class).ref()
					: cls.isAnnotationPresent(UI.class) ? cls.getAnnotation(UI.class).ref() : null;
			if (ref == null) {
				continue;
			}
			GProp<?> definition = factory.getAppRoot().getModulePropFromReference(factory.getAppRoot(), ref);
			assertNotNull(definition, ref);
			ClassReference classReference = assertInstanceOf(IClassReferenceOwner.class, definition, ref).getClassReference();
			assertNotNull(classReference, ref);
			assertEquals(cls.getName(), classReference.getClassName(), ref);
			for (Class<?> c = cls; c.getName().startsWith(packageName); c = c.getSuperclass()) {
				for (Method method : c.getDeclaredMethods()) {
					for (Annotation handler : handlerAnnotations(method)) {
						String name = (String) handler.annotationType().getMethod("name").invoke(handler);
						String where = ref + " " + handler.annotationType().getSimpleName() + " \"" + name + "\"";
						GProp<?> component = name.isEmpty() ? definition : definition.getPropFromPath(name);
						assertInstanceOf(PropCnr.class, component, where);
						MethodReference methodReference = ((PropCnr) component).getProp(Atom.get("$" + handler.annotationType().getSimpleName()), MethodReference.class);
						assertNotNull(methodReference, where);
						assertEquals(method.getName(), methodReference.getMethodName(), where);
						List<Throwable> errors = new ArrayList<>();
						assertEquals(method, methodReference.lookupMethod(classReference, errors, method.getParameterTypes()[0]), where + " " + errors);
						bound++;
					}
				}
			}
		}
		return bound;
	}

	@Test
	void icuLoadsWithEveryHandlerBound() throws Exception {
		AppFactory icu = load("icu", "003_normelin/icu");
		assertTrue(checkBindings(icu, "cloud.normelin.icu") > 0);

		// The images MainVS and DBOps look up from the assets container, and the French texts of the language switch
		PropCnr assets = icu.getModuleProjects()[0].getProp(BaseModules.ASSETS.getModuleDirectory(), PropCnr.class);
		assertNotNull(IImageTarget.lookUp(assets, "icu:/image/icon/fr").getClientImageData());
		TextTable english = (TextTable) icu.getAppRoot().getModulePropFromReference(icu.getAppRoot(), "icu:/text/texts-en");
		TextTable french = english.getDerivedTextTableRecursive("fr-FR");
		assertEquals("Oui", french.getProp("icu.Yes", KStringProp.class).getPropValue().getRawPLAINString());
	}

	@Test
	void bigaceLoadsWithEveryHandlerBound() throws Exception {
		AppFactory bigace = load("BIGACE", "003_normelin/BIGACE");
		assertTrue(checkBindings(bigace, "cloud.normelin.bigace") > 0);
	}
}
