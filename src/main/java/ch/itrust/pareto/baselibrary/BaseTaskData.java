/*
 * Holds one shared task list parsed from a JSON string. getInstance creates the single instance on
 * first use. setJsonString replaces the list with one BaseTask per element of the messages array.
 * getList returns null until a parse has got as far as allocating that array.
 */
package ch.itrust.pareto.baselibrary;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseTaskData {
    private String jsonString;
    private JSONObject jsonObject = null;
    private Context myContext;

    private static BaseTaskData instance = null;

    BaseTask[]  taskList;
    protected BaseTaskData(Context context) {
        myContext = context;
        taskList = null;
    }
    /**
     * The context from the first call is kept; later contexts are ignored.
     */
    public static BaseTaskData getInstance(Context context) {
        if (BaseTaskData.instance == null)
            BaseTaskData.instance = new BaseTaskData(context);

        return BaseTaskData.instance;
    }

    public void setJsonString(String jsonStr) {
        jsonString = jsonStr;

        try { 
            jsonObject = new JSONObject(jsonString);

            JSONArray taskArray = jsonObject.getJSONArray("messages");
            JSONObject jTaskObj;

            // If an element lacks a field or has a mistyped one, the JSONException is swallowed,
            // and the array keeps null entries from that index on.
            taskList = new BaseTask[taskArray.length()];
            for (int i=0; i<taskArray.length(); ++i) {
                BaseTask task = new BaseTask();

                jTaskObj = taskArray.getJSONObject(i);

                task.id = jTaskObj.getInt("id");
                task.created = jTaskObj.getString("created");
                task.description = jTaskObj.getString("description");
                task.detail = jTaskObj.getString("detail");
                task.status = jTaskObj.getString("status");
                task.owner = jTaskObj.getString("owner");
                task.duedate = jTaskObj.getString("duedate");

                taskList[i] = task;
            }
        } catch (JSONException e) {
        }
    }

    public BaseTask[] getList() {
        return taskList;
    }
}
