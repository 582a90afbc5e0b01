/*
 * Tests the Vorto model access end to end: each test builds an in-memory zip from pairs of entry
 * name and model text, loads it through a freshly opened model access, and checks the returned
 * EObjects and the error messages collected. Before any test, three linked models are written to a
 * temporary folder and served over HTTP by RepositoryServer, and the vorto.repository system
 * property points at that server, so repo.properties entries can fetch models from it. Light uses
 * Lamp, and Lamp uses Color. Each test calls load before reading modelAccess, because load
 * replaces it.
 */
package com.vd.jenerateit.modelaccess.vorto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vd.jenerateit.modelaccess.vorto.repo.VortoRepositoryContent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.vorto.core.api.model.datatype.Entity;
import org.eclipse.vorto.core.api.model.datatype.ObjectPropertyType;
import org.eclipse.vorto.core.api.model.functionblock.FunctionblockModel;
import org.eclipse.vorto.core.api.model.informationmodel.FunctionblockProperty;
import org.jenerateit.modelaccess.MessageProviderModelAccess;
import org.jenerateit.modelaccess.ModelAccessException;
import org.jenerateit.modelaccess.ModelAccessOptions;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Host;
import standin.RepositoryServer;

public class VortoModelAccessTest {

	/**
	 * Model texts whose using lines link them, LAMP to COLOR and LIGHT to both; the tests check
	 * that these references resolve to loaded objects.
	 */
	private static final String COLOR = "namespace com.example.type\nversion 1.0.0\ndisplayname \"Color\"\n"
			+ "entity Color {\n\tmandatory r as int\n}\n";
	private static final String LAMP = "namespace com.example.fb\nversion 1.0.0\ndisplayname \"Lamp\"\ncategory demo\n"
			+ "using com.example.type.Color;1.0.0\nfunctionblock Lamp {\n\tstatus {\n\t\tmandatory color as Color\n\t}\n}\n";
	private static final String LIGHT = "namespace com.example\nversion 1.0.0\ndisplayname \"Light\"\ncategory demo\n"
			+ "using com.example.fb.Lamp;1.0.0\nusing com.example.type.Color;1.0.0\n"
			+ "infomodel Light {\n\tfunctionblocks {\n\t\tlamp as Lamp\n\t}\n}\n";

	/**
	 * As a class rule, the folder exists before startRepository runs and is removed after the last
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder repositoryFolder = new TemporaryFolder();

	/**
	 * Set by every call to load; getErrors afterwards reports only that load.
	 */
	private MessageProviderModelAccess modelAccess;

	@BeforeClass
	public static void startRepository() throws Exception {
		Files.writeString(repositoryFolder.newFile("Color.type").toPath(), COLOR);
		Files.writeString(repositoryFolder.newFile("Lamp.fbmodel").toPath(), LAMP);
		Files.writeString(repositoryFolder.newFile("Light.infomodel").toPath(), LIGHT);
		// Port 0 lets the system choose a free port, which is read back from the server's bound
		// address.
		int port = RepositoryServer.start(0, repositoryFolder.getRoot()).getAddress().getPort();
		System.setProperty("vorto.repository", "http://127.0.0.1:" + port + "/rest");
	}

