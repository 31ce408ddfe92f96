/*
 * Gives Spring's scheduled tasks one shared scheduler pool of 16 threads. The pool is created with
 * this configuration object, sized, started and handed to the task registrar when scheduling is
 * configured, and it is shut down when the bean is destroyed.
 */
package com.miriria.f27f;

import javax.annotation.PreDestroy;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
public class F27FScheduleConfiguration implements SchedulingConfigurer {

    private final ThreadPoolTaskScheduler pool = new ThreadPoolTaskScheduler();

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        pool.setPoolSize(16);
        pool.initialize();
        pool.setThreadNamePrefix("F2FScheduler-");
        taskRegistrar.setTaskScheduler(pool);
    }

    @PreDestroy
    public void stop() {
        pool.shutdown();
    }
}
