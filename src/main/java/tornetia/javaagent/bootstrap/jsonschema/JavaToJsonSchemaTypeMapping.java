/*
 * Maps Java type names, given as strings, to JSON Schema type values from JsonEnums. These are
 * primitives such as STRING, NUMBER and NULL, ordered and unordered list kinds, and OBJECT. A
 * static initializer fills one private HashMap once, when the class loads. getJsonSchemaType then
 * looks names up in it by exact string match and answers OBJECT for any name it does not hold. The
 * map is written only in that initializer, so every later lookup reads the same fixed table.
 */
package tornetia.javaagent.bootstrap.jsonschema;

import tornetia.javaagent.bootstrap.jsonschema.entity.JsonEnums;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchemaTypes;

import java.util.HashMap;
import java.util.Map;

public class JavaToJsonSchemaTypeMapping {

    /**
     * Keyed by the exact name text the caller supplies, with no inheritance or interface check.
     * For example, "java.util.Vector" is not listed, so it maps to OBJECT rather than
     * ORDERED_LIST.
     */
    private static final Map<String, JsonSchemaTypes> javaToJsonSchemaTypeMapping;

    static {

        javaToJsonSchemaTypeMapping = new HashMap<>();

        javaToJsonSchemaTypeMapping.put("java.lang.String", JsonEnums.JsonSchemaPrimitiveTypes.STRING);

        // Numeric types
        javaToJsonSchemaTypeMapping.put("java.lang.Byte", JsonEnums.JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put("java.lang.Short", JsonEnums.JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put("java.lang.Integer", JsonEnums.JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put("java.lang.Long", JsonEnums.JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put("java.lang.Float", JsonEnums.JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put("java.math.BigDecimal", JsonEnums.JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put("java.math.BigInteger", JsonEnums.JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put("java.lang.Double", JsonEnums.JsonSchemaPrimitiveTypes.NUMBER);

        // Character is treated as a string
        javaToJsonSchemaTypeMapping.put("java.lang.Character", JsonEnums.JsonSchemaPrimitiveTypes.STRING);

        // Date
        javaToJsonSchemaTypeMapping.put("java.util.Date", JsonEnums.JsonSchemaPrimitiveTypes.STRING);

        // Ordered List
        javaToJsonSchemaTypeMapping.put("java.util.List", JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);
        javaToJsonSchemaTypeMapping.put("java.util.ArrayList", JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);
        javaToJsonSchemaTypeMapping.put("java.util.LinkedList", JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);
        // Nested classes are keyed in their binary form with '$', which is the form Class.getName
        // returns. A caller passing canonical names with '.' would miss this entry.
        javaToJsonSchemaTypeMapping.put("java.util.Collections$SingletonList", JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);
        javaToJsonSchemaTypeMapping.put("java.lang.Byte[]", JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);
        // "[B" is the Class.getName form of a byte[] array, so raw byte arrays are treated as
        // ordered lists, like the boxed "java.lang.Byte[]" entry.
        javaToJsonSchemaTypeMapping.put("[B", JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);

        // Unordered List
        javaToJsonSchemaTypeMapping.put("java.util.Set", JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST);
        javaToJsonSchemaTypeMapping.put("java.util.HashSet", JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST);
        javaToJsonSchemaTypeMapping.put("java.util.LinkedHashSet", JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST);
        javaToJsonSchemaTypeMapping.put("java.util.TreeSet", JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST);

        // Map
        javaToJsonSchemaTypeMapping.put("java.util.Map", JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        javaToJsonSchemaTypeMapping.put("java.util.HashMap", JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        javaToJsonSchemaTypeMapping.put("java.util.LinkedHashMap", JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        javaToJsonSchemaTypeMapping.put("java.util.TreeMap", JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        // Only this JDK wrapper class name is listed. Other wrapper maps fall through to the
        // OBJECT default, which gives the same result.
        javaToJsonSchemaTypeMapping.put("java.util.Collections$UnmodifiableMap", JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT);

        // Google GSON
        javaToJsonSchemaTypeMapping.put("tornetia.com.google.gson.internal.LinkedTreeMap", JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT);

        // RabbitMQ
        javaToJsonSchemaTypeMapping.put("com.rabbitmq.client.AMQP$BasicProperties", JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT);

        // UUID
        javaToJsonSchemaTypeMapping.put("java.util.UUID", JsonEnums.JsonSchemaPrimitiveTypes.STRING);

        // Generic and simple-named types
        javaToJsonSchemaTypeMapping.put("java.lang.Number", JsonEnums.JsonSchemaPrimitiveTypes.NUMBER);
        // These keys carry no package, so they match only when the caller passes the bare word,
        // such as "Enum" for enum values, not a full class name.
        javaToJsonSchemaTypeMapping.put("Array", JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);
        javaToJsonSchemaTypeMapping.put("Enum", JsonEnums.JsonSchemaPrimitiveTypes.STRING);
        javaToJsonSchemaTypeMapping.put("Optional", JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT);

        javaToJsonSchemaTypeMapping.put("LocalDateTime", JsonEnums.JsonSchemaPrimitiveTypes.STRING);

        javaToJsonSchemaTypeMapping.put("java.sql.Date", JsonEnums.JsonSchemaPrimitiveTypes.STRING);

        // These entries are for when value of var is clearly null
        javaToJsonSchemaTypeMapping.put("null", JsonEnums.JsonSchemaPrimitiveTypes.NULL);


    }

    public static JsonSchemaTypes getJsonSchemaType(String javaType) {
        // javaType must be non-null, since startsWith is called on it. Both branches use the same
        // default, so a name under the agent's own package, such as "tornetia.javaagent.Foo", gets
        // OBJECT unless it is listed.
        if (javaType.startsWith("tornetia.javaagent")) {
            return javaToJsonSchemaTypeMapping.getOrDefault(javaType, JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        }

        return javaToJsonSchemaTypeMapping.getOrDefault(javaType, JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT);

    }

}
