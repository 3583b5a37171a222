/*
 * Empty marker interface implemented by the three type-only node classes.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

public interface JsonSchemaTypeOnly {
}
