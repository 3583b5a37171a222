/*
 * Common schema node contract: a language type name plus a category that each implementation
 * narrows.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

public interface JsonSchema {
    String getLangType();
    Object getHtType();
}
