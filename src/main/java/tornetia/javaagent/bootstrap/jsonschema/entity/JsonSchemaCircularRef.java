/*
 * Mutable schema node holding a category, a language type, a ref string and a properties map keyed
 * by Object. Unlike the other node classes, its category stays typed as Object, so any value can
 * be stored there.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

import java.util.Map;

public class JsonSchemaCircularRef implements JsonSchema, JsonSchemaWithoutValues {
    private Object htType;
    private String langType;
    private String ref;
    private Map<Object, JsonSchema> properties;

    @Override
    public Object getHtType() {
        return htType;
    }

    public void setHtType(Object htType) {
        this.htType = htType;
    }

    @Override
    public String getLangType() {
        return langType;
    }

    public void setLangType(String langType) {
        this.langType = langType;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public Map<Object, JsonSchema> getProperties() {
        return properties;
    }

    public void setProperties(Map<Object, JsonSchema> properties) {
        this.properties = properties;
    }
}
