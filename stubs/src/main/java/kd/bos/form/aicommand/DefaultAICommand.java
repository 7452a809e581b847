// Stand-in for the host platform: the base of chat (AI) commands; the host hands a command the page it
// acts on and the command's parameters, then runs it.
package kd.bos.form.aicommand;

import kd.bos.entity.api.AICommandParameter;
import kd.bos.form.IFormView;

public abstract class DefaultAICommand {
    protected IFormView targetView;
    protected AICommandParameter params;

    /** What the command does. */
    protected abstract void execute();

    public AICommandParameter getParams() {
        return params;
    }

    /** The host's part: runs the command on the target page. */
    public void execute(IFormView targetView, AICommandParameter params) {
        this.targetView = targetView;
        this.params = params;
        execute();
    }
}
