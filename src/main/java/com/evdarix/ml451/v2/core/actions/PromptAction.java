/*
 * Shows a non-cancelable dialog that asks for a choice, a line of text, or a login and password,
 * and emits the answer as the action result before destroying itself. The layout depends on the
 * choices setting after the close and cancel labels are appended to it. No list gives a text
 * field, or two login fields in authenticate mode. One or two entries give buttons. More than two
 * give a tappable item list, and the message is then added above the list by hand after the dialog
 * is shown.
 */
package com.evdarix.ml451.v2.core.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdarix.ml451.core.additions.Maps;
import com.evdarix.ml451.v2.core.actions.base.BaseAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PromptAction extends BaseAction {

  public static final boolean DEBUG = true;
  public static final String TAG = "451/PromptAction";

  @SuppressWarnings("unchecked")
  @Override
  public void onCreate() {
    List<String> choices = (List<String>) get("choices");
    String title = getString("title", "Information");
    String message = String.valueOf((Object) get("message"));
    Object source = get("source");
    String close = getString("close", "OK");
    String cancel = getString("cancel");
    String keyboard = getString("keyboard");
    String placeholder = getString("placeholder");
    boolean authenticate = "authenticate".equals(getString("mode"));

    // The list is copied before the labels are appended, so the caller's list is left unchanged.
    // For example, choices [Yes] with close OK and no cancel gives [Yes, OK], which shows two
    // buttons.
    if (choices != null) {
      choices = new ArrayList<String>(choices);

      if (close != null) {
        choices.add(close);
      }

      if (cancel != null) {
        choices.add(cancel);
      }
    }

    final String finalCancel = cancel;
    final String finalClose = close;
    final List<String> finalChoices = choices;

    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setInverseBackgroundForced(true);

    // The builder's message is set only for the text and button layouts; item lists get theirs
    // from the TextView added after show().
    if (choices == null || choices.size() <= 2) {
      builder.setMessage(message);
    }

    builder.setTitle(title);

    EditText loginEditText = null;
    EditText passwordEditText = null;
    EditText editText = null;

    // Login fields appear only with at most two choices. When choices are given, the buttons still
    // emit the choice labels, not the typed credentials.
    if (authenticate && (choices == null || choices.size() <= 2)) {
      LinearLayout linearLayout = new LinearLayout(getContext());
      linearLayout.setOrientation(LinearLayout.VERTICAL);

      loginEditText = new EditText(getContext());
      loginEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      loginEditText.setHint("Login");
      loginEditText.setText("");
      loginEditText.setSingleLine();
      linearLayout.addView(loginEditText);

      passwordEditText = new EditText(getContext());
      passwordEditText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      passwordEditText.setSingleLine();
      passwordEditText.setInputType(passwordEditText.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      passwordEditText.setHint("Password");
      passwordEditText.setText("");
      linearLayout.addView(passwordEditText);

      // A source map may prefill the fields; only String values for login and password are used.
      if (source instanceof Map<?, ?>) {
        Map<String, Object> sourceMap = (Map<String, Object>) source;
        if (sourceMap.get("login") instanceof String) {
          loginEditText.setText((String) sourceMap.get("login"));
        }
        if (sourceMap.get("password") instanceof String) {
          passwordEditText.setText((String) sourceMap.get("password"));
        }
      }

      builder.setView(linearLayout);

    } else if (choices != null && choices.size() > 2) {
      // Tapping an item emits its label by index from the extended list, so the appended close and
      // cancel labels can be picked as items too.
      builder.setItems(choices.toArray(new String[choices.size()]), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          emitResult(finalChoices.get(id));
          destroy();
        }
      });

    } else if (choices == null) {
      editText = new EditText(getContext());
      editText.setText("");
      editText.setSingleLine();
      // Any non-null source prefills the field with its String.valueOf text.
      if (source != null) {
        editText.setText(String.valueOf(source));
      }
      editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      if ("numeric".equals(keyboard)) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
      }
      if (placeholder != null) {
        editText.setHint(placeholder);
      }

      builder.setView(editText);
    }

    final EditText finalLoginEditText = loginEditText;
    final EditText finalPasswordEditText = passwordEditText;
    final EditText finalEditText = editText;

    // With no choices, the buttons come from cancel and close. Cancel emits its own label, while
    // close emits the typed text or a map with login and password.
    if (choices == null) {
      if (cancel != null) {
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            emitResult(finalCancel);
            destroy();
          }
        });
        builder.setPositiveButton(close, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            if (finalLoginEditText != null && finalPasswordEditText != null) {
              emitResult(Maps.asMap("login", String.valueOf(finalLoginEditText.getText()), "password", String.valueOf(finalPasswordEditText.getText())));
            } else if (finalEditText != null) {
              emitResult(String.valueOf(finalEditText.getText()));
            } else {
              emitResult(finalCancel);
            }
            destroy();
          }
        });
      } else {
        // Without a cancel label, the only button carries the close label in the negative slot and
        // still submits the input.
        builder.setNegativeButton(close, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            if (finalLoginEditText != null && finalPasswordEditText != null) {
              emitResult(Maps.asMap("login", String.valueOf(finalLoginEditText.getText()), "password", String.valueOf(finalPasswordEditText.getText())));
            } else if (finalEditText != null) {
              emitResult(String.valueOf(finalEditText.getText()));
            } else {
              emitResult(finalClose);
            }
            destroy();
          }
        });
      }

    } else if (choices.size() == 2) {
      // With two entries, the first is the positive button and the second the negative. For
      // example, [Yes, OK] shows Yes and OK and emits whichever one is pressed.
      builder.setNegativeButton(choices.get(1), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          emitResult(finalChoices.get(1));
          destroy();
        }
      });
      builder.setPositiveButton(choices.get(0), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          emitResult(finalChoices.get(0));
          destroy();
        }
      });
    } else if (choices.size() == 1) {
      // A single entry becomes the one button, for example only the close label when the given
      // list was empty.
      builder.setNegativeButton(choices.get(0), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          emitResult(finalChoices.get(0));
          destroy();
        }
      });
    }

    // Back presses and outside taps do not dismiss the dialog; it closes through its buttons or
    // list items, which emit before destroy.
    builder.setCancelable(false);

    AlertDialog dialog = builder.create();
    dialog.show();

    if (choices != null && choices.size() > 2) {
      // The list view is looked up in the shown dialog's content, so the message can be placed
      // inside the list's own parent above the items.
      ListView listView = findListView(dialog.findViewById(android.R.id.content));
      if (listView.getParent() instanceof LinearLayout) {
        LinearLayout linearLayout = (LinearLayout) listView.getParent();
        TextView messageView = new TextView(getContext());
        messageView.setPadding(20,20,20,20);
        messageView.setText(message);
        messageView.setTextSize(20);
        // Add the view as the top of the parent.
        linearLayout.addView(messageView, 0);
      }
    }

  }

  /**
   * Depth-first search of the view tree that returns the first ListView found, or null when the
   * container is not a ViewGroup or holds no ListView.
   */
  private ListView findListView(View container) {
    if (container instanceof ViewGroup) {
      int len = ((ViewGroup) container).getChildCount();
      for (int i = 0; i < len; i++) {
        View child = ((ViewGroup) container).getChildAt(i);
        if (child instanceof ListView) {
          return (ListView) child;
        } else if (child instanceof ViewGroup) {
          ListView subChild = findListView((ViewGroup) child);
          if (subChild != null) {
            return subChild;
          }
        }
      }

    }
    return null;
  }

}
