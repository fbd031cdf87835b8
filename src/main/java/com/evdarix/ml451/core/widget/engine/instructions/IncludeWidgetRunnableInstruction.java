/*
 * Resolves which widget template to include and returns it as a fresh WidgetRunnableInstruction
 * copy carrying the caller's merged variables, or reuses the widget already shown in the
 * environment. A named include asks the data source for the variant that matches device type,
 * orientation and aspect ratio, falls back to the plain name, and looks the result up in the data
 * source's layout table. An unnamed include uses the inline mWidget instead. The copy's variables
 * instruction is chained so that the template's own variables run after, and can override, those
 * passed in.
 */
package com.evdarix.ml451.core.widget.engine.instructions;

import com.evdarix.ml451.core.additions.DeviceInfo;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.widget.base.WidgetView;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncludeWidgetRunnableInstruction extends RunnableInstruction {

    /**
     * mName selects a template from the data source and takes precedence over the inline mWidget.
     */
    protected String mName;
    protected WidgetRunnableInstruction mWidget;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public WidgetRunnableInstruction getWidget() {
        return mWidget;
    }

    public void setWidget(final WidgetRunnableInstruction widget) {
        mWidget = widget;
    }

    /**
     * This is computed once when the class is initialised: 'p' for phone and 't' otherwise.
     */
    private static char sDevice = DeviceInfo.isPhone() ? 'p' : 't';

    @Override
    public Object getComputedObject(final InstructionsEngineEnvironment env,
            final Map<String, Object> variables) {
        try {
            final char device = sDevice;
            final char orientation = DeviceInfo.isPortrait() ? 'p' : 'l';
            // The ratio is 'v' when the layout is not wider than it is tall; for example, 320 by
            // 480 gives 'v' and 480 by 320 gives 'h'.
            final char ratio = env.layout.width <= env.layout.height ? 'v' : 'h';
            final WidgetView existing = env.getWidget();
            WidgetRunnableInstruction widget;
            String name = null;

            // An existing widget with no name is returned as it is, without any lookup.
            if (existing != null && existing.getName() == null) {
                return existing;
            }

            if (mName != null) {
                name = env.dataSource.getAvailableWidgetName(mName, device, orientation, ratio);
                if (existing != null) {
                    final String computedName = existing.getComputedName();
                    // When the same variant is already displayed, it is reused instead of building
                    // a new widget.
                    if (name.equals(computedName)) {
                        return existing;
                    }
                }

                final Map<String, RunnableInstruction> infos = env.dataSource.getWidgetLayoutInfos();
                // A stored value of another type makes this cast throw; the outer catch turns that
                // into a null result.
                widget = (WidgetRunnableInstruction) infos.get(name);
                if (widget == null) {
                    name = mName;
                    // Try widget anyway
                    widget = (WidgetRunnableInstruction) infos.get(name);
                }
            } else if (mWidget != null) {
                widget = mWidget;
            } else {
                return null;
            }

            if (widget == null) {
                // Non-existing widget
                return null;
            }
            // Copying leaves the shared template untouched while its names and variables
            // instruction are replaced below; for an inline mWidget, the computed name stays null.
            final WidgetRunnableInstruction widget1 = new WidgetRunnableInstruction(widget);
            widget1.mName = mName;
            widget1.mComputedName = name;

            // Merge variables
            Map<String, Object> variables2 = variables;
            if (mVariablesInstruction != null) {
                final Object variablesResult =
                        mVariablesInstruction.getComputedObject(env, variables2);
                // Only a map result is merged, and it goes into a copy, so the caller's map stays
                // unchanged.
                if (variablesResult instanceof Map<?, ?>) {
                    variables2 = new HashMap<String, Object>(variables2);
                    try {
                        variables2.putAll((Map<String, Object>) variablesResult);
                    } catch (ClassCastException e) {
                        return null;
                    }
                }
            }

            // Add variables
            final StaticObjectRunnableInstruction staticVariablesInstruction =
                    new StaticObjectRunnableInstruction();
            // The merged variables are held in a static instruction, which is evaluated later when
            // the widget is built.
            staticVariablesInstruction.mObject = variables2;
            if (widget1.mVariablesInstruction != null) {
                final VariablesChainRunnableInstruction variablesInstruction =
                        new VariablesChainRunnableInstruction();
                // In the chain, later components overwrite earlier keys, so the template's own
                // variables win over those passed to the include.
                variablesInstruction.mComponents = (List<RunnableInstruction>) Lists.asList(
                        staticVariablesInstruction, widget1.mVariablesInstruction);
                widget1.mVariablesInstruction = variablesInstruction;
            } else {
                widget1.mVariablesInstruction = staticVariablesInstruction;
            }

            return widget1;
        } catch (ClassCastException e) {
            // ignore
        }

        return null;
    }

    @Override
    public Object getExpandedDescription() {
        return mName != null ? Maps.asMap(new Object[] {"IncludeWidgetRunnableInstruction", mName}) : Maps.asMap(new Object[] {"IncludeWidgetRunnableInstruction", mWidget.getExpandedDescription()});
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof IncludeWidgetRunnableInstruction)) {
            return false;
        }

        // Name, inline widget and variables instruction are each compared in a null-aware way.
        if ((mName != null && !mName.equals(((IncludeWidgetRunnableInstruction) object).mName))
                || (mName == null && ((IncludeWidgetRunnableInstruction) object).mName != null)) {
            return false;
        }

        if ((mWidget != null && !mWidget.equals(((IncludeWidgetRunnableInstruction) object).mWidget))
                || (mWidget == null && ((IncludeWidgetRunnableInstruction) object).mWidget != null)) {
            return false;
        }

        if ((mVariablesInstruction != null
                && !mVariablesInstruction.equals(((IncludeWidgetRunnableInstruction) object).mVariablesInstruction))
                || (mVariablesInstruction == null && ((IncludeWidgetRunnableInstruction) object).mVariablesInstruction != null)) {
            return false;
        }

        return true;
    }
}
