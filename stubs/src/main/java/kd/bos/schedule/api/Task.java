/* Stand-in for the host platform's schedule centre: the work a job does; the centre creates the job's task class (no-arg) and calls execute with the job's parameters. */
package kd.bos.schedule.api;

import java.util.Map;

public interface Task {

    void execute(Map<String, Object> params);
}
