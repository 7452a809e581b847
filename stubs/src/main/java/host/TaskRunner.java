// Stand-in for the host platform: the runner's "task" kind where a task needs the page that started it,
// and for task clicks (what runs when the user clicks a task in the background task list).
//
//   ./run.sh task TASKCLASS [--form ENTITY [--ids PK,...]] [--params JSON]
//       with --form, the list of ENTITY is open with the rows of --ids selected, and its page id is the
//       task's parameter "parentpageid", as when the user started the task from that list
//   ./run.sh task TASKCLICKCLASS --job TASKCLASS [--form ENTITY [--ids PK,...]] [--params JSON] [steps...]
//       the job (TASKCLASS with --params) is submitted from that list; steps (default: click run click):
//         click   the user clicks the task in the background task list
//         run     the scheduler runs the task
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public final class TaskRunner {
    private TaskRunner() {
    }

    /** With --form: opens the list, selects --ids and names its page as the task's parent page. */
    static void openParentList(Map<String, String> options, Map<String, Object> params) {
        if (!options.containsKey("form")) {
            return;
        }
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(options.get("form"));
        // the list is a tab of the main page
        p.setParentPageId("root");
        p.setRootPageId("root");
        ListView list = new ListView(p, "list");
        list.refresh();
        List<Object> pks = new ArrayList<>();
        if (options.containsKey("ids")) {
            for (String pk : options.get("ids").split(",")) {
                pks.add(pk.trim());
            }
        }
        list.fireSelect(pks);
        params.putIfAbsent("parentpageid", list.getPageId());
    }

    static void runClick(AbstractTaskClick click, Map<String, String> options, List<String> steps) throws Exception {
        FormHost.clear();
        SessionManager.getCurrent().clear();
        FormShowParameter main = new FormShowParameter();
        main.setFormId("bos_portal_main");
        main.setPageId("root");
        FormView mainView = new FormView(main, "main view");
        Map<String, Object> params = new LinkedHashMap<>();
        if (options.containsKey("params")) {
            params.putAll(JSON.parseObject(options.get("params")));
        }
        openParentList(options, params);
        JobInfo job = new JobInfo();
        job.setName(options.get("job"));
        job.setJobType(JobType.REALTIME);
        job.setTaskClassname(options.get("job"));
        job.setParams(params);
        JobFormInfo info = new JobFormInfo(job);
        info.setParentPageId((String) params.getOrDefault("parentpageid", "root"));
        info.setRootPageId("root");
        info.setClickClassName(click.getClass().getName());
        String taskId = ScheduleServiceHelper.submit(job);
        click.initialize(mainView, taskId, info);
        FormHost.drainJournal();
        Store.drainJournal();
        List<String> todo = steps.isEmpty() ? List.of("click", "run", "click") : steps;
        for (String step : Runner.steps(todo)) {
            Map<String, List<String>> before = DbDiff.snapshot();
            String outcome;
            try {
                if ("click".equals(step)) {
                    ClickEventArgs e = new ClickEventArgs(click);
                    click.click(e);
                    outcome = e.isClearTask() ? "task cleared from the list" : "task kept in the list";
                } else if ("run".equals(step)) {
                    ScheduleServiceHelper.run(taskId);
                    outcome = "task " + ScheduleServiceHelper.queryTask(taskId).getStatus();
                } else {
                    throw new IllegalArgumentException("unknown step " + step);
                }
            } catch (RuntimeException e) {
                outcome = "threw " + e;
            }
            System.out.println("== " + step);
            Runner.printSeen(before);
            System.out.println("returned: " + outcome);
        }
    }
}
