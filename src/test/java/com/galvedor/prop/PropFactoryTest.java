package com.galvedor.prop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.galvedor.RunMode;
import com.galvedor.XMLUtilities;
import com.galvedor.server.prop.ServerSettings;

/**
 * A property tree file (server configuration, module files) read by the server's {@link PropFactory} from its XML
 * and written back: the element tags are the names of the property definitions of {@code base-properties.xml}.
 */
class PropFactoryTest {

	private static final String SETTINGS = """
			<ServerSettings name="settings">
				<StringProp name="root" value="/srv/web &amp; files"/>
				<IntProp name="$dbPort" value="1527"/>
				<BoolProp name="$dbAutoStart" value="true"/>
				<LongProp name="dormantTimeout" value="12345678901"/>
				<StringArrayProp name="domains"><item value="a.example"/><item value="b.example"/></StringArrayProp>
				<PropCnr name="sub">
					<StringProp name="descr" value="A sub container" readOnly="true"/>
				</PropCnr>
				<editorProps name="designer"><StringProp name="note" value="for the Designer only"/></editorProps>
			</ServerSettings>
			""";

	private static PropFactory factory;
	private static PropMgr mgr;

	@BeforeAll
	static void loadDefinitions() throws IOException {
		synchronized (RunMode.class) {
			if (RunMode.getCurrent() == null) {
				RunMode.setRunMode(RunMode.SERVER);
			}
		}
		assertTrue(RunMode.isAnyServerRunMode(), "the tests run as the server");
		factory = new PropFactory(PropFactory.SERVER);
		factory.loadPropDefinitions();
		mgr = factory.createPropertyManager(1, null);
	}

	private static PropCnr load(String xml) throws IOException, PropException {
		return factory.loadPropTree(mgr, "test.xml", new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), false);
	}

	private static String save(PropCnr root) throws Exception {
		return XMLUtilities.getXMLDocument(factory.createDocument(root));
	}

	@Test
	void aTreeIsLoadedWithItsValuesAndSavedBackUnchanged() throws Exception {
		PropCnr root = load(SETTINGS);

		// Each tag gives the class of its definition, each value its type
		ServerSettings settings = assertInstanceOf(ServerSettings.class, root);
		assertEquals("settings", settings.getPropName());
		assertEquals("/srv/web & files", settings.getRootDirectory());
		assertEquals(1527, settings.getPropValue("$dbPort", Integer.class));
		assertEquals(Boolean.TRUE, settings.getPropValue("$dbAutoStart", Boolean.class));
		assertEquals(12345678901L, settings.getDormantTimeout());
		assertArrayEquals(new String[] { "a.example", "b.example" }, ((StringArrayProp)settings.getProp("domains")).getPropValue());
		GProp<?> descr = settings.getPropFromPath("sub/descr");
		assertEquals("A sub container", descr.getPropValue());
		assertTrue(descr.isPropReadOnly());
		// The properties of the Designer are not kept by the server
		assertNull(settings.getProp("designer"));

		String xml = save(root);
		PropCnr again = load(xml);
		assertEquals(xml, save(again));
		assertNull(again.equalsProp(root, 0), "the reloaded tree differs");
		assertTrue(xml.contains("<LongProp name=\"dormantTimeout\" value=\"12345678901\"/>"), xml);
		assertFalse(xml.contains("designer"), xml);
	}

	@Test
	void anInvalidElementStopsTheLoadAndNamesTheFileAndTheProblem() {
		// A value its type cannot read: the configuration is refused, not loaded with a default value
		IOException badValue = assertThrows(IOException.class,
				() -> load("<PropCnr name=\"settings\"><IntProp name=\"$dbPort\" value=\"15x27\"/></PropCnr>"));
		assertTrue(badValue.getMessage().startsWith("Failed loading file 'test.xml': Failed creating a property of class IntProp"),
				badValue.getMessage());
		PropException invalid = assertInstanceOf(PropException.class, badValue.getCause().getCause());
		assertTrue(invalid.getMessage().startsWith("Invalid value in XML element: 15x27"), invalid.getMessage());
		assertInstanceOf(NumberFormatException.class, invalid.getCause());

		// A tag that names no property definition (e.g. of a plug-in that is not registered)
		IOException unknown = assertThrows(IOException.class,
				() -> load("<PropCnr name=\"settings\"><PropCnr name=\"sub\"><NoSuchProp name=\"x\"/></PropCnr></PropCnr>"));
		assertTrue(unknown.getMessage().startsWith("Failed loading file 'test.xml': Undefined property class: NoSuchProp"),
				unknown.getMessage());
		assertInstanceOf(PropException.class, unknown.getCause());
	}
}
