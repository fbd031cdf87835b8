/*
 * Shows a modal Android dialog built from script arguments and hands the user's answer back to the
 * script engine rather than returning it. getValue queues all dialog work on TaskManager.main()
 * and returns null at once. The dialog is a text prompt, a login/password form, a list of choices,
 * or a message with one or two buttons. Every button and list item ends in dispatchResult, which
 * stores the answer in env.context under the target key and/or runs the callback with it.
 * findListView runs only after the dialog is shown, to place the message above a choice list.
 */
package com.evdarix.ml451.core.widget.engine.functions.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.DeepCopy;
import com.evdarix.ml451.core.additions.Lists;
import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.core.additions.TaskManager;
import com.evdarix.ml451.core.widget.engine.InstructionsEngineEnvironment;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunction;
import com.evdarix.ml451.core.widget.engine.functions.DynamicFunctionsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PromptDynamicFunction extends DynamicFunction {

    public PromptDynamicFunction() {

    }

    /**
     * Arguments are either a message string with an optional target string, or one options map.
     * Its keys include title, message, target, callback, choices, close, cancel, source, type,
     * keyboard and placeholder. The null returned is never the answer; the answer arrives later
     * through dispatchResult.
     */
    @Override
    public Object getValue(final List<Object> arguments, final InstructionsEngineEnvironment env, final Map<String, Object> variables) {
        TaskManager.main().add(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> options;
                // A bare string message gets the title "Information". The second argument becomes
                // the target only if it is a non-empty string, so ("Hi", "") leaves the answer
                // unstored.
                if (arguments.get(0) instanceof String) {
                    if (arguments.size() >= 2 && arguments.get(1) instanceof String && ((String) arguments.get(1)).length() > 0) {
                        options = Maps.asMap(new Object[]{"message", arguments.get(0), "title", "Information", "target", arguments.get(1)});
                    } else {
                        options = Maps.asMap(new Object[]{"message", arguments.get(0), "title", "Information"});
                    }
                } else {
                    // Any non-string first argument is taken as the options map; other types fail
                    // this cast inside the queued task.
                    options = (Map<String, Object>) arguments.get(0);
                }

                String title = String.valueOf(options.get("title"));
                String message = String.valueOf(options.get("message"));
                final String target = (String) options.get("target");
                final Object callback = options.get("callback");
                List<String> preChoices = (List<String>) options.get("choices");
                Object value = null;
                String close = "OK";
                String cancel = null;

                // source names a session entry whose value pre-fills the text field, or the login
                // and password fields when type is authenticate.
                if (options.get("source") != null) {
                    value = env.context.getSession().get(String.valueOf(options.get("source")));
                }
                // close defaults to "OK" and is never null afterwards, because String.valueOf
                // turns a null entry into text.
                if (options.containsKey("close")) {
                    close = String.valueOf(options.get("close"));
                }
                if (options.containsKey("cancel")) {
                    cancel = String.valueOf(options.get("cancel"));
                }
                // The choices list is copied before the close and cancel labels are appended, so
                // the caller's list is left as it was. Since close is always set, a given choices
                // list holds at least one entry: choices ["Yes"] with cancel "No" gives ["Yes",
                // "OK", "No"].
                if (preChoices != null) {
                    preChoices = new ArrayList<>(preChoices);
                    if (close != null) {
                        preChoices.add(close);
                    }
                    if (cancel != null) {
                        preChoices.add(cancel);
                    }
                }

                final String finalCancel = cancel;
                String finalClose = close;
                final List<String> finalChoices = preChoices;

                AlertDialog.Builder builder = new AlertDialog.Builder(env.activity);

                builder.setInverseBackgroundForced(true);
                // With more than two entries the dialog uses items instead, and the message is
                // added as a TextView after show().
                if (preChoices == null || preChoices.size() <= 2) {
                    builder.setMessage(message);
                }
                builder.setTitle(title);

                EditText loginEditText = null;
                EditText passwordEditText = null;
                EditText editText = null;

                /*
                 * Render UI
                 */

                if ("authenticate".equals(options.get("type")) && (preChoices == null || preChoices.size() <= 2)) {

                    // The login form is built only with no choice list or at most two entries; a
                    // longer list takes precedence over type authenticate.
                    LinearLayout linearLayout = new LinearLayout(env.activity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);

                    loginEditText = new EditText(env.activity);
                    loginEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    loginEditText.setHint("Login");
                    loginEditText.setText("");
                    loginEditText.setSingleLine();
                    linearLayout.addView(loginEditText);

                    passwordEditText = new EditText(env.activity);
                    passwordEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    passwordEditText.setSingleLine();
                    // OR-ing in the password variation keeps the field's existing input class
                    // instead of replacing it.
                    passwordEditText.setInputType(passwordEditText.getInputType() | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordEditText.setHint("Password");
                    passwordEditText.setText("");
                    linearLayout.addView(passwordEditText);

                    // Only string login and password entries of a map session value pre-fill the
                    // form; anything else leaves the fields empty.
                    if (value instanceof Map) {
                        Map<String, Object> map = (Map<String, Object>) value;

                        if (map.get("login") instanceof String) {
                            loginEditText.setText((String) map.get("login"));
                        }
                        if (map.get("password") instanceof String) {
                            passwordEditText.setText((String) map.get("password"));
                        }
                    }

                    builder.setView(linearLayout);

                } else if (preChoices != null && preChoices.size() > 2) {
                    // With three or more entries each label becomes a list item, and tapping one
                    // dispatches that label string.
                    builder.setItems(preChoices.toArray(new String[preChoices.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dispatchResult(finalChoices.get(which), variables, env, target, callback);
                        }
                    });

                } else if (preChoices == null) {
                    // A plain text prompt is used only when no choices were given. With one or two
                    // choices and no authenticate type, no input view is set and only buttons
                    // appear.
                    editText = new EditText(env.activity);
                    editText.setText("");
                    editText.setSingleLine();

                    if (value != null) {
                        editText.setText(String.valueOf(value));
                    }

                    editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Only the exact value "numeric" switches to the number keyboard.
                    if ("numeric".equals(options.get("keyboard"))) {
                        editText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                    }
                    if (options.get("placeholder") instanceof String) {
                        editText.setHint((String) options.get("placeholder"));
                    }

                    builder.setView(editText);
                }

                final EditText finalLoginEditText = loginEditText;
                final EditText finalPasswordEditText = passwordEditText;
                final EditText finalEditText = editText;

                /*
                 * Render boutons
                 */

                if (preChoices == null) {
                    // With a cancel label, cancel is the negative button and dispatches its own
                    // label, while close is the positive button that submits the input.
                    if (cancel != null) {
                        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dispatchResult(finalCancel, variables, env, target, callback);
                            }
                        });

                        finalClose = finalCancel;
                        final String closeResult = finalClose;
                        builder.setPositiveButton(close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Submits a fresh {login, password} map when the form exists, else
                                // the text field content. With no choices, one of these views is
                                // always present.
                                if (finalLoginEditText != null && finalPasswordEditText != null) {
                                    dispatchResult(Maps.asMap(new Object[]{"login", String.valueOf(finalLoginEditText.getText()), "password", String.valueOf(finalPasswordEditText.getText())}), variables, env, target, callback);
                                } else if (finalEditText != null) {
                                    dispatchResult(String.valueOf(finalEditText.getText()), variables, env, target, callback);
                                } else {
                                    dispatchResult(closeResult, variables, env, target, callback);
                                }
                            }
                        });

                    } else {
                        final String closeResult = finalClose;
                        // Without a cancel label, the single close button sits in the negative
                        // slot and submits the input the same way.
                        builder.setNegativeButton(close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (finalLoginEditText != null && finalPasswordEditText != null) {
                                    dispatchResult(Maps.asMap(new Object[]{"login", String.valueOf(finalLoginEditText.getText()), "password", String.valueOf(finalPasswordEditText.getText())}), variables, env, target, callback);
                                } else if (finalEditText != null) {
                                    dispatchResult(String.valueOf(finalEditText.getText()), variables, env, target, callback);
                                } else {
                                    dispatchResult(closeResult, variables, env, target, callback);
                                }
                            }
                        });

                    }

                } else if (preChoices.size() == 2) {
                    // Two entries become two buttons, the first positive and the second negative;
                    // choices ["Yes"] with the default close gives Yes and OK. Each dispatches
                    // only its label, so an authenticate form shown here submits no login data.
                    builder.setNegativeButton(preChoices.get(1), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dispatchResult(finalChoices.get(1), variables, env, target, callback);
                        }
                    });

                    builder.setPositiveButton(preChoices.get(0), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dispatchResult(finalChoices.get(0), variables, env, target, callback);
                        }
                    });

                } else if (preChoices.size() == 1) {
                    // A single entry, such as choices [] with no cancel giving ["OK"], becomes one
                    // negative button.
                    builder.setNegativeButton(preChoices.get(0), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dispatchResult(finalChoices.get(0), variables, env, target, callback);
                        }
                    });
                }

                // Back presses and outside taps cannot dismiss the dialog, so it closes only
                // through a button or item, each of which dispatches a result.
                builder.setCancelable(false);

                AlertDialog dialog = builder.create();

                // The dialog's view tree exists only after show(), so the list lookup and message
                // insertion must come afterwards.
                dialog.show();

                if (preChoices != null && preChoices.size() > 2) {
                    ListView listView = findListView(dialog.findViewById(android.R.id.content));

                    // The message goes in at index 0 of the list's LinearLayout parent so it sits
                    // above the items; with any other parent type, no message is shown.
                    if (listView.getParent() instanceof LinearLayout) {
                        LinearLayout parent = (LinearLayout) listView.getParent();
                        TextView textView = new TextView(env.activity);

                        textView.setPadding(20, 20, 20, 20);
                        textView.setText(message);
                        textView.setTextSize(20);

                        parent.addView(textView, 0);
                    }
                }
            }
        }, false);

        return null;
    }

    /**
     * Depth-first search returning the first ListView below view, checking each child before
     * descending into it. Returns null when none exists or view is not a ViewGroup.
     */
    private ListView findListView(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0, l = ((ViewGroup) view).getChildCount(); i < l; i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (child instanceof ListView) {
                    return (ListView) child;
                }
                if (child instanceof ViewGroup) {
                    ListView listView = findListView((ViewGroup) child);
                    if (listView != null) {
                        return listView;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Delivers a label, typed text or login map to the script. A target stores it in env.context,
     * and a callback receives it as the only element of an argument list. Both outputs are
     * independent; with neither, the answer is dropped.
     */
    private void dispatchResult(Object result, Map<String, Object> variables, InstructionsEngineEnvironment env, String target, Object callback) {
        if (result instanceof Map) {
            // make copy
            result = DeepCopy.of(result);
        }

        // target
        if (target != null) {
            env.context.put(target, result);
        }

        // callback
        if (callback != null) {
            DynamicFunctionsManager.applyCallback(callback, (List) Lists.asList(result), variables, env);
        }
    }
}
