/*
 * Empty marker interface implemented by the circular-ref, collection, object and
 * primitive-without-values classes.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

public interface JsonSchemaWithoutValues {
}
