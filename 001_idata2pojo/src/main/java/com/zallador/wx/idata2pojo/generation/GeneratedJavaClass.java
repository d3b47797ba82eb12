package com.zallador.wx.idata2pojo.generation;

import com.zallador.wx.idata2pojo.Util;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JMod;
import com.sun.codemodel.JType;

/**
 * Java class being generated, allowing to add fields to it.
 *
 */
public class GeneratedJavaClass extends JavaClass {

    private JDefinedClass _class;


    public GeneratedJavaClass(JDefinedClass _class) {
        super(_class);
        this._class = _class;
    }

    /**
     * Generates a JavaBean-style field, that is a private field with a
     * getter method and a setter method on the containing class.
     * The accessor methods are named <code>get</code> and <code>set</code>
     * followed by the capitalized field name.
     *
     * @param fieldClass the Java class representing the type of the field
     * @param fieldName field name
     */
    public void javaBeanField(JavaClass fieldClass, String fieldName) {
        String accessorName = nameToValidJavaAccessorName(fieldName);

        JType jCodeModelFieldClass = fieldClass.getJCodeModelType();
        _class.field(JMod.PRIVATE, jCodeModelFieldClass, fieldName);

        // generate JavaBean accessor
        JMethod getter = _class.method(JMod.PUBLIC, jCodeModelFieldClass, "get"  + accessorName);
        getter.body()._return(JExpr.ref(fieldName));

        JMethod setter = _class.method(JMod.PUBLIC, void.class, "set"  + accessorName);
        // The setter parameter uses the cleaned name with its first letter lower-cased, which can
        // differ from the field name when characters were encoded.
        setter.body().assign(JExpr.refthis(fieldName), setter.param(jCodeModelFieldClass, lowerCase(accessorName)));
    }


    /**
     * For a name like "folder:field" only the part after the colon is used; a name with more than
     * one colon keeps only its second segment.
     */
    private String nameToValidJavaAccessorName(String fieldName) {

        return capitalize(Util.removeForbiddenCharactersForReadability(fieldName.indexOf(':') == -1 ? fieldName : fieldName.split(":")[1]));
    }

    private String capitalize(String input) {
        // Throws on an empty string, so a field name made only of forbidden characters fails here.
        return input.substring(0, 1).toUpperCase() + input.substring(1);
    }
    private String lowerCase(String input) {
        return input.substring(0, 1).toLowerCase() + input.substring(1);
    }

}
