// Stand-in for the host platform: how the scheduler runs a job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
