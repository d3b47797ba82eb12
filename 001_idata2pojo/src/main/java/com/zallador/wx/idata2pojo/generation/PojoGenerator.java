package com.zallador.wx.idata2pojo.generation;

import com.zallador.wx.idata2pojo.Util;
import com.zallador.wx.idata2pojo.svc.GetNodeOutputForService;
import com.zallador.wx.idata2pojo.svc.NSNode;
import com.zallador.wx.idata2pojo.svc.RecordField;
import com.zallador.wx.idata2pojo.svc.ServiceNode;
import com.wm.app.b2b.client.ServiceException;

import java.io.File;
import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Generates from document types and interface types POJOs
 * and writes these to Java sources via the jcodemodel library.
 */
public class PojoGenerator {

    /**
     * Shared across calls, so a class generated once is referenced afterwards instead of being
     * defined again, which would raise ClassAlreadyExistsException.
     */
    private Set<String> generatedClassesForDocumentType = new HashSet<String>();
    private String defaultPackage;
    private IntegrationServerFacade integrationServerFacade;
    private JavaCodeGenerationFacade javaCodeGenerationFacade;

    public PojoGenerator(String defaultPackage, IntegrationServerFacade integrationServerFacade, JavaCodeGenerationFacade javaCodeGenerationFacade) throws ServiceException {
        this.defaultPackage = defaultPackage;
        this.integrationServerFacade = integrationServerFacade;
        this.javaCodeGenerationFacade = javaCodeGenerationFacade;
    }

    /**
     * Generates from service name classes.
     *
     * @param serviceName service in the Integration Server, format is folder:service
     * @return list of source files
     * @throws GenerationException
     */
    public List<File> generateForService(String serviceName) throws GenerationException {
        GetNodeOutputForService service = integrationServerFacade.getService(serviceName);
        ServiceNode serviceNode = service.getNode();
        // The input and output signatures are nested under the service name with "_in" and "_out"
        // suffixes, keeping their inner classes apart.
        JavaClass classForInput = generateClassForRecord(service.getName() + "_in", serviceNode.getSvc_sig().getSig_in());
        generatedClassesForDocumentType.add(classForInput.fullName());
        JavaClass classForOutput = generateClassForRecord(service.getName() + "_out", serviceNode.getSvc_sig().getSig_out());
        generatedClassesForDocumentType.add(classForOutput.fullName());

        return javaCodeGenerationFacade.generate();
    }

    /**
     * Generates from document type name classes.
     *
     * @param documentType document type in the Integration Server, format is folder:name
     * @return list of source files
     * @throws GenerationException
     */
    public List<File> generate(String documentType) throws GenerationException {
        generateInternal(documentType);
        return javaCodeGenerationFacade.generate();
    }

    private JavaClass generateInternal(String documentType) throws GenerationException {
        JavaClass classForDocumentType = generateClassForRecord(null, integrationServerFacade.getDocumentType(documentType).getNode());
        generatedClassesForDocumentType.add(classForDocumentType.fullName());
        return classForDocumentType;
    }

