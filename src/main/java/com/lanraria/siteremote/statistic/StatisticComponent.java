/*
 * Registers statistics with the job system and owns the single StatisticManager that its jobs
 * share. The constructor checks both arguments, opens the manager's database, and registers a
 * creator that answers to the name StatisticDataJob.Name. Call close last, because it closes that
 * shared database.
 */
package com.lanraria.siteremote.statistic;

import android.content.Context;

import com.lanraria.siteremote.jobs.IJobCreator;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;

public class StatisticComponent {
    private StatisticManager statisticManager;

    public StatisticComponent(Context context, JobCreators jobCreator){
        if (jobCreator == null){
            throw new IllegalArgumentException("jobCreator is null");
        }
        if (context == null){
            throw new IllegalArgumentException("context is null");
        }
        statisticManager = new StatisticManager(context);
        jobCreator.add(new IJobCreator() {
            @Override
            public Boolean isSupported(String name) {
                return StatisticDataJob.Name.equals(name);
            }

            @Override
            public String[] getSupportedJobs() {
                return new String[]{StatisticDataJob.Name};
            }

            @Override
            public Job create(String name) {
                // The name argument is not checked here, so each call builds a new job bound to
                // the same manager instance.
                return new StatisticDataJob(statisticManager);
            }
        });
    }

    public void close(){
        statisticManager.close();
    }

    public StatisticManager getManager(){
        return statisticManager;
    }
}
