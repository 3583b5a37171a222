/*
 * Type-only twin of the collection node, with the same category, language type and sub-type
 * fields. Its items hold JsonSchemaTypeOnly children, so a tree built only from these classes
 * carries no primitive values.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

import java.util.List;

public class JsonSchemaNonPrimitiveCollectionTypeOnly implements JsonSchemaTypeOnly {
    private JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType;
    private String langType;
    private String langSubType;
    /**
     * Null until setItems runs; the setter keeps the caller's list reference, so the caller's
     * later changes show through.
     */
    private List<JsonSchemaTypeOnly> items;

    public JsonEnums.JsonSchemaNonPrimitiveCollectionTypes getHtType() {
        return htType;
    }

    public void setHtType(JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType) {
        this.htType = htType;
    }

    public String getLangType() {
        return langType;
    }

    public void setLangType(String langType) {
        this.langType = langType;
    }

    public String getLangSubType() {
        return langSubType;
    }

    public void setLangSubType(String langSubType) {
        this.langSubType = langSubType;
    }

    public List<JsonSchemaTypeOnly> getItems() {
        return items;
    }

    public void setItems(List<JsonSchemaTypeOnly> items) {
        this.items = items;
    }
}
