/*
 * Rebuilds a Java object graph from a JSON description in which each node has a "langType" and,
 * depending on the type, a "value", an "items" array, a "properties" object or a "ref" path.
 * generateObjectFromJsonSchema parses the text with Gson and hands the root to
 * generateObjectFromSchema. That method recurses through the nodes and picks a branch by langType:
 * scalars, several JDK collection and map types, arrays, enums, Optional, or a plain object whose
 * fields are set by reflection. Containers and plain objects are recorded in referencePaths under
 * their path before their children are built, so a later "ref" node returns the same instance and
 * shared or cyclic references survive. Classes are loaded through the agent jar first and the
 * system class loader second. Plain objects come from a constructor called with default arguments,
 * or, if that throws, from allocation that runs no constructor of their class.
 */
package tornetia.javaagent.bootstrap.jsonschema;

import tornetia.com.google.gson.Gson;
import tornetia.com.google.gson.JsonArray;
import tornetia.com.google.gson.JsonElement;
import tornetia.com.google.gson.JsonObject;
import tornetia.com.google.gson.internal.LinkedTreeMap;
import tornetia.javaagent.bootstrap.AgentClassLoaderWrapper;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.SdkLogger;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class JsonSchemaParser {
    /**
     * Maps a path from the root to the instance built there: "" is the root, property and field
     * names are joined with ".", and list or array positions are appended as "[i]". For example,
     * the second element of the root's "items" field is "items[1]". The map is never cleared, so a
     * parser reused for another document still holds the first document's entries wherever a path
     * is not put again.
     */
    private final Map<String, Object> referencePaths;
    
    public JsonSchemaParser() {
        this.referencePaths = new HashMap<>();
    }

    /**
     * The literal string "null" and the empty string both produce null without parsing; any other
     * text must be a JSON object, and its root is built with an empty path.
     */
    public Object generateObjectFromJsonSchema(String jsonSchema) throws Exception {
        Gson gson = new Gson();

        if (Objects.equals(jsonSchema, "null") || jsonSchema.isEmpty()) return null;

        JsonObject schemaObject = gson.fromJson(jsonSchema, JsonObject.class);
        return generateObjectFromSchema(schemaObject, "");
    }

    public Object generateObjectFromSchema(JsonObject schema, String path) throws Exception {
        // A reference is resolved only against instances already registered, so the referenced
        // path must have been built earlier in the walk; otherwise this throws. Walk order is
        // index order for arrays and lists and sorted key order for maps and objects.
        if (schema.has("ref")) {
            String refPath = schema.get("ref").getAsString();
            if (referencePaths.containsKey(refPath)) {
                return referencePaths.get(refPath);
            } else {
                throw new IllegalArgumentException("Reference path not found: " + refPath);
            }
        }

        // Every node except a ref node must carry langType; JsonObject.get returns null for a
        // missing member, so getAsString would throw a NullPointerException.
        String langType = schema.get("langType").getAsString();

        if (langType.equals("null"))
            return null;

        Class<?> targetClass;

        // Dotted names are loaded as classes, with "X[]" rewritten to "[LX;" first. Any failure
        // from the agent jar, not only ClassNotFoundException, sends the lookup to the system
        // class loader.
        if (langType.contains(".")) {
            String className = jvmClassName(langType);
            try {
                targetClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), className);
            } catch (Exception e) {
                targetClass = ClassLoader.getSystemClassLoader().loadClass(className);
            }
        } else {
            // Dotless names such as "int", "Optional" or "[B" leave targetClass as String.class,
            // the class of the name itself; the named branches for those types below don't read
            // it.
            targetClass = langType.getClass();
        }

        Object obj = null;

        // Builds a boxed Byte array sized to the item count, and registers it before filling it so
        // items can refer back to it. Items whose langType does not resolve to java.lang.Byte,
        // including "null" items, are left null.
        if (langType.equals("java.lang.Byte[]")) {
            JsonArray items = schema.getAsJsonArray("items");
            Byte[] byteObjectArray = new Byte[items.size()];
            referencePaths.put(path, byteObjectArray);

            if (items.isEmpty())
                return byteObjectArray;

            for (int i = 0; i < items.size(); i++) {
                JsonElement item = items.get(i);
                Class<?> itemClass = getClassFromJsonElement(item);

                // Only items whose declared class is exactly Byte are converted; anything else is
                // skipped, not rejected.
                if (itemClass != null && itemClass.equals(Byte.class)) {
                    Object object = generateObjectFromSchema((JsonObject) item, path + "[" + i + "]");
                    if (object instanceof Byte) {
                        byteObjectArray[i] = (Byte) object;
                    } else if (object != null) {
                        throw new IllegalArgumentException("Expected a Byte object but got " + object.getClass().getName());
                    } else {
                        byteObjectArray[i] = null;
                    }
                }
            }

            return byteObjectArray;
        }


        // Same walk for a primitive byte array. Skipped items keep the default 0, and a Byte
        // result is unboxed into the slot.
        if (langType.equals("[B")) {
            JsonArray items = schema.getAsJsonArray("items");
            byte[] byteArray = new byte[items.size()];
            referencePaths.put(path, byteArray);

            if (items.isEmpty())
                return byteArray;

            for (int i = 0; i < items.size(); i++) {
                JsonElement item = items.get(i);
                Class<?> itemClass = getClassFromJsonElement(item);

                if (itemClass != null && itemClass.equals(Byte.class)) {
                    Object object = generateObjectFromSchema((JsonObject) item, path + "[" + i + "]");
                    if (object instanceof Byte) {
                        byteArray[i] = (Byte) object;
                    } else {
                        throw new IllegalArgumentException("Expected a Byte object but got " + object.getClass().getName());
                    }
                }
            }

            return byteArray;
        }

        // Both JDK list classes come back as a plain, resizable ArrayList.
        if (langType.equals("java.util.ArrayList") || langType.equals("java.util.Arrays$ArrayList")) {
            JsonArray items = schema.getAsJsonArray("items");
            List<Object> list = new ArrayList<>();
            referencePaths.put(path, list);

            if (items.isEmpty()) return list;

            int index = 0;

            for (JsonElement item : items) {
                Class<?> itemClass = getClassFromJsonElement(item);

                // A "null" item still advances index, so later items keep paths that match their
                // array position, e.g. the third item stays at "[2]".
                if (itemClass == null) {
                    list.add(null);
                    index++;
                    continue;
                }

                Object object = generateObjectFromSchema((JsonObject) item, path + "[" + index + "]");
                // cast checks the built object against the item's declared langType and throws
                // ClassCastException on a mismatch. Because getClassFromJsonElement reads langType
                // first, a ref item inside a collection must also carry a langType.
                list.add(itemClass.cast(object));
                index++;
            }

            return list;
        } else if (langType.equals("java.util.HashMap")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            Map<Object, Object> map = new HashMap<>();
            referencePaths.put(path, map);

            if (properties.isEmpty())
                return map;

            // Sorting by key fixes the build order, and with it the order in which paths are
            // registered, whatever order the JSON lists them in. Keys "b" and "a" are built as "a"
            // then "b", and a child of path "config" under key "port" gets "config.port".
            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            sortedEntries.sort(Map.Entry.comparingByKey());

            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                Class<?> valueClass = getClassFromJsonElement(entry.getValue());

                if (valueClass == null) {
                    map.put(entry.getKey(), null);
                    continue;
                }

                Object value = generateObjectFromSchema((JsonObject) entry.getValue(), path.isEmpty() ? entry.getKey() : path + "." + entry.getKey());

                map.put(entry.getKey(), value);
            }
            return map;

        } else if (langType.equals("java.util.LinkedList")) {
            JsonArray items = schema.getAsJsonArray("items");
            LinkedList<Object> list = new LinkedList<>();
            referencePaths.put(path, list);

            if (items.isEmpty())
                return list;

            int index = 0;

            for (JsonElement item : items) {
                Class<?> itemClass = getClassFromJsonElement(item);
                if (itemClass == null) {
                    list.add(null);
                    index++;
                    continue;
                }

                Object object = generateObjectFromSchema((JsonObject) item, path + "[" + index + "]");
                list.add(itemClass.cast(object));
                index++;
            }
            return list;
        } else if (langType.equals("java.util.TreeSet")) {
            JsonArray items = schema.getAsJsonArray("items");
            TreeSet<Object> set = new TreeSet<>();
            referencePaths.put(path, set);

            if (items.isEmpty()) return set;

            int index = 0;
            for (JsonElement item : items) {
                Class<?> itemClass = getClassFromJsonElement(item);
                // In all the set branches, "null" items are dropped rather than added, but index
                // still advances to keep the paths aligned.
                if (itemClass == null) {
                    index++;
                    continue;
                }

                Object object = generateObjectFromSchema((JsonObject) item, path + "[" + index + "]");
                set.add(itemClass.cast(object));
                index++;
            }
            return set;
        } else if (langType.equals("java.util.TreeMap")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            TreeMap<Object, Object> map = new TreeMap<>();
            referencePaths.put(path, map);

            if (properties.isEmpty())
                return map;

            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            sortedEntries.sort(Map.Entry.comparingByKey());

            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                Class<?> valueClass = getClassFromJsonElement(entry.getValue());

                if (valueClass == null) {
                    map.put(entry.getKey(), null);
                    continue;
                }

                Object value = generateObjectFromSchema((JsonObject) entry.getValue(), path.isEmpty() ? entry.getKey() : path + "." + entry.getKey());

                map.put(entry.getKey(), value);
            }
            return map;
        } else if (langType.equals("java.util.LinkedHashMap")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
            referencePaths.put(path, map);

            if (properties.isEmpty())
                return map;

            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            sortedEntries.sort(Map.Entry.comparingByKey());

            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                Class<?> valueClass = getClassFromJsonElement(entry.getValue());

                if (valueClass == null) {
                    map.put(entry.getKey(), null);
                    continue;
                }

                Object value = generateObjectFromSchema((JsonObject) entry.getValue(), path.isEmpty() ? entry.getKey() : path + "." + entry.getKey());

                map.put(entry.getKey(), value);
            }
            return map;
        } else if (langType.equals("java.util.LinkedHashSet")) {
            JsonArray items = schema.getAsJsonArray("items");
            LinkedHashSet<Object> set = new LinkedHashSet<>();
            referencePaths.put(path, set);

            if (items.isEmpty()) return set;

            int index = 0;
            for (JsonElement item : items) {
                Class<?> itemClass = getClassFromJsonElement(item);
                if (itemClass == null) {
                    index++;
                    continue;
                }

                Object object = generateObjectFromSchema((JsonObject) item, path + "[" + index + "]");
                set.add(itemClass.cast(object));
                index++;
            }
            return set;
        } else if (langType.equals("java.util.Collections$UnmodifiableMap")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
            // The mutable backing map is what gets registered, so a ref to this path receives that
            // map, not the unmodifiable view returned below.
            referencePaths.put(path, map);

            if (properties.isEmpty())
                return Collections.unmodifiableMap(map);

            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            sortedEntries.sort(Map.Entry.comparingByKey());

            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                Class<?> valueClass = getClassFromJsonElement(entry.getValue());

                if (valueClass == null) {
                    map.put(entry.getKey(), null);
                    continue;
                }

                Object value = generateObjectFromSchema((JsonObject) entry.getValue(), path.isEmpty() ? entry.getKey() : path + "." + entry.getKey());

                map.put(entry.getKey(), value);
            }
            return Collections.unmodifiableMap(map);
        } else if (targetClass.isEnum()) {
            String enumValue = schema.get("value").getAsString();
            return Enum.valueOf((Class<Enum>) targetClass, enumValue);
        }


        // for object array creation for ex [object, object]
        else if (langType.startsWith("[L")) {
            JsonArray items = schema.getAsJsonArray("items");
            Object array = Array.newInstance(targetClass.getComponentType(), items.size());
            referencePaths.put(path, array);

            for (int i = 0; i < items.size(); i++) {
                // Items go through the full recursion without the "null" check the list branches
                // use; a "null" item returns null and leaves that slot null. Array.set throws
                // IllegalArgumentException if a built item does not fit the component type.
                Array.set(array, i, generateObjectFromSchema(items.get(i).getAsJsonObject(), path + "[" + i + "]"));
            }

            return array;
        } else if (langType.endsWith("[]")) {
            JsonArray listValue = schema.getAsJsonArray("items");
            // An empty array is returned unregistered, so a ref to its path is not found.
            if (listValue.isEmpty())
                return Array.newInstance(targetClass.getComponentType(), 0);

            Class<?> componentType = targetClass.getComponentType();

            Object array = Array.newInstance(componentType, listValue.size());
            referencePaths.put(path, array);

            for (int i = 0; i < listValue.size(); i++) {
                Object value = generateObjectFromSchema((JsonObject) listValue.get(i), path + "[" + i + "]");
                Array.set(array, i, value);
            }
            return array;
        }
        // for Optional Class
        else if (langType.equals("Optional")) {
            JsonObject properties = schema.getAsJsonObject("properties");

            String valuePath = path.isEmpty() ? "value" : path + ".value";

            Object optionalValue = generateObjectFromSchema((JsonObject) properties.get("value"), valuePath);

            return Optional.ofNullable(optionalValue);
        } else if (langType.equals("java.lang.String")) {
            return schema.get("value").getAsString();
        } else if (langType.equals("java.util.UUID")) {
            // UUID.fromString expects the canonical hyphenated form and throws
            // IllegalArgumentException otherwise.
            return UUID.fromString(schema.get("value").getAsString());
        } else if ("java.time.LocalDateTime".equals(langType)) {
            // LocalDateTime.parse accepts only the ISO local date-time form.
            return LocalDateTime.parse(schema.get("value").getAsString());
        } else if ("java.sql.Timestamp".equals(langType)) {
            // The java.sql types are loaded through the agent jar and called by reflection. Their
            // static valueOf methods take the JDBC escape formats, and a parse error arrives
            // wrapped in InvocationTargetException.
            Class<?> timestampClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.sql.Timestamp");
            Method valueOfMethod = timestampClass.getMethod("valueOf", String.class);
            return valueOfMethod.invoke(null, schema.get("value").getAsString());
        } else if ("java.sql.Time".equals(langType)) {
            Class<?> timeClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.sql.Time");
            Method valueOfMethod = timeClass.getMethod("valueOf", String.class);
            return valueOfMethod.invoke(null, schema.get("value").getAsString());
        } else if ("java.lang.Character".equals(langType) || "char".equals(langType)) {
            // Only the first character of the value is used; an empty value throws
            // StringIndexOutOfBoundsException.
            return schema.get("value").getAsString().charAt(0);
        }
