/*
 * Builds one fixed set of database and driver metadata from the driver chosen. POSTGRESQL gets
 * PostgreSQL 16.4 with driver 42.7.4, and every other value gets MySQL 8.0.33 with Connector/J
 * 8.0.33. The getters hand the fields back as set, and the class has no setters.
 */
package tornetia.javaagent.bootstrap;

/**
 * What a java.sql.DatabaseMetaData reports of the database and its driver. Field names are the
 * keys that HT_DATABASE_META_DATA overrides.
 */
public class DatabaseMetaDataDto {
    private String databaseProductName;
    private String databaseProductVersion;
    private int databaseMajorVersion;
    private int databaseMinorVersion;
    private String driverName;
    private String driverVersion;
    private int driverMajorVersion;
    private int driverMinorVersion;

    /**
     * The check uses ==, so a null driver raises nothing and lands in the MySQL branch.
     */
    public DatabaseMetaDataDto(TornetiaConfig.DriverName driver) {
        if (driver == TornetiaConfig.DriverName.POSTGRESQL) {
            databaseProductName = "PostgreSQL";
            databaseProductVersion = "16.4";
            // Major and minor repeat the numbers of the version string, so 16.4 gives 16 and 4.
            databaseMajorVersion = 16;
            databaseMinorVersion = 4;
            driverName = "PostgreSQL JDBC Driver";
            driverVersion = "42.7.4";
            driverMajorVersion = 42;
            driverMinorVersion = 7;
        } else {
            databaseProductName = "MySQL";
            databaseProductVersion = "8.0.33";
            databaseMajorVersion = 8;
            databaseMinorVersion = 0;
            driverName = "MySQL Connector/J";
            // This driver version string carries a prefix, but its major and minor are still 8 and
            // 0.
            driverVersion = "mysql-connector-j-8.0.33";
            driverMajorVersion = 8;
            driverMinorVersion = 0;
        }
    }

    public String getDatabaseProductName() {
        return databaseProductName;
    }

    public String getDatabaseProductVersion() {
        return databaseProductVersion;
    }

    public int getDatabaseMajorVersion() {
        return databaseMajorVersion;
    }

    public int getDatabaseMinorVersion() {
        return databaseMinorVersion;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public int getDriverMajorVersion() {
        return driverMajorVersion;
    }

    public int getDriverMinorVersion() {
        return driverMinorVersion;
    }
}