	/**
	 * Loads a zip of the given entry names and texts through a new model access, as the host does.
	 */
	private List<EObject> load(String... namesAndTexts) throws Exception {
		// A new provider and access per load keep error lists from earlier loads out of the
		// assertions.
		this.modelAccess = Host.openModelAccess(new VortoModelAccessProvider());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the zip stream writes the zip's central directory, which must happen before the
		// bytes are read below.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Arguments are read in pairs; an odd count throws ArrayIndexOutOfBoundsException, and
			// no arguments give an empty zip.
			for (int i = 0; i < namesAndTexts.length; i += 2) {
				zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
				zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		List<EObject> elements = new ArrayList<>();
		for (Object element : this.modelAccess.getElements(new ByteArrayInputStream(bytes.toByteArray()), new ModelAccessOptions())) {
			elements.add((EObject) element);
		}
		return elements;
	}

	private static <T> List<T> ofType(List<EObject> elements, Class<T> type) {
		return elements.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	private static void assertLampUsesColor(List<EObject> elements) {
		assertEquals(1, ofType(elements, Entity.class).size());
		// Exactly one Entity must be loaded, and assertSame requires the property's type to be
		// that very object, not a second copy.
		assertSame(ofType(elements, Entity.class).get(0), ofType(elements, ObjectPropertyType.class).get(0).getType());
	}

	@Test
	public void functionblockReferenceResolvesToDatatypeInEitherEntryOrder() throws Exception {
		assertLampUsesColor(load("Color.type", COLOR, "Lamp.fbmodel", LAMP));
		assertEquals(List.of(), this.modelAccess.getErrors());
		// Same entries reversed, so resolution must not depend on Color being read first.
		assertLampUsesColor(load("Lamp.fbmodel", LAMP, "Color.type", COLOR));
		assertEquals(List.of(), this.modelAccess.getErrors());
	}

	@Test
	public void folderEntriesAreSkipped() throws Exception {
		// A name ending in a slash is a directory entry; the files under it still load.
		assertLampUsesColor(load("models/", "", "models/Color.type", COLOR, "models/Lamp.fbmodel", LAMP));
		assertEquals(List.of(), this.modelAccess.getErrors());
	}

	@Test
	public void syntaxErrorIsReportedWithUriAndLineAndGivesNoElements() throws Exception {
		List<EObject> elements = load("Color.type", COLOR, "Broken.type", "namespace com.example.type\nversion 1.0.0\nentity Broken {\n\tmandatory x as\n}\n");
		assertEquals(1, this.modelAccess.getErrors().size());
		assertTrue(this.modelAccess.getErrors().get(0), this.modelAccess.getErrors().get(0).startsWith("Error in /vorto-in-memory-model/Broken.type in null at line 5: "));
		// Every returned element comes from Color.type, so the broken resource adds nothing.
		assertTrue(elements.stream().allMatch(element -> element.eResource().getURI().toString().endsWith("/Color.type")));
	}

	@Test(expected = ModelAccessException.class)
	public void entryWithoutLanguageFails() throws Exception {
		// A .txt entry has no Vorto language, which fails the whole load with an exception rather
		// than an error message.
		load("readme.txt", "models of a lamp");
	}

	@Test(expected = NullPointerException.class)
	public void nullInputFails() throws Exception {
		// load() opens an access on an empty zip, so the null call runs on an initialized access.
		load();
		this.modelAccess.getElements(null, new ModelAccessOptions());
	}

	@Test
	public void modelNamedInPropertiesIsFetchedWithItsReferencesOnce() throws Exception {
		// The zip holds only properties naming Light; its references Lamp and Color must be
		// fetched too, and the single Entity in assertLampUsesColor shows Color is not fetched
		// twice.
		List<EObject> elements = load("repo.properties", "name=Light\nnamespace=com.example\nversion=1.0.0\n");
		assertEquals(List.of(), this.modelAccess.getErrors());
		assertLampUsesColor(elements);
		assertSame(ofType(elements, FunctionblockModel.class).get(0), ofType(elements, FunctionblockProperty.class).get(0).getType());
		// The prefix also covers the com.example.fb and com.example.type namespaces.
		assertTrue(elements.stream().allMatch(element -> element.eResource().getURI().toString().startsWith("/vorto-repo/com.example")));
	}

	@Test
	public void zipModelReferenceResolvesToRepositoryModel() throws Exception {
		// Suffixed keys (name2 and so on) still name a model, and the zip's Lamp must resolve its
		// using line to that fetched Color.
		List<EObject> elements = load("Lamp.fbmodel", LAMP, "repo.properties", "name2=Color\nnamespace2=com.example.type\nversion2=1.0.0\n");
		assertEquals(List.of(), this.modelAccess.getErrors());
		assertLampUsesColor(elements);
		// The URI is built as namespace/name/version/namespace_name_version.type, with 1.0.0
		// written as 1_0_0 in the file name.
		assertEquals("/vorto-repo/com.example.type/Color/1.0.0/com.example.type_Color_1_0_0.type", ofType(elements, Entity.class).get(0).eResource().getURI().toString());
	}

	@Test(expected = ModelAccessException.class)
	public void modelUnknownToRepositoryFails() throws Exception {
		// The server has no Dimmer and answers 404, so the load throws.
		load("repo.properties", "name=Dimmer\nnamespace=com.example\nversion=1.0.0\n");
	}

	@Test
	public void contentForInfoModelHoldsItsDependenciesAndRereadableStreams() throws Exception {
		// Called statically, with no model access; the expected order is the info model, then
		// Lamp, then Color.
		List<VortoRepositoryContent> contents = VortoRepositoryContent.getContentForInfoModel("Light", "com.example", "1.0.0");
		assertEquals(List.of("Light", "Lamp", "Color"), contents.stream().map(content -> content.getResource().getId().getName()).collect(Collectors.toList()));
		assertArrayEquals(LAMP.getBytes(StandardCharsets.UTF_8), contents.get(1).getStreamedContent().readAllBytes());
		// A second read must give the full text again, so each call to getStreamedContent must
		// yield a stream from the start.
		assertArrayEquals(LAMP.getBytes(StandardCharsets.UTF_8), contents.get(1).getStreamedContent().readAllBytes());
	}
}
