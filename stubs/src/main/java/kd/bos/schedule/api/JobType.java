// Stand-in for the platform's job kinds (kd.bos.schedule.api).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}
