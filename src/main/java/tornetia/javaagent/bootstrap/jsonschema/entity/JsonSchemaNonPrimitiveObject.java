/*
 * Mutable schema node for an object or map value whose category is OBJECT or UNKNOWN. Its
 * properties map each key to a child JsonSchema, so primitives, collections, circular refs or
 * further objects can nest under it. Separate key and value sub-type strings sit beside langType.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

import java.util.Map;

public class JsonSchemaNonPrimitiveObject implements JsonSchema, JsonSchemaWithoutValues {
    private JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType;
    private String langType;
    private String keyLangSubType;
    private String valueLangSubType;
    /**
     * Keys are typed Object rather than String, unlike the type-only twin. The field is null after
     * the no-argument constructor.
     */
    private Map<Object, JsonSchema> properties;

    public JsonSchemaNonPrimitiveObject() {
    }

    /**
     * Sets only the properties; category, language type and both sub-types stay null until their
     * setters run.
     */
    public JsonSchemaNonPrimitiveObject(Map<Object, JsonSchema> properties) {
        this.properties = properties;
    }

    @Override
    public JsonEnums.JsonSchemaNonPrimitiveObjectTypes getHtType() {
        return htType;
    }

    public void setHtType(JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType) {
        this.htType = htType;
    }

    @Override
    public String getLangType() {
        return langType;
    }

    public void setLangType(String langType) {
        this.langType = langType;
    }

    public Map<Object, JsonSchema> getProperties() {
        return properties;
    }

    public void setProperties(Map<Object, JsonSchema> properties) {
        this.properties = properties;
    }

    public String getKeyLangSubType() {
        return keyLangSubType;
    }

    public void setKeyLangSubType(String keyLangSubType) {
        this.keyLangSubType = keyLangSubType;
    }

    public String getValueLangSubType() {
        return valueLangSubType;
    }

    public void setValueLangSubType(String valueLangSubType) {
        this.valueLangSubType = valueLangSubType;
    }
}
