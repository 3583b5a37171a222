/*
 * Holds the same two fields as JsonSchemaPrimitiveTypeOnly but is marked JsonSchemaWithoutValues
 * rather than JsonSchema. Without a cast, it cannot go into collection or object children, whose
 * items and properties are typed JsonSchema.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

public class JsonSchemaPrimitiveWithoutValues implements JsonSchemaWithoutValues {
    private JsonEnums.JsonSchemaPrimitiveTypes htType;
    private String langType;

    public JsonSchemaPrimitiveWithoutValues(JsonEnums.JsonSchemaPrimitiveTypes htType, String langType) {
        this.htType = htType;
        this.langType = langType;
    }

    public JsonEnums.JsonSchemaPrimitiveTypes getHtType() {
        return htType;
    }

    public void setHtType(JsonEnums.JsonSchemaPrimitiveTypes htType) {
        this.htType = htType;
    }

    public String getLangType() {
        return langType;
    }

    public void setLangType(String langType) {
        this.langType = langType;
    }
}
