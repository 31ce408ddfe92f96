/*
 * Names of the read, write and deploy JdbcTemplate beans in DBConfiguration.
 */
package com.miriria.db;

public class JDBCBean {
    public static final String READ = "jdbcRead";
    public static final String WRITE = "jdbcWrite";
    public static final String DEPLOY = "jdbcDeploy";
}
