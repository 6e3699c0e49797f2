/*
 * Stand-in for the host platform's schedule centre: a schedule plan (when a job runs): once at the start time (none
 * when null), then at every time the cron expression gives (none when null).
 */
package kd.bos.schedule.api;

import java.util.Date;

public class PlanInfo {

    private String id;
    private String jobId;
    private String name;
    private Date startTime;
    private String cronExpression;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }
}
