/*
 * Mutable leaf schema node for a scalar: a primitive category, a language type name and the value
 * kept as a string. Of the JsonSchema classes shown, it is the only one not also marked
 * JsonSchemaWithoutValues.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

public class JsonSchemaPrimitive implements JsonSchema {
    private JsonEnums.JsonSchemaPrimitiveTypes htType;
    private String langType;
    private String value;

    /**
     * Stores the three arguments as given, without checking that the value text fits the category.
     */
    public JsonSchemaPrimitive(JsonEnums.JsonSchemaPrimitiveTypes htType, String langType, String value) {
        this.htType = htType;
        this.langType = langType;
        this.value = value;
    }

    public JsonSchemaPrimitive() {
    }

    @Override
    public JsonEnums.JsonSchemaPrimitiveTypes getHtType() {
        return htType;
    }

    public void setHtType(JsonEnums.JsonSchemaPrimitiveTypes htType) {
        this.htType = htType;
    }

    @Override
    public String getLangType() {
        return langType;
    }

    public void setLangType(String langType) {
        this.langType = langType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
