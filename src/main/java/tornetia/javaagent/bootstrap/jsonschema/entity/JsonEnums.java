/*
 * Defines the three schema category enums, each tagged by the empty JsonSchemaTypes interface,
 * plus lists of constant names for membership checks against the primitive and collection
 * categories.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

import java.util.Arrays;
import java.util.List;

public class JsonEnums {
    /**
     * Holds each primitive constant's name in declaration order, since no enum here overrides
     * toString. Arrays.asList makes the list fixed-size, so calling add or remove throws; final
     * fixes only the reference.
     */
    public final static List<String> JsonSchemaPrimitiveTypesArray = Arrays.asList(
        JsonSchemaPrimitiveTypes.UNDEFINED.toString(),
        JsonSchemaPrimitiveTypes.STRING.toString(),
        JsonSchemaPrimitiveTypes.NUMBER.toString(),
        JsonSchemaPrimitiveTypes.BOOLEAN_T.toString(),
        JsonSchemaPrimitiveTypes.BOOLEAN_F.toString(),
        JsonSchemaPrimitiveTypes.NULL.toString()
    );
    /**
     * Lists ORDERED_LIST before UNORDERED_LIST, the reverse of the enum's declaration order, so
     * index positions here do not match ordinal values.
     */
    public final static List<String> JsonSchemaNonPrimitiveCollectionTypesArray = Arrays.asList(
            JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST.toString(),
            JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST.toString()
    );

    public enum JsonSchemaPrimitiveTypes implements JsonSchemaTypes {
        UNDEFINED,
        STRING,
        NUMBER,
        BOOLEAN_T,
        BOOLEAN_F,
        NULL
    }

    public enum JsonSchemaNonPrimitiveCollectionTypes implements JsonSchemaTypes {
        UNORDERED_LIST,
        ORDERED_LIST,
    }

    public enum JsonSchemaNonPrimitiveObjectTypes implements JsonSchemaTypes {
        OBJECT,
        UNKNOWN
    }
}
