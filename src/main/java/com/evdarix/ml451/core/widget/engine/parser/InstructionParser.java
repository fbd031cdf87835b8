/*
 * Turns a loosely typed template tree of strings, maps and lists into a tree of
 * RunnableInstruction objects. getRunnableInstruction is the single entry point. It tests a value
 * against an ordered chain of shape predicates and hands it to the matching builder, and each
 * builder calls getRunnableInstruction again on its sub-values, so parsing is a recursive descent.
 * The array and dictionary predicates recurse through isDynamicValue, so a list or map with
 * nothing dynamic anywhere below it becomes one StaticObjectRunnableInstruction holding the raw
 * data. The class declares no fields, so calls share no parser state.
 */
package com.evdarix.ml451.core.widget.engine.parser;

import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Strings;
import com.evdarix.ml451.core.additions.object.ExtendedObject;
import com.evdarix.ml451.core.widget.engine.functions.custom.CustomDynamicFunction;
import com.evdarix.ml451.core.widget.engine.instructions.AllVariablesRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.CallRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.CaseItem;
import com.evdarix.ml451.core.widget.engine.instructions.CaseListRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.DynamicArrayRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.DynamicDictionaryRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.DynamicStringRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.EachRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.IncludeWidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.ReadContextRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.ReadVariableRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.RunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.StaticObjectRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WidgetRunnableInstruction;
import com.evdarix.ml451.core.widget.engine.instructions.WithRunnableInstruction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstructionParser extends ExtendedObject {

    /**
     * A string starting with ':' names a widget to include, e.g. ':header'.
     */
    private boolean isIncludeWidgetInstruction(Object value) {
        return value instanceof String && ((String) value).startsWith(":");
    }

    /**
     * Any map holding the '__is_widget' key matches, whatever that key's value is.
     */
    private boolean isWidgetInstruction(Object value) {
        return value instanceof Map && ((Map) value).containsKey("__is_widget");
    }

    /**
     * There are two escape forms: a map whose only key is '_', whose value is then used unparsed,
     * or a map whose 'static' entry is true, which is kept whole. The 'static' value is cast to
     * Boolean, so when present it must be a non-null Boolean.
     */
    private boolean isEscapedInstruction(Object value) {
        if (value instanceof Map) {
            if (((Map) value).size() == 1 && ((Map) value).containsKey("_")) {
                return true;
            }
            else {
                return ((Map) value).containsKey("static") && (Boolean) ((Map) value).get("static");
            }
        }
        else {
            return false;
        }
    }

    /**
     * Matches {with: ..., do: ':name'} only when 'do' is a string beginning with ':'. Any other
     * 'do' leaves the map to the later predicates, for example as an each or a dictionary.
     */
    private boolean isWithInstruction(Object value) {
        return (value instanceof Map &&
                ((Map) value).containsKey("with") &&
                ((Map) value).containsKey("do") &&
                (((Map) value).get("do")) instanceof String &&
                ((String) ((Map) value).get("do")).startsWith(":"));
    }

    /**
     * Matches a non-empty list in which every element is a map with 'case' or 'do' and none of
     * 'with', 'from', 'each' or 'var'. The first element that breaks this rejects the whole list.
     */
    private boolean isCaseListInstruction(Object value) {
        if (value instanceof List && ((List) value).size() != 0) {
            boolean isCaseList = true;
            for (Object val : (List<Object>) value) {
                if (!(val instanceof Map)) {
                    isCaseList = false;
                    break;
                }
                Map<String, Object> dict = (Map<String, Object>) val;

                if (!(dict.containsKey("case") || dict.containsKey("do")) ||
                        dict.containsKey("with") || dict.containsKey("from") || dict.containsKey("each") || dict.containsKey("var")) {
                    isCaseList = false;
                    break;
                }
            }

            if (isCaseList) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs a 'do' key and an 'each' list of one to three items: [subject], [valueName, subject]
     * or [valueName, keyName, subject].
     */
    private boolean isEachInstruction(Object value) {
        if (!(value instanceof Map)) {
            return false;
        }
        else if (!((Map) value).containsKey("do")) {
            return false;
        }
        else {
            Object each = ((Map) value).get("each");
            if (!(each instanceof List)) {
                return false;
            }
            else {
                int len = ((List<Object>) each).size();

                return (len >= 1 & len <= 3);
            }
        }
    }

    /**
     * Matches a non-empty list whose first element is a string starting with '_', e.g. ['_sum', 1,
     * 2]. The remaining elements are the arguments.
     */
    private boolean isCallInstruction(Object value) {
        if (value instanceof List) {
            if (((List<Object>) value).size() == 0) {
                return false;
            }

            Object first = ((List<Object>) value).get(0);
            return (first instanceof String && ((String) first).startsWith("_"));
        }
        else {
            return false;
        }
    }

    /**
     * Only checks that '<' and '>' both occur somewhere, in any order, so 'a>b<c' also qualifies.
     * The builder then keeps unmatched parts as literal text.
     */
    private boolean isDynamicStringInstruction(Object value) {
        return value instanceof String && ((String) value).indexOf('<') != -1 && ((String) value).indexOf('>') != -1;
    }

    /**
     * Returns true as soon as one element is dynamic, so an empty list is static.
     */
    private boolean isDynamicArrayInstruction(Object value) {
        if (value instanceof List) {
            for (Object val : (List<Object>) value) {
                if (isDynamicValue(val)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks both values and keys. A key is a plain string, so it counts as dynamic only if it
     * starts with ':' or contains both '<' and '>'. An empty map is static.
     */
    private boolean isDynamicDictionaryInstruction(Object value) {
        if (value instanceof Map) {
            for (String key : ((Map<String, Object>) value).keySet()) {
                Object val = ((Map<String, Object>) value).get(key);
                if (isDynamicValue(val)) {
                    return true;
                }
                else if (isDynamicValue(key)) {
                    return true;
                }
            }
        }
        else {
            return false;
        }

        return false;
    }

    /**
     * Matches a one-key map whose key looks like '_(a,b)': it starts with '_', ends with ')' and
     * contains '('.
     */
    private boolean isFunctionInstruction(Object value) {
        if (value instanceof Map && ((Map) value).size() == 1) {

            String key = null;
            for (String k : ((Map<String, Object>) value).keySet()) {
                key = k;
                break;
            }

            if (key instanceof String) {
                return (key.startsWith("_") && key.endsWith(")") && key.indexOf('(') != -1);
            }
        }
        return false;
    }

    /**
     * Uses the same predicates as getRunnableInstruction, so a value is static only when none of
     * them matches, checked recursively through lists and maps.
     */
    private boolean isDynamicValue(Object value) {
        return
                isIncludeWidgetInstruction(value) ||
                        isWidgetInstruction(value) ||
                        isEscapedInstruction(value) ||
                        isFunctionInstruction(value) ||
                        isWithInstruction(value) ||
                        isCaseListInstruction(value) ||
                        isEachInstruction(value) ||
                        isCallInstruction(value) ||
                        isDynamicStringInstruction(value) ||
                        isDynamicArrayInstruction(value) ||
                        isDynamicDictionaryInstruction(value);
    }

    /**
     * The order of the tests sets the precedence between overlapping shapes. A map with
     * '__is_widget' is a widget even if it is also marked static, and a with-map wins over an
     * each-map. Anything unmatched, null included, becomes a static instruction holding the value.
     */
    public RunnableInstruction getRunnableInstruction(Object value) {
        RunnableInstruction instruction;

        if (isIncludeWidgetInstruction(value)) {
            instruction = getIncludeWidgetRunnableInstruction((String) value);
        }
        else if (isWidgetInstruction(value)) {
            instruction = getWidgetRunnableInstruction((Map<String, Object>) value);
        }
        else if (isEscapedInstruction(value)) {
            instruction = getStaticObjectRunnableInstruction(value);
        }
        else if (isFunctionInstruction(value)) {
            instruction = getFunctionRunnableInstruction(value);
        }
        else if (isWithInstruction(value)) {
            instruction = getWithRunnableInstruction(value);
        }
        else if (isCaseListInstruction(value)) {
            instruction = getCaseListRunnableInstruction(value);
        }
        else if (isEachInstruction(value)) {
            instruction = getEachRunnableInstruction(value);
        }
        else if (isCallInstruction(value)) {
            instruction = getCallRunnableInstruction(value);
        }
        else if (isDynamicStringInstruction(value)) {
            instruction = getDynamicStringRunnableInstructionOrRunnableInstruction(value);
        }
        else if (isDynamicArrayInstruction(value)) {
            instruction = getDynamicArrayRunnableInstruction(value);
        }
        else if (isDynamicDictionaryInstruction(value)) {
            instruction = getDynamicDictionaryRunnableInstruction(value);
        }
        else {
            instruction = getStaticObjectRunnableInstruction(value);
        }
        return instruction;
    }

    /**
     * Wraps an arbitrary value as a widget. Its params list is built by Lists.asList from the
     * value, and its content is the value itself, unparsed.
     */
    public RunnableInstruction getEmbeddedWidgetRunnableInstruction(Object value) {
        WidgetRunnableInstruction instruction = new WidgetRunnableInstruction();
        instruction.setParamsList((List) Lists.asList(value));

        StaticObjectRunnableInstruction content = new StaticObjectRunnableInstruction();
        content.setObject(value);

        instruction.setContent(content);

        return instruction;
    }

    /**
     * Unless the map carries '__name', the widget is wrapped in a WithRunnableInstruction whose
     * with-part is an AllVariablesRunnableInstruction. Evaluating that wrapper yields an include
     * of this widget that carries the with-part's computed value.
     */
    private RunnableInstruction getWidgetRunnableInstruction(Map<String, Object> value) {
        WidgetRunnableInstruction instruction = new WidgetRunnableInstruction();
        RunnableInstruction result = instruction;

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // The space-separated 'type' gives one params map per type: 'button primary' yields two
        // copies of the map, one with type 'button' and one with type 'primary'. Each copy drops
        // 'var' but keeps every other key, '__is_widget' and '__name' included.
        String[] types = Strings.split((String) value.get("type"), " ");

        for (String type : types) {
            Map<String, Object> tempParams = new HashMap<String, Object>(value);
            tempParams.put("type", type);
            tempParams.remove("var");

            list.add(tempParams);
        }

        instruction.setParamsList(list);

        Map<String, Object> subValue = new HashMap<String, Object>(value);

        boolean encapsulate = true;
        if (subValue.containsKey("__name")) {
            subValue.remove("__name");
            encapsulate = false;
        }

        // Removing the marker is required: left in, the content map would be classified as a
        // widget again and this method would recurse without end.
        subValue.remove("__is_widget");

        RunnableInstruction variablesInstruction = null;
        // 'var' is parsed separately into the widget's variables instruction instead of becoming
        // part of the content.
        if (subValue.containsKey("var")) {
            variablesInstruction = getRunnableInstruction(subValue.get("var"));
            subValue.remove("var");
        }

        // The content still holds 'type', which lets a dynamic dictionary treat an 'on' map inside
        // it as event handlers.
        instruction.setContent(getRunnableInstruction(subValue));

        instruction.setVariablesInstruction(variablesInstruction);

        if (encapsulate) {
            WithRunnableInstruction withInstruction = new WithRunnableInstruction();
            withInstruction.setWithPart(new AllVariablesRunnableInstruction());
            withInstruction.setWidget(instruction);

            result = withInstruction;
        }

        return result;
    }

    /**
     * ':header' gives an include named 'header'. The include is stored as a static object, so
     * evaluating the result yields the include instruction itself rather than running it.
     */
    private StaticObjectRunnableInstruction getIncludeWidgetRunnableInstruction(String value) {
        IncludeWidgetRunnableInstruction instruction = new IncludeWidgetRunnableInstruction();
        instruction.setName(value.substring(1));

        StaticObjectRunnableInstruction staticInstruction = new StaticObjectRunnableInstruction();
        staticInstruction.setObject(instruction);

        return staticInstruction;
    }

    /**
     * Only the single-key '_' form is unwrapped: {_: x} yields x unparsed, while a 'static': true
     * map is kept whole, its 'static' key included.
     */
    private StaticObjectRunnableInstruction getStaticObjectRunnableInstruction(Object value) {
        StaticObjectRunnableInstruction instruction = new StaticObjectRunnableInstruction();

        if (value instanceof Map && ((Map) value).size() == 1 && ((Map) value).containsKey("_")) {
            instruction.setObject(((Map) value).get("_"));
        }
        else {
            instruction.setObject(value);
        }

        return instruction;
    }

    /**
     * Builds a CustomDynamicFunction from a key such as '_(x,y)'. The characters from index 2 up
     * to the final ')' are split on ',' to give the argument names 'x' and 'y', and the key's
     * value is parsed as the body. The function is returned as a static value, so evaluating the
     * result yields the function, not a call of it.
     */
    private StaticObjectRunnableInstruction getFunctionRunnableInstruction(Object value) {
        CustomDynamicFunction function = new CustomDynamicFunction();

        String signature = null;
        // The loop keeps the last key, which is the only one because the predicate required a
        // single-entry map.
        for (String s : ((Map<String, Object>) value).keySet()) {
            signature = s;
        }

        function.setArgumentNames((List) Lists.asList(Strings.split(signature.substring(2, signature.length() - 1), ",")));
        function.setInstruction(getRunnableInstruction(((Map) value).get(signature)));

        StaticObjectRunnableInstruction instruction = new StaticObjectRunnableInstruction();
        instruction.setObject(function);

        return instruction;
    }

    /**
     * The widget stays null here. The 'do' string minus its ':' becomes the name copied into the
     * include built at run time.
     */
    private WithRunnableInstruction getWithRunnableInstruction(Object value) {
        WithRunnableInstruction instruction = new WithRunnableInstruction();
        instruction.setWithPart(getRunnableInstruction(((Map) value).get("with")));
        instruction.setName(((String) ((Map) value).get("do")).substring(1));
        return instruction;
    }

    /**
     * Items keep their list order. An item without 'case' gets a null predicate. An item with
     * 'case' but no 'do' gets an action parsed from null, which is a static null.
     */
    private CaseListRunnableInstruction getCaseListRunnableInstruction(Object value) {
        CaseListRunnableInstruction instruction = new CaseListRunnableInstruction();

        List<CaseItem> cases = new ArrayList<CaseItem>(((List<Map<String, Object>>) value).size());

        for (Map<String, Object> el : (List<Map<String, Object>>) value) {
            CaseItem caseItem = new CaseItem();

            if (el.containsKey("case")) {
                caseItem.setPredicate(getRunnableInstruction(el.get("case")));
                caseItem.setAction(getRunnableInstruction(el.get("do")));
            }
            else {
                caseItem.setPredicate(null);
                caseItem.setAction(getRunnableInstruction(el.get("do")));
            }

            cases.add(caseItem);
        }
        instruction.setCases(cases);

        return instruction;
    }

    private EachRunnableInstruction getEachRunnableInstruction(Object value) {
        EachRunnableInstruction instruction = new EachRunnableInstruction();

        List<Object> each = (List<Object>) ((Map) value).get("each");

        // The subject is always the last item, parsed as an instruction, while the names are cast
        // to String. ['v', 'k', '<@rows>'] sets value name 'v', key name 'k' and a subject that
        // reads variable 'rows'.
        int eachLen = each.size();
        // subject
        instruction.setSubject(getRunnableInstruction(each.get(eachLen - 1)));
        if (eachLen > 1) {
            instruction.setValName((String) each.get(0));
        }
        if (eachLen > 2) {
            instruction.setKeyName((String) each.get(1));
        }

        instruction.setDoPart(getRunnableInstruction(((Map) value).get("do")));

        return instruction;
    }

    private CallRunnableInstruction getCallRunnableInstruction(Object value) {
        CallRunnableInstruction instruction = new CallRunnableInstruction();
        instruction.setName(((String) ((List<Object>) value).get(0)).substring(1));

        List<Object> rawArguments = ((List<Object>) value).subList(1, ((List<Object>) value).size());

        int len = rawArguments.size();
        if (len != 0) {
            List<RunnableInstruction> arguments = new ArrayList<RunnableInstruction>(len);

            for (int i = 0; i < len; i++) {
                arguments.add(getRunnableInstruction(rawArguments.get(i)));
            }

            instruction.setArguments(arguments);
        }

        return instruction;
    }

    private RunnableInstruction getDynamicStringRunnableInstructionOrRunnableInstruction(Object value) {
        RunnableInstruction instruction;
        String string = (String) value;

        List<Object> components = new ArrayList<Object>();

        char c;
        int len = string.length();
        int i = 0, numCharsBefore = 0;
        // numCharsBefore counts the length of the current literal run, which is flushed when a '<'
        // or the end of the string is reached.
        while (i < len) {
            c = string.charAt(i);
            if (c == '<') {
                if (numCharsBefore != 0) {
                    components.add(string.substring(i - numCharsBefore, i));
                    numCharsBefore = 0;
                }

                int start, length, numlt;

                start = ++i;
                length = 0;
                numlt = 1;
                // Scans to the matching '>'. length counts every consumed character including that
                // closing '>', so the reference text is substring(start, start + length - 1).
                while (numlt > 0 && i < len) {
                    c = string.charAt(i);
                    if (c == '>') {
                        numlt--;
                    }
                    else if (c == '<') {
                        numlt++;
                    }

                    i++;
                    length++;
                }

                // An unclosed '<' turns the rest of the string into one literal, '<' included,
                // because start + length has reached len. 'a>b<c' yields the literals 'a>b' and
                // '<c'.
                if (numlt != 0) {
                    components.add(string.substring(start - 1, start + length));
                }
                else if (start == 1 && length == len - 1) {
                    instruction = getRunnableInstructionWithReference(string.substring(start, start + length - 1));
                    return instruction;
                }
                else {
                    components.add(getRunnableInstructionWithReference(string.substring(start, start + length - 1)));
                }
            }
            else {
                numCharsBefore++;
                i++;
            }
        }

        if (numCharsBefore != 0) {
            components.add(string.substring(i - numCharsBefore, i));
        }

        DynamicStringRunnableInstruction runnableInstruction = new DynamicStringRunnableInstruction();
        instruction = runnableInstruction;
        runnableInstruction.setComponents(components);

        return instruction;
    }

    /**
     * A leading '@' reads a variable, and anything else reads the context. A name containing both
     * '<' and '>' is itself parsed as a dynamic string, so '@<key>' reads the variable whose name
     * comes from reading the context entry 'key'.
     */
    private RunnableInstruction getRunnableInstructionWithReference(String string) {
        RunnableInstruction instruction;

        if (string.startsWith("@")) {
            ReadVariableRunnableInstruction readVariable = new ReadVariableRunnableInstruction();
            instruction = readVariable;

            if (string.indexOf('<') != -1 && string.indexOf('>') != -1) {
                readVariable.setDynamicName(getDynamicStringRunnableInstructionOrRunnableInstruction(string.substring(1)));
            }
            else {
                readVariable.setName(string.substring(1));
            }
        }
        else {
            ReadContextRunnableInstruction readContext = new ReadContextRunnableInstruction();
            instruction = readContext;

            if (string.indexOf('<') != -1 && string.indexOf('>') != -1) {
                readContext.setDynamicName(getDynamicStringRunnableInstructionOrRunnableInstruction(string));
            }
            else {
                readContext.setName(string);
            }
        }

        return instruction;
    }

    /**
     * Every element is parsed, so static elements become their own static instructions beside the
     * dynamic ones.
     */
    private DynamicArrayRunnableInstruction getDynamicArrayRunnableInstruction(Object value) {
        DynamicArrayRunnableInstruction instruction = new DynamicArrayRunnableInstruction();

        List<Object> list = (List<Object>) value;
        int len = list.size();
        List<RunnableInstruction> components = new ArrayList<RunnableInstruction>(len);


        for (Object el : list) {
            components.add(getRunnableInstruction(el));
        }

        instruction.setComponents(components);

        return instruction;
    }

    private DynamicDictionaryRunnableInstruction getDynamicDictionaryRunnableInstruction(Object value) {
        DynamicDictionaryRunnableInstruction instruction = new DynamicDictionaryRunnableInstruction();

        Map<String, Object> dict = (Map<String, Object>) value;
        int len = dict.size();
        Map<String, RunnableInstruction> mapping = new HashMap<String, RunnableInstruction>(len);

        boolean hasDynamicKeys = false;

        for (String key : dict.keySet()) {
            // 'var' sets the dictionary's variables instruction and is left out of the mapping.
            if ("var".equals(key)) {
                instruction.setVariablesInstruction(getRunnableInstruction(dict.get("var")));
                continue;
            }
            else if ("on".equals(key) && dict.containsKey("type") && (dict.get("on")) instanceof Map) {

                Map<String, RunnableInstruction> on = new HashMap<String, RunnableInstruction>(((Map) dict.get("on")).size());

                for (String k : ((Map<String, Object>) dict.get("on")).keySet()) {
                    on.put(k, getRunnableInstruction(((Map<String, Object>) dict.get("on")).get(k)));
                }

                StaticObjectRunnableInstruction staticInstruction = new StaticObjectRunnableInstruction();
                staticInstruction.setObject(on);

                mapping.put(key, staticInstruction);
                continue;
            }

            // Only keys that reach this point are checked, so neither 'var' nor a handler 'on' can
            // set the flag.
            if (!hasDynamicKeys && isDynamicValue(key)) {
                hasDynamicKeys = true;
            }

            mapping.put(key, getRunnableInstruction(dict.get(key)));
        }

        // If any key is dynamic, every mapping key is parsed as well, 'on' included. Plain keys
        // become static instructions holding the key string.
        if (hasDynamicKeys) {
            Map<String, RunnableInstruction> dynamicKeys = new HashMap<String, RunnableInstruction>(len);

            for (String key : mapping.keySet()) {
                dynamicKeys.put(key, getRunnableInstruction(key));
            }

            instruction.setDynamicKeys(dynamicKeys);
        }

        instruction.setMapping(mapping);

        return instruction;
    }
}
