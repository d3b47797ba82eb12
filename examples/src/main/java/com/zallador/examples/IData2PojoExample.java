/*
 * Takes the whole path from a server signature to a converted object. PojoGenerator writes the
 * sources, Util.compile builds them into bin, a URLClassLoader over bin loads the generated
 * Customer class, and Converter turns a hand-built IData into that class and back. The source and
 * class folders are created before any generation or compilation.
 */
package com.zallador.examples;

import com.wm.data.IData;
import com.zallador.util.IDataMap;
import com.zallador.wx.idata2pojo.Converter;
import com.zallador.wx.idata2pojo.Util;
import com.zallador.wx.idata2pojo.generation.IntegrationServerFacade;
import com.zallador.wx.idata2pojo.generation.JavaCodeGenerationFacade;
import com.zallador.wx.idata2pojo.generation.PojoGenerator;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Generates the classes of the document type example.docs:Customer and of the service
 * example.docs:registerCustomer (packages/Example), compiles them into bin/ and converts an IData
 * to a generated class and back. Arguments: host port user password.
 */
public class IData2PojoExample {

    public static void main(String[] args) throws Exception {
        new File("src/gen/java").mkdirs();
        new File("bin").mkdirs();

        // The command-line arguments give host, port, user and password in that order; a missing
        // argument ends in an ArrayIndexOutOfBoundsException.
        IntegrationServerFacade server = new IntegrationServerFacade(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        PojoGenerator generator = new PojoGenerator("com.example.pojo", server, new JavaCodeGenerationFacade());
        generator.generate("example.docs:Customer");
        List<File> files = generator.generateForService("example.docs:registerCustomer");
        for (File file : files) {
            System.out.println("Generated " + file);
        }
        // Only the service's files are compiled here, while the result of generate for Customer is
        // not kept, yet Customer is loaded from bin below.
        Util.compile(files);

        // The generated classes are not on this program's own class path, so a separate loader
        // over bin finds them, and try-with-resources closes it.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { new File("bin").toURI().toURL() })) {
            Class<?> customerClass = loader.loadClass("example.docs.Customer");

            IDataMap order = new IDataMap();
            order.put("orderId", "A-1");
            order.put("quantity", 3);
            IDataMap address = new IDataMap();
            address.put("street", "Main Street 1");
            address.put("country", "DE");
            IDataMap customer = new IDataMap();
            customer.put("name", "Smith");
            // The dashed key has to match a field whose name holds the encoded dash, as
            // ConverterTest shows for first-name.
            customer.put("first-name", "Anna");
            customer.put("tags", new String[] { "gold", "newsletter" });
            customer.put("age", 42);
            // orders gets a one-element document list, and address below gets a single nested
            // document.
            customer.put("orders", new IData[] { order.getIData() });
            customer.put("address", address.getIData());

            System.out.println("IData:    " + customer.getIData());
            Object pojo = Converter.toPojo(customerClass, customer.getIData());
            System.out.println("Object:   " + ReflectionToStringBuilder.toString(pojo));
            // The converted-back IData is printed under the original for comparison.
            System.out.println("IData:    " + Converter.toIData(pojo));
        }
    }
}
