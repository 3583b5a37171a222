/*
 * Checks that getDto starts from the chosen driver's defaults and lays the HT_DATABASE_META_DATA
 * values over them.
 */
package tornetia.javaagent.bootstrap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The build sets HT_DATABASE_META_DATA for the test JVM to
 * "{\"databaseProductVersion\":\"8.0.36\",\"databaseMajorVersion\":8}".
 */
class TornetiaConfigTest {

    @Test
    void getDtoGivesDriverDefaultsWithTheEnvironmentOverrides() {
        TornetiaConfig.setDriverName(TornetiaConfig.DriverName.MYSQL);
        DatabaseMetaDataDto mysql = TornetiaConfig.getDto();
        assertEquals("MySQL", mysql.getDatabaseProductName());
        // 8.0.36 replaces the MySQL default 8.0.33. The major version 8 is the same either way.
        assertEquals("8.0.36", mysql.getDatabaseProductVersion());
        assertEquals(8, mysql.getDatabaseMajorVersion());
        assertEquals("MySQL Connector/J", mysql.getDriverName());

        TornetiaConfig.setDriverName(TornetiaConfig.DriverName.POSTGRESQL);
        DatabaseMetaDataDto postgres = TornetiaConfig.getDto();
        assertEquals("PostgreSQL", postgres.getDatabaseProductName());
        assertEquals("PostgreSQL JDBC Driver", postgres.getDriverName());
        assertEquals(42, postgres.getDriverMajorVersion());
        // The overrides apply to PostgreSQL too, so its 16.4 and 16 become 8.0.36 and 8, while its
        // product name and driver stay.
        assertEquals("8.0.36", postgres.getDatabaseProductVersion());
        assertEquals(8, postgres.getDatabaseMajorVersion());
    }
}
