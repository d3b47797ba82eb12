/*
 * Wraps one JCodeModel that accumulates classes and references across calls. _class defines a new
 * class and ref names an existing one. generate writes the model under src/gen/java and returns
 * the files written. The model is never reset, so each generate call writes every class defined so
 * far, not only the latest ones.
 */
package com.zallador.wx.idata2pojo.generation;

import com.sun.codemodel.JClassAlreadyExistsException;
import com.sun.codemodel.JCodeModel;
import com.sun.codemodel.JPackage;
import com.sun.codemodel.writer.FileCodeWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Facade to the jcodemodel library.
 */

public class JavaCodeGenerationFacade {

    protected JCodeModel cm = new JCodeModel();
    /**
     * Relative to the working directory.
     */
    private File generationTargetFolder = new File("src/gen/java");

    /**
     * Generates files, collecting the source files to list
     *
     * @return list of source files
     * @throws GenerationException
     */
    public List<File> generate() throws GenerationException {

        try {
            FileCollectingCodeWriter codeWriter = new FileCollectingCodeWriter(generationTargetFolder);
            cm.build(codeWriter);
            return codeWriter.getSourceFiles();
        } catch (IOException e) {
            throw new GenerationException("Failed generation", e);
        }
    }

    public JavaClass ref(String fullyQualifiedClassName) {
        return new JavaClass(cm.ref(fullyQualifiedClassName));
    }

    /**
     * A second definition of the same fully qualified name raises ClassAlreadyExistsException
     * wrapping the library's exception.
     */
    public GeneratedJavaClass _class(String fullyQualifiedClassName) throws ClassAlreadyExistsException {
        try {
            return new GeneratedJavaClass(cm._class(fullyQualifiedClassName));
        } catch (JClassAlreadyExistsException e) {
            throw new ClassAlreadyExistsException(e);
        }
    }

    public JavaClass ref(Class<?> clazz) {
        return new JavaClass(cm.ref(clazz));
    }

    /**
     * Fileoutput collecting jCodeModels files
     */
    private class FileCollectingCodeWriter extends FileCodeWriter {

        private List<File> sourceFiles = new ArrayList<File>();

        public FileCollectingCodeWriter(File target) throws IOException {
            super(target);
        }

        /**
         * Records each file as the writer requests it, so the list ends with one entry per
         * generated source file.
         */
        @Override
        protected File getFile(JPackage pkg, String fileName) throws IOException {
            File result = super.getFile(pkg, fileName);
            getSourceFiles().add(result);
            return result;
        }

        public List<File> getSourceFiles() {
            return sourceFiles;
        }
    }
}
