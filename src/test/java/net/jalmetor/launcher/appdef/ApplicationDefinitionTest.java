/*
 * Checks an application definition's XML round trip, and a resource's size and MD5 checks and its
 * download retry. The resources come from resource(), with size 3 and the MD5 expected for the
 * bytes abc, installed under the temporary folder.
 */
package net.jalmetor.launcher.appdef;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.jalmetor.launcher.util.UrlX;

class ApplicationDefinitionTest
{
	/**
	 * Expected to match a three-byte file holding abc, as resourceChecksSizeAndMd5 shows.
	 */
	static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";

	@TempDir Path tmp;

	@Test
	void xmlRoundTrip()
	{
		ApplicationDefinition appdef = new ApplicationDefinition("<app><name>hello</name><environment>prod</environment></app>");
		Resource resource = new Resource(appdef);
		resource.setName("a.jar");
		resource.setSize(3);
		resource.setMd5(MD5_ABC);
		appdef.setResources(List.of(resource));
		appdef.setUuid(UUID.randomUUID());
		appdef.setMaxMemory("256m");
		appdef.setGenerated("today");
		String xml = appdef.toXml();

		ApplicationDefinition read = new ApplicationDefinition(xml);
		// Writing the parsed definition again must give identical text, so no field is lost or
		// reordered.
		assertEquals(xml, read.toXml());
		assertEquals(appdef.getUuid(), read.getUuid());
		assertEquals("256m", read.getMaxMemory());
		assertEquals(MD5_ABC, read.getResources().get(0).getMd5AsString());
		assertEquals("prod", read.getEnvironment());
	}

	@Test
	void resourceChecksSizeAndMd5() throws Exception
	{
		Resource resource = resource("a.txt");
		// A missing file fails, four bytes fail on size, and abd fails on MD5 despite the right
		// size; only abc passes.
		assertFalse(resource.hasMatchingFileSizesAndChecksums());
		Files.writeString(tmp.resolve("a.txt"), "abcd");
		assertFalse(resource.hasMatchingFileSizesAndChecksums());
		Files.writeString(tmp.resolve("a.txt"), "abd");
		assertFalse(resource.hasMatchingFileSizesAndChecksums());
		Files.writeString(tmp.resolve("a.txt"), "abc");
		assertTrue(resource("a.txt").hasMatchingFileSizesAndChecksums());
	}

	@Test
	void downloadRetryChecksTheFileItWrote() throws Exception
	{
		Path server = Files.createDirectories(tmp.resolve("server"));
		Files.writeString(server.resolve("b.txt"), "abd");
		Resource resource = resource("b.txt");
		// _application is reached directly from the same package; the base URL is the server
		// folder, so b.txt is fetched from there.
		resource._application.setAppInstallBaseUrl(new UrlX(server.toUri().toString()));
		// the first try reads the broken file, the server holds the right one for the next
		resource.download(bytes -> {
			try
			{
				Files.writeString(server.resolve("b.txt"), "abc");
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// abc in the install folder shows download checked the file it wrote and fetched again
		// after the mismatch.
		assertEquals("abc", Files.readString(tmp.resolve("b.txt")));
	}

	Resource resource(String name)
	{
		// The no-argument definition gets only an install folder, which is where the checks look
		// for the file.
		ApplicationDefinition appdef = new ApplicationDefinition();
		appdef.setAppInstallDir(tmp.toFile());
		Resource resource = new Resource(appdef);
		resource.setName(name);
		resource.setSize(3);
		resource.setMd5(MD5_ABC);
		return resource;
	}
}
