/*
 * Leaf of the type-only tree: a primitive category and a language type name, with no value field.
 * The only constructor sets both fields, and the setters can replace them.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

public class JsonSchemaPrimitiveTypeOnly implements JsonSchemaTypeOnly {
    private JsonEnums.JsonSchemaPrimitiveTypes htType;
    private String langType;

    public JsonSchemaPrimitiveTypeOnly(JsonEnums.JsonSchemaPrimitiveTypes htType, String langType) {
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
