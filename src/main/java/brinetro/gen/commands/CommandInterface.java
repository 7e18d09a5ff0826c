/*
 * Declares a command contract with a name, a summary, a parameter schema, a mutating flag and an
 * execute step that takes a context and JSON parameters and returns JSON.
 */
package brinetro.gen.commands;

import org.json.JSONObject;

public interface CommandInterface {
    String getName();

    String getSummary();

    JSONObject getParametersSchema();

    boolean isMutating();

    JSONObject execute(CommandContext ctx, JSONObject params) throws Exception;

    /**
     * Assembles a JSON description from the four getters under the keys name, summary, mutating
     * and params.
     */
    default JSONObject describe() {
        JSONObject json = new JSONObject();
        json.put("name", getName());
        json.put("summary", getSummary());
        json.put("mutating", isMutating());
        json.put("params", getParametersSchema());
        return json;
    }
}
