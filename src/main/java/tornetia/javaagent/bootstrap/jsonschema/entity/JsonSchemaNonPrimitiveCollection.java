/*
 * Mutable schema node for a list-like value whose category is one of the two collection constants.
 * Its items hold child JsonSchema nodes, so nesting collections or objects builds a tree. Like the
 * object node, it is also marked JsonSchemaWithoutValues.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

import java.util.List;

public class JsonSchemaNonPrimitiveCollection implements JsonSchema, JsonSchemaWithoutValues {
    private JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType;
    private String langType;
    /**
     * Kept alongside langType; nothing here links the two or checks either against the items.
     */
    private String langSubType;
    private List<JsonSchema> items;

    @Override
    public JsonEnums.JsonSchemaNonPrimitiveCollectionTypes getHtType() {
        return htType;
    }

    public void setHtType(JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType) {
        this.htType = htType;
    }

    @Override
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

    public List<JsonSchema> getItems() {
        return items;
    }

    public void setItems(List<JsonSchema> items) {
        this.items = items;
    }
}
