/*
 * Builds three separate connection pools (read, write and deploy), each configured from its own
 * spring.datasource.hikari.* property group, and puts a JdbcTemplate over each one. Each pool is
 * built in a chain from a config bean to a HikariDataSource to a JdbcTemplate, and each template
 * picks its pool by bean name through @Qualifier.
 */
package com.miriria.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.logging.Logger;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration("DBConfiguration")
public class DBConfiguration {
    private static final Logger logger = Logger.getLogger(DBConfiguration.class.getName());

    /**
     * Returned empty so that Spring can bind the properties under the prefix onto it; for example,
     * spring.datasource.hikari.read.jdbc-url sets its JDBC URL.
     */
    @Bean(name = "readHikariConfig")
    @ConfigurationProperties(prefix = "spring.datasource.hikari.read")
    public HikariConfig readHikariConfig() {
        return new HikariConfig();
    }
    @Bean(name = "writeHikariConfig")
    @ConfigurationProperties(prefix = "spring.datasource.hikari.write")
    public HikariConfig writeHikariConfig() {
        return new HikariConfig();
    }
    
    @Bean(name = "deployHikariConfig")
    @ConfigurationProperties(prefix = "spring.datasource.hikari.deploy")
    public HikariConfig deployHikariConfig() {
        return new HikariConfig();
    }

    @Bean(name = "readDataSource")
    public DataSource readDataSource() {
        // This call goes through the @Configuration proxy, so it returns the bound config bean
        // rather than a fresh, unbound HikariConfig. The write and deploy pools work the same way.
        return new HikariDataSource(readHikariConfig());
    }
    @Bean(name = "writeDataSource")
    public DataSource writeDataSource() {
        return new HikariDataSource(writeHikariConfig());
    }
    @Bean(name = "deployDataSource")
    public DataSource deployDataSource() {
        return new HikariDataSource(deployHikariConfig());
    }
    
    @Bean(name = "jdbcRead")
    public JdbcTemplate readJdbcTemplate(@Qualifier("readDataSource") DataSource readds) {
        return new JdbcTemplate(readds);
    }

    @Bean(name = "jdbcWrite")
    public JdbcTemplate writeJdbcTemplate(@Qualifier("writeDataSource") DataSource writeds) {
        return new JdbcTemplate(writeds);
    }
    @Bean(name = "jdbcDeploy")
    public JdbcTemplate deployJdbcTemplate(@Qualifier("deployDataSource") DataSource deployds) {
        return new JdbcTemplate(deployds);
    }

}
