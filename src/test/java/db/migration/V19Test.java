/*
 * Tests a Flyway migration against a local MariaDB database. Each test rebuilds pdp_policies with
 * its own extra columns and keys, makes sure two more pdp_ tables exist, inserts two rows and runs
 * Flyway migrate. It then checks through information_schema that pdp_policies is the only pdp_
 * table left, with the expected columns and indexes and both rows kept.
 */
package db.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class V19Test {

    private final DriverManagerDataSource dataSource =
        new DriverManagerDataSource("jdbc:mariadb://localhost:3306/pdp", "pdp", "pdp");
    private final JdbcTemplate jdbc = new JdbcTemplate(dataSource);

    private void migrate(String policiesColumns) {
        // Dropping the history table means no earlier run leaves migrations recorded as already
        // applied.
        jdbc.execute("DROP TABLE IF EXISTS flyway_schema_history, pdp_policies");
        // IF NOT EXISTS reuses a table left by an earlier run; the checks still expect it gone.
        jdbc.execute("CREATE TABLE IF NOT EXISTS pdp_migrated_policies (id INT)");
        jdbc.execute("CREATE TABLE IF NOT EXISTS pdp_policy_violations (id INT)");
        jdbc.execute("CREATE TABLE pdp_policies (id INT PRIMARY KEY, name VARCHAR(50), policy_xml TEXT, " + policiesColumns + ")");
        jdbc.update("INSERT INTO pdp_policies (id, name) VALUES (?, ?), (?, ?)", 1, "a", 2, "b");
        Flyway.configure().dataSource(dataSource).baselineOnMigrate(true).load().migrate();
    }

    private List<String> names(String sql) {
        // ORDER BY 1 lets lists compare in order. In LIKE the underscore matches any one
        // character.
        return jdbc.queryForList(sql + " WHERE table_schema = DATABASE() AND table_name LIKE ? ORDER BY 1",
            String.class, "pdp_%");
    }

    private void assertMigrated(List<String> indexes) {
        assertEquals(List.of("pdp_policies"), names("SELECT table_name FROM information_schema.tables"));
        assertEquals(List.of("id", "name", "policy_xml"), names("SELECT column_name FROM information_schema.columns"));
        // DISTINCT is needed because statistics has one row per indexed column, so a two-column
        // key would show twice.
        assertEquals(indexes, names("SELECT DISTINCT index_name FROM information_schema.statistics"));
        assertEquals(List.of("a", "b"), jdbc.queryForList("SELECT name FROM pdp_policies ORDER BY id", String.class));
    }

    @Test
    void dropsTablesIndexAndColumnsWhenAllPresent() {
        migrate("authenticating_authority VARCHAR(50), user_identifier VARCHAR(50), "
            + "user_display_name VARCHAR(50), revision_parent_id INT, revision_nbr INT, latest_revision BOOLEAN, "
            + "UNIQUE KEY pdp_policy_name_revision_unique (name, revision_nbr)");
        assertMigrated(List.of("PRIMARY"));
    }

    @Test
    void skipsWhatIsAlreadyAbsentAndKeepsOtherIndexes() {
        migrate("user_identifier VARCHAR(50), latest_revision BOOLEAN, "
            + "UNIQUE KEY pdp_policy_name_unique (name)");
        // The key on name alone is kept.
        assertMigrated(List.of("pdp_policy_name_unique", "PRIMARY"));
    }
}
