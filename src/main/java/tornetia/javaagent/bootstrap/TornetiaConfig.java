/*
 * Builds a DatabaseMetaDataDto for the current driver, which is MYSQL unless setDriverName changed
 * it. Optional field overrides come from the HT_DATABASE_META_DATA environment variable, which is
 * read once when the class loads. Each getDto call builds a new DTO and applies the overrides
 * again by reflection.
 */
package tornetia.javaagent.bootstrap;

import tornetia.com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Map;

public class TornetiaConfig {
    public enum DriverName {
        MYSQL,
        POSTGRESQL
    }

    private static DriverName driverName = DriverName.MYSQL;
    private static final String customMetaData = System.getenv("HT_DATABASE_META_DATA");

    public static void setDriverName(DriverName name) {
        driverName = name;
    }

    public static DatabaseMetaDataDto getDto() {
        DatabaseMetaDataDto databaseMetaDataDto = new DatabaseMetaDataDto(driverName);
        if (customMetaData != null) {
            updateMetaData(databaseMetaDataDto);
        }
        return databaseMetaDataDto;
    }

    // The environment value is a JSON string whose content is a JSON object of field overrides
    private static void updateMetaData(DatabaseMetaDataDto databaseMetaDataDto) {
        try {
            Gson gson = new Gson();
            // The first parse unwraps the JSON string; for example, the value "{\"a\":1}"
            // including its outer quotes yields the text {"a":1}, which the next line parses as a
            // map.
            String innerJson = gson.fromJson(customMetaData, String.class);
            @SuppressWarnings("unchecked")
            Map<String, Object> updates = gson.fromJson(innerJson, Map.class);
            for (Map.Entry<String, Object> entry : updates.entrySet()) {
                String fieldName = entry.getKey();
                Object value = entry.getValue();

                Field field;
                try {
                    field = databaseMetaDataDto.getClass().getDeclaredField(fieldName);
                } catch (NoSuchFieldException e) {
                    // An unknown name is skipped, and the other overrides still apply.
                    SdkLogger.err("Unknown database metadata field in environment variable: " + fieldName);
                    continue;
                }
                Class<?> fieldType = field.getType();

                // Gson turns map numbers into Double, so a 5 given for a String field is stored as
                // "5.0".
                if (fieldType == String.class) {
                    value = value.toString();
                } else if (fieldType == int.class) {
                    if (value instanceof Double) {
                        // For int fields the Double is truncated, so 2.9 is stored as 2; a string
                        // such as "42" is parsed instead.
                        value = ((Double) value).intValue();
                    } else if (value instanceof String) {
                        value = Integer.parseInt(value.toString());
                    }
                }

                // Needed to write private fields; a value whose type still doesn't fit makes set
                // throw, which the outer catch logs, and overrides after it are not applied.
                field.setAccessible(true);
                field.set(databaseMetaDataDto, value);
            }
        } catch (Exception e) {
            SdkLogger.err("Error while updating database metadata from environment variable: " + e.getMessage());
        }
    }
}
