/*
 * Builds a tree of JsonSchema nodes that describes a live Java object, optionally carrying each
 * leaf's value as a string. generateSchema is the entry point. It hands off to
 * generateSchemaInternal, which picks a branch by the object's runtime type and recurses into
 * elements, map values, Optional contents and declared fields, passing along a path such as
 * items[2].name. A per-thread identity map records the path where each container or plain object
 * was first seen, so reaching it again yields a circular-ref node instead of endless recursion.
 * The map is cleared when the top-level call ends.
 */
package tornetia.javaagent.bootstrap.jsonschema;

import tornetia.javaagent.bootstrap.AgentClassLoaderWrapper;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonEnums;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchema;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchemaCircularRef;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchemaNonPrimitiveCollection;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchemaNonPrimitiveObject;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchemaPrimitive;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class JsonSchemaGenerator {
    /**
     * Per-thread map from each object already entered during the current generateSchema call to
     * the path where it was first seen. Identity keys mean two equal but distinct objects are both
     * expanded, and only the same instance becomes a reference. Entries are never removed
     * mid-walk, so an instance shared by two fields, not only one in a cycle, is expanded at its
     * first path and referenced at the second.
     */
    private static ThreadLocal<Map<Object, String>> visited = ThreadLocal.withInitial(IdentityHashMap::new);

    /**
     * Starts at the root with an empty path, so top-level fields get bare names like id and nested
     * ones get names like owner.id. When includeValue is false, the tree keeps types and structure
     * but leaf values are null.
     */
    public static JsonSchema generateSchema(Object obj, boolean includeValue) throws IllegalAccessException {
        try {
            return generateSchemaInternal(obj, includeValue, "");
        } finally {
            visited.get().clear();  // Clear the visited objects at the end of the main function execution
        }
    }

    /**
     * Branch order matters here. Byte and Byte arrays are caught before the general array case,
     * and List, Map and Set come before arrays and plain objects. The reflective field walk is the
     * last resort. IllegalAccessException from reading a field propagates to the caller.
     */
    private static JsonSchema generateSchemaInternal(Object obj, boolean includeValue, String path) throws IllegalAccessException {
        // Checked before anything else, so a repeated instance never re-enters its branch; a null
        // obj passes through because null is never stored as a key. Example: a root has field left
        // = n, and n.self = n. n is stored under path left, so at left.self the lookup hits and
        // the node's ref is left.
        if (visited.get().containsKey(obj)) {
            JsonSchemaCircularRef jsonSchemaCircularRef = new JsonSchemaCircularRef();
            String langType = obj.getClass().getName();
            // The type tag here is looked up by the exact runtime class name, unlike several
            // branches below that use a fixed key such as Array or Optional.
            Object htType = JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            jsonSchemaCircularRef.setLangType(langType);
            jsonSchemaCircularRef.setHtType(htType);
            jsonSchemaCircularRef.setRef(visited.get().get(obj));
            // Every reference node gets an empty property map, not null.
            jsonSchemaCircularRef.setProperties(new HashMap<>());
            return jsonSchemaCircularRef;
        }

        JsonSchema schema = null;

        if (obj == null) {
            // For null we just need to return the value null. We can include this in JsonSchemaPrimitive class.
            schema = new JsonSchemaPrimitive();

            // Null is described as a primitive whose language type is the literal word null and,
            // when values are included, whose value is the string null rather than a Java null.
            String langType = "null";
            JsonEnums.JsonSchemaPrimitiveTypes htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            String value = "null";

            ((JsonSchemaPrimitive) schema).setLangType(langType);
            ((JsonSchemaPrimitive) schema).setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof String || obj instanceof Number || obj instanceof Boolean || obj instanceof Character) {
            schema = new JsonSchemaPrimitive();

            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            // Booleans carry their value in the type tag itself, BOOLEAN_T or BOOLEAN_F, so the
            // tag differs by value even when includeValue is false.
            if (langType.equals("java.lang.Boolean") && obj instanceof Boolean) {
                if ((boolean) obj) {
                    htType = JsonEnums.JsonSchemaPrimitiveTypes.BOOLEAN_T;
                } else {
                    htType = JsonEnums.JsonSchemaPrimitiveTypes.BOOLEAN_F;
                }
            } else if (obj instanceof String) {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(String.class.getName());
            } else if (obj instanceof Number) {
                // Every Number subclass shares the tag looked up for java.lang.Number, while
                // langType keeps the concrete class, e.g. java.lang.Long.
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(Number.class.getName());
            } else {
                // For all other primitives like Character we will write a JsonSchemaPrimitive.
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
            }
            // String.valueOf gives the plain text form, e.g. 3.5 for a Double or x for a
            // Character.
            String value = String.valueOf(obj);
            ((JsonSchemaPrimitive) schema).setLangType(langType);
            ((JsonSchemaPrimitive) schema).setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof Enum) {
            schema = new JsonSchemaPrimitive();

            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            // The tag is looked up under the key Enum for every enum class; if the lookup throws,
            // STRING is used and the failure is logged.
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType("Enum");
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            // String.valueOf calls toString, which is the constant's name unless the enum
            // overrides it.
            String value = String.valueOf(obj);
            ((JsonSchemaPrimitive) schema).setLangType(langType);
            ((JsonSchemaPrimitive) schema).setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if ((obj instanceof byte[]) || (obj instanceof Byte[])) {
            // ------------------Treating byteArray as list of Bytes -------------
            visited.get().put(obj, path);
            // The array was recorded as visited just above, before its elements are walked. Each
            // element comes back from Array.get boxed as a Byte, so it takes the Number branch. A
            // three-byte array at path data gives items at data[0], data[1] and data[2].
            List<JsonSchema> arraySchema = new ArrayList<>();
            String langType = null;
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                Object item = Array.get(obj, i);
                arraySchema.add(generateSchemaInternal(item, includeValue, path + "[" + i + "]"));
            }
            // langType is the JVM array class name, [B for byte[] and [Ljava.lang.Byte; for
            // Byte[], and that name is the key passed to the mapping.
            langType = obj.getClass().getName();

            schema = new JsonSchemaNonPrimitiveCollection();
            JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaNonPrimitiveCollectionTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            ((JsonSchemaNonPrimitiveCollection) schema).setLangType(langType);
            ((JsonSchemaNonPrimitiveCollection) schema).setHtType(htType);
            ((JsonSchemaNonPrimitiveCollection) schema).setItems(arraySchema);
        } else if (obj instanceof List) {
            // Recording the list before walking its items lets an item that contains this same
            // list resolve to a reference to the list's path.
            visited.get().put(obj, path);
            List<JsonSchema> listSchema = new ArrayList<>();
            int index = 0;
            // Items are walked in the list's own iteration order and indexed from zero, so paths
            // read path[0], path[1], and so on.
            for (Object item : (List<?>) obj) {
                listSchema.add(generateSchemaInternal(item, includeValue, path + "[" + index + "]"));
                index++;
            }

            schema = new JsonSchemaNonPrimitiveCollection();
            String langType = obj.getClass().getName();
            // Class names ending in ListN, as with the JDK's immutable list class, are reported as
            // java.util.ArrayList. Any other name goes to the mapping unchanged, and if the lookup
            // throws, ORDERED_LIST is the default.
            if (langType.endsWith("ListN")) {
                langType = "java.util.ArrayList";
            }

            JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaNonPrimitiveCollectionTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            ((JsonSchemaNonPrimitiveCollection) schema).setLangType(langType);
            ((JsonSchemaNonPrimitiveCollection) schema).setHtType(htType);
            ((JsonSchemaNonPrimitiveCollection) schema).setItems(listSchema);
        } else if (obj instanceof Map) {
            visited.get().put(obj, path);
            Map<Object, JsonSchema> mapSchema = new LinkedHashMap<>();
            // Entries are copied into a list so they can be sorted without touching the caller's
            // map.
            List<Map.Entry<?, ?>> sortedEntries = new ArrayList<>(((Map<?, ?>) obj).entrySet());

            // By sorting the keys we should be able to get deterministic output.
            sortedEntries.sort(Comparator.comparing(entry -> String.valueOf(entry.getKey())));

            // Keys are compared by their string form, so 10 sorts before 9 and a null key sorts as
            // null. List.sort is stable, so keys with equal text keep the map's iteration order.
            // The LinkedHashMap keeps that sorted order and stores the original key objects, not
            // their text.
            for (Map.Entry<?, ?> entry : sortedEntries) {
                // At the root, a key becomes the whole path, e.g. name; deeper keys are appended
                // with a dot, e.g. config.name or rows[0].name.
                String keyPath = path.isEmpty() ? String.valueOf(entry.getKey()) : path + "." + entry.getKey();
                mapSchema.put(entry.getKey(), generateSchemaInternal(entry.getValue(), includeValue, keyPath));
            }
            schema = new JsonSchemaNonPrimitiveObject();
            String langType = obj.getClass().getName();
            // Names ending in MapN are reported as java.util.HashMap; if the lookup throws, the
            // fallback is OBJECT.
            if (langType.endsWith("MapN")) {
                langType = "java.util.HashMap";
            }

            JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaNonPrimitiveObjectTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            ((JsonSchemaNonPrimitiveObject) schema).setLangType(langType);
            ((JsonSchemaNonPrimitiveObject) schema).setHtType(htType);
            ((JsonSchemaNonPrimitiveObject) schema).setProperties(mapSchema);
        } else if (obj instanceof Set) {
            visited.get().put(obj, path);

            List<JsonSchema> setSchema = new ArrayList<>();
            int index = 0;
            // Set items are indexed in iteration order, so an index in the path reflects the set's
            // traversal, not any stored position.
            for (Object item : (Set<?>) obj) {
                setSchema.add(generateSchemaInternal(item, includeValue, path + "[" + index + "]"));
                index++;
            }
            schema = new JsonSchemaNonPrimitiveCollection();
            String langType = obj.getClass().getName();
            // Names ending in SetN are reported as java.util.HashSet. The fallback tag is
            // UNORDERED_LIST, unlike the ORDERED_LIST used for lists and arrays.
            if (langType.endsWith("SetN")) {
                langType = "java.util.HashSet";
            }

            JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaNonPrimitiveCollectionTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            ((JsonSchemaNonPrimitiveCollection) schema).setLangType(langType);
            ((JsonSchemaNonPrimitiveCollection) schema).setHtType(htType);
            ((JsonSchemaNonPrimitiveCollection) schema).setItems(setSchema);
        } else if (obj.getClass().isArray()) {
            visited.get().put(obj, path);
            List<JsonSchema> arraySchema = new ArrayList<>();
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                // Array.get boxes primitive elements, so an int[] yields Integer items that take
                // the Number branch, while object arrays pass their elements through as they are.
                Object item = Array.get(obj, i);
                arraySchema.add(generateSchemaInternal(item, includeValue, path + "[" + i + "]"));
            }

            String langType = obj.getClass().getName();
            if (langType.endsWith("ListN")) {
                langType = "java.util.ArrayList";
            }

            schema = new JsonSchemaNonPrimitiveCollection();
            JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaNonPrimitiveCollectionTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType("Array");
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            ((JsonSchemaNonPrimitiveCollection) schema).setLangType(langType);
            ((JsonSchemaNonPrimitiveCollection) schema).setHtType(htType);
            ((JsonSchemaNonPrimitiveCollection) schema).setItems(arraySchema);
        } else if (obj instanceof LocalDateTime) {
            LocalDateTime dateTime = (LocalDateTime) obj;
            schema = new JsonSchemaPrimitive();
            String langType = dateTime.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType("LocalDateTime");
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            // ISO_LOCAL_DATE_TIME writes the date, a T, and the time with no zone or offset;
            // fractional seconds appear only when they are non-zero.
            String value = dateTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            ((JsonSchemaPrimitive) schema).setLangType(langType);
            ((JsonSchemaPrimitive) schema).setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof Date) {
            // Any Date subclass lands here too. langType keeps the runtime class, while the tag is
            // the one mapped for java.lang.String.
            Date date = (Date) obj;
            schema = new JsonSchemaPrimitive();
            String langType = date.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(String.class.getName());
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            // Date.toString gives the default text form in the JVM's default time zone, not an ISO
            // string.
            String value = date.toString();
            ((JsonSchemaPrimitive) schema).setLangType(langType);
            ((JsonSchemaPrimitive) schema).setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof Optional) {
            // The Optional is recorded before its content is walked, so content that refers back
            // to this Optional becomes a reference.
            visited.get().put(obj, path);
            Optional<?> optional = (Optional<?>) obj;
            schema = new JsonSchemaNonPrimitiveObject();
            // langType is the literal Optional rather than the class name, matching the key used
            // for the lookup.
            String langType = "Optional";
            JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaNonPrimitiveObjectTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType("Optional");
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            Object optionalValue;
            // An empty Optional is described through the null branch, so its value property is the
            // null primitive.
            if (optional.isEmpty()) {
                optionalValue = null;
            } else {
                optionalValue = optional.get();
            }
            Map<Object, JsonSchema> mapSchema = new LinkedHashMap<>();
            // The content sits under a single property named value. At the root its path is value;
            // otherwise it is e.g. result.value.
            String valuePath = path.isEmpty() ? "value" : path + ".value";
            mapSchema.put("value", generateSchemaInternal(optionalValue, includeValue, valuePath));
            ((JsonSchemaNonPrimitiveObject) schema).setLangType(langType);
            ((JsonSchemaNonPrimitiveObject) schema).setHtType(htType);
            // Primitives keep their node and only drop the value, but an Optional loses its whole
            // properties map when includeValue is false, so the content's type is not reported
            // either.
            if (includeValue) {
                ((JsonSchemaNonPrimitiveObject) schema).setProperties(mapSchema);
            } else {
                ((JsonSchemaNonPrimitiveObject) schema).setProperties(null);
            }
        } else if (obj instanceof UUID) {
            schema = new JsonSchemaPrimitive();
            // langType is java.util.UUID, and the value is the canonical hyphenated 36-character
            // text.
            String langType = UUID.class.getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            String value = String.valueOf(obj);
            ((JsonSchemaPrimitive) schema).setLangType(langType);
            ((JsonSchemaPrimitive) schema).setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof StringReader) {
            // The reader is not recorded as visited; its text is read from the mark to the end and
            // reported as a plain string node.
            StringReader reader = (StringReader) obj;
            StringBuilder content = new StringBuilder();
            try {
                reader.reset();  // Move the pointer to the beginning of the stream
                int charValue;
                while ((charValue = reader.read()) != -1) {
                    content.append((char) charValue);
                }
                reader.reset();  // Move the pointer back to the beginning so that the original flow is not hampered.
            } catch (IOException e) {
                // If the reader is closed, reset or read throws and the stack trace is printed.
                // content then holds whatever was read before the failure, and a string node is
                // still produced.
                e.printStackTrace();
            }
            schema = new JsonSchemaPrimitive();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(String.class.getName());
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + StringReader.class.getName());
            }
            ((JsonSchemaPrimitive) schema).setLangType(String.class.getName());
            ((JsonSchemaPrimitive) schema).setHtType(htType);
            ((JsonSchemaPrimitive) schema).setValue(includeValue ? content.toString() : null);
        } else if (obj instanceof Exception) {
            // Exceptions are not expanded field by field. The node records the concrete exception
            // class and, when values are wanted, only getMessage, which may be null. Throwables
            // that are not Exceptions, such as Errors, fall through to the field walk.
            schema = new JsonSchemaPrimitive();
            ((JsonSchemaPrimitive) schema).setLangType(obj.getClass().getName());
            ((JsonSchemaPrimitive) schema).setHtType(JsonEnums.JsonSchemaPrimitiveTypes.STRING);
            ((JsonSchemaPrimitive) schema).setValue(includeValue ? ((Exception) obj).getMessage() : null);

        } else {
            // Checking for Clob
            Class<?> clobClass = null;
            try {
                // java.sql.Clob is resolved through the agent's class loader wrapper on every call
                // that reaches this branch. If loading fails, the trace is printed and the object
                // goes to the field walk.
                clobClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.sql.Clob");
            } catch (ClassNotFoundException | URISyntaxException e) {
                e.printStackTrace();
            }
            if (clobClass != null && clobClass.isInstance(obj)) {
                try {
                    // Both methods are called by reflection on the loaded interface. getSubString
                    // counts from position 1, so (1, length) covers the whole text; a 5-character
                    // Clob is read with getSubString(1, 5).
                    long length = (long) clobClass.getMethod("length").invoke(obj);
                    String content = (String) clobClass.getMethod("getSubString", long.class, int.class).invoke(obj, 1, (int) length);
                    schema = new JsonSchemaPrimitive();
                    JsonEnums.JsonSchemaPrimitiveTypes htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(String.class.getName());
                    ((JsonSchemaPrimitive) schema).setLangType(String.class.getName());
                    ((JsonSchemaPrimitive) schema).setHtType(htType);
                    ((JsonSchemaPrimitive) schema).setValue(includeValue ? content.toString() : null);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    // An SQLException from the driver arrives wrapped in InvocationTargetException
                    // and is handled here too.
                    e.printStackTrace();
                    // A Clob that cannot be read is recorded as null, so the parent keeps a valid entry.
                    schema = generateSchemaInternal(null, includeValue, path);
                }
            } else {
                // Marking the object before reading its fields is what turns a field pointing back
                // at it into a reference instead of unbounded recursion.
                visited.get().put(obj, path);
                Map<Object, JsonSchema> properties = new LinkedHashMap<>();
                Class<?> clazz = obj.getClass();

                // Walks from the runtime class up through each superclass, stopping before Object.
                // Subclass fields come first and inherited ones after, with each class's group
                // sorted by name.
                while (!clazz.equals(Object.class) && clazz != null) {
                    Field[] fields = clazz.getDeclaredFields();

                    // Sort fields by their names
                    Field[] sortedFields = Arrays.stream(fields)
                            .sorted(Comparator.comparing(Field::getName))
                            .toArray(Field[]::new);

                    for (Field field : sortedFields) {
                        // Static fields belong to the class, and synthetic ones, such as an inner
                        // class's hidden reference to its enclosing instance, are not declared
                        // state, so neither is described.
                        if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                            continue;
                        }
                        try {
                            // setAccessible can throw, for example when a module does not open the
                            // package; that field is logged and left out rather than failing the
                            // whole schema.
                            field.setAccessible(true);
                        } catch (Exception e) {
                            SdkLogger.err("Could not set field accessible: " + field.getName() + " in class: " + clazz.getName());
                            continue;
                        }
                        Object value = field.get(obj);
                        String fieldPath = path.isEmpty() ? field.getName() : path + "." + field.getName();
                        // If a superclass field has the same name as one already added, it
                        // replaces that entry's schema but keeps the earlier position, since
                        // LinkedHashMap keeps insertion order when a key is put again.
                        properties.put(field.getName(), generateSchemaInternal(value, includeValue, fieldPath));
                    }
                    clazz = clazz.getSuperclass();
                }
                schema = new JsonSchemaNonPrimitiveObject();
                String langType = obj.getClass().getName();
                // Unlike the container branches, this lookup by class name has no fallback, so an
                // exception from it propagates.
                JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType = (JsonEnums.JsonSchemaNonPrimitiveObjectTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
                ((JsonSchemaNonPrimitiveObject) schema).setLangType(langType);
                ((JsonSchemaNonPrimitiveObject) schema).setHtType(htType);
                ((JsonSchemaNonPrimitiveObject) schema).setProperties(properties);
            }
        }
        // schema is assigned on every branch, including the Clob failure path, which goes through
        // the null branch.
        return schema;
    }
}
