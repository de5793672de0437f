package ch.itrust.pareto.baselibrary;

/**
 * One entry of the task list that BaseTaskData parses.
 */
public class BaseTask {
	public int id;
	public String created;
	public String description;
	public String detail;
	public String status;
	public String owner;
	public String duedate;
}
