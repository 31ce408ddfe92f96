/*
 * Tests ScriptDeploymentService against the database by running init over test script folders.
 * After each run it reads db_script, information_schema and the tables the scripts create. The
 * first folder is run twice: the scripts before a broken one are applied and recorded, the broken
 * one is retried but still blocks the scripts after it, and scripts already recorded are not run
 * again. The raised folder then shows that a script runs again once its version goes up. The
 * AfterEach step removes the test rows, tables and procedure.
 */
package com.miriria.db;

import com.miriria.f27f.GatewayTestBase;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;

class ScriptDeploymentServiceTest extends GatewayTestBase {

    @Autowired
    @Qualifier(JDBCBean.DEPLOY)
    private JdbcTemplate deploy;

    /**
     * Counts tables with this name in the current schema: 0 means it does not exist, 1 means it
     * does.
     */
    private int tables(String name) {
        return db.queryForObject("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?",
                Integer.class, name);
    }

    /** Leaves db_script as the start made it, whatever the order the test classes run in. */
    @AfterEach
    void removeTheTestScripts() {
        // The backslash escapes the underscore, which LIKE would otherwise treat as any one
        // character, so only names starting with t_a match.
        db.update("DELETE FROM db_script WHERE name LIKE 't\\_a%'");
        db.execute("DROP TABLE IF EXISTS t_deploy_unversioned, t_deploy_around, t_deploy_value, t_deploy_after");
        db.execute("DROP PROCEDURE IF EXISTS t_deploy_proc");
    }

    @Test
    void scriptsDeployInOrderUntilOneFailsAndAgainOnlyWhenTheirVersionRises() {
        new ScriptDeploymentService(deploy, "classpath:/deploy-test/first").init();

        assertThat(db.queryForList("SELECT name FROM db_script WHERE name LIKE 't\\_a%' ORDER BY name", String.class))
                .containsExactly("t_a3_procedure", "t_a4_value");
        assertThat(tables("t_deploy_unversioned")).isZero();
        assertThat(tables("t_deploy_after")).isZero();
        assertThat(db.queryForObject("SELECT ROUTINE_DEFINITION FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = DATABASE() "
                + "AND ROUTINE_NAME = 't_deploy_proc'", String.class)).contains("SELECT 1;").contains("SELECT 2;");
        assertThat(db.queryForList("SELECT v FROM t_deploy_around ORDER BY v", Integer.class)).containsExactly(1, 2, 3);

        // The failed script is tried again, and still stops the ones after it.
        new ScriptDeploymentService(deploy, "classpath:/deploy-test/first").init();
        // t_deploy_value still holds only 1, so the second run did not repeat a script whose
        // version had not changed.
        assertThat(db.queryForList("SELECT v FROM t_deploy_value", Integer.class)).containsExactly(1);
        assertThat(db.queryForObject("SELECT COUNT(*) FROM db_script WHERE name = 't_a5_broken'", Integer.class)).isZero();
        assertThat(tables("t_deploy_after")).isZero();

        new ScriptDeploymentService(deploy, "classpath:/deploy-test/raised").init();
        assertThat(db.queryForList("SELECT v FROM t_deploy_value ORDER BY v", Integer.class)).containsExactly(1, 2);
        // The recorded version follows the raised script, so a later run compares against 2.
        assertThat(db.queryForObject("SELECT version FROM db_script WHERE name = 't_a4_value'", Integer.class)).isEqualTo(2);
    }
}
