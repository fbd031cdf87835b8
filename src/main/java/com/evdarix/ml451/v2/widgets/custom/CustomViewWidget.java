package com.evdarix.ml451.v2.widgets.custom;

import android.view.View;

import com.evdarix.ml451.v2.Bridge;
import com.evdarix.ml451.v2.core.constants.InstructionType;
import com.evdarix.ml451.v2.core.debug.Log;
import com.evdarix.ml451.v2.core.interfaces.Instruction;
import com.evdarix.ml451.v2.widgets.base.BaseWidget;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulate a simple android.view.View into a widget.
 */
public class CustomViewWidget extends BaseWidget {

    public final static boolean DEBUG = true;
    public final static String TAG = "451/CustomViewWidget";

    private View mCustomView;
    private Map<String, Method> mViewMethodsFromString = new HashMap<>();
    private Map<String, Method> mWidgetMethodsFromString = new HashMap<>();
    private View.OnLayoutChangeListener mOnLayoutChangeListener;

    public CustomViewWidget(View view) {
        this(view, null);
    }

    public CustomViewWidget(View view, String selector) {
        mCustomView = view;

        Bridge.getInstance().addNativeObject(this, selector);
        createViewIfNeeded();

        mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Reports the new size, for example left 10 and right 110 give a width of 100.
                onWidgetMeasureInternalParsed(right - left, bottom - top);
            }
        };
        mCustomView.addOnLayoutChangeListener(mOnLayoutChangeListener);
    }

    @Override
    public View createView() {
        // The wrapped view is returned as is; this widget never builds a view of its own.
        return mCustomView;
    }

    @Override
    public void onCreateView() {

    }

    @Override
    public void onDestroyView() {

    }

    /**
     * Calls a method by name. The first param is the method name, the second a list of arguments.
     *
     * 2 instruction's type can be used:
     * o WIDGET_CALL_VIEW_METHOD: find a method in the mCustomView you wrapped with this widget. For instance if your
     * custom view was a TextView, you can call methods of this instance.
     * o WIDGET_CALL_WIDGET_METHOD: find a method inside this widget himself. You can add methods inside the widget and
     * call them this way.
     * @param instruction the instruction to run
     */
    @Override
    public void runInstruction(Instruction instruction) {
        switch (instruction.type) {
            case WIDGET_CALL_VIEW_METHOD:
            case WIDGET_CALL_WIDGET_METHOD:
                String methodName = (String) instruction.params[0];
                Map<String, Method> stringMethodMap;
                Object object;
                if (instruction.type == InstructionType.WIDGET_CALL_VIEW_METHOD) {
                    stringMethodMap = mViewMethodsFromString;
                    object = mView;

                } else {
                    stringMethodMap = mWidgetMethodsFromString;
                    object = this;
                }

                Method method = null;
                Object[] arguments = ((List) instruction.params[1]).toArray();
                String cacheKey = methodName + argumentTypesKey(arguments);
                // View and widget lookups use separate caches, so the same name can resolve to
                // different methods on each target.
                if (!stringMethodMap.containsKey(cacheKey)) {

                    // Look the method up on the class of the object it will be invoked on
                    Class<?> targetClass = object == this ? getClass() : mCustomView.getClass();
                    // Public methods, inherited ones included, are searched. The first method with
                    // a matching name whose parameters accept the given arguments wins.
                    for (Method m: targetClass.getMethods()) {
                        if (m.getName().equals(methodName) && acceptsArguments(m.getParameterTypes(), arguments)) {
                            method = m;
                            break;
                        }
                    }
                    // A null result is cached too, so a missing name and argument types pair is
                    // searched only once and later calls go straight to the "does not exist" log.
                    stringMethodMap.put(cacheKey, method);

                } else {
                    method = stringMethodMap.get(cacheKey);
                }

                if (method != null) {
                    // params[1] must be a List. Its elements become positional arguments and must
                    // match the chosen method's count and types.
                    try {
                        // The return value is discarded. Exceptions thrown inside the called
                        // method arrive wrapped as InvocationTargetException and are only logged.
                        method.invoke(object, coerceArguments(method.getParameterTypes(), arguments));
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "Failed to call method " + methodName + " of " + (object == this ? object : "view " + object + " in widget " + this), e);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "Failed to call method " + methodName + " of " + (object == this ? object : "view " + object + " in widget " + this), e);
                    } catch (InvocationTargetException e) {
                        Log.e(TAG, "Failed to call method " + methodName + " of " + (object == this ? object : "view " + object + " in widget " + this), e);
                    }
                } else {
                    Log.e(TAG, "Failed to call method " + methodName + " of " + (object == this ? object : "view " + object + " in widget " + this) + ". Method does not exist.");
                }

                break;
            default:
                // Any other instruction type is left to the base widget.
                super.runInstruction(instruction);
        }
    }

    private static String argumentTypesKey(Object[] arguments) {
        StringBuilder key = new StringBuilder("(");
        for (Object argument: arguments) {
            key.append(argument == null ? "null" : argument.getClass().getName()).append(',');
        }
        return key.append(')').toString();
    }

    // Numbers come from the script as BigDecimal; invoke needs the primitive's own wrapper.
    private static Object[] coerceArguments(Class<?>[] types, Object[] arguments) {
        Object[] result = arguments.clone();
        for (int i = 0; i < types.length; i++) {
            if (!types[i].isPrimitive() || !(result[i] instanceof Number)) continue;
            Number number = (Number) result[i];
            if (types[i] == int.class) result[i] = number.intValue();
            else if (types[i] == long.class) result[i] = number.longValue();
            else if (types[i] == float.class) result[i] = number.floatValue();
            else if (types[i] == double.class) result[i] = number.doubleValue();
            else if (types[i] == short.class) result[i] = number.shortValue();
            else if (types[i] == byte.class) result[i] = number.byteValue();
        }
        return result;
    }

    private static boolean acceptsArguments(Class<?>[] types, Object[] arguments) {
        if (types.length != arguments.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Object argument = arguments[i];
            Class<?> type = types[i];
            if (type == boolean.class) {
                if (!(argument instanceof Boolean)) return false;
            } else if (type == char.class) {
                if (!(argument instanceof Character)) return false;
            } else if (type.isPrimitive()) {
                if (!(argument instanceof Number)) return false;
            } else if (argument != null && !type.isInstance(argument)) {
                return false;
            }
        }
        return true;
    }

}
