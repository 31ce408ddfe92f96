/*
 * Starts the Spring Boot application with scheduled tasks turned on, scanning this package and the
 * shared server package for components. It also defines the ScriptDeploymentService bean, which
 * works through the deploy JdbcTemplate on the scripts in the classpath scripts folder.
 */
package com.miriria.f27f;

import com.miriria.db.JDBCBean;
import com.miriria.db.ScriptDeploymentService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = {"com.miriria.f27f", "com.miriria.server"})
@EnableScheduling
public class F27FApplication {

    public static void main(String[] args) {
        SpringApplication.run(F27FApplication.class, args);
    }

    @Bean
    public ScriptDeploymentService scriptDeploymentService(@Qualifier(JDBCBean.DEPLOY) JdbcTemplate db) {
        return new ScriptDeploymentService(db, "classpath:/scripts");
    }
}
