/*
 * Checks that objects turned into a schema tree by JsonSchemaGenerator, written out with Gson and
 * rebuilt by JsonSchemaParser come back equivalent. Most tests take the path object,
 * generateSchema with values, JSON text, parser, object; the first also regenerates the schema
 * from the result and demands identical text. Other tests cover shared references, null list
 * items, null map keys, hand-written array type names and the default locale, and check that
 * generating without values leaks no field or text contents.
 */
package tornetia.javaagent.bootstrap.jsonschema;

import org.junit.jupiter.api.Test;
import tornetia.com.google.gson.Gson;

import javax.sql.rowset.serial.SerialClob;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonSchemaRoundTripTest {
    /**
     * Serializes schema trees to strings, so tests can compare two generated schemas as plain
     * text.
     */
    private static final Gson GSON = new Gson();

    enum Status { NEW, SHIPPED }

    static class Customer {
        String name;
        int visits;
    }

    static class Item {
        String sku;
        long quantity;
    }

    /**
     * The fields span nested objects, a list, a map, an enum, Optional, object and primitive
     * arrays, a date-time and a UUID, so one round trip exercises many value kinds.
     */
    static class Order {
        Customer billing;
        Customer customer;
        List<Item> items;
        Map<String, Integer> stock;
        Status status;
        Optional<String> note;
        String[] tags;
        byte[] payload;
        LocalDateTime placedAt;
        UUID id;
    }

    /**
     * Passing true keeps values in the schema; the test that passes false shows that mode emits no
     * "value" keys.
     */
    private static String schemaJson(Object obj) throws Exception {
        return GSON.toJson(JsonSchemaGenerator.generateSchema(obj, true));
    }

    /**
     * A new parser per call, so no parsing state carries over between calls.
     */
    private static Object parse(String json) throws Exception {
        return new JsonSchemaParser().generateObjectFromJsonSchema(json);
    }

    @Test
    void anObjectGraphSurvivesTheRoundTrip() throws Exception {
        Customer customer = new Customer();
        customer.name = "Ada";
        customer.visits = 3;
        Item item = new Item();
        item.sku = "A-1";
        item.quantity = 2;
        Order order = new Order();
        // billing and customer hold the same instance, so the schema must record the second as a
        // reference rather than a copy.
        order.billing = customer;
        order.customer = customer;
        order.items = new ArrayList<>(List.of(item));
        order.stock = new HashMap<>(Map.of("A-1", 7, "B-2", 0));
        order.status = Status.SHIPPED;
        order.note = Optional.of("leave at door");
        order.tags = new String[]{"gift", "fragile"};
        order.payload = new byte[]{1, -2, 127};
        order.placedAt = LocalDateTime.of(2026, 12, 17, 10, 30, 15);
        order.id = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");

        String json = schemaJson(order);
        Order parsed = (Order) new JsonSchemaParser().generateObjectFromJsonSchema(json);

        // Regenerating from the parsed object must reproduce the exact same JSON, which checks
        // every field and reference at once.
        assertEquals(json, schemaJson(parsed));
        // Identity, not just equality: the reference must resolve to the already-built Customer.
        assertSame(parsed.billing, parsed.customer);
        assertEquals("Ada", parsed.customer.name);
        assertEquals(Status.SHIPPED, parsed.status);
        assertEquals(Optional.of("leave at door"), parsed.note);
        assertArrayEquals(new String[]{"gift", "fragile"}, parsed.tags);
        assertArrayEquals(new byte[]{1, -2, 127}, parsed.payload);
        assertEquals(order.placedAt, parsed.placedAt);
        assertEquals(order.id, parsed.id);
        assertEquals(Map.of("A-1", 7, "B-2", 0), parsed.stock);
    }

    @Test
    void referencesAfterANullItemPointAtTheRightItem() throws Exception {
        Item item = new Item();
        item.sku = "A-1";
        // Index 0 is null and the item sits at 1 and 2, so the reference for index 2 must read
        // "[1]"; this holds only if the null slot is counted when indexing.
        List<Object> list = new ArrayList<>(Arrays.asList(null, item, item));

        String json = schemaJson(list);
        assertTrue(json.contains("\"ref\":\"[1]\""), json);
        List<?> parsed = (List<?>) new JsonSchemaParser().generateObjectFromJsonSchema(json);

        assertEquals(3, parsed.size());
        assertNull(parsed.get(0));
        assertEquals("A-1", ((Item) parsed.get(1)).sku);
        assertSame(parsed.get(1), parsed.get(2));
    }

    @Test
    void aSchemaWithoutValuesCarriesNoValues() throws Exception {
        Order order = new Order();
        order.note = Optional.of("secret");
        order.tags = new String[]{"secret"};
        order.status = Status.NEW;

        // false mode: the schema keeps type names but drops every value.
        String json = GSON.toJson(JsonSchemaGenerator.generateSchema(order, false));
        assertFalse(json.contains("\"value\""), json);
        assertTrue(json.contains(Status.class.getName()), json);

        // A reader, an exception message and a Clob each carry text by other means than a plain
        // field; none of it may appear in a value-free schema.
        for (Object text : List.of(new StringReader("secret"), new IllegalStateException("secret"), new SerialClob("secret".toCharArray()))) {
            String textJson = GSON.toJson(JsonSchemaGenerator.generateSchema(text, false));
            assertFalse(textJson.contains("secret"), textJson);
        }
    }

    @Test
    void aRootMapKeepsNullKeysNullValuesAndSharedValues() throws Exception {
        List<String> shared = new ArrayList<>(List.of("v"));
        Map<String, Object> map = new HashMap<>();
        map.put("a", shared);
        map.put("b", shared);
        map.put("c", null);
        // HashMap permits one null key, which the schema must carry as a key distinct from "c"
        // mapping to null.
        map.put(null, 1);

        Map<?, ?> parsed = (Map<?, ?>) parse(schemaJson(map));
        // Four entries proves both the null key and the null-valued "c" survived.
        assertEquals(4, parsed.size());
        assertSame(parsed.get("a"), parsed.get("b"));
        assertTrue(parsed.containsKey("c"));
    }

    @Test
    void arrayNamesWithTrailingBracketsParse() throws Exception {
        // Array type names end in "[]" and an element may have langType "null", which must become
        // a null slot in the Byte[].
        String bytes = "{\"langType\":\"java.lang.Byte[]\",\"items\":[{\"langType\":\"java.lang.Byte\",\"value\":\"1\"},{\"langType\":\"null\"}]}";
        assertArrayEquals(new Byte[]{1, null}, (Byte[]) parse(bytes));
        // An array nested as a list element must also parse from its bracketed name.
        String strings = "{\"langType\":\"java.util.ArrayList\",\"items\":[{\"langType\":\"java.lang.String[]\",\"items\":[{\"langType\":\"java.lang.String\",\"value\":\"x\"}]}]}";
        assertArrayEquals(new String[]{"x"}, (String[]) ((List<?>) parse(strings)).get(0));
    }

    @Test
    void aDateParsesWhateverTheDefaultLocale() throws Exception {
        Locale defaultLocale = Locale.getDefault();
        // The JVM-wide default locale is changed so date text must not depend on it; finally
        // restores it so later tests see the original default.
        Locale.setDefault(Locale.GERMANY);
        try {
            Date date = new Date(1_700_000_000_000L);
            assertEquals(date, parse(schemaJson(date)));
        } finally {
            Locale.setDefault(defaultLocale);
        }
    }
}
