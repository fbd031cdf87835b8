/*
 * Builds a widget view from a template. The params list picks the view class through the data
 * source's params mapping, and the caller's variables are chained with the template's own
 * variables instruction. The view is then constructed reflectively with those variables, the
 * content instruction, both names and the parent context number. Construction is queued on
 * TaskManager.main(), and the result is read back through a ValueHolder. Include instructions
 * create copies of templates through the copy constructor and set the names before evaluation.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.additions.ValueHolder;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

public class WidgetRunnableInstruction extends RunnableInstruction {

    /**
     * These are candidate param maps tried in order; the first one that maps to a widget class
     * decides the class.
     */
    protected List<Map<String, Object>> mParamsList;
    protected RunnableInstruction mContent;
    /**
     * mName is the requested name and mComputedName the resolved variant name, and both are handed
     * to the view constructor.
     */
    protected String mName, mComputedName;

    public List<Map<String, Object>> getParamsList() {
        return mParamsList;
    }

    public void setParamsList(final List<Map<String, Object>> paramsList) {
        mParamsList = paramsList;
    }

    public RunnableInstruction getContent() {
        return mContent;
    }

    public void setContent(final RunnableInstruction content) {
        mContent = content;
    }

    public String getName() {
        return mName;
    }

    public void setName(final String name) {
        mName = name;
    }

    public String getComputedName() {
        return mComputedName;
    }

    public void setComputedName(final String name) {
        mComputedName = name;
    }

    public WidgetRunnableInstruction() {
    }

    /**
     * This is a shallow copy: the params list, content and variables instruction are shared with
     * the template. Reassigning fields on the copy leaves the template alone, but mutating those
     * shared objects affects both.
     */
    public WidgetRunnableInstruction(final WidgetRunnableInstruction widgetTemplate) {
        this();

        mParamsList = widgetTemplate.mParamsList;
        mContent = widgetTemplate.mContent;
        mName = widgetTemplate.mName;
        mComputedName = widgetTemplate.mComputedName;
        mVariablesInstruction = widgetTemplate.mVariablesInstruction;
    }

    @Override
    public Object getComputedObject(final InstructionsEngineEnvironment env,
            final Map<String, Object> variables) {
        Class<? extends WidgetView> widgetClass = null;
        for (final Map<String, Object> params : mParamsList) {
            widgetClass = env.dataSource.getParamsMapping().getWidgetClassForParams(params);
            if (widgetClass != null) {
                break;
            }
        }

        final Object result;
        // An empty params list, or no matching class, gives null.
        if (widgetClass == null) {
            result = null;
        } else {
            // The caller's variables come first in the chain, so the template's variables
            // instruction can read and override them.
            RunnableInstruction variablesInstruction = new StaticObjectRunnableInstruction();
            ((StaticObjectRunnableInstruction) variablesInstruction).mObject = variables;

            if (mVariablesInstruction != null) {
                // Concat variables
                final VariablesChainRunnableInstruction variablesChainInstruction =
                        new VariablesChainRunnableInstruction();
                variablesChainInstruction.mComponents = (List<RunnableInstruction>) Lists.asList(
                        variablesInstruction, mVariablesInstruction);
                variablesInstruction = variablesChainInstruction;
            }

            final ValueHolder holder = new ValueHolder();
            try {
                // The view class must declare a constructor with exactly these parameter types, in
                // this order.
                final Constructor<? extends WidgetView> ctor =
                        widgetClass.getDeclaredConstructor(new Class[] {
                                InstructionsEngineEnvironment.class, RunnableInstruction.class,
                                RunnableInstruction.class, String.class, String.class,
                                Integer.class
                        });

                final RunnableInstruction finalVariablesInstruction = variablesInstruction;
                // The constructor runs inside a task handed to the main task manager, and whatever
                // that task has stored in holder.value when add returns is what this method
                // returns.
                TaskManager.main().add(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            holder.value = ctor.newInstance(env, finalVariablesInstruction, mContent,
                                    mName, mComputedName, env.parentContextNumber);
                        } catch (final InstantiationException e) {
                            // Reflection failures are only printed, which leaves holder.value
                            // unset.
                            e.printStackTrace();
                        } catch (final IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (final IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (final InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }

                }, true);
            } catch (final NoSuchMethodException e) {
                e.printStackTrace();
            } catch (final SecurityException e) {
                e.printStackTrace();
            }

            result = holder.value;
        }

        return result;
    }

    @Override
    public Object getExpandedDescription() {
        return Maps.asMap(new Object[] { "WidgetRunnableInstruction", mContent.getExpandedDescription() });
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof WidgetRunnableInstruction)) {
            return false;
        }

        // Only the content and the variables instruction count for equality; the params list and
        // the names are ignored.
        if (!mContent.equals(((WidgetRunnableInstruction) object).mContent)) {
            return false;
        }

        if ((mVariablesInstruction != null
                && !mVariablesInstruction.equals(((WidgetRunnableInstruction) object).mVariablesInstruction))
                || (mVariablesInstruction == null && ((WidgetRunnableInstruction) object).mVariablesInstruction != null)) {
            return false;
        }

        return true;
    }

}
