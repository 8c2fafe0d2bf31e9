/*
 * Drops two obsolete pdp tables, then looks up information_schema for pdp_policies in the current
 * database and drops a unique index and six columns only if each is still present. Because each
 * drop is guarded by that check, the migration works whether or not earlier schemas already lacked
 * them.
 */
package db.migration;

import java.util.List;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class V19__drop_unused_tables_columns_if_present extends BaseJavaMigration {

    private final List<String> obsoleteColumns = List.of(
        "authenticating_authority",
        "user_identifier",
        "user_display_name",
        "revision_parent_id",
        "revision_nbr",
        "latest_revision"
    );


    @Override
    public void migrate(Context context) {
        // Passing true suppresses close, so the template does not close the connection Flyway
        // owns.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(new SingleConnectionDataSource(context.getConnection(), true));

        jdbcTemplate.execute("DROP TABLE IF EXISTS pdp_migrated_policies");
        jdbcTemplate.execute("DROP TABLE IF EXISTS pdp_policy_violations");

        // Checked first because dropping an absent index fails rather than being skipped.
        if(exists(jdbcTemplate, "statistics", "index_name", "pdp_policy_name_revision_unique")) {
            jdbcTemplate.execute("ALTER TABLE pdp_policies DROP INDEX pdp_policy_name_revision_unique");
        }

        // Each column is checked and dropped separately, so any already missing are skipped.
        obsoleteColumns.stream()
            .filter(column -> exists(jdbcTemplate,
                                     "columns",
                                     "column_name",
                                     column))
            .forEach(column -> jdbcTemplate.execute("ALTER TABLE pdp_policies DROP COLUMN " + column));
    }

    private boolean exists(JdbcTemplate jdbcTemplate, String schemaTable, String nameColumn, String name) {
        // statistics has one row per indexed column, so a two-column index counts 2; any count
        // above zero means present.
        Integer count = jdbcTemplate.queryForObject(
            "SELECT COUNT(*) FROM information_schema." + schemaTable + " " +
                "WHERE table_schema = DATABASE() AND table_name = 'pdp_policies' AND " + nameColumn + " = ?",
        Integer.class, name);
        // A null result is treated as absent.
        return count != null && count > 0;
    }
}
