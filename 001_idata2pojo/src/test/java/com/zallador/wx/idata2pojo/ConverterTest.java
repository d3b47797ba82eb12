/*
 * Checks the conversion between IData and plain objects in both directions. toPojo fills fields
 * from keys of the same name, toIData writes them back, and toIData with name patterns keeps
 * matching objects unconverted. Item and Order are the target types, and Order's first field holds
 * the encoded form of a dash so that it matches the key first-name.
 */
package com.zallador.wx.idata2pojo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.zallador.util.IDataMap;

import org.junit.Test;

public class ConverterTest {

    public static class Item {
        private String sku;
    }

    public static class Order {
        /**
         * Encoded name of the key first-name: toPojo fills it from that key and toIData writes it
         * back under first-name, as the round-trip test asserts.
         */
        private String first__DASH__name;
        private Integer quantity;
        private Item main;
        private Item[] items;
    }

    @Test
    public void convertsIDataToObjectAndBack() throws Exception {
        IDataMap item = new IDataMap();
        item.put("sku", "X1");
        IDataMap order = new IDataMap();
        order.put("first-name", "Anna");
        order.put("quantity", 2);
        order.put("main", item.getIData());
        // The null slot checks that a null array element stays null in both directions while the
        // array length stays at 2.
        order.put("items", new IData[] { item.getIData(), null });
        // This key has no matching field, and the test only requires that conversion goes on
        // without it.
        order.put("unknown", "skipped");

        Order pojo = Converter.toPojo(Order.class, order.getIData());
        assertEquals("Anna", pojo.first__DASH__name);
        assertEquals(Integer.valueOf(2), pojo.quantity);
        assertEquals("X1", pojo.main.sku);
        assertEquals(2, pojo.items.length);
        assertEquals("X1", pojo.items[0].sku);
        assertNull(pojo.items[1]);

        IDataMap back = new IDataMap(Converter.toIData(pojo));
        assertEquals("Anna", back.get("first-name"));
        // The Integer field comes back as the same boxed value, so it equals the autoboxed int 2.
        assertEquals(2, back.get("quantity"));
        assertEquals("X1", new IDataMap((IData) back.get("main")).get("sku"));
        IData[] items = back.getAsIDataArray("items");
        assertEquals("X1", new IDataMap(items[0]).get("sku"));
        assertNull(items[1]);
    }

    @Test
    public void retainAsObjectsKeepsMatchingTypesUnconverted() {
        Order pojo = new Order();
        pojo.main = new Item();
        pojo.items = new Item[] { pojo.main };

        // A pattern ending in .* covers every class in the package, so both the single Item and
        // the Item array go into the IData as the very same objects.
        IDataMap byPrefix = new IDataMap(Converter.toIData(pojo, new String[] { "com.zallador.wx.idata2pojo.*" }));
        assertSame(pojo.main, byPrefix.get("main"));
        assertSame(pojo.items, byPrefix.get("items"));

        // The canonical name matches Item alone: the single field stays the same object, but
        // Item[] does not match that name and is converted to an IData array.
        IDataMap byName = new IDataMap(Converter.toIData(pojo, new String[] { Item.class.getCanonicalName() }));
        assertSame(pojo.main, byName.get("main"));
        assertTrue(byName.get("items") instanceof IData[]);
    }

    @Test(expected = ConversionException.class)
    public void classWithoutDefaultConstructorFails() throws Exception {
        // Integer has no no-argument constructor, so toPojo cannot instantiate it and must throw
        // ConversionException.
        Converter.toPojo(Integer.class, new IDataMap().getIData());
    }
}
