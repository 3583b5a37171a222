/*
 * Empty marker interface shared by the three category enums in JsonEnums.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

public interface JsonSchemaTypes {
}