    /**
     * Generate class for non-primitive field.
     * Call itself recursively on sub-fields.
     *
     * @param parent Name of the parent fields. May be null.
     * @param record The field to generate a class from. Must not be null.
     * @return JavaClass The JavaClass represented by the final class.
     * @throws GenerationException
     */
    private JavaClass generateClassForRecord(String parent, NSNode record) throws GenerationException {
        String fullyQualifiedClassName = nameToValidJavaClassName(classNameForRecord(record), parent);
        try {
            // Only names already in the set are reused; a name defined in the model but not yet
            // added, such as a nested record met a second time, still throws
            // ClassAlreadyExistsException.
            if (generatedClassesForDocumentType.contains(fullyQualifiedClassName)) {
                return javaCodeGenerationFacade.ref(fullyQualifiedClassName);
            }
            GeneratedJavaClass dc = javaCodeGenerationFacade._class(fullyQualifiedClassName);
            if (parent == null) {
                // A document type is marked before its fields, so a reference back to it points at
                // this class.
                generatedClassesForDocumentType.add(fullyQualifiedClassName);
            }
            for (RecordField recordField : record.getRec_fields()) {
                String type = recordField.getField_type();
                if ("record".equals(type)) {
                    // Nested records become classes in an inner package named after this record
                    // and its parents, so identical field names in different records do not collide.
                    generateFieldAndAccessor(dc, generateClassForRecord(parent == null ? classNameForRecord(record) : getLocalName(parent) + "_" + classNameForRecord(record), recordField), recordField.getField_name(), Integer.parseInt(recordField.getField_dim()));
                } else if ("recref".equals(type)) {
                    String refFieldClassName = nameToValidJavaClassName(recordField.getRec_ref(), null);
                    // A referenced document type is generated at most once; later references point
                    // at the existing class.
                    if (generatedClassesForDocumentType.contains(refFieldClassName)) {
                        generateFieldAndAccessor(dc, javaCodeGenerationFacade.ref(refFieldClassName), recordField.getField_name(), Integer.parseInt(recordField.getField_dim()));
                    } else {
                        generateFieldAndAccessor(dc, generateInternal(recordField.getRec_ref()), recordField.getField_name(), Integer.parseInt(recordField.getField_dim()));
                    }
                } else {
                    generateFieldAndAccessor(dc, mapTypeNameToType(type, recordField.getWrapper_type()), recordField.getField_name(), Integer.parseInt(recordField.getField_dim()));
                }
            }
            return dc;
        } catch (ClassAlreadyExistsException | NumberFormatException | ClassNotFoundException e) {
            throw new GenerationException("Failed generation for " + fullyQualifiedClassName, e);
        }
    }

    private String classNameForRecord(NSNode record) {
        return record.isField() ? getLocalName(record.getField_name()) : record.getField_name();
    }

    private String getLocalName(String fullyQualifiedName) {
        if (fullyQualifiedName.indexOf(':') > -1) {
            fullyQualifiedName = fullyQualifiedName.split(":")[1];
        }
        return fullyQualifiedName;
    }

    private JavaClass mapTypeNameToType(String type, final String wrapperType) throws ClassNotFoundException {
        if ("string".equals(type)) {
            return javaCodeGenerationFacade.ref(String.class);
        }
        // A missing wrapper type falls back to Object; an unknown class name throws
        // ClassNotFoundException.
        return wrapperType != null ? javaCodeGenerationFacade.ref(classForName(wrapperType)) : javaCodeGenerationFacade.ref(Object.class);
    }

    /**
     * for byte [] we need to allocate an array
     * to be able to obtain the runtime class object
     */
    private Class<?> classForName(String wrapperType) throws ClassNotFoundException {
        // "byte []" is not a name Class.forName accepts, so the array class is obtained from a
        // zero-length instance.
        return "byte []".equals(wrapperType) ? Array.newInstance(byte.class, 0).getClass() : Class.forName(wrapperType);
    }

    private void generateFieldAndAccessor(GeneratedJavaClass dc, JavaClass fieldClass, String fieldName, int dimension) {
        fieldName = Util.replaceForbiddenCharacters(fieldName);
        for (; dimension > 0; dimension--) {
            fieldClass = fieldClass.array();
        }
        dc.javaBeanField(fieldClass, fieldName);
    }

    private String nameToValidJavaClassName(final String name, String parent) {
        // For "pkg.sub:Doc" the result is "pkg.sub.Doc"; a name without a dot or colon is placed
        // in the default package, or in its inner subpackage when it has a parent.
        String result = Util.replaceForbiddenCharacters(name.replace(':', '.'), true);
        if (result.contains(".")) {
            return result;
        } else {
            if (parent == null) {
                return defaultPackage + "." + result;
            } else {
                return defaultPackage + ".inner." + getLocalName(parent) + "." + result;
            }
        }
    }
}
