/*
 * Evaluates a loop over a list or map: the subject instruction is computed once, then the body
 * instruction runs once per element with the element bound under mValName and, when mKeyName is
 * set, its index or key bound too. When mVariablesInstruction yields a map, that map is overlaid
 * on a copy of the caller's variables before the subject is computed. Each iteration then gets its
 * own copy of those variables, so its bindings reach neither the caller nor the next iteration.
 * The body results are collected in order into a list, which is the computed value.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EachRunnableInstruction extends RunnableInstruction {

    /**
     * mSubject yields the collection to walk; mDoPart is evaluated once per element, and its
     * results form the output list.
     */
    protected RunnableInstruction mSubject, mDoPart;
    /**
     * These are the variable names under which each element and its index or key are bound for
     * mDoPart; mKeyName may be null, in which case no key is bound.
     */
    protected String mValName, mKeyName;

    public RunnableInstruction getSubject() {
        return mSubject;
    }

    public void setSubject(final RunnableInstruction subject) {
        mSubject = subject;
    }

    public String getValName() {
        return mValName;
    }

    public void setValName(final String valName) {
        mValName = valName;
    }

    public String getKeyName() {
        return mKeyName;
    }

    public void setKeyName(final String keyName) {
        mKeyName = keyName;
    }

    public RunnableInstruction getDoPart() {
        return mDoPart;
    }

    public void setDoPart(final RunnableInstruction doPart) {
        mDoPart = doPart;
    }

    @Override
    public Object getComputedObject(final InstructionsEngineEnvironment env,
            final Map<String, Object> variables) {
        Map<String, Object> variables2 = variables;
        if (mVariablesInstruction != null) {
            final Object variablesResult =
                    mVariablesInstruction.getComputedObject(env, variables2);
            // A non-map result is ignored and the caller's map is used unchanged; a map result is
            // merged into a copy, so putAll never writes into the caller's map.
            if (variablesResult instanceof Map<?, ?>) {
                variables2 = new HashMap<String, Object>(variables2);
                variables2.putAll((Map<String, Object>) variablesResult);
            }
        }

        // The subject is evaluated with the merged variables; anything other than a List or Map,
        // including null, falls through to the empty-list branch.
        final Object subject = mSubject.getComputedObject(env, variables2);
        final boolean isArray = subject instanceof List<?>;
        final boolean isDict = subject instanceof Map<?, ?>;
        final List<Object> result;

        if (isDict || isArray) {
            final int len;

            if (isDict) {
                len = ((Map<?, ?>) subject).size();
            } else {
                len = ((List<?>) subject).size();
            }

            // The result list is presized to the element count, because exactly one body result is
            // added per element.
            final ArrayList<Object> resultList = new ArrayList<Object>(len);
            result = resultList;

            if (isArray) {
                // Example: subject ["a", "b"] with mValName "v" and mKeyName "i" runs mDoPart with
                // {v: "a", i: 0} and then {v: "b", i: 1}, returning a two-element list of its
                // results.
                for (int i = 0; i < len; ++i) {
                    // A fresh copy per iteration keeps one element's bindings from leaking into
                    // the next iteration.
                    final Map<String, Object> eachVariables = new HashMap<String, Object>(variables2);

                    eachVariables.put(mValName, ((List<?>) subject).get(i));
                    if (mKeyName != null) {
                        eachVariables.put(mKeyName, i);
                    }

                    final Object item = mDoPart.getComputedObject(env, eachVariables);
                    resultList.add(item);
                }
            } else {
                // The keys are copied into a list so they can be sorted; for {"b": 1, "a": 2} the
                // body sees "a" first and then "b", whatever order the map itself keeps.
                final List<Object> keys = new ArrayList<Object>(((Map<Object, ?>) subject).keySet());

                try {
                    Collections.sort((List) keys);
                } catch (ClassCastException e) {
                    // keys are not mutually comparable, keep map order
                }

                for (final Object key : keys) {
                    final Map<String, Object> eachVariables = new HashMap<String, Object>(variables2);

                    // Like list items, map values are bound as they are, so a number or nested map
                    // keeps its type and a null value stays null.
                    eachVariables.put(mValName, ((Map<Object, ?>) subject).get(key));
                    if (mKeyName != null) {
                        eachVariables.put(mKeyName, key);
                    }

                    final Object item = mDoPart.getComputedObject(env, eachVariables);
                    resultList.add(item);
                }
            }
        } else {
            // A subject that is not a collection produces an immutable empty list rather than
            // null.
            result = Collections.emptyList();
        }

        return result;
    }

    @Override
    public Object getExpandedDescription() {
        if (mKeyName != null) {
            return Maps.asMap(
                new Object[] { "EachRunnableInstruction", Maps.asMap(
                        new Object[]{ "subject", mSubject.getExpandedDescription(),
                                "key", mKeyName,
                                "value", mValName,
                                "do", mDoPart.getExpandedDescription() })
            });
        } else {
            return Maps.asMap(
                new Object[] { "EachRunnableInstruction", Maps.asMap(
                        new Object[]{ "subject", mSubject.getExpandedDescription(),
                                "key", mKeyName,
                                "value", mValName,
                                "do", mDoPart.getExpandedDescription() })
            });
        }
    }

    @Override
    public boolean equals(final Object object) {
        // Equality compares the variables instruction, subject, value name, key name and body.
        // mValName, mSubject and mDoPart are dereferenced directly, so they must be set on this
        // instance.
        if (!(object instanceof EachRunnableInstruction)) {
            return false;
        }

        if ((mVariablesInstruction != null
                && !mVariablesInstruction.equals(((EachRunnableInstruction) object).mVariablesInstruction))
                || (mVariablesInstruction == null && ((EachRunnableInstruction) object).mVariablesInstruction != null)) {
            return false;
        }

        if (!mSubject.equals(((EachRunnableInstruction) object).mSubject)) {
            return false;
        }
        if (!mValName.equals(((EachRunnableInstruction) object).mValName)) {
            return false;
        }

        if ((mKeyName != null && !mKeyName.equals(((EachRunnableInstruction) object).mKeyName))
                || (mKeyName == null && ((EachRunnableInstruction) object).mKeyName != null)) {
            return false;
        }

        if (!mDoPart.equals(((EachRunnableInstruction) object).mDoPart)) {
            return false;
        }

        return true;
    }
}
