/*
 * Type-only twin of the object node, with the same category, language type and key and value
 * sub-type fields. Its properties map String keys to JsonSchemaTypeOnly children, so nested
 * entries hold types and no values.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

import java.util.Map;

public class JsonSchemaNonPrimitiveObjectTypeOnly implements JsonSchemaTypeOnly {
    private JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType;
    private String langType;
    private String keyLangSubType;
    private String valueLangSubType;
    /**
     * Keys are Strings here, so any non-String key from the JsonSchemaNonPrimitiveObject form must
     * be turned into text first. The field stays null until setProperties runs, because no
     * constructor takes it.
     */
    private Map<String, JsonSchemaTypeOnly> properties;

    public JsonEnums.JsonSchemaNonPrimitiveObjectTypes getHtType() {
        return htType;
    }

    public void setHtType(JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType) {
        this.htType = htType;
    }

    public String getLangType() {
        return langType;
    }

    public void setLangType(String langType) {
        this.langType = langType;
    }

    public Map<String, JsonSchemaTypeOnly> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, JsonSchemaTypeOnly> properties) {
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
