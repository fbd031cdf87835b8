/*
 * Evaluates JSON-encoded instruction templates through a WidgetLayoutDataSource's engine
 * environment and checks what the built-in functions return, grouped by strings, math,
 * collections, comparison, session, I/O and sub-activity start. setUp builds an ML451Activity
 * before the environment, and the activity test later reaches it through
 * ML451Activity.getCurrent(). The environment is bound to the session named "functions", so values
 * one eval writes are seen by later evals and by direct Session.byName lookups. eval parses each
 * template with InstructionParser and computes it against the fixed variables n = 3 and names =
 * [b, c, a].
 */
package com.evdarix.ml451.core.widget.engine.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evdarix.ml451.core.activity.ML451Activity;
import com.evdarix.ml451.core.activity.ML451SubActivity;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.session.Session;
import com.evdarix.ml451.core.widget.base.WidgetLayoutDataSource;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.parser.InstructionParser;
import com.sun.net.httpserver.HttpServer;

import net.arnx.jsonic.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The built-in functions, called by name from parsed templates in a layout data source's
 * environment.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicFunctionsManagerTest {
    private String mDirectory;
    private InstructionsEngineEnvironment mEnv;

    @Before
    public void setUp() {
        Robolectric.buildActivity(ML451Activity.class).setup();
        // Cutting "/widgets.json" off the resource URL gives the folder URL, and _url results are
        // checked against it as a prefix, for example mDirectory + "/img/a.png".
        mDirectory = getClass().getResource("/com/evdarix/ml451/core/widget/base/widgets.json").toString().replace("/widgets.json", "");
        // The session named "functions" is the one session() and io() later read back through
        // Session.byName, so both sides must use the same name.
        mEnv = new WidgetLayoutDataSource(mDirectory, "label", "widgets", "json", Session.byName("functions")).getEnv();
    }

    private Object eval(String template) {
        Map<String, Object> variables = Maps.asMap("n", 3, "names", Lists.asList("b", "c", "a"));
        return new InstructionParser().getRunnableInstruction(JSON.decode(template)).getComputedObject(mEnv, variables);
    }

    /**
     * Results can come back as any Number subtype, so they are compared as float; a non-Number
     * result throws ClassCastException here.
     */
    private float number(String template) {
        return ((Number) eval(template)).floatValue();
    }

    @Test
    public void strings() {
        // The pieces are concatenated: "AB", then "cd", then "ell" (three characters of "hello"
        // from index 1), then " 3" from the <@n> variable.
        assertEquals("ABcdell 3", eval("[\"_string\", [\"_uppercase\", \"ab\"], [\"_lowercase\", \"CD\"], [\"_substring\", \"hello\", 1, 3], \" <@n>\"]"));
        assertEquals("a\nb", eval("[\"_nolinebreak\", {\"_\": \"a<br/>b\"}]"));
        // Tags are stripped, <br/> becomes a newline and &amp; is unescaped to &.
        assertEquals("a\nb & c", eval("[\"_nohtml\", {\"_\": \"<b>a</b><br/>b &amp; c\"}]"));
        // _prefix answers with a number, 1 here because "hello" starts with "he".
        assertEquals(1f, number("[\"_prefix\", \"hello\", \"he\"]"), 0);
        // A negative start counts from the end.
        assertEquals("llo", eval("[\"_substring\", \"hello\", -3, 3]"));
    }

    @Test
    public void math() {
        // 1 + 2 × n with n = 3 gives 7.
        assertEquals(7f, number("[\"_add\", 1, [\"_multiply\", 2, \"<@n>\"]]"), 0);
        // (9 − 4) / 2 gives 2.5, so division is not integer division.
        assertEquals(2.5f, number("[\"_divide\", [\"_subtract\", 9, 4], 2]"), 0);
        assertEquals(4f, number("[\"_max\", 1, 4, [\"_min\", 3, 5]]"), 0);
        // -2.7 floors to -3, not to -2, so rounding is toward negative infinity.
        assertEquals(-3f, number("[\"_floor\", -2.7]"), 0);
        // A fractional divisor is kept whole, and a zero divisor gives a number instead of throwing.
        assertEquals(1.7f, number("[\"_modulo\", 7.5, 2.9]"), 1e-5);
        // The divisor is the string "0", yet the result is float positive infinity, so it is used
        // as a number.
        assertEquals(Float.POSITIVE_INFINITY, number("[\"_divide\", 1, \"0\"]"), 0);
    }

    @Test
    public void collections() {
        // _sort turns [b, c, a] into [a, b, c], which _join links with "-".
        assertEquals("a-b-c", eval("[\"_join\", [\"_sort\", \"<@names>\"], \"-\"]"));
        // Compared against the Integer 4, not 4f, so _length returns an Integer for the
        // four-element range.
        assertEquals(4, eval("[\"_length\", [\"_range\", 1, 4]]"));
        // _split gives [x, y, z], and _filter drops the element equal to "y", leaving x and z.
        assertEquals("x,z", eval("[\"_join\", [\"_filter\", [\"_split\", \"x y z\", \" \"], \"y\"], \",\"]"));
        // More indexes than values, and a negative start counting from the end.
        assertEquals("xabc", eval("[\"_join\", [\"_insert\", [\"a\", \"b\", \"c\"], [\"x\"], [0, 1, 2]], \"\"]"));
        // Start -2 is index 3 of the five values, and length 2 takes [4, 5].
        assertEquals("4,5", eval("[\"_join\", [\"_subarray\", [1, 2, 3, 4, 5], -2, 2], \",\"]"));
    }

    @Test
    public void activity() {
        // What _activity hands ML451SubActivity is taken by its first start: the same intent again
        // (the activity re-created) closes instead of throwing.
        Intent intent = new Intent().putExtra(ML451SubActivity.EXTRA_451_WIDGET_INSTRUCTION_ID, ML451Activity.getCurrent()
                .putWidgetInstructionInfo(Maps.asMap("source", ":color", "env", mEnv, "variables", new HashMap<String, Object>())));
        Robolectric.buildActivity(ML451SubActivity.class, intent).setup();
        // Only create() runs on the second controller: the activity must already be finishing once
        // onCreate finds the id's info taken.
        ActivityController<ML451SubActivity> again = Robolectric.buildActivity(ML451SubActivity.class, intent).create();
        assertTrue(again.get().isFinishing());
        // Destroying the second activity keeps it from outliving the test.
        again.destroy();
    }

    @Test
    public void compare() {
        // Both operands are true: _greaterthan holds for 3, 2, 1, and _is counts n (the integer 3)
        // as equal to 3.0.
        assertEquals("yes", eval("[\"_if\", [\"_and\", [\"_greaterthan\", 3, 2, 1], [\"_is\", \"<@n>\", 3.0]], \"yes\", \"no\"]"));
        // 3 ≤ 2 is false and _not 1 is false, so _or is false and "no" is picked.
        assertEquals("no", eval("[\"_if\", [\"_or\", [\"_lowerthanequal\", 3, 2], [\"_not\", 1]], \"yes\", \"no\"]"));
        // With a null first argument, _defined returns its second argument.
        assertEquals("d", eval("[\"_defined\", null, \"d\"]"));
    }

    @Test
    public void session() {
        eval("[\"_set\", \"k\", 5]");
        eval("[\"_setall\", {\"m\": \"<@n>\"}]");
        assertEquals(5, ((Number) eval("[\"_get\", \"k\"]")).intValue());
        // The session holds the number 3, so "<@n>" was resolved before _setall stored it.
        assertEquals(3, ((Number) Session.byName("functions").get("m")).intValue());
        eval("[\"_unset\", \"k\"]");
        // After _unset, _get falls back to its second argument.
        assertEquals("none", eval("[\"_get\", \"k\", \"none\"]"));
    }

    @Test
    public void io() throws Exception {
        Map<String, Object> data = (Map<String, Object>) eval("[\"_include\", \"data\"]");
        assertEquals(1, ((Number) data.get("on")).intValue());
        // The inner quotes are escaped twice, once for the Java literal and once for the JSON
        // template, so _json receives the text {"x": 2}.
        assertEquals(2, ((Number) ((Map<?, ?>) eval("[\"_json\", \"{\\\"x\\\": 2}\"]")).get("x")).intValue());
        assertEquals(mDirectory + "/img/a.png", eval("[\"_url\", \"img/a.png\"]"));
        // Lowercasing makes the hex comparison independent of the case _md5 returns.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", eval("[\"_md5\", \"abc\"]").toString().toLowerCase());
        // _functions loads the extra functions from "functions", which provide the _twice used
        // next, so this call must come first.
        eval("[\"_functions\", \"functions\"]");
        assertEquals(8f, number("[\"_twice\", 4]"), 0);
        Object callback = eval("{\"_(a)\": [\"_add\", \"<@a>\", \"<@n>\"]}");
        // applyCallback runs the "_(a)" map with a = 2 and its own variables n = 3, giving 2 + 3 =
        // 5.
        assertEquals(5f, ((Number) DynamicFunctionsManager.applyCallback(callback, Lists.asList(2), Maps.asMap("n", 3), mEnv)).floatValue(), 0);
        // The third argument of _date adds the time.
        assertTrue(((String) eval("[\"_date\", 0, \"short\", \"short\"]")).contains(":"));

        // _http stores the body under "result" of the map its fourth argument names.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        Map<String, Object> request = new HashMap<>();
        Session.byName("functions").put("request", request);
        eval("[\"_http\", \"get\", \"http://127.0.0.1:" + server.getAddress().getPort() + "/\", {}, \"request\"]");
        // The response arrives asynchronously: the loop idles the main looper in 50 ms steps, up
        // to 100 rounds, until "result" appears.
        for (int i = 0; i < 100 && request.get("result") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        server.stop(0);
        assertEquals("ok", request.get("result"));
    }
}