//        Wrapper classes
        else if (langType.equals("java.lang.Integer") || langType.equals("int")) {
            return Integer.parseInt(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Float") || langType.equals("float")) {
            return Float.parseFloat(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Double") || langType.equals("double")) {
            return Double.parseDouble(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Long") || langType.equals("long")) {
            return Long.parseLong(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Short") || langType.equals("short")) {
            return Short.parseShort(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Byte") || langType.equals("byte")) {
            return Byte.parseByte(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Boolean") || langType.equals("boolean")) {
            // parseBoolean never throws: only "true", in any letter case, gives true, and every
            // other string gives false.
            return Boolean.parseBoolean(schema.get("value").getAsString());
        }
        else if (langType.equals("java.sql.Date")) {
            // Expects the value in the yyyy-[m]m-[d]d form accepted by java.sql.Date.valueOf.
            Class<?> dateClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.sql.Date");
            Method valueOf = dateClass.getDeclaredMethod("valueOf", String.class);
            return valueOf.invoke(null, schema.get("value").getAsString());
        } else if (langType.equals("java.util.Date")) {
            try {
                Class<?> sdfClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.text.SimpleDateFormat");
                Constructor<?> sdfConstructor = sdfClass.getConstructor(String.class, Locale.class);
                // Date.toString() writes English day, month and zone names, whatever the default locale.
                Object sdfInstance = sdfConstructor.newInstance("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                Method parseMethod = sdfClass.getMethod("parse", String.class);
                String dateString = schema.get("value").getAsString();
                return parseMethod.invoke(sdfInstance, dateString);
            } catch (Exception e) {
                // Any failure, including a ParseException wrapped in InvocationTargetException, is
                // rethrown unchecked with the raw value in the message.
                throw new RuntimeException("Failed to parse date using reflection: " + schema.get("value").getAsString(), e);
            }
        } else if (langType.equals("java.math.BigDecimal") || langType.equals("bigDecimal")) {
            // Gson builds the BigDecimal from the primitive's text, so a value sent as a string
            // keeps all of its digits and scale.
            return schema.get("value").getAsBigDecimal();
        } else if (langType.equals("java.math.BigInteger") || langType.equals("bigInteger")) {
            return schema.get("value").getAsBigInteger();
        } else if (langType.equals("tornetia.com.google.gson.internal.LinkedTreeMap")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            LinkedTreeMap<Object, Object> linkedTreeMap = new LinkedTreeMap<>();
            referencePaths.put(path, linkedTreeMap);

            if (properties.isEmpty())
                return linkedTreeMap;

            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            sortedEntries.sort(Map.Entry.comparingByKey());

            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                Class<?> valueClass = getClassFromJsonElement(entry.getValue());

                if (valueClass == null) {
                    linkedTreeMap.put(entry.getKey(), null);
                    continue;
                }

                Object value = generateObjectFromSchema((JsonObject) entry.getValue(), path.isEmpty() ? entry.getKey() : path + "." + entry.getKey());

                linkedTreeMap.put(entry.getKey(), value);
            }
            return linkedTreeMap;
        } else if (langType.equals("java.util.ImmutableCollections$List12")) {
            // The ArrayList is registered and filled, but the list returned is a separate
            // immutable copy, so a ref to this path gets the mutable ArrayList.
            List<Object> list = new ArrayList<>();
            referencePaths.put(path, list);

            JsonArray items = schema.getAsJsonArray("items");

            if (items.isEmpty()) return list;

            int index = 0;
            for (JsonElement item : items) {
                Class<?> itemClass = getClassFromJsonElement(item);
                if (itemClass == null) {
                    list.add(null);
                    index++;
                    continue;
                }
                Object object = generateObjectFromSchema((JsonObject) item, path + "[" + index + "]");
                list.add(itemClass.cast(object));
                index++;
            }

            return List.copyOf(list);
        } else if (langType.equals("java.util.Collections$SingletonList")) {
            JsonArray items = schema.getAsJsonArray("items");

            // A singleton list is never registered. Without items, or with a "null" first item,
            // the result is a singleton holding null, and only the first item is read.
            if (items.isEmpty()) return Collections.singletonList(null);

            JsonElement item = items.get(0);
            Class<?> itemClass = getClassFromJsonElement(item);

            if (itemClass == null) return Collections.singletonList(null);

            Object object = generateObjectFromSchema((JsonObject) item, path + "[0]");
            return Collections.singletonList(itemClass.cast(object));
        } else if ("java.util.HashSet".equals(langType)) {
            // Unordered set; "null" items are skipped as in the other set branches.
            JsonArray listValue = schema.getAsJsonArray("items");

            Set<Object> set = new HashSet<>();
            referencePaths.put(path, set);

            if (listValue.isEmpty())
                return set;

            int index = 0;
            for (JsonElement item : listValue) {
                Class<?> itemClass = getClassFromJsonElement(item);
                if (itemClass == null) {
                    index++;
                    continue;
                }

                Object object = generateObjectFromSchema((JsonObject) item, path + "[" + index + "]");
                set.add(itemClass.cast(object));
                index++;
            }

            return set;
        } else {
            // Any exception from constructing, including a constructor body that rejects the
            // default arguments, sends creation to allocation without a constructor.
            try {
                obj = createObjectUsingTraditionalWay(targetClass);
            } catch (Exception e) {
                // Fall back to allocating the instance without invoking any constructor
                obj = createObjectUsingUnsafe(targetClass);
            }

            // Registering before the fields are filled lets a field's ref point back to this
            // object or to one of its ancestors.
            referencePaths.put(path, obj);

            JsonObject properties = schema.getAsJsonObject("properties");

            // Without "properties" the object is returned as created, keeping whatever the
            // constructor or the allocation left in its fields.
            if (properties != null) {
                List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
                sortedEntries.sort(Map.Entry.comparingByKey());

                for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                    String propertyName = entry.getKey();
                    JsonObject propertySchema = entry.getValue().getAsJsonObject();

                    // An unknown property name makes findFieldInHierarchy throw
                    // NoSuchFieldException, which is not caught here and ends the whole build.
                    Field field = findFieldInHierarchy(targetClass, propertyName);

                    try {
                        // If access cannot be granted, for example for a class in a module that is
                        // not opened, the property is logged and skipped, and the field keeps its
                        // current value.
                        field.setAccessible(true);
                    } catch (Exception e) {
                        SdkLogger.err("Could not set field accessible in json parser: " + field.getName() + " in class: " + targetClass.getName());
                        continue;
                    }

                    // field.getName() equals propertyName, so the path is e.g. "order.customer",
                    // or "customer" at the root.
                    String fieldPath = path.isEmpty() ? field.getName() : path + "." + field.getName();
                    Object value = generateObjectFromSchema(propertySchema, fieldPath);

                    // Setting a primitive field from a null result throws
                    // IllegalArgumentException, and a value of the wrong type does as well.
                    field.set(obj, value);
                }
            }

        }

        return obj;
    }

    /**
     * Looks for a declared field of any visibility, starting at clazz and moving to each
     * superclass in turn, but never searching Object itself. The first match wins, so if B extends
     * A and both declare "id", B's field is returned. A null class, or Object.class itself, throws
     * at once.
     */
    Field findFieldInHierarchy(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        while (clazz != null && !clazz.equals(Object.class)) {
            try {
                return clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field '" + fieldName + "' not found in class hierarchy.");
    }

    private Class<?> getClassFromJsonElement(JsonElement element) throws ClassNotFoundException, URISyntaxException {
        // The element must be a JSON object; getAsJsonObject throws IllegalStateException for a
        // primitive or an array.
        String className = element.getAsJsonObject().get("langType").getAsString();

        // Returns null for a "null" node, and callers treat that as a null item; otherwise the
        // class is loaded the same way as in generateObjectFromSchema. For example,
        // "java.lang.Integer[]" loads "[Ljava.lang.Integer;".
        if (className.equals("null"))
            return null;

        className = jvmClassName(className);
        try {
            return AgentClassLoaderWrapper.loadClass(AgentJar.get(), className);
        } catch (ClassNotFoundException e) {
            return ClassLoader.getSystemClassLoader().loadClass(className);
        }
    }

    /**
     * A name such as "java.lang.Byte[]" is loaded under its JVM name, "[Ljava.lang.Byte;".
     */
    private static String jvmClassName(String langType) {
        return langType.endsWith("[]") ? "[L" + langType.substring(0, langType.length() - 2) + ";" : langType;
    }

    /**
     * Creates an instance by calling a constructor with placeholder arguments. A class with no
     * constructors, such as an interface or an array type, makes constructors[0] throw
     * ArrayIndexOutOfBoundsException, which the caller turns into the allocation fallback.
     */
    private static Object createObjectUsingTraditionalWay(Class<?> targetClass) throws InvocationTargetException, InstantiationException, IllegalAccessException {
        Object obj = null;
        // Public constructors are preferred, and declared ones of any visibility are used only
        // when there are none. Reflection returns both arrays in no particular order, so which
        // constructor is "first" is not fixed.
        Constructor<?>[] constructors = targetClass.getConstructors();
        if (constructors.length == 0) {
            constructors = targetClass.getDeclaredConstructors();
        }

        Constructor<?> constructor = constructors[0];

        // Primitive parameters receive zero, false or '\0', and every reference parameter receives
        // null. The constructor body still runs with these values, and any field it sets is later
        // overwritten only if the JSON names that field.
        if (constructor.getParameterCount() > 0) {
            // Create an array to hold the arguments (we'll pass nulls/default values)
            Object[] args = new Object[constructor.getParameterCount()];
            Class<?>[] parameterTypes = constructor.getParameterTypes();

            for (int i = 0; i < constructor.getParameterCount(); i++) {
                Class<?> type = parameterTypes[i];

                // Set default values based on type
                if (type == int.class || type == double.class || type == float.class ||
                        type == long.class || type == short.class || type == byte.class) {
                    args[i] = 0;  // Numeric types
                } else if (type == boolean.class) {
                    args[i] = false;  // Boolean
                } else if (type == char.class) {
                    args[i] = '\0';  // Char
                } else {
                    args[i] = null;  // Non-primitive types
                }
            }

            // Needed for non-public classes and for constructors taken from
            // getDeclaredConstructors.
            constructor.setAccessible(true);
            obj = constructor.newInstance(args);
        } else {
            constructor.setAccessible(true);
            obj = constructor.newInstance();
        }

        return obj;
    }

    /**
     * Tries three ways to create an instance of c without running any constructor of c. Each later
     * way is reached only by reflection on private JDK members, after the earlier one throws.
     * Fields start at their default values of 0, false and null, and exceptions from the last
     * attempt propagate to the caller.
     */
    private static Object createObjectUsingUnsafe(Class<?> c) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        try {
            // Get the `Unsafe` class from `sun.misc` (if accessible)
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field f = unsafeClass.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            // The static theUnsafe field holds the singleton, and allocateInstance returns an
            // object of c with no constructor run.
            Object unsafe = f.get(null);

            // Get the `allocateInstance` method from Unsafe
            Method allocateInstance = unsafeClass.getMethod("allocateInstance", Class.class);
            return allocateInstance.invoke(unsafe, c);
        } catch (Exception e) {
            // If `Unsafe` is inaccessible, try using `ObjectStreamClass`
            try {
                // Get the `getConstructorId` method from `ObjectStreamClass` using reflection
                Method getConstructorId = ObjectStreamClass.class.getDeclaredMethod("getConstructorId", Class.class);
                getConstructorId.setAccessible(true);
                // The constructor ID is taken from Object, so the new instance of c runs only
                // Object's no-argument constructor.
                int constructorId = (int) getConstructorId.invoke(null, Object.class);

                // Get the `newInstance` method of ObjectStreamClass using reflection
                Method newInstance = ObjectStreamClass.class.getDeclaredMethod("newInstance", Class.class, int.class);
                newInstance.setAccessible(true);
                return newInstance.invoke(null, c, constructorId);
            } catch (Exception e1) {
                // If `ObjectStreamClass` also fails, fall back to `ObjectInputStream.newInstance`
                Method newInstance = ObjectInputStream.class.getDeclaredMethod("newInstance", Class.class, Class.class);
                newInstance.setAccessible(true);
                return newInstance.invoke(null, c, Object.class);
            }
        }
    }
}
