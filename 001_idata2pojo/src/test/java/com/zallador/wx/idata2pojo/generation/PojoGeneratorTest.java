/*
 * Generates Java sources for document types and service signatures through PojoGenerator and then
 * checks the text of the files it returns. generator() creates the output folder and builds a
 * generator with the base package gen.test, and source() finds a returned file by the end of its
 * path. Named document types get a package taken from their namespace name, such as test/docs,
 * while unnamed nested records and signatures go under gen.test.inner.
 */
package com.zallador.wx.idata2pojo.generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallador.wx.idata2pojo.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Generates from the node.ndf files under src/test/resources/packages/Test, the stand-in server's
 * home in these tests.
 */
public class PojoGeneratorTest {

    private PojoGenerator generator() throws Exception {
        // Makes sure src/gen/java exists before any generation; if the folder is already there,
        // mkdirs returns false and changes nothing.
        new File("src/gen/java").mkdirs();
        return new PojoGenerator("gen.test", new IntegrationServerFacade("localhost", 5555, "Administrator", "manage"), new JavaCodeGenerationFacade());
    }

    private static String source(List<File> files, String path) throws Exception {
        for (File file : files) {
            // Separators are turned into forward slashes so that one suffix matches paths with
            // either separator.
            if (file.getPath().replace('\\', '/').endsWith(path)) {
                return new String(Files.readAllBytes(file.toPath()), "UTF-8");
            }
        }
        // The message includes the list of returned files, so a failure shows which paths were
        // produced instead.
        throw new AssertionError(path + " not generated: " + files);
    }

    @Test
    public void generatesOneClassPerRecordOfDocumentType() throws Exception {
        List<File> files = generator().generate("test.docs:Person");

        String person = source(files, "test/docs/Person.java");
        assertTrue(person.contains("private String name;"));
        assertTrue(person.contains("private String first__DASH__name;"));
        assertTrue(person.contains("public String getFirst__DASH__name()"));
        assertTrue(person.contains("private String[][] matrix;"));
        assertTrue(person.contains("private Integer age;"));
        assertTrue(person.contains("private byte[] photo;"));
        assertTrue(person.contains("private Object anything;"));
        // An unnamed record list is declared with a fully qualified type under gen.test.inner,
        // named after its owning type and its field.
        assertTrue(person.contains("gen.test.inner.Person.children[] children;"));
        assertTrue(person.contains("Address home;"));
        assertTrue(person.contains("Address work;"));
        // a type that references itself is generated once
        assertTrue(person.contains("Person partner;"));
        assertTrue(source(files, "gen/test/inner/Person/children.java").contains("private String childName;"));
        // both references share the one generated Address class
        assertTrue(source(files, "test/docs/Address.java").contains("private String city;"));
        // Three files in total: Person, Address and the children record, so neither the second
        // Address field nor the self-reference to Person adds a file.
        assertEquals(3, files.size());
    }

    @Test
    public void generatesInputAndOutputClassesOfService() throws Exception {
        List<File> files = generator().generateForService("test.docs:lookupPerson");

        // Service signatures become classes named after the service with Input and Output
        // suffixes, in inner folders ending _in and _out.
        assertTrue(source(files, "gen/test/inner/lookupPerson_in/lookupPersonInput.java").contains("private String id;"));
        assertTrue(source(files, "gen/test/inner/lookupPerson_out/lookupPersonOutput.java").contains("Person person;"));
        // records of the same name nested in both signatures stay apart
        assertTrue(source(files, "gen/test/inner/lookupPerson_in_lookupPersonInput_item/detail.java").contains("private String x;"));
        assertTrue(source(files, "gen/test/inner/lookupPerson_out_lookupPersonOutput_item/detail.java").contains("private String y;"));
    }

    @Test
    public void compilesGeneratedSourcesIntoBin() throws Exception {
        File person = new File("bin/test/docs/Person.class");
        // Deleting the class first means the isFile check below can only pass if this compile
        // wrote it.
        person.delete();
        new File("bin").mkdirs();

        // Only the service's files are passed, yet Person.class is expected as well, because the
        // output class refers to Person.
        Util.compile(generator().generateForService("test.docs:lookupPerson"));

        assertTrue(person.isFile());
        assertTrue(new File("bin/gen/test/inner/lookupPerson_out/lookupPersonOutput.class").isFile());
    }

    @Test(expected = GenerationException.class)
    public void unknownNameFails() throws Exception {
        // A document type name that cannot be found must end in GenerationException.
        generator().generate("test.docs:Missing");
    }
}
